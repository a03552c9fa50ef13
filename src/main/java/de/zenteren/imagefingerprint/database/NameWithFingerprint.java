package de.zenteren.imagefingerprint.database;

/**
 * Pairs the name of a stored image with one of its fingerprints. The array is stored by
 * reference, not copied.
 */
public class NameWithFingerprint {

	private String name;
	private byte[] fingerprint;

	/**
	 * @param name name of the stored image
	 * @param fingerprint one of its fingerprints
	 */
	public NameWithFingerprint(String name, byte[] fingerprint) {
		this.name = name;
		this.fingerprint = fingerprint;
	}

	/**
	 * @return name of the stored image
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the fingerprint of the stored image
	 */
	public byte[] getFingerprint() {
		// This is the array given to the constructor, so a change to it shows both here and in the
		// caller's array.
		return fingerprint;
	}

}
