package de.zenteren.imagefingerprint.fingerprint;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;

/**
 * Fingerprint of 64 bin counts, each a 4-byte big-endian int. The image is scaled to 256x256 and
 * every pixel is counted into one of 4 x 4 x 4 bins by the top two bits of its red, green and blue
 * values.
 */
public class ColorHistogram implements IFingerprintAlgorithm {

	private static final int scaledImageSideLength = 256;
	private static final int binsPerChannel = 4;
	private static final int numberOfBins = binsPerChannel * binsPerChannel * binsPerChannel;
	private static final int bytesPerBin = 4;

	/**
	 * Stays null until calculateFingerprint runs, so calculateFingerprint must be called first.
	 */
	private int[] histogram = null;

	@Override
	public byte[] getFingerprint() {
		// 64 bins of 4 bytes make 256 bytes. Bin i lies at bytes 4i to 4i+3, big-endian, as
		// ByteBuffer writes by default.
		ByteBuffer buffer = ByteBuffer.allocate(numberOfBins * bytesPerBin);
		for (int count : histogram) {
			buffer.putInt(count);
		}
		return buffer.array();
	}

	@Override
	public void calculateFingerprint(BufferedImage image) {
		//normalize picture to scaledImageSideLength
		BufferedImage scaledImage = GeneralImageOperations.scaleImageToWidthHeight(image
				, scaledImageSideLength, scaledImageSideLength);

		//count every pixel into the bin of its color
		histogram = new int[numberOfBins];
		// 256 / 4 = 64, so a channel value divided by 64 is its top two bits, 0 to 3.
		int binWidth = 256 / binsPerChannel;
		for (int x = 0; x < scaledImageSideLength; x++) {
			for (int y = 0; y < scaledImageSideLength; y++) {
				Color color = new Color(scaledImage.getRGB(x, y));
				// Red weighs most: (255, 0, 0) gives (3 * 4 + 0) * 4 + 0 = 48, and white gives 63.
				int bin = (color.getRed() / binWidth * binsPerChannel + color.getGreen() / binWidth)
						* binsPerChannel + color.getBlue() / binWidth;
				// The counts sum to 65536 whatever the input size.
				histogram[bin]++;
			}
		}
	}

	@Override
	public FingerprintAlgorithms isType(){
		return FingerprintAlgorithms.CH;
	}

	/**
	 * @return The Length of the fingerprint: 64 bins of 32 bits
	 */
	public static int getFingerprintSizeInBits(){
		return numberOfBins * bytesPerBin * 8;
	}

	/**
	 * @return The largest summed difference of two histograms, reached when every pixel of one
	 * lies in another bin than every pixel of the other
	 */
	public static int getNumberOfPossibleDifferences(){
		return 2 * scaledImageSideLength * scaledImageSideLength;
	}
}
