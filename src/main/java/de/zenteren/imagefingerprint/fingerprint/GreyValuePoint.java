package de.zenteren.imagefingerprint.fingerprint;

/**
 * A point of an image with its grey value, used by the algorithms for the top left corner of a
 * block.
 */
public class GreyValuePoint {

	private int x;
	private int y;
	private int greyValue;

	/**
	 * @param x column of the point
	 * @param y row of the point
	 * @param greyValue grey value at the point
	 */
	public GreyValuePoint(int x, int y, int greyValue) {
		this.x = x;
		this.y = y;
		this.greyValue = greyValue;
	}

	/**
	 * @return column of the point
	 */
	public int getX() {
		return x;
	}

	/**
	 * @return row of the point
	 */
	public int getY() {
		return y;
	}
}
