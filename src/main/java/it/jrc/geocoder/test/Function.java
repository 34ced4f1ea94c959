/*
 * Maps one value to the string that GeoSteu.myClosure joins into its bracketed list.
 */
package it.jrc.geocoder.test;

public interface Function<T>  {
	
	public String exec(T param);
	
}
