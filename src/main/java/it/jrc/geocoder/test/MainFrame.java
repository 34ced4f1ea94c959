/*
 * A Swing tool for reviewing geocoding results one item at a time. The left tree lists the files
 * and guids held in checker.files. Double-clicking a guid shows that item's old and new geo
 * elements and its text as HTML, and reruns the processor on it. The mark buttons write a verdict
 * into the item's file and update the checker sets that choose the leaf icons. The test button
 * runs a separately loaded tester. The geocoder loads on a background thread, and every handler
 * that needs prss or matcher waits on the loaded flag first.
 */
package it.jrc.geocoder.test;

import it.jrc.geocoder.GeocodeMatcher;
import it.jrc.geocoder.ProcessRSS;
import it.jrc.rss.RSSItem;
import it.jrc.rss.SimpleElement;
import it.jrc.rtn.RTNClusterInfo;
import it.jrc.rtn.RTNClusterInfoParser;
import it.jrc.rtn.RTNItem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.GroupLayout;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.LayoutStyle;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The frame is the ActionListener for all three buttons, and actionPerformed tells them apart by
 * event source.
 */
public class MainFrame extends JFrame implements ActionListener {
	
	/**
	 * Holds the file-to-guids map that builds the tree, and the corrected, badOnes, goodOnes and
	 * empty sets. The renderer reads these sets and markOk changes them.
	 */
	NewGeoChecker checker = null;
	/**
	 * Stays null until the loading thread finishes; the test button reads it only after
	 * waitForLoading.
	 */
	GeocodeMatcher  matcher=null;
    /**
     * Creates new form MainFrame
     */
    public MainFrame() {
    	try{
    	// If this URL is malformed, the catch below skips initComponents and myInit, so the frame
    	// opens with no components.
    	testerPath = new URL[] {new URL("file:/c:/Documents%20and%20Settings/devuser/jproject/GeoMatcher/build/classes")};
    	// checker must exist before myInit, because getTreeModel reads checker.files.
    	checker = new NewGeoChecker();
        initComponents();
        myInit();
    	}catch (MalformedURLException e) {
			e.printStackTrace();
		}
    }

    private ProcessRSS prss;
    /**
     * Volatile so the event thread sees the write made by the loading thread.
     */
    volatile boolean loaded = false;
    private void myInit() {
    	// These labels replace the ones set in initComponents, so myInit must run after it.
    	okBut.setText("Mark OK!");
    	okBut.addActionListener(this);
    	badBut.addActionListener(this);
    	badBut.setText("MarkBad");
    	testBut.addActionListener(this);
    	// Loading starts before the tree is filled, so the user can browse while the geocoder data
    	// is still being read.
    	startLoading();
    	
        jTextPane1.setContentType("text/html");
		jTree1.setModel(getTreeModel());
		jTree1.setRootVisible(false);
		jTree1.setCellRenderer(new MyCellRenderer());
		MouseAdapter ml = new MouseAdapter() {
			  public void mousePressed(MouseEvent e) {
			    int selRow = jTree1.getRowForLocation(e.getX(), e.getY());
			    TreePath selPath = jTree1.getPathForLocation(e.getX(), e.getY());
			    // getRowForLocation returns -1 when the click lands below the last row; such
			    // clicks and single clicks are ignored.
			    if(selRow != -1) {
			      if(e.getClickCount() == 2) {
			    	 myDoubleClick(selRow,selPath);
			      }
			    }
			  }
			};
			jTree1.addMouseListener(ml);
    }

	/**
	 * Loads the geocoder data in a background thread.
	 */
	private void startLoading() {
		// prss and matcher are assigned on this thread, and only after that is loaded set to true;
		// a failed load sets it too, leaving them null, so no caller waits forever.
		new Thread() {
			public void run() {
				try {
					// Resolved against the working directory, so the tool must be started from the
					// folder that contains WebContent.
					File webdir = new File("WebContent");
					String fullpath = webdir.getAbsolutePath() + File.separator;
					GeocodeMatcher geocoder = new GeocodeMatcher();
					prss = geocoder.init(fullpath,null);
					matcher = geocoder;
				} finally {
					// Loaded
					dataLoaded();
				}
			}
			
		}.start();
	}

	protected void dataLoaded() {
		loaded = true;
		
	}

	protected void myDoubleClick(int selRow, TreePath selPath) {
		// Only guid leaves stand for items; double-clicking a file node does nothing.
		if(jTree1.getModel().isLeaf(selPath.getLastPathComponent())) {
			// This runs on the event thread, so the whole UI freezes until loading ends; readItem
			// then uses prss.
			waitForLoading();
			String guid = getGuid(selPath);
			String fileName = getFileName(selPath);
			try {
				readItem(fileName,guid);
			}
			catch (Exception e) {
				e.printStackTrace();
				JOptionPane.showMessageDialog(this, e.getMessage(),"Problem!",JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Blocks until the background loading has finished.
	 */
	private void waitForLoading() {
		if(!loaded) {
			// Polls every 500 ms. Waiting on the current thread's own monitor acts as a timed
			// sleep, and an interrupt is printed and the loop goes on.
			while(!loaded) {
				synchronized (Thread.currentThread()) {
					try {
						Thread.currentThread().wait(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}	
				}
				
			}
		}
		
	}

	private String getFileName(TreePath selPath) {
		// The parent of a guid leaf is its file node, whose user object is the file name.
		return (String)((DefaultMutableTreeNode) selPath.getParentPath().getLastPathComponent()).getUserObject();
	}

	private String getGuid(TreePath selPath) {
		return (String)((DefaultMutableTreeNode)selPath.getLastPathComponent()).getUserObject();
	}

	RTNClusterInfoParser rtnparser = new RTNClusterInfoParser();
    private JButton testBut;
	private JButton okBut;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JSplitPane jSplitPane1;
    private JTextPane jTextPane1;
    private JTree jTree1;
    private JButton badBut;
	private URL[] testerPath;
    private void readItem(String fileName, String guid) throws Exception {
        // Reads from NewGeoChecker.testDir, not from this class's testDir field, which only the
        // test button uses.
        InputStreamReader reader = new InputStreamReader(new FileInputStream(NewGeoChecker.testDir+"/"+fileName),"utf-8");
        RTNClusterInfo[] clusterInfos;
        try {
        	clusterInfos = rtnparser.parse(reader);
        } finally {
        	reader.close();
        }
        for (RTNClusterInfo cluster : clusterInfos) {
        	// combineItems runs before getAllItems here and in markOk, so both see the same set of
        	// items.
        	cluster.combineItems();
        	for (RTNItem item : cluster.getAllItems()) {
				// Every item with this guid rewrites the pane and reruns the processor, so with
				// duplicates the last match is what stays shown.
				if(item.getGuid().equals(guid)) {
					RSSItem rssitem = item.getItem();
					String html = "<html>";
					// In the element text, each opening tag name is removed, leaving its
					// attributes and closing '>'. Each closing tag becomes a line break.
					html +="<b>Old</b> : " + rssitem.getElements("emm:georss").toString().
							replaceAll("\\<emm:georss","").replaceAll("\\<\\/emm:georss\\>","<br/>");
					html += "<br>";
					html +="<b>New</b> : " + rssitem.getElements("emm:newgeo").toString().
					replaceAll("\\<emm:newgeo","").replaceAll("\\<\\/emm:newgeo\\>","<br/>");
					for (SimpleElement other : rssitem.getElements()) {
						// The dot matches any character, so names such as emm:newgeo2 qualify.
						// Plain emm:newgeo has no digits and is not repeated under OTHERS.
						if(other.getName().matches("emm.newgeo[0-9]+")) {
							html +="<b>OTHERS</b> : " + other.toString().
							replaceAll("\\<emm:newgeo[0-9]+","").replaceAll("\\<\\/emm:newgeo[0-9]+\\>","<br/>");
						}
					}	
					html += "<br>";
					html += "<b>guid</b> : "+guid;
					html += "<br>";
					html += "<b>Title</b> : "+item.getTitle();
					html += "<br>";
					html += "<b>Desc</b> : "+item.getDescription();
					html += item.getText();
					html += "<br>";
					html +="</html>";
					jTextPane1.setText(html);
					// If loading failed, prss is null. The exception then reaches myDoubleClick,
					// which shows it in a dialog.
					prss.runOnRSSItem(item.getItem(),true,ProcessRSS.DEFAULT,false);
				}
			}
		}
    }
    
    /**
     * One child of the hidden root per file, one leaf per guid, in the map's key iteration order.
     * The model is built once, so later changes to checker.files do not show.
     */
    public TreeModel getTreeModel() {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		for (String filename : checker.files.keySet()) {
			DefaultMutableTreeNode fileNode = new DefaultMutableTreeNode(filename);
			root.add(fileNode);
			for (String guid : checker.files.get(filename)) {
				DefaultMutableTreeNode guidNode = new DefaultMutableTreeNode(guid);
				fileNode.add(guidNode);
			}
		}
		return new DefaultTreeModel(root);
	}
    
    private void initComponents() {
		jSplitPane1 = new JSplitPane();
		jPanel1 = new JPanel();
		jPanel2 = new JPanel();
		okBut = new JButton();
		badBut = new JButton();
		testBut = new JButton();
		jScrollPane2 = new JScrollPane();
		jTextPane1 = new JTextPane();
		jScrollPane1 = new JScrollPane();
		jTree1 = new JTree();

		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		// The tree gets 200 pixels on the left; the text pane and buttons take the rest.
		jSplitPane1.setDividerLocation(200);

		okBut.setText("Show");

		badBut.setText("Load files");

		testBut.setText("Test Item");

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				GroupLayout.Alignment.TRAILING,
				jPanel2Layout
						.createSequentialGroup()
						.addContainerGap()
						.addComponent(testBut)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED,
								109, Short.MAX_VALUE).addComponent(badBut)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(okBut).addContainerGap()));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel2Layout
						.createSequentialGroup()
						.addContainerGap()
						.addGroup(
								jPanel2Layout.createParallelGroup(
										GroupLayout.Alignment.BASELINE).addComponent(okBut).addComponent(badBut).addComponent(testBut))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		jScrollPane2.setViewportView(jTextPane1);

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout
				.setHorizontalGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addGroup(
								GroupLayout.Alignment.TRAILING,
								jPanel1Layout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												jPanel1Layout
														.createParallelGroup(
																GroupLayout.Alignment.TRAILING)
														.addComponent(
																jScrollPane2,
																GroupLayout.DEFAULT_SIZE,
																354,
																Short.MAX_VALUE)
														.addComponent(
																jPanel2,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.DEFAULT_SIZE,
																Short.MAX_VALUE))
										.addContainerGap()));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(
				GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout.createSequentialGroup().addContainerGap()
						.addComponent(jPanel2, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
						.addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE,
								325, Short.MAX_VALUE).addContainerGap()));

		jSplitPane1.setRightComponent(jPanel1);

		jScrollPane1.setViewportView(jTree1);

		jSplitPane1.setLeftComponent(jScrollPane1);

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jSplitPane1,
										GroupLayout.DEFAULT_SIZE, 580,
										Short.MAX_VALUE).addContainerGap()));
		layout.setVerticalGroup(layout.createParallelGroup(
				GroupLayout.Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addComponent(jSplitPane1,
										GroupLayout.DEFAULT_SIZE, 405,
										Short.MAX_VALUE).addContainerGap()));

		// Sizes the frame from the preferred sizes given above, about 580 by 405 for the split
		// pane plus gaps.
		pack();
	}
    
    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // The frame is built and shown on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {

            public void run() {
                new MainFrame().setVisible(true);
            }
        });
    }
    
    /**
     * Picks a leaf's icon by precedence: corrected first, then bad, then good. A leaf in none of
     * these sets keeps the default leaf icon. Membership in empty greys the text on its own,
     * whatever the icon.
     */
    private class MyCellRenderer extends DefaultTreeCellRenderer {

    	Icon badIcon;
    	Icon goodIcon;
    	Icon correctedIcon;
    	public MyCellRenderer() {
			badIcon = new MissingIcon();
			goodIcon = new OkIcon(false);
			correctedIcon = new OkIcon(true);
    	}
    	/* (non-Javadoc)
    	 * @see javax.swing.tree.DefaultTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
    	 */
    	public Component getTreeCellRendererComponent(JTree tree, Object value,
    			boolean sel, boolean expanded, boolean leaf, int row,
    			boolean hasFocus) {		
    		// The superclass call first sets label, colours and default icon for this row. The
    		// overrides below must come after it, or they would be undone.
    		super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
    		DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
    		if(leaf) {
    			if(checker.corrected.contains(node.getUserObject())) {
    				setIcon(correctedIcon);
    			} else if(checker.badOnes.contains(node.getUserObject())) {
    				setIcon(badIcon);
    			} else if(checker.goodOnes.contains(node.getUserObject())) {
    				setIcon(goodIcon);
    			} 
    			if(checker.empty.contains(node.getUserObject())) {
    				setForeground(Color.lightGray);
    			}
    		}
    		return this;
    	}
    }
    
    /**
     * A 16 by 16 white box with a black border and a red X drawn with a 3-pixel stroke.
     */
    private class MissingIcon implements Icon{

    	private int width = 16;
    	private int height = 16;
    	private BasicStroke stroke = new BasicStroke(3.0f);
    	public void paintIcon(Component c, Graphics g, int x, int y) {
    		// Draws on a copy of the graphics, so the colour and stroke changes do not leak to the
    		// tree; dispose releases the copy.
    		Graphics2D g2d = (Graphics2D)g.create();
    		g2d.setColor(Color.WHITE);
    		g2d.fillRect(x+1, y+1, width-2, height-2);
    		g2d.setColor(Color.BLACK);
    		g2d.drawRect(x+1, y+1, width-2, height-2);
    		g2d.setColor(Color.RED);
    		g2d.setStroke(stroke);
    		g2d.drawLine(x+5, y+5, x+width-5, y+height-5);
    		g2d.drawLine(x+5, y+height-5, x+width-5, y+5);
    		g2d.dispose();
    	}

    	public int getIconWidth() {
    		return width;
    	}

    	public int getIconHeight() {
    		return height;
    	}
    	
    }
    
/**
 * A 16 by 16 check mark: bright green when light is true (used for corrected) and dark green
 * otherwise (used for good).
 */
private class OkIcon implements Icon{

	public OkIcon(boolean light) {
		this.light = light;
		
	}

	private int width = 16;
    	private int height = 16;
    	private BasicStroke stroke = new BasicStroke(2.0f);
    	private boolean light;
		public void paintIcon(Component c, Graphics g, int x, int y) {
    		Graphics2D g2d = (Graphics2D)g.create();
    		g2d.setColor(Color.WHITE);
    		g2d.fillRect(x+1, y+1, width-2, height-2);
    		g2d.setColor(Color.BLACK);
    		g2d.drawRect(x+1, y+1, width-2, height-2);
    		g2d.setColor(light ? Color.GREEN : new Color(0,150, 0));
    		g2d.setStroke(stroke);
    		// With width and height 16, the short stroke runs from (x+7, y+9) to (x+8, y+11). The
    		// long one runs from (x+11, y+5) to that same point.
    		g2d.drawLine(x+7, y+9, x+(width/2), y+height-5);
    		g2d.drawLine(x+width-5, y+5, x+(width/2), y+height-5);
    		g2d.dispose();
    	}

    	public int getIconWidth() {
    		return width;
    	}

    	public int getIconHeight() {
    		return height;
    	}
    }

	/**
	 * Relative to the working directory and used only by the test button.
	 */
	private String testDir = "test/rsses3/";

	public void actionPerformed(ActionEvent e) {
		// With nothing selected, path is null. The exception this causes is caught below and shown
		// in a dialog.
		TreePath path = jTree1.getSelectionPath();
		DefaultTreeModel model = (DefaultTreeModel) jTree1.getModel();
		try {
			if(e.getSource() == okBut) {
				if(jTree1.getModel().isLeaf(path.getLastPathComponent())) {
					//MARK : ==YES==
					markOk(getFileName(path),getGuid(path),true);
					TreePath parent = path.getParentPath();
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parent.getLastPathComponent();
					int newSel = parentNode.getIndex((TreeNode) path.getLastPathComponent());
					// Example: if the marked leaf is child 2 of a file with 3 children, 3 < 3 is
					// false, so nothing new is selected or shown.
					Object newSelection = newSel +1 < parentNode.getChildCount() ? model.getChild(parent.getLastPathComponent(), newSel +1) : null;
					if(newSelection != null) {
						path = parent.pathByAddingChild(newSelection);
						jTree1.setSelectionPath(path);
						// myDoubleClick reads only the path, so the row value passed here has no
						// effect.
						myDoubleClick(1, path);
					}
				}
			} else if(e.getSource() == badBut) {
				if(jTree1.getModel().isLeaf(path.getLastPathComponent())) {
					//MARK : ==NO==
					markOk(getFileName(path),getGuid(path),false);
					TreePath parent = path.getParentPath();
					DefaultMutableTreeNode parentNode = (DefaultMutableTreeNode) parent.getLastPathComponent();
					int newSel = parentNode.getIndex((TreeNode) path.getLastPathComponent());
					// Moves the selection to the next sibling and displays it, so items can be
					// marked as bad one after another. After the last one the selection stays.
					Object newSelection = newSel +1 < parentNode.getChildCount() ? model.getChild(parent.getLastPathComponent(), newSel +1) : null;
					if(newSelection != null) {
						path = parent.pathByAddingChild(newSelection);
						jTree1.setSelectionPath(path);
						myDoubleClick(1, path);
					}
				}
			} else if(e.getSource() == testBut) {
				if(jTree1.getModel().isLeaf(path.getLastPathComponent())) {
					waitForLoading();
					// The class is loaded on every press from the directory in testerPath and used
					// only through the SingleItemTesterInt interface.
					SingleItemTesterInt tester = (SingleItemTesterInt) SimpleClassLoader.getNewClass("it.jrc.geocoder.test.SingleItemTester",
							testerPath[0]);
					// Handed the matcher's words and GeocodeMatcher's static maps after loading,
					// so the tester works on the same data as the geocoder.
					tester.init(matcher.getMatchWord(), 
							GeocodeMatcher.idmap, 
							GeocodeMatcher.isomap, 
							GeocodeMatcher.langmap);
					// A null result leaves the pane's current text unchanged.
					String text = tester.runOnFile(new File(testDir+getFileName(path)), getGuid(path));
					if(text != null) {
						jTextPane1.setText(text);						
					}
				}
			}
		}
		catch (Exception exc) {
			exc.printStackTrace();
			JOptionPane.showMessageDialog(this, exc.getMessage(),"Problem!",JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Reads the whole file, tags the matching item, updates the checker sets and writes the whole
	 * file back. If no item has the guid, the file is left alone and an IOException is raised for
	 * the caller's dialog.
	 */
	private void markOk(String fileName, String guid, boolean ok) throws Exception {
		boolean found = false;
		RTNClusterInfo[] clusts = readFile(NewGeoChecker.testDir+"/"+fileName);
		for (RTNClusterInfo clu : clusts) {
			clu.combineItems();
			// The break leaves only this cluster's loop, so a guid present in several clusters is
			// tagged once in each.
			for (RTNItem item : clu.getAllItems()) {
				if(item.getGuid().equals(guid)) {
					// The element is appended, so marking the same item again adds another
					// emm:debug element rather than replacing the first.
					item.getItem().addElement(new SimpleElement("emm:debug", ok ? "ok" : "bad"));
					if(ok) {
						// A good mark does not take the guid out of goodOnes, but corrected wins
						// in the renderer, so the icon still changes.
						checker.badOnes.remove(guid);
						checker.corrected.add(guid);
					} else {
						checker.badOnes.add(guid);
						checker.goodOnes.remove(guid);
					}
					jTree1.repaint();
					found = true;
					break;
				}
			}
		}
		if(found) {
			writeFile(clusts,NewGeoChecker.testDir+"/"+fileName );
		} else {
			throw new IOException("Impossible to find : "+guid+" in "+fileName);
		}
	}

	private RTNClusterInfo[] readFile(String file) throws Exception {
		InputStreamReader read = new InputStreamReader(new FileInputStream(file),"UTF-8");
		RTNClusterInfo[] clusterInfos;
		try {
			clusterInfos = rtnparser.parse(read);
		} finally {
			read.close();
		}
		return clusterInfos;
	}
    /**
     * Writes an XML declaration, a stylesheet instruction, a clusters root with the emm and iso
     * namespaces, and then each cluster's own XML, one per line.
     */
    private void writeFile(RTNClusterInfo[] rtnci, String file) throws Exception {
    	OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file),"UTF-8");
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		writer.write("<?xml-stylesheet type=\"text/xsl\" href=\"../clusters.xsl\"?>");
		// The language comes from the first cluster, so an empty array fails here before any
		// cluster is written.
		writer.write("<clusters language=\""+rtnci[0].getLanguage()+"\" xmlns:emm=\"http://emm.jrc.it\" xmlns:iso=\"http://www.iso.org/3166\">");
		for (RTNClusterInfo rtnInfo : rtnci) {
			
			for (RTNClusterInfo clus : rtnci) {
				clus.combineItems();
			}
			rtnInfo.toXML(writer);
			writer.write("\n");
		}
		writer.write("</clusters>");
		writer.close();
		System.out.println("SCRITTO");
	}
}
