/*
 * Wraps a cause, or carries a message such as "UNI_CERTIFICATE_NOT_QUALIFIED: CN=X".
 */
package pl.pelritec.procertum.exception;

public class PKIException extends Exception {

	public PKIException(final Throwable cause) {
		super(cause);
	}

	public PKIException(final PKIErrorCode code, final String[] params) {
		super(code + ": " + String.join(", ", params));
	}
}
