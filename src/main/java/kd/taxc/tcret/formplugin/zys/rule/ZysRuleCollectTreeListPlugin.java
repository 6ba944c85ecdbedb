/*
 * Applies the shared rule tree list to resource tax rules: the tree's parent node is looked up by
 * app number and node number, and after the shared refresh the root is relabelled for resource tax
 * rules.
 */
package kd.taxc.tcret.formplugin.zys.rule;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资源税规则树列表
 */
public class ZysRuleCollectTreeListPlugin extends AbstractRuleCollectTreeListPlugin {

    @Override
    protected String sharePlanFormId() {
        return "";
    }

    @Override
    protected Long getParentTreeId() {
        QFilter q1 = new QFilter("appnumber", "=", "tcret");
        QFilter q2 = new QFilter("number", "=", "zysrule");
        // When no tree node matches, 0 is returned, so the tree and root-level list filter on
        // parent 0.
        DynamicObject object = QueryServiceHelper.queryOne("tdm_rule_type_tree", "id", new QFilter[]{q1, q2});
        return object != null ? object.getLong("id") : 0L;
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        // The base refresh sets the root text to its generic label first, so relabelling has to
        // come after the call.
        super.refreshNode(e);
        TreeNode root = this.getTreeModel().getRoot();
        root.setText(ResManager.loadKDString("资源税规则", "ZysRuleCollectTreeListPlugin_0", "taxc-tcret"));
    }

    /**
     * The empty override stops the base class's handling when new data is created.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }
}
