/*
 * Mutable container pairing a decoded image with its name, format and three fingerprint byte
 * arrays; ImageDatabase builds these from table rows and reads them back when inserting. Equality
 * and hashing cover every field, comparing fingerprint arrays by content rather than by identity,
 * and toString yields only the name.
 */
package de.zenteren.imagefingerprint.database;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Objects;

/**
 * Container for an image with fingerprint
 */
public class ImageWithFingerprint {

	private BufferedImage image = null;
	/**
	 * ImageDatabase writes and reads this array through the fingerprintMHO column, the block-mean
	 * one through fingerprintBMV and the color-histogram one through fingerprintCH.
	 */
	private byte[] fingerprint = null;
	private byte[] fingerprintBlockMean = null;
	private byte[] fingerprintColorHistogram = null;
	private String name = null;
	private String format = null;

	/**
	 * Every argument is stored as given, with no null checks.
	 */
	public ImageWithFingerprint(BufferedImage image, byte[] fingerprint,
			byte[] fingerprintBlockMean, byte[] fingerprintColorHistogram,
			String name, String format) {
		super();
		this.image = image;
		this.fingerprint = fingerprint;
		this.fingerprintBlockMean = fingerprintBlockMean;
		this.fingerprintColorHistogram = fingerprintColorHistogram;
		this.name = name;
		this.format = format;
	}

	public byte[] getFingerprint() {
		return fingerprint;
	}

	public byte[] getFingerprintBlockMean() {
		return fingerprintBlockMean;
	}

	public byte[] getFingerprintColorHistogram() {
		return fingerprintColorHistogram;
	}

	public BufferedImage getImage() {
		return image;
	}

	public String getName() {
		return name;
	}

	public String getFormat() {
		return format;
	}

	/**
	 * @param image
	 *            the image to set
	 */
	public void setImage(BufferedImage image) {
		this.image = image;
	}

	/**
	 * @param fingerprint
	 *            the fingerprint to set
	 */
	public void setFingerprint(byte[] fingerprint) {
		this.fingerprint = fingerprint;
	}

	/**
	 * @param fingerprintBlockMean
	 *            the fingerprintBlockMean to set
	 */
	public void setFingerprintBlockMean(byte[] fingerprintBlockMean) {
		this.fingerprintBlockMean = fingerprintBlockMean;
	}

	/**
	 * @param fingerprintColorHistogram
	 *            the fingerprintColorHistogram to set
	 */
	public void setFingerprintColorHistogram(byte[] fingerprintColorHistogram) {
		this.fingerprintColorHistogram = fingerprintColorHistogram;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @param format
	 *            the format to set
	 */
	public void setFormat(String format) {
		this.format = format;
	}
	
	@Override
	public String toString(){
		// Returns null when no name is set.
		return name;
	}

	@Override
	public int hashCode() {
		// Starts at 7 and, for each field, multiplies by 59 and adds that field's hash, wrapping
		// on int overflow; a null field adds 0, so a null image gives 413 after the first step.
		int hash = 7;
		hash = 59 * hash + Objects.hashCode(this.image);
		hash = 59 * hash + Arrays.hashCode(this.fingerprint);
		hash = 59 * hash + Arrays.hashCode(this.fingerprintBlockMean);
		hash = 59 * hash + Arrays.hashCode(this.fingerprintColorHistogram);
		hash = 59 * hash + Objects.hashCode(this.name);
		hash = 59 * hash + Objects.hashCode(this.format);
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		// Exact class match, so an IWFWithSimilarity never equals a plain ImageWithFingerprint,
		// and its similarity list is never compared here.
		if (getClass() != obj.getClass()) {
			return false;
		}
		final ImageWithFingerprint other = (ImageWithFingerprint) obj;
		if (!Objects.equals(this.image, other.image)) {
			return false;
		}
		// Compares contents; two null arrays count as equal.
		if (!Arrays.equals(this.fingerprint, other.fingerprint)) {
			return false;
		}
		if (!Arrays.equals(this.fingerprintBlockMean, other.fingerprintBlockMean)) {
			return false;
		}
		if (!Arrays.equals(this.fingerprintColorHistogram, other.fingerprintColorHistogram)) {
			return false;
		}
		if (!Objects.equals(this.name, other.name)) {
			return false;
		}
		if (!Objects.equals(this.format, other.format)) {
			return false;
		}
		return true;
	}

}
