/*
 * Extends the image-with-fingerprint container with a list of Similarity results and renders them
 * as one comma-separated text line. It can be built either from raw fields or from the field
 * references of an existing ImageWithFingerprint.
 */
package de.zenteren.imagefingerprint.database;

import java.awt.image.BufferedImage;
import java.util.ArrayList;

public class IWFWithSimilarity extends ImageWithFingerprint {

	public ArrayList<Similarity> getSimilarity() {
		return similarities;
	}

	public void setSimilarity(ArrayList<Similarity> similarities) {
		this.similarities = similarities;
	}

	private ArrayList<Similarity> similarities = null;

	public IWFWithSimilarity(BufferedImage image, byte[] fingerprint,
			byte[] fingerprintBlockMean, byte[] fingerprintColorHistogram,
			String name, String format,
			ArrayList<Similarity> similarities) {
		super(image, fingerprint, fingerprintBlockMean,
				fingerprintColorHistogram, name, format);
		this.similarities = similarities;
	}

	public IWFWithSimilarity(ImageWithFingerprint iwf,
			ArrayList<Similarity> similarities) {
		// Passes on the existing object's image and array references rather than copies, so both
		// objects share them.
		super(iwf.getImage(), iwf.getFingerprint(), iwf.getFingerprintBlockMean(),
				iwf.getFingerprintColorHistogram(), iwf.getName(),
				iwf.getFormat());
		this.similarities = similarities;
	}

	/**
	 * Requires a non-null list; with one entry of algorithm X and rating R the result is name,X:R,
	 * and every entry ends with its own comma.
	 */
	public String getOutputString() {
		String s = getName() + ",";
		for (Similarity sim : similarities)
			s += sim.getAlgorithmUsed() + ":" + sim.getSimilarityRating() + ",";
		return s;
	}

}
