package de.zenteren.imagefingerprint.fingerprint;

/**
 * A point of an image, used by the algorithms for the top left corner of a block.
 */
public class GreyValuePoint {

	/**
	 * Set only by the constructor and there are no setters, so a point never moves.
	 */
	private int x;
	private int y;

	/**
	 * @param x column of the point
	 * @param y row of the point
	 * @param greyValue grey value at the point; not kept, the algorithms read only the coordinates
	 */
	public GreyValuePoint(int x, int y, int greyValue) {
		this.x = x;
		this.y = y;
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
