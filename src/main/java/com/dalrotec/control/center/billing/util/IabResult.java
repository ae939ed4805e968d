/*
 * Pairs a billing response code with a message for listeners. Only code 0 is success, so every
 * other code, negative ones included, is a failure.
 */
package com.dalrotec.control.center.billing.util;

/**
 * The outcome of a billing call: the store's response code and a message. 0 is success.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public int getResponse() {
		return mResponse;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	@Override
	public String toString() {
		// For example, code 1 with "Purchase not completed." prints as IabResult: 1 (Purchase not
		// completed.); a null message is left off.
		return "IabResult: " + mResponse + (mMessage == null ? "" : " (" + mMessage + ")");
	}
}
