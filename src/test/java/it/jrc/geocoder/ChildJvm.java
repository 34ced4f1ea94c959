package it.jrc.geocoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs a program's main in a child JVM with the tests' class path, in a working directory laid
 * out as the program expects, and keeps its exit status and output.
 */
public class ChildJvm {

	public int exit;
	public String out;

	public static ChildJvm run(File dir, String... javaArgs) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(Arrays.asList(javaArgs));
		Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
		p.getOutputStream().close();
		ChildJvm r = new ChildJvm();
		r.out = read(p.getInputStream());
		r.exit = p.waitFor();
		return r;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0;)
			buf.write(b, 0, n);
		return buf.toString("UTF-8");
	}

	/** A fresh working directory holding a copy of the shipped WebContent gazetteer files. */
	public static File workDir() throws IOException {
		File dir = Files.createTempDirectory("geo").toFile();
		File web = new File(dir, "WebContent");
		web.mkdirs();
		for (String f : new String[] { "geonames.txt.gz", "iso2gid.txt", "iso-languagecodes.txt", "oldformat-test.rss" })
			Files.copy(new File("WebContent", f).toPath(), new File(web, f).toPath());
		return dir;
	}

	public static File write(File dir, String name, String text) throws IOException {
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f;
	}
}
