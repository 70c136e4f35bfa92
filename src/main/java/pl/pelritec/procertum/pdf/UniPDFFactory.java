/*
 * Returns a new UniPDF on each call; no state is shared.
 */
package pl.pelritec.procertum.pdf;

public class UniPDFFactory {
	public static UniPDF getInstance() {
		return new UniPDF();
	}
}
