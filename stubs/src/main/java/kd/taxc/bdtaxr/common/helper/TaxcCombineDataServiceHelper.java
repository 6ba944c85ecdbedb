package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

/**
 * Stand-in for the tax base module's combined tax org queries. There is no permission store
 * here, so every user may see every org.
 */
public class TaxcCombineDataServiceHelper {

    /** The orgs whose enabled tax main marks them as taxpayers. */
    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(long userId) {
        List<Long> orgIds = QueryServiceHelper.query(TaxcMainDataServiceHelper.ENTITY, "org.id",
                        new QFilter[]{new QFilter("enable", "=", "1"), new QFilter("istaxpayer", "=", true)})
                .stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
        return TaxResult.ok(orgIds);
    }
}
