/* Stand-in for the maker's it.jrc.scheduler library (not served by any registry): written from its callers.
 * A job is a file named after its id in the job folder; a failed job is renamed with ".failed". */
package it.jrc.scheduler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.nio.file.Files;

public class CachedJob {

	public static final String FAILED = ".failed";
	private File file;
	private String id;

	CachedJob(File file) {
		this.file = file;
		this.id = file.getName();
	}

	public static CachedJob makeJob(String folder, String id, String xml) throws IOException {
		File file = new File(folder, id);
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			w.write(xml);
		} finally {
			w.close();
		}
		return new CachedJob(file);
	}

	public String getId() {
		return id;
	}

	/**
	 * The whole file is read at once, so no file stays open once the job is deleted.
	 */
	public Reader getReader() throws IOException {
		return new StringReader(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
	}

	public void delete() {
		file.delete();
	}

	public void fail() {
		file.renameTo(new File(file.getPath() + FAILED));
	}
}
