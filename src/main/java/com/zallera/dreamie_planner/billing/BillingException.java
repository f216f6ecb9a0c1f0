/*
 * Wraps a BillingResult in a checked exception: each constructor builds or takes a result, passes
 * its message (and an optional cause) to Exception, and getResult returns that result.
 */
package com.zallera.dreamie_planner.billing;

/**
 * Exception carrying a billing result
 */
public class BillingException extends Exception {
	BillingResult result;
	
	public BillingException(int response, String message) {
		this(new BillingResult(response, message));
	}
	
	public BillingException(int response, String message, Exception cause) {
		this(new BillingResult(response, message), cause);
	}

	public BillingException(BillingResult r) {
		this(r, null);
	}

	public BillingException(BillingResult r, Exception cause) {
		super(r.getMessage(), cause);
		result = r;
	}
	public BillingResult getResult() { return result; }
}
