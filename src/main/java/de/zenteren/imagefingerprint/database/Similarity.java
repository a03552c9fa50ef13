/*
 * Holds one similarity score together with the name of the algorithm that produced it; the
 * no-argument constructor starts with a rating of 2.0 and an empty algorithm name.
 */
package de.zenteren.imagefingerprint.database;

public class Similarity {
	private double similarityRating;
	private String algorithmUsed;
	
	public Similarity(){
		this.similarityRating = 2.0;
		this.algorithmUsed = "";
	}
	
	public Similarity(double similarityRating, String algorithmUsed){
		this.similarityRating = similarityRating;
		this.algorithmUsed = algorithmUsed;
		
	}
	public double getSimilarityRating() {
		return similarityRating;
	}
	
	public void setSimilarityRating(double similarityRating) {
		this.similarityRating = similarityRating;
	}
	
	public String getAlgorithmUsed() {
		return algorithmUsed;
	}
	
	public void setAlgorithmUsed(String algorithmUsed) {
		this.algorithmUsed = algorithmUsed;
	}
	
	@Override
	public String toString(){
		// Gives for example "MHO (0.5)".
		return this.algorithmUsed+" ("+this.similarityRating+")";
	}
}
