package de.zenteren.imagefingerprint;

import de.zenteren.imagefingerprint.fingerprint.IFingerprintAlgorithm;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Test pictures made in code: a gradient with shapes, drawn relative to the size so that one
 * picture can be made at several sizes.
 */
public class Pictures {

	/**
	 * @param variant 0 or 1, two pictures of different content
	 */
	public static BufferedImage picture(int variant, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		// variant indexes this array, so only 0 and 1 work. The oval takes the colour the gradient
		// does not start with.
		Color[] colors = {Color.ORANGE, Color.BLUE};
		graphics.setPaint(new GradientPaint(0, 0, colors[variant], width, height, Color.BLACK));
		graphics.fillRect(0, 0, width, height);
		graphics.setColor(colors[1 - variant]);
		// The shapes shift with variant. At width 400 the oval starts at x 50 or 250, and the
		// white rectangle at 200 or 67.
		graphics.fillOval(width / 8 + variant * width / 2, height / 5, width / 3, height / 3);
		graphics.setColor(Color.WHITE);
		graphics.fillRect(width / 2 - variant * width / 3, height / 2, width / 4, height / 6);
		graphics.dispose();
		return image;
	}

	/**
	 * @return a picture of one colour
	 */
	public static BufferedImage plain(Color color, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(color);
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		return image;
	}

	/**
	 * @return the algorithm's fingerprint of the picture
	 */
	public static byte[] fingerprint(IFingerprintAlgorithm algorithm, BufferedImage picture) {
		algorithm.calculateFingerprint(picture);
		return algorithm.getFingerprint();
	}
}
