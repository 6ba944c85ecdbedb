/*
 * Computes cost-based property tax lines with the same flow as the rental engine: queryData and
 * initialObj from the base class, small-scale relief through addXgm, and one save.
 * getCurrentPayable prorates the annual tax on the deducted original value over the months passed
 * in, using a change entry's value when one is supplied. It also records the value, deduction
 * ratio, basis and change details on the target. setJmAmount then builds the relief entries from
 * the target's ASSERT_VALUE, TAX_RATE and TAX_RATIO.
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
 * 房产税（从价计征）申报引擎
 */
public class FcsPriceEngineServiceImpl extends AbstractEngine implements EngineService {

    public static final FcsTypeEnum TYPE = FcsTypeEnum.FCS_BY_PRICE;

    /**
     * Turns the percentage deduction ratio into a fraction.
     */
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    private static final BigDecimal TWELVE = new BigDecimal(12);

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
        DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(model.getOrgId())).getData();
        for (DynamicObject sourceObject : sourceObjects) {
            List<DynamicObject> object = initialObj(taxorg, sourceObject, TYPE, model);
            if (null != object) {
                dynamicObjects.addAll(object);
            }
        }
        // 按减免政策追加小规模减免数据
        addXgm(model, dynamicObjects, TYPE, itemMap);
        SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        return ApiResult.success(dynamicObjects);
    }

    /**
     * 计税依据 = (房产原值 - 出租部分原值) × (1 - 减除比例%)；本期应纳税额 = 计税依据 × 税率 × 月份数 / 12。
     * For example (1,000,000 - 0) × 70% × 1.2% × 3 / 12 = 2,100.00.
     */
    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry, String tabKey) {
        // Counts the months between the dates passed in, both ends included. Example: Apr 1 to Jun
        // 30 gives 3.
        int monthLength = DateUtils.getMonthDiff(enddate, startdate) + 1;
        BigDecimal assertValue = sourceObject.getBigDecimal(ASSERT_VALUE);
        BigDecimal rentalValue = sourceObject.getBigDecimal(HIRE_ASSERT_VALUE);
        BigDecimal taxRatio = sourceObject.getBigDecimal(TAX_RATIO);
        Date changeDate = sourceObject.getDate(TYPE.getChangedateKey());
        String changeType = sourceObject.getString(CHANGE_TYPE);
        // 存在变更，取变更后的原值
        if (entry != null) {
            // With a change entry, its changed original value replaces the source's value for this
            // calculation.
            assertValue = entry.getBigDecimal("bgassertvalue");
        }
        // A change date outside the range passed in is not recorded here. The change entry's date
        // and type are used instead, or null when there is no entry.
        boolean isNotBetween = changeDate == null || changeDate.compareTo(startdate) < 0 || changeDate.compareTo(enddate) > 0;
        if (isNotBetween) {
            changeDate = entry != null ? entry.getDate("bgdate") : null;
            changeType = entry != null ? entry.getString("bgtype") : null;
        }
        // taxRatio is a percentage, so 30 deducts 30% and leaves 70%. The division by 100 always
        // ends exactly. Example: (1,200,000 − 200,000) × 0.70 = 700,000.00.
        BigDecimal taxBasis = assertValue.subtract(rentalValue).multiply(BigDecimal.ONE.subtract(taxRatio.divide(HUNDRED)))
                .setScale(2, RoundingMode.HALF_UP);
        targetObject.set(ASSERT_VALUE, assertValue);
        targetObject.set(RENTAL_VALUE, rentalValue);
        targetObject.set(TAX_RATIO, taxRatio);
        targetObject.set(TAX_BASIS, taxBasis);
        targetObject.set(CHANGE_DATE, changeDate);
        targetObject.set(CHANGE_TYPE, changeType);
        // Prorates the annual tax and rounds once, at the division. Example: 700,000.00 × 1.2% × 3
        // / 12 = 2,100.00.
        return taxBasis.multiply(taxRate).multiply(new BigDecimal(monthLength)).divide(TWELVE, 2, RoundingMode.HALF_UP);
    }

    @Override
    protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId, String tabKey) {
        Date skssqq = targetObject.getDate("skssqq");
        Date skssqz = targetObject.getDate("skssqz");
        // Here accountorg is copied under its own field name, whereas the rental engine reads a
        // type-specific field.
        for (String field : "accountorg,number,name,taxauthority".split(",")) {
            targetObject.set(field, sourceObject.get(field));
        }
        targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
        targetObject.set("ownername", TaxOrgUtil.getTaxpayer(taxorg));
        // The payment limit is read from TAX_PAY_LIMIT, passed to setSjssq with the period, and
        // then stored on the target.
        String taxpayLimit = sourceObject.getString(TAX_PAY_LIMIT);
        setSjssq(targetObject, skssqq, skssqz, taxpayLimit);
        targetObject.set(TAX_LIMIT, taxpayLimit);
        // Runs after the copies above. It depends on getCurrentPayable having already set
        // ASSERT_VALUE and TAX_RATIO on this target.
        setJmAmount(sourceObject, targetObject, skssqq, skssqz);
    }

    /**
     * 当期减免税额：按减免原值（登记规则1、2为原值×比例）计算的税额，按比例减征或按月限额
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date skssqz) {
        BigDecimal totalJmamount = BigDecimal.ZERO;
        // This is the value written by getCurrentPayable, so a change entry's value flows into the
        // relief calculation as well.
        BigDecimal assertValue = targetObject.getBigDecimal(ASSERT_VALUE);
        BigDecimal taxRate = targetObject.getBigDecimal(TAX_RATE);
        // The same remaining fraction as in the basis. Example: a ratio of 30 gives 0.70.
        BigDecimal deductRatio = BigDecimal.ONE.subtract(targetObject.getBigDecimal(TAX_RATIO).divide(HUNDRED));
        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : sourceObject.getDynamicObjectCollection("entryentity")) {
            // A relief entry whose term does not overlap the period is skipped and adds no detail
            // row.
            int minusMonths = getMinusMonths(object.getDate("start"), object.getDate("end"), skssqq, skssqz);
            if (minusMonths <= 0) {
                continue;
            }
            DynamicObject entry = entryentity.addNew();
            String registerule = object.getString("registerule");
            BigDecimal amount = object.getBigDecimal("entervalue");
            // Registration rules REGIST_ALL and REGIST_RATIO use original value × registeretio,
            // rounded half-up. Every other rule uses the entered value.
            if (REGIST_ALL.equals(registerule) || REGIST_RATIO.equals(registerule)) {
                amount = BigDecimalUtil.multiplyObject(assertValue, object.getBigDecimal("registeretio"), 2, BigDecimal.ROUND_HALF_UP);
            }
            DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
            String deductiontype = taxdeduction.getString("deductiontype");
            BigDecimal jmamount = BigDecimal.ZERO;
            // Annual tax on the relieved value, left unrounded. Example: 100,000 × 0.70 × 1.2% =
            // 840.
            BigDecimal yearTax = amount.multiply(deductRatio).multiply(taxRate);
            if (DEDUCTIONTYPE_MS.equals(deductiontype)) {
                // Full exemption prorated over the overlapping months. Example: 840 × 3 / 12 =
                // 210.00.
                jmamount = yearTax.multiply(new BigDecimal(minusMonths)).divide(TWELVE, 2, RoundingMode.HALF_UP);
            } else if (DEDUCTIONTYPE_JZ.equals(deductiontype)) {
                // Reduction with ratio taken as a fraction. Example: a ratio of 0.5 gives 105.00
                // for 3 months.
                jmamount = yearTax.multiply(object.getBigDecimal("ratio")).multiply(new BigDecimal(minusMonths)).divide(TWELVE, 2, RoundingMode.HALF_UP);
            } else if (DEDUCTIONTYPE_OTHER.equals(deductiontype)) {
                // A fixed monthly limit times the months, independent of the value. Any unmatched
                // deduction type leaves the relief at zero.
                jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths), 2);
            }
            entry.set("amount", amount);
            entry.set("jmcode", taxdeduction);
            entry.set("jmamount", jmamount);
            entry.set("start", object.get("start"));
            entry.set("end", object.get("end"));
            // Monthly relief. Example: 210.00 over 3 months gives 70.00.
            entry.set("yjmamount", BigDecimalUtil.divideObject(jmamount, minusMonths, 2));
            totalJmamount = totalJmamount.add(jmamount);
        }
        // Each term already carries 2 decimals, so the total needs no further rounding.
        targetObject.set(CURRENT_JMAMOUNT, totalJmamount);
    }
}
