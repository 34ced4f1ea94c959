/*
 * Fetches a live feed from a fixed URL, saves it under test/debugstories, parses the saved copy,
 * strips its emm:georss elements, reruns the geocoder and writes the items as KML to
 * outGeores.kml. go runs these steps in order. stripGeo records each item's georss list by guid
 * before removing the elements, and only the size of that record is printed. After matching, the
 * items go through GeoUtils.disambiguateGeoItems and the resulting elements are printed one per
 * line.
 */
package it.jrc.geocoder.test.debug;

import it.jrc.emmutils.HTTPStream;
import it.jrc.emmutils.Utils;
import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.geocoder.kml.ItemToKml;
import it.jrc.geoutils.GeoUtils;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.log4j.Logger;

/** 
 * A debug utility used to georeference the top stories on EMM
 */
public class DebugTopStory {
	String url="http://emm.news.example/rss?type=24hrs&language=en&format=raw";

	private  String  fullpath=	"WebContent/";

	Logger logger=Logger.getLogger(DebugTopStory.class.getName());

	public static void main(String[] args) {
		try {
			new DebugTopStory().go();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	private void go() throws Exception{
		RSS rss=getRss();
		HashMap<String,ArrayList<SimpleElement>>	oldGeo=stripGeo(rss);
		System.out.println("oldGeo : "+oldGeo.size());
		for (RSSItem item : rss.getItems()) {
			// Prints each item's georss count after stripping, or null when getElements returns
			// null.
			System.out.println(item.getElements("emm:georss")!=null?item.getElements("emm:georss").size():null);		
		}
		
		GeocodeMatcher m=new GeocodeMatcher();
		ProcessRSS prss=m.init(fullpath,null);
		String ret = prss.runForRSSMixed(rss);
		logger.info("runForRSSMixed  "+ret);
		
		ArrayList<SimpleElement> elems = GeoUtils.disambiguateGeoItems(rss.getItems());
		// Puts a line break after each >, in the list's string form so each element prints on its
		// own line.
		System.out.println(elems.toString().replaceAll(">,", ">,\n"));
		String kml = ItemToKml.itemToKml(rss.getItems());
		writeKml(kml);
		
	}
	private String outFile="outGeores.kml";
	private void writeKml(String kml) throws IOException {
		OutputStreamWriter	out=new OutputStreamWriter(new FileOutputStream(outFile),"utf-8");
		out.write(kml);
		out.close();
	}
	private HashMap<String, ArrayList<SimpleElement>> stripGeo(RSS rss) {
		HashMap<String, ArrayList<SimpleElement>> ret=new HashMap<String, ArrayList<SimpleElement>>();
		for(Iterator<RSSItem> iter=rss.getItems().iterator();iter.hasNext();){
			RSSItem item=iter.next();
			ret.put(item.getGuid(),item.getElements("emm:georss"));
			ArrayList<SimpleElement> geos = item.getElements("emm:georss");
			if(geos!=null){
				for (Iterator<SimpleElement> geoIter = geos.iterator();geoIter.hasNext();) {
					SimpleElement next = geoIter.next();
					item.removeElement(next);
				}
			}
		}
		return ret;
	}
	private RSS getRss() throws Exception{
		HTTPStream stream=new HTTPStream(url);
		InputStreamReader httpreader=new InputStreamReader(stream,"utf-8");
		String storyFile="test/debugstories";
		if(!new File(storyFile).exists()){
			new File(storyFile).mkdirs();
		}
		SimpleDateFormat format=new SimpleDateFormat("yyyyMMddHHmm");
		String date = format.format(new Date());		
		// Drops the last minute digit, so a timestamp ending 1437 becomes one ending 143; runs
		// from 14:30 to 14:39 share one file name and each overwrites the last.
		date=date.substring(0,date.length()-1);
		storyFile+="/story"+date+".xml";
		OutputStreamWriter writer=new OutputStreamWriter(new FileOutputStream(storyFile),"utf-8");
		try {
			// The feed is written to disk before it is parsed, so the parsed data is exactly the
			// stored copy.
			Utils.copy(httpreader,writer);
		} finally {
			httpreader.close();
			writer.close();
		}
		InputStreamReader inFileReader=new InputStreamReader(new FileInputStream(storyFile),"utf-8");
		RSSParser parser=new RSSParser();
		try {
			return parser.parse(inFileReader);
		} finally {
			inFileReader.close();
		}
	}

}
