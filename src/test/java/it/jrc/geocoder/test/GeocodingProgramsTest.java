/*
 * Runs each geocoding program in a separate JVM inside a working folder and checks fragments of
 * its output. Inputs are written into the folder before the run. The GeonamesChecker test also
 * copies gazetteer files from WebContent into test/ and reads the KML file the program writes. The
 * contains helper asserts every fragment it is given.
 */
package it.jrc.geocoder.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import it.jrc.geocoder.ChildJvm;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The command-line programs that geocode a fixed or given input: C3, C7, C8, C9, C10. */
public class GeocodingProgramsTest {

	/**
	 * Fails on the first missing part. The failure message is the whole output, so a failure shows
	 * what was printed.
	 */
	private static void contains(String out, String... parts) {
		for (String part : parts)
			assertTrue(out, out.contains(part));
	}

	@Test
	public void newFormatTestGeocodesTheShippedFeed() throws Exception {
		File dir = ChildJvm.workDir();
		// its places show only in the debug lines of the ProcessRSS it names Test
		ChildJvm.write(dir, "debug.properties", "log4j.rootLogger=INFO, c\nlog4j.logger.Test=DEBUG\n"
				+ "log4j.appender.c=org.apache.log4j.ConsoleAppender\nlog4j.appender.c.layout=org.apache.log4j.SimpleLayout\n");
		// The option comes before the class name, so log4j reads the debug.properties written
		// above, with the Test logger at DEBUG.
		ChildJvm run = ChildJvm.run(dir, "-Dlog4j.configuration=file:debug.properties", NewFormatTest.class.getName());
		contains(run.out, "name=\"Manchester:Greater Manchester:England:United Kingdom\" iso=\"GB\" id=\"16908804\"",
				"name=\"New York:New York County:New York:United States\" iso=\"US\" id=\"16908803\"");
	}

	@Test
	public void csvReaderAddsTheNewResultToEachRow() throws Exception {
		File dir = ChildJvm.workDir();
		// A header plus two rows with empty result columns. Each row is expected back with a
		// quoted NEWRESULT column appended: a full place name for "Storm hits Milan", and "" for
		// the title with no place.
		ChildJvm.write(dir, "emm_false_negatives.csv", "id,guid,title,result\n1,g1,Storm hits Milan,\n2,g2,No news,\n");
		ChildJvm run = ChildJvm.run(dir, CSVReader.class.getName());
		contains(run.out, "id,guid,title,result,NEWRESULT\n1,g1,Storm hits Milan,,\"Milan:Provincia di Milano:Lombardy:Italy\"\n2,g2,No news,,\"\"\n");
	}

	@Test
	public void osIntyTesterTellsMissedAndExtraNames() throws Exception {
		File dir = ChildJvm.workDir();
		// The item's text names five places. The expected report gives 3 after the guid, London as
		// found in addition, and Sunderland and Barrow as not found.
		ChildJvm.write(dir, "test/bbc_known.xml", "<rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\"><channel><item>"
				+ "<title>t</title><guid>bbc-a402d6aee1ef3d9c4fb9c8cc5ab2325e</guid><emm:text>Fans from Sunderland and Barrow "
				+ "met in Manchester and Bolton, others stayed in London.</emm:text></item></channel></rss>");
		ChildJvm run = ChildJvm.run(dir, OsIntyTester.class.getName());
		contains(run.out, "guid : bbc-a402d6aee1ef3d9c4fb9c8cc5ab2325e  3\n\tFound also value : London\n\tCould not find [Sunderland, Barrow]\n");
	}

	@Test
	public void geonamesCheckerPrintsThePlacesOfItsTextAndWritesThemAsKml() throws Exception {
		File dir = ChildJvm.workDir(), test = new File(dir, "test");
		test.mkdir();
		// GeonamesChecker reads these three data files from test/, so they are copied there from
		// WebContent in the working folder.
		for (String f : new String[] { "geonames.txt.gz", "iso2gid.txt", "iso-languagecodes.txt" })
			Files.copy(new File(dir, "WebContent/" + f).toPath(), new File(test, f).toPath());
		ChildJvm run = ChildJvm.run(dir, GeonamesChecker.class.getName());
		// The same name may appear with different numbers, as New York does with 2 and 0.
		contains(run.out, "---> New York 2\n", "---> New York 0\n", "---> Medford 4\n", "---> York 3\n");
		String kml = new String(Files.readAllBytes(new File(dir, "outGeores.kml").toPath()), "UTF-8");
		// A placemark carries the name, then region and country as its description, and
		// coordinates in longitude,latitude order as KML requires.
		contains(kml, "<Placemark><name>Medford</name><description>New York, United States</description><Point><coordinates>-73.00011,40.8176</coordinates>");
	}

	@Test
	public void singleItemTesterPrintsFourCasingsAndExits() throws Exception {
		// Runs with no input files written.
		ChildJvm run = ChildJvm.run(ChildJvm.workDir(), SingleItemTester.class.getName());
		// On POSIX systems exit codes are taken modulo 256, so an exit status of -1 is seen as
		// 255.
		assertEquals(run.out, 255, run.exit);
		// Four result lists in order: the second and fourth hold America with class -1, and the
		// first and third are empty.
		contains(run.out, "\n[]\n[America (3 class -1)]\n[]\n[America (3 class -1)]\n");
	}
}
