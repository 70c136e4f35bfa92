// Stand-in for IAIK's XML security provider: an empty provider named "XSECT".
package iaik.xml.crypto;

public class XSecProvider extends java.security.Provider {
	public XSecProvider() {
		super("XSECT", "1.0", "empty stand-in");
	}
}
