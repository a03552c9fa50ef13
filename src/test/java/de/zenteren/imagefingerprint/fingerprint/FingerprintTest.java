/*
 * Checks each fingerprint algorithm the same way through assertFingerprints. The same drawn
 * picture at two sizes must compare as nearly equal, a different picture must compare clearly
 * farther, and every distance stays within 0 to 1. Further tests pin ColorHistogram's byte length
 * and its largest distance, plus the greyscale, scaling and histogram equalization in
 * GeneralImageOperations.
 */
package de.zenteren.imagefingerprint.fingerprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zenteren.imagefingerprint.Pictures;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.BitSet;

import org.junit.Test;

/**
 * The three algorithms with FingerprintComperator, and the image preparation they rest on.
 */
public class FingerprintTest {

	@Test
	public void blockMeanValue() {
		assertFingerprints(new BlockMeanValue(), BlockMeanValue.getFingerprintSizeInBits(), 0.05);
	}

	@Test
	public void marrHildrethOperator() {
		// MHO is allowed a looser 0.3 for the same picture at another size, against 0.05 for BMV
		// and CH.
		assertFingerprints(new MarrHildrethOperator(), MarrHildrethOperator.getFingerprintSizeInBits(), 0.3);
	}

	@Test
	public void colorHistogram() {
		byte[] fingerprint = assertFingerprints(new ColorHistogram(), ColorHistogram.getFingerprintSizeInBits(), 0.05);
		// 64 bins of 4 bytes give 256 bytes, so 2048 bits divided by 8.
		assertEquals(ColorHistogram.getFingerprintSizeInBits() / 8, fingerprint.length);
		// no bin in common
		byte[] red = Pictures.fingerprint(new ColorHistogram(), Pictures.plain(Color.RED, 50, 40));
		byte[] blue = Pictures.fingerprint(new ColorHistogram(), Pictures.plain(Color.BLUE, 90, 70));
		assertEquals(1, new FingerprintComperator(red, blue, FingerprintAlgorithms.CH).compare(), 0);
	}

	@Test
	public void prepareImage() {
		BufferedImage grey = GeneralImageOperations.greyscaleImageLuminosity(Pictures.plain(Color.RED, 4, 4));
		// 0.21 * 255, rounded
		assertEquals(new Color(54, 54, 54).getRGB(), grey.getRGB(2, 2));

		// Scaling gives exactly the requested size and does not keep the 4:4 shape.
		BufferedImage scaled = GeneralImageOperations.scaleImageToWidthHeight(grey, 30, 20);
		assertEquals(30, scaled.getWidth());
		assertEquals(20, scaled.getHeight());

		// greys 100 to 131, one column each, are spread from 0 upwards
		BufferedImage narrow = new BufferedImage(32, 8, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 32; x++) {
			for (int y = 0; y < 8; y++) {
				narrow.setRGB(x, y, new Color(100 + x, 100 + x, 100 + x).getRGB());
			}
		}
		// The darkest column maps to 0 and the brightest lands above 200.
		BufferedImage equalized = GeneralImageOperations.equalizeHistogram(narrow);
		assertEquals(0, new Color(equalized.getRGB(0, 0)).getRed());
		assertTrue(new Color(equalized.getRGB(31, 0)).getRed() > 200);
	}

	/**
	 * The same picture at another size compares as nearly equal, another picture does not.
	 * @param nearlyEqual largest distance of the same picture at another size
	 * @return the fingerprint of the larger picture
	 */
	private static byte[] assertFingerprints(IFingerprintAlgorithm algorithm, int sizeInBits, double nearlyEqual) {
		// The two sizes keep the same 4:3 shape, so only the resolution differs.
		byte[] large = Pictures.fingerprint(algorithm, Pictures.picture(0, 400, 300));
		byte[] small = Pictures.fingerprint(algorithm, Pictures.picture(0, 200, 150));
		byte[] other = Pictures.fingerprint(algorithm, Pictures.picture(1, 400, 300));
		// BitSet length is the highest set bit plus one, so no bit may be set beyond the stated
		// size.
		assertTrue(BitSet.valueOf(large).length() <= sizeInBits);
		assertEquals(0, compare(large, large, algorithm), 0);
		double same = compare(large, small, algorithm);
		double different = compare(large, other, algorithm);
		assertTrue(same <= nearlyEqual);
		// The other picture must be more than 0.2 farther than the resized one and still at most
		// 1.
		assertTrue(different > same + 0.2 && different <= 1);
		return large;
	}

	private static double compare(byte[] first, byte[] second, IFingerprintAlgorithm algorithm) {
		// isType picks the comparison measure that matches the algorithm's fingerprint.
		return new FingerprintComperator(first, second, algorithm.isType()).compare();
	}
}
