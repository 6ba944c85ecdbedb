package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.entity.tree.TreeNode;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;

/**
 * Stand-in for the tax base module's org helpers: the taxpayer orgs are the orgs whose enabled
 * tax main marks them as taxpayers, limited to the user's permitted orgs.
 */
public class OrgUtils {

    private static List<DynamicObject> taxpayerOrgs() {
        List<Long> ids = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId()).getData();
        return QueryServiceHelper.query("bos_org", "id,name", new QFilter[]{new QFilter("id", "in", ids)}, "number");
    }

    /** Limits an org filter's choices to the taxpayer orgs. */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
        List<Long> ids = new ArrayList<>();
        taxpayerOrgs().forEach(o -> ids.add(o.getLong("id")));
        args.addCustomQFilter(new QFilter("id", "in", ids));
    }

    /** The taxpayer orgs as tree nodes (no org has a parent here). */
    public static List<TreeNode> getAllPermNodes(String appId, String entityId, String permItem) {
        List<TreeNode> nodes = new ArrayList<>();
        for (DynamicObject org : taxpayerOrgs()) {
            nodes.add(new TreeNode(null, org.getString("id"), org.getString("name")));
        }
        return nodes;
    }
}
