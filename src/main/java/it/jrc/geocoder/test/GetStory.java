/*
 * Finds a story by the id and language in its feed URL and copies it into OUTPUT_DIR for
 * debugging. get searches day folders named yyyyMMdd under the stories root, newest first, for
 * <id>.story.xml in the language subfolder. It copies the first hit as UTF-8 and refuses to
 * overwrite an existing copy; a miss across 100 days exits with -1.
 */
package it.jrc.geocoder.test;

import it.jrc.emmutils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * 
 * gets a story from a specific date and put it in a "ready to be unit-tested" location 
 */
public class GetStory {

	// Where the found story is copied to
	private static final String OUTPUT_DIR = "C:\\Documents and Settings\\testuser\\jproject\\GeoMatcher\\tobedebugged\\stories\\";

	public static void main(String[] args) {
		String url = "http://emm.example/rss?type=story&id=bbc-0d785401580e982d7c09e3ff9a2d345c&language=en";
		try {
			new GetStory().get(url);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void get(String url) throws IOException {
		// The greedy match removes everything up to the last "id=", then everything from the next
		// "&", so "?type=story&id=abc&language=en" gives "abc".
		String hash = url.replaceAll("(.*id=)", "").replaceAll("&.*", "");

		// Takes the text after "language=", cut at the next "&" if one follows.
		String lang = url.substring(url.indexOf("language=") + "language=".length());
		if (lang.contains("&"))
			lang = lang.substring(0, lang.indexOf("&"));

		System.out.println("Looking for story : " + hash + "  in " + lang);

		File stories = new File("Q:\\Stories");
		if (stories.exists()) {
			// i runs from 0 to 99, that is from today back to 99 days ago, and the first match
			// wins because of the return below.
			for (int i = 0; i < 100; i++) {
				String dirname = getDay(i) + "/" + lang;
				File dir = new File(stories, dirname);
				if (dir.exists()) {
					System.out.println(dir);
					File myFile = new File(dir, hash + ".story.xml");
					if (myFile.exists()) {
						System.out.println("Found  in : " + dirname);

						InputStreamReader reader = new InputStreamReader(new FileInputStream(myFile), "utf-8");
						try {
							String newFile = OUTPUT_DIR + hash + ".story.xml";

							// An existing copy aborts with an IOException, which main prints.
							if (new File(newFile).exists()) {
								throw new IOException("File already EXISTS!! " + newFile);
							}
							OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(newFile), "utf-8");
							try {
								Utils.copy(reader, writer);
							} finally {
								writer.close();
							}
						} finally {
							reader.close();
						}
						return;
					}
				}

			}
			System.err.println("Couldn't find the story!!!!");
			System.exit(-1);

		} else {
			System.err.println("Mount q: please!");
		}

	}

	// get the day so 1 => yesterday ...
	private String getDay(int i) {
		// Calendar.add carries across month and year ends, so i = 1 on the first day of a year
		// gives the last day of the previous year.
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		Calendar calendar = GregorianCalendar.getInstance();

		calendar.add(Calendar.DAY_OF_YEAR, -i);

		// Format the date
		String dateString = format.format(calendar.getTime());
		return dateString;
	}
}
