/*
 * JUnit tests of the static CppJavaApiWrapper API against a SoftHSM token that token.sh builds
 * under target/token. They cover certificate listing from a folder store, driver, slot and pin
 * settings, XAdES signing and checking with plain and qualified certificates, PDF signing,
 * read-back and time-stamping through a local TSA, and the signature dialog. The @BeforeClass step
 * sets driver and pin once. Tests that change the pin set it back to 123456 before they end.
 */
package pl.pelritec.javacall;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static pl.pelritec.javacall.CppJavaApiWrapper.*;

import java.awt.Window;
import java.io.IOException;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.swing.*;

import org.bouncycastle.cms.*;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.*;

import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpServer;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDFException;
import pl.pelritec.procertum.pkcs11.UniPkcs11;
import tsa.TsaServer;

public class CppJavaApiWrapperTest {

	static final String DRIVER = "/usr/lib/softhsm/libsofthsm2.so";
	static final byte[] DATA = "data".getBytes();
	/**
	 * Certificates and the sample PDF made by token.sh, loaded once for all tests.
	 */
	static byte[] plain, qualified, pdf;

	static byte[] read(final String file) throws IOException {
		return Files.readAllBytes(Path.of("target/token", file));
	}

	@BeforeClass
	public static void token() throws Exception {
		// token.sh must exit with 0; the files read below come from its output folder.
		assertEquals(0, new ProcessBuilder("bash", "token.sh", "target/token").inheritIO().start().waitFor());
		plain = read("MY/plain.cer");
		qualified = read("MY/qualified.cer");
		pdf = read("doc.pdf");
		setPkcs11Driver(DRIVER);
		setPkcs11Pin("123456".toCharArray());
	}

	@Test
	public void storeCertificatesAreListed() throws Exception {
		// Without cryptoapi.dir, listing must fail with IOException.
		System.clearProperty("cryptoapi.dir");
		assertThrows(IOException.class, () -> getCertificates());
		System.setProperty("cryptoapi.dir", "target/token");
		final byte[][] certs = getCertificates();
		// Either order is accepted, since listFiles gives no order guarantee.
		assertTrue(Arrays.deepEquals(certs, new byte[][] { plain, qualified }) || Arrays.deepEquals(certs, new byte[][] { qualified, plain }));
	}

	@Test
	public void stackTraceHoldsTheCause() {
		assertTrue(getStackTrace(new Exception(new IOException("inner"))).contains("Caused by: java.io.IOException: inner"));
	}

	@Test
	public void tokenSettingsTakeEffectWithANewDriver() throws Exception {
		signEnveloping(DATA, plain);
		setPkcs11Pin("0000".toCharArray());
		// Must still sign with pin 0000, because new settings apply only once setPkcs11Driver is
		// called again.
		signEnveloping(DATA, plain);
		setPkcs11Driver(DRIVER);
		setPkcs11SlotId(99);
		// Slot 99 must give IOException.
		assertThrows(IOException.class, () -> signEnveloping(DATA, plain));
		setPkcs11SlotId(UniPkcs11.NO_SLOT_SELECTED);
		// The first slot with a token, combined with the wrong pin 0000, must give PKIException.
		assertThrows(PKIException.class, () -> signEnveloping(DATA, plain));
		setPkcs11Pin("123456".toCharArray());
		// No key on the token matches tsa.cer, and this must give IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> signEnveloping(DATA, read("tsa.cer")));
	}

	@Test
	public void xadesSignaturesValidateAndVerify() throws Exception {
		final String sig = new String(signEnveloping(DATA, plain));
		validate(sig.getBytes());
		verify(sig.getBytes(), false);
		final byte[] detached = signDetached(DATA, plain);
		validate(detached, DATA);
		verify(detached, DATA, false);
		// A detached signature over DATA, checked against the PDF bytes, must fail with the
		// integrity code.
		assertTrue(assertThrows(PKIException.class, () -> validate(detached, pdf)).getMessage()
				.startsWith("UNI_ETSI_INTEGRITY_VALIDATION_ERROR"));
		// ZGF0 begins the base64 of data in Object D; the replace changes every occurrence, which
		// breaks a digest.
		assertThrows(PKIException.class, () -> validate(sig.replace("ZGF0", "ZGF1").getBytes()));
		verify(signQualifiedEnveloping(DATA, qualified), true);
		verify(signQualifiedDetached(DATA, qualified), DATA, true);
		assertThrows(PKIException.class, () -> signQualifiedDetached(DATA, plain));
		// A plain certificate must fail on the qualified verify path even though the signature
		// itself is valid.
		assertThrows(PKIException.class, () -> verify(signEnveloping(DATA, plain), true));
		assertThrows(PKIException.class, () -> signPDFQualified(pdf, plain));
	}

	@Test
	public void pdfSignatureIsReadBackAndTimeStamped() throws Exception {
		final byte[] signed = signPDF(pdf, plain);
		final PdfSignatureInfo info = getPKCS7InfoFromPDF(signed);
		final String text = new String(signed, ISO_8859_1);
		// start is the index of '<' (the position of "/Contents <" plus 10), and end is one past
		// '>', so the digest skips <hex> just as ByteRange does.
		final int start = text.indexOf("/Contents <") + 10;
		final int end = text.indexOf('>', start) + 1;
		final MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(signed, 0, start);
		md.update(signed, end, signed.length - end);
		assertArrayEquals(md.digest(), info.digest);
		assertEquals("SHA256", info.digestAlg);
		assertEquals("Signature not found in PDF document", assertThrows(IllegalArgumentException.class, () -> getPKCS7InfoFromPDF(pdf)).getMessage());
		// Replacing the text 99 99 with 98 99 must make reading fail with UniPDFException.
		assertThrows(UniPDFException.class, () -> getPKCS7InfoFromPDF(text.replace("99 99", "98 99").getBytes(ISO_8859_1)));
		// Port 0 lets the system pick a free port, which is read back to form the TSA address.
		final HttpServer tsa = TsaServer.start(0, "target/token/tsa.p12", "123456".toCharArray());
		setTSAAddress(("http://127.0.0.1:" + tsa.getAddress().getPort()).toCharArray());
		final byte[] stamped = addTimestampToPDF(signed);
		final SignerInformation signer = (SignerInformation) new CMSSignedData(getPKCS7InfoFromPDF(stamped).pkcs7Signature).getSignerInfos()
				.getSigners().iterator().next();
		final TimeStampToken token = new PdfReader(stamped).getAcroFields().verifySignature("Signature1").getTimeStampToken();
		// The token's imprint must be the SHA-256 of the signature value, as
		// signatureTimeStampToken requires.
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
		assertArrayEquals(getLastAddedTimestampToPDF(), token.getEncoded());
		tsa.stop(0);
		// Once the TSA is stopped, the request must fail as TSAClientException.
		assertThrows(TSAClientException.class, () -> addTimestampToPDF(signed));
	}

	@Test
	public void dialogShowsTheSigner() throws Exception {
		showSignatureDialog(signEnveloping(DATA, qualified), false);
		// Takes the first window that is showing, assuming the dialog is the only one.
		final JDialog dialog = (JDialog) Arrays.stream(Window.getWindows()).filter(Window::isShowing).findFirst().get();
		assertTrue(((JLabel) dialog.getContentPane().getComponent(0)).getText().contains("CN=Qualified"));
		dialog.dispose();
		// Bytes that are not XAdES must be rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> showSignatureDialog(DATA, false));
	}
}
