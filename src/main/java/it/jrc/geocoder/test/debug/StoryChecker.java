/*
 * Command-line debug tool that reads one RSS document from a local file or an http URL and shows
 * how its geographic tags come out. In full mode it strips every item's emm:georss elements,
 * geocodes the stripped feed again through runForRSSMixed and logs the result. In both modes it
 * then prints the disambiguated geo elements. The two-argument check narrows the feed to a single
 * item by guid before geocoding, and every geocoding call shares one lazily built ProcessRSS.
 */
package it.jrc.geocoder.test.debug;

import it.jrc.emmutils.HTTPStream;
import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.geoutils.GeoUtils;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Utilita' per studiare un particolare messaggio RSS.
 * Viene applicato un algoritmo di parsing, dopodiche' si avvia 
 * la funzione runForRSSMixed su un RSS con tutti i tag geografici tolti.
 */
public class StoryChecker {
    /**
     * Input used when main gets no second argument.
     */
    static String fileName="test/sample.xml";
    /**
     * Base directory handed to GeocodeMatcher.init when the shared ProcessRSS is built.
     */
    private String fullpath="WebContent/";

    /**
     * Static and overwritten by main from args[0], so it holds the last parsed mode.
     */
    static boolean full=true;

    public static void main(String args[])
    {
	try
	{
	    String file=fileName;
	    if(args!=null && args.length>0)
	    {
		// parseBoolean gives true only for "true" in any letter case, so "TRUE" turns full mode on
		// while "yes" or "1" turns it off.
		full=Boolean.parseBoolean(args[0]);
	    }
	    if(args!=null && args.length>1)
	    {
		file=args[1];
	    }
	    System.out.println("Debugging story :"+file);

	    new StoryChecker().check(full, file);
	}
	catch(Exception e)
	{
	    e.printStackTrace();
	}
    }

    Logger logger=Logger.getLogger(StoryChecker.class.getName());

    public void check(boolean fullm, String file) throws Exception
    {
	RSS rss=getRss(file);
	if(fullm)
	{
	    takeAwayGeo(rss);
	    ProcessRSS prss=getPrss();
    	    String ret=prss.runForRSSMixed(rss);  
    	    logger.info("runForRSSMixed  "+ret);
	}
	// Runs in both modes, so in full mode it sees items whose emm:georss elements have already
	// been removed.
	ArrayList<SimpleElement> elems=GeoUtils.disambiguateGeoItems(rss.getItems());
	// Puts a line break after each ">," in the list's text, printing one element per line.
	System.out.println(elems.toString().replaceAll(">,", ">,\n"));
 
    }
 
    
    
    /**
     * The geo tags are stripped before filtering, and a guid that matches no item leaves an empty
     * list, which is reported instead of geocoded.
     */
    public void check(String file, String guid) throws Exception
    {
	System.out.println("Debugging : "+file+"  guid: "+guid);
	RSS rss=getRss(file);
	takeAwayGeo(rss);
	leaveOnly(guid,rss);
	if(rss.getItems().size()==0)
	{
	    System.out.println("Can't find the selected item!!! "+file+" : "+guid);
	}
	else
	{
	    ProcessRSS prss=getPrss();
    	    String ret=prss.runForRSSMixed(rss);  
    	    System.out.println("runForRSSMixed  "+ret);
	}
    }

    private void leaveOnly(String guid, RSS rss) {
	// Removing through the iterator is what allows dropping items while walking the same list.
	Iterator<RSSItem> iterator=rss.getItems().iterator();
	while(iterator.hasNext())
	{
	    RSSItem item=iterator.next();
	    if(!item.getGuid().equals(guid))
	    {
		iterator.remove();
	    }
	}
    }
    ProcessRSS myPrss=null;
    /**
     * Builds the ProcessRSS on the first call and returns that cached instance afterwards;
     * synchronized so concurrent callers cannot build two, and clearPrss forces a rebuild on the
     * next call.
     */
    public synchronized  ProcessRSS getPrss()
    {
	if(myPrss==null)
	{
	    GeocodeMatcher m=new GeocodeMatcher();

	    myPrss= m.init(fullpath, null);
	}
	return myPrss;
    }

    
    public static void takeAwayGeo(RSS rss) {
	for(RSSItem item:rss.getItems())
	{
	    // getElements can return null for an item with no such tag, so that case is skipped.
	    if(item.getElements("emm:georss")!=null)
	    {
		for(SimpleElement elem:item.getElements("emm:georss"))
		{
		    item.removeElement(elem);
		}
	    }
	}
    }

    RSSParser parser=new RSSParser(); 
    /**
     * Prende l'RSS 
     */
    private RSS getRss(String file) throws Exception {
	 
	InputStreamReader reader=null;
	// Any source starting with "http" (https included) is fetched over HTTPStream; both branches
	// decode as UTF-8.
	if(file.startsWith("http"))
	{
	    reader =new InputStreamReader(new HTTPStream(file),"utf-8");
	}
	else
	{
	    reader = new InputStreamReader(new FileInputStream(file),"utf-8");
	}

	try
	{
	    return parser.parse(reader);
	}
	finally
	{
	    // Closes the reader whether or not parsing throws.
	    reader.close();
	}
    }

    public void clearPrss()
    {
	myPrss=null;
    }

     

     

}
