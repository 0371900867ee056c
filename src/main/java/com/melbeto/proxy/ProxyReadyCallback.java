package com.melbeto.proxy;

public interface ProxyReadyCallback {
	/**
	 * Receives the interface description map once it has loaded, or null if loading failed.
	 */
	void done(Object response);
}
