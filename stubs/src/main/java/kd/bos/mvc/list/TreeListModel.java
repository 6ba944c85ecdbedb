// Stand-in for the host platform's model of a tree list: the tree of groups, its filter and the current node.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TreeListModel {
    public static final String ROOT_ID = "0";

    private final String entityId;
    private final TreeNode root = new TreeNode("", ROOT_ID, "");
    private final List<QFilter> treeFilter = new ArrayList<>();
    private final Map<String, Object> queryParas = new HashMap<>();
    private Object currentNodeId = ROOT_ID;

    /** entityId: the group entity whose records are the nodes. */
    public TreeListModel(String entityId) {
        this.entityId = entityId;
    }

    public TreeNode getRoot() {
        return root;
    }

    public List<QFilter> getTreeFilter() {
        return treeFilter;
    }

    public Map<String, Object> getQueryParas() {
        return queryParas;
    }

    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    /** Loads the children of a node: the group records under the tree filter (and below that node). */
    public void refreshNode(Object nodeId) {
        TreeNode node = root.getTreeNode(String.valueOf(nodeId), 100);
        if (node == null || entityId == null) {
            return;
        }
        List<QFilter> filters = new ArrayList<>(treeFilter);
        if (node != root) {
            filters.add(new QFilter("parent", "=", Long.parseLong(node.getId())));
        }
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject o : BusinessDataServiceHelper.load(entityId, "id", filters.toArray(new QFilter[0]), (String) queryParas.get("order"))) {
            String text = o.containsProperty("name") ? o.getString("name") : o.getString("number");
            children.add(new TreeNode(node.getId(), o.getString("id"), text));
        }
        node.setChildren(children);
    }
}
