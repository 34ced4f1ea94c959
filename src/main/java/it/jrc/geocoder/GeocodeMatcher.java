/*
 * Loads a gzipped place-name file, an ISO-code file and a language-code file into static lookup
 * maps and a named MatchWords instance, then serves geotagging of RSS over HTTP.
 * init(ServletConfig) must run first: it creates the Scheduler and Dispatcher, loads the data
 * through initMatcher, then starts nThreads ProcessRSS workers plus one extra ProcessRSS that
 * handles direct POSTs. All of these share the same static maps and matcher, and each gets its own
 * GeoDisAmbiguate. doPost either queues a job by id for the scheduler or parses the posted RSS and
 * writes it back annotated. The init(String...) overloads build a ProcessRSS outside a container,
 * loading the data or reusing data already loaded.
 */
package it.jrc.geocoder;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.matcher.MatchResult;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;
import it.jrc.scheduler.CachedJob;
import it.jrc.scheduler.Scheduler;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class GeocodeMatcher extends HttpServlet {

	private static Logger logger = Logger.getLogger("it.jrc.geocodematcher");
	private static SimpleDateFormat today = new SimpleDateFormat("dd-MM-yyyy");
	private MatchWords matchWords;

	private ProcessRSS prss;
	private RSSParser rssparser = new RSSParser();
	private static Dispatcher dispatcher;
	private static Scheduler scheduler;
	private String jobQ = null;
	private ArrayList<ProcessRSS> threadPool;
	private int nThreads = 4;
	public static boolean USE_FULL_TEXT = false;
	
	/**
	 * Keyed by gid and filled only from records with cls <= 0. When a gid repeats, the stored
	 * record is replaced only if the new one hasABetterLanguage.
	 */
	public static HashMap<Long, GeoResource> idmap = new HashMap<Long, GeoResource>(41500, 0.9f); //id map
	/**
	 * Holds names from records with cls 1 to 3, with '+' turned into spaces. Per gid it keeps the
	 * name whose lowest language number is smallest.
	 */
	public static HashMap<Long, String> defPlacename = new HashMap<Long, String>(249600, 0.9f); //descriptive names map
	public static HashMap<String, Long> isomap = new HashMap<String, Long>(300); //iso map
	/**
	 * initLanguages swaps in a new map, so anything that copied this reference before that call
	 * still sees the old one.
	 */
	public static HashMap<String, Integer> langmap = new HashMap<String, Integer>(300); //language map

	/**
	 * Reads the geo file line by line, skipping lines that start with "//". Any line that throws
	 * while being parsed or stored is counted in problems and skipped. Every named record is also
	 * added to entries, keyed by name; each value holds a record count in char 0 followed by the
	 * concatenated hex form of each record with that name. entries is handed to matchWords only if
	 * that named instance is not yet initialized.
	 */
	private void initMatcher(String geoFileName, String isoFileName,String langFileName, String matcherName) {
		long initTime = System.currentTimeMillis();
		matchWords = MatchWords.getInstance(matcherName == null? "geocodeMatcher":matcherName);
		logger.info("Initializing GeoMatcher version " + VERSION);
		Hashtable<String, StringBuilder> entries = new Hashtable<String, StringBuilder>();
		// GeoResource parsing below looks up language codes in langmap, so the languages must be
		// loaded before the geo file.
		initLanguages(langFileName);
		logger.info("found " + langmap.size() + " Language Entries ");
		String line = null;
		long lc = 0;
		BufferedReader br = null;
		try {

			File file = new File(geoFileName);
			logger.info("Geonames file created : "+new SimpleDateFormat("dd/MM/yyyy").format(new Date(file.lastModified())));
			GZIPInputStream zis = new GZIPInputStream(new FileInputStream(geoFileName));
			br = new BufferedReader(new InputStreamReader(zis, "utf-8"));
			line = br.readLine();
			HashMap<Long, Integer> defPlacenameLang = new HashMap<Long, Integer>();
			long problems = 0;
			while (line != null) {
				lc++;
				if (!line.startsWith("//")) {
					try {
						GeoResource gr = new GeoResource(line,";",langmap);
						if(gr.name != null && !gr.name.equals("")) {
								if(gr.gid>0) {
								// cls <= 0 feeds idmap, and cls 1 to 3 feeds defPlacename. Records
								// with a higher cls, or with gid <= 0, reach only the name index.
								if(gr.cls<=0) {
									if (!idmap.containsKey(gr.gid)) {
										idmap.put(gr.gid, gr);
									} else {
										GeoResource f = idmap.get(gr.gid);
										//replace with the one that has a better language
										if(f != null)
											if(gr.hasABetterLanguage(f))
												idmap.put(gr.gid, gr);
									}
								}
								else if (gr.cls<=3)  {
									//check if we already have a descriptive placename for this id
									if (defPlacenameLang.get(gr.gid) != null) {
										//check if we have a lower language
										int foundLang = defPlacenameLang.get(gr.gid);
										// Lower numbers are preferred, and initLanguages gives
										// "en" the value 1. If gr.lang is empty, grLan stays
										// Integer.MAX_VALUE and never beats a stored name.
										int grLan = Integer.MAX_VALUE;
										for (Integer num:gr.lang) 
										      grLan = Math.min(grLan, num);
										if (grLan < foundLang) {
											defPlacename.put(gr.gid, gr.name.replaceAll("\\+", " "));
											defPlacenameLang.put(gr.gid, grLan);
										}
									} else {
										//we don't have this descriptive name...
										int grLang = Integer.MAX_VALUE;
										for (Integer num:gr.lang) 
										      grLang = Math.min(grLang, num);
										defPlacename.put(gr.gid, gr.name.replaceAll("\\+", " "));
										defPlacenameLang.put(gr.gid, grLang);
									}
								}
							}
							// This runs for every named record, whatever its gid or cls, so all
							// names become matchable.
							String hexres = gr.toHexString();

							if(entries.containsKey(gr.name)) {
								StringBuilder oldString = entries.get(gr.name);
								// Char 0 is the per-name record count. For example, a third record
								// with the same name reads 2, writes 3 and appends its hex string.
								// The cast to char wraps after 65535 records.
								int len = oldString.charAt(0);
								len++;
								oldString.setCharAt(0, (char)len);
								oldString.append(hexres);
							} else {
								StringBuilder sb = new StringBuilder();
								sb.append((char) 1);
								sb.append(hexres);
								entries.put(gr.name, sb);
							}
						}

						// Both marker keys are re-put with empty builders on every parsed line.
						// Since put replaces, each ends up as a single entry.
						entries.put("@l']", new StringBuilder(3)); //language
						
						entries.put("@d']", new StringBuilder(3)); //descriptive placename
					} catch (Exception e) {
						problems++;
					}
				}
				line = br.readLine();
			}
			br.close();
			logger.debug("Problem loading " + problems + " geo entries");
			logger.debug("idmap size : " + idmap.size());
			logger.debug("placeNames size : " + defPlacename.size());
			
			long mem = 0;
			for (String str : defPlacename.values()) 
				mem += (8 + str.toCharArray().length * 2);
			// The per-gid language numbers are only needed while choosing defPlacename entries, so
			// they are dropped here.
			defPlacenameLang.clear();
			defPlacenameLang = null;
			br = new BufferedReader(new InputStreamReader(new FileInputStream(isoFileName), "utf-8"));
			line = br.readLine();
			// Each line is "code;gid". Lines with an empty code are skipped, and a bad or missing
			// gid is logged and skipped without stopping the loop.
			while (line != null) {
				String strings[] = line.split(";");
				try {
					if (!"".equals(strings[0]))
						isomap.put(strings[0], Long.parseLong(strings[1]));
				} catch (Exception e) {
					logger.error("on : " + strings[0], e);
				}
				line = br.readLine();
			}
		} catch (Exception e) {
			logger.error("could not init geo matcher " + line, e);
		} finally {
			try{if (br != null) br.close();}catch (IOException e) {}
		}

		// now init the matcher
		if(!matchWords.isInitialized()) {
			logger.info("Initializing a NEW matchword (named : '"+(matcherName == null? "geocodeMatcher":matcherName)+"' )!");
			matchWords.init(entries);
		} else {
			logger.info("Matchwords already initialized, REUSING IT!");
		}		
		initTime = (System.currentTimeMillis() - initTime) / 1000;
		logger.info("found " + entries.size() + " unique location names from " + lc + " geocodes. " + "Init time " + initTime
				+ " sec");
		entries.clear(); // free up some memory
		
		logger.info("found " + isomap.size() + " Iso map names");

	}
	
	/**
	 * Delegates to the static form using the servlet-wide idmap.
	 */
	String getCompleteInfo(long res, int type) {
		return getCompleteInfo(res,type, idmap);	
	}
	
	// type bits: 4 = province, 2 = region, 1 = country
	public static String getCompleteInfo(long res, int type, HashMap<Long, GeoResource> mymap) {
		StringBuilder sb = new StringBuilder();
		if((type & 4) == 4) {
			GeoResource gr = mymap.get(GeoUtils.getProvinceId(res));
			String name = gr != null? gr.getCleanName():"-";
			sb.append(name);
			sb.append(":");
		}

		if((type & 2) == 2) {
			GeoResource gr = mymap.get(GeoUtils.getRegionId(res));
			String name = gr != null? gr.getCleanName():"-";
			sb.append(name);
			sb.append(":");
		}

		if((type & 1) == 1) {
			GeoResource gr = mymap.get(GeoUtils.getCountryId(res));
			String name = gr != null? gr.getCleanName():"-";
			sb.append(name);
		}
		return sb.toString();
	}

	/**
	 * The file is tab-separated with one header line. The code comes from the third column, or
	 * from the second when the third is empty. Codes get numbers from 2 upward in file order, and
	 * a repeated code is overwritten with its later number. The fixed entries are added only after
	 * the loop finishes, so "en" always ends as 1. If a line has fewer than three columns, the
	 * exception stops the loop before those fixed entries are added.
	 */
	protected void initLanguages(String filename) {
		int count = 2;
		BufferedReader br = null;
		try {
			logger.info("Init languages from: "+ filename);
			br = new BufferedReader(new InputStreamReader(new FileInputStream(filename), "utf-8"));
			String line = br.readLine(); //header
			line = br.readLine();
			// This runs only after the file opened and the header was read; if the open fails,
			// langmap keeps its previous contents.
			langmap = new HashMap<String, Integer>(7000);
			while(line != null) {
				String strings[] = line.split("\t");
				String id = strings[2];
				if(id == null || id.length()==0) { 
					id = strings[1];
				} 
					if(id !=null && id.length()>0) {
						langmap.put(id, count);
						count++;
					}
				line = br.readLine();
			}
			langmap.put("en", 1);
			langmap.put("Eu", -1);
			
			langmap.put("Xl", -2);
			langmap.put("PP", -3);

		}catch (Exception e) {
			logger.info("Init Languages error:", e);
		} finally {
			try{if (br != null) br.close();}catch (IOException e) {}
		}
		logger.info("Init found langauge count:" + langmap.size());

	}

	/**
	 * Relative init parameters are resolved against the web app's real path. jobQ defaults to
	 * /jobs/ and qDef defaults to queues.xml. If the client queues cannot be initialized, the
	 * servlet fails to start.
	 */
	public void init(ServletConfig config) throws ServletException {
		logger.info("Initializing Geomatcher!");
		super.init(config);
		String servletName = config.getServletName();
		String realPath = config.getServletContext().getRealPath("/");
		jobQ = config.getInitParameter("jobQ");
		if (jobQ != null && !jobQ.equals(""))
			jobQ = realPath + jobQ;
		else
			jobQ = config.getServletContext().getRealPath("/jobs/");
		logger.info("jobs live in:" + jobQ);

		String qDef = config.getInitParameter("qDef");
		if (qDef != null && !qDef.equals(""))
			qDef = realPath + qDef;
		else
			qDef = realPath + "queues.xml";
		logger.info("queue definition file live at:" + qDef);

		String sThreads = config.getInitParameter("nThreads");
		if (sThreads != null && !sThreads.equals(""))
			nThreads = new Integer(sThreads);

		logger.info("the number of worker threads: " + nThreads);
		// The scheduler is created before the workers that receive it, but it is started only at
		// the end, after every worker is running.
		scheduler = new Scheduler(jobQ);
		dispatcher = new Dispatcher();
		try {
			dispatcher.initQs(qDef, realPath + "Qs/");
		} catch (Exception ex) {
			logger.error("could not init client qs", ex);
			throw new ServletException("could not init client qs");
		}
		
		// Runs before the data load, so an incompatible RSS library stops startup before the slow
		// file reading.
		checkLibraries ();

		String geoFile = config.getInitParameter("geoFile");
		String isoFile = config.getInitParameter("isoFile");
		String langFile = config.getInitParameter("langFile");
		String outPath = config.getInitParameter("outPath");
		// Both flags accept "true" or "1" in any case; any other value, or no value, means false.
		final boolean fullgeoPar = "true".equalsIgnoreCase(config.getInitParameter("fullGeo")) || "1".equalsIgnoreCase(config.getInitParameter("fullGeo"));
		USE_FULL_TEXT = "true".equalsIgnoreCase(config.getInitParameter("fullText")) || "1".equalsIgnoreCase(config.getInitParameter("fullText"));
		logger.info("Geofile is in : " + geoFile);
		logger.info("Isofile is in : " + isoFile);
		logger.info("Langfile is in : " + langFile);
		
		logger.info("FullGeo is : " + fullgeoPar);		
		if(USE_FULL_TEXT)
			logger.info("I will use the FULL TEXT not only the description!" + USE_FULL_TEXT);
		
		if(outPath == null)  outPath = "output";
		
		// A missing or non-numeric parameter throws inside parseInt, and the empty catch keeps the
		// defaults 10 and 1.
		int foundCut = 10, maxThreshold = 1;
		try{foundCut = Integer.parseInt(config.getInitParameter("foundCut"));}catch (Exception e) {}
		try{maxThreshold = Integer.parseInt(config.getInitParameter("maxThreshold"));}catch (Exception e) {}

		initMatcher(geoFile, isoFile, langFile, config.getInitParameter("matcherName"));

		threadPool = new ArrayList<ProcessRSS>();
		// Each worker gets its own GeoDisAmbiguate and name suffix, but all share the static maps
		// and the one matchWords. FULLGEO is static on ProcessRSS, so setting it once per
		// iteration yields the same value for every instance.
		for (int nP = 0; nP < nThreads; nP++) {
			GeoDisAmbiguate geodis = new GeoDisAmbiguate(servletName + ":rss:" + nP, idmap, isomap, langmap,  foundCut, maxThreshold);
			ProcessRSS prss = new ProcessRSS(servletName + ":rss:" + nP, matchWords, scheduler, dispatcher,geodis, config.getInitParameter("lang"),realPath+outPath);
			ProcessRSS.FULLGEO = fullgeoPar;
			prss.start();
			threadPool.add(prss);
			logger.info("Started " + prss.getName());
		}
		/*
		 * a special one that serves the direct HTTP requests
		 */
		GeoDisAmbiguate geodis = new GeoDisAmbiguate(servletName + ":rssStatic:", idmap, isomap, langmap, foundCut, maxThreshold);
		// This instance is built without the scheduler or dispatcher and is the one doPost uses
		// for inline requests.
		prss = new ProcessRSS(servletName + ":rssStatic:", matchWords, geodis,  config.getInitParameter("lang"),realPath+outPath);
		prss.start();
		logger.info("isomap is " + isomap.size());
		logger.info("langmap is " + langmap.size());
		scheduler.start();
		logger.info("GeoMatcher Init succesful!");
	}

	/**
	 * Calling setAttribute on a SimpleElement checks that the loaded RSS library has that method.
	 * An Error raised by the call is turned into a ServletException, so the servlet does not
	 * start.
	 */
	private void checkLibraries() throws ServletException {
		try {
			new SimpleElement("pippo").setAttribute("pippo", "pappo");
		} catch (Error e) {
			logger.error("GeoMatcher could not be initialized.. the RssUtils library is too old... update it!", e);
			throw new ServletException("RssUtils library is TOO old checkout from svn teh new version");
		}
	}

	public ProcessRSS init(String fullpath){
		return init(fullpath,null);
	}

	/**
	 * fullpath is joined directly to the file names, so it must end with a separator. With a
	 * non-null matcher, nothing is loaded and the current static maps are used as they are. The
	 * disambiguator here uses foundCut 30 and maxThreshold 10, not the servlet defaults.
	 */
	public ProcessRSS init(String fullpath, MatchWords matcher){
		
		if(matcher == null)
			initMatcher(fullpath+"geonames.txt.gz",fullpath+"iso2gid.txt",fullpath+"iso-languagecodes.txt", "geocodeMatcher");
		else {
			matchWords = matcher;
			System.out.println("Reusing the same matcher.." + idmap.size() + " " +isomap.size() + " " + langmap.size());
		}
		//now init the geodisambiguator		
		GeoDisAmbiguate geodis = new GeoDisAmbiguate("test", idmap, isomap,langmap,  30,10);
		//and build the prss
		return new ProcessRSS("Test",matchWords,geodis, "en", fullpath+"output");
	}
	
	/**
	 * Unlike the two-argument form, this replaces the static maps, which changes what every
	 * instance in the JVM sees.
	 */
	public ProcessRSS init(String fullpath, MatchWords matcher,  HashMap<Long, GeoResource> _idmap, HashMap<String, Long> _isomap,  HashMap<String, Integer>  _langmap){
		
		if(matcher == null)
			initMatcher(fullpath+"geonames.txt.gz",fullpath+"iso2gid.txt",fullpath+"iso-languagecodes.txt", "geocodeMatcher");
		else {
			matchWords = matcher;
			idmap = _idmap;
			isomap = _isomap;
			langmap = _langmap;
			System.out.println("Reusing the same matcher.." + idmap.size() + " " +isomap.size() + " " + langmap.size());
		}
		//now init the geodisambiguator		
		GeoDisAmbiguate geodis = new GeoDisAmbiguate("test", idmap, isomap,langmap,  30,10);
		//and build the prss
		return new ProcessRSS("Test",matchWords,geodis, "en", fullpath+"output");
	}
	
	public void match(String text, MatchResult r) {
		matchWords.match(text, r);
	}

	/**
	 * With a non-empty id, the request is only queued: the id must resolve inside jobQ, the xml
	 * body (possibly null) is stored with the job, and 200 is returned before any processing.
	 * Otherwise xml is required (missing xml gives 400), and any parse or processing error gives
	 * 500.
	 */
	@SuppressWarnings("unchecked")
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// check for a job id
		String sId = null, sRSS = null;
		sId = request.getParameter("id");
		sRSS = request.getParameter("xml");
		if (sId != null && !sId.equals("")) {
			if (!isInsideFolder(jobQ, sId)) {
				logger.error("BAD job id:" + sId);
				response.setStatus(400);
				return;
			}
			logger.info("received job for " + sId);
			CachedJob job = CachedJob.makeJob(jobQ, sId, sRSS);
			scheduler.schedule(job);
			response.setStatus(200);
		} else {
			if (sRSS != null) {
				try {
					// Only the first 50 characters are logged, so large posted documents do not
					// flood the log.
					logger.info("handling request:" + sRSS.substring(0, (sRSS.length() > 50 ? 50 : sRSS.length())));
					ByteArrayInputStream sr = new ByteArrayInputStream(sRSS.getBytes("UTF-8"));
					InputStreamReader rin = new InputStreamReader(sr, "UTF-8");
					RSS rss = rssparser.parse(rin);
					// The presence of "story" selects mixed-format processing, and the
					// disambiguated geo elements are added to the RSS. Otherwise the presence of
					// "txt" is passed as the text flag to runOnRSS.
					if(request.getParameter("story") != null) {
						prss.runForRSSMixed(rss); //is a story mixed format
						ArrayList<SimpleElement> elems= GeoUtils.disambiguateGeoItems(rss.getItems());
						for(SimpleElement elem :elems) {
							rss.addElement(elem);
						}
					}else {
						prss.runOnRSS(rss,request.getParameter("txt") != null,ProcessRSS.DEFAULT);
					}
					response.setContentType("text/xml");
					rss.toXML(response.getWriter());
				} catch (Exception e) {
					response.setStatus(500);
					logger.error("POST FAIL ", e);
				}
			} else {
				logger.error("BAD inclumming request:" + sRSS);
				response.setStatus(400);
			}
		}
	}


	/**
	 * Canonical paths resolve ".." and symbolic links before the prefix check. The separator is
	 * appended so a sibling such as /a/jobs2 does not pass for /a/jobs. For example, base /a/jobs
	 * with name "../x" gives /a/x, which fails. An empty name gives /a/jobs itself, which also
	 * fails. A null base means the current directory.
	 */
	private static boolean isInsideFolder(String base, String name) throws IOException {
		File dir = new File(base == null ? "" : base).getCanonicalFile();
		File target = new File(dir, name).getCanonicalFile();
		String dirPath = dir.getPath();
		if (!dirPath.endsWith(File.separator))
			dirPath = dirPath + File.separator;
		return target.getPath().startsWith(dirPath);
	}

	/**
	 * Failures while ending a worker are logged and the loop continues, so the remaining workers
	 * still get end().
	 */
	public void destroy() {
		scheduler.destroy();
		dispatcher.destroy();
		for (int i = 0; i < threadPool.size(); i++) {
			try {
				ProcessRSS p = threadPool.get(i);
				logger.info("stopping " + p.getName());
				p.end();
			} catch (Exception e) {
				logger.warn("destroying", e);
			}
		}
		logger.info("GeoMatcher stopped");
	}

	/**
     * Returns the country by gid look in static way in the id map
     */
	public static String getCountryName(long gid) {
		// Returns null only when the map itself is null. An unknown country yields the string
		// "null".
		if(idmap == null) return null;
		GeoResource  res =  idmap.get(GeoUtils.getCountryId(gid));
		return res == null? "null": res.getCleanName();
	}
	private static final boolean DEBUG = false; 
	private static final String VERSION = "3.0.6";
	
    public static boolean debugEnabled() {
    	return DEBUG;
    }
    
	/**
	 * args[0] is a directory of RSS XML files, while the data files are read from ./WebContent.
	 * XML files whose names start with "cluster" are skipped. The rest are tested, in text mode
	 * when the name starts with "text".
	 */
	public static void main(String[] args) throws Exception{
		
		GeocodeMatcher m = new GeocodeMatcher();
		if(args.length >0 ){
			String pathdir = args[0];
			File dir = new File(pathdir);
			File webdir =  new File("WebContent"); 
			String fullpath = webdir.getAbsolutePath() + File.separator;
			
			ProcessRSS prss = m.init(fullpath,null);
			
			if(dir.isDirectory()) {
				File[] todo = dir.listFiles();
				for(int loop =0;loop<todo.length; loop++) {
					// The empty statement is what skips the cluster files; the else branch handles
					// every other .xml file.
					if(todo[loop].isFile() && todo[loop].getName().endsWith(".xml") && todo[loop].getName().startsWith("cluster"))
					;
					else
						if(todo[loop].isFile() && todo[loop].getName().endsWith(".xml"))
							prss.testGeoRSS(todo[loop],todo[loop].getName().startsWith("text") ); 
				}
			}
		}
	}

	private void testMatcher(String geoFileName, Writer out, ProcessRSS prss) throws Exception {
		try {
			GZIPInputStream zis = new GZIPInputStream(new FileInputStream(geoFileName));
			BufferedReader br = new BufferedReader(new InputStreamReader(zis, "utf-8"));

			String line = br.readLine();
			int lc = 0,ok=0,ignore=0;
			StringBuilder sb = new StringBuilder();
			while (line != null) {
				lc++;
				
				try {
					GeoResource gr = new GeoResource(line,";",langmap);
					GeoResource found  = prss.testMatcher(gr);
					if(found == null) {
						logger.error("No match for " + line);
						out.append("No match for " + line);
						out.write("\n");
					}else if ( found.lat == gr.lat && found.lon == gr.lon ) {
						ok++;
					} else {
						logger.error("Coordinate missmatch " + line + " was found to have lat of  " + found.lat + " and lon of " + found.lon);
						out.append("Coordinate missmatch " + line + " was found to have lat of  " + found.lat + " and lon of " + found.lon);
						out.write("\n");
					}
					}
				catch (Exception e) {
					logger.error("ignoring " + line);
					ignore++;
				}
					
				line = br.readLine();
			}
			logger.info("total ok " + ok + " total nok " + (lc - ok - ignore));
			out.append("total ok " + ok + " total nok " + (lc - ok - ignore));
		} catch (Exception e) {
			logger.error("failed to finish test");
		}
	}

	public void setMatchWord(MatchWords matcher) {
		this.matchWords = matcher;
	}
	
	public MatchWords getMatchWord() {
		return matchWords;
	}
	
	/**
	 * action=reinitmatcher only flags the shared matcher as uninitialized, so the next initMatcher
	 * with that name rebuilds it. Any other request collects the jar's Built-Date and the geo
	 * file's date into request attributes and forwards to __info.jsp.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException{
		try{
			String action = request.getParameter("action");
			if("reinitmatcher".equalsIgnoreCase(action)) {
				matchWords.setInitialized(false);
				logger.debug("Setting the matchword as NOT initilized... please stop all the instances");
				response.getWriter().write("Setting the matchword as NOT initilized... please stop all the instances");
				return;
			}
			String filename = this.getServletContext().getRealPath("/WEB-INF/lib/GeoMatcher.jar");
			File file = new File(filename);
			
			if(file.exists()) {
				JarFile jarfile = new JarFile(filename);
				try {
					Manifest manifest = jarfile.getManifest();
					Attributes attrs = manifest.getMainAttributes();
					if((attrs.getValue("Built-Date")) != null) 
						request.setAttribute("date", attrs.getValue("Built-Date"));
				} finally {
					jarfile.close();
				}
			}else {
				logger.debug("File not found."+ filename);
			}
			filename = this.getServletConfig().getInitParameter("geoFile");
			// File.lastModified returns 0 for a missing file, so the page then shows the epoch
			// date.
			long time = new File(filename).lastModified();
			 
			request.setAttribute("resources", new SimpleDateFormat("dd/MM/yyyy").format(new Date(time)));
			
		}catch (IOException e) {
		}
		request.setAttribute("version", VERSION);

		request.getRequestDispatcher("__info.jsp").forward(request, response);
	}

}
