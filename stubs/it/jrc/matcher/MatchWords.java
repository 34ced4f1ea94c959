/* Stand-in for the maker's it.jrc.matcher library (not served by any registry): written from its callers.
 * Finds the names of a table in a text, word by word. */
package it.jrc.matcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MatchWords {

	private static final HashMap<String, MatchWords> instances = new HashMap<String, MatchWords>();

	private boolean initialized = false;
	/** all names with their records, laid out as MatchResult.addMatch reads them */
	private char[] data = new char[0];
	/** words of a name joined by one space -> index of the name's last character in data */
	private HashMap<String, ArrayList<Integer>> exact = new HashMap<String, ArrayList<Integer>>();
	/** the same keys upper-cased, for spans written all in capitals */
	private HashMap<String, ArrayList<Integer>> upper = new HashMap<String, ArrayList<Integer>>();
	private int maxWords = 0;

	/** One shared instance per name. */
	public static synchronized MatchWords getInstance(String name) {
		MatchWords m = instances.get(name);
		if (m == null) {
			m = new MatchWords();
			instances.put(name, m);
		}
		return m;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * key = name, value = one char holding the number N of records, then N 32-character records. Each
	 * name goes into data as: its characters, one spare char, its length, then the value as given.
	 * Empty values hold nothing to match.
	 */
	public synchronized void init(Hashtable<String, StringBuilder> entries) {
		StringBuilder sb = new StringBuilder();
		HashMap<String, ArrayList<Integer>> ex = new HashMap<String, ArrayList<Integer>>();
		HashMap<String, ArrayList<Integer>> up = new HashMap<String, ArrayList<Integer>>();
		int max = 0;
		for (Map.Entry<String, StringBuilder> e : entries.entrySet()) {
			String name = e.getKey();
			ArrayList<int[]> words = words(name);
			if (e.getValue().length() == 0 || words.isEmpty())
				continue;
			sb.append(name);
			int index = sb.length() - 1;
			sb.append('\0').append((char) name.length()).append(e.getValue());
			String key = join(name, words, 0, words.size());
			add(ex, key, index);
			add(up, key.toUpperCase(), index);
			max = Math.max(max, words.size());
		}
		data = sb.toString().toCharArray();
		exact = ex;
		upper = up;
		maxWords = max;
		initialized = true;
	}

	/**
	 * Reports every name found at every word of the text, the longer ones too. A span all in capitals
	 * matches names whatever their case, any other span only the name spelled the same.
	 */
	public void match(String text, MatchResult result) {
		ArrayList<int[]> words = words(text);
		result.setWordCount(words.size());
		for (int i = 0; i < words.size(); i++) {
			for (int n = 1; n <= maxWords && i + n <= words.size(); n++) {
				String span = text.substring(words.get(i)[0], words.get(i + n - 1)[1]);
				boolean caps = span.equals(span.toUpperCase()) && !span.equals(span.toLowerCase());
				String key = join(text, words, i, i + n);
				ArrayList<Integer> found = caps ? upper.get(key.toUpperCase()) : exact.get(key);
				if (found != null)
					for (int index : found)
						result.addMatch(data, index, span, i, words.get(i)[0]);
			}
		}
	}

	/** Start and end offsets of the runs of letters and digits. */
	private static ArrayList<int[]> words(String s) {
		ArrayList<int[]> ret = new ArrayList<int[]>();
		int start = -1;
		for (int i = 0; i <= s.length(); i++) {
			boolean in = i < s.length() && Character.isLetterOrDigit(s.charAt(i));
			if (in && start < 0)
				start = i;
			else if (!in && start >= 0) {
				ret.add(new int[] { start, i });
				start = -1;
			}
		}
		return ret;
	}

	private static String join(String s, ArrayList<int[]> words, int from, int to) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < to; i++)
			sb.append(i > from ? " " : "").append(s, words.get(i)[0], words.get(i)[1]);
		return sb.toString();
	}

	private static void add(HashMap<String, ArrayList<Integer>> map, String key, int index) {
		ArrayList<Integer> list = map.get(key);
		if (list == null)
			map.put(key, list = new ArrayList<Integer>());
		list.add(index);
	}
}
