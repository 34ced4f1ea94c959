/*
 * Loads the language-code file through the inherited initLanguages and prints langmap with one
 * entry per line.
 */
package it.jrc.geocoder.test.debug;

import it.jrc.geocoder.GeocodeMatcher;

public class TestLangauges extends GeocodeMatcher{
    public static void main(String args[])
    {
	new TestLangauges().testLang();
    }

    private void testLang() {
	initLanguages("C:\\Documents and Settings\\jdoe\\jproject\\GeoMatcher\\WebContent\\iso-languagecodes.txt");
	System.out.println(langmap.toString().replaceAll(", ", ",\n"));
    }

}
