package de.zenteren.imagefingerprint.fingerprint;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.ArrayList;
import java.util.BitSet;

/**
 * 1024-bit fingerprint. The 512x512 equalized, LoG-filtered image is summed into a 32x32 grid of
 * 16x16 blocks, then each value is compared with the mean of its 4x4 group.
 */
public class MarrHildrethOperator implements IFingerprintAlgorithm {

	/*Parameters used by Laplacian of Gaussian-Way*/
	private static final float[ ] GaussKernel =
		{ 0f,  0.000001f,  0.000014f,   0.000055f,   0.000088f,   0.000055f,   0.000014f,  0.000001f, 0f
		,0.000001f,  0.000036f,  0.000362f,  0.001445f,  0.002289f,  0.001445f,  0.000362f,  0.000036f, .000001f
		,0.000014f,  0.000362f,  0.003672f,  0.014648f,  0.023205f,  0.014648f,  0.003672f,  0.000362f, 0.000014f
		,0.000055f,  0.001445f,  0.014648f,  0.058434f,  0.092566f,  0.058434f,  0.014648f,  0.001445f, 0.000055f
		,0.000088f,  0.002289f,  0.023205f,  0.092566f,  0.146634f,  0.092566f,  0.023205f,  0.002289f, 0.000088f 
		,0.000055f,  0.001445f,  0.014648f,  0.058434f,  0.092566f,  0.058434f,  0.014648f,  0.001445f, .000055f 
		,0.000014f,  0.000362f,  0.003672f,  0.014648f,  0.023205f,  0.014648f,  0.003672f,  0.000362f, 0.000014f
		,0.000001f,  0.000036f,  0.000362f,  0.001445f,  0.002289f,  0.001445f,  0.000362f,  0.000036f, .000001f 
		, 0f,0.000001f,  0.000014f,   0.000055f,   0.000088f,   0.000055f,   0.000014f,  0.000001f, 0f};

	
	/**
	 * The entries sum to 0 (row sums 10, 29, 26, -28, -74, -28, 26, 29, 10), so flat areas give 0
	 * and only edges respond. The kernel is symmetric, so flipping it does not matter.
	 */
	private static final float[ ] LoGKernel = 
		{0f, 1f,  1f,  2f,  2f,  2f,  1f,  1f, 0f
		,1f,  2f,  4f,  5f,  5f,  5f,  4f,  2f, 1f
		,1f,  4f,  5f,  3f,  0f,  3f,  5f,  4f, 1f
		,2f,  5f,  3f,-12f,-24f,-12f,  3f,  5f, 2f 
		,2f,  5f,  0f,-24f,-40f,-24f,  0f,  5f, 2f 
		,2f,  5f,  3f,-12f,-24f,-12f,  3f,  5f, 2f 
		,1f,  4f,  5f,  3f,  0f,  3f,  5f,  4f, 1f 
		,1f,  2f,  4f,  5f,  5f,  5f,  4f,  2f, 1f
		,0f,  1f,  1f,  2f,  2f,  2f,  1f,  1f, 0f};
	
	
	/**
	 * the actual fingerprint
	 */
	private BitSet fingerprint = null;
	
	private final int scaleSideLength = 512;
	private final int blockSideLengthLevel1 = 16;
	private final int blockSideLengthLevel2 = 4;
	/**
	 * 512 / 16 = 32 must match this value, and 32 / 4 = 8 groups per side. 64 groups of 16 values
	 * give the 1024 bits in fingerprintSizeInByte.
	 */
	private static final int imageSideLengthLevel1 = 32;
	// one bit for every value of the 32x32 level 1 image
	private static int fingerprintSizeInByte = (imageSideLengthLevel1 * imageSideLengthLevel1) / 8;
	
	public static int getFingerprintSizeInByte(){ return MarrHildrethOperator.fingerprintSizeInByte; }
	/**
	 * 128 bytes * 8 = 1024 bits. It is static so the comparator needs no instance.
	 */
	public static int getFingerprintSizeInBits(){ return MarrHildrethOperator.fingerprintSizeInByte * 8 ; }

	
	public BufferedImage test;

	@Override
	public byte[] getFingerprint() {
		// toByteArray drops trailing zero bytes, so fewer than 128 bytes may come back.
		return fingerprint.toByteArray();
	}

	@Override
	public void calculateFingerprint(BufferedImage image) {
	
		//greyscale the image for better performance
		BufferedImage img = GeneralImageOperations.greyscaleImageLuminosity(image);		
		//make the image of equal size
		img = GeneralImageOperations.scaleImageToWidthHeight(img,  scaleSideLength, scaleSideLength);		//(512, 512)
		//equalize the histogram
		img = GeneralImageOperations.equalizeHistogram(img);
		
		//use Laplacian of Gaussian
		BufferedImageOp LoGOperation = new ConvolveOp( new Kernel(9, 9, LoGKernel ));
		// ConvolveOp's default edge condition zero-fills, so the 4-pixel border of the result is
		// 0. A null destination makes filter create a new image.
		BufferedImage postLoGImage = LoGOperation.filter(img, null );

		//construct the fingerprint
		this.fingerprint = constructFingerprint(postLoGImage);
	}
	
	/**
	 * @return the type MHO
	 */
	@Override
	public FingerprintAlgorithms isType(){
		return FingerprintAlgorithms.MHO;
	}
	
	private BitSet constructFingerprint(BufferedImage postLoGImage) {
		
		/*level 1 (image-pixel)*/ /*apply a 16x16 window on the image */
		//build up blocks 16x16 from 512x512 
		ArrayList<ArrayList<Integer>> blocksLevel1 = divideIntoBlocks(postLoGImage, this.blockSideLengthLevel1); // 16
		
		//wrap blocks to 32x32, accumulate the values 
		ArrayList<ArrayList<Integer>> imageLevel1 = constructImageLevel1(blocksLevel1);
		
		/*level 2 (Block)*/
		ArrayList<ArrayList<Integer>> blocksLevel2 = divideIntoBlocks(imageLevel1, this.blockSideLengthLevel2); //4
		
		// Bits are ordered by 4x4 group, then by position inside the group.
		BitSet fingerprint =  new BitSet(fingerprintSizeInByte *8);
		
		int fpCounter= 0;
		for(ArrayList<Integer> blockLevel2 : blocksLevel2){
			double mean = calculateMean(blockLevel2);
			//generate one bit for every value position, set if above the block mean
			for(Integer value: blockLevel2){
				// The comparison is strict, so a value equal to its group mean gives a 0 bit.
				if(value > mean){
					fingerprint.set(fpCounter, true);
				}
				else {
					fingerprint.set(fpCounter, false);
				}
				
				fpCounter++;
			}
		}
		
		return fingerprint;
	}
	
/**
 * constructs an image from given blocks and the summed up value
 * @param blocksLevel1 which represent values of an image
 * @return image 32x32 pixel
 */
	private ArrayList<ArrayList<Integer>> constructImageLevel1(ArrayList<ArrayList<Integer>> blocksLevel1) {
		ArrayList<ArrayList<Integer>> imageLevel1 = new ArrayList<ArrayList<Integer>>();
		//every value of the new image is the sum of one block
		for(int x = 0; x < imageSideLengthLevel1; x++){
			imageLevel1.add(new ArrayList<Integer>());
			for(int y = 0; y < imageSideLengthLevel1; y++){
				// Block n starts at row (n / 32) * 16 and column (n % 32) * 16, so the outer index
				// here is the block row and the inner index the block column. Each sum is at most
				// 256 * 255 = 65280.
				imageLevel1.get(x).add(reduceToSum(blocksLevel1.get(x * imageSideLengthLevel1 + y)));
			}
		}
		
		return imageLevel1;
    }



/**
 * Divide picture into blocks of blockSideLength
 * @param scaledImage which will be divided into blocks
 * @param blockSideLength specifies the width and height of the block to devide into
 * @return array of block - blocks are arrays of Integer in row-high order
 */
	private ArrayList<ArrayList<Integer>> divideIntoBlocks(BufferedImage scaledImage, int blockSideLength) {
		ArrayList<ArrayList<Integer>> blocks = new ArrayList<ArrayList<Integer>>();
		// (512 / 16)^2 = 1024 blocks. This requires a square image whose side is a multiple of
		// blockSideLength.
		int numberOfBlocks = (int) Math.round( Math.pow(scaledImage.getHeight() / blockSideLength, 2) );

		/*for every block, its coordinates are calculated and the pixels of this block are saved*/
		for (int i = 0; i < numberOfBlocks; i++) {
			GreyValuePoint blockCoordinates = this.getBlockStartCoordinates(i, scaledImage.getHeight(), blockSideLength);
			blocks.add(new ArrayList<Integer>());
			for (int x = blockCoordinates.getX(); x < (blockCoordinates.getX() + blockSideLength); x++) {
				for (int y = blockCoordinates.getY(); y < (blockCoordinates.getY() + blockSideLength); y++) {
					// Red stands for the grey value. Values inside a block are gathered column by
					// column.
					blocks.get(i).add((new Color(scaledImage.getRGB(x, y))).getRed());
				}
			}
		}
		
		return blocks;
	}
	
/**
 * Divide picture into blocks of blockSideLength
 * @param image given as rows of values
 * @param blockSideLength specifies the width and height of the block to devide into
 * @return array of block - blocks are arrays of Integer in row-high order
 */
	private ArrayList<ArrayList<Integer>> divideIntoBlocks(ArrayList<ArrayList<Integer>> image, int blockSideLength) {
		ArrayList<ArrayList<Integer>> blocks = new ArrayList<ArrayList<Integer>>();
		// image.size() is the number of rows, and the grid must be square: 32 / 4 = 8 per side
		// gives 64 blocks.
		int numberOfBlocks = (int) Math.round( Math.pow(image.size() / blockSideLength, 2) );

		/*for every block, its coordinates are calculated and the pixels of this block are saved*/
		for (int i = 0; i < numberOfBlocks; i++) {
			GreyValuePoint blockCoordinates = this.getBlockStartCoordinates(i, image.size(), blockSideLength);
			blocks.add(new ArrayList<Integer>());
			for (int x = blockCoordinates.getX(); x < (blockCoordinates.getX() + blockSideLength); x++) {
				for (int y = blockCoordinates.getY(); y < (blockCoordinates.getY() + blockSideLength); y++) {
					blocks.get(i).add(image.get(x).get(y));
				}
			}
		}
		
		return blocks;
	}

/**
 * calculates the mean of the values of the given block
 * @param block values of the block
 * @return the mean value
 */
	private double calculateMean( ArrayList<Integer> block ){
		// The largest group sum is 16 * 65280 = 1044480, well inside int range.
		int sum = reduceToSum(block);
		return (double) sum / block.size();
	}

	private Integer reduceToSum(ArrayList<Integer> block) {
		int sum = 0;
		for(Integer value : block) sum += value;
		return sum;
	}


/**
 * calculates the coordinates of the first pixel on top left coner of the given block
 * @param BlockNumber The number of the block 0-255 (for 16 side length)
 * @param imageSideLength width and height of the image
 * @param blockSideLength specifies the width and height of the block to devide into
 * @return the Coordinates of the Block
 */
	private GreyValuePoint getBlockStartCoordinates(int BlockNumber, int imageSideLength, int blockSideLength) {
		int x, y;
		
		int width = imageSideLength / blockSideLength;

		//floor division
		y = ( BlockNumber / width ) * blockSideLength;
		// Example: with width 32, block 33 starts at x = 16, y = 16.
		x = (( BlockNumber % (width)) * blockSideLength);

		return new GreyValuePoint(x, y, 0);
	}
}
