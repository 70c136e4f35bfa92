/*
 * Signs a PDF with an adbe.pkcs7.detached signature. It reserves a /Contents placeholder and
 * hashes the byte range around it with SHA-256. It then builds signed attributes holding that hash
 * and the signing time, and writes a PKCS#7 padded to a fixed size into the placeholder.
 * signQualified first demands a QcCompliance statement in the certificate.
 */
package pl.pelritec.procertum.pdf;

import java.io.*;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.*;

import com.lowagie.text.pdf.*;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.xades.UniXAdES;

// adbe.pkcs7.detached, SHA-256, signed attributes
public class UniPDF {

	// Room for the PKCS#7 and a time-stamp
	private static final int CONTENTS_SIZE = 12000;

	private SignProperties signProperties;

	public void setSignProperties(final SignProperties signProperties) {
		this.signProperties = signProperties;
	}

	public void signQualified(final InputStream in, final X509Certificate cert, final PrivateKey key, final OutputStream out)
			throws PKIException, IOException {
		UniXAdES.requireQualified(cert);
		sign(in, cert, key, out);
	}

	public void sign(final InputStream in, final X509Certificate cert, final PrivateKey key, final OutputStream out)
			throws PKIException, IOException {
		try {
			// '\0' keeps the input's PDF version; the output is written to out when the appearance
			// is closed.
			final PdfSignatureAppearance sap = PdfStamper.createSignature(new PdfReader(in), out, '\0').getSignatureAppearance();
			final Calendar cal = Calendar.getInstance();
			final PdfSignature dic = new PdfSignature(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED);
			dic.setDate(new PdfDate(cal));
			sap.setCryptoDictionary(dic);
			// Reserves 2 * 12000 + 2 = 24002 characters: two hex digits per byte plus the two
			// angle brackets.
			sap.preClose(new HashMap<>(Map.of(PdfName.CONTENTS, CONTENTS_SIZE * 2 + 2)));
			// The range stream is the document without the placeholder, which is exactly what the
			// signature covers.
			final byte[] hash = MessageDigest.getInstance("SHA-256").digest(sap.getRangeStream().readAllBytes());
			// The chain holds only the signer's certificate, and no CRLs are passed.
			final PdfPKCS7 pkcs7 = new PdfPKCS7(key, new X509Certificate[] { cert }, null, "SHA256", null, false);
			final byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, cal, null);
			// The key signs the DER signed attributes, which embed the content hash; it does not
			// sign the hash itself.
			pkcs7.update(attributes, 0, attributes.length);
			final PdfDictionary contents = new PdfDictionary();
			// copyOf pads with zero bytes to exactly 12000 bytes, i.e. 24000 hex digits, which
			// fills the reserved space.
			contents.put(PdfName.CONTENTS, new PdfString(Arrays.copyOf(pkcs7.getEncodedPKCS7(hash, cal), CONTENTS_SIZE)).setHexWriting(true));
			sap.close(contents);
		} catch (final Exception e) {
			// Every failure, I/O included, becomes UniPDFException.
			throw new UniPDFException(e);
		}
	}
}
