/*
 * Runs the debug programs in child JVMs against a shared two-item feed and checks their printed
 * places, saved files and KML. FEED's first item already carries a stored emm:georss for Italy
 * while its text names Paris and Nice. The second item names Manchester and London and has no
 * places, so fresh results can be told from stored ones. DebugTopStory fetches through a local
 * HTTP server acting as proxy, and the other programs read folder trees built under Windows-style
 * names in the working folder.
 */
package it.jrc.geocoder.test.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import it.jrc.geocoder.ChildJvm;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** The debug programs: DebugSingle, DebugTopStory, StoryChecker, GeoStat, TestLangauges. */
public class DebugProgramsTest {

	/**
	 * Declares the emm and iso namespaces and opens the channel; callers append items and close
	 * it.
	 */
	static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\""
			+ " xmlns:iso=\"http://www.iso.org/3166\"><channel><title>t</title>";
	static final String FEED = HEAD + "<item><title>Storm hits Paris</title><description>Floods in Paris and Nice.</description>"
			+ "<guid>g1</guid><emm:georss name=\"Italy\" id=\"1\" lat=\"42.8\" lon=\"12.8\" count=\"1\">Italy</emm:georss></item>"
			+ "<item><title>Fans travel from Manchester to London</title><description>Police in Manchester and London expect"
			+ " no trouble, the British police said.</description><guid>g2</guid></item></channel></rss>";
	/**
	 * Full names as expected in output: the place, then its administrative levels up to the
	 * country, separated by colons.
	 */
	static final String LONDON = "London:Greater London:England:United Kingdom", MANCHESTER = "Manchester:Greater Manchester:England:United Kingdom",
			PARIS = "Paris:Ville de Paris:Île-de-France:France";

	@Test
	public void debugSingleGeocodesTheChosenItemOnly() throws Exception {
		File dir = ChildJvm.workDir();
		// DebugSingle reads its gazetteer files from this Windows-style path, which here is a
		// single-named folder inside the working folder.
		for (String f : new String[] { "geonames.txt.gz", "iso2gid.txt", "iso-languagecodes.txt" })
			Files.copy(new File(dir, "WebContent/" + f).toPath(),
					new File(dir, "C:\\Documents and Settings\\devuser\\jproject\\GeoMatcher\\WebContent\\" + f).toPath());
		ChildJvm.write(dir, "feed.xml", FEED);
		ChildJvm run = ChildJvm.run(dir, DebugSingle.class.getName(), "feed.xml", "g2");
		// Only g2 is geocoded: both its places print with its guid, one item is reported coded,
		// and g1 never appears.
		assertTrue(run.out, run.out.contains("guid: g2 " + LONDON) && run.out.contains("guid: g2 " + MANCHESTER));
		assertTrue(run.out, run.out.contains("runForRSSMixed  Items coded=1 uncoded=0") && !run.out.contains("g1"));

		// An unknown guid prints an error naming the file and the guid.
		run = ChildJvm.run(dir, DebugSingle.class.getName(), "feed.xml", "g9");
		assertTrue(run.out, run.out.contains("Can't find the selected item!!! feed.xml : g9"));
	}

	@Test
	public void debugTopStoryFetchesSavesGeocodesAndWritesKml() throws Exception {
		File dir = ChildJvm.workDir();
		final String[] asked = new String[1];
		// Port 0 lets the system choose a free port, which is read back with
		// getAddress().getPort().
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				// A request sent to a proxy carries the absolute URL in its request line, so the
				// recorded URI includes scheme and host.
				asked[0] = ex.getRequestURI().toString();
				byte[] b = FEED.getBytes("UTF-8");
				// Every request, whatever its path, gets FEED with its exact length.
				ex.sendResponseHeaders(200, b.length);
				OutputStream out = ex.getResponseBody();
				out.write(b);
				out.close();
			}
		});
		server.start();
		ChildJvm run;
		try {
			// The proxy properties send the child's java.net connections to the local server, so
			// no outside host is reached.
			run = ChildJvm.run(dir, "-Dhttp.proxyHost=127.0.0.1", "-Dhttp.proxyPort=" + server.getAddress().getPort(),
					DebugTopStory.class.getName());
		} finally {
			// Stopped in finally, so a failed run does not leave the port bound.
			server.stop(0);
		}
		// The program is expected to ask for the 24-hour English feed in raw format.
		assertEquals("http://emm.news.example/rss?type=24hrs&language=en&format=raw", asked[0]);
		assertTrue(run.out, run.out.contains("oldGeo : 2\n0\n0\n") && run.out.contains("Items coded=2 uncoded=0"));
		// Exactly one file is saved, holding the fetched bytes unchanged.
		File[] saved = new File(dir, "test/debugstories").listFiles();
		assertEquals(1, saved.length);
		assertEquals(FEED, new String(Files.readAllBytes(saved[0].toPath()), "UTF-8"));
		String kml = new String(Files.readAllBytes(new File(dir, "outGeores.kml").toPath()), "UTF-8");
		// The KML holds the fresh places: Paris for g1 with its title as description, Manchester
		// for g2, and not the stored Italy.
		assertTrue(kml, kml.contains("<name>" + PARIS + "</name><description>Storm hits Paris</description><Point><coordinates>2.3488,48.85341<"));
		assertTrue(kml, kml.contains("<name>" + MANCHESTER + "</name><description>Fans travel from Manchester to London</description>"));
		assertFalse(kml, kml.contains("Italy"));
	}

	@Test
	public void storyCheckerPrintsTheStoryPlacesFreshOrAsStored() throws Exception {
		File dir = ChildJvm.workDir();
		ChildJvm.write(dir, "feed.xml", FEED);
		// With "true" the story is geocoded afresh: Paris with its ISO code and id, London counted
		// twice, Nice found, and the stored Italy absent.
		ChildJvm run = ChildJvm.run(dir, StoryChecker.class.getName(), "true", "feed.xml");
		assertTrue(run.out, run.out.contains("<emm:georss name=\"" + PARIS + "\" iso=\"FR\" id=\"16843266\""));
		assertTrue(run.out, run.out.contains("name=\"" + LONDON + "\"") && run.out.contains("count=\"2\""));
		assertTrue(run.out, run.out.contains("Nice:Alpes-Maritimes") && !run.out.contains("Italy"));

		// With "false" the stored emm:georss elements are printed as they are.
		run = ChildJvm.run(dir, StoryChecker.class.getName(), "false", "feed.xml");
		assertTrue(run.out, run.out.contains("[<emm:georss name=\"Italy\" id=\"1\" lat=\"42.8\" lon=\"12.8\" count=\"1\">Italy</emm:georss>]"));
	}

	@Test
	public void geoStatCountsTheListedDaysAndSavesUntaggedItems() throws Exception {
		File dir = ChildJvm.workDir();
		String s = "Q:/Stories/";
		// Adds 387 empty numbered folders; as names, "1..." sorts before the three "2..." day
		// folders that hold stories.
		for (int i = 0; i < 387; i++)
			new File(dir, s + (10000000 + i)).mkdirs();
		String it = "<iso:language>it</iso:language></item>";
		// files[0], the newest day, is never read; nor are other languages and names with '#'
		ChildJvm.write(dir, s + "20111103/it/s0.xml", HEAD + "<guid>s0</guid><item><title>Sciopero a Roma</title><guid>a</guid>" + it + "</channel></rss>");
		// Item b names Rome and Milan and item c names no place. The same file is also written
		// under en, whose stories are not counted for it.
		String s1 = HEAD + "<guid>s1</guid><item><title>Incendio a Roma</title><description>Vigili del fuoco da Milano e da Roma.</description>"
				+ "<guid>b</guid>" + it + "<item><title>Il governo approva la legge</title><description>Voto finale.</description><guid>c</guid>" + it;
		ChildJvm.write(dir, s + "20111102/it/s1.xml", s1 + "</channel></rss>");
		ChildJvm.write(dir, s + "20111102/en/s1.xml", s1 + "</channel></rss>");
		String s2 = HEAD + "<guid>s2</guid><item><title>Sciopero a Parigi</title><description>Treni fermi.</description><guid>d</guid>" + it + "</channel></rss>";
		ChildJvm.write(dir, s + "20111101/it/s2.xml", s2);
		// A copy of s2 under a name with '#', which is not read.
		ChildJvm.write(dir, s + "20111101/it/s#3.xml", s2);
		// A file already in the output folder; since only s1 is listed afterwards, the run removes
		// it.
		ChildJvm.write(dir, "d:/geostats/it/old", "x");
		ChildJvm run = ChildJvm.run(dir, GeoStat.class.getName());
		assertEquals(run.out, 0, run.exit);
		String log = new String(Files.readAllBytes(new File(dir, "geoststs.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("DAY : Q:/Stories/20111102\n") && log.contains("DAY : Q:/Stories/20111101\n") && !log.contains("20111103"));
		assertTrue(log, log.contains("RESULTS for (it) \t3 \t 1 \t 3 \t 1\n"));
		String[] saved = new File(dir, "d:/geostats/it").list();
		// Only s1 is saved, as it holds an untagged item.
		assertEquals("[s1]", Arrays.toString(saved));
		String untagged = new String(Files.readAllBytes(new File(dir, "d:/geostats/it/s1").toPath()), "UTF-8");
		// The saved file keeps the untagged item c and drops b, which was tagged.
		assertTrue(untagged, untagged.contains("<guid>c</guid>") && !untagged.contains("Roma"));
	}

	@Test
	public void testLangaugesPrintsTheRanksOfItsFile() throws Exception {
		File dir = Files.createTempDirectory("lang").toFile();
		// A header row, then three languages; Scots has no two-letter code.
		ChildJvm.write(dir, "C:\\Documents and Settings\\jdoe\\jproject\\GeoMatcher\\WebContent\\iso-languagecodes.txt",
				"ISO 639-3\tISO 639-2\tISO 639-1\tLanguage Name\nfra\tfre\tfr\tFrench\nsco\tsco\t\tScots\nita\tita\tit\tItalian\n");
		ChildJvm run = ChildJvm.run(dir, TestLangauges.class.getName());
		// The file's rows take ranks 2 to 4 in order, with Scots under its three-letter code. en
		// at 1, and Eu, Xl and PP at -1 to -3, come from outside the file.
		for (String e : new String[] { "fr=2", "sco=3", "it=4", "en=1", "Eu=-1", "Xl=-2", "PP=-3" })
			assertTrue(run.out, run.out.contains(e));
		// The map is printed with braces and one entry per line.
		assertTrue(run.out, run.out.contains("{") && run.out.contains(",\n"));
	}
}
