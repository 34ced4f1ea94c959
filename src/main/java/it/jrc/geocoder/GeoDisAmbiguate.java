/*
 * Chooses which geographic matches of one RSS item to report as places, provinces, regions or
 * countries, and scores each choice. disAmbiguateResult runs the steps in a fixed order.
 * sortFilterResultTypes splits the candidates into four lists by language, class and entity
 * overlap. removeSmallPlaces and processWeights prune the lists and raise counts using the
 * article's source country and any co-mentioned containers, and processCapitals narrows the places
 * around capitals. getHighScored then picks the winners, and processForLevel can add further
 * results. Counts on the GeoResource objects are changed in place, and the fullGeo map is instance
 * state rebuilt on each call and read afterwards by getFullGeo, so its contents always reflect the
 * most recent call.
 */
package it.jrc.geocoder;

import it.jrc.geocoder.test.Function;
import it.jrc.geocoder.test.GeoSteu;
import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.matcher.MatchResult;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * DisAmbiguator for geo data.
 */
public class GeoDisAmbiguate implements DisAmbiguate {

	/**
	 * Id-to-resource lookup used by createFullPath to resolve province, region and country names,
	 * and by debug output.
	 */
	public HashMap<Long, GeoResource> idmap;
	
	/**
	 * Maps an ISO country code to a country id. It is read forwards for the item's source country
	 * and scanned backwards by getIsoCode.
	 */
	public HashMap<String, Long> isomap;
	
	/**
	 * Language code to rank. It must hold "en": sortFilterResultTypes and processForLanguages
	 * unbox that entry directly, so a missing "en" ends in a NullPointerException.
	 */
	public HashMap<String, Integer> langmap;
	
	public int foundCut = 3;
	
	public int maxThreshold = 10;
	
	/**
	 * Shared by all instances and created by the first constructor call only.
	 */
	private static Logger logger;
	
	/**
	 * The class constants double as bit masks for createFullPath: PLACE 15 sets all four path
	 * parts, PROVINCE 7 sets province, region and country, REGION 3 sets region and country, and
	 * COUNTRY 1 sets the country only. COUNTRY is also compared with GeoResource.cls to spot
	 * capitals.
	 */
	protected static final int PLACE = 15;
	protected static final int PROVINCE = 7;
	protected static final int REGION = 3;
	protected static final int COUNTRY = 1;
	
	
	/**
	 * Id to emm:fullgeo element for every candidate seen in the last call. It is set to null at
	 * the start of disAmbiguateResult, built in getHighScored, pruned later in that call and by
	 * containsCountryCapital, and copied out by getFullGeo.
	 */
	HashMap<Long, SimpleElement> fullGeo = null;
	
	/**
	 * Stores the lookup maps and thresholds as given. The logger is only assigned when the static
	 * field is still null.
	 */
	public GeoDisAmbiguate (String pref, HashMap<Long, GeoResource> ids, HashMap<String, Long> imap, HashMap<String, Integer> lmap, int fcut, int maxt){
		idmap = ids;
		isomap = imap;
		langmap = lmap;
		foundCut = fcut;
		maxThreshold = maxt;
		
		if (logger==null){
			logger = Logger.getLogger(this.getClass().getName());
		}
	}
	
	/**
	 * Uses ProcessRSS.REGIONS as the disambiguation level and copies the result into a fresh
	 * Vector.
	 */
	public Vector<SimpleElement> disAmbiguateResult(MatchResult res, RSSItem item, String text) {
		return new Vector<SimpleElement>(disAmbiguateResult (res, item, text, ProcessRSS.REGIONS));
	}
 
	public Vector<SimpleElement> disAmbiguateResult(MatchResult res, RSSItem item, String text,
			int disambiguateLevel) {
		
		// The caller must pass a GeocodeMatchResult; any other MatchResult fails this cast with a
		// ClassCastException.
		GeocodeMatchResult result = (GeocodeMatchResult) res;
		
		// Clearing here keeps entries from the previous item out of this run. getHighScored
		// creates the map again before the loops below use it.
		fullGeo = null;
		
		
		final HashMap<Long, SimpleElement> retElements = new HashMap<Long, SimpleElement>();
		final ArrayList<GeoResource> countries = new ArrayList<GeoResource>();
		final ArrayList<GeoResource> regions = new ArrayList<GeoResource>();
		final ArrayList<GeoResource> provinces = new ArrayList<GeoResource>();
		ArrayList<GeoResource> places = new ArrayList<GeoResource>();
		
		String lang = item.getLanguage();
		
		// Items without a language are treated as English, matching the fallback in
		// sortFilterResultTypes.
		if (lang == null){
			lang = "en";
		}
		
		// The sorted copy feeds only the debug line below; the pipeline itself works on
		// result.getAllPlaces().
		ArrayList<GeoResource> sortedPlaces = new ArrayList<GeoResource>(result.getAllPlaces());
		Collections.sort(sortedPlaces, new Comparator<GeoResource>() { //case sensitive
			public int compare(GeoResource g1, GeoResource g2) {
				return g1.getCleanName().compareTo(g2.getCleanName());
			} });
		
		
		logger.debug("sortFilterResultTypes " + GeoSteu.myClosure(sortedPlaces,new Function<GeoResource>(){
			
			public String exec(GeoResource par) {
				return par.getCleanName()+":"+GeocodeMatcher.getCompleteInfo(par.gid, PLACE, idmap)+"("+par.gid+","+par.cls+")";
			}}));
		
		// Fills the four empty lists declared above; the item's emm:entity elements are used to
		// drop names that are really entities.
		sortFilterResultTypes (result.getAllPlaces(),  countries, regions, provinces, places, item.getElements("emm:entity"), lang);		
		
		// cid stays 0 when the item has no source country or the code is not in isomap; checks
		// later in the pipeline test cid > 0 before giving any source-country boost.
		long cid = 0;
		if (item.getSourceCountry()!= null && isomap.containsKey(item.getSourceCountry())){
			cid = isomap.get(item.getSourceCountry());
		}
		
		boolean cidMentioned = false;
		for (GeoResource country: countries){
			if (country.gid == cid){
				cidMentioned = true;
			}
		}
		// When countries are mentioned but the source country is not among them, cid becomes -1,
		// turning off every source-country boost. Example: source code maps to id 5 and only
		// country 9 is mentioned, so cid becomes -1.
		if (countries.size() != 0 && cid != 0 && ! cidMentioned ){
			cid = -1;
		}
		
		// Returns a new list, so places is reassigned; the country, region and province lists are
		// passed unchanged.
		places = removeSmallPlaces (places, provinces, regions, countries, cid);
		logger.debug("Remaining         after removesmallplaces : " + GeoSteu.myClosure(places, "getCleanName"));
		logger.debug(GeoSteu.myClosure(places,new Function<GeoResource>(){
			
			public String exec(GeoResource par) {
				return par.getCleanName()+":"+GeocodeMatcher.getCompleteInfo(par.gid, PLACE, idmap) + "("+par.gid+")";
			}}));
		
		// Must run after removeSmallPlaces and before getHighScored, because it rewrites the count
		// and found fields that the selection reads.
		processWeights (places, provinces, regions, countries, cid);
		logger.debug("processCapitals");
		places = processCapitals (places);

		//find the max value in each category
		logger.debug("getHighScored ");
		// Fills retElements with the winners and builds fullGeo as a side effect; found holds the
		// chosen resources for processForLevel.
		Collection<GeoResource> found = getHighScored (retElements, countries, regions, provinces, places);
		
		logger.debug("getHighScored RESULT "+ GeoSteu.myClosure(found, new Function<GeoResource>(){

			public String exec(GeoResource par) {
				return "("+par.cls+") " + par.getCleanName() + " (" + GeocodeMatcher.getCountryName(par.gid) +")";
			}}));
		
		if (disambiguateLevel > 0){
			processForLevel (disambiguateLevel, found, retElements, countries, regions, provinces, places);
		}
		
		// Drops from fullGeo every id that retElements already holds, using the iterator's own
		// remove so the key set can change during the walk. An entry that only shares a position
		// with a result is dropped for one fixed id alone.
		for (Iterator<Long> iterator = fullGeo.keySet().iterator(); iterator.hasNext();) {
			Long gid2 = iterator.next();
			for (Long gid: retElements.keySet()){
				if (gid.longValue() == gid2.longValue()){
					//I am already in the result at the same level (could have been added for another mention) and not by the disambiguation
					iterator.remove();
				}else if(samePos(fullGeo.get(gid2), retElements.get(gid))){
					if (gid2 == 20215){
					iterator.remove();
					}
				}
			}
		}
		
		//remove from fullGeo small same matching position
		
		HashSet<Long> toBeRemoved = new HashSet<Long>();
		// Marks an entry when another entry at the same position has a larger class number.
		// Example: class 3 and class 5 at the same wordpos, so the class 3 entry is marked.
		// Self-comparison never marks, because isBigger needs a strictly larger class.
		for (Iterator<Long> iterator = fullGeo.keySet().iterator(); iterator.hasNext();) {
			long firstGid = iterator.next();
			SimpleElement first = fullGeo.get(firstGid);
			
			for(Long otherOne: fullGeo.keySet()){
				SimpleElement second = fullGeo.get(otherOne);
				if (samePos (first, second) && isBigger (second, first)){
					toBeRemoved.add(firstGid);
				}
			}	
		}
		
		
		// Removal happens after the scan so the key set is not modified while being iterated.
		for(Long l: toBeRemoved){
			fullGeo.remove(l);
		}
	

		return new Vector<SimpleElement>(retElements.values());
	}
	
	

	/**
	 * Compares the numeric "class" attributes, true when second's value is strictly greater. A
	 * missing or non-numeric attribute throws.
	 */
	private boolean isBigger(SimpleElement second, SimpleElement first) {
		int firstCls = Integer.parseInt(first.getAttribute("class").value);
		int secondCls = Integer.parseInt(second.getAttribute("class").value);
		return secondCls > firstCls;
	}



	/**
	 * Compares "wordpos" when both elements carry it, otherwise "pos" when both carry that. It
	 * returns false for a null element or when neither pair is present, so elements without
	 * positions never count as overlapping.
	 */
	private boolean samePos(SimpleElement elem1, SimpleElement elem2) {
		
		if (elem1 != null && elem2 != null 
				&& elem1.getAttribute("wordpos") != null
				&& elem2.getAttribute("wordpos") != null){
			
			return elem1.getAttribute("wordpos").value.equals(elem2.getAttribute("wordpos").value);
		} else if (elem1 != null && elem2 != null 
				&& elem1.getAttribute("pos") != null
				&& elem2.getAttribute("pos") != null){
			
			return elem1.getAttribute("pos").value.equals(elem2.getAttribute("pos").value);
		}
		
		return false;
	}



	/**
	 * Picks winners in priority order: places first, then provinces, regions and countries, adding
	 * each winner to retElements and to the returned collection. The maxima use threshold 0,
	 * meaning no cut-off.
	 */
	public Collection<GeoResource> getHighScored (HashMap<Long, SimpleElement> retElements, final ArrayList<GeoResource> countries, final ArrayList<GeoResource> regions, final ArrayList<GeoResource> provinces, final ArrayList<GeoResource> places){
		final int maxClass = maxClass(places);
		final int placemax = maxValue(places,0);
		final int provincemax = maxValue(provinces,0);
		final int regionmax = maxValue(regions,0);
		final int countrymax = maxValue(countries,0);
		
		final HashMap<Long, GeoResource> found = new HashMap<Long, GeoResource>();
		
		final ArrayList<GeoResource> topscore = new ArrayList<GeoResource>();
		
		logger.debug("  placemax("+placemax + ")" +GeoSteu.myClosure(places,new Function<GeoResource>(){
			
			public String exec(GeoResource par) {
				return par.getCleanName()+":"+GeocodeMatcher.getCompleteInfo(par.gid, PLACE, idmap);
			}}));
		logger.debug("  provincemax("+provincemax + ")");
		logger.debug("  regionmax(" + regionmax + ")" + GeoSteu.myClosure(regions,new Function<GeoResource>(){
			
			public String exec(GeoResource par) {
				return par.getCleanName() + " (" + GeocodeMatcher.getCountryName(par.gid) +")";
			}}));
		logger.debug("  countrymax("+countrymax+")");
		
		// With any positive place score, places are grouped by exact match text and each group
		// gives one top score via getTheBiggest. Example: "Paris" matching ids of class 1 and
		// class 9 yields the class 1 one.
		if (placemax > 0){
			logger.debug("  CHECKING " + placemax);
			if (placemax > 0){
				
					for (ArrayList<GeoResource> sameName: divideByMatch(places)){
						GeoResource biggest = getTheBiggest(sameName);
						logger.debug("  ..adding MANY RES " + biggest.getCleanName()+ " "+biggest.gid+ " as topscores ("+biggest.count+"="+placemax+")");
						topscore.add(biggest);
					}
					

				}else{
					for (GeoResource gr: places){
						logger.debug("   " + gr.getCleanName()+" " + gr.count);
						if (gr.count > placemax*0.75){
							logger.debug("  ..adding " + gr.getCleanName()+ " "+gr.gid+ " as topscores ("+gr.count+"="+placemax+")" +(gr.count > placemax*0.75));
						topscore.add(gr);
						}
					}
				}
		}
		
		
		// Top scores are used unless tooSmallToBeConsidered holds. Resources whose isCaps is false
		// are taken directly; the others go through checkForNewsWire, which may drop them or
		// substitute a place in the same province.
		if (topscore.size() > 0 && ! tooSmallToBeConsidered(maxClass, countries, regions, provinces, places)){
			for (GeoResource gr: topscore){
				logger.debug("  ..looking in topscores");
				if (! gr.isCaps() ){
					retElements.put(gr.gid, createElement(gr, PLACE));
					found.put(gr.gid, gr);
					logger.debug("  ..not caps... so adding it");	
					continue;
				}else{//case sensitive
					logger.debug("  ..is caps");
					GeoResource gnw = checkForNewsWire(places, gr);
					if (gnw != null){
							// When a different place is substituted, it inherits the count of the
							// capitalised match before its element is created, so the score
							// attribute includes both.
							if (gnw.gid != gr.gid){
								logger.debug("  .... count " + gnw.count);
								gnw.count += gr.count;
							}
							
							logger.debug("  ....is newswire adding it " + gnw);
							retElements.put(gnw.gid, createElement(gnw, PLACE));
							found.put(gnw.gid, gnw);
						}
				}
			}
		}else if (provincemax > 0 && provincemax >= regionmax && provincemax>= countrymax){
			for (GeoResource gr: provinces){
				if (gr.count == provincemax){
					logger.debug("  ..using provincemax " + gr.getCleanName() + " " + gr.count);
					retElements.put(gr.gid, createElement(gr, PROVINCE));
					found.put(gr.gid, gr);
				}
			}
		}else if (regionmax >= countrymax){
			for (GeoResource gr: regions){
				logger.debug("Regione " + gr.count + "  " +  GeocodeMatcher.getCountryName(gr.gid) + " - " + regionmax);
				if (gr.count == regionmax){
					logger.debug("  ..using regionmax " + gr.getCleanName()+ " "+gr.gid+" "+GeocodeMatcher.getCountryName(gr.gid));
					retElements.put(gr.gid, createElement(gr, REGION));
					found.put(gr.gid, gr);
				}
			}
		}else if (countrymax > 0){ 
			for (GeoResource gr: countries){
				logger.debug("  ..using countrymax " + gr.getCleanName() + " " + gr.count);
				if (gr.count == countrymax){
					retElements.put(gr.gid, createElement(gr, COUNTRY));
					found.put(gr.gid, gr);
				}
			}
			//countries missing ONLY ONE CAPITAL CITY
			for (GeoResource gr: places){				
				if ((gr.cls == COUNTRY) && gr.count >= 2){		
					logger.debug("  ..adding low score capitals " + gr.getCleanName());
					retElements.put(gr.gid, createElement(gr, PLACE));
					found.put(gr.gid, gr);
				}
			}
		}
		
		// fullGeo is created here on the first pass of a call. The collection overload skips ids
		// already present, so on a shared id the earlier list wins: places, then top scores,
		// provinces, regions, countries.
		if (fullGeo ==null){
			fullGeo = new HashMap<Long, SimpleElement>(); 
		}
		
		addToFullGeo(places);
		addToFullGeo(topscore);
		addToFullGeo(provinces);
		addToFullGeo(regions);
		addToFullGeo(countries);
	
		logger.debug("   getHighScored results: " + found);
		return found.values();
	}
	
	/**
	 * Groups by exact, case-sensitive match text. The groups come from a HashMap, so their order
	 * is unspecified.
	 */
	private Collection<ArrayList<GeoResource>> divideByMatch(ArrayList<GeoResource> places) {
		final HashMap<String, ArrayList<GeoResource>> map = new HashMap<String, ArrayList<GeoResource>>();
		for(GeoResource p: places){
			ArrayList<GeoResource> curr = null;
			if ((curr=map.get(p.match)) == null){
				curr = new ArrayList<GeoResource>(Arrays.asList(p));
				map.put(p.match, curr);
			}else{
				curr.add(p);
			}
		}
		
		return map.values();
	}



	/**
	 * Builds one emm:fullgeo element whose value is the matched text, with ISO code, full path and
	 * current score attributes. It replaces any element already stored under the same id.
	 */
	private void addToFullGeo(GeoResource gr) {
		SimpleElement newElem = gr.asSimpleElement(new SimpleElement("emm:fullgeo"));
		newElem.setValue(gr.match);
		newElem.setAttribute("iso", getIsoCode(GeoUtils.getCountryId(gr.gid)));
		newElem.setAttribute("name", createFullPath(gr));
		newElem.setAttribute("score", ""+gr.count);
		if (fullGeo == null){
			 fullGeo = new HashMap<Long, SimpleElement>();
		}
		fullGeo.put(gr.gid, newElem);
	}



	/**
	 * Requires fullGeo to exist already; getHighScored creates it before calling this.
	 */
	private void addToFullGeo(Collection<GeoResource> places) {
		for (GeoResource gr: places){
			if (fullGeo.get(gr.gid) == null){
				addToFullGeo(gr);
			}
		}
	}



	/**
	 * Only applies when the largest place class value is 4 or more, that is, no place has class
	 * below 4. Places are checked in list order and the first decisive one settles it: a place
	 * inside a mentioned region or province gives false, while a place sharing a name with a
	 * mentioned country, province or region gives true.
	 */
	protected boolean tooSmallToBeConsidered(int maxClass,
			ArrayList<GeoResource> countries, ArrayList<GeoResource> regions,
			ArrayList<GeoResource> provinces, ArrayList<GeoResource> places) {
		logger.debug("  tooSmallToBeConsidered: maxclass("+maxClass+")");
		if (maxClass >= 4){
			logger.debug("      could be too small...");
			//check if in some region, country or province
			for (GeoResource place: places){
				if (regionContains(regions, place) || provinceContains (provinces, place)){
					logger.debug("         Something contains it");
					return false;
				}else if (contains(countries, place) || contains(provinces, place) || contains (regions, place)){
					logger.debug("         Same name with something bigger contains it");
					return true;
				}
			}
		}
		
		return false;
	}



	/**
	 * True on the first province that GeoUtils.inProvince reports as containing the place.
	 */
	private boolean provinceContains(ArrayList<GeoResource> provinces,
			GeoResource place) {
		for (GeoResource province: provinces){
			if (GeoUtils.inProvince(place.gid, province.gid)){
				return true;
			}
		}
		
		return false;
	}



	/**
	 * True on the first region that GeoUtils.inRegion reports as containing the place.
	 */
	private boolean regionContains(ArrayList<GeoResource> regions,
			GeoResource place) {
		for (GeoResource region: regions){
			if( GeoUtils.inRegion(place.gid, region.gid)){
				return true;
			}
		}
		
		return false;
	}



	/**
	 * Works on any resource list: true when an entry has the same clean name or the same match
	 * text as the place, compared case-sensitively.
	 */
	private boolean contains(ArrayList<GeoResource> regions, GeoResource place) {
		for (GeoResource region: regions){
			if( region.getCleanName().equals(place.getCleanName()) || region.match.equals(place.match)){
				return true;
			}
		}
		
		return false;
	} 
	
	/**
	 * Vector-based selection kept alongside getHighScored. Places below 9 are ignored unless
	 * dislevel is negative, and regions below 9 always are. Example: placemax 7 with dislevel 0
	 * becomes 0, letting regions or countries win.
	 */
	public Vector<GeoResource> oldProcessForLevel0 (Vector<SimpleElement> retElements, final ArrayList<GeoResource> countries, final ArrayList<GeoResource> regions, final ArrayList<GeoResource> provinces, final ArrayList<GeoResource> places, int dislevel){
	
		final int filter = (dislevel < 0) ? 0 : 9;
		final int placemax = maxValue(places, filter);
		final int provincemax = maxValue(provinces, 0);
		final int regionmax = maxValue(regions, 9);
		final int countrymax = maxValue(countries);
		
		final Vector<GeoResource> found = new Vector <GeoResource> (5);
		
		// When places do not win outright, only places at the maximum that also found a country,
		// region or province are kept as top scores.
		boolean placewon = placemax >= provincemax && placemax >= regionmax && placemax >= countrymax;
		ArrayList<GeoResource> topscore = new ArrayList<GeoResource>();
		
		if (placemax > 0){
			for (GeoResource gr: places){
				if ((gr.count == placemax && placewon) || !placewon && (gr.count == placemax && (gr.countryFound > 0 || gr.regionFound > 0 || gr.provinceFound > 0))){
						topscore.add(gr);
				}
			}
		}
		
		// The place branch is used only when more than one top score exists and their match texts
		// differ; otherwise selection falls through to provinces, regions and countries.
		if (topscore.size() > 1 && ! sameName(topscore)){
			for (GeoResource gr: topscore){
				if (! gr.isCaps() ) {
					retElements.add(createElement(gr, PLACE));
					found.add(gr);				
				}else{
					
					//case sensitive
					if (gr.isCaps()){
						
						GeoResource gnw = checkForNewsWire(places, gr);
						if (gnw != null){
							if (gnw.gid != gr.gid){
								gnw.count += gr.count;
							}
							retElements.add(createElement(gnw, PLACE));
							found.add(gnw);
						}
					}
				}
			}
		}else if (provincemax > 0 && provincemax >= regionmax && provincemax>= countrymax){
			for (GeoResource gr: provinces){
				if (gr.count == provincemax){
					retElements.add(createElement(gr, PROVINCE));
					found.add(gr);
				}
			}
		}else if (regionmax >= countrymax){
			for (GeoResource gr: regions){
				if (gr.count == regionmax){
					retElements.add(createElement(gr, REGION));
					found.add(gr);
				}
			}
		}else if (countrymax > 0){
			for (GeoResource gr: countries){
				if (gr.count == countrymax){
					retElements.add(createElement(gr, COUNTRY));
					found.add(gr);
				}
			}
			//countries missing ONLY ONE CAPITAL CITY
			for (GeoResource gr: places){				
				if ((gr.cls == COUNTRY) && gr.count >= 2){		
					retElements.add(createElement(gr, PLACE));
					found.add (gr);
				}
			}
			
		}
		
		
		
		
		return found;
	}
	
	

	/**
	 * Empty lists count as same-named and single-element lists as not. Longer lists are true only
	 * when every match text equals the first, compared case-sensitively.
	 */
	public boolean sameName(ArrayList<GeoResource> sameName) {
		if (sameName.size() == 0){
			return true;
		}else if (sameName.size() == 1){
			return false;
		}
		
		String firstname = sameName.get(0).match;
		boolean same = true;
		for (int loop =1; loop < sameName.size(); ++loop){
			
			if (! firstname.equals(sameName.get(loop).match)){
				same = false;
			}
			
		}
		
		return same;
	}



	/**
	 * Adds results beyond the winners. pclass = level - 3 caps the class a place may have, so
	 * level 8 allows classes up to 5. processed collects the country, region and province ids of
	 * each winner, plus the winner itself, so containers of results already chosen are not added
	 * again.
	 */
	public void processForLevel(int level, Collection<GeoResource> found, HashMap<Long, SimpleElement> retElements, final ArrayList<GeoResource> countries, final ArrayList<GeoResource> regions, final ArrayList<GeoResource> provinces, final ArrayList<GeoResource> places){
		logger.debug("processForLevel ("+level+")");
		int pclass = level - 3;
		ArrayList<Long> processed = new ArrayList<Long> (100);
		for (GeoResource gr: found){
			long testid = GeoUtils.getCountryId(gr.gid);
			if (! processed.contains(testid)){
				processed.add(testid);
			}
			testid = GeoUtils.getRegionId(gr.gid);
			if (! processed.contains(testid)){
				processed.add(testid);
			}
			testid = GeoUtils.getProvinceId(gr.gid);
			if (! processed.contains(testid)){
				processed.add(testid);
			}
			//added also gr itself here
			processed.add(gr.gid);
		}
		
		//Give priority to places level, if there is something really good it is already into retElement..
		//check if there are province which regions and countries were found... if yes add that too
		//check for regions and same rules
		//check for countries 
		
		for (GeoResource gr: places){			
			// A place is added if it is not a winner and one of three holds: it is the only place
			// and has class 2 or 3, or its class is at most pclass with a province or region found
			// and a country found, or it is a capital (class COUNTRY).
			if (! found.contains(gr) && ((places.size() == 1 && (gr.cls == 2 || gr.cls == 3)) || (gr.cls <= pclass && (gr.provinceFound > 0 || gr.regionFound > 0) && gr.countryFound > 0) || gr.cls == COUNTRY)){
				logger.debug("   1:places " + gr.getCleanName() + "  (pclass="+pclass+")" + (gr.cls <= pclass) + "  " + (gr.provinceFound > 0 || gr.regionFound > 0) + "  " +(gr.countryFound > 0));
				retElements.put(gr.gid, createElement(gr, PLACE));
				long testid = GeoUtils.getCountryId(gr.gid);
				if (! processed.contains(testid)){
					processed.add(testid);
				}
				testid = GeoUtils.getRegionId(gr.gid);
				if (! processed.contains(testid)){
					processed.add(testid);
				}
				testid = GeoUtils.getProvinceId(gr.gid);
				if (! processed.contains(testid)){
					processed.add(testid);
				}
			}
		}
		
		logger.debug("   SAME REGION ? " + places);
		// When at least two places share a region, the one picked by getTheBiggest is added as
		// well.
		if (places.size()> 1 && areInTheSameRegion(places)){
			GeoResource gr = getTheBiggest (places);
			logger.debug("   1b:places in the SAME REGION " + gr);
			retElements.put(gr.gid, createElement(gr, PLACE));
		}
		
		// Provinces need both a region and a country found, and must not be a winner or already
		// covered by processed.
		if (level >= ProcessRSS.PROVINCES){
			for (GeoResource gr: provinces){
				logger.debug("   2:provinces" + gr.getCleanName() + "  regFound:" + gr.regionFound + " countryFound:" + gr.countryFound);
				if (! found.contains(gr) && !processed.contains(gr.gid) && gr.regionFound > 0 && gr.countryFound > 0){
					retElements.put(gr.gid, createElement(gr, PROVINCE));
					long testid = GeoUtils.getCountryId(gr.gid);
					if (! processed.contains(testid)){
						processed.add(testid);
					}
					testid = GeoUtils.getRegionId(gr.gid);
					if (! processed.contains(testid)){
						processed.add(testid);
					}
				}
			}
		}
		
		// Regions additionally need a positive count and no capital conflict.
		// containsCountryCapital also prunes fullGeo, so evaluating it in the debug line above can
		// already remove entries.
		if (level >= ProcessRSS.REGIONS){
			for (GeoResource gr: regions){
				logger.debug("   3:regions " + gr.getCleanName() + "  country found : " + gr.countryFound +  "  " + gr.count +" capital found " + containsCountryCapital (found,retElements,gr));
				if (! found.contains(gr) && !processed.contains(gr.gid) && gr.countryFound > 0 && !containsCountryCapital (found,retElements,gr) && gr.count > 0){
					retElements.put(gr.gid, createElement(gr, REGION));
					long testid = GeoUtils.getCountryId(gr.gid);
					if (! processed.contains(testid)){
						processed.add(testid);
					}
					testid = GeoUtils.getRegionId(gr.gid);
					if (! processed.contains(testid)){
						processed.add(testid);
					}
				}
			}
		}
		
		
		// Countries are added when neither a winner nor a container of anything already added.
		if (level >= ProcessRSS.COUNTRIES){
			for (GeoResource gr: countries){
				logger.debug("   3:countries" + gr.getCleanName());
				
				if (! found.contains(gr) && !processed.contains(gr.gid)){
					retElements.put(gr.gid, createElement(gr, COUNTRY));
				}
			}
		}
		
		logger.debug("   RESULTS " + retElements.values().toString().replaceAll(", ", "\n"));
		
		
	}
	
	

	
	/**
	 * True when a winning capital lies in the region's country, or when a result element has the
	 * region's match text and its "pos" attribute contains the region's position as a substring.
	 * Example: region position 12 matches pos "112,40" as well. Both paths prune fullGeo before
	 * returning.
	 */
	private boolean containsCountryCapital(Collection<GeoResource> found,
			HashMap<Long, SimpleElement> retElements, GeoResource gr) {
		
		for(GeoResource foundgr: found){
			logger.debug("\t\tWASH1 problem " + gr +  "  " + (foundgr.cls == COUNTRY && GeoUtils.getCountryId(foundgr.gid) == GeoUtils.getCountryId(gr.gid)));
			if (foundgr.cls == COUNTRY && GeoUtils.getCountryId(foundgr.gid) == GeoUtils.getCountryId(gr.gid)){
				
				//remove foundgr from fullgeo
				removeFromFullGeo (foundgr);
				return true;
			}
		}
		
		for (SimpleElement elem: retElements.values()){
			if (elem.getValue().equals(gr.match) && elem.getAttributeValue("pos").contains(gr.cposition +"")){
				logger.debug("\t\tWASH2 problem " + gr + "  " + elem.getValue()+ " " + elem.getAttributeValue("pos")+ " = " + gr.cposition);
				//remove elem from fullgeo
				removeFromFullGeo (elem);
				return true;
			}
		}		
		
		return false;
	}



	/**
	 * Removes fullGeo entries whose value equals the element's value but whose id, as text,
	 * differs from the element's "id" attribute.
	 */
	private void removeFromFullGeo(SimpleElement elem) {
		for (Iterator<Long> it = fullGeo.keySet().iterator();it.hasNext();){
			Long gid = it.next();
			SimpleElement fromFullGeo = fullGeo.get(gid);
			if (fromFullGeo.getValue().equals(elem.getValue()) && ! (gid+"").equals(elem.getAttributeValue("id"))){
				logger.debug("Removing from FULLGEO2 "+elem);
				it.remove();
			}
		}
	}



	/**
	 * Removes fullGeo entries with the resource's match text under any other id, keeping the
	 * resource's own entry.
	 */
	private void removeFromFullGeo(GeoResource res) {
		for (Iterator<Long> it = fullGeo.keySet().iterator();it.hasNext();){
			Long gid = it.next();
			SimpleElement fromFullGeo = fullGeo.get(gid);
			if (fromFullGeo.getValue().equals(res.match) && gid != res.gid){
				logger.debug("Removing from FULLGEO1 "+res);
				it.remove();
			}
		}
	}



	/**
	 * Returns the resource with the lowest class number, the first one on ties, or null for an
	 * empty list. When that lowest class occurs more than once, it instead returns the highest
	 * count across the whole list, again the first on ties.
	 */
	private GeoResource getTheBiggest (ArrayList<GeoResource> places) {
		
		GeoResource ret = null;
		int minClass = 100;
		boolean moreThanOne = false;
		for(GeoResource geoResource: places){
			if (ret == null){
				ret = geoResource;
				minClass = ret.cls;
				moreThanOne = false;
			}else if (geoResource.cls < ret.cls){
				ret = geoResource;
				moreThanOne = false;
			}else if (geoResource.cls == ret.cls){
				moreThanOne = true;
			}
		}
		if (moreThanOne){
			logger.debug("\t\t\t\tgetTheBiggest:We have more than one with the same class");
			ret = null;
			for(GeoResource geoResource: places){
				if (ret == null){
					ret = geoResource;
				}else if (geoResource.count > ret.count){
					ret = geoResource;
				}
			}
		}
		return ret;
	}



	/**
	 * True as soon as two places share a region id, detected by HashSet.add returning false.
	 * Example: ids in regions A, B, A gives true at the third place.
	 */
	private boolean areInTheSameRegion(ArrayList<GeoResource> places) {
		if (places.size() < 2){
			return false;
		}
		
		Iterator<GeoResource> iter = places.iterator();
		
		HashSet<Long> regions = new HashSet<Long>();
		
		while (iter.hasNext()){
			GeoResource other = iter.next();
			if (! regions.add(GeoUtils.getRegionId(other.gid))){
				//duplicate!! e quindi lo stesso!..mi fermo
				logger.debug("\t\t\t\tRegion is " + idmap.get(GeoUtils.getRegionId(other.gid)));
				return true;
			}
		}
		return false;
	}


	/**
	 * True only when every place has the same region id as the first; fewer than two places give
	 * false.
	 */
	private boolean OLDareInTheSameRegion (ArrayList<GeoResource> places){
		if (places.size() < 2){
			return false;
		}
		
		Iterator<GeoResource> iter = places.iterator();
		
		GeoResource first = iter.next();
		long gid = GeoUtils.getRegionId(first.gid);
		
		while (iter.hasNext()){
			GeoResource other = iter.next();
			logger.debug(gid  +"  " + GeoUtils.getRegionId(other.gid));
			if (gid != GeoUtils.getRegionId(other.gid)){
				return false;
			}
		}
		return true;
		
	}
	
	/**
	 * Adds 10 to a region's count for each category value found as a case-sensitive substring of
	 * its clean name.
	 */
	private void setMetaRegionWeights(ArrayList<GeoResource> regions, ArrayList<SimpleElement> cats) {
		for (GeoResource gr: regions){
			String rname = gr.getCleanName();
			for (SimpleElement se: cats){
				if (rname.indexOf(se.getValue()) >= 0){
					gr.count += 10;
				}
			}
		}
		
	}


	/**
	 * Without capital-class places the list is returned as is. Otherwise capitals are kept, and so
	 * is each other place that, for some capital, shares its region, or has class below 5 in the
	 * same country, or has the same name and a province found. A place is appended once per
	 * capital it satisfies, so duplicates can appear.
	 */
	public ArrayList<GeoResource> processCapitals(ArrayList<GeoResource> places){
	
		
		ArrayList<GeoResource> caps = new ArrayList<GeoResource>();
		ArrayList<GeoResource> tokeep = new ArrayList<GeoResource>();
		
		for (GeoResource gr: places){
			if (gr.cls == COUNTRY){
				caps.add (gr);
				tokeep.add(gr);
			}
		}
		
		if (caps.size() == 0){
			logger.debug("  No capitals found...");
			return places;
		}
	
		for (GeoResource gr: places){
			if (gr.cls != COUNTRY){
				for (GeoResource cap: caps){
					if (GeoUtils.sameRegion(cap.gid, gr.gid) || (gr.cls < 5 && GeoUtils.sameCountry(gr.gid, cap.gid))){
						tokeep.add (gr);
					}else if (gr.name.equals(cap.name) && gr.provinceFound > 0){
						tokeep.add(gr);
					}
				}
			}
		}
		
		if (tokeep.size() > 0){
			return tokeep;
		}
		
		return places;
		
	}
	

	
	/**
	 * Splits candidates into the four output lists. A language not in langmap falls back to
	 * English. bigNames collects match texts of class magnitude below 3 and serves as the
	 * substring guard for countries.
	 */
	public void sortFilterResultTypes (Collection<GeoResource> ids, ArrayList<GeoResource> countries, 
                                               ArrayList<GeoResource> regions, ArrayList<GeoResource> provinces, 
                                               ArrayList<GeoResource> places, ArrayList<SimpleElement> entities, String lang){
                                               

		Integer langRank =  langmap.get(lang);		
		if (langRank == null){
			langRank = langmap.get("en");
		}		

		int lval = langRank.intValue();
		int en = langmap.get("en");
		
		ArrayList<String> allnames = new ArrayList<String>(ids.size());
		ArrayList<String> bigNames = new ArrayList<String>();
		for (GeoResource gr: ids){
			allnames.add(gr.match);
			if (Math.abs(gr.cls) < 3){
				//must be for matchers.. is big enough
				bigNames.add(gr.match);
			}
		}
		String discarded = "";
		// Class -1 country ids in an allowed language become countries unless they are part of a
		// longer big name or appear among the entities. Candidates failing that test fall through
		// to the general branch below.
		for (GeoResource gr: ids){
			//handle -1 (COUNTRIES) different from rest		
			if (gr.cls == -1 && GeoUtils.isCountry(gr.gid) && (gr.lang.contains(lval) || gr.hasDefaultLang() || gr.lang.contains(en)) && !isSubstring (bigNames, gr.match)){//Class -1 are ENTITY/COUNTRY
				
				if (! GeoUtils.listContains(entities, gr.match)){
					countries.add(gr);
				}else{
					logger.debug("Skipping " + gr.match + " enities are : " + entities);
				}
				
				continue;
			}else if (gr.cls >= -2 && ! isSubstring (allnames, gr.match)){
				if (!gr.lang.contains(lval) && !gr.hasDefaultLang() && !gr.lang.contains(en) ){
					discarded += gr.getCleanName() + " a " + gr.cls + "  " + gr.gid+"(lang "+lval+"  "+gr.lang+gr.lang.contains(lval)+" " +gr.hasDefaultLang() +" "+ gr.lang.contains(en)+ "), ";
					continue;
				}
				if (GeoUtils.isCountry(gr.gid))
					countries.add(gr);
				else if ((! GeoUtils.listContainsExactly(entities, gr.match)) && (! overlap (entities,gr))){
					if (GeoUtils.isRegion(gr.gid)) { //region
							regions.add(gr);
					}else if (GeoUtils.isProvince(gr.gid)){ //province
							provinces.add(gr);
					}else{
							places.add(gr);
					}
				}else{
					discarded += gr.getCleanName() + " ENTITY " + gr.gid + ", ";
				}
			}else{
				discarded += gr.getCleanName() + " b " + gr.cls + "  " + gr.gid + ", ";
			}
		}
		logger.debug("\tDiscarded places " + discarded);
		logger.debug("Places  " + places);
		
	}
	
	
	/**
	 * Entity spans are [pos, pos + value length] and match spans are [cposition, cposition + match
	 * length], both with inclusive ends, so touching spans overlap. Example: an entity at 10 of
	 * length 5 covers 10 to 15, so a match at 15 overlaps. Entities without a "pos" are skipped,
	 * and null entities give false.
	 */
	private boolean overlap(ArrayList<SimpleElement> entities, GeoResource gr) {
		if (entities != null)
		for (SimpleElement ent: entities){
			if (ent.getAttributeValue("pos") == null || "".equals(ent.getAttributeValue("pos"))){
				continue;
			}
			String[] poss = ent.getAttributeValue("pos").split(",");
			int length =ent.getValue().length();
			for (int i = 0; i < poss.length; ++i){
				int startEnt=Integer.parseInt(poss[i]);
				int endEnt = startEnt + length;
				for (String grPosStr: gr.cposition.split(",")){
					int grPosStart = Integer.parseInt(grPosStr);
					int grPosEnd = grPosStart + gr.match.length();
					if ((startEnt <= grPosStart && grPosStart <= endEnt) || (grPosStart <= startEnt && startEnt <= grPosEnd)){
						return true;
					}
				}
			}
		}
		return false;
	}



	/**
	 * Case-insensitive containment, checked only against strictly longer names, so a name never
	 * excludes itself or an equal-length duplicate.
	 */
	boolean isSubstring (ArrayList<String> names, String test){
		for (String name: names){
			int len = test.length();
			int nlen = name.length();
			if (nlen > len){
				if (name.toLowerCase().contains(test.toLowerCase())){
					logger.debug("                   " + name + " contains " + test);
					return true;
				}
			}
		}
		
		return false;
		
	}
	
	
	

	/**
	 * Raises scores by containment. A region in the source country is multiplied by 10, and by 10
	 * again for each mentioned country containing it (only the source country when cid > 0).
	 * Example: count 2, inside the source country, which is also mentioned, gives 200.
	 */
	public void processWeights (ArrayList<GeoResource> places, ArrayList<GeoResource> provinces, ArrayList<GeoResource> regions, ArrayList<GeoResource> countries, long cid){
		logger.debug ("processWeights  on "+ places.size() + " places");
		for (GeoResource gr: regions){
			if (cid > 0 && GeoUtils.inCountry(gr.gid, cid)){
				gr.count *= 10;
				
				gr.countryFound = 1;
				logger.debug ("  processWeights  in CID country "+ gr.count);
				
			}
			
			for (GeoResource gr2: countries){
				if (GeoUtils.inCountry(gr.gid, gr2.gid) && (cid <= 0 || cid == gr2.gid)){
					gr.count *= 10;	
					gr.countryFound += gr2.count+1;
					logger.debug ("  processWeights  in COUNTRY "+ gr.count);
				}		
			}
		}
		
		// Each province is multiplied by the count of the first containing region with a different
		// name; with none it is zeroed. Example: province 3 inside a region now at 20 gives 60,
		// and regionFound 60.
		for (GeoResource gr: provinces){
			
			Iterator<GeoResource> iter = regions.iterator();
			boolean match = false;
			
			while(iter.hasNext() && !match){
				
				GeoResource gr2 = iter.next();
				
				if(!gr2.name.equalsIgnoreCase(gr.name) && GeoUtils.inRegion(gr.gid, gr2.gid)){
					
					gr.count *= gr2.count;
					gr.regionFound = gr.count;
					match = true;
				}			
			}
			
			if (!match){
				gr.count = 0;
			}
		}
		
		
		// Places get an additive extra. In the source country that is +10 for classes 1 and 2,
		// else +3. Each mentioned containing country adds 10 times its count for classes 1 and 2.
		// Regions and provinces are weighted before this loop, so the region and province counts
		// added here already include their multipliers.
		for (GeoResource gr: places){
			logger.debug("  processWeights (scoring): " + gr.getCleanName() + " (" + GeocodeMatcher.getCountryName(gr.gid) +"  " +gr.gid+ " -> " + gr.count + ")");
			int extra = 0;
			
				if (cid > 0 && GeoUtils.inCountry(gr.gid, cid)){
					if (gr.cls < 3 && gr.cls > 0){
										
					extra += 10;
					logger.debug ("  processWeights  in SOURCE COUNTRY "+ extra);
					gr.countryFound = 1;
					
					
					}else {
						extra += 3;			
						gr.countryFound = 1;
						logger.debug ("  processWeights  in REGION MENTIONED "+ gr.countryFound);
					}
				}
				
				for (GeoResource gr2: countries){
					if (GeoUtils.inCountry(gr.gid, gr2.gid)){
						if (gr.cls < 3 && gr.cls > 0){
							extra += 10*gr2.count;
							logger.debug ("  processWeights  in CITIES MENTIONED "+ gr2.getCleanName() + "  " +  gr.getCleanName());
							gr.countryFound = 1;
						}else{
							gr.countryFound = 1;
							
						}
						
					}
				}
				
				for (GeoResource gr2: regions){
					logger.debug ("   ..processWeights  in country MENTIONED : " + gr + " same region?? " + gr2 + " "+ GeoUtils.inRegion(gr.gid, gr2.gid));
					
					logger.debug("   \tsameCountryButNotContainedEachOther: " + sameCountryButNotContainedEachOther (gr, gr2, cid));
					if (GeoUtils.inRegion(gr.gid, gr2.gid) || sameCountryButNotContainedEachOther (gr, gr2, cid)){
						logger.debug ("  ..comparing : "+gr.match + " (" + GeocodeMatcher.getCountryName(gr.gid) + "," + gr.gid+")" +  " = " + gr2.match + " ("+  GeocodeMatcher.getCountryName(gr2.gid) + ", " + gr2.gid+")" +   " extra : " + extra);
						// A place named like its region keeps the region's weight only if extra
						// already exceeds 10 and its count is above 1; otherwise the region's
						// count becomes -1, which maxValue then treats as no score.
						if (gr.match.equalsIgnoreCase(gr2.match)){
							//stesso nome...
							if (extra > 10 && gr.count > 1){
								extra += 10*gr2.count;
								logger.debug ("  processWeights  in country MENTIONED "+ extra);
							}else{
								
								//this is the case of the word Washington, that is both a city (another country) and
								//a region (this country, part of the list of regions)
								//region Washington is removed and not considered in the solver
								
								logger.debug("\t\tRemoving (Washington-Problem) : " + gr2 + "  " +gr2.count);
								gr2.count = -1;
							}
							gr.regionFound = gr2.count;
						}else{
							extra += 10*gr2.count;
							gr.regionFound = gr2.count;
							logger.debug("\t\tAdding Extras : " + extra + "  found region for " + gr);
						}
					}
				}
				
				for (GeoResource gr2: provinces){
					//Agrigento = Agrigento vs Agrigentino
					if (GeoUtils.inProvince(gr.gid, gr2.gid) && GeoUtils.sameRegion(gr.gid, gr2.gid)){
						extra += gr2.count;
						gr.provinceFound = gr2.count;
					}
				}
			gr.count += extra;
			logger.debug("\t\t\t\tCount for " +gr + " -> " +gr.count);
		}
		
	}
	
	
	/**
	 * True when both resources are in country cid and neither is a province or region containing
	 * the other. Example: a city and an unrelated region in the same country gives true, while a
	 * city and its own region gives false.
	 */
	private boolean sameCountryButNotContainedEachOther(GeoResource gr, GeoResource gr2, long cid) {
		
		if (GeoUtils.inCountry(gr.gid, cid) && GeoUtils.inCountry(gr2.gid, cid)){
			if ((GeoUtils.isProvince(gr.gid) && !GeoUtils.isProvince(gr2.gid) && !GeoUtils.isRegion(gr2.gid) && GeoUtils.inProvince(gr2.gid, gr.gid)) ||
			(GeoUtils.isProvince(gr2.gid) && ! GeoUtils.isProvince(gr.gid) && !GeoUtils.isRegion(gr.gid) && GeoUtils.inProvince(gr.gid, gr2.gid))){
				return false;
			}else if ((GeoUtils.isRegion(gr.gid) && ! GeoUtils.isRegion(gr2.gid) && GeoUtils.inRegion(gr2.gid, gr.gid)) ||
			(GeoUtils.isRegion(gr2.gid) && ! GeoUtils.isRegion(gr.gid) && GeoUtils.inRegion(gr.gid, gr2.gid))){
				return false;
			}
			
			return true;
		}
		
		return false;
	}




	/**
	 * Returns the smallest class value, the biggest kind of resource, or 1000 for an empty list.
	 */
	public int maxClass (ArrayList<GeoResource> tocheck){
		int ret = 1000;
		for(GeoResource gr: tocheck){
			ret = Math.min(ret, gr.cls); //smaller the number, bigger the geo res
		}
		return ret;
	}
	
		
	/**
	 * The maximum count is floored at 0, so negative counts never win. A positive threshold zeroes
	 * any maximum below it. Example: threshold 9 turns 7 into 0 and keeps 12.
	 */
	public int maxValue (ArrayList<GeoResource> tocheck, int threshold){
		int maxvalue = 0;
		for (GeoResource gr: tocheck){
			if (gr.count > maxvalue){
				maxvalue = gr.count;
			}
		}
		
		if (threshold > 0 && maxvalue < threshold){
			maxvalue = 0;
		}
		
		logger.debug("\t\tmaxValue max:" + maxvalue + "  <-- " + GeoSteu.myClosure(tocheck,new Function<GeoResource>(){
			
			public String exec(GeoResource par) {
				return par.getCleanName() + "(" + par.gid + "," + par.count + ")";
			}}));
		
		return maxvalue;
	}
	
	public int maxValue (ArrayList<GeoResource> tocheck){
		return maxValue (tocheck,-1);
	}
	
	/**
	 * Chooses the path mask from the kind of id, so a province id gives PROVINCE (7) and a plain
	 * place gives PLACE (15).
	 */
	public String createFullPath (GeoResource res){
		int type = -1;
		if (GeoUtils.isCountry(res.gid)){
			type = COUNTRY;
		}else if (GeoUtils.isRegion(res.gid)){
			type = REGION;
		}else if (GeoUtils.isProvince(res.gid)){
			type = PROVINCE;
		}else{
			type = PLACE;
		}
		
		return createFullPath (res, type);
	}
	
	/**
	 * Builds a colon-separated path from the mask bits. Example: PROVINCE 7 gives
	 * "province:region:country", and unknown parts print "-". The place name prefers
	 * GeocodeMatcher.defPlacename over the clean name.
	 */
	public String createFullPath (GeoResource res, int type){
		StringBuilder sb = new StringBuilder();
		
		if ((type&8) == 8){
			String name = GeocodeMatcher.defPlacename.get(res.gid);
			sb.append(name == null ? res.getCleanName() : name).append(":");
		}
		if ((type&4) == 4){
			GeoResource gr = idmap.get(GeoUtils.getProvinceId(res.gid));
			String name = gr != null ? gr.getCleanName() : "-";
			sb.append(name).append(":");
		}
		if ((type&2) == 2){
			GeoResource gr = idmap.get(GeoUtils.getRegionId(res.gid));
			String name = gr != null ? gr.getCleanName() : "-"; 
			sb.append(name).append(":");
		}
		
		if ((type&1) == 1){
			GeoResource gr = idmap.get(GeoUtils.getCountryId(res.gid));
			// idmap only decides whether the country is known; the printed name comes from
			// GeocodeMatcher.getCountryName.
			String name = gr != null ? GeocodeMatcher.getCountryName(res.gid) : "-";
			sb.append(name);
		}
		
		return sb.toString();
	}

	public SimpleElement createElement (GeoResource res, int type){
		
		// The low nine bits of the id are used as the country key for getIsoCode, while
		// addToFullGeo derives it through GeoUtils.getCountryId.
		long country = res.gid & 0x1ffL;
		SimpleElement ret = res.asSimpleElement(createFullPath(res, type), getIsoCode(country));
		ret.addAttribute("score",""+res.count);
				
		return ret;
	}
	
	
	/**
	 * Reverse lookup by linear scan of isomap, giving null when no code maps to the id. If several
	 * codes share an id, HashMap iteration order decides which is returned.
	 */
	public String getIsoCode(long country) {
		for (String code: isomap.keySet()){
			if (country == isomap.get(code)){
				return code;
			}
		}
		
		return null;
	}



	/**
	 * Keeps the places whose clean name GeoUtils.listContains does not find in the entities.
	 */
	public ArrayList<GeoResource> replaceEntities (ArrayList<GeoResource> places, ArrayList<SimpleElement> entities){
		ArrayList<GeoResource> retval = new ArrayList<GeoResource>(places.size());
		String geoname;	
		
		for (GeoResource pid: places){
			
			geoname = pid.getCleanName();
			if (! GeoUtils.listContains(entities, geoname)){
				retval.add(pid);
			}
		}
		
		return retval;
	}

	
	/**
	 * Capitalised matches in full upper case within the first 100 word positions give null, so the
	 * caller drops them. Otherwise it looks for another place with a different name in the same
	 * country and province and returns it, or the original when none qualifies.
	 */
	protected GeoResource checkForNewsWire (ArrayList<GeoResource> places, GeoResource gwire){
		int distance = 5000;
		GeoResource selected = null;
		//if all caps means it is probably a newswire... else...
		if (gwire.match.equals(gwire.match.toUpperCase()) && gwire.wpos < 100){
			//it is all caps and near the start... so is newswire
			logger.debug("               checkForNewsWire: is newswire... not adding it! " + gwire);
			return null;
		}
		
		for (GeoResource gr: places){
			if (gr.gid != gwire.gid && GeoUtils.sameCountry(gr.gid, gwire.gid) && GeoUtils.sameProvince(gr.gid, gwire.gid)){			
				// A candidate replaces the selection when it is nearer and at least as small a
				// class. Any later candidate with a strictly larger class value also replaces it,
				// regardless of distance or name.
				if (gr.wpos < distance && (! gr.name.equalsIgnoreCase(gwire.name)) && (selected == null || gr.cls >= selected.cls)){
					selected = gr;
					distance = gr.wpos;
					continue;
				}
				if (selected != null && gr.cls > selected.cls){
					selected = gr;
					distance = gr.wpos;
				}
			}
		}
		
		logger.debug("    checkForNewsWire "  + (selected==null ? gwire.getCleanName() : selected.getCleanName()) + " " + (selected==null));
		
		return selected == null ? gwire : selected;
	}
	
	/**
	 * Keeps places in the item language, English, or with a default language, and keeps only the
	 * first occurrence of each id.
	 */
	protected ArrayList<GeoResource> processForLanguages (Collection<GeoResource> places, String lang){
		
		ArrayList<GeoResource> retval = new ArrayList<GeoResource>(places.size());
		int langval = langmap.get("en"); //english is default
		
		int lval = lang == null ? langmap.get("en") : langmap.get(lang);
		int en = langmap.get("en");
			
		for (GeoResource gr: places){			
			boolean found;
			
			if (gr.lang.contains(lval) || gr.hasDefaultLang() || gr.lang.contains(en)){
				found = false;
				Iterator<GeoResource>iter = retval.iterator();
				while (iter.hasNext() && ! found){
					GeoResource test = iter.next();
					if (test.gid == gr.gid){
						found = true;
					}
				}
				
				if (! found){
					retval.add (gr);
				}
			}
		}
		
		return retval;
	}
	
	/**
	 * Drops a resource when another's match text strictly contains its own and the language
	 * condition holds. Example: "York" is removed next to "New York".
	 */
	private ArrayList<GeoResource> removeContains (Collection<GeoResource> found){
		
		ArrayList<GeoResource> retval = new ArrayList<GeoResource>(found.size());
		for (GeoResource gr: found){
			boolean duplicate = false;
			Iterator<GeoResource> iter = found.iterator();
			while (iter.hasNext() && ! duplicate){
				GeoResource test = iter.next();
				if (test.match.contains(gr.match) && ! test.match.equals(gr.match) && (gr.lang == test.lang || gr.hasDefaultLang() || test.hasDefaultLang())){
					duplicate = true;
				}
			}
			
			if (! duplicate){
				retval.add(gr);
			}
		}
		return retval;
	}
	
	
	
	/**
	 * Removes places whose country is already a mention and keeps, once per id, the places that are big
	 * enough or lie in the article country or in a mentioned province, country or region.
	 * @param places
	 * @param provinces
	 * @param regions
	 * @param countries
	 * @param countryId
	 * @return
	 */
	protected ArrayList<GeoResource> removeSmallPlaces (ArrayList<GeoResource> places, ArrayList<GeoResource> provinces, ArrayList<GeoResource> regions, ArrayList<GeoResource> countries, long countryId){
		
		logger.debug("removeSmallPlaces operating on " + places.size() + " places" + GeoSteu.myClosure(places,new Function<GeoResource>(){
			
			public String exec(GeoResource par) {
				return par.getCleanName()+":"+GeocodeMatcher.getCompleteInfo(par.gid, PLACE, idmap);
				}}));
		
		logger.debug("  Countries " + GeoSteu.myClosure(countries,"getCleanName"));
		logger.debug("  Regions " + GeoSteu.myClosure(regions, new Function<GeoResource>(){
			
			public String exec(GeoResource par) {
				return par.getCleanName() + " (" + GeocodeMatcher.getCountryName(par.gid) + " "+par.count+ ")";
			}}));
		logger.debug("  Provinces " + GeoSteu.myClosure(provinces,"getCleanName"));
		
		
		// Places sharing a name or match text with a mentioned country are removed from the
		// caller's list itself before filtering.
		Iterator<GeoResource> iter=places.iterator();
		
		while (iter.hasNext()){
			GeoResource place = iter.next();
			
			if (contains (countries, place) ){
				logger.debug("  PreRemoving " + place +" I have a country with same name!");
				iter.remove();
			}
			
		}
		
		ArrayList<GeoResource> retval = new ArrayList<GeoResource>(places.size());
		
		ArrayList<Long> added = new ArrayList<Long>(places.size());
		
		for (GeoResource place: places){
			
			// A repeated id is still checked but never added again, so each id appears at most
			// once.
			boolean processed = false;
			if (! added.contains(place.gid)){
				added.add(place.gid);
			}else{
				processed = true;
			}
			
			iter = provinces.iterator();
			
			boolean found = false; 
			// Classes 0 to 2 are always kept, and classes 0 to 3 are kept when inside the article
			// country; with countryId 0 or -1 that second test relies on GeoUtils.inCountry.
			if (place.cls < 3 && place.cls > -1){
				found = true;
				logger.debug("  Added by CLASS("+place.getCleanName()+"  "+place.cls+")");
			}
			if (! found && place.cls > -1 && place.cls < 4 && GeoUtils.inCountry(place.gid,countryId)){
				found = true;
				logger.debug("  Added by INCOUNTRY (article country) ("+place.getCleanName()+","+place.gid+")");
			}
			// Otherwise a place is kept if a mentioned province contains it and does not share its
			// match text.
			while (iter.hasNext() && ! found){
				GeoResource gtest = iter.next();
				if (GeoUtils.inProvince(place.gid, gtest.gid) && !place.match.equals(gtest.match)){
					found = true;
					logger.debug("  Added by INPROVINCE("+place.getCleanName()+","+place.gid+")");
				}
			}
			
			iter = countries.iterator();
			// Mentioned countries keep places up to class 5 only.
			while (iter.hasNext() && !found && place.cls <= 5){
				GeoResource gtest = iter.next();
				
				//should return only large cities
				if (GeoUtils.inCountry(place.gid, gtest.gid)){
					found = true;
					logger.debug("  Added by INCOUNTRIES("+place.getCleanName()+"," + place.gid+","+place.cls+")");
				}
			}
			
			iter = regions.iterator();
			while (iter.hasNext() && ! found && place.cls <= 6){ //place must be at most at level 6
				GeoResource gtest = iter.next(); 
				
				if (GeoUtils.inRegion(place.gid, gtest.gid) && !place.match.equals(gtest.match)){
					found = true;
					logger.debug("  Added by INREGIONS(" + place.getCleanName() + "," + place.gid +")");
				}
			}
			
			
			if (! processed && found ){
					retval.add(place);
			}
		}
		
		// When nothing survived and no country or region was mentioned, places sharing a region
		// with another place are taken instead.
		if (countries.size() == 0 && regions.size() == 0 && retval.size()==0){
			List<GeoResource> insameregions = getSmallPlacesInSameRegion(places);
			logger.debug("    EXPERIMENTAL add SAME-REGION adding " + insameregions);
			retval.addAll(insameregions);
		}
		
		logger.debug("removeSmallPlaces remaning " + retval.size() + " places"+GeoSteu.myClosure(retval,new Function<GeoResource>(){
			
			public String exec(GeoResource par) {
				return par.getCleanName()+":"+GeocodeMatcher.getCompleteInfo(par.gid, PLACE, idmap) + "("+par.gid+", "+par.cls+")";
				}}));
		return retval;
	}
	
	/**
	 * True when the list already holds a place with the same match text in the same country and a
	 * smaller class value.
	 */
	private boolean haveABiggerPlaceInCountry(GeoResource place, ArrayList<GeoResource> retval) {
		
		for (GeoResource alreadyHave: retval){
			if (GeoUtils.getCountryId(place.gid) == GeoUtils.getCountryId(alreadyHave.gid)
					//the do not have the same id but are in the same country
					&& place.match.equals(alreadyHave.match)){
				//they are the same name... do not want to set two cities in the same country with the same name...e.g VENTIMIGLIA
				if (alreadyHave.cls < place.cls){
					return true;
				}
			}
		}
		
		return false;
	}

	/**
	 * Returns the places that share their region with at least one other place.
	 * @param places
	 * @return
	 */
	private List<GeoResource> getSmallPlacesInSameRegion(ArrayList<GeoResource> places) {
		
		if (places.size() < 2){
			return Collections.emptyList();
		}
		
		ArrayList<GeoResource> ret = new ArrayList<GeoResource>();
		// Places are grouped by region id; the groups come from a HashMap, so the output order is
		// unspecified.
		HashMap<Long, ArrayList<GeoResource>> regions = new HashMap<Long, ArrayList<GeoResource>>();
		
		for (GeoResource gr: places){
			
			long thisreg = GeoUtils.getRegionId(gr.gid);
			ArrayList<GeoResource> inRegion = null;
			if ((inRegion = regions.get(thisreg)) == null){
				regions.put(thisreg, new ArrayList<GeoResource>(Arrays.asList(gr)));
			}else{
				inRegion.add(gr);
			}
		}
		
		for (Long regid: regions.keySet()){
			ArrayList<GeoResource> list = regions.get(regid);
			if (list.size() > 1){
				
				ret.addAll(list);
				
			}
		}
		return ret;
	}
	
	/**
	 * Returns null for null input; otherwise keeps the elements whose value occurs as a
	 * case-sensitive substring of the title or the description.
	 */
	private ArrayList<SimpleElement> filterElements (ArrayList<SimpleElement> elems, String title, String description){
		
		if (elems == null){
			return null;
		}
		
		ArrayList<SimpleElement> retval = new ArrayList<SimpleElement>(elems.size());
		
		for (SimpleElement elem: elems){
			
			String text = elem.getValue();
			if (title.contains(text) || description.contains(text)){
				retval.add(elem);
			}
		}
		
		return retval;
	}
	
	/**
	 * Reports the DEBUG constant.
	 */
	public static boolean debugEnabled (){
		return DEBUG;
	}


	/**
	 * Must follow a disAmbiguateResult call, since fullGeo is null before the first one. Each
	 * element is copied into a new emm:fullgeo element with the same attributes and value, so
	 * callers can change the copies without touching the stored map.
	 */
	@Override
	public Collection<SimpleElement> getFullGeo() {
		ArrayList<SimpleElement> ret = new ArrayList<SimpleElement>(fullGeo.size());
		
		for (SimpleElement orig: fullGeo.values()){
			SimpleElement full = new SimpleElement("emm:fullgeo");
		
			for (SimpleAttribute attr: orig.getAttributes()){
				full.addAttribute(attr.name, attr.value);
			}
			full.setValue(orig.getValue());
			ret.add(full);
		}
		
		return ret;
	}
	
	/**
	 * DEBUG is read by debugEnabled.
	 */
	private static final boolean DEBUG = true;
	private static final boolean SINGLE_STEPS_DEBUG = true;
	private static final boolean EXPERIMENTAL = true;
	private static final boolean SAN_JOSE_REMOVING = true;
	private static final boolean CBN_SINGLE_STEPS_DEBUG = false;
	
}
