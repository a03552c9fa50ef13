package de.zenteren.imagefingerprint.fingerprint;

import java.nio.ByteBuffer;
import java.util.BitSet;

/**
 * Class which implements the actual comparison of two fingerprints. <br>
 * Keep in mind that different comparing methods have to be implemented depending on the used algorithm for the fingerprinting.
 * Because for example fingerprints produced by Block-Mean-Value can be compared with the hamming distance whereas
 * some sort of manhattan distance is needed for the color histogram. Therefore the FingerprintAlgorithm object is needed<br>
 */
public class FingerprintComperator {
	
	/**
	 * first fingerprint
	 */
	private byte [] firstFingerprint = null;

	/**
	 * second fingerprint
	 */
	private byte [] secondFingerprint = null;

	/**
	 * algorithm used for fingerprint calculation, necessary for using the right comparison
	 */
	FingerprintAlgorithms algorithm;

	//Constructors, Getter, Setter*********************************************************************************************************
	public FingerprintComperator(){
		// algorithm stays null here. compare() switches on it and throws NullPointerException
		// until setAlgorithm is called.
		firstFingerprint = null;
		secondFingerprint = null;
	}
	
	public FingerprintComperator(byte [] firstFingerprint, byte [] secondFingerprint
			, FingerprintAlgorithms algorithm) {
		this.firstFingerprint = firstFingerprint;
		this.secondFingerprint = secondFingerprint;
		this.algorithm = algorithm;
	}

	public byte[] getFirstFingerprint() {
		return firstFingerprint;
	}

	public void setFirstFingerprint(byte[] firstFingerprint) {
		this.firstFingerprint = firstFingerprint;
	}

	public byte[] getSecondFingerprint() {
		return secondFingerprint;
	}

	public void setSecondFingerprint(byte[] secondFingerprint) {
		this.secondFingerprint = secondFingerprint;
	}

	public FingerprintAlgorithms getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(FingerprintAlgorithms algorithm) {
		this.algorithm = algorithm;
	}


//comparing methods***************************************************************************************************************	
	/**
	 * compare the two given fingerprints by the fingerprintAlgorithm
	 * @return the normalized distance between the two fingerprints
	 * @throws IllegalArgumentException if algorithms is not enum FingerprintAlgorithm
	 */
	public double compare() throws IllegalArgumentException{
		switch(algorithm){
			// BMV and MHO both yield plain bit strings, so both use the share of differing bits.
			case BMV: case MHO:return hammingDistance();
			case CH: return compareColorHistogram();
			default: throw new IllegalArgumentException("FingerprintComperator: Please implement method for alg="+algorithm);
		}
	}
	
	/**
	 * extracts the two byte arrays to integer arrays and compares them
	 * @return Has to be normalized by the Comparing ColorHistogram.getNumberOfPossibleDifferences() method otherwise will come out 0 (to big dividend)
	 * @throws IllegalArgumentException
	 */
    private double compareColorHistogram() throws IllegalArgumentException {
		int differences = 0;
		int sizeOfFingerprint = sizeOfFingerprint(algorithm) / 8;
    	
		//make format to use ByteBuffer method
		for(int i = 0; i < sizeOfFingerprint; i+=4){
			byte [] intValueFingerprint1 = new byte[4];
			byte [] intValueFingerprint2 = new byte[4];
			for(int j = 0; j < 4; j++){
				intValueFingerprint1[j] = firstFingerprint[i+j];
				intValueFingerprint2[j] = secondFingerprint[i+j];
			}
			ByteBuffer wrapped1 = ByteBuffer.wrap( intValueFingerprint1 );
			ByteBuffer wrapped2 = ByteBuffer.wrap( intValueFingerprint2 );
			int difference = Math.abs(wrapped1.getInt()-wrapped2.getInt());
			differences += difference;
		}

		// Summed absolute per-value differences over the maximum from ColorHistogram, so identical
		// histograms give 0.
		return (double)differences / ColorHistogram.getNumberOfPossibleDifferences();
	}
    

	/**
	 * compare the two given bitstrings using th hamming distance
	 * @return the number of differing bits relative to the fingerprint size
	 * @throws IllegalArgumentException
	 */
	private double hammingDistance() throws IllegalArgumentException{
		// valueOf reads bytes little-endian, matching BitSet.toByteArray used by the algorithms.
		BitSet fingerprint = BitSet.valueOf(firstFingerprint);
		BitSet otherFingerprint = BitSet.valueOf(secondFingerprint);
		
		// XOR leaves a 1 exactly where the two fingerprints differ.
		otherFingerprint.xor(fingerprint);
		int differences = otherFingerprint.cardinality();
		// Divides by the nominal size (961 for BMV, 1024 for MHO), not the array length, so
		// trimmed trailing zero bytes do not change the result. 0 means equal, 1 means every bit
		// differs.
		return (double) differences / sizeOfFingerprint(algorithm);
	}
	
	/**
	 * Get the size of the fingerprint depending on the algorithm
	 * @param alg, typ of the fingerprint algorithm
	 * @return the size of the fingerprint in bits
	 * @throws IllegalArgumentException if algorithms is not enum FingerprintAlgorithm
	 */
	private int sizeOfFingerprint(FingerprintAlgorithms alg) throws IllegalArgumentException{
		switch(alg){
			case BMV: return BlockMeanValue.getFingerprintSizeInBits();
			case MHO: return MarrHildrethOperator.getFingerprintSizeInBits();
			case CH: return ColorHistogram.getFingerprintSizeInBits();
			default: throw new IllegalArgumentException("FingerprintComperator: Please implement method for alg="+alg);
		}
	}
}
