/*
 * Contract that turns a match result, an RSS item and a message into a vector of simple elements,
 * with getFullGeo returning a collection.
 */
package it.jrc.geocoder;

import it.jrc.matcher.MatchResult;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.Collection;
import java.util.Vector;

public interface DisAmbiguate {

	public Vector<SimpleElement> disAmbiguateResult(MatchResult matchresult,
			RSSItem item, String message);

	public Collection<SimpleElement> getFullGeo();

}
