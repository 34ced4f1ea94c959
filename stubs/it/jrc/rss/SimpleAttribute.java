/* Stand-in for the maker's it.jrc.rss library (not served by any registry): one attribute of a SimpleElement. */
package it.jrc.rss;

public class SimpleAttribute {
	public String name;
	public String value;

	public SimpleAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
