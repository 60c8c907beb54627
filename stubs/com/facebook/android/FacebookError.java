/* Part of the stand-in for the Facebook service (see Facebook.java). */
package com.facebook.android;

public class FacebookError extends RuntimeException {

	public FacebookError(String message) {
		super(message);
	}
}
