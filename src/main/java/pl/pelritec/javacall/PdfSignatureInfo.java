/*
 * Holds the digest, digest algorithm and re-encoded PKCS#7 from getPKCS7InfoFromPDF.
 */
package pl.pelritec.javacall;

public class PdfSignatureInfo {
	public byte[] digest;
	public String digestAlg;
	public byte[] pkcs7Signature;
}
