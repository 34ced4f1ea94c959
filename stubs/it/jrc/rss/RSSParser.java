/* Stand-in for the maker's it.jrc.rss library (not served by any registry): reads a feed with the JDK's SAX parser, keeping qualified names and attribute order. */
package it.jrc.rss;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class RSSParser {

	public RSS parse(Reader in) throws Exception {
		List<List<Object>> groups = new ArrayList<List<Object>>();
		SimpleElement root = read(in, groups);
		if (!root.getName().equals("rss") || groups.isEmpty() || !((SimpleElement) groups.get(0).get(0)).getName().equals("channel"))
			throw new Exception("not an RSS feed: <" + root.getName() + ">");
		RSS rss = new RSS();
		for (SimpleAttribute a : root.getAttributes())
			if (a.name.startsWith("xmlns:"))
				rss.addNamespace(a.name.substring(6), a.value);
		for (Object o : groups.get(0).subList(1, groups.get(0).size()))
			if (o instanceof RSSItem)
				rss.getItems().add((RSSItem) o);
			else
				rss.put((SimpleElement) o);
		return rss;
	}

	/**
	 * Reads a document shaped root / group / (element | item / element), as a feed (rss / channel)
	 * or a cluster file (clusters / cluster) is. Returns the root; adds to groups one list per
	 * second-level element: that element, then its child elements and items in document order.
	 * Public for the it.jrc.rtn stand-in.
	 */
	public static SimpleElement read(Reader in, final List<List<Object>> groups) throws Exception {
		final SimpleElement[] root = new SimpleElement[1];
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(in), new DefaultHandler() {
			int depth;
			StringBuilder text = new StringBuilder();
			List<Object> group;
			RSSItem item;
			SimpleElement cur;

			public void startElement(String uri, String local, String qName, Attributes atts) {
				SimpleElement e = new SimpleElement(qName);
				for (int i = 0; i < atts.getLength(); i++)
					e.addAttribute(atts.getQName(i), atts.getValue(i));
				if (++depth == 1)
					root[0] = e;
				else if (depth == 2) {
					groups.add(group = new ArrayList<Object>());
					group.add(e);
				} else if (depth == 3 && qName.equals("item"))
					group.add(item = new RSSItem());
				else if (depth == (item == null ? 3 : 4)) {
					cur = e;
					text.setLength(0);
				}
			}

			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			public void endElement(String uri, String local, String qName) {
				if (cur != null && depth == (item == null ? 3 : 4)) {
					cur.setValue(text.toString());
					if (item != null)
						item.put(cur);
					else
						group.add(cur);
					cur = null;
				} else if (depth == 3)
					item = null;
				depth--;
			}
		});
		return root[0];
	}
}
