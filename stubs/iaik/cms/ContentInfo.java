// Stand-in for IAIK's ContentInfo: one ASN.1 ContentInfo, DER encoded
package iaik.cms;

import java.io.*;

import org.bouncycastle.asn1.ASN1InputStream;

public class ContentInfo {
	private final org.bouncycastle.asn1.cms.ContentInfo info;

	public ContentInfo(final InputStream in) throws IOException {
		info = org.bouncycastle.asn1.cms.ContentInfo.getInstance(new ASN1InputStream(in).readObject());
	}

	public byte[] getEncoded() {
		return info.getDEREncoded();
	}
}
