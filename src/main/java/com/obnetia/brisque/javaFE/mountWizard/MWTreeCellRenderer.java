/*
 * Renders the export browser tree: each node first gets the default label and colours, then the
 * computer icon if its user object is an NFSHost, otherwise the directory icon, the root included.
 */
package com.obnetia.brisque.javaFE.mountWizard;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;

class MWTreeCellRenderer extends DefaultTreeCellRenderer {

    Icon directoryIcon;
    Icon stationIcon;

    public MWTreeCellRenderer() {
      directoryIcon = UIManager.getIcon("FileView.directoryIcon");
      stationIcon = UIManager.getIcon("FileView.computerIcon");
    }

    public Component getTreeCellRendererComponent(JTree tree,
          Object value, boolean sel, boolean expanded, boolean leaf,
          int row, boolean hasFocus) {
        super.getTreeCellRendererComponent(tree, value, sel, expanded
                , leaf, row, hasFocus);
        if (isNFSHost(value))
          setIcon(stationIcon);
        else
          setIcon(directoryIcon);
        return this;
    }

    /**
     * Casts value to DefaultMutableTreeNode, so this renderer only suits trees built from such
     * nodes.
     */
    protected boolean isNFSHost(Object value) {
      DefaultMutableTreeNode node =
        (DefaultMutableTreeNode)value;
      Object nodeInfo = node.getUserObject();

      if (nodeInfo instanceof NFSHost)
        return true;
      return false;
    }
}
