package it.jrc.geocoder;

import it.jrc.geoutils.GeoResource;
import it.jrc.matcher.MatchResult;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**This class is a concrete implementation of MatchResult.
 * For each pattern found, a GeoResource object is created
 * from the data matched by the pattern.
 */

public class GeocodeMatchResult implements MatchResult {
	Logger logger = Logger.getLogger(GeocodeMatchResult.class.getName());
	private static final boolean DEBUG=false;
	
	private HashMap<Long, GeoResource> placeMap;
	
	private int nWordCount;
	private boolean verbose = true;
	
	/*exceptions are stored here and cleaned up from the places before they are returned*/
	private ArrayList<GeoResource> exceptions;
	private ArrayList<GeoResource> adjectives;
	
	public GeocodeMatchResult( boolean verb) {
		placeMap = new HashMap<Long, GeoResource>();
		
		nWordCount = 0;
		verbose = verb;
	}
	public GeocodeMatchResult() {
		placeMap = new HashMap<Long, GeoResource>();
		
		nWordCount = 0;
	}
	
	/**
	 * Layout around index: the pattern text ends at index. data[index+2] holds the pattern length,
	 * and the next char holds the number of 32-char records that follow. E.g. index 10 and length
	 * 4 give the pattern data[7..10].
	 */
	public void addMatch(char[] data,int index,String word,int wordIndex,int charIndex) {
		int infoIndex = index + 2;
		int patternLen = data[infoIndex];
		//looking for the compiled pattern that matched
		String pattern = String.valueOf(data,index-patternLen+1,patternLen);		
		infoIndex++; //go to next char, which indicates the number of data records
		int len = data[infoIndex];
		infoIndex++; //go to data start
        for (int i = 0; i < len; i++) {
            String toparse=String.valueOf(data,infoIndex,32);
            GeoResource gr=GeoResource.parseString(pattern,word,wordIndex,charIndex,toparse,verbose);
            // A negative gid marks an adjective, zero marks an exception, and a positive gid marks
            // a place.
            if(gr.gid<0){
            	if(adjectives==null){
            		adjectives=new ArrayList<GeoResource>();
            	}
            	//add the adjective if is not already there
            	if(notContains(gr,adjectives))adjectives.add(gr);
            }
            else if(gr.gid==0){
            	/*exception!*/
            	addToExceptions(gr);
            } else {
	            GeoResource place=placeMap.get(gr.gid);
	            if(place==null){
	            		gr.count=1;
	            		gr.internalCount=1;
	            		// The first hit for a gid becomes the stored place, with both counts set
	            		// to 1.
	            		placeMap.put(gr.gid, gr);
	            } else { //here only the matched names and the positions are added
	            	
	            	// Checks whether this word position is already recorded for the place, so that
	            	// one word is not counted twice.
	            	Pattern startToken = Pattern.compile("(^|,)("+wordIndex+")(,|$)");
	            	Matcher mm = startToken.matcher(place.position);
	            	
	            	if(mm.find()){
	            		//position already used for this place, only the languages are added
	            		place.lang.addAll(gr.lang);
	            	}else{
	            		place.lang.addAll(gr.lang);
	            		place.count++;
		            	place.internalCount++;
		            	// A match of the same length adds another occurrence. A longer one
		            	// replaces the stored match and name. A shorter one only raises the
		            	// counts.
		            	if(place.match.length()==gr.match.length()){
		            		place.addMatch(word, wordIndex, charIndex,verbose);
		            	}
		            	else if(place.match.length()<=gr.match.length()){
		            		place.match=gr.match;
		            		place.name=gr.name;
		            		place.lang.addAll(gr.lang);
		            	}
	            	}
	            }
            }
            infoIndex += 32;
        }//for(int i=0
	}//addMatch

	
	/**
	 * Compares only the first language of gr, so gr.lang must not be empty. An adjective holds
	 * one word position, so positions are compared whole.
	 */
	private boolean notContains(GeoResource gr,ArrayList<GeoResource> adjectives){
		for(GeoResource adj:adjectives){
			if(adj.match.equals(gr.match) && adj.lang.contains(gr.lang.iterator().next()) && 
					adj.position.equals(gr.position)) return false;
		}
		return true;
		
	}
	private void addToExceptions(GeoResource gr){
		if(exceptions==null)exceptions=new ArrayList<GeoResource>();
		exceptions.add(gr);
	}
	/**
	 * Drops places with the same match and word position when the languages are the same set or
	 * the exception carries "Eu" or "PP" (ranks -1 and -3). iter.remove avoids concurrent
	 * modification of the map.
	 */
	private void removeExceptions(){
		for(GeoResource exc:exceptions){
			for(Iterator<Long> iter=placeMap.keySet().iterator(); iter.hasNext();){
				Long gid=iter.next();
				GeoResource gr=placeMap.get(gid);
				if(gr.match.equals(exc.match) && (gr.lang.equals(exc.lang) || exc.lang.contains(-1) || exc.lang.contains(-3)) && gr.wpos==exc.wpos){
					iter.remove();
				}
			}
		}
		//removed all exceptions
		exceptions=null;
	}
	
    public void setWordCount(int n){
    	nWordCount = n;
    }
    
    
	/**Getter of the property <tt>nWordCount</tt>
     * @return  Returns the nWordCount.
     */
    public int getWordCount() {
        return nWordCount;
    }
	/**
	 * Exceptions are removed lazily, once, before the first read. The returned set is the map's
	 * live key view.
	 */
	public Set<Long> getIds(){
		if(exceptions!=null) removeExceptions();
		return placeMap.keySet();
	}
	public Collection<GeoResource> getAllPlaces(){
		if(exceptions!=null) removeExceptions();
		return placeMap.values();
	}
	
	/**
	 * Always returns an empty list, whatever the id.
	 */
	public ArrayList<Object> getOldPlaces(long id){
		ArrayList<Object> foundobjs = new ArrayList<Object>(2);
		return foundobjs;
	}
	public GeoResource getPlace(Long id){
		if(exceptions!=null) removeExceptions();
		return placeMap.get(id);
	}
	/**
	 * Returns only the adjectives in the default language or in lang.
	 */
	public List<SimpleElement> getAdjectives(HashMap<Long, GeoResource> idmap,Integer lang){
		if(adjectives==null)return Collections.emptyList();
		ArrayList<SimpleElement> ret=new ArrayList<SimpleElement>();
		for(GeoResource gr:adjectives){
			if(gr.hasDefaultLang() || gr.lang.contains(lang)){
				SimpleElement adj=gr.asSimpleElement(new SimpleElement("emm:fullgeo"));
				/*adjectives carry the negated id of the place they refer to*/
				adj.setAttribute("id",""+-gr.gid);
				adj.addAttribute("adjective", "true");
				// idmap is keyed by the positive gid, e.g. adjective gid -42 is looked up as 42.
				// If no place is found, the element is still returned, without lat, lon or class.
				GeoResource res=idmap.get(-gr.gid);
				if(res==null) logger.warn("can't find the place the adjective "+gr.gid+" is referring to!!");
				else {
					adj.setAttribute("lat",""+res.lat);
					adj.setAttribute("lon",""+res.lon);
					adj.setAttribute("class",""+res.cls);
				}
				ret.add(adj);
			}
		}
		return ret;
	}
	
}
