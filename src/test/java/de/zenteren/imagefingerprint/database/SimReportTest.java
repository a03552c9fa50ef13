/*
 * Writes similarity reports with SimWriter into a temporary folder, inspects the archives as zip
 * files, and reads them back with SimReader. The query cat and the similar image dog carry null
 * fingerprints, so writing and reading are expected to need only pictures, names and similarities.
 * Archives are also built by hand to check that SimReader accepts explicit folder entries and
 * fails when the report is absent.
 */
package de.zenteren.imagefingerprint.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.zenteren.imagefingerprint.Pictures;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SimWriter and SimReader on the same .a3sim archives.
 */
public class SimReportTest {

	/**
	 * TemporaryFolder gives each test a fresh empty folder and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ImageWithFingerprint cat = new ImageWithFingerprint(Pictures.picture(0, 40, 30), null, null, null, "cat.png", "png");

	/**
	 * The three values are exact binary fractions, so their printed form does not depend on
	 * rounding.
	 */
	private final IWFWithSimilarity dog = new IWFWithSimilarity(
			new ImageWithFingerprint(Pictures.picture(1, 40, 30), null, null, null, "dog.png", "png"),
			new ArrayList<>(Arrays.asList(new Similarity(0.25, "MHO"), new Similarity(0.5, "BMV"), new Similarity(0.125, "CH"))));

	@Test
	public void writeReport() throws Exception {
		String path = new SimWriter(folder.getRoot().getPath()).write(cat, new ArrayList<>(Arrays.asList(dog)));
		// The archive is named after the query with its extension replaced by .a3sim.
		assertEquals(new File(folder.getRoot(), "cat.a3sim"), new File(path));
		try (ZipFile zip = new ZipFile(path)) {
			TreeSet<String> names = new TreeSet<>();
			zip.stream().forEach(entry -> names.add(entry.getName()));
			// The query picture sits at the root and similar pictures sit under similarities/. The
			// written archive has no separate folder entries.
			assertEquals(new TreeSet<>(Arrays.asList("cat.png", "similarities/dog.png", "report.txt")), names);
			ZipEntry report = zip.getEntry("report.txt");
			// The report holds one newline-terminated line per similar image, in UTF-8.
			assertEquals(dog.getOutputString() + "\n", new String(zip.getInputStream(report).readAllBytes(), StandardCharsets.UTF_8));
		}
		// only the archive is left
		assertEquals(1, folder.getRoot().list().length);
	}

	@Test
	public void readReportAndNumberedReport() throws Exception {
		SimWriter writer = new SimWriter(folder.getRoot().getPath());
		String firstPath = writer.write(cat, new ArrayList<>(Arrays.asList(dog)));
		byte[] firstArchive = Files.readAllBytes(new File(firstPath).toPath());
		String secondPath = writer.write(cat, new ArrayList<>(Arrays.asList(dog)));
		// A second report for the same query gets "(1)" in its name, and the byte comparison shows
		// the first archive was left unchanged.
		assertEquals(new File(folder.getRoot(), "cat(1).a3sim"), new File(secondPath));
		assertTrue(Arrays.equals(firstArchive, Files.readAllBytes(new File(firstPath).toPath())));

		// Both archives must read back to the same query and similar image.
		for (String path : new String[] {firstPath, secondPath}) {
			SimReader reader = new SimReader(path);
			reader.read();
			assertEquals("cat.png", reader.getImage().getName());
			assertEquals(cat.getImage().getRGB(5, 5), reader.getImage().getImage().getRGB(5, 5));
			assertEquals(1, reader.getSimilarImages().size());
			assertEquals(dog.getOutputString(), reader.getSimilarImages().get(0).getOutputString());
		}
	}

	@Test
	public void writeAndReadSimilarImageNamedLikeTheImage() throws Exception {
		// This similar image shares the query's name but keeps dog's pixels. Its copy under
		// similarities/ must not overwrite the query picture when read back.
		IWFWithSimilarity otherCat = new IWFWithSimilarity(
				new ImageWithFingerprint(dog.getImage(), null, null, null, "cat.png", "png"), dog.getSimilarity());
		SimReader reader = new SimReader(new SimWriter(folder.getRoot().getPath()).write(cat, new ArrayList<>(Arrays.asList(otherCat))));
		reader.read();
		assertEquals(cat.getImage().getRGB(5, 5), reader.getImage().getImage().getRGB(5, 5));
		assertEquals(1, reader.getSimilarImages().size());
		// Dog's pixel tells the similar picture apart from the query's.
		assertEquals(dog.getImage().getRGB(5, 5), reader.getSimilarImages().get(0).getImage().getRGB(5, 5));
		assertEquals(otherCat.getOutputString(), reader.getSimilarImages().get(0).getOutputString());
	}

	@Test
	public void readFolderEntryAfterAFailedRead() throws Exception {
		try {
			// no report: reading fails after unpacking
			new SimReader(archive("fish.a3sim", "fish.png")).read();
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// This archive has an explicit "similarities/" folder entry. Reading it right after the
		// failed read checks that the failure leaves nothing behind to disturb the next read.
		SimReader reader = new SimReader(archive("cat.a3sim", "cat.png", "similarities/", "similarities/dog.png", "report.txt"));
		reader.read();
		assertEquals("cat.png", reader.getImage().getName());
		assertEquals(1, reader.getSimilarImages().size());
		assertEquals(dog.getOutputString(), reader.getSimilarImages().get(0).getOutputString());
	}

	/**
	 * @return the path of an archive with the named entries: folders, the report on dog and
	 * pictures
	 */
	private String archive(String name, String... entryNames) throws IOException {
		File file = new File(folder.getRoot(), name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
			for (String entryName : entryNames) {
				zip.putNextEntry(new ZipEntry(entryName));
				// The report always describes dog, so any archive with a report reads back as one
				// similar image.
				if (entryName.equals("report.txt")) {
					zip.write((dog.getOutputString() + "\n").getBytes(StandardCharsets.UTF_8));
				} else if (!entryName.endsWith("/")) {
					ImageIO.write(dog.getImage(), "png", zip);
				}
			}
		}
		return file.getPath();
	}
}
