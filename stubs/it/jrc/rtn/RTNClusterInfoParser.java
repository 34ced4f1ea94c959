/* Stand-in for the maker's it.jrc.rtn library (not served by any registry): reads a cluster file, clusters / cluster / (title, description, emm:georss, item). */
package it.jrc.rtn;

import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class RTNClusterInfoParser {

	public RTNClusterInfo[] parse(Reader in) throws Exception {
		List<List<Object>> groups = new ArrayList<List<Object>>();
		SimpleElement root = RSSParser.read(in, groups);
		if (!root.getName().equals("clusters"))
			throw new Exception("not a cluster file: <" + root.getName() + ">");
		RTNClusterInfo[] ret = new RTNClusterInfo[groups.size()];
		for (int i = 0; i < ret.length; i++)
			ret[i] = new RTNClusterInfo(root.getAttributeValue("language"), groups.get(i));
		return ret;
	}
}
