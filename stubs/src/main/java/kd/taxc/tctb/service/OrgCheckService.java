package kd.taxc.tctb.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;

/**
 * Stand-in for the tax org service's org checks (dispatch: tctb.OrgCheckService), decided from the
 * store as OrgCheckUtil decides them. A check answers {code: "true" when it failed, failInfo: the
 * reason}.
 */
public class OrgCheckService {

    public Map<String, String> orgEnable(Long orgId, boolean showMessage) {
        return answer(OrgCheckUtil.orgEnable(null, orgId, false), ResManager.loadKDString("组织不存在或已禁用。", "OrgCheckService_0", "taxc-tctb"));
    }

    public Map<String, String> isTaxPayerAuth(String orgId, String declarePage, boolean showMessage) {
        return answer(OrgCheckUtil.isTaxPayerAuth(null, orgId, false), ResManager.loadKDString("该组织不是纳税主体，无权操作该申报表。", "OrgCheckService_1", "taxc-tctb"));
    }

    /** The given org when it is permitted and active (enabled, with a tax main), else the first permitted org that is. */
    public Map<String, Object> setDefaultOrg(Long orgId, List<Long> permOrgIds) {
        List<Long> candidates = new ArrayList<>();
        if (orgId != null && permOrgIds.contains(orgId)) {
            candidates.add(orgId);
        }
        candidates.addAll(permOrgIds);
        Map<String, Object> result = new HashMap<>();
        for (Long candidate : candidates) {
            if (!OrgCheckUtil.orgEnable(null, candidate, false) && !OrgCheckUtil.checkTaxcMainEnable(null, String.valueOf(candidate), false)) {
                result.put("orgid", candidate);
                return result;
            }
        }
        result.put("failInfo", ResManager.loadKDString("没有可用的有权组织，请先启用组织的纳税主体。", "OrgCheckService_2", "taxc-tctb"));
        return result;
    }

    private static Map<String, String> answer(boolean failed, String failInfo) {
        Map<String, String> result = new HashMap<>();
        result.put("code", String.valueOf(failed));
        if (failed) {
            result.put("failInfo", failInfo);
        }
        return result;
    }
}
