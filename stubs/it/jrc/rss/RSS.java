/* Stand-in for the maker's it.jrc.rss library (not served by any registry): an RSS 2.0 feed with the emm and iso namespaces. */
package it.jrc.rss;

import it.jrc.emmutils.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class RSS extends FeedNode {
	private final Vector<RSSItem> items = new Vector<RSSItem>();
	private final ArrayList<String> categories = new ArrayList<String>();
	private final HashMap<String, String> namespaces = new HashMap<String, String>();

	public RSS() {
		super("title", "link", "description", "guid", "language", "pubDate");
	}

	public Vector<RSSItem> getItems() {
		return items;
	}

	public String getTitle() {
		return get("title");
	}

	public void setTitle(String title) {
		set("title", title);
	}

	public String getLink() {
		return get("link");
	}

	public void setLink(String link) {
		set("link", link);
	}

	public String getDescription() {
		return get("description");
	}

	public void setDescription(String description) {
		set("description", description);
	}

	public String getGuid() {
		return get("guid");
	}

	public void setGuid(String guid) {
		set("guid", guid);
	}

	public String getLanguage() {
		return get("language");
	}

	/** The pubDate text as written in the feed. */
	public String getPubDate() {
		return get("pubDate");
	}

	public void setPubDate(String pubDate) {
		set("pubDate", pubDate);
	}

	public ArrayList<String> getCategories() {
		return categories;
	}

	/** Prefix to URI, as declared on the rss element. */
	public HashMap<String, String> getNamespace() {
		return namespaces;
	}

	public void addNamespace(String prefix, String uri) {
		namespaces.put(prefix, uri);
	}

	void put(SimpleElement e) {
		if (e.getName().equals("category"))
			categories.add(e.getValue());
		else
			super.put(e);
	}

	public void toXML(Writer w) throws IOException {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:emm=\"http://emm.jrc.it\" xmlns:iso=\"http://www.iso.org/3166\"");
		for (Map.Entry<String, String> ns : namespaces.entrySet())
			if (!ns.getKey().equals("emm") && !ns.getKey().equals("iso"))
				w.write(" xmlns:" + ns.getKey() + "=\"" + Utils.encodeXML(ns.getValue()) + "\"");
		w.write(">\n<channel>\n");
		writeFields(w);
		for (String c : categories)
			w.write("<category>" + Utils.encodeXML(c) + "</category>\n");
		writeElements(w);
		for (RSSItem item : items)
			item.toXML(w);
		w.write("</channel>\n</rss>\n");
	}

	public String toString() {
		StringWriter w = new StringWriter();
		try {
			toXML(w);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return w.toString();
	}
}
