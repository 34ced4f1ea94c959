/*
 * Geocodes a fixed news sentence with the matcher loaded from test/, printing each matched place
 * with its class and writing them as KML to outGeores.kml. check reads a geonames dump, gzipped
 * when the name ends in gz, after loading language ranks. It keeps one resource per gid in idmap,
 * groups encoded resources by name in entries, then prints counts and details for fixed ids.
 * checkResource tallies resources with a class below -1 by kind, into the counters that check
 * prints.
 */
package it.jrc.geocoder.test;

import it.jrc.geocoder.GeocodeMatchResult;
import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.geocoder.kml.ItemToKml;
import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * <pre>
 * ************************************************* 
 *   Checks the geoname file to calculate the problematic guys!
 * ************************************************* 
 * </pre>
 */
public class GeonamesChecker {
	private static final boolean DEBUG = true;

	Logger logger = Logger.getLogger(GeonamesChecker.class.getName());
	String filename = "WebContent/geonames.txt.gz";
	String langfile = "WebContent/iso-languagecodes.txt";

	public static void main(String[] args) {
		try {
		new GeonamesChecker().checkMatching();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void checkMatching() throws IOException {

		String fullpath = "test/";
		GeocodeMatcher m = new GeocodeMatcher();
		 m.init(fullpath, null);
		 GeocodeMatchResult result = new GeocodeMatchResult();
		ProcessRSS.matcher.match("MEDFORD, New York (AP)  A 33-year-old man described by neighbors as polite and friendly was arrested Wednesday in connection with the deaths of four people who were shot at a New York pharmacy during a robbery for painkillers. Peter Hollis, whose marriage proposal a few years ago to his....", result);

		String out = ItemToKml.resourcesToKml(result.getAllPlaces(), GeocodeMatcher.idmap);
		for (GeoResource res : result.getAllPlaces()) {
			System.out.println("---> " +res.getCleanName() + " " + res.cls);
		}
		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream("outGeores.kml"), "utf-8");
		w.write(out);
		w.close();
		System.out.println("Done!!");
	}

	public void compareFiles(String newOne, String oldOne) {
	}

	private void check() throws IOException {
		BufferedReader reader = getReader(filename);
		try {

		initLanguages(langfile);

		HashMap<Long, GeoResource> idmap = new HashMap<Long, GeoResource>();
		HashMap<String, StringBuilder> entries = new HashMap<String, StringBuilder>();

		long problems = 0;
		long lc = 0;

		while (reader.ready()) {
			String line = reader.readLine();
			lc++;
			try {
				// GeoResource parses the line using ";" and langmap, so initLanguages must already
				// have run; a parse failure lands in the catch below.
				GeoResource gr = new GeoResource(line, ";", langmap);

				if (gr.name != null && !gr.name.equals("")) {

					if (gr.gid == 38683895)
						System.out.println("GRRRRR  " + gr);

					// idmap only ever stores resources with cls <= 0. A new gid is stored, an
					// existing one is replaced only when hasABetterLanguage says so, and a
					// resource with cls > 0 is never stored.
					if (gr.cls > 0 || idmap.containsKey(gr.gid)) {
						if (gr.cls <= 0) {
							GeoResource f = idmap.get(gr.gid);
							if (f != null) {
								if (gr.hasABetterLanguage(f))
									idmap.put(gr.gid, gr);
							}

						}
					} else {
						idmap.put(gr.gid, gr);
					}

					String hexres = gr.toHexString();

					// Each entry holds a count in its first char followed by the hex strings; a
					// name seen three times has char 3 and then three encodings.
					if (entries.containsKey(gr.name)) {

						StringBuilder oldString = entries.get(gr.name);

						// the first char counts the resources sharing this name
						int len = oldString.charAt(0);
						len++;
						oldString.setCharAt(0, (char) len);
						oldString.append(hexres);

					} else {
						StringBuilder sb = new StringBuilder();
						sb.append((char) 1);
						sb.append(hexres);

						entries.put(gr.name, sb);

					}
				}

				// Runs for every line that parses, even one without a name, and replaces this
				// key's value with an empty builder each time.
				entries.put("@l']", new StringBuilder(3));

			} catch (Exception e) {
				logger.error("Skipping Line:" + lc + " line was:" + line + " error was :"
						+ e.getClass().getCanonicalName() + ":" + e.getMessage());
				problems++;
				continue;
			}
		}

		System.err.println(idmap.size());
		System.out.println();

		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(1L, 15, idmap) );             
		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(17705196L, 15, idmap) );   
		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(18432628L, 15, idmap) );      
		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(84214861L, 15, idmap) );       
		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(17244207L, 15, idmap) );        
		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(50409607L, 15, idmap) );      
		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(33626330L, 15, idmap) );       
		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(16846035L, 15, idmap) );    
		System.err.println("----->" +GeocodeMatcher.getCompleteInfo(17369601L, 15, idmap) ); 
		System.out.println();

		System.err.println("----->" +entries.get(38683895L));

		System.out.println("read : " + lc);
		System.out.println(" Countries " + countries + " regions " + regions + " provincies " + provincies);
		} finally {
			reader.close();
		}
	}

	long menodizero = 0;
	long countries = 0;
	long regions = 0;
	long provincies = 0;

	private boolean checkResource(GeoResource gr) {
		// Only class values below -1 are counted. The first GeoUtils test that matches decides the
		// kind, so a gid that is both a country and a region counts as a country. Returns false
		// for those resources and true for the rest.
		if (gr.cls < -1) {
			menodizero++;
			if (GeoUtils.isCountry(gr.gid)) {
				System.out.println("	Country");
				countries++;
			} else if (GeoUtils.isRegion(gr.gid)) {
				System.out.println("	Region");
				regions++;
			} else if (GeoUtils.isProvince(gr.gid)) {
				provincies++;
				System.out.println("	Province");
			} else {
				System.out.println("	Place");
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Prints on stderr whether the file exists, then chooses GZIP decoding by the gz suffix; both
	 * paths read UTF-8.
	 */
	private BufferedReader getReader(String filename) throws IOException {
		System.err.println(new File(filename).exists());
		if (filename.endsWith("gz"))
			return new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(filename)), "utf-8"));
		else
			return new BufferedReader(new InputStreamReader(new FileInputStream(filename), "utf-8"));

	}

	private HashMap<String, Integer> langmap = new HashMap<String, Integer>();

	/**
	 * Maps language codes to ranks in file order. After the header, each tab-separated line uses
	 * column 2, or column 1 when column 2 is empty, and receives the next number starting at 1; a
	 * repeated code keeps its later rank. Three fixed codes are then added with negative values.
	 */
	private void initLanguages(String filename) {
		int count = 1;
		try {
			logger.info("Init languages from: " + filename);
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "utf-8"));

			try {
				String line = br.readLine(); //Skip Header
				line = br.readLine();
				langmap = new HashMap<String, Integer>(7000);
				while (line != null) {
					String[] strings = line.split("\t");
					String id = strings[2];
					if (id == null || id.length() == 0)
						id = strings[1];
					if (id != null && id.length() > 0) {
						langmap.put(id, count);
						count++;
					}
					line = br.readLine();
				}
				langmap.put("Eu",-1);
				langmap.put("PP",-3);
				langmap.put("Xl",-2);
			} finally {
				br.close();
			}
		} catch (Exception e) {
			// Any error, including a line with fewer than three fields, ends loading. langmap
			// keeps the codes read so far, and the three fixed codes are not added.
			logger.info("Init Languages error:", e);
		}
		logger.info("Init found langauge count:" + langmap.size());
	}
}
