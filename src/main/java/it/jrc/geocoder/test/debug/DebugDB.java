/*
 * Serves a debug page that lists, per gid, the place records loaded from a gzip-compressed
 * geonames file in the servlet context, filtered by a chosen language. doGet keeps the loaded map
 * in static fields, reloads it only when the lang parameter changes, and forwards to debug.jsp
 * with the map as a request attribute. getCell turns one entry's records into a colored table
 * cell, using the language cached in currLang.
 */
package it.jrc.geocoder.test.debug;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geoutils.GeoResource;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A debug servlet to visualize the content of the DB for the selected language
 */
public class DebugDB extends HttpServlet {
	
	Logger logger = Logger.getLogger(DebugDB.class.getName());
	
	/**
	 * Holds the records for one gid; load fills only country, so capital stays empty.
	 */
	public class MyResource {
		public ArrayList<GeoResource> country 	=	new ArrayList<GeoResource>();		// country or nation
		public ArrayList<GeoResource> capital 	=	new ArrayList<GeoResource>();
		
	}
	/**
	 * Shared by all requests; doGet is synchronized, so requests on one servlet instance take
	 * turns replacing and reading these fields.
	 */
	public static TreeMap<Long, MyResource> all=null;
	public static String currLang=null;
	public static void main(String[] args) {
		throw new RuntimeException("Method DebugDB.main not yet implemented");
		

	}
	
	@Override
	protected synchronized void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		 String lang=req.getParameter("lang");
		 // A missing or empty parameter falls back to en.
		 if(lang==null||"".equals(lang))lang="en";
		 
		 req.setAttribute("lang", lang);
		 
		 
		 // currLang is set even when load throws, so a failed load is not retried for the same
		 // language and the page shows whatever all holds at that point.
		 if(!lang.equals(currLang)) {
			 try {
				all=new TreeMap<Long, DebugDB.MyResource>();
				load(lang);
			} catch (Exception e) {
				e.printStackTrace();
			}
			currLang=lang;
		 }
		 
		 req.setAttribute("all", all);
		 req.getRequestDispatcher("debug.jsp").forward(req, resp);
	}
	private void load(String lang) throws Exception {
		File file=new File(this.getServletContext().getRealPath("geonames.txt.gz"));
		BufferedReader reader=new BufferedReader(new InputStreamReader(new GZIPInputStream(new FileInputStream(file)),"utf-8"));
		long count=0;
		all=new TreeMap<Long, MyResource>();
		try {
			while(reader.ready()) { 
				// Logs progress once every 100000 lines read.
				if((count++%100000)==0)
					logger.debug("Reading "+(count/100000)+"0k");
				
				String line=reader.readLine();
				if(line.startsWith("//")||line.startsWith("#"))
					continue;
				try {
					GeoResource gr = new GeoResource(line, ";",GeocodeMatcher.langmap);
					// Reading stops at the first parsed line whose gid is above 511, so later
					// lines are never read; a gid of exactly 511 passes this test but is left out
					// by the range check below.
					if(gr.gid>511) {
						logger.debug("Stopping on : "+gr.gid);
						break;
					}
					// we add only valid stuff to check against the matcher.
					if(
							isLangOk(gr,lang)&&	// ok language
							gr.gid>0&&	gr.gid<511
					) {
						// Groups records by gid, creating the holder the first time a gid is seen.
						MyResource res=all.get(gr.gid);
						if(res==null) {
							res=new MyResource();
							all.put(gr.gid, res);
						}

						res.country.add(gr);		// we just add the bare GeoResource.
					}
				} catch (Exception e) {
					// unparsable lines are skipped
				}
			}
		} finally {
			reader.close();
		}
		
		logger.debug("Loaded! "+all.size());
		
		
	}
	static String GREEN_GOOD="#82FA58"; static String GREEN="#ACFA58";static String RED="#FE2E2E";static String YELLOW="#F3F781";
	/**
	 * Gathers records tagged PP, then Eu, then currLang, and colors the cell by the first tag
	 * found: PP or Eu give GREEN, only currLang gives GREEN_GOOD, none gives RED. A record
	 * carrying two of these tags is listed twice.
	 */
	public static String getCell(ArrayList<GeoResource> ress) {
		String color="";
		
		color=RED;	// default
		String ret="";
		ArrayList<GeoResource> grs=new ArrayList<GeoResource>();
		grs.addAll(getLang(ress, "PP"));
		grs.addAll(getLang(ress, "Eu"));
		grs.addAll(getLang(ress, currLang));
		
		ret=getLine(grs);
		
		
		if(containsLang(grs,"PP")){
			color=GREEN;
		}else if(containsLang(grs,"Eu")){
			color=GREEN;
		}else if(containsLang(grs,currLang)){
			color=GREEN_GOOD;
		}else {
			color=RED;
		}
		
		return "<td style=\"background-color : "+color+"\">"+ret+"</td>";
	}
	static boolean containsLang(ArrayList<GeoResource>grs,String lang) {
		for (GeoResource gr : grs) {
			// Matches against the code that GeocodeMatcher.langmap gives for the tag.
			if(gr.lang.contains(GeocodeMatcher.langmap.get(lang)))
				return true;
		}
		return false;
	}
	
	static String getLine(ArrayList<GeoResource> grs) {
		// Relies on the list's toString form, turning each comma-space separator into a line
		// break; a comma-space inside a record's own text is replaced too.
		return grs.toString().replaceAll(", ", "<br/>");
	}
	static ArrayList<GeoResource> getLang(ArrayList<GeoResource>ress,String lang){
		ArrayList<GeoResource> ret=new ArrayList<GeoResource>();
		if(ress!=null&&ress.size()>0)
			for (GeoResource gr : ress) {
				if(gr.lang.contains(GeocodeMatcher.langmap.get(lang))) {
					ret.add(gr);
				}
			}
		return ret;
	}
	/**
	 * Accepts a record tagged with any of the codes -1, -2 or -3, or with the code langmap gives
	 * for lang.
	 */
	boolean isLangOk(GeoResource gr,String lang) {
		return (gr.lang.contains(-1)  
			|| gr.lang.contains(-3)  
			|| gr.lang.contains(-2)  
		||  gr.lang.contains(GeocodeMatcher.langmap.get(lang)));
			
	}

}
