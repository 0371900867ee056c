/*
 * Delivers a request's outcome: the parsed reply to success, null to error.
 */
package com.melbeto.proxy;

public interface ResponseCallback {
	void success(Object response);
	void error(Object response);
}
