/*
 * Opens a PKCS#11 token through the SunPKCS11 provider. getInstance keeps the driver path and
 * setSelectedSlot picks a slot. initialize builds the provider and registers it. getPrivateKey
 * logs in with the pin and returns the key whose entry holds a certificate equal to the given one.
 * finalize logs out and unregisters the provider. initialize must run first, because getPrivateKey
 * otherwise passes a null provider.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.*;
import java.security.cert.X509Certificate;
import java.util.Collections;

// SunPKCS11 on one driver and slot, added to Security
public class UniPkcs11 {

	public static final long NO_SLOT_SELECTED = -1;

	private String driver;
	/**
	 * Starts at 0, not NO_SLOT_SELECTED, so without setSelectedSlot slot 0 is configured.
	 */
	private long slot;
	private boolean cacheSession;
	private Provider provider;
	private KeyStore keyStore;

	public static UniPkcs11 getInstance(final String driver) {
		final UniPkcs11 pkcs11 = new UniPkcs11();
		pkcs11.driver = driver;
		return pkcs11;
	}

	public void setCacheSession(final boolean cacheSession) {
		this.cacheSession = cacheSession;
	}

	public void setSelectedSlot(final long slot) {
		this.slot = slot;
	}

	public void initialize() {
		// No slot: the first with a token
		provider = Security.getProvider("SunPKCS11").configure("--name=Uni\nlibrary=" + driver + (slot == NO_SLOT_SELECTED ? "" : "\nslot=" + slot));
		Security.addProvider(provider);
	}

	public PrivateKey getPrivateKey(final X509Certificate cert, final char[] pin) throws GeneralSecurityException, IOException {
		// With caching, later calls reuse the first loaded store and skip ks.load, so a new pin
		// does not log in again; without caching, every call logs in.
		if (keyStore == null || !cacheSession) {
			final KeyStore ks = KeyStore.getInstance("PKCS11", provider);
			ks.load(null, pin);
			keyStore = ks;
		}
		for (final String alias : Collections.list(keyStore.aliases())) {
			if (cert.equals(keyStore.getCertificate(alias))) {
				return (PrivateKey) keyStore.getKey(alias, pin);
			}
		}
		// null when no entry holds an equal certificate.
		return null;
	}

	public void finalize(final Object reserved) throws TokenException {
		keyStore = null;
		try {
			((AuthProvider) provider).logout();
			Security.removeProvider(provider.getName());
		} catch (final Exception e) {
			throw new TokenException(e);
		}
	}
}
