/*
 * Checks how geocoded items changed between tagging rounds, reading every .xml file in testDir
 * with a DOM parser. All the work happens in the constructor: each file's /clusters/cluster/item
 * nodes are passed to processItem. processItem groups the item's emm:georss and emm:newgeoN
 * children by element name and compares the newest group with the one before it by id. It files
 * the item's guid into the shared badOnes, goodOnes, empty and corrected sets. The guids of each
 * file go into files under the file name.
 */
package it.jrc.geocoder.test;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathConstants;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewGeoChecker {

	/**
	 * Used only to log files that fail to parse or process.
	 */
	Logger logger = Logger.getLogger(NewGeoChecker.class.getName());

	/**
	 * Maps a file name to the guids of its items, in document order; a file with no items gets no
	 * entry.
	 */
	HashMap<String, ArrayList<String>> files;
	/**
	 * badOnes, goodOnes, empty and corrected all hold item guids and are filled by processItem
	 * across every file; one guid can be in several of them.
	 */
	HashSet<String> badOnes;
	HashSet<String> goodOnes;
	HashSet<String> empty;
	HashSet<String> corrected;
	
	/**
	 * Relative to the working directory; it is the same path SingleItemTester writes its annotated
	 * cluster files to, so this checker reads that output.
	 */
	public static  String testDir = "test/rsses3";
	
	public NewGeoChecker() {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = null;
        try {
			// External entities and external DTDs are turned off, so parsing reads only the file
			// itself.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			builder = factory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
        ArrayList<String> guids = null;

        files = new HashMap<String, ArrayList<String>>();
        
        badOnes = new HashSet<String>();
        goodOnes = new HashSet<String>();
		empty = new HashSet<String>();
		corrected = new HashSet<String>();
      
        for (File file : new File(testDir).listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.getName().endsWith(".xml");
			}	
		})) {
	        System.out.println("running on : " + file);
	        Document doc;
			try {
				doc = builder.parse(file);
				NodeList list = (NodeList) SteUtils.fastXpath("/clusters/cluster/item", doc, XPathConstants.NODESET);
				// A fresh list for each file, so guids of different files never mix in files.
				guids = new ArrayList<String>();
				for (int i = 0; i < list.getLength(); i++) {
					processItem(list.item(i), guids);
				}
				if (guids.size() > 0 ) {
					files.put(file.getName(), guids);
				}
			} catch (Exception e) {
				e.printStackTrace();
				logger.error("Problem reading file : " + file, e);
			}
        }
    	
	}

	/**
	 * Always returns false, and the constructor ignores the result; the effect is in the shared
	 * sets and the guids list.
	 */
	private boolean processItem(Node item, ArrayList<String> guids) {
		NodeList list = item.getChildNodes();
		
		ArrayList<Node> oldgeos = new ArrayList<Node>();
		ArrayList<Node> newgeos = new ArrayList<Node>();
		String guid = null;
		
		// Keys are element names, shorter first and then in string order, for example "emm:georss"
		// before "emm:newgeo" before "emm:newgeo2" before "emm:newgeo10". The last two keys are
		// taken as old and new below.
		TreeMap<String, ArrayList<Node>> allgeos = new TreeMap<String, ArrayList<Node>>(new Comparator<String>() {
			public int compare(String a, String b) {
				return a.length() != b.length() ? a.length() - b.length() : a.compareTo(b);
			}
		});
		
		// guid holds the last guid child seen so far, so an emm:debug child records the guid that
		// came before it in the item.
		for (int i = 0; i < list.getLength() ; i++) {
			Node node = list.item(i);
			
			String nodeName = node.getNodeName();
			if (nodeName.equals("guid")) {
				guid = node.getTextContent();
			} else if (nodeName.equals("emm:georss") || nodeName.matches("emm:newgeo[0-9]*")) {
				addToAll(node, allgeos, nodeName);
			} if (nodeName.equals("emm:debug")) {
				if (node.getTextContent().equalsIgnoreCase("ok")) {
					corrected.add(guid);
				} 
			} 
		}
		
		// With keys emm:georss, emm:newgeo and emm:newgeo1, old is the emm:newgeo group and new is
		// the emm:newgeo1 group.
		if (allgeos.size() >= 2) {
			String[] keys = allgeos.keySet().toArray(new String[allgeos.size()]);
			
			oldgeos = allgeos.get(keys[keys.length  -2]);
			newgeos =	allgeos.get(keys[keys.length  -1]);
		} else if (allgeos.size() == 1) {
			newgeos = allgeos.values().iterator().next();
		}
		
		// An empty newest group also lands in goodOnes, because different returns false when
		// newgeos has no nodes.
		if (newgeos.size() == 0) {
			empty.add(guid);
		}
		
		if (different(oldgeos, newgeos)) {
			badOnes.add(guid);
		} else {
			goodOnes.add(guid);
		}
		
		guids.add(guid);
		
		return false;
	}

	private void addToAll(Node node, TreeMap<String, ArrayList<Node>> allgeos, String nodeName) {
		ArrayList<Node> list = allgeos.get(nodeName);
		if (list == null) {
			list = new ArrayList<Node>();
			allgeos.put(nodeName, list);
		}
		list.add(node);
	}

	/**
	 * Classifies by the emm:debug text ("ok" to goodOnes and stdout, "bad" to badOnes and stderr).
	 * It adds the guid and returns true unless emm:georss and emm:newgeo have equal counts with no
	 * new id.
	 */
	private boolean processItemOld(Node item, ArrayList<String> guids) {
		NodeList list = item.getChildNodes();
		
		ArrayList<Node> oldgeos = new ArrayList<Node>();
		ArrayList<Node> newgeos = new ArrayList<Node>();
		for (int i = 0; i < list.getLength() ; i++) {
			Node node = list.item(i);
			
			if (node.getNodeName().equals("emm:debug") ) {
				
				String guid = "";
				NodeList nodes = item.getChildNodes();
				for (int j = 0; j <nodes .getLength(); j++) {
					Node guidnode = nodes.item(j);
					if (guidnode.getNodeName().equals("guid")) {
						guid = guidnode.getTextContent();
					}
				}
				
				if (node.getTextContent().equalsIgnoreCase("ok")) {
					goodOnes.add(guid);
					System.out.println(guid);
				} else if (node.getTextContent().equalsIgnoreCase("bad")) {
					System.err.println(guid);
					badOnes.add(guid);
				}
			} else if (node.getNodeName().equals("emm:newgeo")) {
				newgeos.add(node);
			} else if (node.getNodeName().equals("emm:georss")) {
				oldgeos.add(node);
			}
			
		}
		
		// When the counts differ, the id check is skipped and the item is treated as changed.
		if (oldgeos.size() == newgeos.size()) {
			if (different(oldgeos, newgeos)) {
				
			} else {
				return false;
			}
		}
		
		
		NodeList nodes = item.getChildNodes();
		String guid = "";
		for (int j = 0; j <nodes .getLength(); j++) {
			Node guidnode = nodes.item(j);
			if (guidnode.getNodeName().equals("guid")) {
				guid = guidnode.getTextContent();
			}
		}
		guids.add(guid);
			
		return true;
	}

	/**
	 * Only ids added in newgeos count: old {1,2} against new {1} gives false, and old {1} against
	 * new {1,3} gives true. Every node needs an id attribute.
	 */
	private boolean different(ArrayList<Node> oldgeos, ArrayList<Node> newgeos) {
		if (oldgeos == null && newgeos == null) {
			return false;
		} else if (oldgeos == null || newgeos == null) {
			return true;
		}
		
		for (Node newnode : newgeos) {
			boolean found = false;
			for (Node oldnode : oldgeos) {
				String newid = newnode.getAttributes().getNamedItem("id").getTextContent();
				String oldid = oldnode.getAttributes().getNamedItem("id").getTextContent();
				if (newid.equals(oldid)) {
					found = true;
					break;
				} 
			}
			if (!found) {
				return true;
			}
		}
		return false;
	}

	public static void main(String[] args) {
		new NewGeoChecker();
		
	}

}
