/*
 * Mutable holder pairing one fingerprint byte array with the FingerprintAlgorithms value that
 * produced it; the no-argument constructor leaves both fields null until the setters fill them.
 */
package de.zenteren.imagefingerprint.database;

import de.zenteren.imagefingerprint.fingerprint.FingerprintAlgorithms;

public class AlgorithmWithFingerprint {

	private byte[] fingerprint;
	private FingerprintAlgorithms algorithm;

	public AlgorithmWithFingerprint() {
	}

	public AlgorithmWithFingerprint(byte[] fingerprint,
			FingerprintAlgorithms algorithm) {
		// The array is kept by reference, so later changes by the caller show through
		// getFingerprint.
		this.fingerprint = fingerprint;
		this.algorithm = algorithm;
	}

	public byte[] getFingerprint() {
		return fingerprint;
	}

	public void setFingerprint(byte[] fingerprint) {
		this.fingerprint = fingerprint;
	}

	public FingerprintAlgorithms getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(FingerprintAlgorithms algorithm) {
		this.algorithm = algorithm;
	}

}
