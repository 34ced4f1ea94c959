/* Stand-in for the maker's it.jrc.rss library (not served by any registry): one feed item, its fields and its other elements (emm:georss, emm:entity, source, ...). */
package it.jrc.rss;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class RSSItem extends FeedNode {

	public RSSItem() {
		super("title", "link", "description", "guid", "pubDate", "iso:language", "emm:text");
	}

	public String getTitle() {
		return get("title");
	}

	public void setTitle(String title) {
		set("title", title);
	}

	public String getDescription() {
		return get("description");
	}

	public String getText() {
		return get("emm:text");
	}

	public String getGuid() {
		return get("guid");
	}

	public void setGuid(String guid) {
		set("guid", guid);
	}

	public String getLink() {
		return get("link");
	}

	public String getLanguage() {
		return get("iso:language");
	}

	/** The RFC 822 pubDate, null when there is none or it does not parse. */
	public Date getDate() {
		String d = get("pubDate");
		try {
			return d == null ? null : new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(d.trim());
		} catch (java.text.ParseException e) {
			return null;
		}
	}

	/** The country attribute of the source element. */
	public String getSourceCountry() {
		ArrayList<SimpleElement> src = getElements("source");
		return src.isEmpty() ? null : src.get(0).getAttributeValue("country");
	}

	public ArrayList<SimpleElement> getElements() {
		return new ArrayList<SimpleElement>(elements);
	}

	public void removeElement(SimpleElement e) {
		elements.remove(e);
	}

	public void toXML(Writer w) throws IOException {
		w.write("<item>\n");
		writeFields(w);
		writeElements(w);
		w.write("</item>\n");
	}
}
