/*
 * Codes that begin the messages of PKIExceptions built from a code.
 */
package pl.pelritec.procertum.exception;

public enum PKIErrorCode {
	UNI_ETSI_INTEGRITY_VALIDATION_ERROR, CODING_ERROR, UNI_CERTIFICATE_NOT_QUALIFIED
}
