package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * Stand-in for the tax base module's tax main data service: the tax main record of an org
 * (entity tctb_tax_main, one per org) read from the store. An org has a tax main when an
 * enabled record (enable "1") names it.
 */
public class TaxcMainDataServiceHelper {

    public static final String ENTITY = "tctb_tax_main";
    /** The tax category switches of a tax main. */
    private static final List<String> CATEGORIES = Arrays.asList("zys", "hjbhs");

    private static DynamicObject[] load(QFilter orgFilter) {
        return BusinessDataServiceHelper.load(ENTITY, MetadataUtil.getAllSubFieldString(ENTITY),
                new QFilter[]{orgFilter, new QFilter("enable", "=", "1")});
    }

    /** The enabled tax main of the org, or null. */
    public static DynamicObject loadTaxcMain(Long orgId) {
        DynamicObject[] mains = orgId == null ? new DynamicObject[0] : load(new QFilter("org", "=", orgId));
        return mains.length == 0 ? null : mains[0];
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        DynamicObject main = loadTaxcMain(orgId);
        return main == null ? TaxResult.fail(null, "no tax main") : TaxResult.ok(main);
    }

    /** Success with TRUE for an org with a tax main; otherwise failure with FALSE. */
    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        return loadTaxcMain(orgId) == null ? TaxResult.fail(Boolean.FALSE, "no tax main") : TaxResult.ok(Boolean.TRUE);
    }

    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        DynamicObject main = loadTaxcMain(orgId);
        return main == null ? TaxResult.fail(Boolean.FALSE, "no tax main") : TaxResult.ok(main.getBoolean("istaxpayer"));
    }

    /** For each org with a tax main: its category switches by category code. */
    public static TaxResult<Map<Long, Map<String, Boolean>>> isTaxcMainCategoryEnableByOrgIds(List<Long> orgIds) {
        Map<Long, Map<String, Boolean>> result = new HashMap<>();
        for (DynamicObject main : load(new QFilter("org", "in", orgIds))) {
            Map<String, Boolean> categories = new HashMap<>();
            for (String category : CATEGORIES) {
                categories.put(category, main.getBoolean(category));
            }
            result.put(main.getLong("org.id"), categories);
        }
        return TaxResult.ok(result);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainHjbhsByOrgId(List<Long> orgIds) {
        return TaxResult.ok(new ArrayList<>(Arrays.asList(load(new QFilter("org", "in", orgIds)))));
    }
}
