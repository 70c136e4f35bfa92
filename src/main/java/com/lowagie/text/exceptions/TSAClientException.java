/*
 * Checked exception for a failed time-stamp, carrying a message and a cause.
 */
package com.lowagie.text.exceptions;

public class TSAClientException extends Exception {
	public TSAClientException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
