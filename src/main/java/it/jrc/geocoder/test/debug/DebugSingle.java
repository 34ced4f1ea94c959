/*
 * Runs the location matcher on a single item of an RSS feed for debugging. check loads the feed
 * from a file or an http URL, removes the existing emm:georss elements from every item, drops all
 * items but the one with the given guid, and prints what runForRSSMixed returns. The ProcessRSS
 * comes from a GeocodeMatcher initialised on a fixed WebContent path and is kept in the static
 * prss field, so later checks in the same JVM reuse it.
 */
package it.jrc.geocoder.test.debug;

import it.jrc.emmutils.HTTPStream;
import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Iterator;

/**
 * A utility to debug and test the location resolution on a single item
 */
public class DebugSingle {
	
	public void check(String file, String guid) throws Exception {
		System.out.println("Debugging : "+file+"  guid: "+guid);
		
		
		RSS rss=getRss(file);	
		// Existing geo tags are removed first, so the item reaches the matcher without the
		// locations it was stored with.
		takeAwayGeo(rss);
		leaveOnly(guid, rss);
		
		// Let's check!
		if(rss.getItems().size()==0){
			System.out.println("Can't find the selected item!!! "+file+" : "+guid);
			return;
		}
		if(prss==null){
			prss=getProcessRSS();
		}
		String ret = prss.runForRSSMixed(rss);
		System.out.println("runForRSSMixed  "+ret);
	}

	static String _file="test/userdata/es/20041222.xml";
	static String _guid="53-ed6b3ccc8f0aa825668f0191bd8f031a";
	private  String  fullpath=	"C:\\Documents and Settings\\devuser\\jproject\\GeoMatcher\\WebContent\\";
	ProcessRSS persistent=null;
	public static ProcessRSS prss=null;
	private ProcessRSS getProcessRSS() {
		if(persistent==null) {
			GeocodeMatcher m=new GeocodeMatcher();
			persistent=m.init(fullpath, null);
		}
		return persistent;
			
	}
	private void leaveOnly(String guid, RSS rss) {
		for(Iterator<RSSItem> iterator=rss.getItems().iterator();iterator.hasNext();) {
			RSSItem item = iterator.next();
			// Items whose guid differs are removed through the iterator, which keeps the loop
			// valid while the list shrinks.
			if(!item.getGuid().equals(guid)){
				iterator.remove();
			}
		}
	}
	public static void main(String[] args) {
		try {
			
			String file=null;
			String guid=null;
			// Any argument count but two uses the defaults.
			if(args==null||args.length!=2){
				file=_file;
				guid=_guid;
			}else if(args.length==2){
				file=args[0];
				guid=args[1];
			}
			System.out.println("Checking : "+file);
			new DebugSingle().check(file, guid);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void takeAwayGeo(RSS rss) {
		for(RSSItem item : rss.getItems()) {
			if(item.getElements("emm:georss")!=null&&item.getElements("emm:georss").size()>0)
				for (SimpleElement elem : item.getElements("emm:georss")) {
					item.removeElement(elem);
				}
		}
		
	}
	RSSParser parser=new RSSParser();
	private RSS getRss(String file) throws Exception {
		InputStreamReader reader = null;
		// Any location starting with http, https included, is fetched through HTTPStream.
		if(file.startsWith("http")) {
			// Remote feeds and local files are both decoded as UTF-8.
			reader=new InputStreamReader(new HTTPStream(file),"utf-8");
		}else {
			reader=new InputStreamReader(new FileInputStream(file),"utf-8");
		}
		try {
			return parser.parse(reader);
		} finally {
			reader.close();
		}
	}

}
