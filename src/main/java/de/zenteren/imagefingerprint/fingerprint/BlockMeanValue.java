package de.zenteren.imagefingerprint.fingerprint;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;

/**
 * Fingerprint of 961 bits, one per overlapping 16x16 block of the 256x256 grey image. A bit is set
 * when the block mean lies above the median of all block means.
 */
public class BlockMeanValue implements IFingerprintAlgorithm {

	private static final boolean subMeanValue = false;
	private static final boolean aboveMeanValue = true;
	
	private static final int scaledImageSideLength = 256;
	private static final int blockSideLength = 16;
	/**
	 * Stays null until calculateFingerprint runs, and getFingerprint dereferences it, so
	 * calculateFingerprint must be called first.
	 */
	private BitSet fingerprint = null;

	@Override
	public byte[] getFingerprint() {
		// BitSet.toByteArray drops trailing zero bytes, so the array can be shorter than 121
		// bytes. BitSet.valueOf in the comparator reads missing bytes as zero bits.
		return fingerprint.toByteArray();
	}
	
	@Override
	public void calculateFingerprint(BufferedImage image) {		
		//normalize picture
		BufferedImage preparedImage = this.greyscaleAndNormalize(image);	
		
		//divide image into blocks
		ArrayList<ArrayList<Integer>> blocks = divideIntoBlocks(preparedImage);
		
		//calculate the mean for every block and save results in the order of the blocks
		ArrayList<Double> meanOfEachBlock = this.calculateMeanForEachBlock(blocks); 
		
		//find median of calculated means
		double median = this.findMedian(meanOfEachBlock);		
		
		//calculate raw bits of the fingerprint depending on the mean and median
		fingerprint = this.produceFingerprint(meanOfEachBlock, median);
	}
	
	@Override
	public FingerprintAlgorithms isType(){
		return FingerprintAlgorithms.BMV;
	}

	
//Hash util methods************************************************************************************************************************************	
	/**
	 * @return Number of pixels that belongs to a block
	 */
	private static int  getBlockPixelNumber() {
		return blockSideLength *  blockSideLength;
	}

	/**
	 * @return Number of pixels from the scaled image
	 */
	private static int getScaledImagePixelNumber() {
		return ( scaledImageSideLength * scaledImageSideLength);
	}
	
	/**
	 * @return Number of blocks that are used for producing the fingerprint
	 */
	private static int getNumberOfBlocks(){
			//blocks of dimension 16 (pixel) which overlap each other by half a block
			return (int) Math.pow( ( scaledImageSideLength / (blockSideLength / 2) -1), 2);
	}
	
	/**
	 * @return The Length of the fingerprint
	 */
	public static int getFingerprintSizeInBits(){
		// 961 bits: (256 / 8 - 1)^2 = 31 * 31 blocks. A block starting at 248 would run past the
		// 256 pixel edge.
		return getNumberOfBlocks();
	}
	
	/**
	 * @return The Length of the fingerprint (int Bytes) used for the hamming distance to compare fingerprints
	 */
	private int getFingerprintSizeInByte(){
		//byte = bit /8, fingerprintSize is bit number
		return getFingerprintSizeInBits() /8;
	}
	
	/**
	 * Greyscale and normalize(Size) picture
	 */
	private BufferedImage greyscaleAndNormalize(BufferedImage image) {
		//greyscale image
		BufferedImage greyImage = GeneralImageOperations.greyscaleImageLuminosity(image);
		
		//normalize picture to scaledImageSideLenght
		return GeneralImageOperations.scaleImageToWidthHeight(greyImage
				, scaledImageSideLength, scaledImageSideLength);
	}
		
	/**
	 * Divide picture into overlapping blocks of blockSideLength
	 * @param scaledGreyImage
	 * @return the grey values of every block
	 */
	private ArrayList<ArrayList<Integer>> divideIntoBlocks(BufferedImage scaledGreyImage) {
		ArrayList<ArrayList<Integer>> blocks = new ArrayList<ArrayList<Integer>>();
		// getNumberOfBlocks() is the total count (961), so the loop visits every block.
		int numberOfBlocks = getNumberOfBlocks();
		
		/*for every block, its coordinates are calculated and the pixels of this block are saved*/
		for (int i = 0; i < numberOfBlocks; i++) {
			GreyValuePoint blockCoordinates = this.getBlockStartCoordinates(i);
			blocks.add(new ArrayList<Integer>());
			for (int x = blockCoordinates.getX(); x < (blockCoordinates.getX() + blockSideLength); x++) {
				for (int y = blockCoordinates.getY(); y < (blockCoordinates.getY() + blockSideLength); y++) {
					// Grey pixels have equal channels, so red alone is the grey value. Within a
					// block, values are gathered column by column (x outer).
					blocks.get(i).add((new Color(scaledGreyImage.getRGB(x, y))).getRed());
				}
			}
		}
		
		return blocks;
	}

	/**
	 * calculates the coordinates of the first pixel on top left coner of the given block
	 * @param BlockNumber The number of the block 0-960
	 * @return the Coordinates of the Block
	 */
	private GreyValuePoint getBlockStartCoordinates(int BlockNumber) {
		int x, y;
		
		// blocks start every half block, the last start position would exceed the image, therefore 31
		int width = 2 * (scaledImageSideLength / blockSideLength) -1;

		//floor division, step is half a block side
		y = ( BlockNumber / width ) * (blockSideLength / 2);
		// Example: with width 31, block 32 starts at x = 8, y = 8. Block 960 starts at (240, 240),
		// and its 16 pixels end exactly at 255.
		x = ( BlockNumber % (width)) * (blockSideLength / 2); 

		return new GreyValuePoint(x, y, 0);
	}	
	
	private ArrayList<Double> calculateMeanForEachBlock(ArrayList<ArrayList<Integer>> blocks) {
		ArrayList<Double> means = new ArrayList<Double>();
		for(ArrayList<Integer> block : blocks) {
			means.add(calculateMean(block));
		}		
		return means;
	}
	
	private double calculateMean(ArrayList<Integer> list) {
		long sum = 0; 
		for(Integer value : list) {
			sum += value.intValue();
		}		
		// long divided by int is integer division, so the mean is a whole number with the fraction
		// dropped. Every block holds 256 values, so size is never zero.
		return sum / list.size();
	}
	
	
	/**
	 * @param list
	 * @return the median of the list
	 */
	private double findMedian(ArrayList<Double> list) {
		/*copy list to ensure it won't be changed (sorting)*/
		ArrayList<Double> tmp = new ArrayList<Double>(list);
		double median = 0;
		
		//sort ArrayList
		Collections.sort(tmp);
		
		//get middle of the ArrayList, if list has even size: interpolation of the two middle elements
		if(tmp.size() % 2 == 0) {
			median = (tmp.get(list.size() / 2) + tmp.get((list.size() / 2) - 1)) / 2;
		} else {
			// 961 means give an odd size, so this branch takes sorted index 480.
			median = tmp.get(list.size() / 2); 
		}
		
		return median;
	}
		
	
	private BitSet produceFingerprint(ArrayList<Double> meanOfEachBlock, double median) {
		BitSet bitSetFingerprint = new BitSet(meanOfEachBlock.size());
		for (int i = 0; i < meanOfEachBlock.size(); i++){
			// The comparison is strict, so a mean equal to the median yields a 0 bit and at most
			// 480 of the 961 bits are set.
			if(meanOfEachBlock.get(i) > median) {
				bitSetFingerprint.set(i, aboveMeanValue);
			} else {
				bitSetFingerprint.set(i, subMeanValue);
			}
		}
		return bitSetFingerprint;
	}	
}
