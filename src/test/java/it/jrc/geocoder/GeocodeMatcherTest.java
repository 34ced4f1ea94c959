/*
 * Tests the GeocodeMatcher folder job in a child JVM and the rules of GeocodeMatchResult in
 * process. found builds the character array a matcher hands to addMatch: the name, a zero char,
 * the name length and the line count as chars, then each gazetteer line in the form toHexString
 * gives. GeoResource reads the language field of those lines through LANGS.
 */
package it.jrc.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import it.jrc.geoutils.GeoResource;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

/** GeocodeMatcher's folder job (C1) and the rules of GeocodeMatchResult. */
public class GeocodeMatcherTest {

	/**
	 * Maps the two language codes used by the test lines to the numbers GeoResource is given.
	 */
	private static final HashMap<String, Integer> LANGS = new HashMap<String, Integer>();
	static {
		LANGS.put("en", 1);
		LANGS.put("Eu", -1);
	}

	private static String feed(String item) {
		return "<rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\"><channel><title>t</title><item><guid>g</guid>"
				+ "<pubDate>Mon, 06 Jan 2014 09:00:00 +0100</pubDate><description>d</description>" + item + "</item></channel></rss>";
	}

	@Test
	public void folderJobWritesPlacesAndRestOfEachFeedButClusters() throws Exception {
		File dir = ChildJvm.workDir();
		ChildJvm.write(dir, "in/feed.xml", feed("<title>Manchester fans travel to London</title>"));
		// An item with emm:text gets a _places file. A file named cluster gets none, as checked
		// below.
		ChildJvm.write(dir, "in/text1.xml", feed("<title>Nothing</title><emm:text>Floods in Lombardy</emm:text>"));
		ChildJvm.write(dir, "in/cluster1.xml", feed("<title>Lombardy</title>"));
		ChildJvm run = ChildJvm.run(dir, GeocodeMatcher.class.getName(), "in");
		assertEquals(run.out, 0, run.exit);
		String rest = read(dir, "in/feed.xml_rest");
		assertTrue(rest, rest.contains("<name>Manchester:Greater Manchester:England:United Kingdom</name>"));
		assertTrue(rest, rest.contains("<name>London:Greater London:England:United Kingdom</name>"));
		assertTrue(read(dir, "in/text1.xml_places").contains("<name>Lombardy:Italy</name>\n<lat>45.58333</lat>\n<lon>9.9</lon>\n<id>1025</id>"));
		assertFalse(new File(dir, "in/cluster1.xml_places").exists());
	}

	@Test
	public void aMatcherBuiltAgainInTheSameJvmStillHoldsTheNamedPlaces() {
		String path = new File("WebContent").getAbsolutePath() + File.separator;
		GeocodeMatcher m = new GeocodeMatcher();
		m.init(path);
		// Marking the match words as not initialized makes the second init build them again within
		// the same JVM.
		m.getMatchWord().setInitialized(false);
		m.init(path);
		GeocodeMatchResult r = new GeocodeMatchResult();
		m.match("Fans travel to Paris", r);
		assertEquals(new HashSet<Long>(Arrays.asList(16843266L)), r.getIds());
	}

	private static String read(File dir, String name) throws Exception {
		return new String(Files.readAllBytes(new File(dir, name).toPath()), "UTF-8");
	}

	/** Reports the gazetteer lines of one name found at wordIndex, laid out as the matcher hands them over. */
	private static void found(GeocodeMatchResult r, int wordIndex, String name, String... lines) {
		// For Nice with two lines, the array starts with Nice, then a zero char, then char 4 for
		// the name length and char 2 for the line count.
		StringBuilder sb = new StringBuilder(name).append('\0').append((char) name.length()).append((char) lines.length);
		for (String line : lines)
			sb.append(new GeoResource(line, ";", LANGS).toHexString());
		r.addMatch(sb.toString().toCharArray(), name.length() - 1, name.replace('+', ' '), wordIndex, 10 * wordIndex);
	}

	@Test
	public void recordsAfterAnExceptionAreReadAndExceptionsDropPlacesOfTheirLanguage() {
		GeocodeMatchResult r = new GeocodeMatchResult();
		// Each name is given an exception line with gid 0 first. The expected set shows the en and
		// Eu exceptions removing the en places of Reading and Bath, while Nice's Eu place outlives
		// its en exception.
		found(r, 3, "Nice", "0;Nice;0;0;-1;en", "16843778;Nice;43.70313;7.26608;2;Eu");
		found(r, 5, "Reading", "0;Reading;0;0;-1;en", "16843790;Reading;51.45;-0.97;3;en");
		found(r, 7, "Bath", "0;Bath;0;0;-1;Eu", "16843791;Bath;51.38;-2.36;3;en");
		assertEquals(new HashSet<Long>(Arrays.asList(16843778L)), r.getIds());
	}

	@Test
	public void oneWordCountsOncePerPlace() {
		GeocodeMatchResult r = new GeocodeMatchResult();
		String city = "16908803;New+York;40.71427;-74.00597;2;en", state = "515;New+York;43.00035;-75.4999;0;en";
		// New York and New York City both at word 0 count once for the city, and word 4 adds a
		// second count, giving count 2 and positions 0,4. The state, matched at both words, also
		// reaches count 2.
		found(r, 0, "New+York", city, state);
		found(r, 0, "New+York+City", "16908803;New+York+City;40.71427;-74.00597;2;en");
		found(r, 4, "New+York", city, state);
		GeoResource place = r.getPlace(16908803L);
		assertEquals(2, place.count);
		assertEquals("0,4", place.position);
		assertEquals(2, r.getPlace(515L).count);
		// Positions are kept in the order the matches arrive, not sorted, so Paris records 21
		// before 1.
		found(r, 21, "Paris", "16843266;Paris;48.85341;2.3488;1;Eu");
		found(r, 1, "Paris", "16843266;Paris;48.85341;2.3488;1;Eu");
		assertEquals("21,1 2", r.getPlace(16843266L).position + " " + r.getPlace(16843266L).count);
	}

	@Test
	public void adjectivesPointToTheirPlaceInTheItemLanguage() {
		GeocodeMatchResult r = new GeocodeMatchResult();
		// An adjective line has a negated gid and is not a place. Two matches at the same word
		// give a single adjective.
		found(r, 2, "British", "-4;British;0;0;5;en");
		found(r, 2, "British", "-4;British;0;0;5;en");
		assertTrue(r.getAllPlaces().isEmpty());
		HashMap<Long, GeoResource> idmap = new HashMap<Long, GeoResource>();
		idmap.put(4L, new GeoResource("4;United+Kingdom;54.0;-2.0;-1;en", ";", LANGS));
		List<SimpleElement> adj = r.getAdjectives(idmap, 1);
		assertEquals(1, adj.size());
		SimpleElement e = adj.get(0);
		assertEquals("British 4 true 54.0 -1", e.getValue() + " " + e.getAttributeValue("id") + " " + e.getAttributeValue("adjective") + " "
				+ e.getAttributeValue("lat") + " " + e.getAttributeValue("class"));
		// With 5 as the second argument no adjective comes back, while 1 returns it. After two
		// more matches, at words 21 and 1, three are returned, one per word.
		assertTrue(r.getAdjectives(idmap, 5).isEmpty());
		found(r, 21, "British", "-4;British;0;0;5;en");
		found(r, 1, "British", "-4;British;0;0;5;en");
		assertEquals(3, r.getAdjectives(idmap, 1).size());
	}
}
