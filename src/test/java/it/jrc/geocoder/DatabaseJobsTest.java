/*
 * Runs the gazetteer export and the statistics job as child JVMs against a local PostgreSQL
 * database, then checks the files and rows they produce. One test reaches a private MakeTheStats
 * method by reflection, and another calls the exception helpers of ExportGeonames directly. The
 * sql helper opens one connection per call and runs its statements in order. clean deletes the
 * test rows before and after every test, so a test never sees another's leftovers.
 */
package it.jrc.geocoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import it.jrc.geocoder.stat.MakeTheStats;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * ExportGeonames (C5) and MakeTheStats (C6) against the local PostgreSQL that .ci/run sets up. The
 * tables are shared, so each test removes the rows it put in (all named Zor..., guid h6-story).
 */
public class DatabaseJobsTest {

	/**
	 * Passed to the child JVM as a system property, so the jobs connect to the database on this
	 * host.
	 */
	static final String HOST = "-Dgeocoder.dbhost=localhost";

	static Connection db(String name) throws Exception {
		return DriverManager.getConnection("jdbc:postgresql://localhost/" + name + "?user=postgres&password=PASSWORD");
	}

	static void sql(String name, String... stmts) throws Exception {
		Connection c = db(name);
		try {
			for (String s : stmts)
				c.createStatement().execute(s);
		} finally {
			c.close();
		}
	}

	/**
	 * Running both before and after each test also clears rows left by an aborted earlier run. The
	 * patterns target the Zor names, gid 990004 and the h6-story guids that the tests insert.
	 */
	@Before
	@After
	public void clean() throws Exception {
		sql("geonmaesupdate", "DELETE FROM all_names WHERE name LIKE 'Zor%' OR gid = 990004",
				"DELETE FROM adjectives WHERE name LIKE 'Zor%'", "DELETE FROM geostats WHERE guid LIKE 'h6-story%'");
		sql("GAUL", "DELETE FROM exceptions WHERE name LIKE 'Zor%'");
	}

	@Test
	public void exportGeonamesWritesExceptionsRowsAdjectivesAndTheMatcherLoadsThem() throws Exception {
		// Of these rows, only Zorbastan, Zorbatown, Zorbanull and Zorbaville are expected in the
		// file. Zor, Zorbów, 1234, Zorbazero, Zorbapost and Zorbalang are expected to be left out,
		// and Zorbanull's NULL class comes out as 5.
		sql("geonmaesupdate", "INSERT INTO all_names VALUES (16843773,'Zorbaville',10.5,20.5,'en',1),"
				+ "(509,'Zorbastan',10,20,'en',0),(990002,'Zor',1,1,'en',5),(990002,'Zorbatown',1.5,2.5,'en',5),"
				+ "(990003,'Zorbów',1,1,'PL',2),(990004,'1234',1,1,'en',2),(0,'Zorbazero',1,1,'en',2),"
				+ "(990005,'Zorbapost',1,1,'post',2),(990006,'Zorbalang',1,1,'toolong',2),(990007,'Zorbanull',3,4,'en',NULL)",
				"INSERT INTO adjectives VALUES (509,'Zorbastani','en','c'),(16843773,'Zorbavillian','en','c')");
		sql("GAUL", "INSERT INTO exceptions(name, lang, comment) VALUES ('Zorbaville+Hall','en','a hall'),('Zorba+Bay','it','a bay')");
		File dir = ChildJvm.workDir();
		// The argument false makes the export write the plain WebContent/geonames.txt, which the
		// assertions below read line by line.
		ChildJvm run = ChildJvm.run(dir, HOST, ExportGeonames.class.getName(), "false");
		File plain = new File(dir, "WebContent/geonames.txt");
		assertTrue(run.out, run.out.contains("Exceptions") && plain.isFile());
		List<String> lines = Files.readAllLines(plain.toPath());
		assertTrue(lines.get(0).startsWith("//created on"));
		List<String> mine = new ArrayList<String>();
		for (String l : lines)
			if (l.contains("Zor") || l.startsWith("9900"))
				mine.add(l);
		// Exceptions come first, each with gid 0, coordinates 0 and class -1, and their names keep
		// the + separators. The places follow in ascending gid order.
		assertEquals(Arrays.asList("0;Zorba+Bay;0;0;-1;it", "0;Zorbaville+Hall;0;0;-1;en", "509;Zorbastan;10.0;20.0;0;en",
				"990002;Zorbatown;1.5;2.5;5;en", "990007;Zorbanull;3.0;4.0;5;en", "16843773;Zorbaville;10.5;20.5;1;en"),
				mine.subList(0, 6));
		// Adjectives are written under the negated gid of their place, with class 5. The test does
		// not fix their order, so they are sorted before the comparison.
		List<String> adj = new ArrayList<String>(mine.subList(6, mine.size()));
		Collections.sort(adj);
		assertEquals(Arrays.asList("-16843773;Zorbavillian;0;0;5;en", "-509;Zorbastani;0;0;5;en"), adj);
		// The file's last line must be the last Zor line, which places the adjectives at the end
		// of the file.
		assertEquals(lines.get(lines.size() - 1), mine.get(mine.size() - 1));

		// true writes the gzipped file, the one GeocodeMatcher (C1) reads from WebContent/
		run = ChildJvm.run(dir, HOST, ExportGeonames.class.getName(), "true");
		GZIPInputStream gz = new GZIPInputStream(new FileInputStream(new File(dir, "WebContent/geonames.txt.gz")));
		// The header line is left out of the comparison; every later line of the gzipped file must
		// equal the plain one.
		assertEquals(lines.subList(1, lines.size()), Arrays.asList(ChildJvm.read(gz).split("\n")).subList(1, lines.size()));
		ChildJvm.write(dir, "in/a.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\">"
				+ "<channel><title>t</title><item><title>Storm hits Zorbaville</title><description>Police in Zorbaville"
				+ " said the coast was hit.</description><guid>g1</guid><pubDate>Mon, 06 Jan 2014 09:00:00 +0100</pubDate>"
				+ "</item></channel></rss>");
		// GeocodeMatcher then loads the freshly exported gzipped gazetteer from the working
		// directory. That is why Zorbaville resolves to the inserted id and coordinates, with a
		// name chain built from the exported rows.
		run = ChildJvm.run(dir, GeocodeMatcher.class.getName(), "in");
		String rest = new String(Files.readAllBytes(new File(dir, "in/a.xml_rest").toPath()), "UTF-8");
		assertTrue(run.out + rest, rest.contains("id=\"16843773\" lat=\"10.5\" lon=\"20.5\"")
				&& rest.contains("<name>Zorbaville:-:-:Zorbastan</name>"));
	}

	@Test
	public void makeTheStatsStoresTheWordsAroundEachPlaceOfEnglishStories() throws Exception {
		File dir = Files.createTempDirectory("stats").toFile();
		// "Storm \u2014 hits" counts the dash as a word, the stats text drops it: 3, 6 are re-anchored to 2, 5
		String item = "<item><title>Storm \u2014 hits Zorbaville</title><description>Police in Zorbaville, said the coast."
				+ "</description><guid>h6-story-%s</guid><emm:georss name=\"Zorbaville\" wordpos=\"3,6\">Zorbaville</emm:georss></item>";
		String rss = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\"><channel>%s</channel></rss>";
		// The same story is written under an en folder and under an it folder. Only rows for the
		// en copy are expected, so the it copy must yield nothing.
		ChildJvm.write(dir, "Q:\\Stories\\/x\\en\\/a.story.xml", String.format(rss, String.format(item, "en")));
		ChildJvm.write(dir, "Q:\\Stories\\/x\\it\\/a.story.xml", String.format(rss, String.format(item, "it")));
		ChildJvm run = ChildJvm.run(dir, HOST, MakeTheStats.class.getName());
		List<String> rows = new ArrayList<String>();
		Connection c = db("geonmaesupdate");
		ResultSet rs = c.createStatement().executeQuery("SELECT ngram, before, guid FROM geostats WHERE guid LIKE 'h6-story%'");
		while (rs.next())
			rows.add(rs.getString(1) + (rs.getBoolean(2) ? " <" : " >") + " " + rs.getString(3));
		c.close();
		Collections.sort(rows);
		// Words after the title's place run on into the description, which is why Police and
		// Police in appear as following words. The comma after Zorbaville is dropped, leaving said
		// and said the.
		assertEquals(run.out, Arrays.asList("Police > h6-story-en", "Police in < h6-story-en", "Police in > h6-story-en",
				"Storm hits < h6-story-en", "hits < h6-story-en", "in < h6-story-en", "said > h6-story-en",
				"said the > h6-story-en"), rows);
	}

	@Test
	public void guessPositionTriesOffsetsZeroThenPlusMinusUpToThree() throws Exception {
		// guessPosition is private, so it is called by reflection. The cases show how it searches.
		// It returns the given index when the name is at that word; otherwise it tries +1, -1, +2,
		// -2, +3, -3 in turn. It returns -1 when nothing within three words matches, for example 4
		// - 4 = 0, or when only the case differs.
		Method m = MakeTheStats.class.getDeclaredMethod("guessPosition", int.class, String.class, String.class);
		m.setAccessible(true);
		MakeTheStats s = new MakeTheStats();
		String t = "Rome x Rome y z w Rome";
		assertEquals(2, m.invoke(s, 2, t, "Rome"));
		assertEquals(2, m.invoke(s, 1, t, "Rome")); // +1 before -1
		assertEquals(6, m.invoke(s, 4, t, "Rome")); // +2 before -2
		assertEquals(0, m.invoke(s, 3, "Rome a b c", "Rome"));
		assertEquals(-1, m.invoke(s, 4, "Rome a b c d", "Rome"));
		assertEquals(-1, m.invoke(s, 2, t, "rome"));
	}

	@Test
	public void deleteExceptionRemovesTheRowOfTheOidGetExceptionsNewGives() throws Exception {
		sql("GAUL", "INSERT INTO exceptions(name, lang, comment) VALUES ('Zorbaxe','en','an axe')");
		Connection c = db("GAUL");
		try {
			String[] e = null;
			// With true, getExceptionsNew adds the row's oid as a fourth field, and that oid is
			// what deleteException takes. Without the flag each row has three fields, as the loop
			// below checks.
			for (String[] x : ExportGeonames.getExceptionsNew(c, true))
				if (x[0].equals("Zorbaxe"))
					e = x;
			assertEquals(Arrays.asList("Zorbaxe", "en", "an axe"), Arrays.asList(e).subList(0, 3));
			assertEquals(1, ExportGeonames.deleteException(Long.parseLong(e[3]), c));
			for (String[] x : ExportGeonames.getExceptionsNew(c))
				assertFalse(x[0].equals("Zorbaxe") || x.length != 3);
			// A second delete with the same oid finds no row and returns 0.
			assertEquals(0, ExportGeonames.deleteException(Long.parseLong(e[3]), c));
		} finally {
			c.close();
		}
	}
}
