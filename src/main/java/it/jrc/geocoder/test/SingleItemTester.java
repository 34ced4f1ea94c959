/*
 * Runs the geocoder over cluster files made of RTN items and implements SingleItemTesterInt. Both
 * init methods build the static prss from WebContent, and it must be set before either runOnFile
 * is called. runOnFile(file, guid) geocodes one item and returns its text with each match wrapped
 * in bold tags. runOnFile(file) geocodes every item and writes the clusters to outDir. It adds the
 * results as emm:newgeo elements, or, for items marked with emm:debug, as the next numbered
 * emm:newgeoN generation.
 */
package it.jrc.geocoder.test;

import it.jrc.geocoder.GeocodeMatchResult;
import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.geoutils.GeoResource;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;
import it.jrc.rtn.RTNClusterInfo;
import it.jrc.rtn.RTNClusterInfoParser;
import it.jrc.rtn.RTNItem;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeMap;

public class SingleItemTester implements SingleItemTesterInt{

	/**
	 * Shared by all instances and set only by init.
	 */
	public static ProcessRSS prss;

	public static void main(String[] args) {

		if (!outDir.exists()) {
			// mkdir creates just the last directory, so test must already exist.
			outDir.mkdir();
		}
		
		SingleItemTester tester = new SingleItemTester();

		tester.init(null);

		try {
			// Without arguments a fixed directory is scanned. Otherwise args[0] is a cluster file
			// and args[1] the guid of one item in it.
			if (args.length == 0) {
				args = new String[]{"test/rsses2/" };
				for (String dir : args ) {
					for (File file : new File(dir).listFiles(new FileFilter() {

						@Override
						public boolean accept(File pathname) {
							boolean ret = pathname.getName().endsWith("clustersit6.xml");
							System.out.println(pathname.getName() + "  " + ret);
							return ret;
						}
					})) {
						System.out.println("Running on : " + file);
						try {
							tester.runOnFile(file);
						} catch (Exception e) {
							System.err.println("Problem reading file : " + file);
							e.printStackTrace();
						}
					}
				}
			} else {
				System.out.println("Running on " + args[0]  + "  " + args[1]);
				tester.runOnFile(new File(args[0]), args[1]);
			} 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File outDir = new File("test/rsses3");

	/**
	 * Searches all clusters for the first item with this guid, geocodes it with CAPITALS and its
	 * full text, and returns the marked text. Returns null if no item has the guid.
	 */
	public String runOnFile(File file, String guid) throws Exception {

		System.err.print("Running on : " + file + "  guid: " + guid );

		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");

		RTNClusterInfoParser rtnparser = new RTNClusterInfoParser();
		RTNClusterInfo[] rtnci;
		try {
			rtnci = rtnparser.parse(reader);
		} finally {
			reader.close();
		}

		ArrayList<SimpleElement> all = new ArrayList<SimpleElement>();
		
		for (RTNClusterInfo rtnInfo : rtnci) {
			rtnInfo.combineItems();
			RTNItem[] items = rtnInfo.getAllItems();
			for (RTNItem item : items) {
				if (item.getGuid().equals(guid)) {
					boolean useText = true;
					ArrayList<SimpleElement>  found = prss.runOnRSSItem(item.getItem(), useText, ProcessRSS.CAPITALS, false);
					all.addAll(found);
					String ret = item.getTitle() + ". " + item.getDescription();
					if (useText) {
						ret += item.getText();
					}
					// Maps each match start to its length, sorted ascending so tags are inserted
					// left to right. charpos and wordlen are parallel comma-separated lists, and a
					// repeated start keeps the later length.
					TreeMap<Integer, Integer> mods = new TreeMap<Integer, Integer>();
					for (SimpleElement elem : all) {
						String charpos = elem.getAttributeValue("charpos");
						String wordlength = elem.getAttributeValue("wordlen");
						String[] poss = charpos.split(",");
						String[] lengths = wordlength.split(",");
						for (int i = 0; i < poss.length; i++) {
							int pos = Integer.parseInt(poss[i]);
							int len = Integer.parseInt(lengths[i]);
							mods.put(pos, len);
						}
					}
					
					// wrap each match in <b></b>; increment counts the 7 characters inserted so far
					int increment = 0;
					for (Integer pos : mods.keySet()) {
						int len = mods.get(pos);
						// With "In Rome today", pos 3 and len 3, chars 3 to 6 ("Rome") are
						// wrapped, giving "In <b>Rome</b> today".
						ret = ret.substring(0,pos+increment) + 
						"<b>" +
							ret.substring(pos+increment, pos+1+len+increment) +
						"</b>" +
						ret.substring(pos+1+len+increment)	;		
						increment += 7;
					}
					
					return ret;
				}
			}			
		}
					
		return null;
	}

	/**
	 * Writes a file of the same name in outDir with a stylesheet line and a clusters root that
	 * carries the first cluster's language. Each cluster is serialized after all its items are
	 * updated.
	 */
	private void runOnFile(File file) throws Exception {
		boolean changed = false;
		
		ArrayList<String> changedGuids = new ArrayList<String>();
		
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8");

		RTNClusterInfoParser rtnparser = new RTNClusterInfoParser();
		RTNClusterInfo[] rtnci;
		try {
			rtnci = rtnparser.parse(reader);
		} finally {
			reader.close();
		}

		OutputStreamWriter writer = null;
		
		
		File newFile = new File(outDir, file.getName());

		writer = new OutputStreamWriter(new FileOutputStream(newFile), "utf-8");
		try {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.write("<?xml-stylesheet type=\"text/xsl\" href=\"../clusters.xsl\"?>");
		// An empty parse result would make rtnci[0] throw before any cluster is written.
		writer.write( "<clusters language=\"" + rtnci[0].getLanguage() + "\" " +
				"xmlns:emm=\"http://emm.jrc.it\" xmlns:iso=\"http://www.iso.org/3166\">");

		
		for (RTNClusterInfo rtnInfo : rtnci) {
			rtnInfo.combineItems();
			RTNItem[] items = rtnInfo.getAllItems();
			for (RTNItem item : items) {
				ArrayList<SimpleElement> found = prss.runOnRSSItem(item.getItem(),  true, ProcessRSS.DEFAULT, false);
				if (!isok(item)) {
					if (found != null) {
						addNewGeo(item, found, "");
					}
					// Stops at the first found id that is not among the item's emm:geo ids, so
					// each item is recorded at most once in changedGuids.
					for (SimpleElement simpleElement : found) {
						String newId = simpleElement.getAttributeValue("id");
						boolean contains = false;
						for (SimpleElement oldone : item.getItem().getElements("emm:geo")) {
							String oldId = oldone.getAttributeValue("id");
							if (newId.equals(oldId)) {
								contains = true;
							}
						}
						if (!contains) {
							changedGuids.add(item.getItem().getGuid());
							changed = true;
							
							break;
						}
					
					}
				} else {
					processOk(item, found);
				}
			}
			rtnInfo.toXML(writer);
			writer.write("\n");
		}

		writer.write("</clusters>");
		} finally {
			writer.close();
		}
	}

	/**
	 * Removes the first emm:debug unless its value is "bad", finds the highest emm:newgeoN and
	 * prints whether found differs from it. found is then added as the next generation: with
	 * emm:newgeo1 present, the new elements are emm:newgeo2, and with only emm:newgeo they are
	 * emm:newgeo1.
	 */
	private void processOk(RTNItem item, ArrayList<SimpleElement> found) {
		// Safe to index because this is reached only when isok found at least one emm:debug
		// element.
		SimpleElement ok = item.getItem().getElements("emm:debug").get(0);
		if (!"bad".equals(ok.getValue())) {
			item.getItem().removeElement(ok);
		}
		
		String max = "emm:newgeo";
		for (SimpleElement all :item.getItem().getElements() ) {
			if (all.getName().startsWith("emm:newgeo")) {
				// The highest name is chosen by its number: a longer name is higher, so emm:newgeo10
				// comes after emm:newgeo9.
				int diff = max.length() != all.getName().length() ? max.length() - all.getName().length() : max.compareTo(all.getName());
				max = diff > 0 ? max : all.getName();
			} 
		}
		
		ArrayList<SimpleElement> lastOnes = item.getItem().getElements(max);
		
		System.out.println(different(found, lastOnes));
		
		max  = max.substring("emm:newgeo".length());
		String number = "1";
		if (max.length() > 0) {
			number = (Integer.parseInt(max) +1) + "";
		} 
		addNewGeo(item, found, number);
		
	}

	/**
	 * True when the sizes differ, or when some found id is missing from lastOnes; found {1,2}
	 * against last {1,3} gives true.
	 */
	private boolean different(ArrayList<SimpleElement> found,
			ArrayList<SimpleElement> lastOnes) {
		
		if (found.size() == lastOnes.size()) {
			for (SimpleElement f : found) {
				if (!contains(f, lastOnes)) {
					return true;
				}
			}
			return false;
		} else {
			return true;
		}
	}

	private boolean contains(SimpleElement f,
			ArrayList<SimpleElement> lastOnes) {
		for (SimpleElement last : lastOnes ) {			
			if (f.getAttributeValue("id").equals(last.getAttributeValue("id"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when the item has any emm:debug element, whatever its text.
	 */
	private boolean isok(RTNItem item) {
		ArrayList<SimpleElement> list = item.getItem().getElements("emm:debug");
		return list != null && list.size() > 0;
	}

	/**
	 * Duplicate ids collapse to the last element with that id, and elements are added in HashMap
	 * order, not match order. Only seven attributes are copied, so charpos and wordlen are
	 * dropped.
	 */
	private static void addNewGeo(RTNItem item, ArrayList<SimpleElement> newones, String number) {
		HashMap<String, SimpleElement> map = new HashMap<String, SimpleElement>();
		for (SimpleElement simpleElement : newones) {
			map.put(simpleElement.getAttributeValue("id"), simpleElement);
		}
		
		for (SimpleElement newElement : map.values()) {
			SimpleElement newone = new SimpleElement("emm:newgeo" + number);
			ArrayList<SimpleAttribute> atts = new ArrayList<SimpleAttribute>();
			atts.add(new SimpleAttribute("name", newElement.getAttributeValue("name")));
			atts.add(new SimpleAttribute("id", newElement.getAttributeValue("id")));
			atts.add(new SimpleAttribute("lat", newElement.getAttributeValue("lat")));
			atts.add(new SimpleAttribute("lon", newElement.getAttributeValue("lon")));
			atts.add(new SimpleAttribute("count", newElement.getAttributeValue("count")));
			atts.add(new SimpleAttribute("wordpos", newElement.getAttributeValue("wordpos")));
			atts.add(new SimpleAttribute("class", newElement.getAttributeValue("class")));
			newone.setAttributes(atts);
			newone.setValue(newElement.getValue());
			item.getItem().addElement(newone);
		}
	}

	@Override
	public void init(MatchWords matcher) {
		File webdir = new File("WebContent");
		String fullpath = webdir.getAbsolutePath() + File.separator;
		GeocodeMatcher m = new GeocodeMatcher();
		prss = m.init(fullpath, matcher);

		
		// Matches one sentence in four capitalisations and prints the places found for each, then
		// the process exits with status -1.
		GeocodeMatchResult result = new GeocodeMatchResult();
		
		ProcessRSS.matcher.match("L'america e' bella", result);
		
		System.out.println(result.getAllPlaces());
		
		result = new GeocodeMatchResult();
		
		ProcessRSS.matcher.match("L'America e' bella", result);
		
		System.out.println(result.getAllPlaces());
		
		result = new GeocodeMatchResult();
		
		ProcessRSS.matcher.match("l'america e' bella ", result);
		
		System.out.println(result.getAllPlaces());
		
		result = new GeocodeMatchResult();
		
		ProcessRSS.matcher.match("l'America e' bella ", result);
		
		System.out.println(result.getAllPlaces());
		
		
		
		System.exit(-1);
		
		
		
	}

	/**
	 * Same setup as the other init, but passes the prebuilt id, ISO and language maps to
	 * GeocodeMatcher.init and does no probing.
	 */
	@Override
	public void init(MatchWords matcher, HashMap<Long, GeoResource> idMap,
			HashMap<String, Long> isoMap, HashMap<String, Integer> langMap) {
		File webdir = new File("WebContent");
		String fullpath = webdir.getAbsolutePath() + File.separator;
		GeocodeMatcher m = new GeocodeMatcher();
		prss = m.init(fullpath, matcher, idMap, isoMap, langMap);
	}

}
