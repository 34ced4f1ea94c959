/*
 * Checks, on the gazetteer shipped in WebContent, how places sharing the name Manchester are told
 * apart. geoDis runs the shared matcher on an item's title and passes the result straight to
 * GeoDisAmbiguate. osInt and the last test go through the ProcessRSS built by GeocodeMatcher.init.
 * Both paths report each kept place as its name chain and its count attribute, joined by a slash.
 */
package it.jrc.geocoder;

import static org.junit.Assert.assertEquals;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/** Two places of one name told apart by their context, and the top scores ProcessRSS keeps, on the shipped gazetteer. */
public class DisambiguationTest {

	private static final String UK = "Manchester:Greater Manchester:England:United Kingdom";
	private static final String NH = "Manchester:Hillsborough County:New Hampshire:United States";
	private static final String BOLTON = "Bolton:Greater Manchester:England:United Kingdom/1";
	private static ProcessRSS prss;

	@BeforeClass
	public static void init() {
		// prss is built once for the whole class. geoDis reads the static matcher and maps of
		// ProcessRSS and GeocodeMatcher, so it relies on this call having run first.
		prss = new GeocodeMatcher().init(new File("WebContent").getAbsolutePath() + File.separator);
	}

	private static RSSItem item(String title) {
		RSSItem item = new RSSItem();
		item.setTitle(title);
		return item;
	}

	private static List<String> names(Collection<SimpleElement> elems) {
		List<String> ret = new ArrayList<String>();
		for (SimpleElement e : elems)
			ret.add(e.getAttributeValue("name") + "/" + e.getAttributeValue("count"));
		return ret;
	}

	private static List<String> geoDis(String text) {
		return geoDis(item(text));
	}

	private static List<String> geoDis(RSSItem item) {
		String text = item.getTitle();
		GeocodeMatchResult r = new GeocodeMatchResult();
		ProcessRSS.matcher.match(text, r);
		GeoDisAmbiguate dis = new GeoDisAmbiguate("t", GeocodeMatcher.idmap, GeocodeMatcher.isomap, GeocodeMatcher.langmap, 30, 10);
		return names(dis.disAmbiguateResult(r, item, text, 0));
	}

	private static List<String> osInt(String text) {
		return names(prss.runOnRSSOSIntWay(item(text), false, ProcessRSS.CLASS3, false, false));
	}

	@Test
	public void geoDisAmbiguateTakesTheManchesterOfTheMentionedCountryOrRegion() {
		// A country named next to the name picks the British Manchester. Naming the state and the
		// country right after the name outweighs the Britain earlier in the text.
		assertEquals(Arrays.asList(UK + "/11"), geoDis("Manchester in Britain"));
		assertEquals(Arrays.asList(NH + "/111"), geoDis("Fans from Britain flew to Manchester, New Hampshire, United States"));
	}

	@Test
	public void geoDisAmbiguateWeighsTheSourceCountryWhenTheItemMentionsIt() {
		RSSItem item = item("Manchester fans in the United States and Britain");
		SimpleElement source = new SimpleElement("source");
		// The source element carries an ISO country code. With both countries in the title, GB
		// tips the choice to the British Manchester.
		source.setAttribute("country", "GB");
		item.addElement(source);
		assertEquals(Arrays.asList(UK + "/21"), geoDis(item));
	}

	@Test
	public void osIntGeoDisTakesTheManchesterWithMoreNamesAroundIt() {
		// With no country named, a nearby place in the same region, Bolton, decides the choice.
		// The named state is reported as a place of its own.
		assertEquals(Arrays.asList(UK + "/1", BOLTON), osInt("Manchester and Bolton"));
		assertEquals(Arrays.asList(NH + "/1", "New Hampshire:United States/1"), osInt("Manchester, New Hampshire"));
	}

	@Test
	public void osIntGeoDisReadsAnItemInALanguageTheLanguageFileLacksAsEnglish() throws Exception {
		// The item's language is missing from the language file, so it is read as English and
		// gives the same result as the plain title in the test above.
		RSSItem item = new RSSParser().parse(new StringReader("<rss><channel><item><title>Manchester and Bolton</title>"
				+ "<iso:language>pt</iso:language></item></channel></rss>")).getItems().get(0);
		assertEquals(Arrays.asList(UK + "/1", BOLTON), names(prss.runOnRSSOSIntWay(item, false, ProcessRSS.CLASS3, false, false)));
	}

	@Test
	public void processRSSKeepsTheTopScoresAtLevelZeroAndWhatFollowsTheMaximumAbove() {
		String text = "Manchester and Bolton in Britain";
		// At level 0 only the top-scoring place is kept. At COUNTRIES the places following it are
		// kept as well, here Bolton.
		assertEquals(Arrays.asList(UK + "/11"), names(prss.runOnRSSItem(item(text), false, 0, false)));
		assertEquals(Arrays.asList(UK + "/11", BOLTON), names(prss.runOnRSSItem(item(text), false, ProcessRSS.COUNTRIES, false)));
	}
}
