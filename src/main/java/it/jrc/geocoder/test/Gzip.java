/*
 * Compresses the file named by the first argument into a GZIP file named by the second, copying
 * 10240 bytes at a time. Any other argument count prints usage and exits with -1.
 */
package it.jrc.geocoder.test;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

/**
 * <pre>
 * ************************************************* 
 * Command line grzip
 * ************************************************* 
 * </pre>
 */
public class Gzip {

  public static void main(String[] args) {
    if (args != null && args.length == 2) {
      String infile = args[0];
      String outfile = args[1];
      FileInputStream instream;
      try {
        instream = new FileInputStream(infile);
        try {
          GZIPOutputStream outstream = new GZIPOutputStream(new FileOutputStream(outfile));
          try {
            byte buff[] = new byte[10240];
            int read = 0;
            // read returns -1 at end of file, which ends the loop, and only the bytes actually
            // read are written.
            while ((read = instream.read(buff)) > 0) {
              outstream.write(buff, 0, read);
            }
          } finally {
            // Closing the GZIP stream writes the remaining compressed data and the trailer, so the
            // output is incomplete without it.
            outstream.close();
          }
        } finally {
          instream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    } else {
      System.out.println("Usage : infile outfile");
      System.exit(-1);
    }
  }

}
