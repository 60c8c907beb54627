/* Part of the stand-in for the Facebook service (see Facebook.java). */
package com.facebook.android;

public class DialogError extends Exception {

	/**
	 * Message only; the SDK's also takes an error code and URL.
	 */
	public DialogError(String message) {
		super(message);
	}
}
