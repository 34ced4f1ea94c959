/*
 * Exercises the review tools on cluster files built in a temporary test/rsses3 folder.
 * NewGeoChecker sorts items by comparing their geo elements, SimpleClassLoader loads a class
 * afresh from a folder URL, and MainFrame's tree, text pane and marking buttons are driven on the
 * Swing event thread. rsses3 writes the files and points the static NewGeoChecker.testDir at them,
 * so each test calls it before building a checker. find and field reach into the frame's
 * components and private fields.
 */
package it.jrc.geocoder.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import it.jrc.geocoder.ChildJvm;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** C11 NewGeoChecker, C21 SimpleClassLoader and G1 MainFrame over a test/rsses3 folder. */
public class ReviewToolsTest {

	/** An item of a cluster file: guid, then its extra elements written as name=id pairs or debug=ok. */
	static String item(String guid, String... elems) {
		// Every item shares this title, description and text, each naming London, so the
		// highlighted pane text can be checked later.
		String s = "<item><title>Floods in London</title><description>Rain</description><emm:text>Also in London</emm:text><guid>" + guid
				+ "</guid>";
		for (String e : elems) {
			// Each pair becomes an element with that id; for example item("a", "emm:newgeo=2")
			// ends with <emm:newgeo id="2">P</emm:newgeo></item>. emm:debug is the exception: its
			// value becomes the element's content instead.
			String[] p = e.split("=");
			s += p[0].equals("emm:debug") ? "<emm:debug>" + p[1] + "</emm:debug>"
					: "<" + p[0] + " id=\"" + p[1] + "\">P</" + p[0] + ">";
		}
		return s + "</item>";
	}

	static File rsses3(String... items) throws Exception {
		File dir = new File(Files.createTempDirectory("geo").toFile(), "test/rsses3");
		String all = "";
		for (String i : items)
			all += i;
		// Only c1.xml has items. none.xml is a cluster file without items and c2.txt has another
		// extension; the first test expects only c1.xml among the checker's files.
		ChildJvm.write(dir, "c1.xml", "<clusters language=\"en\" xmlns:emm=\"e\"><cluster><title>T</title>" + all + "</cluster></clusters>");
		ChildJvm.write(dir, "none.xml", "<clusters language=\"en\"><cluster><title>T</title></cluster></clusters>");
		ChildJvm.write(dir, "c2.txt", "<clusters/>");
		// Static, so every checker built afterwards reads this folder until the next call.
		NewGeoChecker.testDir = dir.getPath();
		return dir;
	}

	static Set<String> set(String... s) {
		return new HashSet<String>(Arrays.asList(s));
	}

	@Test
	public void newGeoCheckerSortsTheItemsOfEachFile() throws Exception {
		// good: georss and newgeo agree. bad: they differ. empty: no geo elements, counted as good
		// and as empty. fixed: the lists differ but it is marked debug ok, so it is bad and
		// corrected.
		rsses3(item("good", "emm:georss=1", "emm:newgeo=1"), item("bad", "emm:georss=1", "emm:newgeo=2"),
				item("empty"), item("fixed", "emm:georss=1", "emm:newgeo=2", "emm:debug=ok"));
		NewGeoChecker c = new NewGeoChecker();
		assertEquals(set("c1.xml"), c.files.keySet());
		// The item guids of each file are kept in document order.
		assertEquals(Arrays.asList("good", "bad", "empty", "fixed"), c.files.get("c1.xml"));
		assertEquals(set("good", "empty"), c.goodOnes);
		assertEquals(set("bad", "fixed"), c.badOnes);
		assertEquals(set("empty"), c.empty);
		assertEquals(set("fixed"), c.corrected);
	}

	@Test
	public void newGeoCheckerComparesTheLastTwoGeoListsOnly() throws Exception {
		// Only an item's last two geo elements are compared. later ends 2,2 and is good; older
		// ends 2,1 and is bad; fewer ends georss 2, newgeo 2 and is good; alone has one list only
		// and is bad. marked agrees, so its debug=bad leaves it good and not corrected.
		rsses3(item("later", "emm:georss=1", "emm:newgeo=2", "emm:newgeo1=2"), item("older", "emm:georss=2", "emm:newgeo=2", "emm:newgeo1=1"),
				item("fewer", "emm:georss=1", "emm:georss=2", "emm:newgeo=2"), item("alone", "emm:georss=1"),
				item("marked", "emm:georss=1", "emm:newgeo=1", "emm:debug=bad"));
		NewGeoChecker c = new NewGeoChecker();
		assertEquals(set("later", "fewer", "marked"), c.goodOnes);
		assertEquals(set("older", "alone"), c.badOnes);
		assertEquals(set(), c.corrected);
	}

	@Test
	public void simpleClassLoaderDefinesTheClassAfreshFromAFolderUrl() throws Exception {
		// Points at the build's classes, so the test needs a compiled build in target/classes
		// under the working directory.
		URL classes = new File("target/classes").toURI().toURL();
		Object tester = SimpleClassLoader.getNewClass(SingleItemTester.class.getName(), classes);
		// instanceof only holds if the interface resolves to the same class the test sees, even
		// though the tester class itself is defined anew.
		assertTrue(tester instanceof SingleItemTesterInt);
		assertTrue(tester.getClass().getClassLoader() instanceof SimpleClassLoader);
		// Each call defines the class in a fresh loader, so it differs from the application's
		// class and from a second call's class.
		assertNotSame(SingleItemTester.class, tester.getClass());
		assertNotSame(tester.getClass(), SimpleClassLoader.getNewClass(SingleItemTester.class.getName(), classes).getClass());
		try {
			// An unknown name must throw ClassNotFoundException; any other outcome fails.
			SimpleClassLoader.getNewClass("it.jrc.geocoder.Missing", classes);
			fail();
		} catch (ClassNotFoundException e) {
		}
	}

	/**
	 * Depth-first search that returns the first match. Text is only compared through an
	 * AbstractButton cast, so a non-null text is used only with button types.
	 */
	static <T extends Component> T find(Container c, Class<T> type, String text) {
		for (Component x : c.getComponents()) {
			if (type.isInstance(x) && (text == null || text.equals(((AbstractButton) x).getText())))
				return type.cast(x);
			T t = x instanceof Container ? find((Container) x, type, text) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/**
	 * Always looks the field up on MainFrame, whatever o is.
	 */
	static void field(Object o, String field, Object value) throws Exception {
		Field f = MainFrame.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(o, value);
	}

	@Test(timeout = 30000)
	public void mainFrameShowsTestsAndMarksTheItems() throws Exception {
		// g1's two lists share an id, g2's differ, and g3 has none.
		final File dir = rsses3(item("g1", "emm:georss=16843268", "emm:newgeo=16843268"), item("g2", "emm:georss=1", "emm:newgeo=2"), item("g3"));
		final MainFrame f = new MainFrame();
		// The frame reads test/rsses3/ and the tester's classes folder, its Windows URL, from fields; here
		// they point at the temporary folder and the build's classes.
		field(f, "testDir", dir.getPath() + "/");
		field(f, "testerPath", new URL[] { new File("target/classes").toURI().toURL() });
		// The first JTree and JTextPane found in the content pane, looked up before the frame is
		// shown.
		final JTree tree = find(f.getContentPane(), JTree.class, null);
		final JTextPane pane = find(f.getContentPane(), JTextPane.class, null);
		// Results are copied out and asserted after invokeAndWait, because an error thrown inside
		// it comes back wrapped in an InvocationTargetException.
		final String[] seen = new String[3];
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				f.setVisible(true);
				tree.expandRow(0);
				// A count of 4 with g3 at row 3 means row 0 is c1.xml, expanded here, and rows 1
				// to 3 are g1, g2 and g3; none.xml and c2.txt are not listed.
				seen[0] = tree.getRowCount() + " " + tree.getPathForRow(3);
				tree.setSelectionRow(1);
				Rectangle r = tree.getRowBounds(1);
				// A double press (click count 2) inside row 1's bounds; the pane is then expected
				// to show g1's fields.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, 0, r.x + 2, r.y + 2, 2, false));
				seen[1] = pane.getText().replaceAll("\\s+", " ");
				// Test Item is expected to put London in bold in the title and text.
				find(f.getContentPane(), AbstractButton.class, "Test Item").doClick();
				seen[2] = pane.getText().replaceAll("\\s+", " ");
				find(f.getContentPane(), AbstractButton.class, "Mark OK!").doClick();
				tree.setSelectionRow(2);
				// After g1 is marked OK and g2 marked bad, the assertion below expects the
				// selection to have moved on to g3.
				find(f.getContentPane(), AbstractButton.class, "MarkBad").doClick();
			}
		});
		assertEquals("4 [, c1.xml, g3]", seen[0]);
		assertTrue(seen[1], seen[1].contains("<b>guid</b> : g1"));
		assertTrue(seen[2], seen[2].contains("Floods in <b>London</b>. RainAlso in <b>London</b>"));
		assertEquals("[, c1.xml, g3]", tree.getSelectionPath().toString());
		String file = new String(Files.readAllBytes(new File(dir, "c1.xml").toPath()), "UTF-8");
		// Each mark is written into c1.xml as an emm:debug element before the item's closing tag,
		// and a new checker then counts only the item marked ok as corrected.
		assertTrue(file, file.matches("(?s).*<guid>g1</guid>.*<emm:debug>ok</emm:debug>\n</item>.*<guid>g2</guid>.*<emm:debug>bad</emm:debug>.*"));
		assertEquals(set("g1"), new NewGeoChecker().corrected);
		f.dispose();
	}
}
