// Stand-in for IAIK's X509Certificate: hands on to BouncyCastle's certificate object.
package iaik.x509;

import java.io.IOException;
import java.security.cert.CertificateParsingException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.X509CertificateStructure;
import org.bouncycastle.jce.provider.X509CertificateObject;

public class X509Certificate extends X509CertificateObject {

	public X509Certificate(final byte[] encoded) throws CertificateParsingException, IOException {
		super(X509CertificateStructure.getInstance(new ASN1InputStream(encoded).readObject()));
	}
}
