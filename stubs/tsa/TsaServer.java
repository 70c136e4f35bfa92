// Stand-in for a time-stamp authority: RFC 3161 over HTTP on 127.0.0.1, its key from a PKCS#12 file
package tsa;

import java.io.File;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.*;
import java.security.cert.*;
import java.util.*;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.tsp.*;

import com.sun.net.httpserver.HttpServer;

public class TsaServer {

	public static void main(final String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2].toCharArray());
	}

	public static HttpServer start(final int port, final String p12, final char[] password) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		final KeyStore ks = KeyStore.getInstance(new File(p12), password);
		final String alias = ks.aliases().nextElement();
		final X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
		final TimeStampTokenGenerator tokens = new TimeStampTokenGenerator((PrivateKey) ks.getKey(alias, password), cert, TSPAlgorithms.SHA256, "1.2.3.4.1");
		tokens.setCertificatesAndCRLs(CertStore.getInstance("Collection", new CollectionCertStoreParameters(List.of(cert)), "BC"));
		final TimeStampResponseGenerator responses = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> {
			try {
				final byte[] resp = responses.generate(new TimeStampRequest(ex.getRequestBody()), BigInteger.valueOf(System.nanoTime()), new Date(), "BC")
						.getEncoded();
				ex.sendResponseHeaders(200, resp.length);
				ex.getResponseBody().write(resp);
			} catch (final Exception e) {
				// Failures get HTTP 500 with no body, not an RFC 3161 response with a rejection
				// status.
				ex.sendResponseHeaders(500, -1);
			}
			ex.close();
		});
		server.start();
		return server;
	}
}
