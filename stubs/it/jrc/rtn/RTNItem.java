/* Stand-in for the maker's it.jrc.rtn library (not served by any registry): an item of a news cluster. */
package it.jrc.rtn;

import it.jrc.rss.RSSItem;

public class RTNItem {
	private final RSSItem item;

	RTNItem(RSSItem item) {
		this.item = item;
	}

	public RSSItem getItem() {
		return item;
	}

	public String getGuid() {
		return item.getGuid();
	}

	public String getTitle() {
		return item.getTitle();
	}

	public String getDescription() {
		return item.getDescription();
	}

	public String getText() {
		return item.getText();
	}
}
