/*
 * Builds the goods-class tree of one classification standard for tree lists. getAllNodes turns
 * every class into a node, mapping a missing parent to the root id, and links each node to its
 * children. getCloudData then hangs the top-level nodes under a new root; deeper levels come along
 * because they are already linked.
 */
package kd.scm.ent.common.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.parent.TreeListBuildTreePlugin;

/**
 * 企业商城按商品分类构建树的树形列表插件基类
 */
public abstract class AbstractEntBuildTreeListPlugIn extends TreeListBuildTreePlugin {
    /** 商品分类树根节点ID */
    private static final String ROOT_ID = "0";

    /**
     * 分类标准下的商品分类树：根节点“商品分类”，一级分类挂在根节点下
     */
    public TreeNode getCloudData(String standardId) {
        TreeNode root = new TreeNode("", ROOT_ID, ResManager.loadKDString("商品分类", "AbstractEntBuildTreeListPlugIn_0", "scm-ent-common"));
        for (TreeNode node : getAllNodes(standardId)) {
            if (ROOT_ID.equals(node.getParentid())) {
                root.addChild(node);
            }
        }
        return root;
    }

    /**
     * 分类标准下的全部商品分类节点，子节点挂在各自的父节点下，一级分类的父节点为根节点
     */
    public List<TreeNode> getAllNodes(String standardId) {
        // standardId must be a decimal number; anything else throws NumberFormatException.
        QFilter filter = new QFilter("standard", "=", Long.valueOf(standardId));
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("mdr_goodsclass", "id,name,parent.id", filter.toArray(), "number")) {
            long parentId = row.getLong("parent.id");
            nodes.add(new TreeNode(parentId == 0L ? ROOT_ID : String.valueOf(parentId), row.getString("id"), row.getString("name")));
        }
        for (TreeNode node : nodes) {
            // Compares every node with every other, so the work grows with the square of the class
            // count. Children are added in number order, the order the query returns.
            for (TreeNode child : nodes) {
                if (node.getId().equals(child.getParentid())) {
                    node.addChild(child);
                }
            }
        }
        return nodes;
    }
}
