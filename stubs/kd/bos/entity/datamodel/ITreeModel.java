// Stand-in for the platform's tree model of a tree list: root node, focused node, filters of the tree.
package kd.bos.entity.datamodel;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object id);

    List<QFilter> getTreeFilter();
}
