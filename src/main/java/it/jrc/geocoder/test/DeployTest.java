/*
 * Exits with status -1 when debug is enabled in GeocodeMatcher, ProcessRSS or GeoDisAmbiguate, and
 * with 0 otherwise, so callers can test the exit status.
 */
package it.jrc.geocoder.test;

import it.jrc.geocoder.GeoDisAmbiguate;
import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;

public class DeployTest {
	public static void main(String[] args) {
		if (GeocodeMatcher.debugEnabled() || ProcessRSS.debugEnabled() || GeoDisAmbiguate.debugEnabled()) {
			System.out.println("DEBUG ENABLED!");
			System.exit(-1);
		} else {
			System.out.println("DEBUG disabled!");
			System.exit(0);
		}
	}
}
