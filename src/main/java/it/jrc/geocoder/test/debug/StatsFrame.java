/*
 * Shows a sorted list of the entries of the folder given on the command line. The renderer gets
 * the frame's UpdatingThread, so each cell can be drawn from what that thread holds. main shows
 * the frame, starts the thread, waits for it to end and repaints once more. Closing the window
 * sets the thread's wantToStop flag.
 */
package it.jrc.geocoder.test.debug;

import it.jrc.geocoder.test.debug.xml.MyRenderer;
import it.jrc.geocoder.test.debug.xml.UpdatingThread;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;

/**
 * Lists the feeds of a folder, coloured by an UpdatingThread through MyRenderer.
 */
public class StatsFrame extends JFrame {

	private JList<String> list;
	UpdatingThread th;

	public StatsFrame(String dir) {
		super("Stats " + dir);
		String[] files = new File(dir).list();
		Arrays.sort(files);
		list = new JList<String>(files);
		MyRenderer renderer = new MyRenderer();
		th = new UpdatingThread(dir, files, this);
		renderer.th = th;
		list.setCellRenderer(renderer);
		getContentPane().add(new JScrollPane(list));
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				th.wantToStop = true;
			}
		});
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(400, 500);
	}

	public void repaintList() {
		list.repaint();
	}

	public static void main(String[] args) throws InterruptedException {
		StatsFrame frame = new StatsFrame(args[0]);
		frame.setVisible(true);
		frame.th.start();
		// join blocks main until the thread finishes, so the last repaint shows its final state.
		frame.th.join();
		frame.repaintList();
	}
}
