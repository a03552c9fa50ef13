/*
 * Exercises ImageDatabase through its static calls on two fixed names. Each test stores pictures
 * made by Pictures, with their three fingerprints, then checks what lookup, listing, loading a
 * single column and removal return. open reconnects before every test and removes both names, so
 * the tests share the on-disk database but not these rows.
 */
package de.zenteren.imagefingerprint.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zenteren.imagefingerprint.Pictures;
import de.zenteren.imagefingerprint.fingerprint.BlockMeanValue;
import de.zenteren.imagefingerprint.fingerprint.ColorHistogram;
import de.zenteren.imagefingerprint.fingerprint.FingerprintAlgorithms;
import de.zenteren.imagefingerprint.fingerprint.MarrHildrethOperator;

import java.awt.image.BufferedImage;
import java.io.File;

import org.junit.Before;
import org.junit.Test;

/**
 * ImageDatabase on the Derby database FingerprintDB in the working directory. Each test removes
 * its names first, so a database left by an earlier run does no harm.
 */
public class ImageDatabaseTest {

	/**
	 * The shared prefix is what the getAllImageNamesLike checks search for.
	 */
	private static final String first = "dbtest-first.png";
	private static final String second = "dbtest-second.png";

	@Before
	public void open() throws Exception {
		// firstConnection is called before every test, so it is expected to work when the database
		// already exists.
		ImageDatabase.firstConnection();
		ImageDatabase.removeWithUniqueName(first);
		ImageDatabase.removeWithUniqueName(second);
	}

	@Test
	public void openAgainKeepsStoredImages() throws Exception {
		// The first connection leaves a FingerprintDB directory in the working directory.
		assertTrue(new File("FingerprintDB").isDirectory());
		ImageDatabase.insertWithUniqueName(stored(first, 0));
		// Connecting a second time must not drop rows stored before.
		ImageDatabase.firstConnection();
		assertNotNull(ImageDatabase.getImageByName(first));
	}

	@Test
	public void insertRefusesTakenName() throws Exception {
		// insertIfNameIsUnique returns true when it stores and false when the name is taken.
		assertTrue(ImageDatabase.insertIfNameIsUnique(stored(first, 0)));
		assertFalse(ImageDatabase.insertIfNameIsUnique(stored(first, 1)));
		ImageDatabase.insertWithUniqueName(stored(second, 1));
		try {
			// For a taken name, insertWithUniqueName throws IllegalArgumentException instead of
			// returning false.
			ImageDatabase.insertWithUniqueName(stored(second, 0));
			fail("taken name stored");
		} catch (IllegalArgumentException e) {
			// expected
		}
		// After the refused insert the first name still has exactly one row.
		assertEquals(1, ImageDatabase.getAllImageNamesLike(first).size());
	}

	@Test
	public void findStoredImages() throws Exception {
		ImageWithFingerprint iwf = stored(first, 0);
		ImageDatabase.insertWithUniqueName(iwf);
		ImageDatabase.insertWithUniqueName(stored(second, 1));

		ImageWithFingerprint found = ImageDatabase.getImageByName(first);
		assertSameImage(iwf, found);
		assertEquals("png", found.getFormat());
		// An unknown name yields null rather than an exception.
		assertNull(ImageDatabase.getImageByName("dbtest-missing.png"));

		int matches = 0;
		// getAllImages may also return rows from other names, so only rows with the first name are
		// checked and counted.
		for (ImageWithFingerprint image : ImageDatabase.getAllImages()) {
			if (image.getName().equals(first)) {
				assertSameImage(iwf, image);
				matches++;
			}
		}
		assertEquals(1, matches);
		assertTrue(ImageDatabase.getAllImageNames().contains(second));
		// "test-sec" sits inside the name, not at its start, so the lookup matches anywhere in the
		// name. get(0) relies on no other stored name containing it.
		assertEquals(second, ImageDatabase.getAllImageNamesLike("test-sec").get(0));
	}

	@Test
	public void loadOneAlgorithmsFingerprints() throws Exception {
		ImageWithFingerprint iwf = stored(first, 0);
		ImageDatabase.insertWithUniqueName(iwf);
		// The order follows the algorithms array below, which shows that getFingerprint holds the
		// MHO fingerprint.
		byte[][] expected = {iwf.getFingerprintBlockMean(), iwf.getFingerprint(), iwf.getFingerprintColorHistogram()};
		FingerprintAlgorithms[] algorithms = {FingerprintAlgorithms.BMV, FingerprintAlgorithms.MHO, FingerprintAlgorithms.CH};
		for (int i = 0; i < algorithms.length; i++) {
			byte[] fingerprint = null;
			// If the name is not among the rows, fingerprint stays null and assertArrayEquals
			// fails.
			for (NameWithFingerprint nwf : ImageDatabase.getAllNamesWithFingerprint(ImageDatabase.getColumnName(algorithms[i]))) {
				if (nwf.getName().equals(first)) {
					fingerprint = nwf.getFingerprint();
				}
			}
			assertArrayEquals(expected[i], fingerprint);
		}
	}

	@Test
	public void removeStoredImage() throws Exception {
		ImageDatabase.insertWithUniqueName(stored(first, 0));
		ImageDatabase.insertWithUniqueName(stored(second, 1));
		// Removing one name must leave the other in place.
		ImageDatabase.removeWithUniqueName(first);
		assertNull(ImageDatabase.getImageByName(first));
		assertFalse(ImageDatabase.getAllImageNames().contains(first));
		assertTrue(ImageDatabase.getAllImageNames().contains(second));
	}

	/**
	 * The stored image has the same name, format, fingerprints and pixels.
	 */
	private static void assertSameImage(ImageWithFingerprint expected, ImageWithFingerprint actual) {
		assertEquals(expected.getName(), actual.getName());
		assertArrayEquals(expected.getFingerprint(), actual.getFingerprint());
		assertArrayEquals(expected.getFingerprintBlockMean(), actual.getFingerprintBlockMean());
		assertArrayEquals(expected.getFingerprintColorHistogram(), actual.getFingerprintColorHistogram());
		// One pixel, inside the 80x60 picture, checks that the image itself survived storage.
		assertEquals(expected.getImage().getRGB(10, 20), actual.getImage().getRGB(10, 20));
	}

	/**
	 * @return a picture with its three fingerprints, as a caller stores it
	 */
	private static ImageWithFingerprint stored(String name, int variant) {
		// Variants 0 and 1 draw different content, so the two names hold different fingerprints.
		BufferedImage picture = Pictures.picture(variant, 80, 60);
		return new ImageWithFingerprint(picture, Pictures.fingerprint(new MarrHildrethOperator(), picture),
				Pictures.fingerprint(new BlockMeanValue(), picture), Pictures.fingerprint(new ColorHistogram(), picture), name, "png");
	}
}
