package it.jrc.geocoder.test;

import it.jrc.emmutils.Utils;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;

import javax.xml.namespace.QName;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * Static helpers for XPath queries, RSS copying, array printing, reflection, string escaping and
 * file handling.
 */
public class SteUtils {

	
	/**
	 * Compiles the expression on every call, so repeated queries pay the compile cost each time.
	 * The type is one of the XPathConstants QNames and decides the class of the returned object.
	 */
	public static Object fastXpath(String expr, Document doc, QName type) throws XPathExpressionException {
		XPath xpath = getXPath();
		
		XPathExpression messExpr=xpath.compile(expr);
		return messExpr.evaluate(doc, type);
	}
	public static XPath getXPath() {
		return xfactory.newXPath();
	}

	static XPathFactory xfactory = XPathFactory.newInstance();


	/**
	 * Copies only the channel-level fields, non-emm/iso namespaces and categories; the result has
	 * no items and an empty guid.
	 */
	public static RSS copyRss(RSS original) {
		RSS ret = new RSS();
		ret.setTitle(original.getTitle());
		ret.setLink(original.getLink());
		ret.setDescription(original.getDescription());
		ret.setPubDate(original.getPubDate());
		ret.setGuid("");

		HashMap<String, String> map = original.getNamespace();
		for (String ns : map.keySet()) {
			if ("emm".equals(ns) || "iso".equals(ns))
				continue;// the emm and iso namespaces are not copied
			ret.addNamespace(ns, map.get(ns));
		}

		ret.getCategories().addAll(original.getCategories());

		return ret;
	}

	/**
	 * Prefixes the class of the first element, so {"a","b"} gives "String[a, b]" and an empty
	 * array gives "[]". A null array gives "NULL![]".
	 */
	public static String arrayToString(Object[]arr, String separator) {
		if(arr!=null) {
			StringBuilder ret=new StringBuilder();
			if(arr.length>0) {
				// A null first element throws here, even though later nulls print as "null".
				ret.append(arr[0].getClass().getSimpleName()+"[");
			}else {
				ret.append("[");
			}
			for (Object object : arr) {
				if(object==null) {
					ret.append("null"+separator);
				}else {
					ret.append(object.toString()+separator);
				}
			}
			String thisone = ret.toString();
			if(arr.length==0) {
				return thisone+"]";
			}
			// Drops the last separator.
			return thisone.substring(0,thisone.length()-separator.length())+"]";
		}else {
			return "NULL!"+"[]";
		}
	}
	
	public static String arrayToString(Object[]arr) {
		return arrayToString(arr,", ");
	}

	/**
	 * Keeps one copy at "<path>.old"; an existing backup is replaced. A missing file does nothing.
	 */
	public static void backup(File f, boolean deleteOriginal) throws IOException {
		if(f.exists()) {
			File backup=new File(f.getAbsolutePath()+".old");
			if(backup.exists()) {
				backup.delete();
			}
			Utils.copy(new FileInputStream(f), new FileOutputStream(backup));
			if(deleteOriginal) {
				f.delete();
			}
		}
	}

	/**
	 * @param method		a String with the method name. e.g. {@link String#toUpperCase()}
	 * @param obj			the instance to act upon. e.g. "ciao"
	 * @param parms			the parms to supply to the method. NULL skips! OK
	 * @return				Returns the result of the invoked method. NULL is allowed.
	 */
	public static Object invoke(String method, Object obj, Object[] parms) {
		try {
			// Parameter types are the exact runtime classes, so getMethod finds only methods
			// declared with those exact types; a null argument is looked up as Object.
			Class<? extends Object> classe = obj.getClass();
			
			Class[] parClasses=null;	
			if(parms!=null) {
				parClasses = new Class[parms.length];
				for (int i = 0; i < parClasses.length; i++) {
					if(parms[i]==null) {
						System.err.println("nul!?!??!?");
						parClasses[i]=Object.class;
					}else
						parClasses[i]=parms[i].getClass();
				}
			}
			// With parms null, the lookup is for a no-argument method.
			Method theMet = classe.getMethod(method, parClasses);

			return theMet.invoke(obj, parms);
		} catch (Exception e) {			
			System.err.println("The original Exception was : ");
			e.printStackTrace();
			// Every failure, including lookup and exceptions from the invoked method, becomes a
			// RuntimeException.
			throw new RuntimeException(e);
		}
	}
	
	public static String[] capitalize(String[] arr) {
		String [] ret=new String[arr.length];
		for (int i = 0; i < arr.length; i++) {
			ret[i]=capitalize(arr[i]);
		} 
		return ret;
	}
	
	public static void main(String[] args) {
		String[] words = {"",null,"c","ciao","Ciao"};
		System.out.println(SteUtils.arrayToString(SteUtils.capitalize(words)));
		System.out.println(invoke("toUpperCase", "ciao", null));
	}
	
	/**
	 * Null and empty strings are returned unchanged; only the first char is upper-cased, e.g.
	 * "ciao" becomes "Ciao".
	 */
	public static String capitalize(String string) {
		if(string!=null&&string.length()>0)
			return string.substring(0,1).toUpperCase()+
				string.substring(1);
		return string;		//default
	}
	
	/**
	 * Only ASCII letters and digits pass through; whitespace becomes one space, control chars are
	 * dropped and every other defined char becomes a numeric entity, e.g. 'é' becomes "&#233;".
	 */
	public static String escapeHtmlFull(String s) {
	     if (s == null) {
	         return null;
	     }
	     StringBuilder b = new StringBuilder(s.length());
	     
	     for (int i = 0; i < s.length(); i++) {
	         char ch = s.charAt(i);
	         if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9')) {
	             b.append(ch);
	         } else if (Character.isWhitespace(ch)) {
	             b.append(" ");
	         } else if (Character.isISOControl(ch)) {
	             // ignore
	         } else if (Character.isHighSurrogate(ch)) {
	             // Check for valid surrogate pair.
	             // If valid, get UTF-32 character, create entity, and skip pair.
	             int codePoint;
	             if (i + 1 < s.length()
	                     && Character.isSurrogatePair(ch, s.charAt(i + 1))
	                     && Character.isDefined(codePoint =
	                         Character.toCodePoint(ch, s.charAt(i + 1)))) {
	                 // A valid pair is emitted as one code point, e.g. U+1F600 becomes
	                 // "&#128512;".
	                 b.append("&#").append(codePoint).append(";");
	             }
	             // Always skips the next char, whether or not the pair was valid.
	             i++;
	         } else if (Character.isLowSurrogate(ch)) {
	             // a lone low surrogate is dropped
	         } else if (Character.isDefined(ch)) {
	             b.append("&#").append((int) ch).append(";");
	         }
	     }
	     return b.toString();
	 }
	
	/**
	 *  quickly guess the size of an emm item
	 *  
	 * @param item
	 * @return
	 */
	public static long guessSize(RSSItem item) {
		// Counts chars, not bytes, of four fields; none of them may be null.
		long ret = item.getDescription().length()+
		item.getLink().length()+
		item.getTitle().length()+
		item.getText().length();
		return ret;
	}
	/**
	 * Cut text to maximum length. If larger, this text is truncated
	 * 
	 * @param text
	 * @param length
	 * @return
	 */
	public static String cutoff(String text,int length) {
		// Null passes through; length must not be negative when text is non-null.
		if ((text != null) && (text.length() > length)) {
			text = text.substring(0, length);
		}
		return text;
	}
	public static String arrayToString(Collection<String> coll, String sep) {
		return arrayToString(coll.toArray(),sep);
	}
	
	
	/**
	 * Depth-first, so each subdirectory is emptied before its own delete. dir must be an existing
	 * directory, or listFiles returns null.
	 */
	public static void delDir(File dir) {
		for (File child : dir.listFiles()) {
			if(child.isDirectory())
				delDir(child);
			child.delete();
		}
		dir.delete();
		
	}
	
	
}
