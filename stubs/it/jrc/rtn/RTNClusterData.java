/* Stand-in for the maker's it.jrc.rtn library (not served by any registry): a news cluster as RTNProcessor writes it. */
package it.jrc.rtn;

import java.io.IOException;
import java.io.Writer;

public abstract class RTNClusterData {

	/** Writes one cluster element. */
	public abstract void toXML(Writer w) throws IOException;
}
