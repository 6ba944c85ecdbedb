package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base module's batch licence check. There is no licence server here:
 * every org is marked unlicensed (TRUE; FALSE would mean licensed).
 */
public class TaxcLicenseCheckDataServiceHelper {

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> result = new HashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, Boolean.TRUE);
        }
        return TaxResult.ok(result);
    }
}
