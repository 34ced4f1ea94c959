/*
 * Defines classes of the it.jrc.geocoder packages from .class files under a base directory. This
 * gives them a copy separate from the one the system loader sees. Every other name, and any name
 * ending in ItemTesterInt, goes to the system loader first. Classes defined here are cached by
 * name, and getNewClass loads a class and creates an instance of it.
 */
package it.jrc.geocoder.test;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.Hashtable;

public class SimpleClassLoader extends ClassLoader 
{ 
  // Classes already defined by this loader
  private Hashtable classes = new Hashtable();      
  
  /**
   * Must be a file: URL of a directory, since it is turned into a File through toURI.
   */
  URL baseUrl = null;

  public SimpleClassLoader(URL paths) 
  {
	  baseUrl = paths;
  }          

  /**
   * Maps it.jrc.geocoder.ProcessRSS to base/it/jrc/geocoder/ProcessRSS.class. Any exception, such
   * as a missing file, yields null, which loadClass turns into ClassNotFoundException.
   */
  private byte[] getClassImplFromDataBase(String className)  
  { 
	  try
	  {
		  className = new File(baseUrl.toURI()).toString() + "/" + className.replace('.', '/') + ".class";
		  FileInputStream fi = new FileInputStream(className);
		  try {
			  byte[] result = new byte[fi.available()];
			  fi.read(result);
			  return result;
		  } finally {
			  fi.close();
		  }
	  }
	  catch (Exception e)
	  {
		  return null;
	  }
    
  } 

  // Classes of it.jrc.geocoder (except the tester interfaces) are read from baseUrl;
  //        other class loading is handled by the system ClassLoader
  public Class loadClass(String className) throws ClassNotFoundException 
  { 
    return(loadClass(className, true)); 
  } 

  /**
   * Synchronized so two threads cannot both define the same class; defineClass rejects a second
   * definition of a name with a LinkageError.
   */
  public synchronized Class loadClass(String className, boolean resolveIt)  
    throws ClassNotFoundException 
  { 
   Class result;   
   byte[]  classData; 

   result = (Class)classes.get(className);   
   if (result != null) 
   { 
     return(result); 
   } 
   
   // Tester interfaces come from the system loader so the caller and the loaded class share one
   // interface type; a copy defined here would make casts to it fail. If the system loader lacks
   // the class, the code falls through to the base directory.
   if (className.endsWith("ItemTesterInt") || !className.startsWith("it.jrc.geocoder") ) 
   {
	   try
	   {
		   result =  super.findSystemClass(className); 
		   return result; 
	   } 
	   catch (ClassNotFoundException e) 
	   { 
		   // Try to load it from our repository
	   }
   }
 

       classData = getClassImplFromDataBase(className);  
   if (classData == null) 
   {
     throw new ClassNotFoundException();   
   } 
   
   result = defineClass(className, classData, 0, classData.length);    
   if(result == null) 
   { 
     throw new ClassFormatError(); 
   } 
   
   if(resolveIt) 
   { 
     resolveClass(result);  
   } 
   
   classes.put(className, result);  
   return result; 
 }   
 
 public static void main(String[] args) { 
	try {
		System.out.println(getNewClass("it.jrc.blogconfigure.ConfigureBlog", new URL("file:/c:/Documents%20and%20Settings/someuser/jproject/BlogMonitor/bin/")));
	} catch (Exception e) {
		e.printStackTrace();
	}
	
} 
 
 /**
  * The class needs an accessible no-argument constructor, since newInstance calls it.
  */
 static Object getNewClass(String className, URL url) throws ClassNotFoundException, InstantiationException, IllegalAccessException {
		
// Create a Class Loader reading classes below url
	   SimpleClassLoader loader = new SimpleClassLoader(url);
   
// Load the Class
	Class cls = loader.loadClass(className);

    // Create an instance of it
    Object instance = cls.newInstance(); 
    
    return instance; 
     }
 
 

  
}
