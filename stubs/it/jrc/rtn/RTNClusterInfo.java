/* Stand-in for the maker's it.jrc.rtn library (not served by any registry): a news cluster read from a cluster file. */
package it.jrc.rtn;

import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RTNClusterInfo extends RTNClusterData {
	private final String language;
	private final ArrayList<SimpleElement> elements = new ArrayList<SimpleElement>();
	private final ArrayList<RTNItem> items = new ArrayList<RTNItem>();

	/** group: the cluster element, then its children as RSSParser.read gives them. */
	RTNClusterInfo(String language, List<Object> group) {
		this.language = language;
		for (Object o : group.subList(1, group.size()))
			if (o instanceof RSSItem)
				items.add(new RTNItem((RSSItem) o));
			else
				elements.add((SimpleElement) o);
	}

	private ArrayList<SimpleElement> get(String name) {
		ArrayList<SimpleElement> ret = new ArrayList<SimpleElement>();
		for (SimpleElement e : elements)
			if (e.getName().equals(name))
				ret.add(e);
		return ret;
	}

	public String getTitle() {
		return get("title").isEmpty() ? null : get("title").get(0).getValue();
	}

	public String getDescription() {
		return get("description").isEmpty() ? null : get("description").get(0).getValue();
	}

	/** The language of the cluster file. */
	public String getLanguage() {
		return language;
	}

	/** The cluster's own emm:georss elements, a new list. */
	public ArrayList<SimpleElement> getGeo() {
		return get("emm:georss");
	}

	/** Replaces the cluster's emm:georss elements. */
	public void setEmmGeo(ArrayList<SimpleElement> geo) {
		elements.removeAll(getGeo());
		elements.addAll(geo);
	}

	/** Guid to item, the first item of each guid. */
	public Map<String, RTNItem> getItems() {
		Map<String, RTNItem> ret = new LinkedHashMap<String, RTNItem>();
		for (RTNItem item : items)
			if (!ret.containsKey(item.getGuid()))
				ret.put(item.getGuid(), item);
		return ret;
	}

	public RTNItem[] getAllItems() {
		return items.toArray(new RTNItem[items.size()]);
	}

	/** Keeps one item per guid; the elements of a repeated item that the first lacks are added to it. */
	public void combineItems() {
		Map<String, RTNItem> first = getItems();
		for (Iterator<RTNItem> iter = items.iterator(); iter.hasNext();) {
			RTNItem item = iter.next();
			RTNItem keep = first.get(item.getGuid());
			if (keep == item)
				continue;
			HashSet<String> have = new HashSet<String>();
			for (SimpleElement e : keep.getItem().getElements())
				have.add(e.toString());
			for (SimpleElement e : item.getItem().getElements())
				if (have.add(e.toString()))
					keep.getItem().addElement(e);
			iter.remove();
		}
	}

	public void toXML(Writer w) throws IOException {
		w.write("<cluster>\n");
		for (SimpleElement e : elements) {
			e.toXML(w);
			w.write("\n");
		}
		for (RTNItem item : items)
			item.getItem().toXML(w);
		w.write("</cluster>\n");
	}
}
