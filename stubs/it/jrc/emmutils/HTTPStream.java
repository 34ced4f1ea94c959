/* Stand-in for the maker's it.jrc.emmutils library (not served by any registry): an InputStream over a URL, through java.net (so http.proxyHost applies). */
package it.jrc.emmutils;

import java.io.FilterInputStream;
import java.io.IOException;
import java.net.URL;

public class HTTPStream extends FilterInputStream {

	public HTTPStream(String url) throws IOException {
		super(new URL(url).openStream());
	}
}
