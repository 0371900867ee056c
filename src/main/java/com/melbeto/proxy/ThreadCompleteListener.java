/*
 * Notified by a request thread once it finishes, whether it succeeded or failed.
 */
package com.melbeto.proxy;

public interface ThreadCompleteListener {
	void threadComplete (Thread thread);
}
