/*
 * PKIException subtype for failures in PDF signing and reading, with the same two forms.
 */
package pl.pelritec.procertum.pdf;

import pl.pelritec.procertum.exception.*;

public class UniPDFException extends PKIException {

	public UniPDFException(final Throwable cause) {
		super(cause);
	}

	public UniPDFException(final PKIErrorCode code, final String[] params) {
		super(code, params);
	}
}
