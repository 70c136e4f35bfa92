// Stand-in for IAIK's X509Certificate, on BouncyCastle's
package iaik.x509;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.X509CertificateStructure;

public class X509Certificate extends org.bouncycastle.jce.provider.X509CertificateObject {

	public X509Certificate(final byte[] encoded) throws java.io.IOException, java.security.cert.CertificateParsingException {
		super(X509CertificateStructure.getInstance(new ASN1InputStream(encoded).readObject()));
	}
}
