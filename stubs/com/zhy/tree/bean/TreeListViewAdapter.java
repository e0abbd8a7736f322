// Plain stand-in for the outside tree-list library's adapter, written from this app's
// calls only. It reads each data object's fields named "id", "pId" and "label" by
// reflection, links every row to the row whose id equals its pId (a pId that names
// no row makes a root), and lists the unfolded part of the tree depth-first in the
// order of the data. A click on a row with children folds or unfolds it; then the
// click listener is told.
package com.zhy.tree.bean;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class TreeListViewAdapter<T> extends BaseAdapter {

    /** Called after a row is clicked (and, for a parent row, folded or unfolded). */
    public interface OnTreeNodeClickListener {
        void onClick(Node node, int position);
    }

    protected LayoutInflater mInflater;

    /** All nodes, depth-first. */
    private final List<Node> allNodes = new ArrayList<Node>();
    /** The nodes whose parents are all unfolded, depth-first: the rows. */
    private final List<Node> visibleNodes = new ArrayList<Node>();
    private final int indentPx;
    private OnTreeNodeClickListener onTreeNodeClickListener;

    public TreeListViewAdapter(ListView mTree, Context context, List<T> datas,
                               int defaultExpandLevel)
            throws IllegalArgumentException, IllegalAccessException {
        mInflater = LayoutInflater.from(context);
        indentPx = (int) (20 * context.getResources().getDisplayMetrics().density);

        List<Node> nodes = new ArrayList<Node>();
        if (datas != null) {
            for (T data : datas) {
                nodes.add(toNode(data));
            }
        }
        buildTree(nodes);
        for (Node node : allNodes) {
            node.setExpand(node.getLevel() < defaultExpandLevel);
        }
        refreshVisible();

        mTree.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int row = position - ((ListView) parent).getHeaderViewsCount();
                if (row < 0 || row >= visibleNodes.size()) {
                    return;
                }
                Node node = visibleNodes.get(row);
                if (!node.isLeaf()) {
                    node.setExpand(!node.isExpand());
                    refreshVisible();
                    notifyDataSetChanged();
                }
                if (onTreeNodeClickListener != null) {
                    onTreeNodeClickListener.onClick(node, row);
                }
            }
        });
    }

    public void setOnTreeNodeClickListener(OnTreeNodeClickListener listener) {
        onTreeNodeClickListener = listener;
    }

    /** Draws one row; the adapter then indents it by the node's depth. */
    public abstract View getConvertView(Node node, int position, View convertView,
                                        ViewGroup parent);

    @Override
    public int getCount() {
        return visibleNodes.size();
    }

    @Override
    public Object getItem(int position) {
        return visibleNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Node node = visibleNodes.get(position);
        View row = getConvertView(node, position, convertView, parent);
        row.setPadding(node.getLevel() * indentPx, row.getPaddingTop(),
                row.getPaddingRight(), row.getPaddingBottom());
        return row;
    }

    // ---- building ----

    private static <T> Node toNode(T data) throws IllegalAccessException {
        if (data == null) {
            throw new IllegalArgumentException("tree data holds null");
        }
        Object id = readField(data, "id");
        Object pId = readField(data, "pId");
        Object label = readField(data, "label");
        if (!(id instanceof Number) || !(pId instanceof Number)) {
            throw new IllegalArgumentException(data.getClass().getName()
                    + ": fields id and pId must be numbers");
        }
        return new Node(((Number) id).intValue(), ((Number) pId).intValue(),
                label == null ? null : label.toString());
    }

    private static Object readField(Object data, String name) throws IllegalAccessException {
        for (Class<?> c = data.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(data);
            } catch (NoSuchFieldException notHere) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(data.getClass().getName() + " has no field " + name);
    }

    private void buildTree(List<Node> nodes) {
        // The first row with a given id is the one children attach to.
        Map<Integer, Node> byId = new HashMap<Integer, Node>();
        for (Node node : nodes) {
            if (!byId.containsKey(node.getId())) {
                byId.put(node.getId(), node);
            }
        }
        for (Node node : nodes) {
            Node parent = byId.get(node.getpId());
            // A link that would close a loop is dropped: the node stays a root.
            if (parent != null && !parent.isAncestorOrSelf(node)) {
                node.parent = parent;
                parent.children.add(node);
            }
        }
        for (Node node : nodes) {
            if (node.parent == null) {
                addDepthFirst(node);
            }
        }
    }

    private void addDepthFirst(Node node) {
        allNodes.add(node);
        for (Node child : node.children) {
            addDepthFirst(child);
        }
    }

    private void refreshVisible() {
        visibleNodes.clear();
        for (Node node : allNodes) {
            if (node.isShown()) {
                visibleNodes.add(node);
            }
        }
    }
}
