/*
 * Mutable holder that groups a success event code, a fail event code and an id behind plain
 * getters and setters. Nothing in it validates the three values or links them to each other.
 */
package com.beldavia.android.net.NetTask;

public class HandlerEvents {
	private int successEvent;
	private int failEvent;
	private int id;

	public HandlerEvents(int successEvent, int failEvent, int id) {
		super();
		this.successEvent = successEvent;
		this.failEvent = failEvent;
		this.id = id;
	}

	public int getSuccessEvent() {
		return successEvent;
	}

	public void setSuccessEvent(int successEvent) {
		this.successEvent = successEvent;
	}

	public int getFailEvent() {
		return failEvent;
	}

	public void setFailEvent(int failEvent) {
		this.failEvent = failEvent;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}
