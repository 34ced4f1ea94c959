/* Stand-in for the maker's it.jrc.emmutils library (not served by any registry): XML escaping and stream copying. */
package it.jrc.emmutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class Utils {

	/** Escapes &amp; &lt; &gt; &quot; and ' for XML text and attributes; null gives "". */
	public static String encodeXML(String s) {
		if (s == null)
			return "";
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
	}

	/** Copies to the end of in; the caller closes both. */
	public static void copy(Reader in, Writer out) throws IOException {
		char[] buf = new char[8192];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		out.flush();
	}

	/** Copies to the end of in; the caller closes both. */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) != -1;)
			out.write(buf, 0, n);
		out.flush();
	}
}
