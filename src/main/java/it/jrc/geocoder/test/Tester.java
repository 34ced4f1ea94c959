/*
 * Reads each RSS file in the test feed folder and hands it to a Dispatcher whose queues come from
 * the test configuration, then waits up to ten seconds before shutting the dispatcher down. The
 * constructor does all the work, and the instance is registered as the queue-size listener.
 */
package it.jrc.geocoder.test;

import it.jrc.dispatcher.Dispatcher;
import it.jrc.dispatcher.QAlert;
import it.jrc.rss.RSS;
import it.jrc.rss.RSSParser;

import java.io.File;
import java.io.FileReader;

public class Tester implements QAlert {

	public Tester() {
		Dispatcher disp=new Dispatcher();
		disp.setQAlert(5000, this);
				
		// Declared outside the loop so the catch block can report which file was being handled
		// when parsing or sending failed; it stays null if the failure comes before the first
		// file.
		File current=null;
		try {
			disp.initQs("./test/queues.xml","./test/Qs/");
			RSSParser parser=new RSSParser();
			for (File file : new File("./test/rsses").listFiles()) {
				if(file.getName().startsWith(".")
					||file.isDirectory()
					||file.getName().contains("#")
					||(!file.getName().endsWith(".xml"))
				)
					continue;
				current=	file;

				FileReader reader=new FileReader(file);
				RSS rss;
				try {
					rss=parser.parse(reader);
				} finally {
					reader.close();
				}
				
				System.out.println("Sending : "+file+"  ("+rss.getTitle()+")");
				// A feed without a title is sent under the key notitle.
				disp.send(rss.getTitle()==null?"notitle":rss.getTitle(), rss.toString());
			}
			
			synchronized (this) {
				this.wait(10000);
			}
		}catch(Exception e) {
			System.err.println("Problem sending : "+current);
			e.printStackTrace();
		} finally {
			disp.destroy();
		}
	}
	
	public static void main(String[] args) {
		new Tester();
		

	}

	@Override
	public void qSize(String queue, int size) {
		throw new RuntimeException("Method QAlert.qSize not yet implemented");		
	}

}
