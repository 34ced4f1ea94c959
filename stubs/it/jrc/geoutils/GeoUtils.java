/* Stand-in for the maker's it.jrc.geoutils library (not served by any registry): written from its callers.
 * Static helpers over gids.
 *
 * A gid tells where a place lies, as bit fields counted from the lowest bit:
 *   bits  0- 8  country   1..510            gid 1..511 is a country
 *   bits  9-15  region    1..127 in its country     country + (region << 9), up to 65535
 *   bits 16-23  province  1..255 in its region      region gid + (province << 16), up to 0xffffff
 *   bits 24-42  place     1.. in its province       province gid + (place << 24)
 * So getCountryId is gid & 511, getRegionId gid & 0xffff, getProvinceId gid & 0xffffff, and a gid
 * lies in a country, region or province when those low bits are that gid. Example: Manchester
 * (United Kingdom 4, England region 1, Greater Manchester province 2, place 1) is
 * 4 + (1 << 9) + (2 << 16) + (1 << 24) = 16908804. An adjective carries the negated gid of its
 * place, an exception gid 0.
 */
package it.jrc.geoutils;

import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleAttribute;
import it.jrc.rss.SimpleElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

public class GeoUtils {

	public static long getCountryId(long gid) {
		return gid & 0x1ffL;
	}

	public static long getRegionId(long gid) {
		return gid & 0xffffL;
	}

	public static long getProvinceId(long gid) {
		return gid & 0xffffffL;
	}

	public static boolean isCountry(long gid) {
		return gid > 0 && gid == getCountryId(gid);
	}

	public static boolean isRegion(long gid) {
		return gid > 0x1ffL && gid == getRegionId(gid);
	}

	public static boolean isProvince(long gid) {
		return gid > 0xffffL && gid == getProvinceId(gid);
	}

	public static boolean inCountry(long gid, long country) {
		return getCountryId(gid) == country;
	}

	public static boolean inRegion(long gid, long region) {
		return getRegionId(gid) == region;
	}

	public static boolean inProvince(long gid, long province) {
		return getProvinceId(gid) == province;
	}

	public static boolean sameCountry(long gid1, long gid2) {
		return getCountryId(gid1) == getCountryId(gid2);
	}

	public static boolean sameRegion(long gid1, long gid2) {
		return getRegionId(gid1) == getRegionId(gid2);
	}

	public static boolean sameProvince(long gid1, long gid2) {
		return getProvinceId(gid1) == getProvinceId(gid2);
	}

	/** Some element's text contains name; a null list holds nothing. */
	public static boolean listContains(ArrayList<SimpleElement> elems, String name) {
		if (elems != null)
			for (SimpleElement e : elems)
				if (e.getValue() != null && e.getValue().contains(name))
					return true;
		return false;
	}

	/** Some element's text is name; a null list holds nothing. */
	public static boolean listContainsExactly(ArrayList<SimpleElement> elems, String name) {
		if (elems != null)
			for (SimpleElement e : elems)
				if (name.equals(e.getValue()))
					return true;
		return false;
	}

	/**
	 * The places of a story: from the emm:georss elements of all the items, one element per mentioned
	 * name (the element's text), for the place whose count summed over the items is highest, carrying
	 * that sum as its count. An element without a count counts once.
	 */
	public static ArrayList<SimpleElement> disambiguateGeoItems(Collection<RSSItem> items) {
		HashMap<String, Integer> sums = new HashMap<String, Integer>();
		LinkedHashMap<String, SimpleElement> firsts = new LinkedHashMap<String, SimpleElement>();
		for (RSSItem item : items)
			for (SimpleElement e : item.getElements("emm:georss")) {
				String id = e.getAttributeValue("id"), count = e.getAttributeValue("count");
				Integer sum = sums.get(id);
				sums.put(id, (sum == null ? 0 : sum) + (count == null ? 1 : Integer.parseInt(count)));
				if (!firsts.containsKey(id))
					firsts.put(id, e);
			}
		HashMap<String, String> best = new HashMap<String, String>();
		for (String id : firsts.keySet()) {
			String name = firsts.get(id).getValue(), other = best.get(name);
			if (other == null || sums.get(id) > sums.get(other))
				best.put(name, id);
		}
		ArrayList<SimpleElement> ret = new ArrayList<SimpleElement>();
		for (String id : firsts.keySet()) {
			if (!best.containsValue(id))
				continue;
			SimpleElement e = firsts.get(id), copy = new SimpleElement(e.getName(), e.getValue());
			for (SimpleAttribute a : e.getAttributes())
				copy.addAttribute(a.name, a.value);
			copy.setAttribute("count", "" + sums.get(id));
			ret.add(copy);
		}
		return ret;
	}

	/** The places of a cluster, the same way as disambiguateGeoItems. */
	public static ArrayList<SimpleElement> disambiguateGeoCluster(Collection<RSSItem> items) {
		return disambiguateGeoItems(items);
	}
}
