package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base module's org relation service: the accounting orgs bound to a tax
 * org (entity bastax_orgrelation: taxorg, accountorg, isdefault) read from the store.
 */
public class OrgRelationDataServiceHelper {

    private static DynamicObjectCollection relations(Long taxOrgId) {
        return QueryServiceHelper.query("bastax_orgrelation", "accountorg.id,isdefault",
                new QFilter[]{new QFilter("taxorg", "=", taxOrgId)});
    }

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        List<Long> ids = new ArrayList<>();
        relations(taxOrgId).forEach(r -> ids.add(r.getLong("accountorg.id")));
        return TaxResult.ok(ids);
    }

    /** The default accounting org of the tax org, or null. */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        for (DynamicObject r : relations(taxOrgId)) {
            if (r.getBoolean("isdefault")) {
                return TaxResult.ok(r.getLong("accountorg.id"));
            }
        }
        return TaxResult.fail(null, "no default accounting org");
    }

    /** {"data": [{"orgId": id, "isDefault": flag}, ...]}. */
    public static Map<String, Object> getOrgRelationTaxToAccount(Long taxOrgId, boolean enableOnly) {
        List<HashMap<String, Object>> list = new ArrayList<>();
        for (DynamicObject r : relations(taxOrgId)) {
            HashMap<String, Object> org = new HashMap<>();
            org.put("orgId", r.getLong("accountorg.id"));
            org.put("isDefault", r.getBoolean("isdefault"));
            list.add(org);
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", list);
        return result;
    }
}
