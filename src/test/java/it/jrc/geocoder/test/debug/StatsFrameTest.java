/*
 * Starts StatsFrame on a temporary folder of three feeds and checks the colour of each feed in its
 * list. It then closes the window and checks that the frame's worker thread was told to stop. The
 * frame is found among the visible frames, and the list is read through the scroll pane that is
 * the content pane's first component.
 */
package it.jrc.geocoder.test.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import it.jrc.geocoder.ChildJvm;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** G2 StatsFrame DIR: the feeds of a folder listed and coloured by how far they are tagged. */
public class StatsFrameTest {

	@Test(timeout = 30000)
	public void statsFrameColoursTheFeedsOfAFolder() throws Exception {
		File dir = Files.createTempDirectory("stats").toFile();
		// a.xml has one item and one emm:georss. b.xml has two items, with an emm:georss inside
		// the second. c.xml has one item and none.
		String head = "<rss xmlns:emm=\"e\"><channel><title>T</title>", item = "<item><title>a</title><guid>1</guid></item>";
		String geo = "<emm:georss id=\"1\">Italy</emm:georss>";
		ChildJvm.write(dir, "a.xml", head + geo + item + "</channel></rss>");
		ChildJvm.write(dir, "b.xml", head + item + item.replace("</guid>", "</guid>" + geo) + "</channel></rss>");
		ChildJvm.write(dir, "c.xml", head + item + "</channel></rss>");
		// The loop below relies on main returning with the frame already visible.
		StatsFrame.main(new String[] { dir.getPath() });
		StatsFrame f = null;
		// If several visible StatsFrames exist, the last one found is used.
		for (Frame x : Frame.getFrames())
			if (x instanceof StatsFrame && x.isVisible())
				f = (StatsFrame) x;
		@SuppressWarnings("unchecked")
		final JList<String> list = (JList<String>) ((JScrollPane) f.getContentPane().getComponent(0)).getViewport().getView();
		assertEquals(3, list.getModel().getSize());
		// a, b and c are expected green, orange and red, in list order.
		final Color[] expected = { Color.green, Color.orange, Color.red }, found = new Color[3];
		// on the event thread: its repaints share the renderer's component
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				for (int i = 0; i < 3; i++)
					found[i] = list.getCellRenderer().getListCellRendererComponent(list, list.getModel().getElementAt(i), i, false, false).getForeground();
			}
		});
		for (int i = 0; i < 3; i++)
			assertEquals(list.getModel().getElementAt(i), expected[i], found[i]);
		// Closing through a WindowEvent, as the close button does, is expected to set wantToStop
		// on the frame's th.
		f.dispatchEvent(new WindowEvent(f, WindowEvent.WINDOW_CLOSING));
		assertTrue(f.th.wantToStop);
	}
}
