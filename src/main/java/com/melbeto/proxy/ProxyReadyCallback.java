package com.melbeto.proxy;

public interface ProxyReadyCallback {
	/**
	 * Receives the interface description map once it has loaded.
	 */
	void done(Object response);
}
