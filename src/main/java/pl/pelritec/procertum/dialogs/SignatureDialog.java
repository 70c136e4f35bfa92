package pl.pelritec.procertum.dialogs;

import java.awt.*;
import java.io.InputStream;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.swing.*;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import pl.pelritec.procertum.xades.UniXAdES;

// Shows the signer's certificate and the SigningTime of a XAdES signature.
public class SignatureDialog extends JDialog {

	public SignatureDialog(final Frame owner, final InputStream signature) {
		super(owner, "Podpis");
		final X509Certificate cert;
		final Date time;
		try {
			final Document doc = UniXAdES.parse(new InputSource(signature));
			cert = UniXAdES.certificate(doc);
			time = UniXAdES.signingTime(doc);
		} catch (final Exception e) {
			throw new IllegalArgumentException("Nieprawidłowy podpis XAdES", e);
		}
		final JPanel panel = new JPanel(new GridLayout(0, 1, 4, 4));
		for (final String line : new String[] { "Podmiot: " + cert.getSubjectX500Principal(), "Wystawca: " + cert.getIssuerX500Principal(),
				"Numer seryjny: " + cert.getSerialNumber().toString(16), "Ważny: " + cert.getNotBefore() + " - " + cert.getNotAfter(),
				"Czas podpisu: " + time }) {
			panel.add(new JLabel(line));
		}
		final JButton close = new JButton("Zamknij");
		close.addActionListener(e -> dispose());
		panel.add(close);
		add(panel);
		pack();
		setLocationRelativeTo(owner);
	}
}
