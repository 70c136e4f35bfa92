/*
 * Whether signBinary embeds the data in the signature or refers to it separately.
 */
package pl.pelritec.procertum.xades;

public enum SignatureType {
	ENVELOPING, DETACHED
}
