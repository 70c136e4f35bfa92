// Stand-in for the Windows certificate store: store X is the folder ${cryptoapi.dir}/X of certificates
package be.cardon.cryptoapi.provider;

import java.io.*;
import java.security.cert.CertificateFactory;

import org.bouncycastle.jce.provider.JDKKeyStore;

public class CryptoAPIProvider extends java.security.Provider {

	public CryptoAPIProvider() {
		super("CryptoAPI", "1.0", "stand-in");
		put("KeyStore.CryptoAPI", Store.class.getName());
	}

	public static class Store extends JDKKeyStore {
		public void engineLoad(final InputStream stream, final char[] password) throws IOException {
			try {
				// Reads certificate files under cryptoapi.dir, not the Windows certificate store.
				for (final File f : new File(System.getProperty("cryptoapi.dir"), new String(stream.readAllBytes())).listFiles()) {
					engineSetCertificateEntry(f.getName(), CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(f)));
				}
			} catch (final Exception e) {
				throw new IOException(e);
			}
		}
	}
}
