/*
 * Computes vehicle and vessel tax lines for one organization and month. runEngine resolves the
 * vehicle-or-vessel type from the model's taxtype, and queryData selects the matching sources.
 * initialObj then prorates each source's annual tax over the months of the model period in which
 * the source was in use. All non-null lines are saved together and returned as the result data.
 * CcsTypeEnum supplies the field names that differ between vehicles and vessels.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.CcsTypeEnum;

/**
 * 车船税申报引擎（车辆、船舶）
 */
public class CcsEngineServiceImpl implements EngineService {

    /**
     * Divisor for prorating an annual amount by the number of months.
     */
    private static final BigDecimal TWELVE = new BigDecimal(12);

    @Override
    public ApiResult runEngine(EngineModel model) {
        // The same type drives both the source query and each line, so every line in one run has a
        // single type.
        CcsTypeEnum type = CcsTypeEnum.getByTaxType((String) model.getCustom().get("taxtype"));
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        for (DynamicObject sourceObject : queryData(model, type)) {
            DynamicObject object = initialObj(sourceObject, type, model);
            if (object != null) {
                dynamicObjects.add(object);
            }
        }
        // Saves once for the whole batch, even when the list is empty.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        return ApiResult.success(dynamicObjects);
    }

    /**
     * 启用、非代扣代缴、申报月份为本月、年内在用的车船税源
     */
    public DynamicObject[] queryData(EngineModel model, CcsTypeEnum type) {
        // The cast requires the custom map to hold a Date under declaremonth. A String stored
        // there throws ClassCastException.
        Date declaremonth = (Date) model.getCustom().get("declaremonth");
        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("withheld", "=", "0"));
        qFilters.add(new QFilter(type.getOrg(), "=", Long.valueOf(model.getOrgId())));
        qFilters.add(new QFilter("taxauthority", "=", Long.valueOf((String) model.getCustom().get("taxoffice"))));
        // Keeps only sources whose declaration-period field equals the month number DateUtils
        // gives for declaremonth.
        qFilters.add(new QFilter(type.getSbqx(), "=", String.valueOf(DateUtils.getMonthOfDate(declaremonth))));
        // Together with the closedate filter below, this keeps sources in use at some point in the
        // year: started by the year's last day, and either never closed or closed on or after its
        // first day.
        qFilters.add(new QFilter(type.getStart(), "<=", DateUtils.getLastDateOfYear(declaremonth)));
        qFilters.add(new QFilter("closedate", "is null", null).or(new QFilter("closedate", ">=", DateUtils.getFirstDateOfYear(declaremonth))));
        // accountorg is optional. When present, it narrows the sources to that accounting
        // organization.
        Object accountorg = model.getCustom().get("accountorg");
        if (accountorg != null) {
            qFilters.add(new QFilter("accountorg", "=", accountorg));
        }
        DynamicObjectCollection ids = QueryServiceHelper.query(type.getSourceEntity(), "id", qFilters.toArray(new QFilter[0]));
        // Returns an empty array without calling load when nothing matches.
        if (ids.isEmpty()) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ids.stream().map(e -> e.get("id")).toArray(),
                EntityMetadataCache.getDataEntityType(type.getSourceEntity()));
    }

    /**
     * 应纳税额 = 计税依据 × 单位税额 × 应纳税月份数 / 12，自取得当月起至终止当月止；减免税额 = 应纳税额 × 减免比例。
     * For example a car of 480 a year registered in April owes 480 × 9 / 12 = 360.00. Null when
     * no month of the period is taxable.
     */
    public DynamicObject initialObj(DynamicObject source, CcsTypeEnum type, EngineModel model) {
        // The model's full period is used here, regardless of declaremonth.
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        Date startDate = source.getDate(type.getStart());
        Date closeDate = source.getDate("closedate");
        // A source acquired inside the period counts from the first day of its acquisition month;
        // any earlier source counts from the period start.
        Date start = startDate.after(skssqq) ? DateUtils.getFirstDateOfMonth(startDate) : skssqq;
        // A close date before the period end caps the taxable span.
        Date end = closeDate != null && closeDate.before(skssqz) ? closeDate : skssqz;
        // Both boundary months count. Example: in a Jan 1–Dec 31 period, a source closed Mar 15
        // has start Jan 1 and end Mar 15, which is 3 months.
        int months = DateUtils.getMonthDiff(end, start) + 1;
        // A source closed before the period starts gives an end before the start, so no line is
        // produced for it.
        if (end.before(start) || months <= 0) {
            return null;
        }
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(EntityMappingUtils.getEntityName(OperationStatus.EDIT, "tcret_pbt_ccs_sum"));
        // Copies these fields unchanged, so the target entity must define the same names.
        for (String field : "ccsbdm,ccpzdm,cclx,taxbasis,taxrate,accountorg,taxauthority".split(",")) {
            object.set(field, source.get(field));
        }
        // Multiplies fully first and rounds only once, half-up to 2 decimals, at the division by
        // 12.
        BigDecimal ynse = source.getBigDecimal("taxbasis").multiply(source.getBigDecimal("taxrate"))
                .multiply(new BigDecimal(months)).divide(TWELVE, 2, RoundingMode.HALF_UP);
        object.set("org", Long.valueOf(model.getOrgId()));
        object.set("sourceid", source.getLong("id"));
        // The type code goes into the target's taytype field.
        object.set("taytype", type.getType());
        object.set("cczcrq", startDate);
        object.set("zxrq", closeDate);
        object.set("skssqq", skssqq);
        object.set("skssqz", skssqz);
        object.set("ynse", ynse);
        // jmbl is applied as a direct multiplier. Example: 360.00 × 0.5 = 180.00.
        object.set("jmse", ynse.multiply(source.getBigDecimal("jmbl")).setScale(2, RoundingMode.HALF_UP));
        // sbbid is copied from the model as is, with no parsing.
        object.set("sbbid", model.getCustom().get("sbbid"));
        return object;
    }
}
