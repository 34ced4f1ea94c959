package it.jrc.geocoder.test;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geoutils.GeoResource;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

public class GeoSteu {



	/**
	 * This is to create results in a more functional way
	 * replicating closures
	 */
	public static <T> String myClosure(Collection<T> countries, Function<T> func) {
		// A null collection gives null, and an empty one gives "[]". Otherwise items are joined as
		// "[a, b]".
		if (countries == null)
			return null;

		String ret = "[";
		try {
			for (T object : countries) {
				ret += func.exec(object) + ", ";
			}
		} catch (Exception e) {
			// returning much more junk than just returing NULL
			e.printStackTrace();
			// The first exception stops the loop. The marker is appended with the same ", " so the
			// trim below still applies.
			ret += "@$#@%$@#%@$#%@, ";
		}
		// ret is always at least "[". Anything appended ends in ", ", which is cut here; for
		// example "[a, b, " becomes "[a, b]".
		if (ret.length() > 1) {
			ret = ret.substring(0, ret.length() - 2);
		}
		return ret + ']';
	}

	
	/**
	 * Uses reflection to call the named method, or read the named field, on each element
	 * 
	 * @param countries
	 *            the collection to be closured
	 * @param methodName
	 *            the method TO INVOKE
	 */
	public static <T> String myClosure(Collection<T> countries, String methodName) {

		if (countries == null)
			return null;

		Class<? extends Object> myClass;
		String ret = "[";
		try {
			for (T object : countries) {
				myClass = object.getClass();
				Method method;
				try {

					// Needs a public no-argument method. Failing that, a public field of the same
					// name is read, and an error from either ends the loop.
					method = myClass.getMethod(methodName);
					ret += method.invoke(object) + ", ";

				} catch (NoSuchMethodException e) {
					Field field = myClass.getField(methodName);
					ret += field.get(object) + ", ";
				}

			}
		} catch (Exception e) {
			// returning much more junk than just returing NULL
			ret += "@$#@%$@#%@$#%@, ";
			e.printStackTrace();
		}
		if (ret.length() > 1) {
			ret = ret.substring(0, ret.length() - 2);
		}

		return ret + ']';
	}

	public static String nameCountry(Collection<GeoResource> res) {
		return GeoSteu.myClosure(res, new Function<GeoResource>() {

			@Override
			public String exec(GeoResource par) {
				// Each resource is rendered as "cleanName (country name)".
				return par.getCleanName() +" ("+GeocodeMatcher.getCountryName(par.gid)+')';
			}
		});
	}

}
