/* Stand-in for the maker's it.jrc.dispatcher library (not served by any registry): written from its callers.
 * Each queue named in the definition file (<queues><queue name="..."/></queues>) is a folder under the
 * queue folder, and each message sent is one file in every queue. */
package it.jrc.dispatcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Dispatcher {

	private static Logger logger = Logger.getLogger(Dispatcher.class.getName());
	private static long seq = 0;
	private ArrayList<File> queues = new ArrayList<File>();
	private int alertSize = 0;
	private QAlert alert;

	public void initQs(String definitionFile, String queueFolder) throws Exception {
		NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(definitionFile))
				.getElementsByTagName("queue");
		for (int i = 0; i < list.getLength(); i++) {
			File q = new File(queueFolder, ((Element) list.item(i)).getAttribute("name"));
			if (!q.isDirectory() && !q.mkdirs())
				throw new IOException("cannot make queue " + q);
			queues.add(q);
			logger.info("queue " + q);
		}
	}

	public void setQAlert(int size, QAlert alert) {
		this.alertSize = size;
		this.alert = alert;
	}

	/**
	 * The file name is a sequence number followed by the id (at most 100 characters, each unsafe one
	 * replaced).
	 */
	public void send(String id, String xml) throws IOException {
		String name = String.valueOf(id).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() > 100)
			name = name.substring(0, 100);
		synchronized (Dispatcher.class) {
			name = System.currentTimeMillis() + "-" + (seq++) + "-" + name + ".xml";
		}
		for (File q : queues) {
			Writer w = new OutputStreamWriter(new FileOutputStream(new File(q, name)), "UTF-8");
			try {
				w.write(xml);
			} finally {
				w.close();
			}
			int n = q.list().length;
			if (alert != null && n >= alertSize)
				alert.qSize(q.getName(), n);
		}
		logger.debug("sent " + id + " to " + queues.size() + " queues");
	}

	public void destroy() {
		logger.info("dispatcher stopped");
		queues.clear();
	}
}
