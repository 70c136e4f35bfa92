/*
 * Helpers for signatures in PDF files. verifyWithInfo runs PdfPKCS7 verification and copies the
 * signed messageDigest attribute into a VerifyInfo by reflection. addSignatureTimestamp takes the
 * first signature of a PDF and asks a TSA over HTTP for an RFC 3161 token on the SHA-256 of that
 * signature's value. It adds the token to the signer as an unsigned attribute and writes the new
 * CMS hex into the old /Contents gap. The ByteRange is not changed, so the bytes the signature
 * covers stay as they were.
 */
package pl.pelritec.itext.ext;

import java.io.*;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.*;
import java.nio.ByteBuffer;
import java.security.*;
import java.util.*;

import org.bouncycastle.asn1.*;
import org.bouncycastle.asn1.cms.*;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.*;
import org.bouncycastle.tsp.*;
import org.bouncycastle.util.encoders.Hex;

import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.*;

public class SignaturePDFUtil {

	// PdfPKCS7 keeps the signed messageDigest in a private field
	public static VerifyInfo verifyWithInfo(final PdfPKCS7 pk) throws GeneralSecurityException {
		final VerifyInfo info = new VerifyInfo();
		info.verifyStatus = pk.verify();
		info.hashAlg = pk.getHashAlgorithm();
		try {
			// A missing field or refused access becomes a GeneralSecurityException.
			final Field digestAttr = PdfPKCS7.class.getDeclaredField("digestAttr");
			digestAttr.setAccessible(true);
			info.msgDigest = (byte[]) digestAttr.get(pk);
		} catch (final ReflectiveOperationException e) {
			throw new GeneralSecurityException(e);
		}
		return info;
	}

	// The TSA's token goes into the same /Contents as id-aa-signatureTimeStampToken
	public static void addSignatureTimestamp(final InputStream in, final OutputStream pdfOut, final OutputStream tstOut, final String tsaUrl)
			throws IOException, TSAClientException {
		// This read is outside the try, so an IOException here passes through unwrapped.
		final byte[] pdf = in.readAllBytes();
		try {
			final AcroFields fields = new PdfReader(pdf).getAcroFields();
			// Only the first signature name is used; a PDF with no signatures fails here and is
			// reported as TSAClientException.
			final PdfDictionary dic = fields.getSignatureDictionary((String) fields.getSignatureNames().get(0));
			final CMSSignedData signed = new CMSSignedData(dic.getAsString(PdfName.CONTENTS).getOriginalBytes());
			final SignerInformation signer = (SignerInformation) signed.getSignerInfos().getSigners().iterator().next();
			// The imprint is the SHA-256 of the signer's signature value, which is what
			// signatureTimeStampToken covers; the nonce is System.nanoTime().
			final TimeStampRequest request = new TimeStampRequestGenerator().generate(TSPAlgorithms.SHA256,
					MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), BigInteger.valueOf(System.nanoTime()));
			final URLConnection con = new URL(tsaUrl).openConnection();
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/timestamp-query");
			con.getOutputStream().write(request.getEncoded());
			final TimeStampResponse response = new TimeStampResponse(con.getInputStream());
			// Checks a returned token against this request's imprint and nonce; a response without
			// a token then fails at getEncoded below.
			response.validate(request);
			final byte[] token = response.getTimeStampToken().getEncoded();
			// Same signed content and signature value, but the unsigned attributes are replaced by
			// just the token, so any unsigned attributes already there are dropped.
			final byte[] hex = Hex.encode(CMSSignedData.replaceSigners(signed, new SignerInformationStore(List.of(SignerInformation.replaceUnsignedAttributes(
					signer, new AttributeTable(new DERSet(new Attribute(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken,
							new DERSet(ASN1Object.fromByteArray(token))))))))).getEncoded());
			final PdfArray range = dic.getAsArray(PdfName.BYTERANGE);
			// ByteRange is [0 a b c], and the gap from a to b holds <hex>; the +1 and -1 skip the
			// angle brackets. For example, [0 100 24102 ...] gives start 101 and end 24101.
			final int start = range.getAsNumber(1).intValue() + 1;
			final int end = range.getAsNumber(2).intValue() - 1;
			// Zero-filling first means a shorter new encoding leaves trailing '0' digits rather
			// than leftovers of the old hex.
			Arrays.fill(pdf, start, end, (byte) '0');
			// Overflows if there is no room
			ByteBuffer.wrap(pdf, start, end - start).put(hex);
			pdfOut.write(pdf);
			tstOut.write(token);
		} catch (final Exception e) {
			// Every other failure, the TSA connection included, is wrapped, with the cause's
			// toString in the message.
			throw new TSAClientException("Time-stamp failed: " + e, e);
		}
	}
}
