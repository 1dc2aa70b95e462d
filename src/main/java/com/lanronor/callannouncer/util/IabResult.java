/*
 * Pairs a billing response code with a log message. Only code 0 is success, so every other code,
 * whether from the service or the helper's negative ones, is a failure.
 */
package com.lanronor.callannouncer.util;

/**
 * Outcome of a billing call: the billing response code (0 is success, the helper's own errors are
 * negative) and a message for the log.
 */
public class IabResult {

	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage + " (response " + mResponse + ")";
	}
}
