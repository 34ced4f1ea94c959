/* Stand-in for the maker's it.jrc.matcher library (not served by any registry): written from its callers. */
package it.jrc.matcher;

/**
 * Receives what MatchWords.match finds in one text.
 */
public interface MatchResult {

	/**
	 * One name found: its characters end at data[index], data[index+2] is its length, data[index+3]
	 * the number of 32-character records starting at data[index+4]. word is the matched span of the
	 * text, wordIndex its first word, charIndex its first character.
	 */
	public void addMatch(char[] data, int index, String word, int wordIndex, int charIndex);

	public void setWordCount(int n);
}
