/*
 * Creates and checks XAdES-BES XML signatures over binary data with the JDK XML signature API.
 * signBinary builds QualifyingProperties with the signing time and the certificate's SHA-256
 * digest. It then signs two references: the data and the SignedProperties. The data is either
 * embedded as base64 in an Object with Id D, or is the external URI data served from memory by a
 * custom dereferencer. check parses a signature, takes the public key from its first
 * X509Certificate, supplies detached data the same way and validates. On the verify paths it also
 * tests the certificate at SigningTime and writes it out as CertificateValues. The qualified
 * variants call requireQualified before signing or after checking.
 */
package pl.pelritec.procertum.xades;

import java.io.*;
import java.security.*;
import java.security.cert.*;
import java.time.Instant;
import java.util.*;

import javax.xml.crypto.*;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.*;
import javax.xml.crypto.dsig.dom.*;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.parsers.*;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x509.qualified.*;
import org.bouncycastle.x509.extension.X509ExtensionUtil;
import org.w3c.dom.*;
import org.xml.sax.InputSource;

import pl.pelritec.procertum.exception.*;

// XAdES-BES, RSA-SHA256
public class UniXAdES {

	/**
	 * XAdES namespace, used both to build the properties and to find SignedProperties and
	 * SigningTime again.
	 */
	private static final String XADES = "http://uri.etsi.org/01903/v1.3.2#";
	/**
	 * URI of the detached data reference; the dereferencer answers from memory only for this exact
	 * string.
	 */
	private static final String DATA_URI = "data";

	/**
	 * Shared by signBinary, check and the fallback in dereference.
	 */
	private final XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

	/**
	 * Reads all the data into memory first; the Signature gets Id S and the SignedProperties Id
	 * SP.
	 */
	public void signBinary(final InputStream data, final X509Certificate cert, final PrivateKey key, final SignatureType type,
			final OutputStream out) throws PKIException, IOException {
		final byte[] bytes = data.readAllBytes();
		final boolean enveloping = type == SignatureType.ENVELOPING;
		try {
			final Document doc = builder().newDocument();
			final DOMSignContext ctx = new DOMSignContext(key, doc);
			final DigestMethod sha256 = fac.newDigestMethod(DigestMethod.SHA256, null);
			// The properties are parsed from text and then imported into doc; Target #S points at
			// the Signature Id. SigningTime is Instant.now() in ISO-8601 UTC, which signingTime
			// parses back.
			final Element qp = (Element) doc.importNode(builder().parse(new InputSource(new StringReader(String.format("<QualifyingProperties xmlns=\"%s\" "
					+ "xmlns:ds=\"%s\" Target=\"#S\"><SignedProperties Id=\"SP\"><SignedSignatureProperties><SigningTime>%s</SigningTime><SigningCertificate>"
					+ "<Cert><CertDigest><ds:DigestMethod Algorithm=\"%s\"/><ds:DigestValue>%s</ds:DigestValue></CertDigest></Cert></SigningCertificate>"
					+ "</SignedSignatureProperties></SignedProperties></QualifyingProperties>", XADES, XMLSignature.XMLNS, Instant.now(), DigestMethod.SHA256,
					base64(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded())))))).getDocumentElement(), true);
			// Registers the Id so #SP resolves; the first child is SignedProperties only because
			// the template has no whitespace between tags.
			ctx.setIdAttributeNS((Element) qp.getFirstChild(), null, "Id");
			final XMLObject props = fac.newXMLObject(List.of(new DOMStructure(qp)), null, null, null);
			if (!enveloping) {
				// Detached data is never written into the document; the dereferencer feeds these
				// bytes to the data reference.
				dereference(ctx, bytes);
			}
			final KeyInfoFactory kif = fac.getKeyInfoFactory();
			// Both references use SHA-256, and #SP is typed as SignedProperties; the
			// canonicalization is inclusive and the signature method RSA-SHA256.
			fac.newXMLSignature(fac.newSignedInfo(fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
					fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), List.of(fac.newReference(enveloping ? "#D" : DATA_URI, sha256),
							fac.newReference("#SP", sha256, null, "http://uri.etsi.org/01903#SignedProperties", null))),
					kif.newKeyInfo(List.of(kif.newX509Data(List.of(cert)))), enveloping ? List.of(props,
					fac.newXMLObject(List.of(new DOMStructure(doc.createTextNode(base64(bytes)))), "D", null, null)) : List.of(props), "S", null).sign(ctx);
			// The Signature element becomes the root, since doc was empty.
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
		} catch (final Exception e) {
			// I/O inside the try is wrapped as well; readAllBytes above is outside it.
			throw new PKIException(e);
		}
	}

	public void signBinaryQualified(final InputStream data, final X509Certificate cert, final PrivateKey key, final SignatureType type,
			final OutputStream out) throws PKIException, IOException {
		// The certificate is checked before any data is read, so a plain certificate fails without
		// touching the stream.
		requireQualified(cert);
		signBinary(data, cert, key, type, out);
	}

	public void validate(final InputStream signature, final InputStream data) throws PKIException, IOException {
		check(signature, data, null);
	}

	public void validate(final InputStream signature) throws PKIException, IOException {
		check(signature, null, null);
	}

	public void verify(final InputStream signature, final InputStream data, final ValidationDataFormat format, final OutputStream out) throws PKIException, IOException {
		check(signature, data, out);
	}

	public void verify(final InputStream signature, final ValidationDataFormat format, final OutputStream out) throws PKIException, IOException {
		check(signature, null, out);
	}

	public void verifyQualified(final InputStream signature, final InputStream data, final ValidationDataFormat format, final OutputStream out) throws PKIException, IOException {
		// Validation runs first, so a broken signature reports an integrity failure rather than a
		// non-qualified certificate.
		requireQualified(check(signature, data, out));
	}

	public void verifyQualified(final InputStream signature, final ValidationDataFormat format, final OutputStream out) throws PKIException, IOException {
		requireQualified(check(signature, null, out));
	}

	// Validates; verifying (out given) also checks the certificate at SigningTime
	private X509Certificate check(final InputStream signature, final InputStream data, final OutputStream out) throws PKIException, IOException {
		try {
			final Document doc = builder().parse(signature);
			final X509Certificate cert = certificate(doc);
			// The public key comes from the signature's own first certificate; no chain or trust
			// check happens here.
			final DOMValidateContext ctx = new DOMValidateContext(KeySelector.singletonKeySelector(cert.getPublicKey()), doc.getDocumentElement());
			// Marks the Id of the first SignedProperties so #SP resolves; a document without one
			// fails here and is reported as PKIException.
			ctx.setIdAttributeNS((Element) doc.getElementsByTagNameNS(XADES, "SignedProperties").item(0), null, "Id");
			if (data != null) {
				dereference(ctx, data.readAllBytes());
			}
			// Checks the SignedInfo signature and every reference digest; data that differs from
			// what was signed gives the integrity code.
			if (!fac.unmarshalXMLSignature(ctx).validate(ctx)) {
				throw new PKIException(PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR, new String[] { "Signature" });
			}
			if (out != null) {
				// A SigningTime outside the certificate's validity throws here and is wrapped as
				// PKIException.
				cert.checkValidity(signingTime(doc));
				// getBytes uses the platform charset; the base64 text and the namespace are ASCII.
				out.write(String.format("<CertificateValues xmlns=\"%s\"><EncapsulatedX509Certificate>%s</EncapsulatedX509Certificate></CertificateValues>",
						XADES, base64(cert.getEncoded())).getBytes());
			}
			return cert;
		} catch (final PKIException | IOException e) {
			throw e;
		} catch (final Exception e) {
			throw new PKIException(e);
		}
	}

	private void dereference(final XMLCryptoContext ctx, final byte[] data) {
		// Only a reference whose URI equals data is answered from memory; others, such as #SP and
		// #D, go to the factory's default dereferencer.
		ctx.setURIDereferencer((ref, c) -> DATA_URI.equals(ref.getURI()) ? new OctetStreamData(new ByteArrayInputStream(data))
				: fac.getURIDereferencer().dereference(ref, c));
	}

	private static String base64(final byte[] bytes) {
		return Base64.getEncoder().encodeToString(bytes);
	}

	public static DocumentBuilder builder() throws ParserConfigurationException {
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Needed for the getElementsByTagNameNS lookups and for XML signature processing.
		dbf.setNamespaceAware(true);
		return dbf.newDocumentBuilder();
	}

	public static X509Certificate certificate(final Document signature) throws GeneralSecurityException {
		// The MIME decoder tolerates line breaks in the base64; the first X509Certificate in
		// document order is used, and none gives a NullPointerException.
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
				Base64.getMimeDecoder().decode(signature.getElementsByTagNameNS(XMLSignature.XMLNS, "X509Certificate").item(0).getTextContent())));
	}

	public static Date signingTime(final Document signature) {
		// Reads the first SigningTime, in the ISO-8601 UTC form that signBinary writes.
		return Date.from(Instant.parse(signature.getElementsByTagNameNS(XADES, "SigningTime").item(0).getTextContent()));
	}

	// QCStatements with QcCompliance
	public static void requireQualified(final X509Certificate cert) throws PKIException {
		// With no such extension, ext is null and the method ends in the not-qualified exception.
		final byte[] ext = cert.getExtensionValue("1.3.6.1.5.5.7.1.3");
		try {
			// Passes when any statement is QcCompliance; only an IOException from parsing is
			// turned into PKIException.
			if (ext != null && Collections.list(((ASN1Sequence) X509ExtensionUtil.fromExtensionValue(ext)).getObjects()).stream()
					.anyMatch(s -> QCStatement.getInstance(s).getStatementId().equals(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance))) {
				return;
			}
		} catch (final IOException e) {
			throw new PKIException(e);
		}
		// The message reads UNI_CERTIFICATE_NOT_QUALIFIED: followed by the subject DN in RFC 2253
		// form.
		throw new PKIException(PKIErrorCode.UNI_CERTIFICATE_NOT_QUALIFIED, new String[] { cert.getSubjectX500Principal().getName() });
	}
}
