/*
 * Background thread that sorts a list of RSS files in dir by where emm:georss tags occur. A file
 * is green with channel-level tags, orange when only some item carries them, and red with none.
 * The results go into public lists that MyRenderer reads to colour the entries.
 * StatsFrame.repaintList refreshes the display while the loop runs, and setting wantToStop makes
 * the thread return between files or between items.
 */
package it.jrc.geocoder.test.debug.xml;

import it.jrc.geocoder.test.debug.StatsFrame;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.RSSParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class UpdatingThread extends Thread{
    /**
     * Volatile so a flag set from another thread is seen by the running loop.
     */
    public volatile boolean wantToStop=false;
    private String list[];
    private StatsFrame stats;
    private String dir;

    public UpdatingThread(String dir,String []listFiles, StatsFrame statsFrame)
    {
        list=listFiles;
        this.stats=statsFrame;
       this.dir =dir;
    }
    
    public ArrayList<String> green=new ArrayList<String>();
    public ArrayList<String> red=new ArrayList<String>();
    public ArrayList<String> orange=new ArrayList<String>();
    
    public void run()
    {
        RSSParser parser=new RSSParser();
        
        int step=5,count=0;
        for(String file: list)
        {
            if(count %step ==0)
            {
                stats.repaintList();
            }
            if(wantToStop)
            {
                return;
            }
            try
            {
    
                // No charset is given, so the file is decoded with the platform default.
                InputStreamReader reader=new InputStreamReader(new FileInputStream(new File(dir,file))) ;
                RSS rss;
                try
                {
                    rss=parser.parse(reader);
                }
                finally
                {
                    reader.close();
                }
                // A null result and an empty list both count as having no channel-level tags.
                if(rss.getElements("emm:georss")==null || rss.getElements("emm:georss").size()==0)
                {
                    boolean found=false;
                    for(RSSItem item: rss.getItems())
                    {
                        if(wantToStop)
                        {
                            return;
                        }
                        // The first item with tags settles the file as orange, so the scan stops
                        // there.
                        if(item.getElements("emm:georss")!=null && item.getElements("emm:georss").size()>0)
                        {
                            found=true;
                            break;
                        }
                            
                    }
                    if(found)
                    {
                        orange.add(file);
                    }
                    else
                    {
                        red.add(file);
                    }
                }
                else
                {
                    green.add(file);
                }
                
            }
            catch (Exception e) 
            {
                e.printStackTrace();
            }
        }
        System.out.println("End of thread");
        
    }
    
     
    
}
