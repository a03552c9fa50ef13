package de.zenteren.imagefingerprint.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.zenteren.imagefingerprint.Pictures;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SimWriter and SimReader on the same .a3sim archives.
 */
public class SimReportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final ImageWithFingerprint cat = new ImageWithFingerprint(Pictures.picture(0, 40, 30), null, null, null, "cat.png", "png");

	private final IWFWithSimilarity dog = new IWFWithSimilarity(
			new ImageWithFingerprint(Pictures.picture(1, 40, 30), null, null, null, "dog.png", "png"),
			new ArrayList<>(Arrays.asList(new Similarity(0.25, "MHO"), new Similarity(0.5, "BMV"), new Similarity(0.125, "CH"))));

	@Test
	public void writeReport() throws Exception {
		String path = new SimWriter(folder.getRoot().getPath()).write(cat, new ArrayList<>(Arrays.asList(dog)));
		assertEquals(new File(folder.getRoot(), "cat.a3sim"), new File(path));
		try (ZipFile zip = new ZipFile(path)) {
			TreeSet<String> names = new TreeSet<>();
			zip.stream().forEach(entry -> names.add(entry.getName()));
			assertEquals(new TreeSet<>(Arrays.asList("cat.png", "dog.png", "report.txt")), names);
			ZipEntry report = zip.getEntry("report.txt");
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
		assertEquals(new File(folder.getRoot(), "cat(1).a3sim"), new File(secondPath));
		assertTrue(Arrays.equals(firstArchive, Files.readAllBytes(new File(firstPath).toPath())));

		for (String path : new String[] {firstPath, secondPath}) {
			SimReader reader = new SimReader(path);
			reader.read();
			assertEquals("cat.png", reader.getImage().getName());
			assertEquals(cat.getImage().getRGB(5, 5), reader.getImage().getImage().getRGB(5, 5));
			assertEquals(1, reader.getSimilarImages().size());
			assertEquals(dog.getOutputString(), reader.getSimilarImages().get(0).getOutputString());
		}
	}
}
