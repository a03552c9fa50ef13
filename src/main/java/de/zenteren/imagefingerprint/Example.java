/*
 * Fills the image database with every readable picture of a folder, each with three fingerprints.
 * It then compares a query picture with every stored fingerprint, one algorithm at a time, and
 * writes the distances as a report archive, which it reads back and prints. withFingerprints
 * builds one record from a picture and its file name, calling fingerprint once per algorithm, and
 * fingerprintOf picks the query fingerprint that matches the database column being read.
 * ImageDatabase.firstConnection runs before any other database call.
 */
package de.zenteren.imagefingerprint;

import de.zenteren.imagefingerprint.database.IWFWithSimilarity;
import de.zenteren.imagefingerprint.database.ImageDatabase;
import de.zenteren.imagefingerprint.database.ImageWithFingerprint;
import de.zenteren.imagefingerprint.database.NameWithFingerprint;
import de.zenteren.imagefingerprint.database.SimReader;
import de.zenteren.imagefingerprint.database.SimWriter;
import de.zenteren.imagefingerprint.database.Similarity;
import de.zenteren.imagefingerprint.fingerprint.BlockMeanValue;
import de.zenteren.imagefingerprint.fingerprint.ColorHistogram;
import de.zenteren.imagefingerprint.fingerprint.FingerprintAlgorithms;
import de.zenteren.imagefingerprint.fingerprint.FingerprintComperator;
import de.zenteren.imagefingerprint.fingerprint.IFingerprintAlgorithm;
import de.zenteren.imagefingerprint.fingerprint.MarrHildrethOperator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stores a folder's pictures with their three fingerprints in the image database, ranks them
 * against a query picture by each algorithm, writes the similarity report and reads it back.
 */
public class Example {

	/**
	 * @param args folder of pictures, query picture, output folder for the report
	 */
	public static void main(String[] args) throws Exception {
		// With fewer than three arguments the program prints usage and stops before the database
		// is touched.
		if (args.length < 3) {
			System.out.println("usage: Example <picture folder> <query picture> <output folder>");
			return;
		}
		ImageDatabase.firstConnection();

		for (File file : new File(args[0]).listFiles()) {
			BufferedImage picture = ImageIO.read(file);
			// ImageIO.read gives null for a file that no installed reader recognizes, so such
			// files are skipped instead of fingerprinted.
			if (picture == null) {
				continue;
			}
			// A name that is already taken is refused and the earlier record stays, so running
			// again over the same folder adds only new files.
			boolean stored = ImageDatabase.insertIfNameIsUnique(withFingerprints(picture, file));
			System.out.println(file.getName() + (stored ? ": stored" : ": already stored"));
		}

		File queryFile = new File(args[1]);
		// The query is fingerprinted the same way but is not inserted.
		ImageWithFingerprint query = withFingerprints(ImageIO.read(queryFile), queryFile);

		// similarities of every stored image, by name, in the order of the algorithms
		Map<String, ArrayList<Similarity>> similarities = new LinkedHashMap<>();
		// A LinkedHashMap keeps names in the order they were first seen, and each algorithm adds
		// one Similarity to each name's list.
		for (FingerprintAlgorithms algorithm : FingerprintAlgorithms.values()) {
			byte[] queryFingerprint = fingerprintOf(query, algorithm);
			for (NameWithFingerprint nwf : ImageDatabase.getAllNamesWithFingerprint(ImageDatabase.getColumnName(algorithm))) {
				// The algorithm is passed along because each fingerprint kind is compared by its
				// own measure.
				double distance = new FingerprintComperator(queryFingerprint, nwf.getFingerprint(), algorithm).compare();
				// The first algorithm creates the list for a name and later ones append to it.
				similarities.computeIfAbsent(nwf.getName(), name -> new ArrayList<>())
						.add(new Similarity(distance, algorithm.name()));
			}
		}

		ArrayList<IWFWithSimilarity> similarImages = new ArrayList<>();
		for (Map.Entry<String, ArrayList<Similarity>> entry : similarities.entrySet()) {
			// An entry with the query's file name is left out, whether or not it holds the same
			// pixels.
			if (!entry.getKey().equals(query.getName())) {
				// Only names and fingerprints were loaded above, so the full record is fetched
				// again by name.
				similarImages.add(new IWFWithSimilarity(ImageDatabase.getImageByName(entry.getKey()), entry.getValue()));
			}
		}

		String path = new SimWriter(args[2]).write(query, similarImages);
		System.out.println("report: " + path);

		// read fills the reader, and only then do getImage and getSimilarImages have data.
		SimReader reader = new SimReader(path);
		reader.read();
		System.out.println("read back: " + reader.getImage().getName());
		for (IWFWithSimilarity similarImage : reader.getSimilarImages()) {
			System.out.println(similarImage.getOutputString());
		}
	}

	/**
	 * @return the picture with its MHO, BMV and CH fingerprints, named like the file and with its
	 * extension as format
	 */
	private static ImageWithFingerprint withFingerprints(BufferedImage picture, File file) {
		String name = file.getName();
		// The text after the last dot becomes the format, so "photo.jpeg" gives "jpeg". A name
		// with no dot gives lastIndexOf -1 and so the whole name.
		String format = name.substring(name.lastIndexOf('.') + 1);
		return new ImageWithFingerprint(picture, fingerprint(new MarrHildrethOperator(), picture),
				fingerprint(new BlockMeanValue(), picture), fingerprint(new ColorHistogram(), picture),
				name, format);
	}

	private static byte[] fingerprint(IFingerprintAlgorithm algorithm, BufferedImage picture) {
		// The fingerprint is calculated before it is read, and each call uses a new algorithm
		// object, so no state carries over between pictures.
		algorithm.calculateFingerprint(picture);
		return algorithm.getFingerprint();
	}

	private static byte[] fingerprintOf(ImageWithFingerprint image, FingerprintAlgorithms algorithm) {
		switch (algorithm) {
		case BMV:
			return image.getFingerprintBlockMean();
		case CH:
			return image.getFingerprintColorHistogram();
		// MHO falls through to here, matching the first fingerprint that withFingerprints passes
		// to the constructor.
		default:
			return image.getFingerprint();
		}
	}
}
