/*
 * Runs four command-line utilities as separate programs and checks their exit codes, printed lines
 * and written files. Gzip and GetStory work in fresh temporary folders, while DeployTest and
 * SteUtils run in the current folder. The DeployTest check first reads the same debug flags in
 * this JVM, to know which result to expect.
 */
package it.jrc.geocoder.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import it.jrc.geocoder.ChildJvm;
import it.jrc.geocoder.GeoDisAmbiguate;
import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import org.junit.Test;

/** The command-line utilities that need no geocoding: Gzip, DeployTest, SteUtils, GetStory. */
public class UtilitiesTest {

	@Test
	public void gzipRoundTripsAFileAndRefusesWrongArguments() throws Exception {
		File dir = Files.createTempDirectory("gzip").toFile();
		ChildJvm.write(dir, "in.txt", "Rome, Paris and Berlin\n");
		// Runs in the temporary folder, so the relative names in.txt and out.gz resolve there.
		ChildJvm run = ChildJvm.run(dir, Gzip.class.getName(), "in.txt", "out.gz");
		assertEquals(run.out, 0, run.exit);
		GZIPInputStream in = new GZIPInputStream(new FileInputStream(new File(dir, "out.gz")));
		ByteArrayOutputStream back = new ByteArrayOutputStream();
		// Reads back byte by byte through GZIPInputStream, so a malformed archive throws here
		// before the compare.
		for (int b; (b = in.read()) >= 0;)
			back.write(b);
		in.close();
		assertEquals("Rome, Paris and Berlin\n", back.toString("UTF-8"));

		// With one argument the program prints its usage and exits with -1, seen as 255.
		run = ChildJvm.run(dir, Gzip.class.getName(), "in.txt");
		assertEquals(255, run.exit);
		assertTrue(run.out, run.out.contains("Usage : infile outfile"));
	}

	@Test
	public void deployTestFollowsTheDebugFlags() throws Exception {
		// If any of the three flags is on, 255 and "DEBUG ENABLED!" are expected; otherwise 0 and
		// "DEBUG disabled!".
		boolean debug = GeocodeMatcher.debugEnabled() || ProcessRSS.debugEnabled() || GeoDisAmbiguate.debugEnabled();
		ChildJvm run = ChildJvm.run(new File("."), DeployTest.class.getName());
		assertEquals(debug ? 255 : 0, run.exit);
		assertTrue(run.out, run.out.contains(debug ? "DEBUG ENABLED!" : "DEBUG disabled!"));
	}

	@Test
	public void steUtilsPrintsItsHelpersResults() throws Exception {
		ChildJvm run = ChildJvm.run(new File("."), SteUtils.class.getName());
		assertEquals(0, run.exit);
		assertTrue(run.out, run.out.contains("String[, null, C, Ciao, Ciao]\nCIAO\n"));
	}

	@Test
	public void getStoryCopiesTodaysStoryOnceOnly() throws Exception {
		File dir = Files.createTempDirectory("story").toFile();
		String name = "bbc-0d785401580e982d7c09e3ff9a2d345c.story.xml";
		// The day folder is named by today's date as yyyyMMdd, so the story is written under that
		// name for GetStory to find.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		// Where backslash and colon are ordinary file-name characters, this drive-style path
		// becomes a plain folder inside the temporary folder.
		ChildJvm.write(dir, "Q:\\Stories/" + today + "/en/" + name, "<rss>story</rss>");
		ChildJvm run = ChildJvm.run(dir, GetStory.class.getName());
		assertTrue(run.out, run.out.contains("Found  in : " + today + "/en"));
		// The backslashed destination is a single entry name inside the working folder.
		File copy = new File(dir, "C:\\Documents and Settings\\testuser\\jproject\\GeoMatcher\\tobedebugged\\stories\\" + name);
		assertArrayEquals("<rss>story</rss>".getBytes("UTF-8"), Files.readAllBytes(Paths.get(copy.getPath())));

		// A second run finds the copy and only reports that it exists.
		run = ChildJvm.run(dir, GetStory.class.getName());
		assertTrue(run.out, run.out.contains("File already EXISTS!!"));
	}
}
