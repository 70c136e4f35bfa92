// Stand-in for the IAIK provider, empty
package iaik.security.provider;

public class IAIK extends java.security.Provider {
	public IAIK() {
		super("IAIK", "1.0", "stand-in");
	}
}
