/*
 * Geocodes RSS items: each item's title with its description or text goes through a shared word
 * matcher, a GeoDisAmbiguate narrows the candidate places, and the remaining place elements are
 * attached to the item. As a thread, run pulls cached jobs from the static scheduler, parses each
 * into a feed, geocodes every item through runForRSSMixed and handleItemUpdate, then hands the
 * feed to the static dispatcher. The matcher, scheduler and dispatcher are static, so all
 * instances share whichever the latest constructor set. The runOnRSS and testGeoRSS paths take a
 * disambiguation level instead and select places by count.
 */
package it.jrc.geocoder;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.emmutils.Utils;
import it.jrc.geocoder.test.Function;
import it.jrc.geocoder.test.GeoSteu;
import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ProcessRSS extends Thread {
	/**
	 * Assigned by both constructors, so a new instance replaces the matcher used by every
	 * instance.
	 */
	public static MatchWords matcher;
	protected Logger logger = null;
	protected static Scheduler scheduler;
	protected static Dispatcher dispatcher;
	protected RSSParser rssParser;
	protected String lang = null;
	/**
	 * Volatile so the run loop sees a change made by end from another thread; only the first
	 * constructor sets it true, so an instance built with the second returns from run at once.
	 */
	protected volatile boolean bRunning;
	protected String outPath;
	/**
	 * processed grows once per feed in runOnRSS, fails once per failed job in run; getResetStats
	 * reads and clears both.
	 */
	protected long processed = 0;
	protected long fails = 0;

	/**
	 * Values for disambiguateLevel; the selection code only tells level zero or below from
	 * positive levels, and testGeoRSS uses COUNTRIES.
	 */
	public static int DEFAULT = 0;
	public static int COUNTRIES = 1;
	public static int REGIONS = 2;
	public static int PROVINCES = 3;
	public static int CAPITALS = 4;
	public static int MAJORCITIES = 5;
	public static int CLASS3 = 6;
	public static int CLASS4 = 7;
	public static int CLASS5 = 8;
	public static int CLASS6 = 9;

	protected GeoDisAmbiguate geodis;
	/**
	 * When true, handleItemUpdate also attaches every element from geodis.getFullGeo.
	 */
	public static boolean FULLGEO = false;
	private static final boolean DEBUG = true;
	private static final boolean STEUU_DEBUG = true;
	public static boolean USE_ADJECTIVES = true;

	public ProcessRSS(String name, MatchWords m, Scheduler s, Dispatcher d,
			GeoDisAmbiguate gdis, String language, String path) {
		super(name);
		geodis = gdis;
		logger = Logger.getLogger(this.getClass().getName());
		matcher = m;
		scheduler = s;
		dispatcher = d;
		rssParser = new RSSParser();
		bRunning = true;
		lang = language;
		outPath = path;
	}

	/**
	 * Sets neither scheduler, dispatcher nor bRunning, so this form serves the direct runOnRSS,
	 * runOnRSSItem and test calls rather than run.
	 */
	public ProcessRSS(String name, MatchWords m, GeoDisAmbiguate gdis,
			String language, String path) {
		super(name);
		geodis = gdis;
		logger = Logger.getLogger(name);
		matcher = m;
		rssParser = new RSSParser();
		lang = language;
		outPath = path;
	}

	public void run() {
		while (bRunning) {
			// A null job ends the loop and with it the thread.
			CachedJob job = scheduler.next();
			bRunning = (job != null);
			if (bRunning)
				try {
					long time = System.currentTimeMillis();
					logger.info("Geo on job" + job.getId());
					java.io.Reader reader = job.getReader();
					RSS rss = rssParser.parse(reader);
					String result = runForRSSMixed(rss);
					time = System.currentTimeMillis() - time;
					logger.info("Geo result for job " + job.getId() + " "
							+ result + " in " + (time / 1000) + " secs");
					// The job is deleted only after the feed is dispatched; an exception anywhere
					// before that calls job.fail instead.
					dispatcher.send(rss.getGuid(), rss.toString());
					job.delete();
				} catch (Exception e) {
					logger.error("error processing RSS for " + job.getId(), e);
					fails++;
					job.fail();
				}
		}
	}

	public String runForRSSMixed(RSS rss) {
		Vector<RSSItem> items = rss.getItems();
		logger.info("items to do =" + items.size());
		int found = 0, missed = 0;
		for (int i = 0; i < items.size(); i++) {
			final RSSItem item = items.get(i);
			try {
				final GeocodeMatchResult result = new GeocodeMatchResult();
				// With GeocodeMatcher.USE_FULL_TEXT and a non-null text, the description is
				// replaced by the full text, giving "Flood. Rivers rose..." rather than title plus
				// summary.
				String tomatch = item.getTitle() + ". " + item.getDescription();
				if (GeocodeMatcher.USE_FULL_TEXT) {
					if (item.getText() == null)
						logger.warn("Problem with " + item.getGuid()
								+ " the TEXT is null!!");
					else
						tomatch = item.getTitle() + ". " + item.getText();
				}

				if (STEUU_DEBUG) {
					logger.debug(tomatch);
				}

				matcher.match(tomatch, result);

				// An item with at least one disambiguated place counts as coded; an item that
				// throws is logged and counted in neither total.
				if (handleItemUpdate(result, item, tomatch))
					found++;
				else
					missed++;
			} catch (Exception e) {
				logger.error("Problem processing ITEM " + item.getGuid()
						+ " ....continuing anyway", e);
			}
		}
		return "Items coded=" + found + " uncoded=" + missed;
	}

	/**
	 * Items are coded at the given level through the four-argument runOnRSSItem with alterItem
	 * true, so they are modified in place.
	 */
	public void runOnRSS(RSS rss, boolean useText, int disambiguateLevel) {
		Vector<RSSItem> items = rss.getItems();
		logger.info("items to do =" + items.size());
		for (int i = 0; i < items.size(); i++) {
			RSSItem item = items.get(i);
			runOnRSSItem(item, useText, disambiguateLevel, true);
		}
		processed++;
	}

	/**
	 * Passes useText as false, so the matched string is the title alone unless textOnly makes it
	 * the bare text.
	 */
	public RSSItem runOnRSSItem(RSSItem item, boolean textOnly,
			int disambiguateLevel) {
		runOnRSSOSIntWay(item, false, disambiguateLevel, true, textOnly);
		return item;
	}

	public ArrayList<SimpleElement> runOnRSSOSIntWay(final RSSItem item,
			boolean useText, int disambiguateLevel, boolean alterItem,
			boolean textOnly) {
		logger.debug("running on (" + disambiguateLevel + " " + useText + ")"
				+ item.getTitle() + " : ");
		GeocodeMatchResult result = new GeocodeMatchResult(true);
		String tomatch = item.getTitle();
		if (useText)
			tomatch += ". " + item.getText();
		// textOnly overrides useText: the title is dropped and only the text is matched.
		if (textOnly)
			tomatch = item.getText();
		matcher.match(tomatch, result);
		// A new OsIntGeoDis wraps the shared geodis on each call and yields elements carrying the
		// id and count attributes parsed below.
		OsIntGeoDis myDis = new OsIntGeoDis(geodis);
		ArrayList<SimpleElement> eresult = myDis.disAmbiguateResultOsInt(result,
				item, tomatch, disambiguateLevel);
		ArrayList<SimpleElement> topScores = new ArrayList<SimpleElement>(10);

		int max = 0;
		for (SimpleElement element : eresult) {
			long id = Long.parseLong(element.getAttributeValue("id"));
			int count = Integer.parseInt(element.getAttributeValue("count"));
			if (count > max) {
				max = count;
				topScores.clear();
				topScores.add(element);
			} else {
				if (disambiguateLevel <= 0) {
					if (count == max)
						topScores.add(element);
				} else {
					topScores.add(element);
				}

			}
		}

		// the full disambiguated result is returned, not only the top scores
		topScores = eresult;

		if (STEUU_DEBUG) {
			logger.debug("After disAmbiguateResult : \n"
					+ GeoSteu.myClosure(topScores,
							new Function<SimpleElement>() {
								@Override
								public String exec(SimpleElement se) {
									return se.getAttributeValue("name");
								}
							}).replaceAll(", ", "\n"));

		}
		// With alterItem the returned elements are also attached to the item; otherwise the item
		// is untouched.
		if (alterItem)
			for (SimpleElement element : topScores)
				item.addElement(element);
		return topScores;
	}

	public ArrayList<SimpleElement> runOnRSSItem(final RSSItem item,
			boolean useText, int disambiguateLevel, boolean alterItem) {
		logger.debug("running on (" + disambiguateLevel + " " + useText + ")"
				+ item.getTitle() + " : ");
		final GeocodeMatchResult result = new GeocodeMatchResult(true);
		// When used, the text is appended directly after the description with no separator.
		String tomatch = item.getTitle() + ". " + item.getDescription();
		if (useText)
			if (item.getText() != null)
				tomatch += item.getText();
		matcher.match(tomatch, result);
		logger.debug("Matcher results : "
				+ GeoSteu.myClosure(result.getAllPlaces(), "getCleanName"));
		// Only logs positions of places whose clean name starts with "Afg"; the result is
		// unaffected.
		for (GeoResource resource : result.getAllPlaces()) {
			if (resource.getCleanName().startsWith("Afg")) {

				logger.debug(resource.position);
				logger.debug(resource.wpos);
			}
		}
		ArrayList<SimpleElement> topScores = disAmbiguateResult(result, item,
				tomatch, disambiguateLevel);

		if (STEUU_DEBUG) {
			logger.debug("After disAmbiguateResult : \n"
					+ topScores.toString().replaceAll(", ", "\n"));
		}

		if (alterItem)
			for (SimpleElement element : topScores) {
				item.addElement(element);
			}
		return topScores;
	}

	/**
	 * Returns whether geodis kept at least one element for the item; full-geo and adjective
	 * elements are added according to the static flags but never change the return value.
	 */
	private boolean handleItemUpdate(final GeocodeMatchResult result,
			final RSSItem item, final String tomatch) {
		Vector<SimpleElement> eresult = geodis.disAmbiguateResult(result, item,
				tomatch);
		logger.debug("RESULTSIZE : " + eresult.size());
		boolean found = false;
		for (SimpleElement element : eresult) {
			item.addElement(element);
			logger.info("GeoMatcher found: guid: " + item.getGuid() + " "
					+ element.getAttributeValue("name"));
			found = true;
		}
		logger.debug("FULLGEO size: "
				+ geodis.getFullGeo().toString().replaceAll(", ", ",\n"));

		if (FULLGEO) {
			for (SimpleElement elem : geodis.getFullGeo())
				item.addElement(elem);
		}
		// getAdjectives runs here for the log and again below when USE_ADJECTIVES is set, each
		// time with the id map and the language map entry for the item's language.
		logger.debug("ADJECTIVES size: "
				+ result.getAdjectives(geodis.idmap,
						geodis.langmap.get(item.getLanguage())).toString()
						.replaceAll(", ", ",\n"));

		if (USE_ADJECTIVES) {
			for (SimpleElement adj : result.getAdjectives(geodis.idmap,
					geodis.langmap.get(item.getLanguage())))
				item.addElement(adj);
		}

		if (found)
			logger.info("-");
		return found;
	}

	/**
	 * Keeps the highest-count elements. With counts 3,5,5,2 in that order, level 0 keeps the two
	 * fives, since the first 5 clears the list and the equal 5 joins it; a positive level keeps
	 * 5,5,2, since every element after the latest maximum is added whatever its count.
	 */
	private ArrayList<SimpleElement> disAmbiguateResult(
			GeocodeMatchResult result, RSSItem item, String tomatch, int level) {
		Vector<SimpleElement> eresult = geodis.disAmbiguateResult(result, item,
				tomatch, level);
		ArrayList<SimpleElement> topScores = new ArrayList<SimpleElement>(10);
		// max starts at zero, so at level zero leading elements with count zero are kept until a
		// positive count clears them.
		int max = 0;
		for (SimpleElement element : eresult) {
			long id = Long.parseLong(element.getAttributeValue("id"));
			int count = Integer.parseInt(element.getAttributeValue("count"));
			if (count > max) {
				max = count;
				topScores.clear();
				topScores.add(element);
			} else {
				if (level <= 0) {
					if (count == max)
						topScores.add(element);
				} else {
					topScores.add(element);
				}

			}
		}

		return topScores;
	}

	/**
	 * Interrupting lets a wait inside the loop end, so the cleared flag is checked promptly.
	 */
	public void end() {
		bRunning = false;
		interrupt();
	}

	/**
	 * Index 0 holds processed and index 1 fails; both are zeroed, so each call reports counts
	 * since the previous one.
	 */
	public long[] getResetStats() {
		long[] retval = new long[2];
		retval[0] = processed;
		processed = 0;
		retval[1] = fails;
		fails = 0;
		return retval;
	}

	/**
	 * Matches the resource's clean name alone and returns what the result holds for the same gid.
	 */
	public GeoResource testMatcher(GeoResource res) {
		GeocodeMatchResult result = new GeocodeMatchResult();
		String tomatch = res.getCleanName();
		matcher.match(tomatch, result);
		return result.getPlace(res.gid);
	}

	/**
	 * Geocodes a feed file at COUNTRIES level and writes its named emm:georss elements into two
	 * XML files: name_places for country or region ids, name_rest for the others.
	 */
	public void testGeoRSS(File filename, boolean useText) {
		OutputStreamWriter wri = null;
		OutputStreamWriter wri2 = null;
		try {
			BufferedOutputStream bo = new BufferedOutputStream(
					new FileOutputStream(filename + "_places"));
			wri = new OutputStreamWriter(bo, "UTF-8");

			BufferedOutputStream bo2 = new BufferedOutputStream(
					new FileOutputStream(filename + "_rest"));
			wri2 = new OutputStreamWriter(bo2, "UTF-8");

			BufferedInputStream bi = new BufferedInputStream(
					new FileInputStream(filename));
			InputStreamReader reader = new InputStreamReader(bi, "UTF-8");

			RSS rss;
			try {
				rss = rssParser.parse(reader);
			} finally {
				reader.close();
			}
			Vector<RSSItem> items = rss.getItems();
			int level = COUNTRIES;
			this.runOnRSS(rss, useText, level);

			wri.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items xmlns:emm=\"http://emm.example\">");
			wri2.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<items xmlns:emm=\"http://emm.example\">");

			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			for (int i = 0; i < items.size(); i++) {
				RSSItem item = items.get(i);
				ArrayList<SimpleElement> elems = item.getElements("emm:georss");

				if (elems != null)
					for (SimpleElement e : elems)
						if (e.getAttributeValue("name") != null) {
							long id = 0;
							// If an element throws, the exception is logged and the loop goes on
							// to the next element.
							try {
								id = Long.parseLong(e.getAttributeValue("id"));
								// formatted before anything is written, so an item
								// without a date leaves no partial entry
								String date = sdf.format(item.getDate());
								Writer w = wri;
								if (!GeoUtils.isCountry(id)
										&& !GeoUtils.isRegion(id))
									w = wri2;
								w.append("<item>");
								e.toXML(w);
								w.append("<date>");
								w.append(date)
										.append("</date>\n<name>");
								w.append(e.getAttributeValue("name"))
										.append("</name>\n<lat>");
								w.append(e.getAttributeValue("lat"))
										.append("</lat>\n<lon>");
								w.append(e.getAttributeValue("lon"))
										.append("</lon>\n<id>");
								w.append(e.getAttributeValue("id"))
										.append("</id>\n<guid>");
								w.append(Utils.encodeXML(item.getGuid()))
										.append("</guid><title>");
								w.append(Utils.encodeXML(item.getTitle()))
										.append("</title>\n<description>");
								w.append(
										Utils.encodeXML(item.getDescription()))
										.append("</description>\n</item>");
							} catch (Exception ex) {
								logger.error(ex);
								System.out.println(ex);
							}
						}

			}
			// Both writers are also closed in the finally block, which covers paths where an
			// exception stopped the code before this point.
			wri.append("</items>");
			wri2.append("</items>");
			wri.flush();
			wri.close();
			wri2.flush();
			wri2.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (wri != null)
					wri.close();
				if (wri2 != null)
					wri2.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Reports the constant STEUU_DEBUG flag, which is true.
	 */
	public static boolean debugEnabled() {

		return STEUU_DEBUG;
	}

}
