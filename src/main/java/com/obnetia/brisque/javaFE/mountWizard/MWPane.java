/*
 * Builds a three-tab Swing panel for mounting and unmounting NFS exports by running /sbin/mount
 * and /sbin/umount. The constructor fills the Mount, Umount and output panels and wires the two
 * browse buttons. It then asks rpc for NFS hosts and stores them, sorted, in nfsHosts. The Mount
 * tab's search button lazily builds a popup tree of those hosts; selecting a host fetches its
 * exports, and selecting an export fills both path fields. Choosing the Umount tab re-reads the
 * mounted entries into mountPair, which backs the unmount table. Mount and unmount outcomes, and
 * caught errors, are written to outputArea and the output tab is brought forward.
 */
package com.obnetia.brisque.javaFE.mountWizard;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeSelectionModel;

/**
 * Registers itself on its own tabbedPane, so stateChanged runs on every tab switch.
 */
public class MWPane extends JPanel implements ChangeListener {
  JPanel mountPanel;
  JPopupMenu netPopUp;
  JScrollPane netTreePane;
  JButton remButton;
  /**
   * Starts as an empty Vector and stays empty if the host lookup in the constructor throws.
   */
  Vector nfsHosts = new Vector();
  JButton localButton;
  RPCUtil rpc = new RPCUtil();
  JTextField remPath;
  JFileChooser fc;
  JTextField localPath;
  JTabbedPane tabbedPane;
  JPanel outputPanel;
  JPanel umountPanel;
  JTextArea outputArea;
  JTree tree;
  /**
   * A flat list alternating node and mount point: entry 2r is row r's node and entry 2r+1 its
   * mount point, rebuilt by setMountedEntries.
   */
  Vector mountPair = new Vector();
  /**
   * Used to refuse mount operations when it starts with "Win", and to choose the Mac OS X parsing
   * of mount output.
   */
  String system = System.getProperty("os.name");
  JTable umountTable;

  static final String NODE_MOUNTED = "Node Mounted";
  static final String MOUNTED_OVER = "Mounted Over";

  public MWPane() {
    super();

    // The panels must be populated first: populateMountPanel creates remButton and localButton,
    // which get listeners below, and populateOutputPanel creates the outputArea used by the catch
    // at the end.
    mountPanel = new JPanel(new BorderLayout());
    populateMountPanel();

    umountPanel = new JPanel(new BorderLayout());
    populateUmountPanel();

    outputPanel = new JPanel(new BorderLayout());
    populateOutputPanel();

    tabbedPane = new JTabbedPane();
    tabbedPane.addChangeListener(this);
    tabbedPane.add("Mount", mountPanel);
    tabbedPane.add("Umount", umountPanel);
    // The third tab has a blank title and only an icon; code switches to it through outputPanel.
    tabbedPane.addTab(" ", new ImageIcon(getClass().getClassLoader().getResource("com/obnetia/brisque/javaFE/mountWizard/TipOfTheDay16.gif")),
        outputPanel);

    add(tabbedPane);

    remButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // The tree and popup are built only once, from nfsHosts as it stands at the first click;
        // later clicks reshow the same popup with any exports already loaded.
        if (netPopUp == null) {
          DefaultMutableTreeNode neighbours = new DefaultMutableTreeNode("Network Neighborhood");
          for (int i = 0; i < nfsHosts.size(); i++) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(nfsHosts.get(i));
            neighbours.add(node);
          }
          tree = new JTree(neighbours);

          DefaultTreeCellRenderer mwrenderer = new MWTreeCellRenderer();
          tree.setCellRenderer(mwrenderer);

          tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
          netTreePane = new JScrollPane(tree);

          tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
              DefaultMutableTreeNode node = (DefaultMutableTreeNode)tree.getLastSelectedPathComponent();
              if(node == null) return;

              Object nodeInfo = node.getUserObject();
              // Only a host without children queries its exports. Once at least one directory is
              // added the host is no longer a leaf, so later selections skip the query, while a
              // host with no exports is asked again on each selection.
              if ((nodeInfo instanceof NFSHost) && node.isLeaf()) {
                try {
                  Vector dirs = rpc.getEXPORT(((NFSHost)nodeInfo).name);
                  for (int i = 0; i < dirs.size(); i++) {
                    DefaultMutableTreeNode n = new DefaultMutableTreeNode(dirs.get(i));
                    node.add(n);
                  }
                } catch(Exception exp) {
                  outputArea.setText(exp.getMessage());
                  tabbedPane.setSelectedComponent(outputPanel);
                }
              }
              // A non-host leaf below the root is an export directory, so its parent's user
              // object is the NFSHost.
              if (node.isLeaf() && !node.isRoot() &&
                !(nodeInfo instanceof NFSHost)) {
                String hst = ((NFSHost)((DefaultMutableTreeNode)node.getParent()).getUserObject()).name;
                remPath.setText(hst + ":" + nodeInfo);
                // Closes the popup once an export is chosen.
                hidePopup(netPopUp);

                // Example: host "alpha.lan" with export "/export/home" gives pos1 4, shortHost
                // "alpha", dir "home", and a local path of the init directory plus "alpha_home".
                int pos1 = hst.indexOf(".");
                int pos = ((String)node.getUserObject()).lastIndexOf("/");
                // The pre-increment skips past the slash; with no slash, pos goes from -1 to 0 and
                // the whole string is used.
                String dir = ((String)node.getUserObject()).substring(++pos);
                String shortHost = pos1 == -1 ? hst : hst.substring(0, pos1);
                localPath.setText(getInitDirectory() + shortHost + "_" + dir);
              }
            }
          });
          // netPopUp must exist before the tree's scroll pane is added to it.
          createNetPopUp();
          netPopUp.add(netTreePane);

        }

        showPopup(netPopUp, remButton);
      }
    });

    localButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ae) {
        // The chooser is created once and reused, so later dialogs keep the directory the last one
        // was in.
        if (fc == null) {
          fc = new JFileChooser(getInitDirectory());
          fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        }

        int returnVal = fc.showOpenDialog(MWPane.this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
          localPath.setText( fc.getSelectedFile().getAbsolutePath() );
        }
      }
    });

    try {
      // broadcast lookup of NFS servers on the local network
      nfsHosts = rpc.getNFSHosts(System.getProperty("mountWizard.broadcast", "255.255.255.255"));
      // Sorts with NFSHost.compareTo, by name and ignoring case.
      Collections.sort(nfsHosts);
    } catch (Exception ex) {
      // On failure nfsHosts keeps its empty initial Vector, so the popup tree shows only its root.
      outputArea.setText( ex.getMessage() );
      tabbedPane.setSelectedComponent(outputPanel);
    }
  }

  /**
   * setSelectedComponent calls from the error handlers trigger this too; only the Umount tab
   * causes a refresh.
   */
  public void stateChanged(ChangeEvent e) {
    if (tabbedPane.getSelectedComponent() == umountPanel)
      setMountedEntries();
  }

  private void createNetPopUp() {
    netPopUp = new JPopupMenu();
    netPopUp.setLayout(new BoxLayout(netPopUp, BoxLayout.Y_AXIS));
    netPopUp.setBorderPainted(true);
    netPopUp.setBorder(BorderFactory.createLineBorder(Color.black));
    netPopUp.setOpaque(true);
    netPopUp.setPreferredSize(new Dimension(250, 300));
    netPopUp.setDoubleBuffered(true);
    // Escape closes the popup while focus is inside it.
    netPopUp.registerKeyboardAction(new AbstractAction() {
         public void actionPerformed(ActionEvent ae) {
           hidePopup(netPopUp);
         }
        }
        , KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
  }

  private File createMountDirectory(String name) {
    File mntDir = new File(getInitDirectory() + name);
    mntDir.mkdir();
    return mntDir;
  }

  /**
   * Uses the Desktop folder under user.home when it exists, otherwise user.home itself, and always
   * appends the separator so callers can concatenate a name directly.
   */
  private String getInitDirectory() {
    File dir = new File(System.getProperty("user.home") +
                        System.getProperty("file.separator") +
                        "Desktop");
    if (!dir.exists())
      dir = new File(System.getProperty("user.home"));
    return dir.toString() + System.getProperty("file.separator");
  }

  private void showPopup(JPopupMenu pm,
                         JButton button) {
    // Converts the button's screen position into this pane's coordinates, then shifts 200 left and
    // 10 up so the 250-wide popup opens beside the button.
    Point p = button.getLocationOnScreen();
    SwingUtilities.convertPointFromScreen(p, this);
    p.move(p.x - 200, p.y - 10);
    pm.show(MWPane.this, p.x, p.y);
  }

  public void hidePopup(JPopupMenu pm) {
      pm.setVisible(false);
  }

  private void populateUmountPanel() {
     TableModel dataModel = new AbstractTableModel() {
         public int getColumnCount() { return 2; }
         // The row count is fixed at 10, so pairs past the tenth are not shown and unused rows
         // show "".
         public int getRowCount() { return 10;}

         public String getColumnName(int col) {
           String res = null;
           switch (col) {
             case 0:
               res = NODE_MOUNTED;
               break;
             case 1:
               res = MOUNTED_OVER;
               break;
           }
           return res;
         }

         // mountPair holds node / mount point pairs, one pair per row
         public Object getValueAt(int row, int col) {
           // Example: with 4 entries, rows 0 and 1 read entries 0-1 and 2-3; for row 2 the test 4
           // > 4 fails and "" is returned.
           return (mountPair.size() > row * 2 ?
                   mountPair.get(row * 2 + col) :
                   "");
         }
     };

     umountTable = new JTable(dataModel);
     JScrollPane scrollpane = new JScrollPane(umountTable);
     scrollpane.setPreferredSize(new Dimension(300,75));
     umountPanel.add(scrollpane, BorderLayout.CENTER);

     JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
     JButton umount = new JButton("Umount");
     umount.addActionListener(new ActionListener() {
       public void actionPerformed(ActionEvent e) {
         doUmount();
       }
     });
     bottom.add(Box.createHorizontalStrut(125));
     bottom.add(umount);
     umountPanel.add(bottom, BorderLayout.SOUTH);
  }

  private void populateOutputPanel() {
    outputArea = new JTextArea();
    outputArea.setEditable(false);
    outputArea.setLineWrap(true);
    outputArea.setWrapStyleWord(true);
    JScrollPane areaScrollPane = new JScrollPane(outputArea);
    areaScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
    areaScrollPane.setPreferredSize(new Dimension(300,75));
    outputPanel.add(areaScrollPane, BorderLayout.CENTER);

    JButton exitButton = new JButton("Exit");
    exitButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Ends the whole JVM, not just this panel.
        System.exit(0);
      }
    });

    JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
    bottom.add(Box.createHorizontalStrut(125));
    bottom.add(exitButton);
    outputPanel.add(bottom,BorderLayout.SOUTH);
  }

  private void populateMountPanel() {
    // Labels, text fields and browse buttons go into separate columns, each added in the same
    // order: the remote row first, then the local row.
    JPanel column1 = new JPanel(new ColumnLayout());
    JPanel column2 = new JPanel(new ColumnLayout());
    JPanel column3 = new JPanel(new ColumnLayout());

    JLabel remotel = new JLabel("Mount Node :");
    remotel.setForeground(Color.black);
    column1.add(remotel);

    remPath = new JTextField(15);
    column2.add(remPath);

    remButton = new JButton(new ImageIcon(getClass().getClassLoader().
                                              getResource("com/obnetia/brisque/javaFE/mountWizard/Search16.gif")));
    column3.add(remButton);

    JLabel locall = new JLabel("Mount Over :");
    locall.setForeground(Color.black);
    column1.add(locall);

    localPath = new JTextField(15);
    column2.add(localPath);

    localButton = new JButton(new ImageIcon(getClass().getClassLoader().
                                              getResource("com/obnetia/brisque/javaFE/mountWizard/Search16.gif")));
    column3.add(localButton);

    JPanel center = new JPanel(new FlowLayout(FlowLayout.LEFT));
    center.add(column1);
    center.add(column2);
    center.add(column3);
    mountPanel.add(center,BorderLayout.NORTH);

    JPanel bottom = new JPanel(new FlowLayout(FlowLayout.LEFT));
    JButton mount = new JButton("Mount");
    mount.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        doMount();
      }
    });
    bottom.add(Box.createHorizontalStrut(125));
    bottom.add(mount);
    mountPanel.add(bottom, BorderLayout.CENTER);
  }

  /**
   * Shared by doMount and doUmount; a single read into it captures at most 5120 bytes of a
   * command's error output.
   */
  byte buff[] = new byte[5 *1024];
  public void doMount() {

    if (system.startsWith("Win")) {
      outputArea.setText("mount/umount - isn't supported on Windows platform.");
      tabbedPane.setSelectedComponent(outputPanel);
      return;
    }

    String args[] = new String[3];
    args[0] = new String("/sbin/mount");
    // The remote path is passed to mount exactly as typed or as filled from the tree, for example
    // "alpha.lan:/export/home".
    args[1] = remPath.getText();

    File mntDir = new File(localPath.getText());
    // mkdir creates only the last directory level, so the exists check below catches a missing
    // parent.
    if (!mntDir.exists())
      mntDir.mkdir();

    if (!mntDir.exists()) {
      outputArea.setText("Can't create new Directory: " + mntDir);
      tabbedPane.setSelectedComponent(outputPanel);
      return;
    }

    args[2] = mntDir.toString();

    try {
      Process proc = Runtime.getRuntime().exec(args);
      InputStream is = proc.getErrorStream();
      BufferedInputStream bis = new BufferedInputStream(is);

      // Waits for mount to exit before reading its error stream.
      int retn = proc.waitFor();

      int read = bis.read(buff,0,buff.length);
      bis.close();

      String str = null;
      if (read != -1) {
         str = new String(buff, 0, read, "latin1");
      }
      // After a failed mount the mount point directory is deleted; File.delete removes it only
      // when it is empty.
      if (retn != 0)
        mntDir.delete();

      // On failure shows the error text; when nothing was read, str is null and the area is set
      // from null.
      outputArea.setText(
          (retn == 0 ?
           "Operation Performed Successfully!" :
           str));
      tabbedPane.setSelectedComponent(outputPanel);
    } catch (Throwable e) {
      outputArea.setText(e.getMessage());
      tabbedPane.setSelectedComponent(outputPanel);
    }
  }

  public void doUmount() {
    if (system.startsWith("Win")) {
      outputArea.setText("mount/umount - isn't supported on Windows platform.");
      tabbedPane.setSelectedComponent(outputPanel);
      return;
    }

    String args[] = new String[2];
    args[0] = new String("/sbin/umount");

    // getSelectedRow returns -1 when no row is selected.
    int row = umountTable.getSelectedRow();
    if (row == -1) {
      outputArea.setText("Select one row from Umount table.");
      tabbedPane.setSelectedComponent(outputPanel);
      return;
    }

    // Column 1 holds the mount point taken from mountPair; a selected empty row yields "".
    args[1] = (String)(umountTable.getModel().getValueAt(row,1));

    try {
      Process proc = Runtime.getRuntime().exec(args);
      InputStream is = proc.getErrorStream();
      BufferedInputStream bis = new BufferedInputStream(is);

      // Unlike doMount, the error stream is read before waitFor, so this read blocks until umount
      // writes or closes it.
      int cnt = bis.read(buff,0,buff.length);
      bis.close();

      String str = null;
      if (cnt != -1) {
         str = new String(buff, 0, cnt, "latin1");
      }

      int retn = proc.waitFor();

      // After a successful unmount the mount point directory is removed, only if empty.
      if (retn == 0) {
        File dir = new File(args[1]);
        dir.delete();
      }

      outputArea.setText(
          (retn == 0 ?
           "Operation Performed Successfully!" :
           str));
      tabbedPane.setSelectedComponent(outputPanel);
    } catch (Exception e) {
      outputArea.setText(e.getMessage());
      tabbedPane.setSelectedComponent(outputPanel);
    }
  }

  private void setMountedEntries() {
    try {
      if (system.startsWith("Win")) {
        outputArea.setText("mount/umount - isn't supported on Windows platform.");
        tabbedPane.setSelectedComponent(outputPanel);
        return;
      }
      // Runs mount with no arguments and parses its standard output.
      Process proc = Runtime.getRuntime().exec("/sbin/mount");
      InputStream is = proc.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      // Cleared before reading, so each visit to the Umount tab rebuilds the pairs from current
      // output.
      mountPair.removeAllElements();
      String str, s;
      if (system.equals("Mac OS X")) { // if under Mac OS X
      while ((s = br.readLine()) != null) {
          // Keeps lines that contain " on " and are not tagged local, union, read-only or
          // automounted.
          if (s.indexOf("(local)") == -1 &&
              s.indexOf("(union)") == -1 &&
              s.indexOf("(read-only)") == -1 &&
              s.indexOf("(automounted)") == -1 &&
              s.indexOf(" on ") != -1) {
          StringTokenizer st = new StringTokenizer(s);
          // Takes the first token as the node, skips the second and takes the third as the mount
          // point; "srv:/x on /Volumes/x (nfs)" gives "srv:/x" and "/Volumes/x".
          mountPair.add(st.nextToken());
          st.nextToken();
          mountPair.add(st.nextToken());
        }
      }
      }
      // On Mac OS X the loop above has already consumed the stream, so this loop adds nothing
      // there; elsewhere it handles lines containing "nfs".
      while ((str = br.readLine()) != null) {
        if (str.indexOf("nfs") != -1) {
          StringTokenizer st = new StringTokenizer(str);
          // Joins the first two tokens with ":" as the node and uses the third as the mount point;
          // tokens "a b c" give "a:b" and "c".
          mountPair.add(st.nextToken() + ":" + st.nextToken());
          mountPair.add(st.nextToken());
        }
      }
      br.close();
    } catch (Exception e) {
      outputArea.setText(e.getMessage());
      tabbedPane.setSelectedComponent(outputPanel);
    }
  }
}
