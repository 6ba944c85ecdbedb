/*
 * Turns the declaration items of the injected item service into taxable-list rows. For each
 * organization that PbtDeclareUtil reports as passing the license check, it looks up the
 * organization's tax office and calls the item service with orgid, taxoffice and the formatted
 * declaration date. It then maps every returned item to a row that carries the organization, tax
 * office, base tax category, period and month. Rows build up in one list, ordered by organization
 * and then by item.
 */
package kd.taxc.tcret.business.declare.declaretaxable.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 应申报清单：许可校验通过的组织，按其主管税务机关取申报月份的申报项
 */
public class DeclareTaxableListServiceImpl implements DeclareTaxableListService {

    private final DeclareItemListService declareItemListService;

    /**
     * The item service decides which taxes appear. This class only shapes the item service's
     * output into rows.
     */
    public DeclareTaxableListServiceImpl(DeclareItemListService declareItemListService) {
        this.declareItemListService = declareItemListService;
    }

    @Override
    public List<Map<String, Object>> queryDeclareTaxableList(Map<Long, Boolean> licenseMap, Date declareDate) {
        List<Map<String, Object>> taxableList = new ArrayList<>();
        for (Long orgId : PbtDeclareUtil.getLicenseCheckSuccessOrgList(licenseMap)) {
            String taxoffice = PbtDeclareUtil.queryTaxOffice(String.valueOf(orgId));
            Map<String, Object> customParams = new HashMap<>();
            // Every parameter is passed as a string, which the item services parse back through
            // String.valueOf and Long.parseLong.
            customParams.put("orgid", String.valueOf(orgId));
            customParams.put("taxoffice", taxoffice);
            customParams.put("declaremonth", DateUtils.format(declareDate));
            for (DynamicObject item : declareItemListService.queryList(customParams)) {
                String taxtype = item.getString("taxtype");
                // 按次申报的印花税以申报日期为所属期起止，与申报记录的合并口径一致
                boolean yhsac = "yhsac".equals(taxtype);
                Map<String, Object> taxable = new HashMap<>();
                taxable.put("org", orgId);
                // Long.valueOf throws NumberFormatException when the organization has no tax
                // office, and that ends the whole list.
                taxable.put("taxauthority", Long.valueOf(taxoffice));
                taxable.put("taxcatetory", TcretTaxTypeEnum.getBaseTaxIdByTaxtype(taxtype));
                taxable.put("skssqq", yhsac ? declareDate : item.getDate("skssqq"));
                taxable.put("skssqz", yhsac ? declareDate : item.getDate("skssqz"));
                // month holds the declaration date exactly as given, not the first day of its
                // month.
                taxable.put("month", declareDate);
                taxableList.add(taxable);
            }
        }
        return taxableList;
    }
}
