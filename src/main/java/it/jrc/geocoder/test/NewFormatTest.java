/*
 * Runs the geocoding processor in CLASS3 mode over one RSS file read from WebContent. init must
 * build prss before check parses the file and runs on it.
 */
package it.jrc.geocoder.test;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.matcher.MatchWords;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class NewFormatTest {
	public static void main(String[] args) {
		try{
			NewFormatTest test = new NewFormatTest();
			// A null matcher is passed straight to GeocodeMatcher.init.
			test.init(null);
		test.check();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Relative to the working directory, like the WebContent folder in init.
	 */
	private String file = "WebContent/oldformat-test.rss";
	private void check() throws UnsupportedEncodingException,
			FileNotFoundException, Exception {
		RSS rss = getRSS();
		// Parsing finishes and the reader is closed before processing starts.
		prss.runOnRSS(rss,true,ProcessRSS.CLASS3);
	
	}

	private RSS getRSS() throws UnsupportedEncodingException,
			FileNotFoundException, Exception {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(
				file),"utf-8");
		try {
			return new RSSParser().parse(reader);
		} finally {
			reader.close();
		}
	}
	
	private ProcessRSS prss  = null;
	public void init(MatchWords matcher){
		File webdir = new File("WebContent");
		String fullpath = webdir.getAbsolutePath() + File.separator;
		GeocodeMatcher g = new GeocodeMatcher();
		prss = g.init(fullpath,matcher);
		
		
	}
}
