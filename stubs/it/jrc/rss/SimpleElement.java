/* Stand-in for the maker's it.jrc.rss library (not served by any registry): an XML element with its qualified name, attributes and text. */
package it.jrc.rss;

import it.jrc.emmutils.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

public class SimpleElement {
	private String name;
	private String value;
	private ArrayList<SimpleAttribute> attributes = new ArrayList<SimpleAttribute>();

	public SimpleElement(String name) {
		this.name = name;
	}

	public SimpleElement(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public SimpleAttribute getAttribute(String name) {
		for (SimpleAttribute a : attributes)
			if (a.name.equals(name))
				return a;
		return null;
	}

	public String getAttributeValue(String name) {
		SimpleAttribute a = getAttribute(name);
		return a == null ? null : a.value;
	}

	/** Replaces the value of the attribute, or adds it. */
	public void setAttribute(String name, String value) {
		SimpleAttribute a = getAttribute(name);
		if (a == null)
			addAttribute(name, value);
		else
			a.value = value;
	}

	public void addAttribute(String name, String value) {
		attributes.add(new SimpleAttribute(name, value));
	}

	public ArrayList<SimpleAttribute> getAttributes() {
		return attributes;
	}

	public void setAttributes(ArrayList<SimpleAttribute> attributes) {
		this.attributes = attributes;
	}

	/** Writes the element; attributes with a null value are left out, a null value gives an empty element. */
	public void toXML(Writer w) throws IOException {
		w.write("<" + name);
		for (SimpleAttribute a : attributes)
			if (a.value != null)
				w.write(" " + a.name + "=\"" + Utils.encodeXML(a.value).replace("\t", "&#9;").replace("\n", "&#10;").replace("\r", "&#13;") + "\"");
		w.write(value == null ? "/>" : ">" + Utils.encodeXML(value).replace("\r", "&#13;") + "</" + name + ">");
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
