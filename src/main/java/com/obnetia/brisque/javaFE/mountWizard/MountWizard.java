package com.obnetia.brisque.javaFE.mountWizard;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Starts the wizard: a window holding MWPane. Closing it ends the program.
 */
public class MountWizard {
  public static void main(String[] args) {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        JFrame frame = new JFrame("Mount Wizard");
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        frame.getContentPane().add(new MWPane());
        frame.pack();
        frame.setVisible(true);
      }
    });
  }
}
