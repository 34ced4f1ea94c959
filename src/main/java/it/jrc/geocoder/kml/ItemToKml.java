/*
 * Builds a KML document as one string in memory. Each public method starts a StringBuilder with
 * the fixed XML and Document header, appends one Placemark per place through placemark, and closes
 * it with the matching tail. resourcesToKml takes gazetteer resources and describes each one with
 * country and region names looked up in the caller's id map through nameOf. itemToKml takes the
 * emm:georss elements of RSS items and copies their coordinates from the element attributes as
 * they are.
 */
package it.jrc.geocoder.kml;

import it.jrc.emmutils.Utils;
import it.jrc.geoutils.GeoResource;
import it.jrc.geoutils.GeoUtils;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

/**
 * Writes places as a KML document, one Placemark per place.
 */
public class ItemToKml {

	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<kml xmlns=\"http://www.opengis.net/kml/2.2\">\n<Document>\n";
	private static final String TAIL = "</Document>\n</kml>\n";

	/**
	 * Each place with the names of its region and country from idmap as description.
	 */
	public static String resourcesToKml(Collection<GeoResource> places, HashMap<Long, GeoResource> idmap) {
		StringBuilder sb = new StringBuilder(HEAD);
		for (GeoResource gr : places) {
			// The description starts as the country name, and a region name is put in front only
			// when the region id is a region, as in "Region, Country". An id missing from idmap
			// shows as "-".
			String where = nameOf(idmap, GeoUtils.getCountryId(gr.gid));
			if (GeoUtils.isRegion(GeoUtils.getRegionId(gr.gid)))
				where = nameOf(idmap, GeoUtils.getRegionId(gr.gid)) + ", " + where;
			placemark(sb, gr.getCleanName(), where, "" + gr.lon, "" + gr.lat);
		}
		return sb.append(TAIL).toString();
	}

	/**
	 * Each emm:georss element of each item, with the item's title as description.
	 */
	public static String itemToKml(Vector<RSSItem> items) {
		StringBuilder sb = new StringBuilder(HEAD);
		for (RSSItem item : items) {
			for (SimpleElement elem : item.getElements("emm:georss")) {
				String name = elem.getAttributeValue("name");
				// An element with no name attribute falls back to its text. lon and lat are
				// appended as given, so a missing attribute puts the text null into the
				// coordinates.
				placemark(sb, name == null ? elem.getValue() : name, item.getTitle(), elem.getAttributeValue("lon"), elem.getAttributeValue("lat"));
			}
		}
		return sb.append(TAIL).toString();
	}

	private static String nameOf(HashMap<Long, GeoResource> idmap, long gid) {
		GeoResource gr = idmap.get(gid);
		return gr == null ? "-" : gr.getCleanName();
	}

	/**
	 * Coordinates are written longitude first, then latitude. Only the name and the description
	 * pass through Utils.encodeXML.
	 */
	private static void placemark(StringBuilder sb, String name, String description, String lon, String lat) {
		sb.append("<Placemark><name>").append(Utils.encodeXML(name)).append("</name><description>").append(Utils.encodeXML(description));
		sb.append("</description><Point><coordinates>").append(lon).append(',').append(lat).append("</coordinates></Point></Placemark>\n");
	}
}
