/*
 * Exposes certificate listing, XAdES and PDF signing, PDF timestamping, PDF signature extraction
 * and XAdES verification as static methods that take and return byte arrays. Certificates are
 * listed from a CryptoAPI key store, while private keys for signing come from a PKCS#11 module
 * built from the driver, slot and PIN set through the setters. Signing reuses the last certificate
 * and key pair when the same certificate is passed again, and setPkcs11Driver discards both the
 * module and that pair. Driver and slot must be set before the first signing, because they are
 * read only when the module is created.
 */
package pl.pelritec.javacall;

import be.cardon.cryptoapi.provider.CryptoAPIProvider;

import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.PdfDictionary;
import com.lowagie.text.pdf.PdfName;
import com.lowagie.text.pdf.PdfPKCS7;
import com.lowagie.text.pdf.PdfReader;
import com.sun.jna.Native;

import iaik.asn1.CodingException;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.pkcs.pkcs11.TokenException;
import iaik.security.provider.IAIK;
import iaik.xml.crypto.XSecProvider;

import java.awt.Dialog;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.itext.ext.SignaturePDFUtil;
import pl.pelritec.itext.ext.VerifyInfo;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.dialogs.SignatureDialog;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDF;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.pdf.UniPDFFactory;
import pl.pelritec.procertum.pkcs11.UniPkcs11;
import pl.pelritec.procertum.xades.SignatureType;
import pl.pelritec.procertum.xades.UniXAdES;
import pl.pelritec.procertum.xades.UniXAdESFactory;
import pl.pelritec.procertum.xades.ValidationDataFormat;

public class CppJavaApiWrapper {

	private final static Logger log = LoggerFactory
			.getLogger(CppJavaApiWrapper.class);

	/**
	 * Null until openCryptoAPIKeyStore has loaded it successfully.
	 */
	protected static KeyStore cryptoApiKeystore = null;
	/**
	 * Null until openPkcs11KeyStore succeeds; setPkcs11Driver and a failed initialisation reset it
	 * to null.
	 */
	protected static UniPkcs11 pkcs11 = null;

	/**
	 * Shared by every XAdES signing, validation and verification call.
	 */
	protected static UniXAdES xades = UniXAdESFactory.getInstance();
	/**
	 * Shared by both PDF signing paths, which reset its SignProperties before each signature.
	 */
	protected static UniPDF pdf = UniPDFFactory.getInstance();

	protected static String pkcs11Driver;
	/**
	 * Passed to the module on every key lookup; the caller's array is stored as given.
	 */
	protected static char[] pkcs11Pin = null;

	/**
	 * Read only when the module is created, so later changes need a new module.
	 */
	protected static long pkcs11SlotId = UniPkcs11.NO_SLOT_SELECTED;

	/**
	 * Key found for lastCertificate; getPrivateKey returns it without touching the token when the
	 * same certificate is passed again.
	 */
	static PrivateKey lastPrivateKey = null;

	/**
	 * Set only after a signing call has produced its output.
	 */
	static X509Certificate lastCertificate = null;

	/**
	 * Read by addTimestampToPDF; stays null until setTSAAddress is called.
	 */
	protected static String tsaAddress = null;

	/**
	 * Timestamp token from the most recent successful addTimestampToPDF; null before the first
	 * one.
	 */
	private static byte[] lastAddedTimestampToPDF;

	/**
	 * Prints the trace into an in-memory writer and returns the same text printStackTrace would
	 * write to a console.
	 */
	public static String getStackTrace(final Throwable throwable) {
		final StringWriter sw = new StringWriter();
		final PrintWriter pw = new PrintWriter(sw);
		throwable.printStackTrace(pw);
		return sw.toString();
	}

	static {
		// Runs once when the class loads; positions 2 to 4 push providers already there further
		// down, while position 1 keeps its provider.
		Security.insertProviderAt(new CryptoAPIProvider(), 2);
		Security.insertProviderAt(new IAIK(), 3);
		Security.insertProviderAt(new XSecProvider(), 4);
	}

	/**
	 * Returns the DER encoding of each certificate in alias enumeration order; synchronized so
	 * concurrent callers cannot open the store twice.
	 */
	public static synchronized byte[][] getCertificates()
			throws GeneralSecurityException, IOException {
		final ArrayList<byte[]> certs = new ArrayList<byte[]>();

		openCryptoAPIKeyStore();

		for (final Enumeration<String> aliases = cryptoApiKeystore.aliases(); aliases
				.hasMoreElements();) {
			final String alias = aliases.nextElement();
			final Certificate cert = cryptoApiKeystore
					.getCertificate(alias);
			// Certificate entries and the certificates of key entries are returned. An empty store
			// yields an empty array, not null.
			if (cert != null) {
				certs.add(cert.getEncoded());
			}
		}
		return certs.toArray(new byte[0][]);
	}

	/**
	 * The field is assigned only after load returns, so a failing load leaves it null and the next
	 * call tries again.
	 */
	static void openCryptoAPIKeyStore() throws GeneralSecurityException,
			IOException {
		// The store is opened lazily and kept once it has loaded.
		if (cryptoApiKeystore != null) {
			return;
		}

		final KeyStore keystore = KeyStore.getInstance("CryptoAPI",
				new CryptoAPIProvider());
		// The bytes of "MY" are given as the load stream, with no password.
		keystore.load(new ByteArrayInputStream("MY".getBytes()), null);
		cryptoApiKeystore = keystore;

	}

	/**
	 * Not synchronized itself; it is reached through getPrivateKey from the synchronized signing
	 * methods.
	 */
	static void openPkcs11KeyStore() throws GeneralSecurityException,
			IOException {
		if (pkcs11 != null) {
			return;
		}

		try {
			pkcs11 = UniPkcs11.getInstance(getPkcs11Driver());
			pkcs11.setCacheSession(true);
			pkcs11.setSelectedSlot(getPkcs11SlotId());
			pkcs11.initialize();
		} catch (final Exception e) {
			// Clearing the half-built module makes the next call start over, and any failure
			// reaches the caller as an IOException.
			pkcs11 = null;
			throw new IOException(e);
		}

	}

	/**
	 * Parses the certificate from DER bytes, finds its key, then writes either a qualified or a
	 * plain XAdES signature of the requested type into memory.
	 */
	static synchronized byte[] signXAdESInternal(final byte[] message,
			final byte[] certificateBytes, final SignatureType sigType,
			final boolean qualified) throws GeneralSecurityException,
			PKIException, IOException {
		final iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(
				certificateBytes);

		final PrivateKey pk = getPrivateKey(cert);

		final ByteArrayInputStream is = new ByteArrayInputStream(message);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		if (qualified) {
			xades.signBinaryQualified(is, cert, pk, sigType, baos);
		} else {
			xades.signBinary(is, cert, pk, sigType, baos);
		}

		// Stored only after signing succeeded, so a failed signature never becomes the cached
		// pair.
		lastCertificate = cert;
		lastPrivateKey = pk;

		return baos.toByteArray();
	}

	/**
	 * These four wrappers differ only in signature type (ENVELOPING or DETACHED) and the qualified
	 * flag.
	 */
	public static byte[] signQualifiedEnveloping(final byte[] message,
			final byte[] certificateBytes) throws GeneralSecurityException,
			PKIException, IOException {
		return signXAdESInternal(message, certificateBytes,
				SignatureType.ENVELOPING, true);
	}

	public static byte[] signQualifiedDetached(final byte[] message,
			final byte[] certificateBytes) throws GeneralSecurityException,
			PKIException, IOException {
		return signXAdESInternal(message, certificateBytes,
				SignatureType.DETACHED, true);
	}

	public static byte[] signEnveloping(final byte[] message,
			final byte[] certificateBytes) throws GeneralSecurityException,
			PKIException, IOException {
		return signXAdESInternal(message, certificateBytes,
				SignatureType.ENVELOPING, false);
	}

	public static byte[] signDetached(final byte[] message,
			final byte[] certificateBytes) throws GeneralSecurityException,
			PKIException, IOException {
		return signXAdESInternal(message, certificateBytes,
				SignatureType.DETACHED, false);
	}

	/**
	 * Signs the PDF through UniPDF's qualified path; signPDF below uses the plain one.
	 */
	public static byte[] signPDFQualified(final byte[] message,
			final byte[] certificateBytes) throws GeneralSecurityException,
			PKIException, IOException {
		return signPDFinternal(message, certificateBytes, true);
	}

	public static byte[] signPDF(final byte[] message,
			final byte[] certificateBytes) throws GeneralSecurityException,
			PKIException, IOException {
		return signPDFinternal(message, certificateBytes, false);
	}

	/**
	 * Not synchronized; writes the stamped PDF and the timestamp token to separate buffers, using
	 * the TSA address current at call time.
	 */
	public static byte[] addTimestampToPDF(final byte[] message)
			throws GeneralSecurityException, PKIException, IOException,
			TSAClientException, CodingException, CMSException {
		final ByteArrayOutputStream pdfOut = new ByteArrayOutputStream();
		final ByteArrayOutputStream tst = new ByteArrayOutputStream();

		SignaturePDFUtil.addSignatureTimestamp(new ByteArrayInputStream(
				message), pdfOut, tst, getTSAAddress());

		// Overwritten on each successful call and left unchanged when the call throws.
		lastAddedTimestampToPDF = tst.toByteArray();

		return pdfOut.toByteArray();
	}

	public static byte[] getLastAddedTimestampToPDF() {
		return lastAddedTimestampToPDF;
	}

	/**
	 * Copies the characters into a new String and logs it before storing it.
	 */
	public static void setTSAAddress(final char[] url) {
		final String s = new String(url);
		log.info("Ustawiania adresu TSA na: " + s);
		tsaAddress = s;
	}

	public static String getTSAAddress() {
		return tsaAddress;
	}

	/**
	 * Accepts only a PDF with exactly one signature field, checks its integrity and returns the
	 * verified digest, its algorithm and the re-encoded signed data structure.
	 */
	public static synchronized PdfSignatureInfo getPKCS7InfoFromPDF(
			final byte[] signedPdf) throws GeneralSecurityException,
			PKIException, IOException {
		final PdfReader pdfReader = new PdfReader(signedPdf);
		final AcroFields acroFields = pdfReader.getAcroFields();
		final ArrayList<String> sigNames = acroFields.getSignatureNames();

		// Zero signatures and more than one signature are both rejected before any verification
		// work.
		if (sigNames.size() == 0) {
			throw new IllegalArgumentException(
					"Signature not found in PDF document");
		}

		if (sigNames.size() > 1) {
			throw new IllegalArgumentException(
					"PDF documents with multiple signatures not supported");
		}

		final String sigName = sigNames.get(0);

		final PdfPKCS7 pk = acroFields.verifySignature(sigName);

		final VerifyInfo vinfo = SignaturePDFUtil.verifyWithInfo(pk);
		// An integrity failure and a missing digest raise the same error code with the signature
		// name.
		if (!vinfo.verifyStatus) {
			throw new UniPDFException(
					PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR,
					new String[] { sigName });
		}

		if (vinfo.msgDigest == null) {
			throw new UniPDFException(
					PKIErrorCode.UNI_ETSI_INTEGRITY_VALIDATION_ERROR,
					new String[] { sigName });
		}

		final PdfDictionary dic = acroFields.getSignatureDictionary(sigName);

		// In a PDF signature the Contents string fills the space reserved for the signature, so
		// its raw bytes may extend past the DER structure.
		byte[] pkcs7EncodedStructure = dic.getAsString(PdfName.CONTENTS)
				.getOriginalBytes();

		// Parse the signed data structure taken from the signature
		// dictionary and encode it again.
		try {
			final ContentInfo ci = new ContentInfo(new ByteArrayInputStream(
					pkcs7EncodedStructure));
			// Replace data with clean encoded one
			pkcs7EncodedStructure = ci.getEncoded();
		} catch (final Exception e) {
			// Any parse failure becomes a CODING_ERROR naming SignedData; the original exception
			// is not attached.
			throw new UniPDFException(PKIErrorCode.CODING_ERROR,
					new String[] { "SignedData" });
		}

		final PdfSignatureInfo info = new PdfSignatureInfo();
		info.digest = vinfo.msgDigest;
		info.digestAlg = vinfo.hashAlg;
		info.pkcs7Signature = pkcs7EncodedStructure;

		return info;

	}

	/**
	 * Synchronized like signXAdESInternal, because both replace the shared lastCertificate and
	 * lastPrivateKey.
	 */
	private static synchronized byte[] signPDFinternal(final byte[] message,
			final byte[] certificateBytes, final boolean qualified)
			throws GeneralSecurityException, PKIException, IOException {
		final ByteArrayInputStream is = new ByteArrayInputStream(message);
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();

		final iaik.x509.X509Certificate cert = new iaik.x509.X509Certificate(
				certificateBytes);
		final PrivateKey pk = getPrivateKey(cert);
		// A fresh default SignProperties is set on the shared UniPDF before each signature, so
		// settings cannot carry over between calls.
		pdf.setSignProperties(getSignProperties());

		if (qualified) {
			pdf.signQualified(is, cert, pk, baos);
		} else {
			pdf.sign(is, cert, pk, baos);
		}

		lastCertificate = cert;
		lastPrivateKey = pk;

		return baos.toByteArray();
	}

	/**
	 * Looks up the key for the certificate through the PKCS#11 module using the stored PIN, unless
	 * the certificate equals the one from the last signing.
	 */
	private static PrivateKey getPrivateKey(
			final iaik.x509.X509Certificate cert)
			throws GeneralSecurityException, IOException, PKIException {
		PrivateKey pk;

		// equals is false while lastCertificate is null, so the first signing and the first one
		// after setPkcs11Driver always reach the token.
		if (cert.equals(lastCertificate)) {
			pk = lastPrivateKey;
		} else {

			final boolean usePkcs11 = true;
			if (usePkcs11) {
				openPkcs11KeyStore();
				try {
					// Any lookup exception, for example a PIN error, is wrapped in a PKIException.
					pk = pkcs11.getPrivateKey(cert, pkcs11Pin);
				} catch (final Exception e) {
					throw new PKIException(e);
				}
			} else {
				openCryptoAPIKeyStore();
				final String alias = cryptoApiKeystore
						.getCertificateAlias(cert);
				pk = (PrivateKey) cryptoApiKeystore.getKey(alias, null);
			}
		}

		// A lookup that finds no matching key ends here with an IllegalArgumentException.
		if (pk == null) {
			throw new IllegalArgumentException(
					"Klucz prywatny odpowiadający przekazanemu certyfikatowi nie został odnaleziony");
		}

		return pk;
	}

	/**
	 * Returns new default properties on each call.
	 */
	private static SignProperties getSignProperties() {
		return new SignProperties();
	}

	/**
	 * Finalizes the old module and only logs a failure, then drops the module and the cached key
	 * pair so that the next signing loads the new driver. Slot and PIN are kept.
	 */
	public static synchronized void setPkcs11Driver(final String driver) {
		if (pkcs11 != null) {
			try {
				pkcs11.finalize(null);
			} catch (final TokenException e) {
				log.error("Błąd podczas finalizacji modułu PKCS#11", e);
			}
		}

		pkcs11 = null;
		pkcs11Driver = driver;
		lastCertificate = null;
		lastPrivateKey = null;
		log.info("Ustawiono sterownik PKCS#11 na: " + driver);
	}

	/**
	 * Stored without copying; it affects only later lookups, not a key already cached for
	 * lastCertificate.
	 */
	public static void setPkcs11Pin(final char[] pin) {
		pkcs11Pin = pin;
	}

	/**
	 * Shows the dialog without an owner and as modeless, so setVisible returns at once and the
	 * handle is taken from a window that is already displayable.
	 */
	public static void showSignatureDialog(final byte[] signatureBytes,
			final boolean modal) {
		final SignatureDialog sigDlg = new SignatureDialog(null,
				new ByteArrayInputStream(signatureBytes));

		sigDlg.setModalityType(Dialog.ModalityType.MODELESS);

		sigDlg.setVisible(true);

		// Register the dialog's native window handle with the native library
		SignatureDll.INSTANCE.CallbackRegisterWindow(Native
				.getWindowPointer(sigDlg));
	}

	/**
	 * Validates a signature against separately supplied data; the outcome is reported only through
	 * thrown exceptions.
	 */
	public static void validate(final byte[] signature, final byte[] signedData)
			throws PKIException, IOException {
		final InputStream sigStream = new ByteArrayInputStream(signature);
		final InputStream dataStream = new ByteArrayInputStream(signedData);

		xades.validate(sigStream, dataStream);
	}

	public static void validate(final byte[] signature) throws PKIException,
			IOException {
		final InputStream sigStream = new ByteArrayInputStream(signature);
		xades.validate(sigStream);
	}

	/**
	 * The validation data in XADES format goes to a null stream and is discarded, so callers learn
	 * of failures only from exceptions.
	 */
	public static void verify(final byte[] signature, final byte[] data,
			final boolean qualified) throws PKIException, IOException {
		final InputStream sigStream = new ByteArrayInputStream(signature);
		final InputStream dataStream = new ByteArrayInputStream(data);

		if (qualified) {
			xades.verifyQualified(sigStream, dataStream,
					ValidationDataFormat.XADES,
					NullOutputStream.NULL_OUTPUT_STREAM);
		} else {
			xades.verify(sigStream, dataStream, ValidationDataFormat.XADES,
					NullOutputStream.NULL_OUTPUT_STREAM);
		}
	}

	public static void verify(final byte[] signature, final boolean qualified)
			throws PKIException, IOException {
		final InputStream sigStream = new ByteArrayInputStream(signature);

		if (qualified) {
			xades.verifyQualified(sigStream, ValidationDataFormat.XADES,
					NullOutputStream.NULL_OUTPUT_STREAM);
		} else {
			xades.verify(sigStream, ValidationDataFormat.XADES,
					NullOutputStream.NULL_OUTPUT_STREAM);
		}
	}

	/**
	 * Only openPkcs11KeyStore reads the slot, so a new value takes effect once the module is
	 * recreated, for example after setPkcs11Driver.
	 */
	public static void setPkcs11SlotId(final long slotId) {
		pkcs11SlotId = slotId;
		log.info("Ustawiono numer slotu PKCS#11 na: " + pkcs11SlotId);
	}

	public static long getPkcs11SlotId() {
		return pkcs11SlotId;
	}

	public static String getPkcs11Driver() {
		return pkcs11Driver;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public static char[] getPkcs11Pin() {
		return pkcs11Pin;
	}

}
