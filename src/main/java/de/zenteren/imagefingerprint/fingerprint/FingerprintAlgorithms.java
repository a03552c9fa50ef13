package de.zenteren.imagefingerprint.fingerprint;

/**
 * Selects both the fingerprint size and the distance FingerprintComperator uses.
 */
public enum FingerprintAlgorithms {
	/**
	 * Block Mean Value (BMV)algorithm
	 */
	BMV, 
	/**
	 * Marr-Hildreth-Operator (MHO)algorithm
	 */
	MHO, 
	/**
	 * Color Histogram (CH)algorithm
	 */
	CH;
}
