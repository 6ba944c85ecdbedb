package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base module's tax org service: the tax attributes of an org (entity
 * bastax_taxorg: org, unifiedsocialcode, taxpayer) read from the store. The record returned by
 * org id carries the org's id as its own "id".
 */
public class TaxcOrgDataServiceHelper {

    public static final String ENTITY = "bastax_taxorg";

    public static TaxResult<DynamicObject> queryTaxcOrgByOrgId(Long orgId) {
        DynamicObject taxOrg = QueryServiceHelper.queryOne(ENTITY,
                "org.id as id,org.number as number,org.name as name,unifiedsocialcode,taxpayer",
                new QFilter[]{new QFilter("org", "=", orgId)});
        return taxOrg == null ? TaxResult.fail(null, "no tax org") : TaxResult.ok(taxOrg);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgNum(List<String> orgNumbers) {
        return TaxResult.ok(new ArrayList<>(QueryServiceHelper.query(ENTITY, "id,org.id,org.number,unifiedsocialcode,taxpayer",
                new QFilter[]{new QFilter("org.number", "in", orgNumbers)})));
    }
}
