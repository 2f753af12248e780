/*
 * Stacks a container's components in one column. preferredLayoutSize takes the widest preferred
 * width and sums the heights with VGAP between neighbours, then adds the insets. layoutContainer
 * places each component at the left inset, at its preferred size, moving down by its height plus
 * VGAP.
 */
package com.obnetia.brisque.javaFE.mountWizard;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Lays a container's components top to bottom, each at its preferred size, VGAP apart.
 */
class ColumnLayout implements LayoutManager {
  static final int VGAP = 5;

  public void addLayoutComponent(String name, Component comp) {
  }

  public void removeLayoutComponent(Component comp) {
  }

  public Dimension preferredLayoutSize(Container parent) {
    Insets in = parent.getInsets();
    Dimension size = new Dimension(0, 0);
    for (int i = 0; i < parent.getComponentCount(); i++) {
      Dimension d = parent.getComponent(i).getPreferredSize();
      size.width = Math.max(size.width, d.width);
      // The gap is added only before the second and later components. Heights 20, 30 and 10 give
      // 20+5+30+5+10 = 70, and no components give 0.
      size.height += (i == 0 ? 0 : VGAP) + d.height;
    }
    size.width += in.left + in.right;
    size.height += in.top + in.bottom;
    return size;
  }

  public Dimension minimumLayoutSize(Container parent) {
    // Reports the preferred size as the minimum, so this layout asks for no less room than a full
    // column.
    return preferredLayoutSize(parent);
  }

  public void layoutContainer(Container parent) {
    Insets in = parent.getInsets();
    int y = in.top;
    for (int i = 0; i < parent.getComponentCount(); i++) {
      Component c = parent.getComponent(i);
      Dimension d = c.getPreferredSize();
      // Components keep their preferred width and are not stretched to the parent. The VGAP added
      // after the last one is never used, which matches the sum in preferredLayoutSize.
      c.setBounds(in.left, y, d.width, d.height);
      y += d.height + VGAP;
    }
  }
}
