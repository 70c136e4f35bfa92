/*
 * Swing dialog that parses an XAdES document and shows, in one HTML label, the subject, issuer,
 * hexadecimal serial number, validity period and SigningTime of its first certificate, with a
 * close button below. Any parse or lookup failure throws IllegalArgumentException from the
 * constructor, so no dialog is returned. The signature is not verified here. The constructor only
 * packs the dialog; the caller shows it.
 */
package pl.pelritec.procertum.dialogs;

import java.awt.*;
import java.io.InputStream;
import java.security.cert.X509Certificate;

import javax.swing.*;

import org.w3c.dom.Document;

import pl.pelritec.procertum.xades.UniXAdES;

public class SignatureDialog extends JDialog {

	public SignatureDialog(final Frame owner, final InputStream signature) {
		super(owner, "Podpis");
		try {
			final Document doc = UniXAdES.builder().parse(signature);
			final X509Certificate cert = UniXAdES.certificate(doc);
			add(new JLabel("<html>Podmiot: " + cert.getSubjectX500Principal() + "<br>Wystawca: " + cert.getIssuerX500Principal() + "<br>Numer seryjny: "
					+ cert.getSerialNumber().toString(16) + "<br>Ważny: " + cert.getNotBefore() + " - " + cert.getNotAfter() + "<br>Czas podpisu: "
					+ UniXAdES.signingTime(doc)));
		} catch (final Exception e) {
			throw new IllegalArgumentException("Nieprawidłowy podpis XAdES", e);
		}
		final JButton close = new JButton("Zamknij");
		close.addActionListener(e -> dispose());
		add(close, BorderLayout.SOUTH);
		pack();
	}
}
