// Host DRIVER SLOT PIN TSA, then: certs; [q]enveloping|[q]detached DATA CERT OUT; validate|verify|qverify SIG [DATA];
// [q]pdf PDF CERT OUT; timestamp PDF OUT TOKEN; pkcs7 PDF OUT; dialog SIG
import static pl.pelritec.javacall.CppJavaApiWrapper.*;

import java.nio.file.*;
import java.util.HexFormat;

public class Host {

	/**
	 * Holds the command-line arguments so in and out can turn an argument index into a file path;
	 * main must set it before either is called.
	 */
	static String[] a;

	static byte[] in(final int i) throws Exception {
		return Files.readAllBytes(Path.of(a[i]));
	}

	static void out(final int i, final byte[] bytes) throws Exception {
		Files.write(Path.of(a[i]), bytes);
	}

	public static void main(final String[] args) {
		a = args;
		setPkcs11Driver(a[0]);
		setPkcs11SlotId(Long.parseLong(a[1]));
		setPkcs11Pin(a[2].toCharArray());
		setTSAAddress(a[3].toCharArray());
		// A leading "q" picks the qualified variant: "qpdf" runs the "pdf" case with q true, and
		// for verify q is passed on as a flag.
		final boolean q = a[4].startsWith("q");
		try {
			// A command that matches no case does nothing and still prints "OK".
			switch (a[4].substring(q ? 1 : 0)) {
			case "certs" -> {
				for (final byte[] c : getCertificates()) {
					System.out.println(new iaik.x509.X509Certificate(c).getSubjectX500Principal());
				}
			}
			case "enveloping" -> out(7, q ? signQualifiedEnveloping(in(5), in(6)) : signEnveloping(in(5), in(6)));
			case "detached" -> out(7, q ? signQualifiedDetached(in(5), in(6)) : signDetached(in(5), in(6)));
			case "pdf" -> out(7, q ? signPDFQualified(in(5), in(6)) : signPDF(in(5), in(6)));
			case "validate" -> {
				// With a seventh argument, the file it names is passed as data along with the
				// signature.
				if (a.length > 6) validate(in(5), in(6)); else validate(in(5));
			}
			case "verify" -> {
				if (a.length > 6) verify(in(5), in(6), q); else verify(in(5), q);
			}
			case "timestamp" -> {
				out(6, addTimestampToPDF(in(5)));
				// This is called after addTimestampToPDF, and its result is written to the eighth
				// argument as the token.
				out(7, getLastAddedTimestampToPDF());
			}
			case "pkcs7" -> {
				final var info = getPKCS7InfoFromPDF(in(5));
				System.out.println(info.digestAlg + " " + HexFormat.of().formatHex(info.digest));
				out(6, info.pkcs7Signature);
			}
			case "dialog" -> showSignatureDialog(in(5), false);
			}
			System.out.println("OK");
		} catch (final Throwable e) {
			// A failure inside the switch prints a stack trace instead of "OK". The setup calls
			// above the try are not covered.
			System.out.println(getStackTrace(e));
		}
	}
}
