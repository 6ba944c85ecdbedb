package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

/**
 * Stand-in for the tax base module's combined tax org queries.
 */
public class TaxcCombineDataServiceHelper {

    /** The orgs that the user may see and whose enabled tax main marks them as taxpayers. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId) {
        List<Long> perm = PermissionUtils.permOrgIds(userId);
        List<Long> orgIds = QueryServiceHelper.query(TaxcMainDataServiceHelper.ENTITY, "org.id",
                        new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("istaxpayer", "=", true)})
                .stream().map(o -> o.getLong("org.id")).filter(id -> perm == null || perm.contains(id))
                .collect(Collectors.toList());
        return TaxResult.ok(orgIds);
    }
}
