package com.obnetia.brisque.javaFE.mountWizard;

import static org.junit.Assert.*;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Drives MWPane in a showing JFrame, as MountWizard starts it.
 */
public class MWPaneTest {
  JFrame frame;
  MWPane pane;

  @Before
  public void setUp() throws Exception {
    System.setProperty("mountWizard.broadcast", "127.0.0.1");
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame = new JFrame("Mount Wizard");
        pane = new MWPane();
        frame.getContentPane().add(pane);
        frame.pack();
        frame.setVisible(true);
      }
    });
  }

  @After
  public void tearDown() throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
        frame.dispose();
      }
    });
  }

  @Test
  public void startShowsTheThreeTabs() {
    assertEquals(3, pane.tabbedPane.getTabCount());
    assertEquals("Mount", pane.tabbedPane.getTitleAt(0));
    assertEquals("Umount", pane.tabbedPane.getTitleAt(1));
    assertNotNull(pane.tabbedPane.getIconAt(2));
    assertTrue(pane.tabbedPane.isShowing());
  }
}
