package com.lowagie.text.exceptions;

// A time-stamp could not be had from the TSA or put into the PDF.
public class TSAClientException extends Exception {
	public TSAClientException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
