/*
 * Returns a new UniXAdES, each with its own signature factory.
 */
package pl.pelritec.procertum.xades;

public class UniXAdESFactory {
	public static UniXAdES getInstance() {
		return new UniXAdES();
	}
}
