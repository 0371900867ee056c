package com.melbeto.proxy;

/**
 * Holds the object that a blocking request's callback hands over to the waiting caller.
 */
public class CallbackWrapper {
	/**
	 * Null until setObject runs, so an early reader sees null.
	 */
	private Object object;

	public void setObject(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}
}
