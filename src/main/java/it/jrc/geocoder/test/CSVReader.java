/*
 * Re-runs the geocoder over each row of a CSV of news titles and prints every row followed by the
 * quoted list of place names now found. init must run before reading, because it sets the static
 * prss that each row is processed with.
 */
package it.jrc.geocoder.test;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Reads the CSV file and write back the non matching news
 */

public class CSVReader {

	String fileName = "emm_false_negatives.csv";

	public static void main(String[] args) {
		try {
			new CSVReader().readIt();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void readIt() throws IOException {
		init();

		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "utf-8"));
		try {
			// Get the fixed header
			System.out.println(reader.readLine() + "," + "NEWRESULT");

			while (reader.ready()) {
				String line = reader.readLine();

				RSSItem item = getItem(line);
				ArrayList<SimpleElement> list = prss.runOnRSSOSIntWay(item, false, ProcessRSS.CLASS3, false, false);

				System.out.print(line + ",");
				String newres = GeoSteu.myClosure(list, new Function<SimpleElement> () {
					
					@Override
					public String exec(SimpleElement par) {
						return par.getAttributeValue("name");
					}
				});

				// Turns "[Rome, Paris]" into Rome, Paris wrapped in double quotes, so the list
				// forms one CSV field; an empty list "[]" gives an empty quoted field.
				newres = "\"" + newres.substring(0, newres.length() - 1).substring(1) + "\"";
				System.out.println(newres);

			}
		} finally {
			reader.close();
		}
	}

	private RSSItem getItem(String line) {
		RSSItem ret = new RSSItem();
		// A plain comma split: column 1 becomes the guid and column 2 the title, so a title
		// containing commas is cut at its first comma.
		String[] split = line.split(",");

		ret.setGuid(split[1]);
		ret.setTitle(split[2]);
		return ret;
	}

	public static ProcessRSS prss;

	private void init() {

		File webdir = new File("WebContent");
		String fullpath = webdir.getAbsolutePath() + File.separator;
		GeocodeMatcher m = new GeocodeMatcher();
		 prss = m.init(fullpath, null);
	}

}
