/*
 * Loads the geocoder from WebContent/ and parses test/bbc_known.xml as RSS. It runs each item
 * through the shared ProcessRSS with CLASS4 and the withoutTitle flag set. For four known guids it
 * then compares the item's emm:georss values with a list of expected place names and prints the
 * differences.
 */
package it.jrc.geocoder.test;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

public class OsIntyTester {

	/**
	 * Set by the constructor and used by process.
	 */
	static ProcessRSS prss;

	public static void main(String[] args) {

		new OsIntyTester();


	}

	public OsIntyTester() {
		try {
			String fullpath = "WebContent/";
			GeocodeMatcher m = new GeocodeMatcher();
			System.out.println(fullpath);
			prss = m.init(fullpath, null);

			InputStreamReader reader = new InputStreamReader(new FileInputStream("test/bbc_known.xml"), "utf-8");
			RSSParser parser = new RSSParser();
			RSS rss;
			try {
				rss = parser.parse(reader);
			} finally {
				// Closed in finally, so the file is released even if parsing throws.
				reader.close();
			}

			for( RSSItem item : rss.getItems()) {
				process(item, true);
			}

			
			checkForSuccessNames(rss.getItems(), "bbc-a402d6aee1ef3d9c4fb9c8cc5ab2325e", new String[]{"Sunderland","Manchester", "Barrow", "Bolton"});
			checkForSuccessNames(rss.getItems(), "bbc-e770e1957c797255f258b9b52ea6c7fd", new String[]{"Gloucester","Halifax", "Cheltenham", "Gloucestershire", "Bristol", "Cardiff", "Monmouth"});
			checkForSuccessNames(rss.getItems(), "bbc-331208436a753254f53ccd1a4011ef03", new String[]{"Dundee","Tayside"});
			checkForSuccessNames(rss.getItems(), "bbc-864aae4c91be224dea9775b0252127b0", new String[]{"Britain", "Flint"});
			
			

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copied into an ArrayList because Arrays.asList has a fixed size and remove on it would
	 * throw. Each georss value removes one matching expected name; a value with nothing left to
	 * remove is printed as extra, so a duplicated name is reported on its second occurrence. Names
	 * still in the list are printed as not found.
	 */
	private void checkForSuccessNames(Vector<RSSItem> items,
			String guid, String[] names) {
		List<String> list = new ArrayList<String>(Arrays.asList(names));

		for (RSSItem item : items) {
			if (item.getGuid().equals(guid)) {
				if (item.getGuid().equals("bbc-864aae4c91be224dea9775b0252127b0")) {
					System.out.println(item.getText());
				}
				ArrayList<SimpleElement> elements = item.getElements("emm:georss");
				System.out.println("guid : " + guid + "  " + elements.size());
				for (SimpleElement elem : elements) {
					String name = elem.getValue();
					if (!list.remove(name)) {
						System.out.println("\tFound also value : " + name);
					} 
				}
				if (list.size() > 0) {
					System.out.println("\tCould not find " + list);
				}
			}
		} 
	}

	/**
	 * True when any element's id attribute equals string; each element must carry an id attribute.
	 */
	private boolean isPresent(String string,
			ArrayList<SimpleElement> elements) {
		for (SimpleElement simpleElement : elements) {
			SimpleAttribute attribute = simpleElement.getAttribute("id");
			if (attribute.value.equals(string)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the same item it was given; any change is whatever runOnRSSItem makes to it.
	 */
	public RSSItem process(RSSItem inputItem, boolean withoutTitle) {


		prss.runOnRSSItem(inputItem,  withoutTitle, ProcessRSS.CLASS4);

		return inputItem;
	}

}
