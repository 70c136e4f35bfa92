/*
 * Only format value, passed to the verify methods of UniXAdES.
 */
package pl.pelritec.procertum.xades;

public enum ValidationDataFormat {
	XADES
}
