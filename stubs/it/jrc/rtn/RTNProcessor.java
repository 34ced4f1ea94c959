/* Stand-in for the maker's it.jrc.rtn library (not served by any registry): writes a whole cluster file. */
package it.jrc.rtn;

import it.jrc.emmutils.Utils;

import java.io.IOException;
import java.io.Writer;

public class RTNProcessor {
	private final String language;

	public RTNProcessor(String language) {
		this.language = language;
	}

	public void toXML(RTNClusterData[] clusters, Writer w) throws IOException {
		w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<clusters language=\"" + Utils.encodeXML(language)
				+ "\" xmlns:emm=\"http://emm.jrc.it\" xmlns:iso=\"http://www.iso.org/3166\">\n");
		for (RTNClusterData c : clusters)
			c.toXML(w);
		w.write("</clusters>\n");
	}
}
