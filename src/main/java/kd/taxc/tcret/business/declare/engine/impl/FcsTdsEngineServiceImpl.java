/*
 * Builds land-use tax declaration rows for one organisation and period, then saves them. runEngine
 * loads the source records for this tax type and turns each into target rows through the inherited
 * initialObj. For each source record, getCurrentPayable and setOtherValue fill in the target.
 * addXgm then appends relief rows, and everything is saved in one call. setJmAmount reads the
 * occupied area and tax standard that getCurrentPayable stores on the target, so it relies on that
 * value having been written to the same target object first.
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
 * 土地使用税申报引擎
 */
public class FcsTdsEngineServiceImpl extends AbstractEngine implements EngineService {

	/**
	 * Passed to queryData, initialObj and addXgm so the shared engine logic works on this tax
	 * type's entities and keys.
	 */
	public static final FcsTypeEnum TYPE = FcsTypeEnum.TDS;

	/**
	 * Maps each relief-policy key to the id of its deduction-nature record; it is filled once in
	 * the static block and handed whole to addXgm.
	 */
	private static final Map<String, Long> itemMap = new HashMap<>();
    static {
		// 减免政策对应的减免性质
		itemMap.put("xgmnsr", 789806569586996224L);
		itemMap.put("gtgsh", 1381170168150931456L);
		itemMap.put("xxwlqy", 1381170168150932480L);
    }

	@Override
	public ApiResult runEngine(EngineModel model) {
		DynamicObject[] sourceObjects = queryData(model, TYPE);
		List<DynamicObject> dynamicObjects = new ArrayList<>();
		String orgid = model.getOrgId();
		// The tax organisation is looked up once and reused for every source record in the loop.
		DynamicObject taxorg = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgId(Long.parseLong(orgid)).getData();
		for (DynamicObject sourceObject : sourceObjects) {
			List<DynamicObject> object = initialObj(taxorg, sourceObject, TYPE, model);
			// initialObj may return null for a source record; such records add no rows.
			if (null != object) {
				dynamicObjects.addAll(object);
			}
		}
		// 按减免政策追加小规模减免数据
		addXgm(model, dynamicObjects, TYPE, itemMap);
		// Saving only after addXgm has had the list means anything it appends is saved in the same
		// call as the regular rows.
		SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
		return ApiResult.success(dynamicObjects);
	}

    @Override
    protected BigDecimal getCurrentPayable(BigDecimal taxRate, Date startdate, Date enddate, DynamicObject sourceObject, DynamicObject targetObject, DynamicObject entry ,String tabKey) {
        //占用土地月份
        int monthLength = (DateUtils.getMonthDiff(enddate, startdate)) + 1;
        BigDecimal landArea = sourceObject.getBigDecimal("landarea");
        BigDecimal taxStandard = sourceObject.getBigDecimal("taxstandard");
        String landlevel = sourceObject.getString("level");
        Date changeDate = sourceObject.getDate(FcsTypeEnum.TDS.getChangedateKey());
        String changeType = sourceObject.getString("changetype");

        //存在变更，取变更的信息给变更字段赋值
        if (entry != null) {
            //变更后占用土地面积
            landArea = entry.getBigDecimal("bglandarea");
            //变更后单价
            taxStandard = entry.getBigDecimal("bgtaxstandard");
            //变更后土地级别
            landlevel = entry.getString("bglevel");
        }

        //变更时间为空、或小于开始日期、或大于结束日期时，取变更记录的变更信息，无变更记录则清空
        boolean isNotBetween = changeDate == null || changeDate.compareTo(startdate) < 0 || changeDate.compareTo(enddate) > 0;
        // A change date that falls inside the period is kept from the source. Otherwise the
        // change-record entry supplies the date and type, and with no entry both are cleared, so a
        // stale change never shows on the declaration.
        if (isNotBetween) {
            if (entry != null) {
                changeDate = entry.getDate("bgdate");
                changeType = entry.getString("bgtype");
            } else {
                changeDate = null;
                changeType = null;
            }
        }
        targetObject.set("occupylandarea", landArea);
        // Tax basis is the area prorated by months, rounded to 2 places: 1000 square metres over 6
        // months gives 1000*6/12 = 500.00.
        BigDecimal taxBasis=BigDecimalUtil.divideObject(landArea.multiply(new BigDecimal(monthLength)), 12,2);
        targetObject.set("taxbasis",taxBasis);
        targetObject.set("taxstandard", taxStandard);
        targetObject.set("landlevel", landlevel);
        targetObject.set("changedate", changeDate);
        targetObject.set("changetype", changeType);
        // Payable is area times standard times months over 12: 1000 square metres at 2 per unit
        // for 6 months gives 1000*2*6/12 = 1000.00.
        return BigDecimalUtil.divideObject(landArea.multiply(taxStandard).multiply(new BigDecimal(monthLength)),12,2);
    }

    @Override
    protected void setOtherValue(DynamicObject taxorg, DynamicObject sourceObject, DynamicObject targetObject, Long orgId,String tabKey) {
        Date skssqq = targetObject.getDate("skssqq");
        Date skssqz = targetObject.getDate("skssqz");

        int monthDiff = DateUtils.getMonthDiff(skssqz, skssqq);

        // 复制公共的属性value
        String fields = "accountorg,tdsapanage,taxpayertype,number,name,fixassertnumber," +
            "fixassertunitcode,parcelcode,landnature,landobtainway,landpurpose,taxauthority,detailaddr,obtaintime,price";
        // Each listed field is copied under the same name from source to target.
        for (String field : fields.split(",")) {
            targetObject.set(field, sourceObject.get(field));
        }
        //纳税人识别号
        targetObject.set("unifiedsocialcode", TaxOrgUtil.getUnifiedsocialcode(taxorg));
        //纳税人名称
        targetObject.set("ownername", TaxOrgUtil.getTaxpayer(taxorg));
        String taxpayLimit = sourceObject.getString("taxtimelimit");
        // 设置实际税款所属期
        setSjssq(targetObject,skssqq,skssqz,taxpayLimit);
        targetObject.set("taxlimit", taxpayLimit);
        // 当期减免税额
        setJmAmount(sourceObject, targetObject, skssqq, skssqz, monthDiff);
    }

    /**
     * 设置当期减免税额
     */
    private void setJmAmount(DynamicObject sourceObject, DynamicObject targetObject, Date skssqq, Date
            skssqz, int monthDiff) {
        // Stays zero when no relief row overlaps the period, so currentjmamount is then 0.
        BigDecimal totalJmamount = BigDecimal.ZERO;
        // 占用面积
        BigDecimal originalAmount = targetObject.getBigDecimal("occupylandarea");

        DynamicObjectCollection entryentity = targetObject.getDynamicObjectCollection("entryentity");
        DynamicObjectCollection sourceEntity = sourceObject.getDynamicObjectCollection("entryentity");
        for (DynamicObject object : sourceEntity) {
            Date start = object.getDate("start");
            Date end = object.getDate("end");
            // 两个年月交集的月份数
            int minusMonths = getMinusMonths(start, end, skssqq, skssqz);
            // 仅当减免起始间与所属期间有交集月份的才赋值行（交集取月）
            if (minusMonths > 0) {
                DynamicObject entry = entryentity.addNew();
                String registerule = object.getString("registerule");
                BigDecimal amount = object.getBigDecimal("entervalue");
                // For rules 1 and 2 the entered value is replaced by a share of the occupied area:
                // 1000 square metres at ratio 0.3 gives 300.00.
                if ("1".equals(registerule) || "2".equals(registerule)) {
                    BigDecimal registeretio = object.getBigDecimal("registeretio");
                    // 登记规则为1或2时录入值为占比，登记面积按占用面积计算
                    amount = BigDecimalUtil.multiplyObject(originalAmount,registeretio,2,BigDecimal.ROUND_HALF_UP);
                }
                entry.set("amount", amount);
                // 减免性质代码
                DynamicObject taxdeduction = object.getDynamicObject("taxdeduction");
                entry.set("jmcode", taxdeduction);
                BigDecimal jmamount = BigDecimal.ZERO;
                String deductiontype = taxdeduction.getString("deductiontype");
                BigDecimal taxstandard = targetObject.getBigDecimal("taxstandard");
                // 按减免面积计算
                if ("1".equals(deductiontype)) {
                    jmamount = amount.multiply(taxstandard).multiply(new BigDecimal(minusMonths)).divide(new
                            BigDecimal(12),2,RoundingMode.HALF_UP);
                } else if ("2".equals(deductiontype)) {
                    // 按比例减征
                    jmamount = amount.multiply(object.getBigDecimal("ratio")).multiply(taxstandard).multiply(new
                            BigDecimal(minusMonths)).divide(new BigDecimal(12), 2,RoundingMode.HALF_UP);
                } else if ("6".equals(deductiontype)) {
                    // 按月减免限额
                    jmamount = BigDecimalUtil.multiplyObject(object.getBigDecimal("monthlimit"), new BigDecimal(minusMonths),2);
                }
                entry.set("jmamount", jmamount);

                totalJmamount=BigDecimalUtil.addObject(totalJmamount,jmamount);

                entry.set("start", object.get("start"));
                entry.set("end", object.get("end"));
                //月减免金额=当期减免税额/减免月份数
                BigDecimal yjmamount=BigDecimalUtil.divideObject(jmamount,minusMonths,2);
                // The monthly relief is the row's relief over its overlap months, rounded to 2
                // places: 200.00 over 4 months gives 50.00.
                entry.set("yjmamount",yjmamount);

            }

        }

        // The sum of every added row's relief becomes the period's total relief.
        targetObject.set("currentjmamount", totalJmamount);
    }
}
