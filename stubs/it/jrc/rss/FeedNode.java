/* Stand-in for the maker's it.jrc.rss library (not served by any registry): what a channel and an item share, their named fields and other elements. */
package it.jrc.rss;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

abstract class FeedNode {
	private final Map<String, SimpleElement> fields = new LinkedHashMap<String, SimpleElement>();
	final ArrayList<SimpleElement> elements = new ArrayList<SimpleElement>();
	private final List<String> names;

	FeedNode(String... names) {
		this.names = Arrays.asList(names);
	}

	String get(String name) {
		SimpleElement e = fields.get(name);
		return e == null ? null : e.getValue();
	}

	void set(String name, String value) {
		if (value == null)
			fields.remove(name);
		else if (fields.containsKey(name))
			fields.get(name).setValue(value);
		else
			fields.put(name, new SimpleElement(name, value));
	}

	/** Takes a parsed child: a named field, else an other element. */
	void put(SimpleElement e) {
		if (names.contains(e.getName()))
			fields.put(e.getName(), e);
		else
			elements.add(e);
	}

	public ArrayList<SimpleElement> getElements(String name) {
		ArrayList<SimpleElement> ret = new ArrayList<SimpleElement>();
		for (SimpleElement e : elements)
			if (e.getName().equals(name))
				ret.add(e);
		return ret;
	}

	public void addElement(SimpleElement e) {
		elements.add(e);
	}

	void writeFields(Writer w) throws IOException {
		for (SimpleElement e : fields.values()) {
			e.toXML(w);
			w.write("\n");
		}
	}

	void writeElements(Writer w) throws IOException {
		for (SimpleElement e : elements) {
			e.toXML(w);
			w.write("\n");
		}
	}
}
