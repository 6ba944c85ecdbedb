/*
 * Builds the house property tax declaration items for one organisation and declaration month. For
 * every FcsTypeEnum type, queryList takes the time points FcsUtils returns for the month. It turns
 * each point into a period start and end through PbtDeclareUtil. It adds an item when an enabled
 * source record with that time point was acquired and still held in the period. After the periodic
 * points, addEntityByYear checks the same type for a whole-year item. Both reuse the organisation
 * and enabled filters, so one type can yield several items.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.FcsUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * @Description 房产税申报项
 */
public class FcsDeclareItemListServiceImpl implements DeclareItemListService {
    /**
     * Rented property whose fcsapanage number equals this code is left out of rented-property
     * items.
     */
    private static final String SZSSWJ = "SZSSWJ";

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Long accountorgid = customParams.get("accountorgid") != null ? (Long) customParams.get("accountorgid") : null;
        QFilter q1 = new QFilter("org", "=", orgid);
        QFilter q2 = new QFilter("enable", "=", "1");
        String taxoffice = (String) customParams.get("taxoffice");
        QFilter q3 = null;
        if (taxoffice != null) {
            q3 = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        }
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        int month = DateUtils.getMonthOfDate(declaremonth);
        List<String> taxTimePoints = FcsUtils.getTaxTimePoints(month);
        DynamicObjectCollection objects = new DynamicObjectCollection();
        for (FcsTypeEnum fcsTypeEnum : FcsTypeEnum.values()) {
            for (String taxtimepoint : taxTimePoints) {
                // The period length is the time point with its before/after marker removed:
                // "halfyearbefore" becomes "halfyear" and "seasonbefore" becomes "season". It is
                // passed to getDateMap and stored on the item.
                String taxlimit = taxtimepoint.replace("before", "").replace("after", "");
                Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(declaremonth, taxlimit, taxtimepoint, 0);
                Date skssqq = dateMap.get("skssqq");
                Date skssqz = dateMap.get("skssqz");
                QFilter q4 = new QFilter("taxtimepoint", "=", taxtimepoint);
                //获取所属期止所在月的第一天
                Date compareenddate = DateUtils.getFirstDateOfMonth(skssqz);
                QFilter q5 = new QFilter(fcsTypeEnum.getAcquiredateKey(), "<", compareenddate);//房产取得日期早于所属期止所在月的第一天
                if (fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE) {
                    // Rented property uses a wider bound: anything acquired up to and including
                    // the period end counts. This condition also replaces the one above.
                    q5 = new QFilter(fcsTypeEnum.getAcquiredateKey(), "<=", skssqz).and("fcsapanage.number", "!=", SZSSWJ);//出租房产：取得日期<=所属期止，且排除编码为 SZSSWJ 的数据
                }
                // The change date marks when holding stopped: a null value, or one on or after the
                // period start, keeps the property in.
                QFilter q6 = new QFilter(fcsTypeEnum.getChangedateKey(), ">=", skssqq).or(new QFilter(fcsTypeEnum.getChangedateKey(), "is null", null));
                QFilter q7=null;
                // Half-year and season points also require one of the configured declaration-month
                // fields to equal this month. Any other time point leaves q7 null and adds no such
                // condition.
                if("halfyearbefore".equals(taxtimepoint)){
                    q7=new QFilter("firsthalfmonth","=",String.valueOf(month)).or("secondhalfmonth","=",String.valueOf(month));
                }else if("seasonbefore".equals(taxtimepoint)){
                    q7=new QFilter("firstquartermonth","=",String.valueOf(month)).or("secondquartermonth","=",String.valueOf(month)).or("thirdquartermonth","=",String.valueOf(month)).or("fourthquartermonth","=",String.valueOf(month));
                }
                boolean exists = false;
                // The account organisation field name differs per type, so it comes from the enum
                // and is only added when an account organisation was given.
                if (accountorgid != null) {
                    QFilter q8 = new QFilter(fcsTypeEnum.getAccountOrg(), "=", accountorgid);
                    exists = QueryServiceHelper.exists(fcsTypeEnum.getSourceEntity(), new QFilter[]{q1, q2, q3, q4, q5, q6,q7, q8});
                } else {
                    exists = QueryServiceHelper.exists(fcsTypeEnum.getSourceEntity(), new QFilter[]{q1, q2, q3, q4, q5, q6,q7});
                }
                if (exists) {
                    DynamicObject acObjects = new DynamicObject(dataEntityType);
                    acObjects.set("taxtype", fcsTypeEnum.getType());
                    acObjects.set("skssqq", skssqq);
                    acObjects.set("skssqz", skssqz);
                    acObjects.set("taxlimit", taxlimit);
                    objects.add(acObjects);
                }
            }
            // This runs once per type, after all of its periodic time points have been checked.
            addEntityByYear(dataEntityType, q1, q2, taxoffice, declaremonth, month, objects, fcsTypeEnum);
        }
        return objects;
    }

    /**
     * 按年申报的房产税申报项
     */
    private void addEntityByYear(EntityType dataEntityType, QFilter q1, QFilter q2, String taxoffice, Date declaremonth, int month, DynamicObjectCollection objects, FcsTypeEnum fcsTypeEnum) {
        // Only records whose time-limit field, named per type, is "year" qualify for the annual
        // item.
        QFilter q3 = new QFilter(fcsTypeEnum.getTaxtimelimitKey(), "=", "year");
        // The argument is only the initial capacity; the list starts empty and is filled by the
        // loop.
        List<String> months = new ArrayList<String>(month);
        // Collects the last month-many months of the year: month 3 gives "10","11","12", month 1
        // gives only "12", and month 12 gives "1" to "12".
        for (int i = 13 - month; i <= 12; i++) {
            months.add(String.valueOf(i));
        }
        QFilter q4 = new QFilter("endmonth", "in", months);
        //获取当前年的第一天
        Date skssqq = DateUtils.getFirstDateOfYear(declaremonth);
        //获取当前年的最后1天
        Date skssqz = DateUtils.getLastDateOfYear(declaremonth);
        //获取所属期止所在月的第一天
        Date compareenddate = DateUtils.getFirstDateOfMonth(skssqz);
        // The same acquisition rule as the periodic items, applied to the year: an end of 31
        // December gives 1 December, so property acquired in December is excluded.
        QFilter q5 = new QFilter(fcsTypeEnum.getAcquiredateKey(), "<", compareenddate);//房产取得日期早于所属期止所在月的第一天
        QFilter q6 = new QFilter(fcsTypeEnum.getChangedateKey(), ">=", skssqq).or(new QFilter(fcsTypeEnum.getChangedateKey(), "is null", null));
        QFilter q7 = null;
        // A blank tax office is skipped here, unlike queryList, which only checks for null.
        if (StringUtil.isNotBlank(taxoffice)) {
            q7 = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        }
        boolean exists = QueryServiceHelper.exists(fcsTypeEnum.getSourceEntity(), new QFilter[]{q1, q2, q3, q4, q5, q6, q7});
        if (exists) {
            DynamicObject acObjects = new DynamicObject(dataEntityType);
            acObjects.set("taxtype", fcsTypeEnum.getType());
            acObjects.set("skssqq", skssqq);
            acObjects.set("skssqz", skssqz);
            acObjects.set("taxlimit", "year");
            objects.add(acObjects);
        }
    }
}
