/*
 * Copies resource-tax summary records into the declaration's edit entity and adds relief rows for
 * them. runEngine selects summary records by period, organisation, tax office and declaration id,
 * leaving out relief rows. It loads them in full and copies each one with the declaration id set.
 * Before the new relief rows are saved, it deletes the declaration's old ones. It then replaces
 * any existing copies by deleting those ids and saving again. addXgm builds one relief row per
 * loaded record, and only when a relief policy is given.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.engine.EngineService;

/**
 * 
* @description  资源税申报引擎类：将汇总数据复制到申报实体，并按减免政策追加减免行
 */
public class ZysAqEngineServiceImpl implements EngineService {
	/**
	 * An instance map filled in the constructor; runEngine takes only the one id matching the
	 * request's reliefPolicy from it.
	 */
	private final Map<String, Long> itemMap = new HashMap<>();

	
    public ZysAqEngineServiceImpl() { 
    	//减免政策对应的减免性质
        itemMap.put("xgmnsr",789806546954531840L);//小规模纳税人
        itemMap.put("gtgsh",1381170168142543872L);//个体工商户
        itemMap.put("xxwlqy",1381170168142542849L);//小微企业
    }

	@Override
	public ApiResult runEngine(EngineModel model) {
		Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
		Date skssqq = DateUtils.stringToDate(model.getStartDate());
		Date skssqz = DateUtils.stringToDate(model.getEndDate());
		// By default only records whose tax period exactly matches the requested start and end are
		// selected.
		QFilter q2 = new QFilter("skssqq", "=", skssqq)
				.and("skssqz", "=", skssqz);
		String taxtype = (String) model.getCustom().get("taxtype"); // 引擎类型
		Date declaremonth = (Date)model.getValue("declaremonth"); // 申报月份
		// 类型为 zysac 时，选取税款所属期止不晚于申报月份的所有数据
		if ("zysac".equals(taxtype)) {  
			// For zysac this replaces the period filter entirely, so every record ending on or
			// before the declare month qualifies.
			q2 = new QFilter("skssqz", "<=", declaremonth);
		}
		QFilter q3 = new QFilter("org", "=", Long.valueOf(model.getOrgId()));
		// Takes records not yet tied to any declaration (sbbid 0) as well as those already tied to
		// this one.
		QFilter q4 = new QFilter("sbbid", "=", 0L).or("sbbid","=",sbbid);
        Long taxofficeid = Long.valueOf(model.getCustom().get("taxoffice").toString());
        QFilter q5 = new QFilter("taxoffice", "=", taxofficeid);
        // Records flagged isxgm "1" are relief rows, so excluding them stops relief being copied
        // and counted again.
        QFilter q6 = new QFilter("isxgm", "=", "0");
				
		DynamicObjectCollection objects = QueryServiceHelper.query("tcret_zys_collect", "id", new QFilter[]{q2, q3, q4, q5, q6});
		
		// The query returns only ids; the full load brings reference fields and entry rows, which
		// the copy and addXgm both read.
		DynamicObject[] load = BusinessDataServiceHelper.load(objects.stream()
                .map(item -> item.getLong("id"))
                .toArray(Long[]::new),
                EntityMetadataCache.getDataEntityType("tcret_zys_collect"));
		
		List<DynamicObject> objectList = new ArrayList<>(load.length);
		String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT,"tcret_zys_collect");
		for (DynamicObject object : load) {
			DynamicObject target = BusinessDataServiceHelper.newDynamicObject(entityName);
			BeanCopyUtils.copyDynamicObject(object, target);
			// Every copy is tied to this declaration id, which the relief-row delete and later
			// runs filter on.
			target.set("sbbid", sbbid);
			objectList.add(target);
		}
				
		// Relief rows of an earlier run for this declaration are deleted before new ones are added.
		DeleteServiceHelper.delete(entityName, new QFilter[]{new QFilter("sbbid", "=", sbbid), new QFilter("isxgm", "=", "1")});
		// Relief is built from the loaded source records, not the copies. A reliefPolicy key
		// missing from the map gives deduction id 0.
		addXgm(model, Arrays.asList(load), entityName,itemMap.getOrDefault(model.getCustom().get(
                "reliefPolicy"),0L));
		
		QFilter filter = new QFilter("id", "in",objectList.stream().map(o->o.getLong("id")).collect(Collectors.toList()));
		
		// Rows in the edit entity carrying the copies' ids are deleted before saving, so the save
		// writes the copies afresh.
		DeleteServiceHelper.delete(entityName,new QFilter[]{filter});
		
		SaveServiceHelper.save(objectList.toArray(new DynamicObject[0]));
		
		return ApiResult.success("success");
	}
	
	/**
	 * 
	 * 存在减免政策时，为每条数据增加减免行，减免税额为（应纳税额-减免税额）的50%
	 * @param model
	 * @param objectList
	 * @param entityName
	 * @param deductioncode
	 */
	private void addXgm(EngineModel model, List<DynamicObject> objectList, String entityName,
            Long deductioncode) {
        // The declaration id is read from the custom map again, as in runEngine, and stamped on
        // every relief row.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        List<DynamicObject> xgmList = new ArrayList<>();
        for (DynamicObject object : objectList) {
            String reliefPolicyType = (String) model.getCustom().get("reliefPolicy");
            // A blank policy adds no row for any record, and the save below then receives an empty
            // array.
            if (StringUtil.isNotBlank(reliefPolicyType)) {
                DynamicObject xgmObject = BusinessDataServiceHelper.newDynamicObject(entityName);
                xgmObject.set("org", object.get("org.id"));
                xgmObject.set("taxoffice", object.get("taxoffice.id"));
                xgmObject.set("taxsource", object.get("taxsource.id"));
                xgmObject.set("skssqq", object.get("skssqq"));
                xgmObject.set("skssqz", object.get("skssqz"));
                // Marking the row isxgm "1" lets runEngine's filters skip it when selecting
                // records and remove it on the next run.
                xgmObject.set("isxgm", "1");
                xgmObject.set("sbbid", sbbid);
                DynamicObjectCollection xgmentryentity = xgmObject.getDynamicObjectCollection("entryentity");
                DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryentity) {
                    DynamicObject xgmentry = xgmentryentity.addNew();
                    xgmentry.set("taxitem", entry.get("taxitem.id"));
                    xgmentry.set("taxsubitem", entry.get("taxsubitem"));
                    xgmentry.set("levy", entry.get("levy"));
                    xgmentry.set("taxrate", entry.get("taxrate"));
                    BigDecimal ynse = entry.getBigDecimal("ynse");
                    BigDecimal jmse = entry.getBigDecimal("jmse");
                    // Relief is half of payable minus existing relief, to 4 places: payable 100
                    // with relief 20 gives (100-20)*0.5 = 40.0000.
                    xgmentry.set("jmse",
                            BigDecimalUtil.multiplyObject(ynse.subtract(jmse), new BigDecimal("0.5"),
                                    4, BigDecimal.ROUND_HALF_UP));
                    xgmentry.set("taxdeduction", deductioncode);
                }
                xgmList.add(xgmObject);
            }
        }
        SaveServiceHelper.save(xgmList.toArray(new DynamicObject[0]));
    }

}
