/*
 * Gathers statistics on how many emm:georss elements stored story files carry, for chosen days and
 * languages. For each language go clears an output folder, builds a ProcessRSS when recalculate is
 * set, walks the day folders under a mounted share and passes each parsed story to addResult.
 * addResult reruns matching when recalculate is set, updates the counters in a Result and writes
 * items with no geo element to the output folder. Standard output goes to a log file, and one
 * tab-separated summary line per language is printed at the end.
 */
package it.jrc.geocoder.test.debug;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class GeoStat {

	private static final String dir = "Q:/Stories";
	int days=390;
	String[]langs={"it"};
	String outputdir="d:/geostats";
	public static void main(String[] args) {
		try {
			new GeoStat().go();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only day folders with these names are read, even when more fall within the days range.
	 */
	List<String> daysName=Arrays.asList(new String[]{"20111103",
			"20111102",
			"20111101",
			"20111031","20111030","20111029","20111028","20111027","20111026"});
	
	/**
	 * Set this to true to reprocess, set to false to NOT reprocess the original xmls
	 */
	public static boolean recalculate=true;
	public void go() throws Exception {
		PrintStream newout=new PrintStream(new FileOutputStream("geoststs.log"));
		// Redirects System.out for the rest of the JVM, so every later println, the final summary
		// included, goes to geoststs.log.
		System.setOut(newout);
		
		String res="";
		for (String lang : langs) {
			File outdir=new File(outputdir+"/"+lang);
			if(!outdir.exists()) {
				outdir.mkdirs();
			}else {
				// Clears files left from an earlier run; File.delete fails on a non-empty
				// subfolder, so those stay.
				for (File file : outdir.listFiles()) {
					file.delete();
				}
			}

			// prepare matcher
			if(recalculate) {
				GeocodeMatcher m=new GeocodeMatcher();
				prss=m.init("WebContent/",null);
			}
			if(!new File(dir).exists())
				throw new IOException("please mount the Q: share!!!");
			File[] files = new File(dir).listFiles();
			// Reverse order puts folders named yyyyMMdd newest first.
			Arrays.sort(files, Collections.reverseOrder());

			Result result=new Result();
			// Starts at 1, so the newest folder is never read; at most days entries are looked at.
			for (int i = 1; i < days && i < files.length; i++) {
				File day=files[i] ;
				if(!daysName.contains(day.getName()))
					continue;
				System.out.println("DAY : "+day);
				File[] stories = day.listFiles(new FileFilter(){
					@Override
					public boolean accept(File pathname) {
						return pathname.getName().equals(lang);
					}});
				
				// A listed day without a subfolder named exactly as lang is skipped.
				if(stories.length==0)
					continue;
				for (File story : stories[0].listFiles()) {
					if(story.getName().contains("#"))
						continue;
					RSS rss = parse(story);
					addResult(rss, result, recalculate, outdir);
				}				
			}
			res+="RESULTS for ("+lang+") \t"+result.total+" \t "+result.empty+" \t "+
				result.found+" \t "+result.single+"\n";
		}
		System.out.println();
		System.out.println(res);
		System.out.flush();
	}

	static class Result {
		/**
		 * total counts items, empty counts items without georss, single counts items with exactly
		 * one, and found adds the element count; an item with 3 elements adds 3 to found and
		 * nothing to single.
		 */
		int total, empty, found, single;
	}

	ProcessRSS prss=null;
	private void addResult(RSS rss, Result result, boolean recheck, File outdir) throws Exception {
		Vector<RSSItem> items = rss.getItems();
		result.total+=items.size();

		ArrayList<RSSItem> empties=new ArrayList<RSSItem>();

		if(recalculate){
			prss.runForRSSMixed(rss);
		}
		for (RSSItem item : items) {
			ArrayList<SimpleElement> elements = item.getElements("emm:georss");
			if(elements==null||elements.size()==0){
				empties.add(item);
				result.empty++;
			}else if(elements.size()==1){
				result.single++;
				result.found++;
			}else{
				result.found+=elements.size();
			}

		}

		if(empties.size()>0){
			try {
				saveEmpties(rss,empties,outdir); 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	private void saveEmpties(RSS rss, ArrayList<RSSItem> empties, File outdir) throws Exception{
		// The file is named after the feed guid, so two feeds with the same guid write to the same
		// file and the later one overwrites the earlier.
		OutputStreamWriter writer=new OutputStreamWriter( new FileOutputStream(new File(outdir,rss.getGuid())),"utf-8");
		// Replaces the feed's items with the empty ones, changing the rss object passed in after
		// its counts have been taken.
		rss.getItems().clear();
		rss.getItems().addAll(empties);
		rss.toXML(writer);
		writer.close();
	}

	RSSParser parser=new RSSParser();
	private RSS parse(File story) throws Exception{
		InputStreamReader reader=new InputStreamReader(new FileInputStream(story),"utf-8");
		RSS rss = parser.parse(reader);
		reader.close();
		return rss;
	}

}
