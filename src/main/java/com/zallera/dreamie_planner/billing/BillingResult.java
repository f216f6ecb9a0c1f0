package com.zallera.dreamie_planner.billing;

/**
 * Response code of a billing request with its message
 */
public class BillingResult {
	private final int response;
	private final String message;

	public BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public int getResponse() { return response; }

	public String getMessage() { return message; }
}
