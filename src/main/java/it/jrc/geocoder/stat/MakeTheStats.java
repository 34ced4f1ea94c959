/*
 * Collects word n-gram statistics around place names tagged in stored news stories and writes them
 * to the geostats table. make walks a directory tree through getNextFile, which keeps a stack of
 * iterators so the walk can resume between calls, and hands each file to analyzeFile. Each RSS
 * item in a file goes to analyzeItem, which normalises the title plus description, re-anchors each
 * tagged word position with guessPosition and inserts the one and two words before and after it.
 * One prepared statement is shared by every insert, and each file runs between its own begin and
 * commit.
 */
package it.jrc.geocoder.stat;

import it.jrc.geocoder.ExportGeonames;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;
import it.jrc.rss.SimpleElement;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Stack;

public class MakeTheStats {

	public static void main(String[] args) {

		try {
			new MakeTheStats().make();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Upper bound on files examined by returnFile. Files outside \en\ paths are counted too, and
	 * because of the post-increment test, the 100002nd file seen ends the walk.
	 */
	long maxCount = 100000;
	String testDir = "Q:\\Stories\\";
	String currentFile = "test/stats/france24-en-133283d0a868d132b831ad1e064dd245.story.xml";

	private void make() throws Exception {
		Connection conn = getConnection();
		try {
			String file = null;
			PreparedStatement stat = conn.prepareStatement("INSERT INTO geostats(ngram, before, guid) VALUES (?, ?, ?) ");
			Statement transaction = conn.createStatement();
			// A failure inside analyzeFile is printed, and the rows already inserted for that file
			// are still committed, so one bad story does not stop the run.
			while ((file = getNextFile()) != null) {
				transaction.execute("begin");
				try {
					analyzeFile(file, stat);
				} catch (Exception e) {
					e.printStackTrace();
				}
				transaction.execute("commit");
			}
		} finally {
			conn.close();
		}
	}

	RSSParser parser = new RSSParser();

	private void analyzeFile(String file, PreparedStatement stat) throws Exception {
		InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "utf-8");
		try {
			RSS rss = parser.parse(reader);
			for (RSSItem item : rss.getItems()) {
				analyzeItem(item, stat);
			}
		} finally {
			reader.close();
		}

	}

	int problem = 0;

	private void analyzeItem(RSSItem item, PreparedStatement stat) throws SQLException {
		ArrayList<SimpleElement> georsses = item.getElements("emm:georss");
		// The guid (parameter 3) is set once per item and stays bound for every insert below;
		// parameters 1 and 2 are reset before each executeUpdate.
		stat.setString(3, item.getGuid());

		if (georsses != null) {
			for (SimpleElement georss : georsses) {
				// wordpos may hold several comma-separated positions; a non-numeric entry throws
				// NumberFormatException out through analyzeFile to the catch in make.
				for (String thispos : georss.getAttributeValue("wordpos").split(",")) {
					int wordpos = Integer.parseInt(thispos);
					String text = item.getTitle() + ". " + item.getDescription();

					// remove the dot at the end
					text = text.replaceAll("\\.$", "");
					// Done for this one
					// Instituto Scalabriniano di Estudos su Migracao. 2009 fl
					text = text.replaceAll("([0-9])[\\.\\,\\;\\:]", "$1");
					// to make "bla bla. Joe" becaming "bla bla Joe"
					text = text.replaceAll("(\\s)[\\.\\,\\;\\:]", "$1");
					// to make "bla bla, Joe" becaming "bla bla Joe"
					text = text.replaceAll("[\\.\\,\\;\\:-](\\s)", "$1");
					// From "bla bla \u2014 anotherbla bla" to "bla bla   anotherbla bla"
					text = text.replaceAll("\\\u2014", " ");

					// The cleanup above strips punctuation that touches digits or whitespace, so
					// that splitting on whitespace gives bare words. For example, "Floods in 2009,
					// Paris." becomes "Floods in 2009 Paris". Positions are then checked against
					// this cleaned text.
					wordpos = guessPosition(wordpos, text, georss.getValue());
					if (wordpos > -1) {

						// Before n-grams keep text order. With "Floods hit Rome today" and Rome at
						// index 2, the rows are "hit" and "Floods hit", both with before = true. A
						// negative index gives null and skips the row.
						String word = getWordAt(wordpos - 1, text);
						String word2 = getWordAt(wordpos - 2, text);

						// BEFORE
						if (word != null) {

							stat.setBoolean(2, true);
							stat.setString(1, word);
							stat.executeUpdate();

							// two words
							if (word2 != null) {

								stat.setBoolean(2, true);
								stat.setString(1, word2 + " " + word);
								stat.executeUpdate();

							}
						}

						// After n-grams read forward. In the same example only "today" is stored,
						// since index 4 is past the last word.
						word = getWordAt(wordpos + 1, text);
						word2 = getWordAt(wordpos + 2, text);

						// AFTER
						if (word != null) {

							stat.setBoolean(2, false);
							stat.setString(1, word);
							stat.executeUpdate();

							// two words
							if (word2 != null) {

								stat.setBoolean(2, false);
								stat.setString(1, word + " " + word2);
								stat.executeUpdate();

							}
						}

					}

				}
			}
		}
	}

	/**
	 * Returns the index of the whitespace-separated word in text that equals value. It tries the
	 * given position first, then the offsets +1, -1, +2, -2, +3 and -3; -1 means no match within
	 * three words. Example: "Floods hit Rome today" with wordpos 1 and value "Rome" gives 2.
	 */
	private int guessPosition(int wordpos, String text, String value) {
		String found = getWordAt(wordpos, text);

		if (value.equals(found))
			return wordpos;

		// just do the match
		if (value.equals(getWordAt(wordpos + 1, text)))
			return wordpos + 1;
		if (value.equals(getWordAt(wordpos - 1, text)))
			return wordpos - 1;

		// to be sure
		if (value.equals(getWordAt(wordpos + 2, text)))
			return wordpos + 2;
		if (value.equals(getWordAt(wordpos - 2, text)))
			return wordpos - 2;

		// just in case
		if (value.equals(getWordAt(wordpos + 3, text)))
			return wordpos + 3;
		if (value.equals(getWordAt(wordpos - 3, text)))
			return wordpos - 3;

		return -1;

	}

	private String getWordAt(int wordpos, String text) {
		return getWordAt(wordpos, text, false);
	}

	/**
	 * Splits text on runs of whitespace on every call and returns word i, or null when i is
	 * negative or past the last word. debug prints the chosen word and the whole split array.
	 */
	private String getWordAt(int i, String text, boolean debug) {
		try {
			String[] split = text.split("[\\s]+");
			if (debug) {
				System.out.println("\t\tReturning : '" + split[i] + "'  " + Arrays.toString(split));
				System.out.println("\t\t\"" + text + "\"");
			}
			return split[i];
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}

	}

	/**
	 * Stack of directory iterators with the innermost on top; it stays null until the first
	 * getNextFile call builds it from testDir.
	 */
	Stack<Iterator<File>> stack = null;

	long count = 0;

	// gets the next file to be analyzed
	// return the absolute path
	// null if there's no more files
	// TODO We introduce the artificial maxCount
	private String getNextFile() {
		if (stack == null) {
			stack = new Stack<Iterator<File>>();

			File[] files = new File(testDir).listFiles();
			Arrays.sort(files, Collections.reverseOrder());

			Iterator<File> iter = Arrays.asList(files).iterator();
			stack.push(iter);
		}

		return returnFile();
	}

	/**
	 * Depth-first step: a directory pushes its reverse-sorted listing, and an exhausted listing is
	 * popped. Recursion continues until a file under an \en\ path is returned or the stack
	 * empties. A file outside \en\ pops its whole listing, so the rest of that directory is not
	 * visited.
	 */
	private String returnFile() {
		// every directory has been walked
		if (stack.isEmpty())
			return null;
		Iterator<File> peek = stack.peek();
		if (peek.hasNext()) {

			File file = peek.next();
			if (file.isDirectory()) {
				File[] files = file.listFiles();
				// a directory that cannot be read is skipped
				if (files == null)
					return returnFile();
				Arrays.sort(files, Collections.reverseOrder());
				Iterator<File> iter = Arrays.asList(files).iterator();
				stack.push(iter);
				return returnFile();

			} else {
				if (count++ > maxCount) {
					System.out.println("lasone was : ");
					return null;
				}

				String name = file.getAbsolutePath();
				if (count % 100 == 0)
					System.out.println(count + "   " + name);

				if (name.contains("\\en\\")) {
					return file.getAbsolutePath();
				} else {
					stack.pop();
					return returnFile();
				}

			}

		} else {
			// the end of the current directory
			stack.pop();
			return returnFile();
		}
	}

	/**
	 * Loads the PostgreSQL driver and opens a connection to the host named by
	 * ExportGeonames.DB_HOST.
	 */
	private Connection getConnection() throws ClassNotFoundException, SQLException {
		String url = "jdbc:postgresql://" + ExportGeonames.DB_HOST + "/geonmaesupdate?user=postgres&password=PASSWORD";
		Class.forName("org.postgresql.Driver");
		return DriverManager.getConnection(url);
	}

}
