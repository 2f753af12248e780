/*
 * Tests the wizard pane through its package-visible fields. setUp empties the table file named by
 * MOUNT_STUB_TABLE, points user.home at a temporary folder and the broadcast property at loopback,
 * then builds and shows the pane on the event thread. Each test changes Swing state through onEdt
 * and reads the output area, tree, table or selected tab after that call has returned. tearDown
 * disposes the frame after every test.
 */
package com.obnetia.brisque.javaFE.mountWizard;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives MWPane in a showing JFrame, as MountWizard starts it. Runs under stubs/run, beside the
 * local NFS server and the stand-in mount, whose table is $MOUNT_STUB_TABLE.
 */
public class MWPaneTest {
  /**
   * The exact text the output area must hold after a successful mount or umount.
   */
  static final String OK = "Operation Performed Successfully!";

  @Rule
  public TemporaryFolder home = new TemporaryFolder();
  /**
   * Read once per test instance; if the variable is unset, new File(null) throws
   * NullPointerException and every test fails.
   */
  File table = new File(System.getenv("MOUNT_STUB_TABLE"));
  JFrame frame;
  MWPane pane;

  interface Step {
    void run() throws Exception;
  }

  /**
   * Runs a step on the event thread and waits for it. A checked exception can't leave the
   * Runnable, so it is kept in a one-element array and rethrown on the test thread.
   */
  static void onEdt(Step step) throws Exception {
    Exception[] failure = new Exception[1];
    SwingUtilities.invokeAndWait(() -> {
      try {
        step.run();
      } catch (Exception e) {
        failure[0] = e;
      }
    });
    if (failure[0] != null)
      throw failure[0];
  }

  @Before
  public void setUp() throws Exception {
    // Truncates the table to empty, so each test starts with no listed mounts unless it writes
    // some itself.
    new FileWriter(table).close();
    // Both properties are set before new MWPane(). startFailureIsShown changes the broadcast value
    // and has to build a new pane before the change shows.
    System.setProperty("user.home", home.getRoot().getPath());
    System.setProperty("mountWizard.broadcast", "127.0.0.1");
    onEdt(() -> {
      frame = new JFrame("Mount Wizard");
      pane = new MWPane();
      frame.getContentPane().add(pane);
      frame.pack();
      frame.setVisible(true);
    });
  }

  @After
  public void tearDown() throws Exception {
    onEdt(() -> frame.dispose());
  }

  String mount(String node, String folder) throws Exception {
    onEdt(() -> {
      pane.remPath.setText(node);
      pane.localPath.setText(folder);
      pane.doMount();
    });
    // The output tab must be selected after a mount, whether it succeeded or failed. The text is
    // read only after onEdt has returned.
    assertSame(pane.outputPanel, pane.tabbedPane.getSelectedComponent());
    return pane.outputArea.getText();
  }

  void showUmountTab() throws Exception {
    onEdt(() -> pane.tabbedPane.setSelectedComponent(pane.umountPanel));
  }

  @Test
  public void startFindsTheLocalServer() {
    assertEquals("Mount", pane.tabbedPane.getTitleAt(0));
    assertEquals("Umount", pane.tabbedPane.getTitleAt(1));
    // Only checks that the third tab has an icon, not which one.
    assertNotNull(pane.tabbedPane.getIconAt(2));
    assertEquals("[localhost]", pane.nfsHosts.toString());
  }

  @Test
  public void startFailureIsShown() throws Exception {
    // An address that can't be parsed. The rebuilt pane must report it on the output tab and still
    // open the browse popup.
    System.setProperty("mountWizard.broadcast", "[not an address");
    onEdt(() -> {
      frame.getContentPane().removeAll();
      pane = new MWPane();
      frame.getContentPane().add(pane);
      frame.pack();
    });
    assertSame(pane.outputPanel, pane.tabbedPane.getSelectedComponent());
    assertTrue(pane.outputArea.getText().contains("not an address"));
    onEdt(() -> {
      pane.tabbedPane.setSelectedComponent(pane.mountPanel);
      pane.remButton.doClick();
    });
    assertTrue(pane.netPopUp.isVisible());
  }

  @Test
  public void browseFillsNodeAndFolderFromAnExport() throws Exception {
    onEdt(() -> pane.remButton.doClick());
    assertTrue(pane.netPopUp.isVisible());
    DefaultMutableTreeNode root = (DefaultMutableTreeNode)pane.tree.getModel().getRoot();
    assertEquals("Network Neighborhood", root.getUserObject());
    DefaultMutableTreeNode host = (DefaultMutableTreeNode)root.getChildAt(0);
    onEdt(() -> pane.tree.setSelectionPath(new TreePath(host.getPath())));
    // The child count is read after the host has been selected.
    assertEquals(3, host.getChildCount());
    DefaultMutableTreeNode export = null;
    for (int i = 0; i < host.getChildCount(); i++)
      if ("/srv/export/home".equals(((DefaultMutableTreeNode)host.getChildAt(i)).getUserObject()))
        export = (DefaultMutableTreeNode)host.getChildAt(i);
    TreePath path = new TreePath(export.getPath());
    onEdt(() -> pane.tree.setSelectionPath(path));
    assertEquals("localhost:/srv/export/home", pane.remPath.getText());
    // The expected folder is user.home plus host, underscore and the export's last element:
    // localhost and /srv/export/home give localhost_home.
    assertEquals(new File(home.getRoot(), "localhost_home").getPath(), pane.localPath.getText());
    assertFalse(pane.netPopUp.isVisible());
  }

  @Test
  public void pickFolderFillsMountOver() throws Exception {
    File picked = home.newFolder("picked");
    // Uses invokeLater rather than onEdt, so the test thread is free while the click runs. The
    // loop polls up to 100 times, 100 ms apart (about ten seconds), until the chooser exists and
    // is showing.
    SwingUtilities.invokeLater(() -> pane.localButton.doClick());
    for (int i = 0; i < 100 && (pane.fc == null || !pane.fc.isShowing()); i++)
      Thread.sleep(100);
    assertEquals(home.getRoot(), pane.fc.getCurrentDirectory());
    onEdt(() -> {
      pane.fc.setSelectedFile(picked);
      pane.fc.approveSelection();
    });
    // The empty step waits until events queued by approveSelection have run, before localPath is
    // read.
    onEdt(() -> { });
    assertEquals(picked.getPath(), pane.localPath.getText());
  }

  @Test
  public void mountIsListedOnTheUmountTab() throws Exception {
    String folder = new File(home.getRoot(), "localhost_exp1").getPath();
    assertEquals(OK, mount("localhost:/srv/exp1", folder));
    showUmountTab();
    assertEquals("localhost:/srv/exp1", pane.umountTable.getValueAt(0, 0));
    assertEquals(folder, pane.umountTable.getValueAt(0, 1));
    // Rows past the last mount hold empty strings, so a blank second row shows that exactly one
    // mount is listed.
    assertEquals("", pane.umountTable.getValueAt(1, 0));
  }

  @Test
  public void umountRemovesTheFolder() throws Exception {
    File folder = new File(home.getRoot(), "localhost_exp1");
    mount("localhost:/srv/exp1", folder.getPath());
    showUmountTab();
    onEdt(() -> {
      pane.umountTable.setRowSelectionInterval(0, 0);
      pane.doUmount();
    });
    assertEquals(OK, pane.outputArea.getText());
    assertFalse(folder.exists());
  }

  @Test
  public void mountErrorsAreShown() throws Exception {
    // An empty folder gives the error text with an empty name after the colon.
    assertEquals("Can't create new Directory: ", mount("localhost:/srv/exp1", ""));
    File folder = new File(home.getRoot(), "localhost_nope");
    assertTrue(mount("localhost:/srv/nope", folder.getPath()).contains("not exported"));
    // A failed mount must not leave its folder behind.
    assertFalse(folder.exists());
  }

  @Test
  public void umountWithoutRowAsksForOne() throws Exception {
    onEdt(() -> pane.doUmount());
    assertEquals("Select one row from Umount table.", pane.outputArea.getText());
  }

  @Test
  public void windowsIsRefused() throws Exception {
    // Sets the system field directly, without onEdt, to take the platform branch the test needs.
    pane.system = "Windows XP";
    assertEquals("mount/umount - isn't supported on Windows platform.",
        mount("localhost:/srv/exp1", new File(home.getRoot(), "w").getPath()));
  }

  @Test
  public void macListingSkipsLocalMounts() throws Exception {
    pane.system = "Mac OS X";
    FileWriter w = new FileWriter(table);
    // Of the three lines, only the nfs entry may appear in the table; the local and automounted
    // lines must be skipped.
    w.write("/dev/disk0s2 on / (local)\nautomount -nsl [330] on /Network/Servers (automounted)\n"
        + "srv1:/export/home on /Volumes/home (nfs)\n");
    w.close();
    showUmountTab();
    assertEquals("srv1:/export/home", pane.umountTable.getValueAt(0, 0));
    assertEquals("/Volumes/home", pane.umountTable.getValueAt(0, 1));
    assertEquals("", pane.umountTable.getValueAt(1, 0));
  }
}
