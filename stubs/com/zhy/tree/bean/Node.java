// Plain stand-in for the outside tree-list library's node class, written from this
// app's calls only: one row of the tree with its parent, children and fold state.
package com.zhy.tree.bean;

import java.util.ArrayList;
import java.util.List;

public class Node {

    private final int id;
    private final int pId;
    private final String name;
    private boolean expand;

    Node parent;
    final List<Node> children = new ArrayList<Node>();

    Node(int id, int pId, String name) {
        this.id = id;
        this.pId = pId;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** True when no row names this node as its parent. */
    public boolean isLeaf() {
        return children.isEmpty();
    }

    public boolean isExpand() {
        return expand;
    }

    int getpId() {
        return pId;
    }

    /** 0 for a root, one more per parent above. */
    int getLevel() {
        int level = 0;
        for (Node p = parent; p != null; p = p.parent) {
            level++;
        }
        return level;
    }

    /** Folding a node also folds everything below it. */
    void setExpand(boolean expand) {
        this.expand = expand;
        if (!expand) {
            for (Node child : children) {
                child.setExpand(false);
            }
        }
    }

    /** True when every node above this one is unfolded. */
    boolean isShown() {
        for (Node p = parent; p != null; p = p.parent) {
            if (!p.expand) {
                return false;
            }
        }
        return true;
    }

    boolean isAncestorOrSelf(Node other) {
        for (Node n = this; n != null; n = n.parent) {
            if (n == other) {
                return true;
            }
        }
        return false;
    }
}
