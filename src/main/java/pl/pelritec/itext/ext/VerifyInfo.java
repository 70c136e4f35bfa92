/*
 * Result filled by verifyWithInfo: verification outcome, signed digest, hash algorithm name.
 */
package pl.pelritec.itext.ext;

public class VerifyInfo {
	public boolean verifyStatus;
	public byte[] msgDigest;
	public String hashAlg;
}
