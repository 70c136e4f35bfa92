// Stand-in for IAIK's CodingException.
package iaik.asn1;

public class CodingException extends Exception {
}
