/*
 * Exercises GeoTester in two ways. First, it runs GeoTester as a program in a child JVM over a
 * data folder of cluster, feed and story files, and checks the per-file outputs and the aggregated
 * GlobalResult.out. Second, it drives the inner TestResult directly. result builds a TestResult
 * from a channel whose georss ids are the old places, then adds new places one by one, and text
 * captures what its toString writes.
 */
package it.jrc.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;

import org.junit.Test;

/** C2 GeoTester and the counts and scores of its TestResult. */
public class GeoTesterTest {

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void geoTesterComparesClustersAndFeedsWithTheirOldPlaces() throws Exception {
		File dir = ChildJvm.workDir(), data = new File(dir, "data");
		ChildJvm.write(data, "cluster1.xml", "<clusters language=\"en\" xmlns:emm=\"e\"><cluster><title>Floods</title>"
				+ "<emm:georss id=\"16843268\">London</emm:georss><emm:georss id=\"16843266\">Paris</emm:georss>"
				+ "<item><title>Floods in London</title><description>Rain</description><guid>g1</guid></item></cluster></clusters>");
		ChildJvm.write(data, "feed.rss", "<rss xmlns:emm=\"e\"><channel><item><title>Strike in Paris</title><description>-</description>"
				+ "<guid>r1</guid><pubDate>Mon, 06 Jan 2014 10:00:00 +0100</pubDate></item></channel></rss>");
		// Cluster files are compared with their old places and reported under out/, while a plain
		// feed is geocoded into a _rest file. Only London of the cluster's two old places is found
		// in the item, so precision is 1/1 = 100 and recall 1/2 = 50.
		ChildJvm run = ChildJvm.run(dir, GeoTester.class.getName(), "data");
		assertEquals(run.out, 0, run.exit);
		String out = read(new File(data, "out/cluster1.xml.out.xml"));
		assertTrue(out, out.matches("(?s).*New GEOS\n<emm:georss name=\"London:[^>]* id=\"16843268\".*"));
		assertTrue(read(new File(data, "GlobalResult.out")).startsWith("Title: Global\nDescription:  Aggregation of all results\n"
				+ "Percent Precision 100.0\nPercent Recall 50.0\nCount:2 Found:1 FalseP:0 Missed:1\n"));
		assertTrue(read(new File(data, "feed.rss_rest")).contains("<id>16843266</id>\n<guid>r1</guid>"));

		// With the extra argument a, the cluster output becomes a full XML file with the new
		// places placed under the cluster title, instead of a report with a New GEOS section.
		run = ChildJvm.run(dir, GeoTester.class.getName(), "data", "a");
		out = read(new File(data, "out/cluster1.xml.out.xml"));
		assertTrue(out, out.matches("(?s)<\\?xml.*<title>Floods</title>\n<emm:georss name=\"London:[^>]* id=\"16843268\"[^\n]*\n<item>.*"));
	}

	@Test
	public void geoTesterSkipsAClusterFileWithNoClustersAndCountsTheOthers() throws Exception {
		File dir = ChildJvm.workDir(), data = new File(dir, "data");
		// A file whose clusters element is empty must not stop the run or change the totals, so
		// only the other file's one place is counted.
		ChildJvm.write(data, "cluster0.xml", "<clusters language=\"en\"></clusters>");
		ChildJvm.write(data, "cluster1.xml", "<clusters language=\"en\" xmlns:emm=\"e\"><cluster><title>Floods</title>"
				+ "<emm:georss id=\"16843268\">London</emm:georss><item><title>Floods in London</title><description>Rain</description>"
				+ "<guid>g1</guid></item></cluster></clusters>");
		ChildJvm run = ChildJvm.run(dir, GeoTester.class.getName(), "data");
		assertEquals(run.out, 0, run.exit);
		assertTrue(read(new File(data, "GlobalResult.out")).contains("Count:1 Found:1 FalseP:0 Missed:0\n"));
	}

	@Test
	public void geoTesterComparesEachStoryFileOnceWithItsOldPlaces() throws Exception {
		File dir = ChildJvm.workDir(), data = new File(dir, "data");
		String story = "<rss xmlns:emm=\"e\"><channel><title>%s</title><emm:georss id=\"%s\">%1$s</emm:georss><item><title>Strike in %1$s"
				+ "</title><description>-</description><guid>s1</guid></item></channel></rss>";
		ChildJvm.write(data, "a.story.xml", String.format(story, "Paris", "16843266"));
		ChildJvm.write(data, "b.story.xml", String.format(story, "London", "16843268"));
		ChildJvm run = ChildJvm.run(dir, GeoTester.class.getName(), "data");
		assertEquals(run.out, 0, run.exit);
		// Each story file is compared once. Both single places are found, so the totals read 2
		// found of 2 with nothing missed.
		assertTrue(read(new File(data, "out/a.story.xml.out")).endsWith("\nTitle: (null)Paris  ***** OK ****** Paris:Ville de Paris:\u00CEle-de-France:France,\n"));
		assertTrue(read(new File(data, "GlobalResult.out")).contains("Count:2 Found:2 FalseP:0 Missed:0\n"));
	}

	static GeoTester.TestResult result(String oldIds, String... newIds) throws Exception {
		String georss = "";
		// Splitting an empty string gives one empty token, which is skipped, so result("") builds
		// a TestResult with no old places.
		for (String id : oldIds.split(" "))
			georss += id.isEmpty() ? "" : "<emm:georss id=\"" + id + "\">P" + id + "</emm:georss>";
		// TestResult is an inner class, so it is created through an enclosing GeoTester instance.
		GeoTester.TestResult r = new GeoTester(false, false).new TestResult(
				new RSSParser().parse(new StringReader("<rss><channel><title>T</title>" + georss + "</channel></rss>")));
		for (String id : newIds) {
			SimpleElement e = new SimpleElement("emm:georss", "P" + id);
			e.addAttribute("id", id);
			e.addAttribute("name", "P" + id);
			r.addNewElement(e);
		}
		return r;
	}

	static String text(GeoTester.TestResult r) throws Exception {
		StringWriter w = new StringWriter();
		r.toString(w);
		return w.toString();
	}

	@Test
	public void testResultCountsFoundFalsePositivesAndMissedAndSumsThem() throws Exception {
		// In some, the old places are 1 2 3 and the new ones 2 5. So 2 is found, 1 and 3 are
		// missed, and 5 is not counted as a false positive, which gives precision 1/1 = 100 and
		// recall 1/3. none has no old places, so its one new place counts as a false positive and
		// recall is 0/0, NaN.
		GeoTester.TestResult some = result("1 2 3", "2", "5"), none = result("", "7"), all = result("1 2", "2", "1");
		assertEquals(1, some.correct);
		assertEquals(0, some.falsepositive);
		assertEquals(2, some.missed);
		assertEquals(100.0, some.precision(), 0);
		assertEquals(100 / 3.0, some.recall(), 1e-9);
		assertTrue(text(some).contains("\tOLD GEOS\n<emm:georss id=\"1\">P1</emm:georss>\n"));
		assertEquals(1, none.falsepositive);
		assertEquals(0.0, none.precision(), 0);
		assertTrue(Double.isNaN(none.recall()));
		// When every old place is found, the report is a single OK line listing the new names in
		// the order they were added.
		assertEquals("\nTitle: (null)T  ***** OK ****** P2,P1,\n", text(all));

		GeoTester.TestResult total = new GeoTester(false, false).new TestResult("Global", "all", "en");
		for (GeoTester.TestResult r : new GeoTester.TestResult[] { some, none, all })
			r.addTo(total);
		// addTo sums the counts. Found is 1+0+2 = 3, false positives 1, missed 2, and count 3+0+2
		// = 5. That gives precision 3/(3+1) = 75 and recall 3/5 = 60.
		assertEquals("Title: Global\nDescription: all\nPercent Precision 75.0\nPercent Recall 60.0\n"
				+ "Count:5 Found:3 FalseP:1 Missed:2\n", text(total));
	}

	@Test
	public void testResultMissesEveryOldPlaceWhenNoNewOneIsAdded() throws Exception {
		// With old places and no new ones, both old places are missed and recall is 0/2 = 0.
		GeoTester.TestResult nothing = result("1 2");
		assertEquals(2, nothing.missed);
		assertEquals(0.0, nothing.recall(), 0);
	}
}
