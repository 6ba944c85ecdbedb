/*
 * Computes rental-based property tax lines. runEngine loads the organization's tax-org record once
 * and passes each source from the inherited queryData to the inherited initialObj, which can
 * return several lines. It then appends small-scale relief lines through addXgm and saves
 * everything in one call. The inherited flow calls back into getCurrentPayable for the rent and
 * the tax, and into setOtherValue for the descriptive fields and relief entries. setJmAmount reads
 * CURRENTAL, which getCurrentPayable writes, and also TAX_RATE, so both must already be on the
 * target.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.api.ApiResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxorg.TaxOrgUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

/**
 * 房产税（从租计征）申报引擎
 */
public class FcsHireEngineServiceImpl extends AbstractEngine implements EngineService {

    /**
     * Fixes the source type for the query, for initialObj and for addXgm.
     */
    public static final FcsTypeEnum TYPE = FcsTypeEnum.FCS_BY_HIRE;

    /**
     * 减免政策对应的减免性质
     */
    private static final Map<String, Long> itemMap = new HashMap<>();
    static {
        // Keys are relief-policy codes; values are relief-nature record ids, passed unchanged to
        // addXgm.
        itemMap.put("xgmnsr", 789806550519688192L);
        itemMap.put("gtgsh", 1381170168142543875L);
        itemMap.put("xxwlqy", 1381170168142542852L);
    }

    @Override
    public ApiResult runEngine(EngineModel model) {
        DynamicObject[] sourceObjects = queryData(model, TYPE);
        List<DynamicObject> dynamicObjects = new ArrayList<>();
        // Queried once per run and shared by the lines of every source.
        DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(model.getOrgId())).getData();
        for (DynamicObject sourceObject : sourceObjects) {
            // A single source can yield several lines, or null when it yields none.
            List<DynamicObject> object = initialObj(taxorg, sourceObject, TYPE, model);
            if (null != object) {
                dynamicObjects.addAll(object);
            }
        }
        // 按减免政策追加小规模减免数据
        addXgm(model, dynamicObjects, TYPE, itemMap);
        // Relief lines added by addXgm are saved in the same batch as the computed lines.
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        return ApiResult.success(dynamicObjects);
    }

    /**
     * 本期租金 = 各租期月租金 × 租期与所属期重叠的月份数；本期应纳税额 = 本期租金 × 税率。
     * For example 10,000 a month over a quarter at 12% gives 30,000 and 3,600.00.
     */
    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey) {
        BigDecimal currental = BigDecimal.ZERO;
        // Each rent entry contributes its monthly rent times the number of months its lease
        // overlaps the period. Example: a lease of Feb–Dec at 5,000 a month, in a Jan–Mar period,
        // overlaps 2 months, giving 10,000.
        for (DynamicObject rent : sourceObject.getDynamicObjectCollection("rententryentity")) {
            int months = getMinusMonths(rent.getDate("startdate"), rent.getDate("enddate"), startdate, enddate);
            currental = currental.add(rent.getBigDecimal("rent").multiply(new BigDecimal(months)));
        }
        // The rent total is stored as both the current rent and the tax basis; only the tax is
        // rounded to 2 decimals.
        targetObject.set(CURRENTAL, currental);
        targetObject.set(TAX_BASIS, currental);
        return currental.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
    }

    @Override
    protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
        Date skssqq = targetObject.getDate("skssqq");
        Date skssqz = targetObject.getDate("skssqz");
        // Copies these descriptive fields straight from the source.
        for (String field : "number,name,leasecontractno,fcsapanage,taxauthority".split(",")) {
            targetObject.set(field, sourceObject.get(field));
        }
        // The account organization is read from the type-specific source field, not from a fixed
        // name.
        targetObject.set("accountorg", sourceObject.get(TYPE.getAccountOrg()));
        targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
        targetObject.set("ownername", TaxOrgUtil.getTaxpayer(taxorg));
        // The payment limit is read from FCS_BY_HIRE_LIMIT, passed to setSjssq with the period,
        // and then stored on the target.
        String taxpayLimit = sourceObject.getString(FCS_BY_HIRE_LIMIT);
        setSjssq(targetObject, skssqq, skssqz, taxpayLimit);
        targetObject.set(TAX_LIMIT, taxpayLimit);
        // Runs after the fields above. It needs CURRENTAL and TAX_RATE already present on the
        // target.
        setJmAmount(sourceObject, targetObject, skssqq, skssqz);
    }

    /**
     * 当期减免税额：减免月份的租金税额全免、按比例减征或按月限额
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz) {
        BigDecimal totalJmamount = BigDecimal.ZERO;
        // Counts the months in the period, both ends included. Example: Jan–Mar gives 3.
        int monthLength = DateUtils.getMonthDiff(skssqz, skssqq) + 1;
        // Average monthly rent, kept to 10 decimals so that rounding happens only on the relief
        // amounts. Example: 30,000 over 3 months gives 10,000.
        BigDecimal monthRental = targetObject.getBigDecimal(CURRENTAL).divide(new BigDecimal(monthLength), 10, RoundingMode.HALF_UP);
        BigDecimal taxRate = targetObject.getBigDecimal(TAX_RATE);
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : sourceObject.getDynamicObjectCollection("entryentity")) {
            int minusMonths = getMinusMonths(object.getDate("start"), object.getDate("end"), skssqq, skssqz);
            // A relief entry whose term does not overlap the period is skipped and adds no detail
            // row.
            if (minusMonths <= 0) {
                continue;
            }
            DynamicObject entry = entryentity.addNew();
            // Rent attributed to the relief months. Example: 10,000 × 2 months = 20,000.00.
            BigDecimal amount = monthRental.multiply(new BigDecimal(minusMonths)).setScale(2, RoundingMode.HALF_UP);
            DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
            // taxdeduction must be set. A null reference throws NullPointerException here.
            String deductiontype = taxdeduction.getString("deductiontype");
            BigDecimal jmamount = BigDecimal.ZERO;
            // Full exemption: the relief equals the tax on that rent. Example: 20,000 × 12% =
            // 2,400.00.
            if (DEDUCTIONTYPE_MS.equals(deductiontype)) {
                jmamount = amount.multiply(taxRate).setScale(2, RoundingMode.HALF_UP);
            } else if (DEDUCTIONTYPE_JZ.equals(deductiontype)) {
                jmamount = amount.multiply(taxRate).multiply(object.getBigDecimal("ratio")).setScale(2, RoundingMode.HALF_UP);
            } else if (DEDUCTIONTYPE_OTHER.equals(deductiontype)) {
                jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
            }
            entry.set("amount", amount);
            entry.set("jmcode", taxdeduction);
            entry.set("jmamount", jmamount);
            entry.set("start", object.get("start"));
            entry.set("end", object.get("end"));
            // Monthly relief. Example: 2,400.00 over 2 months gives 1,200.00.
            entry.set("yjmamount", BigDecimalUtil.divideObject(jmamount, minusMonths, 2));
            totalJmamount = totalJmamount.add(jmamount);
        }
        // Sum of all the relief rows; it is zero when none of them overlap the period.
        targetObject.set(CURRENT_JMAMOUNT, totalJmamount);
    }
}
