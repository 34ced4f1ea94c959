/*
 * Re-geocodes saved cluster files and story feeds, then scores the new geo elements against the
 * ones already stored in them. testGeoCluster and testGeoRSS strip each item's emm:georss elements
 * and rerun ProcessRSS on it. They then disambiguate the items together and feed each resulting
 * element to a TestResult, which matches it by id against the old elements. main walks one
 * directory and picks a method by file name. It sums every TestResult into a global total and into
 * per-language subtotals with addTo, and writes them to GlobalResult.out. The two flags set in the
 * constructor choose between scoring and annotating, and between plain and XML-like reports.
 */
package it.jrc.geocoder;

import it.jrc.geoutils.GeoUtils;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.rtn.RTNClusterInfo;
import it.jrc.rtn.RTNClusterInfoParser;
import it.jrc.rtn.RTNItem;
import it.jrc.rtn.RTNProcessor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

public class GeoTester {
	
	public static Logger logger = Logger.getLogger("it.jrc.geomatcher.tester");
	/**
	 * When true, testGeoCluster stores the disambiguated geos back into each cluster and writes
	 * the clusters as XML instead of scoring them.
	 */
	private boolean annotatemode = false;
	/**
	 * When true, reports are written with toVerbose (XML-like tags) instead of the plain toString
	 * form.
	 */
	private boolean verbosemode = false;
	
	public GeoTester(boolean ann ,boolean vb){
		annotatemode = ann;
		verbosemode = vb;
	}

	
	public TestResult testGeoCluster(File filename,ProcessRSS prss,File dirout){
		TestResult rval = null;
		try {
			ArrayList<TestResult> reslist = new ArrayList<TestResult>(30);
			BufferedInputStream bi = new BufferedInputStream(new FileInputStream(filename));
			InputStreamReader reader = new InputStreamReader(bi,"UTF-8");
			RTNClusterInfoParser rtnparser = new RTNClusterInfoParser();
			RTNClusterInfo[] rtnci;
			try {
				rtnci = rtnparser.parse(reader);
			} finally {
				reader.close();
			}
			logger.debug("testGeoCluster on " +filename);
			// The summary takes its language from the first cluster, so a file with no clusters
			// throws here; the catch below then returns null.
			rval = new TestResult(filename.toString(),"",rtnci[0].getLanguage());
			for(int i=0; i<rtnci.length;i++){
				System.out.println(rtnci[i].getItems().size());
				System.out.println(rtnci[i].getAllItems().length);
				rtnci[i].combineItems();
				// The TestResult takes the cluster's old geos from getGeo() before any item is
				// re-geocoded.
				TestResult tres = new TestResult(rtnci[i]);
				logger.debug("--> "+ rtnci[i].getAllItems().length);
				for(RTNItem rtnitem : rtnci[i].getItems().values()){
					RSSItem item = rtnitem.getItem();
					// Existing emm:georss elements are removed first so that the rerun's output is
					// not mixed with the old geocoding.
					ArrayList<SimpleElement> itemgeos = item.getElements("emm:georss");
					logger.debug("old has : "+ itemgeos + " geo items"); 
					if(itemgeos !=null){
						for(SimpleElement elem : itemgeos){
							item.removeElement(elem);
						}
					}
					prss.runOnRSSItem(item,false,-1,true);
				}
				ArrayList<RSSItem> list = new ArrayList<RSSItem>();
				for(RTNItem rtnItem : rtnci[i].getAllItems()){
					list.add(rtnItem.getItem());
				}
				
				// The disambiguation covers getAllItems(), while the rerun above loops over
				// getItems().values().
				ArrayList<SimpleElement> newgeos = GeoUtils.disambiguateGeoCluster(list);
				 logger.debug("After disambiguing : "+newgeos.size()); 
				
				// In annotate mode tres is neither scored nor added to reslist, so rval keeps zero
				// counters.
				if(annotatemode)
					rtnci[i].setEmmGeo(newgeos);
				else {
					for(SimpleElement elem : newgeos){
						tres.addNewElement(elem);
					}
					reslist.add(tres);
					tres.addTo(rval);
				}
				
			}
			logger.info("Cluser New Geos");
			// The output name keeps the input name, e.g. cluster7.xml gives cluster7.xml.out.xml
			// inside dirout, which must already exist.
			File fileout = new File(dirout,filename.getName()+".out.xml");
			logger.info("Outputfile : "+ fileout);
						
			if(annotatemode){
				BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(fileout));
				OutputStreamWriter wri = new OutputStreamWriter(bo, "UTF-8");
				RTNProcessor rtnp = new RTNProcessor(rtnci[0].getLanguage());
				rtnp.toXML(rtnci, wri);
				wri.flush();
				wri.close();
			}else {
				BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(fileout));
				OutputStreamWriter wri = new OutputStreamWriter(bo, "UTF-8");
				// The run summary is placed inside an XML comment at the top, followed by one
				// entry per cluster.
				wri.write("<clusters  xmlns:emm=\"http://emm.jrc.it\">");
				wri.write( "<!--");
				rval.toString(wri);
				wri.write("-->");
				for(TestResult tr : reslist){
					if(verbosemode) tr.toVerbose(wri);
					else tr.toString(wri);
				}
				wri.write("</clusters>");
				wri.flush();
				wri.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.error(e);
		}
		return rval;
	}
	
	/**
	 * Geocodes every .xml feed in dir again, or dir itself when it is a file. A file that fails to
	 * parse is logged and skipped, and the others still count.
	 */
	public TestResult testGeoRSS(String outdir,File dir,ProcessRSS prss){
		TestResult rval = null;
		try {
			ArrayList<TestResult> reslist = new ArrayList<TestResult>(30);
			// The language is the name of the grandparent directory, e.g. .../en/stories/20080601
			// gives "en" (for a file, e.g. .../en/stories/x.story.xml, also "en").
			rval = new TestResult(dir.toString(),"",dir.getParentFile().getParentFile().getName());
			File todo[] = dir.isFile() ? new File[] { dir } : dir.listFiles();
			for(int dloop = 0; dloop< todo.length; dloop++){
				// Only .xml files are parsed, but the report below is written even when none
				// matched.
				if(todo[dloop].isFile() && todo[dloop].getName().endsWith(".xml")){
					BufferedInputStream bi = new BufferedInputStream(new FileInputStream(todo[dloop]));
					InputStreamReader reader = new InputStreamReader(bi,"UTF-8");
					try {
						RSSParser rssparser = new RSSParser();

						RSS  rss = rssparser.parse(reader);
						TestResult tres = new TestResult(rss);
						if(rss.getItems()!=null){
							for(RSSItem item : rss.getItems()){
								ArrayList<SimpleElement> itemgeos = item.getElements("emm:georss");
								if(itemgeos !=null){
									for(SimpleElement elem : itemgeos){
										item.removeElement(elem);
									}
								}
								prss.runOnRSSItem(item,false,-1,true);
							}
						}
						
						// Each feed is disambiguated and scored as one unit, one TestResult per
						// file.
						ArrayList<SimpleElement> newgeos = GeoUtils.disambiguateGeoItems(rss.getItems());
						for(SimpleElement elem : newgeos){
							tres.addNewElement(elem);
						}
						reslist.add(tres);
						tres.addTo(rval);
					} catch (Exception e) {
						logger.error(e);
					} finally {
						reader.close();
					}
				}
			}
			logger.info("Cluser New Geos");
			// The path is plain string concatenation, so outdir must end with a separator, as main
			// passes it.
			BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(outdir+dir.getName()+".out"));
			OutputStreamWriter wri = new OutputStreamWriter(bo, "UTF-8");
			// The verbose form wraps the per-file entries in a clusters element. The plain form
			// starts with the summary counters of rval.
			if(verbosemode)
				wri.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<clusters>");
			else
				rval.toString(wri);
			for(TestResult tr : reslist){
				if(verbosemode)
					tr.toVerbose(wri);
				else
					tr.toString(wri);
			}
			if(verbosemode)
				wri.append("\n</clusters>");
			wri.flush();
			wri.close();
		} catch (Exception e) {
			logger.error(e);
		}
		return rval;
	}	

	
	
	/**
	 * Usage: the first argument is the directory to test. Further arguments "a" and "v" switch on
	 * annotate and verbose mode, and the check runs over all arguments, including the first.
	 */
	public static void main(String[] args) throws Exception {
		boolean vb = false;
		boolean an = false;
		for(int i = 0; i< args.length; i++){
			if(args[i].equals("a"))
				an = true;
			if(args[i].equals("v"))
				vb = true;
		}
		GeoTester t = new GeoTester(an,vb);
		
		if(args.length > 0){
			String pathdir = args[0];
			System.out.println("Reading from dir : "+pathdir);
			File dir = new File(pathdir);
			// The matcher's data is loaded from WebContent, resolved against the current working
			// directory.
			File webdir = new File("WebContent");
        	String fullpath = webdir.getAbsolutePath() + File.separator;
        	GeocodeMatcher m = new GeocodeMatcher();
        	ProcessRSS prss = m.init(fullpath,null);
		
		if(args[0].equalsIgnoreCase("testcode")){
		}
		//if the argument is a directory
		if(dir.isDirectory()){
			
		int loop;
		File todo[] = dir.listFiles();
		
		 // testGeoCluster and testGeoRSS write into this out subdirectory and do not create it.
		 new File(dir, "out").mkdir();
		
		logger.info(todo.length+" files need to be processed!");
		HashMap<String, TestResult> rmap = new HashMap<String, TestResult>();
		// TestResult is an inner class, so it is created through an instance of GeoTester with
		// t.new.
		TestResult trglobal = t.new TestResult("Global"," Aggregation of all results","Global");
		//for each file
		for(loop = 0; loop < todo.length; loop++){
			
			if(!todo[loop].isDirectory()){
				// Cluster files are recognised by a name that starts with "cluster" and ends in
				// ".xml". This test comes first, so such a file never reaches the branches below.
				if(todo[loop].isFile() && todo[loop].getName().endsWith(".xml") && todo[loop].getName().startsWith("cluster")) 
				{
					logger.info("Processing file CLUSTER : "+todo[loop]);
					TestResult trTemp = t.testGeoCluster(todo[loop],prss,new File(todo[loop].getParent()+"/out"));
					// null when the file fails to parse or holds no clusters: it adds nothing.
					if(trTemp == null) continue;
					trTemp.addTo(trglobal);
					// The first result seen for a language creates its subtotal, with that
					// result's description. Later ones are added to it.
					TestResult subtotal = rmap.get(trTemp.getLang());
					if(subtotal == null){
						subtotal = t.new TestResult(trTemp.getLang(), trTemp.desc, trTemp.getLang());
						trTemp.addTo(subtotal);
						rmap.put(trTemp.getLang(), subtotal);
					} else trTemp.addTo(subtotal);
					
				}else if (todo[loop].isFile() && todo[loop].getName().endsWith(".rss") || todo[loop].getName().endsWith(".q.xml") ){
					logger.info("Processing file RSS : "+todo[loop]);
					// These feeds are handed to ProcessRSS itself; their results are not counted
					// in the global or language totals.
					prss.testGeoRSS(todo[loop],todo[loop].getName().startsWith("text")); 
				}else if (todo[loop].isFile() && todo[loop].getName().contains("story")){
					logger.info("Processing file STORY : "+todo[loop]);
					// Runs testGeoRSS on the matched file alone, and writes into the out subdirectory,
					// so its report is not taken for a story on the next run.
					TestResult trTemp = t.testGeoRSS(dir.getAbsolutePath()+File.separator+"out"+File.separator,todo[loop].getAbsoluteFile(),prss);
					trTemp.addTo(trglobal);
					TestResult subtotal = rmap.get(trTemp.getLang());
					if(subtotal == null){
						subtotal = t.new TestResult(trTemp.getLang(),trTemp.desc,trTemp.getLang());
						trTemp.addTo(subtotal);
						rmap.put(trTemp.getLang(), subtotal);
					} else trTemp.addTo(subtotal);
				}else {
					logger.debug("Skipping : "+todo[loop]);
				}
			}
			
		}
		
		// The report holds the global total first, then the language subtotals in HashMap order,
		// which is unspecified.
		String filename = dir.getAbsolutePath()+File.separator+"GlobalResult.out";
		logger.debug("Outfile : "+ filename);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(filename));
		OutputStreamWriter w = new OutputStreamWriter(bos,"UTF-8");		
		trglobal.toString(w);
		Iterator<TestResult> iter = rmap.values().iterator();
		while(iter.hasNext()){
			TestResult val = iter.next();
			val.toString(w);
		}
		w.flush();
		w.close();
		}
			
	} else {
		// With no arguments the program stops with exit status -1.
		System.err.println("Please add some parameters");
		System.exit(-1);
	}
	}
	
		
		
		/**
		 * Counters comparing old and new geo elements: count is the number of old elements, and
		 * missed starts there; correct, falsepositive and missed are updated by addNewElement.
		 */
		public class TestResult{
			
			/**
			 * At most one of rtnci and rs is set, depending on the constructor. Both are null for
			 * a total built with the three-string constructor.
			 */
			public RTNClusterInfo rtnci;
			public RSS rs;
			public ArrayList<SimpleElement> oldelements;
			public ArrayList<SimpleElement> newelements;
			String lang = "";
			String title ="";
			String guid ="";
			String desc="";
			/**
			 * Counters: count is the number of old geos, correct the new ones whose id matches an
			 * old one, and missed the old ones not yet matched.
			 */
			int count;
			int correct;
			int falsepositive;
			int missed;
			/**
			 * Number of items in the cluster or feed. addTo does not sum it.
			 */
			int size;
			ArrayList<RSSItem> items;
			
			/**
			 * Creates an empty total or subtotal, with all counters at zero, which other results
			 * are summed into.
			 */
			public TestResult( String t, String d,String l) {
				title = t;
				desc = d;
				lang = l;
			}
			
			public TestResult(RTNClusterInfo ci) {
				rtnci = ci;
				title =ci.getTitle();
				desc = ci.getDescription();
				lang = ci.getLanguage();
				oldelements = rtnci.getGeo();
				if(oldelements == null) oldelements = new ArrayList<SimpleElement>(0);
				// For example, 4 old geos give count 4 and missed 4 before any new element is
				// added.
				count = missed = oldelements.size();
				newelements = new ArrayList<SimpleElement>(oldelements.size());
				
				
				size = ci.getAllItems().length;
				items = new ArrayList<RSSItem>(size);
				for(RTNItem item :ci.getAllItems()){
					items.add(item.getItem());
				}
			}
			
			public TestResult(RSS rss) {
				rs = rss;
				title ="(" +rss.getGuid() +")"+ rss.getTitle();
				desc = rss.getDescription();
				lang = rss.getLanguage();
				oldelements = rss.getElements("emm:georss");
				if(oldelements == null) oldelements = new ArrayList<SimpleElement>(0);
				// Old elements here are the feed-level emm:georss elements, not those of its
				// items.
				count = missed = oldelements.size();
				newelements = new ArrayList<SimpleElement>(oldelements.size());
				
				size = rss.getItems().size();
				items = new ArrayList<RSSItem>(size);
				for(RSSItem item :rss.getItems()){
					items.add(item);
				}
			}
			
			public void addNewElement(SimpleElement elem){
				newelements.add(elem);
				boolean found = false;
				// The new element must carry an id attribute, since equals is called on it.
				String id = elem.getAttributeValue("id");
				// The loop stops at the first old element with the same id. Old elements without
				// an id never match.
				for(Iterator<SimpleElement> iter = oldelements.iterator(); iter.hasNext() && !found;){
					SimpleElement test = iter.next();
					String tstring = test.getAttributeValue("id");
					if(tstring != null && id.equals(tstring)) found = true;
				}
				// An unmatched element adds to falsepositive only when there are no old elements;
				// otherwise it changes no counter. For example, with old ids A and B, adding A
				// gives correct 1 and missed 1, and then adding C changes nothing.
				if(found) correct ++;
				else if(oldelements.size() ==0) falsepositive++;
				missed = oldelements.size() - correct;
			}
			
			public String getLang(){
				return lang;
			}
			
			/**
			 * Adds the four counters into total. Titles, elements and items are not carried over.
			 */
			public void addTo(TestResult total){
				total.count = total.count + count;
				total.correct = total.correct + correct;
				total.falsepositive = total.falsepositive + falsepositive;
				total.missed = total.missed + missed;
			}
			
			public double recall(){
				// Percentage of old geos that were found. For example, correct 3 and missed 1 give
				// 75.0. With both at zero the double division yields NaN.
				return (correct * 100.0) / (correct + missed);
			}
			
			public double precision(){
				// Percentage of counted new geos that matched. For example, correct 3 and
				// falsepositive 1 give 75.0. With both at zero this is NaN.
				return (correct * 100.0) / (correct + falsepositive);
			}
			
			public void toString(Writer wri) throws Exception{
				
				
				// A total or subtotal prints only its counters and percentages.
				if(rtnci ==null && rs == null){
					wri.append("Title: ").append(title).append("\n");
					wri.append("Description: ").append(desc).append("\n");
					wri.append("Percent Precision ").append(Double.toString(precision())).append('\n');
					wri.append("Percent Recall ").append(Double.toString(recall())).append('\n');
					wri.append("Count:").append(Integer.toString(count));
					wri.append(" Found:").append(Integer.toString(correct));
					wri.append(" FalseP:").append(Integer.toString(falsepositive));
					wri.append(" Missed:").append(Integer.toString(missed)).append('\n');
				}else {
					// A fully matched result is printed on one line with the names of its new
					// geos. Any other result lists its old and new geos as XML for comparison.
					if(count == correct && falsepositive == 0 && missed ==0){
						StringBuffer locstring = new StringBuffer();
						for( SimpleElement elem : newelements){
							locstring.append(elem.getAttributeValue("name")).append(",");
						}
						locstring.append("\n");
						wri.append("\nTitle: ").append(title).append("");
						wri.append("  ***** OK ****** ").append(locstring.toString());
						
					} else {
						wri.append("\nTitle: ").append(title).append("\n");
						wri.append("Description: ").append(desc).append("\n");
						wri.append("\tOLD GEOS\n");
						for(SimpleElement elem : oldelements){
							elem.toXML(wri);
							wri.append('\n');
						}
						wri.append("\tNew GEOS\n");
						for(SimpleElement elem : newelements){
							elem.toXML(wri);
							 wri.append('\n');
						}
					}
				}
				// The writer is flushed after each result but is not closed; the caller closes it.
				wri.flush();
			}
					
			public void toVerbose(Writer wri) throws Exception{
				
				
				
				// The same split as toString: totals print counters as tags, while a cluster or
				// feed prints its geos and items.
				if(rtnci ==null && rs == null){
					wri.append("<title>").append(title).append("</title>\n");
					wri.append("\n<guid>").append(guid).append("</guid>\n");
					wri.append("<desc>").append(desc).append("</desc>\n");
					wri.append("<pp>").append(Double.toString(precision())).append("</pp>\n");
					wri.append("<pr>").append(Double.toString(recall())).append("</pr>\n");
					wri.append("<count>").append(Integer.toString(count));
					wri.append("</count><found>").append(Integer.toString(correct));
					wri.append("</found><falsep>").append(Integer.toString(falsepositive));
					wri.append("</falsep><missed>").append(Integer.toString(missed)).append("</missed>\n");
				}else {
					
						wri.append("<cluster>");
						wri.append("\n<title>").append(title).append("</title>\n");
						wri.append("\n<guid>").append(guid).append("</guid>\n");
						wri.append("<desc>").append(desc).append("</desc>\n");
						wri.append("<oldgeos>");
						for(SimpleElement elem : oldelements){
							elem.toXML(wri);
							wri.append('\n');
						}
						wri.append("</oldgeos>");
						wri.append("\t<newgeos>\n");
						for(SimpleElement elem : newelements){
							elem.toXML(wri);
							 wri.append('\n');
						}
						wri.append("</newgeos>\n");
						// Each item is listed with the emm:georss elements it holds when the
						// report is written.
						for( RSSItem item : items){
							wri.append("<guid>").append(item.getGuid()).append("</guid>\n");
							wri.append("<title>").append(item.getTitle()).append("</title>\n");
							wri.append("<desc>").append(item.getDescription()).append("</desc>\n");
							if(item.getElements("emm:georss")!=null)
								for(SimpleElement elem : item.getElements("emm:georss")){
									elem.toXML(wri);
									 wri.append('\n');
							}
						}
						wri.append("</cluster>");
				
				}
			}
			
		
		
		
		}
		
}
