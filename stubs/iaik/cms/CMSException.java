// Stand-in for IAIK's CMSException.
package iaik.cms;

public class CMSException extends Exception {
}
