// Stand-in for the host platform's base of tree list plug-ins: the group tree beside the list.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.TreeListModel;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    public TreeListModel getTreeModel() {
        return ((FormView) getView()).getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    public void initTreeToolbar(EventObject e) {
    }

    /** Loads the node's children from the group entity under the tree filter. */
    public void refreshNode(RefreshNodeEvent e) {
        getTreeModel().refreshNode(e.getNodeId());
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
    }
}
