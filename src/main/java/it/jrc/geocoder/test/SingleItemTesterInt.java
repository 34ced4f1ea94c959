/*
 * Tester contract shared across class loaders: SimpleClassLoader leaves these interface names to
 * the system loader, so separately loaded testers can be cast to it.
 */
package it.jrc.geocoder.test;

import it.jrc.geoutils.GeoResource;
import it.jrc.matcher.MatchWords;

import java.io.File;
import java.util.HashMap;

public interface SingleItemTesterInt {

	String runOnFile(File file, String guid) throws Exception;

	public void init(MatchWords matcher);

	public void init(MatchWords matcher, HashMap<Long, GeoResource> idMap,
			HashMap<String, Long> isoMap, HashMap<String, Integer> langMap);

}
