/* Stand-in for the maker's it.jrc.geoutils library (not served by any registry): written from its callers.
 * One gazetteer entry, or one place found in a text. */
package it.jrc.geoutils;

import it.jrc.rss.SimpleElement;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class GeoResource {

	/** where the place lies (see GeoUtils); an adjective holds the negated gid of its place, an exception 0 */
	public long gid;
	/** as in the gazetteer, '+' may stand for a space */
	public String name;
	public float lat, lon;
	public int cls;
	/** language ranks from the language map; lower is preferred, below 0 every text accepts */
	public Set<Integer> lang = new HashSet<Integer>();
	/** the text as it appeared */
	public String match;
	/** word index of the first mention */
	public int wpos;
	/** word indexes and character offsets of the mentions, comma-separated */
	public String position, cposition;
	public int count, internalCount, countryFound, regionFound, provinceFound;

	private GeoResource() {
	}

	/**
	 * Parses gid;name;lat;lon;class;lang (sep between the fields). A language the map lacks leaves
	 * lang empty. A line that does not parse throws.
	 */
	public GeoResource(String line, String sep, HashMap<String, Integer> langmap) {
		String[] f = line.split(java.util.regex.Pattern.quote(sep), -1);
		if (f.length != 6)
			throw new IllegalArgumentException("not a gazetteer line: " + line);
		gid = Long.parseLong(f[0].trim());
		name = f[1];
		lat = Float.parseFloat(f[2].trim());
		lon = Float.parseFloat(f[3].trim());
		cls = Integer.parseInt(f[4].trim());
		Integer rank = langmap.get(f[5].trim());
		if (rank != null)
			lang.add(rank);
	}

	/**
	 * 32 hex characters: gid (11, two's complement), the bits of lat (8) and lon (8), cls (1, from -8
	 * to 7) and the best language rank (4, a signed short; 8000 when there is none).
	 */
	public String toHexString() {
		int rank = lang.isEmpty() ? Short.MIN_VALUE : bestLang();
		return String.format("%011x%08x%08x%01x%04x", gid & 0xfffffffffffL, Float.floatToIntBits(lat),
				Float.floatToIntBits(lon), cls & 0xf, rank & 0xffff);
	}

	/** Decodes one record of toHexString into a place found as word at wordIndex, charIndex. */
	public static GeoResource parseString(String pattern, String word, int wordIndex, int charIndex, String record,
			boolean verbose) {
		GeoResource gr = new GeoResource();
		gr.gid = Long.parseLong(record.substring(0, 11), 16) << 20 >> 20;
		gr.lat = Float.intBitsToFloat((int) Long.parseLong(record.substring(11, 19), 16));
		gr.lon = Float.intBitsToFloat((int) Long.parseLong(record.substring(19, 27), 16));
		gr.cls = Integer.parseInt(record.substring(27, 28), 16) << 28 >> 28;
		int rank = (short) Integer.parseInt(record.substring(28, 32), 16);
		if (rank != Short.MIN_VALUE)
			gr.lang.add(rank);
		gr.name = pattern;
		gr.match = word;
		gr.wpos = wordIndex;
		gr.position = "" + wordIndex;
		gr.cposition = "" + charIndex;
		return gr;
	}

	/** One more mention of the same place. */
	public void addMatch(String word, int wordIndex, int charIndex, boolean verbose) {
		position += "," + wordIndex;
		cposition += "," + charIndex;
	}

	public String getCleanName() {
		return name.replace('+', ' ');
	}

	/** The matched text is all upper case (a dateline). */
	public boolean isCaps() {
		return match != null && match.equals(match.toUpperCase());
	}

	/** lang holds a rank every text accepts (Eu, Xl, PP). */
	public boolean hasDefaultLang() {
		for (int r : lang)
			if (r < 0)
				return true;
		return false;
	}

	public boolean hasABetterLanguage(GeoResource other) {
		return bestLang() < other.bestLang();
	}

	private int bestLang() {
		int best = Integer.MAX_VALUE;
		for (int r : lang)
			best = Math.min(best, r);
		return best;
	}

	/** A new emm:georss element with the given full name and ISO code. */
	public SimpleElement asSimpleElement(String fullName, String iso) {
		SimpleElement elem = new SimpleElement("emm:georss");
		elem.setAttribute("name", fullName);
		elem.setAttribute("iso", iso);
		return asSimpleElement(elem);
	}

	/**
	 * Fills elem: id, lat, lon, count, class, wordpos, pos and charpos (the mentions), wordlen (one per
	 * mention: the match length less one, as the last offset of the match) and match as the value.
	 */
	public SimpleElement asSimpleElement(SimpleElement elem) {
		elem.setAttribute("id", "" + gid);
		elem.setAttribute("lat", "" + lat);
		elem.setAttribute("lon", "" + lon);
		elem.setAttribute("count", "" + count);
		elem.setAttribute("class", "" + cls);
		elem.setAttribute("wordpos", position);
		elem.setAttribute("pos", cposition);
		elem.setAttribute("charpos", cposition);
		String wordlen = "";
		if (cposition != null)
			for (int i = 0; i < cposition.split(",").length; i++)
				wordlen += (i > 0 ? "," : "") + (match.length() - 1);
		elem.setAttribute("wordlen", wordlen);
		elem.setValue(match);
		return elem;
	}

	public String toString() {
		return getCleanName() + " (" + gid + " class " + cls + ")";
	}
}
