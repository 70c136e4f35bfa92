// Stand-in for IAIK's XML security provider, empty
package iaik.xml.crypto;

public class XSecProvider extends java.security.Provider {
	public XSecProvider() {
		super("XSECT", "1.0", "stand-in");
	}
}
