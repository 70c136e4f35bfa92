package pl.pelritec.javacall;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.*;
import static pl.pelritec.javacall.CppJavaApiWrapper.*;

import java.awt.Window;
import java.io.*;
import java.nio.file.*;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.swing.*;

import org.bouncycastle.cms.*;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.*;
import org.junit.function.ThrowingRunnable;

import com.lowagie.text.*;
import com.lowagie.text.exceptions.TSAClientException;
import com.lowagie.text.pdf.*;
import com.sun.net.httpserver.HttpServer;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.pdf.UniPDFException;
import tsa.TsaServer;

public class CppJavaApiWrapperTest {

	static final String DRIVER = "/usr/lib/softhsm/libsofthsm2.so";
	static final String DIR = "target/token";
	static final byte[] DATA = "data to sign".getBytes();
	static byte[] plain, qualified;

	// The token of token.sh: a plain and a qualified key, their certificates in the store MY, a TSA key in tsa.p12
	@BeforeClass
	public static void token() throws Exception {
		assertEquals(0, new ProcessBuilder("bash", "token.sh", DIR).inheritIO().start().waitFor());
		plain = Files.readAllBytes(Path.of(DIR, "MY/plain.cer"));
		qualified = Files.readAllBytes(Path.of(DIR, "MY/qualified.cer"));
		System.setProperty("cryptoapi.dir", DIR);
		setPkcs11Driver(DRIVER);
		setPkcs11Pin("123456".toCharArray());
	}

	static void assertIntegrityError(final ThrowingRunnable call) {
		assertTrue(assertThrows(PKIException.class, call).getMessage().startsWith("UNI_ETSI_INTEGRITY_VALIDATION_ERROR"));
	}

	static byte[] pdf() throws Exception {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final Document doc = new Document();
		PdfWriter.getInstance(doc, out);
		doc.addTitle("Hello");
		doc.open();
		doc.add(new Paragraph("Hello"));
		doc.close();
		return out.toByteArray();
	}

	@Test
	public void storeCertificatesAreListed() throws Exception {
		final byte[][] certs = getCertificates();
		assertEquals(2, certs.length);
		assertTrue(Arrays.equals(certs[0], plain) ? Arrays.equals(certs[1], qualified) : Arrays.equals(certs[0], qualified) && Arrays.equals(certs[1], plain));
	}

	@Test
	public void stackTraceHoldsTheCause() {
		assertTrue(getStackTrace(new Exception(new IOException("inner"))).contains("Caused by: java.io.IOException: inner"));
	}

	@Test
	public void tokenSettingsTakeEffectWithANewDriver() throws Exception {
		signEnveloping(DATA, plain);
		setPkcs11Pin("0000".toCharArray());
		signEnveloping(DATA, plain);
		setPkcs11Driver(DRIVER);
		assertThrows(PKIException.class, () -> signEnveloping(DATA, plain));
		setPkcs11Pin("123456".toCharArray());
		assertThrows(IllegalArgumentException.class, () -> signEnveloping(DATA, Files.readAllBytes(Path.of(DIR, "tsa.cer"))));
		setPkcs11Driver("/etc/hostname");
		assertThrows(IOException.class, () -> signEnveloping(DATA, plain));
		setPkcs11Driver(DRIVER);
	}

	@Test
	public void xadesSignaturesValidateAndVerify() throws Exception {
		final String sig = new String(signEnveloping(DATA, plain));
		validate(sig.getBytes());
		verify(sig.getBytes(), false);
		final byte[] detached = signDetached(DATA, plain);
		validate(detached, DATA);
		verify(detached, DATA, false);
		assertIntegrityError(() -> validate(detached, "other data".getBytes()));
		assertIntegrityError(() -> validate(sig.replace("ZGF0", "ZGF1").getBytes()));
	}

	@Test
	public void qualifiedSignaturesNeedQcCompliance() throws Exception {
		verify(signQualifiedEnveloping(DATA, qualified), true);
		verify(signQualifiedDetached(DATA, qualified), DATA, true);
		assertThrows(PKIException.class, () -> signQualifiedDetached(DATA, plain));
		assertThrows(PKIException.class, () -> verify(signEnveloping(DATA, plain), true));
		assertThrows(PKIException.class, () -> signPDFQualified(pdf(), plain));
	}

	@Test
	public void pdfSignatureIsReadBackAndTimeStamped() throws Exception {
		final byte[] signed = signPDF(pdf(), plain);
		final PdfSignatureInfo info = getPKCS7InfoFromPDF(signed);
		final PdfArray range = new PdfReader(signed).getAcroFields().getSignatureDictionary("Signature1").getAsArray(PdfName.BYTERANGE);
		final MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(signed, 0, range.getAsNumber(1).intValue());
		md.update(signed, range.getAsNumber(2).intValue(), range.getAsNumber(3).intValue());
		assertArrayEquals(md.digest(), info.digest);
		assertEquals("SHA256", info.digestAlg);
		assertEquals("Signature not found in PDF document", assertThrows(IllegalArgumentException.class, () -> getPKCS7InfoFromPDF(pdf())).getMessage());
		final byte[] changed = new String(signed, ISO_8859_1).replace("Hello", "Jello").getBytes(ISO_8859_1);
		assertThrows(UniPDFException.class, () -> getPKCS7InfoFromPDF(changed));
		final HttpServer tsa = TsaServer.start(0, DIR + "/tsa.p12", "123456".toCharArray());
		setTSAAddress(("http://127.0.0.1:" + tsa.getAddress().getPort()).toCharArray());
		final byte[] stamped = addTimestampToPDF(signed);
		final SignerInformation signer = (SignerInformation) new CMSSignedData(getPKCS7InfoFromPDF(stamped).pkcs7Signature).getSignerInfos()
				.getSigners().iterator().next();
		final TimeStampToken token = new PdfReader(stamped).getAcroFields().verifySignature("Signature1").getTimeStampToken();
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(signer.getSignature()), token.getTimeStampInfo().getMessageImprintDigest());
		assertArrayEquals(getLastAddedTimestampToPDF(), token.getEncoded());
		tsa.stop(0);
		assertThrows(TSAClientException.class, () -> addTimestampToPDF(signed));
	}

	@Test
	public void dialogShowsTheSigner() throws Exception {
		showSignatureDialog(signEnveloping(DATA, qualified), false);
		final JDialog dialog = (JDialog) Arrays.stream(Window.getWindows()).filter(Window::isShowing).findFirst().get();
		assertTrue(((JLabel) dialog.getContentPane().getComponent(0)).getText().contains("CN=Qualified"));
		dialog.dispose();
		assertThrows(IllegalArgumentException.class, () -> showSignatureDialog("no signature".getBytes(), false));
	}
}
