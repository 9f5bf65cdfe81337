// Stand-in for the platform's tree view control: the nodes added, the focused node and the click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;

public class TreeView extends Control {
    /** The tree's state as the client keeps it. */
    public static class TreeState {
        private String focusNodeId;

        public String getFocusNodeId() {
            return focusNodeId;
        }

        public void setFocusNodeId(String focusNodeId) {
            this.focusNodeId = focusNodeId;
        }
    }

    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<String> expanded = new ArrayList<>();
    private boolean rootVisible;

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> added) {
        nodes.addAll(added);
    }

    /** Removes every node shown. */
    public void deleteAllNodes() {
        nodes.clear();
        expanded.clear();
    }

    public void setRootVisible(boolean visible) {
        this.rootVisible = visible;
    }

    public boolean isRootVisible() {
        return rootVisible;
    }

    /** Expands a node; the ids expanded are kept in order. */
    public void expand(String nodeId) {
        expanded.add(nodeId);
    }

    public List<String> getExpandedNodeIds() {
        return expanded;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }
}
