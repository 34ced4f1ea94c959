/*
 * Resolves the place-name matches a geocoding result holds for one RSS item into one chosen place
 * per matched text, returned as SimpleElements. disAmbiguateResultOsInt drives the path: it drops
 * places named like the item's emm:entity elements, filters by language and by a class cut taken
 * from the level, groups candidates by matched text, and lets each candidate vote for its country,
 * region and province. Areas scoring 1 or less are dropped, and each ambiguous text is settled by
 * the top province, then region, then country, else by smallest class. The other overrides sort
 * candidates into type lists and keep places by class and by found enclosing areas.
 */
package it.jrc.geocoder;

import it.jrc.geocoder.test.Function;
import it.jrc.geocoder.test.GeoSteu;
import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.rss.RSSItem;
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
import java.util.Map;
import java.util.Set;

public class OsIntGeoDis extends GeoDisAmbiguate {

    private static final boolean _STEPS_DEBUG = true;

    /**
     * Hands the id, ISO and language maps plus the found cut and maximum threshold straight to
     * GeoDisAmbiguate.
     */
    public OsIntGeoDis(String name, HashMap<Long, GeoResource> ids,
                       HashMap<String, Long> imap,
                       HashMap<String, Integer> lmap,
                       int fcut,
                       int maxt) {
        super(name,
              ids,
              imap,
              lmap,
              fcut,
              maxt);
    }

    /**
     * Builds an instance from the maps and cut values of an existing GeoDisAmbiguate, under the
     * fixed name "OsIntGeoDis".
     */
    public OsIntGeoDis(GeoDisAmbiguate geodis) {
        this("OsIntGeoDis",
             geodis.idmap,
             geodis.isomap,
             geodis.langmap,
             geodis.foundCut,
             geodis.maxThreshold);
    }

    /**
     * Instance logger; every step trace below goes through it at debug level, so the whole
     * disambiguation can be followed in the log.
     */
    org.apache.log4j.Logger logger  =
        org.apache.log4j.Logger.getLogger(OsIntGeoDis.class.getName());

    /**
     * disambiguateLevel sets the class cut as level minus 3, and the item supplies both the
     * article language and the entity names; the returned list has one element per distinct chosen
     * gid, in HashMap order.
     */
    public ArrayList<SimpleElement>
            disAmbiguateResultOsInt(GeocodeMatchResult result,
                                    RSSItem item, String tomatch,
                                    int disambiguateLevel) {

        // Items with no language, or one langmap lacks, are treated as English, since the lookup
        // is unboxed into an int parameter.
        String lang = item.getLanguage();
        if (lang == null || !langmap.containsKey(lang)) lang = "en";

        logger.debug("Before divideByMatch " + result.getAllPlaces());
        debug_displayPlaces(result.getAllPlaces(),
                            false);

        Collection<GeoResource> unsortedPlaces =
            result.getAllPlaces();
        // removeEntities builds a new list, so the in-place removals done later in
        // processForLanguagesAndLevel never touch the collection the result object holds.
        unsortedPlaces = removeEntities(unsortedPlaces,
                                        item.getElements("emm:entity"));

        logger.debug("After removeEntities ");
        debug_displayPlaces(unsortedPlaces,
                            false);

        // Filled by categorizeIt with the surviving countries, regions and provinces keyed by gid,
        // then handed on to the filter step.
        HashMap<Long, GeoResource> actualCountries =
            new HashMap<Long, GeoResource>();
        HashMap<Long, GeoResource> actualRegions =
            new HashMap<Long, GeoResource>();
        HashMap<Long, GeoResource> actualProvinces =
            new HashMap<Long, GeoResource>();
        categorizeIt(unsortedPlaces,
                     actualProvinces,
                     actualRegions,
                     actualCountries);

        // langmap.get(lang) cannot be null here, because lang was checked against langmap above,
        // so the unboxing into the int parameter holds.
        unsortedPlaces =
            processForLanguagesAndLevel(unsortedPlaces,
                                        langmap.get(lang),
                                        disambiguateLevel,
                                        actualProvinces,
                                        actualRegions,
                                        actualCountries);
        logger.debug("After processForLanguagesAndLevel ");
        debug_displayPlaces(unsortedPlaces,
                            true);

        // Candidates sharing one matched text form one group; a group with several members is an
        // ambiguous name.
        HashMap<String, HashSet<GeoResource>> places =
            divideByMatch(unsortedPlaces);


        // Vote tallies keyed by area id; each candidate adds its weight to the country, region and
        // province id derived from its gid.
        HashMap<Long, Float> countries = new HashMap<Long, Float>();
        HashMap<Long, Float> regions = new HashMap<Long, Float>();
        HashMap<Long, Float> provinces = new HashMap<Long, Float>();

        for (String placeName : places.keySet()) {
            HashSet<GeoResource> set = places.get(placeName);
            // If more than one then consider of providing less points
            float addendum = .5f;

            // A name with one candidate gives a full vote of 1, each candidate of an ambiguous
            // name only 0.5; a name read as two places in two countries gives each country 0.5.
            if (set.size() == 1)
                addendum = 1f;

            for (GeoResource geoRes : set) {
                long gid = geoRes.gid;
                Float count;

                // The same weight is added to all three area ids of the candidate, so one place
                // raises its country, region and province together.
                long area = GeoUtils.getCountryId(gid);
                count = countries.get(area);
                if (count == null)
                    count = addendum;
                else
                    count += addendum;
                countries.put(area, count);

                area = GeoUtils.getRegionId(gid);
                count = regions.get(area);
                if (count == null)
                    count = addendum;
                else
                    count += addendum;
                regions.put(area, count);

                area = GeoUtils.getProvinceId(gid);
                count = provinces.get(area);
                if (count == null)
                    count = addendum;
                else
                    count += addendum;
                provinces.put(area, count);

            }
        }

        // Raw tallies, logged before the subtraction below.
        debugArray("Country", countries, idmap);
        debugArray("Regions", regions, idmap);
        debugArray("Provinces", provinces, idmap);

        // Now we have to remove the '1s'
        removeOnes(countries);
        removeOnes(regions);
        removeOnes(provinces);

        debugArray("Country", countries, idmap);
        debugArray("Regions", regions, idmap);
        debugArray("Provinces", provinces, idmap);

        // After removeOnes an area survives only with more than 1 vote; e.g. a country with a
        // unique "Lyon" (1) and one reading of an ambiguous "Paris" (0.5) scores 1.5 and keeps
        // 0.5, while a country backed only by the other reading of "Paris" drops to -0.5 and is
        // removed, so "Paris" resolves to the first country's candidate unless a province or
        // region score decides first.
        ArrayList<GeoResource> last =
            disambiguateOnTextPosition(places,
                                       countries,
                                       regions,
                                       provinces);

        // Keyed by gid, so two groups resolving to the same gid yield a single element.
        HashMap<Long, SimpleElement> retElements =
            createRetElements(last);
        return new ArrayList<SimpleElement>(retElements.values());
    }

    /**
     * Logs each area's clean name and tally on one line; an id that idmap does not hold is logged
     * as an error and skipped rather than stopping the run.
     */
    private void debugArray(String string,
                            HashMap<Long, Float> countries,
                            HashMap<Long, GeoResource> idmap) {
        String deb = string + " ";
        for (Long gid : countries.keySet()) {
            if (idmap.get(gid) == null) {
                logger.error("Problem with : " + gid);
                continue;
            }
            deb += idmap.get(gid).getCleanName() + " " +
                countries.get(gid);
        }
        logger.debug(deb);
    }

    @SuppressWarnings("unused")
    private Collection<GeoResource> getOnly(final HashMap<String, HashSet<GeoResource>> places) {
        ArrayList<GeoResource> ret = new ArrayList<GeoResource>();
        for (String match : places.keySet()) {
            HashSet<GeoResource> ress = places.get(match);
            if (ress.size() > 1)
                continue;
            if (ress.size() == 1)
                ret.add(ress.iterator().next());
            else
                throw new RuntimeException("I shouldn't be here!!!");
        }
        return ret;
    }

    /**
     * Subtracts 1 from every tally and drops those reaching 0 or below, leaving only areas backed
     * by more than one full vote; e.g. 1.0 goes, 1.5 stays as 0.5, 2.5 stays as 1.5.
     */
    private void removeOnes(HashMap<Long, Float> collections) {
        Iterator<Long> iterator = collections.keySet().iterator();
        while (iterator.hasNext()) {
            Long gid = iterator.next();

            // Removal goes through iterator.remove so the keySet iteration does not fail; putting
            // a new value under an existing key is not a structural change and is allowed
            // mid-iteration.
            float value = collections.get(gid);
            value = value - 1;
            if (value <= 0)
                iterator.remove();
            else
                collections.put(gid, value);

        }
    }

    /**
     * Sorts a copy by clean name, so the caller's collection order is untouched; with newline set
     * each place is logged on its own indented line.
     */
    private void debug_displayPlaces(Collection<GeoResource> unsortedPlaces,
                                     boolean newline) {

        List<GeoResource> list = new ArrayList<GeoResource>(unsortedPlaces);
        Collections.sort(list,
                         new Comparator<GeoResource>() {
            public int compare(GeoResource o1,
                               GeoResource o2) {
                return o1.getCleanName().compareTo(o2.getCleanName());
            }
        });
        if (newline) {
            logger.debug("   " + list.toString().replaceAll(", ",
                                                            "\n\t\t\t\t\t\t"));
        } else
            logger.debug("   " + list);
    }

    /**
     * Each place lands in at most one map, tested as country, then region, then province; plain
     * places go into none, and a repeated gid keeps the last place seen.
     */
    private void categorizeIt(Collection<GeoResource> unSortedPlaces,
                              HashMap<Long, GeoResource> realProvinces,
                              HashMap<Long, GeoResource> realRegions,
                              HashMap<Long, GeoResource> realCountries) {

        for (GeoResource place : unSortedPlaces) {
            if (GeoUtils.isCountry(place.gid))
                realCountries.put(place.gid,
                                  place);
            else if (GeoUtils.isRegion(place.gid))
                realRegions.put(place.gid,
                                place);
            else if (GeoUtils.isProvince(place.gid))
                realProvinces.put(place.gid,
                                  place);
        }
    }

    private void debug_displayPlaces(HashMap<String, ArrayList<GeoResource>> places) {
        List<GeoResource> list =
            Arrays.asList(places.values().toArray(new GeoResource[1]));
        Collections.sort(list,
                         new Comparator<GeoResource>() {
            public int compare(GeoResource o1,
                               GeoResource o2) {
                return o1.getCleanName().compareTo(o2.getCleanName());
            }
        });
        logger.debug("   " + list);
    }

    /**
     * Groups places by their match text into sets, so equal GeoResources under one text count
     * once; addTo creates a set only when it adds to it, so no group built here is empty.
     */
    private HashMap<String, HashSet<GeoResource>>
            divideByMatch(Collection<GeoResource> allPlaces) {
        HashMap<String, HashSet<GeoResource>> ret =
            new HashMap<String, HashSet<GeoResource>>();

        for (GeoResource geoResource : allPlaces) {
            addTo(ret,
                  geoResource);
        }
        return ret;
    }

    private void addTo(HashMap<String, HashSet<GeoResource>> ret,
                       GeoResource geoResource) {
        HashSet<GeoResource> list =
            ret.get(geoResource.match);

        if (list == null) {
            list = new HashSet<GeoResource>();
            ret.put(geoResource.match,
                    list);
        }
        list.add(geoResource);
    }

    private HashMap<Long, SimpleElement>
            createRetElements(Collection<GeoResource> places) {
        HashMap<Long, SimpleElement> ret =
            new HashMap<Long, SimpleElement>();

        // A later place with the same gid replaces the earlier element.
        for (GeoResource place : places) {
            ret.put(place.gid,
                    createElement(place));
        }
        return ret;
    }


    /**
     * The kind of place decides the path: COUNTRY, REGION, PROVINCE, or PLACE for anything else.
     * processForLevel uses the same codes for the same kinds.
     */
    private SimpleElement createElement(GeoResource place) {
        int type = PLACE;
        if (GeoUtils.isCountry(place.gid))
            type = COUNTRY;
        else if (GeoUtils.isRegion(place.gid))
            type = REGION;
        else if (GeoUtils.isProvince(place.gid))
            type = PROVINCE;

        // The two-argument overload builds the element; this one only picks its type, leaving
        // PLACE for any gid of none of the three area kinds.
        return createElement(place,
                             type);
    }

    /**
     * Removes, in place, every place that fails language or class: it goes if it has no default
     * language and lacks the article language, or if its class is above the cut (level minus 3)
     * with a gid above 65535, or if its absolute class exceeds the cut. E.g. level 5 gives cut 2:
     * class -3 goes since 3 > 2, class 2 stays.
     */
    private Collection<GeoResource>
            processForLanguagesAndLevel(Collection<GeoResource> places,

                                        int lang,
                                        int disambiguateLevel,
                                        HashMap<Long, GeoResource> actualProvinces,
                                        HashMap<Long, GeoResource> actualRegions,
                                        HashMap<Long, GeoResource> actualCountries
                                        ) {
        ArrayList<GeoResource> tobeRemoved =
            new ArrayList<GeoResource>();

        logger.debug("\t\tThe cutting level is : " +
                           (disambiguateLevel - 3));
        for (GeoResource place : places) {
            if ((!place.hasDefaultLang() && !place.lang.contains(lang)) ||
                (place.cls > (disambiguateLevel - 3) &&
                 place.gid > 65535L) ||
                Math.abs(place.cls) >
                (disambiguateLevel - 3)) {

                // Collected first and removed afterwards, since removing from the collection while
                // iterating it would fail.
                tobeRemoved.add(place);
            }
        }
        logger.debug("\t\t Removing " + tobeRemoved.size() + "  " + tobeRemoved);
        for (GeoResource key : tobeRemoved) {
            places.remove(key);
        }

        logger.debug("\t\t Remaining " + places);
        return places;
    }

    @SuppressWarnings("unused")
    private boolean
            isSmallButPertinent(HashMap<String, GeoResource> places,
                                
                                HashMap<Long, GeoResource> actualProvinces,
                                HashMap<Long, GeoResource> actualRegions,
                                HashMap<Long, GeoResource> actualCountries) {
        throw new RuntimeException("Method OsIntGeoDis.isSmallButPertinent not yet implemented");
    }

    /**
     * Keeps, in original order and in a fresh list, the places whose clean name is not listed
     * among the entity elements.
     */
    private Collection<GeoResource> removeEntities(Collection<GeoResource> unsortedPlaces,
                                                   ArrayList<SimpleElement> elements) {
        logger.debug("\tEntities are :" + elements);
        ArrayList<GeoResource> ret = new ArrayList<GeoResource>();
        for (GeoResource place : unsortedPlaces) {
            if (GeoUtils.listContains(elements, place.getCleanName())) {
                continue;
            }
            ret.add(place);
        }
        return ret;
    }

    /**
     * Sorts the places were found according to the article language
     * and used languages per place
     * @param ids
     * @param countries
     * @param regions
     * @param provinces
     * @param places
     * @param entities
     * @param lang
     */
    @Override
    public void sortFilterResultTypes(Collection<GeoResource> ids,
                                      ArrayList<GeoResource> countries,
                                      ArrayList<GeoResource> regions,
                                      ArrayList<GeoResource> provinces,
                                      ArrayList<GeoResource> places,
                                      ArrayList<SimpleElement> entities,
                                      String lang) {

        // An article language missing from langmap falls back to the English rank.
        Integer langRank = langmap.get(lang);
        if (langRank == null) {
            langRank = langmap.get("en");
        }
        int lval = langRank;
        // langmap must hold "en"; both the fallback above and this unboxing rely on it.
        int en = langmap.get("en");

        // All names are gathered before the main loop so each place is compared with every
        // candidate's name, including those later in the collection.
        ArrayList<String> allnames =
            new ArrayList<String>(ids.size());
        for (GeoResource gr : ids) {
            allnames.add(gr.getCleanName());
        }
        String discarded = "";
        for (GeoResource gr : ids) {
            // Class -1 countries bypass the substring and language filters and are checked only
            // against the entities; one named like an entity is reported on standard error and
            // dropped.
            if (gr.cls == -1 && GeoUtils.isCountry(gr.gid)) {
                if (!GeoUtils.listContains(entities,
                                           gr.getCleanName()))
                    countries.add(gr);
                else
                    System.err.println("Skipping " + gr.getCleanName());
            }
            // Here we filter
            else if (gr.cls < -3 ||
                     isSubstring(allnames,
                                 gr.getCleanName())) {
                // Reason "b": class below -3, or isSubstring reports the name against all names;
                // the discarded text is only logged.
                discarded += gr.getCleanName() + " b " +
                    gr.cls + ", ";
            } else if (!gr.lang.contains(lval) &&
                       !gr.hasDefaultLang() &&
                       !gr.lang.contains(en)) {
                // Reason "a": neither the article language, a default language nor English is
                // among the place's languages.
                discarded += gr.getCleanName() + " a " +
                    gr.cls + "  " + gr.gid +
                    ", ";
            } else if (GeoUtils.isCountry(gr.gid)) {
                // Countries of any other class are added here without the entity check.
                countries.add(gr);
            } else if (!GeoUtils.listContains(entities,
                                              gr.getCleanName())) {
                // Regions, provinces and plain places are kept only when not named like an entity.
                if (GeoUtils.isRegion(gr.gid))
                    regions.add(gr);
                else if (GeoUtils.isProvince(gr.gid))
                    provinces.add(gr);
                else
                    places.add(gr);
            }
        }
        logger.debug("\tDiscarded places " + discarded);
    }

    /**
     * A lone candidate is taken directly; otherwise the first candidate, in set iteration order,
     * whose province id holds the top province score wins, then the same test on regions, then on
     * countries, and getBiggest decides when none matches. Ties on the top score go to whichever
     * candidate the set yields first.
     */
    private ArrayList<GeoResource>
            disambiguateOnTextPosition(HashMap<String, HashSet<GeoResource>> matchedForms,
                                       HashMap<Long, Float> countries,
                                       HashMap<Long, Float> regions,
                                       HashMap<Long, Float> provinces) {
        ArrayList<GeoResource> ret = new ArrayList<GeoResource>();

        for (String matchedForm : matchedForms.keySet()) {

            logger.debug("   disambiguateOnTextPosition " + matchedForm + "  " + matchedForms.get(matchedForm));
            HashSet<GeoResource> forms = matchedForms.get(matchedForm);
            // An empty group stops the whole run with an exception instead of being skipped.
            if (forms.size() == 0)
                throw new RuntimeException("Something bad happened why I can't find anything mapped in " +
                                           matchedForm);
            if (forms.size() == 1) {
                logger.debug("                     theonlyone : " + matchedForm);
                ret.add(forms.iterator().next());
                continue;
            }
            GeoResource rightOne = null;
            for (GeoResource undecided : forms) {
                if (isMaximum(GeoUtils.getProvinceId(undecided.gid),
                              provinces)) {
                    logger.debug("Disambiguated(province)! " +
                                       undecided.getCleanName() + " (" +
                                       GeocodeMatcher.getCountryName(undecided.gid) +
                                       ")");
                    rightOne = undecided;
                    break;
                }
            }
            if (rightOne == null)
                for (GeoResource undecided : forms) {
                    if (isMaximum(GeoUtils.getRegionId(undecided.gid),
                                  regions)) {
                        logger.debug("Disambiguated(region)! " +
                                           undecided.getCleanName() + " (" +
                                           GeocodeMatcher.getCountryName(undecided.gid) +
                                           ")");
                        rightOne = undecided;
                        break;
                    }
                }

            if (rightOne == null)
                for (GeoResource undecided : forms) {
                    if (isMaximum(GeoUtils.getCountryId(undecided.gid),

                                  countries)) {
                        logger.debug("Disambiguated(country)! " +
                                           undecided.getCleanName() + " (" +
                                           GeocodeMatcher.getCountryName(undecided.gid) +
                                           ")");
                        rightOne = undecided;
                        break;
                    }
                }

            // None of the candidates' areas kept the top score, e.g. all their tallies were
            // removed by removeOnes.
            if (rightOne == null) {
                logger.error("I was not able to disambiguate (returning the biggest one) : " +
                             matchedForm);
                ret.add(getBiggest(forms));
            } else
                ret.add(rightOne);
        }
        logger.debug("disambiguateOnTextPosition  RETURNING " +
                        ret.size() + " :" + ret);
        return ret;
    }

    /**
     * Returns the candidate with the smallest cls, e.g. class 2 over class 4; on equal cls the
     * first met in set order stays. The set must not be empty, since biggest would stay null and
     * the log line dereferences it.
     */
    private GeoResource
            getBiggest(HashSet<GeoResource> forms) {
        GeoResource biggest = null;
        for (GeoResource place : forms) {
            if (biggest == null)
                biggest = place;
            else {
                if (place.cls < biggest.cls)
                    biggest = place;
            }
        }
        logger.debug("   the biggest is : " + biggest.getCleanName());
        return biggest;
    }

    /**
     * True only when the id has a tally equal to the highest in the map, so several ids sharing
     * the top value all count; an id without a tally, including any removed by removeOnes, gives
     * false. E.g. {A:0.5, B:1.5}: only B.
     */
    private boolean isMaximum(long gid,
                              HashMap<Long, Float> gidOnCount) {

        // On an empty map max is -10, but get then returns null and false is returned first.
        float max = max(gidOnCount);
        float min = -1;
        if (gidOnCount.get(gid) == null)
            return false;
        else {
            float score = gidOnCount.get(gid);
            logger.debug("   isMax " + gid +
                               " in " + gidOnCount +
                               "  " + (score == max) +
                               "  " + gidOnCount.get(gid));
            // Only the else branch acts: it logs when the id has a tally that is not the maximum.
            if (gidOnCount.get(gid) == max &&
                gidOnCount.get(gid) != min)
                ;

            else
                logger.debug("   isMax BUT still returning false");

            return gidOnCount.get(gid) == max &&
                gidOnCount.get(gid) != min;
        }
    }

    private float min(HashMap<Long, Float> gidOnCount) {
        float min = Integer.MAX_VALUE;
        for (Float val :
             gidOnCount.values()) {
            min = Math.min(min,
                           val);
        }
        return min;
    }

    private float max(HashMap<Long, Float> gidOnCount) {

        // Starts at -10 so any tally above it is found; after removeOnes every remaining tally is
        // positive.
        float max = -10;
        for (Float val : gidOnCount.values()) {
            max = Math.max(max,
                           val);
        }
        return max;
    }

    @SuppressWarnings("unused")
    private Map<String,
                Set<GeoResource>>
            divideByForm(Collection<GeoResource> places) {
        HashMap<String, Set<GeoResource>> ret =
            new HashMap<String, Set<GeoResource>>();

        for (GeoResource place : places) {
            Set<GeoResource> list = ret.get(place.match);
            if (list == null) {
                list = new HashSet<GeoResource>();
                ret.put(place.match,
                        list);
            }
            list.add(place);
        }
        return ret;
    }


    /**
     * This is special method to find out what places are the ones
     * in the data structures but (partially) not taken (for various
     * reasons) into account.
     *
     * In particular we have to check every type of geographic
     * entitiy
     * @param level
     * @param found
     * @param retElements
     * @param countries
     * @param regions
     * @param provinces
     * @param places
     */
    @Override
    public void processForLevel(int level,
                                Collection<GeoResource> found,
                                HashMap<Long, SimpleElement> retElements,
                                ArrayList<GeoResource> countries,
                                ArrayList<GeoResource> regions,
                                ArrayList<GeoResource> provinces,
                                ArrayList<GeoResource> places) {
        logger.debug("processForLevel");
        // The same class cut as in the filter step: level minus 3.
        int pclass = level - 3;
        // gids already found; provinces, regions and countries with these gids are not added
        // again.
        ArrayList<Long> processed = new ArrayList<Long>(100);
        for (GeoResource gr : found)
            processed.add(gr.gid);
        for (GeoResource gr : places) {
            // A place not found is still added as PLACE when its class is within the cut and a
            // province or region plus a country were found for it, or when its class is exactly 1;
            // && binds tighter than ||, so class 1 is added regardless of the counts. E.g. level 5
            // gives cut 2: class 2 with provinceFound 1 and countryFound 1 is added.
            if (!found.contains(gr)) {
                // At this point given that it was not localized
                // we have to ask ourselves are we interested even
                // if we might found a word in the place name the level
                // is the one required;
                if (gr.cls <= pclass &&
                    (gr.provinceFound > 0 ||
                     gr.regionFound > 0) &&
                    gr.countryFound > 0 ||
                    gr.cls == 1) {
                    // retElements is keyed by gid, so a later put for the same gid replaces this
                    // element.
                    retElements.put(gr.gid,
                                    createElement(gr,
                                                  PLACE));
                }
            }
        }

        // Each type is considered only when the level reaches its ProcessRSS constant; a province
        // also needs its region and country found, a region its country, a country nothing more.
        if (level >= ProcessRSS.PROVINCES)
            for (GeoResource gr : provinces) {
                if (!found.contains(gr) &&
                    !processed.contains(gr.gid)) {
                    if (gr.regionFound > 0 &&
                        gr.countryFound > 0)
                        retElements.put(gr.gid,
                                        createElement(gr,
                                                      PROVINCE));
                }
            }
        if (level >= ProcessRSS.REGIONS)
            for (GeoResource gr : regions) {
                if (!found.contains(gr) &&
                    !processed.contains(gr.gid)) {
                    if (gr.countryFound > 0)
                        retElements.put(gr.gid,
                                        createElement(gr,
                                                      REGION));
                }
            }

        if (level >= ProcessRSS.COUNTRIES)
            for (GeoResource gr : countries) {
                if (!found.contains(gr) &&
                    !processed.contains(gr.gid))
                    retElements.put(gr.gid,
                                    createElement(gr,
                                                  COUNTRY));
            }


    }

    protected ArrayList<GeoResource>
            removeSmallPlaces(ArrayList<GeoResource> places,
                              ArrayList<GeoResource> provinces,
                              ArrayList<GeoResource> regions,
                              ArrayList<GeoResource> countries,
                              long countryId,
                              int level) {
        // A place is kept if its class is large enough, if it lies in the
        // article country, or if it lies in a found province, country or region.
        logger.debug("removeSmallPlaces operating on " +
                           places.size() + " places" +
                           GeoSteu.myClosure(places,
                                             new Function<GeoResource>() {
                public  String exec(GeoResource par) {
                    return par.getCleanName() + " (" + par.cls + ")";
                }
            }));
        logger.debug("  Countries " +
                           GeoSteu.myClosure(countries,
                                             "getCleanName"));
        logger.debug("  Regions " +
                           GeoSteu.myClosure(regions,
                                             new Function<GeoResource>() {
                public  String exec(GeoResource par) {
                    return par.getCleanName() + " (" +
                        GeocodeMatcher.getCountryName(par.gid) + " " +
                        par.count + ")";
                }
            }));
        logger.debug("  Provinces " +
                           GeoSteu.myClosure(provinces,
                                             "getCleanName"));
        ArrayList<GeoResource> retval =
            new ArrayList<GeoResource>(places.size());
        // Only the first occurrence of a gid is judged; any repeat is marked processed and never
        // added, even when it would pass a rule.
        ArrayList<Long> added =
            new ArrayList<Long>(places.size());
        for (GeoResource place : places) {
            boolean processed = false;
            if (!added.contains(place.gid))
                added.add(place.gid);
            else
                processed = true;
            Iterator<GeoResource> iter =
                provinces.iterator();
            GeoResource gtest = null;
            boolean found = false;
            // Rule 1: a class above -1 and below 3 is kept outright.
            if (place.cls < 3 && place.cls > -1) {

                found = true;
                logger.debug("  Added by CLASS(" + place.getCleanName() +
                                   "  " + place.cls + ")");
            }
            // Rule 2: a class above -3 and below level, inside the article country.
            if (!found && place.cls > -3 && place.cls < level &&
                GeoUtils.inCountry(place.gid,
                                   countryId)) {
                found = true;
                logger.debug("  Added by INCOUNTRY (article country) (" +
                                   place.getCleanName() + ")");
            }
            // Rule 3: any found province containing the place, unless that province was matched
            // from the same text, so a place and a province read from one word do not confirm each
            // other.
            while (iter.hasNext() && !found) {
                gtest = iter.next();
                if (GeoUtils.inProvince(place.gid,
                                        gtest.gid) &&
                    !place.match.equals(gtest.match)) {
                    found = true;
                    logger.debug("  Added by INPROVINCE(" +
                                       place.getCleanName() + ")");
                }
            }
            // Rule 4: any found country containing the place, with no class or match-text check.
            iter = countries.iterator();
            while (iter.hasNext() && !found) {
                gtest = iter.next();
                if (GeoUtils.inCountry(place.gid,
                                       gtest.gid)) {
                    found = true;
                    logger.debug("  Added by INCOUNTRIES(" +
                                       place.getCleanName() + ")");
                }
            }
            // Rule 5: a found region containing the place, tried only while its class is below
            // level and with a different match text; e.g. level 4, a class 3 place outside the
            // article country but inside a region read from another word is kept.
            iter = regions.iterator();
            while (iter.hasNext() && !found &&
                   (place.cls < level)) {
                gtest = iter.next();
                if (GeoUtils.inRegion(place.gid,
                                      gtest.gid) &&
                    !place.match.equals(gtest.match)) {
                    found = true;
                    logger.debug("  Added by INREGIONS(" +
                                       place.getCleanName() + ")");
                }
            }
            // A place passing no rule, or a repeated gid, is left out of the result.
            if (!processed && found)
                retval.add(place);
        }


        logger.debug("removeSmallPlaces remaning " +
                           retval.size() + " places" +
                           GeoSteu.myClosure(retval,
                                                "getCleanName"));
        return retval;
    }
}
