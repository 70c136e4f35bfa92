// Stand-in for the IAIK provider: an empty provider named "IAIK".
package iaik.security.provider;

public class IAIK extends java.security.Provider {
	public IAIK() {
		super("IAIK", "1.0", "empty stand-in");
	}
}
