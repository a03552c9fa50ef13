package de.zenteren.imagefingerprint.fingerprint;

import java.awt.image.BufferedImage;

/**
 * calculateFingerprint must run before getFingerprint. isType tells FingerprintComperator which
 * size and distance to use.
 */
public interface IFingerprintAlgorithm {
	/**
	 * @return the Result of the fingerprint generation 
	 */
	public byte[] getFingerprint();
	
	/**
	 * generate the fingerprint of an image
	 * @param image for which the fingerprint should be generated
	 */
	public void calculateFingerprint(BufferedImage image);
	
	/**
	 * @return the name of the FingerprintAlgorithm 
	 */
	public FingerprintAlgorithms isType();
	
}
