/*
 * Builds the vehicle and vessel tax declaration items for one organisation and declaration month.
 * It runs two existence checks, one against the car fund info entity and one against the ship fund
 * info entity. Both checks share the enabled, not-withheld, tax authority, close date and account
 * organisation filters. Each check that finds a matching record adds one annual item covering the
 * whole year of the declaration month, so the result holds zero, one or two items.
 */
package kd.taxc.tcret.business.declare.declareitem.service.impl;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;

/**
 * @Description 车船税申报项
 */
public class CcsDeclareItemListServiceImpl implements DeclareItemListService {

    @Override
    public DynamicObjectCollection queryList(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        Date declaremonth = DateUtils.stringToDate((String) customParams.get("declaremonth"));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter sfdkdjFilter = new QFilter("withheld", "=", "0");//是否代扣代缴 如果是代扣代缴，不应生成报表项，即车船税不能申报
        // orgid must arrive as a numeric String: a different type fails the cast, and null or
        // non-digits make parseLong throw.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        QFilter orgFilter = new QFilter("org", "=", orgid);
        String taxoffice = (String) customParams.get("taxoffice");
        QFilter swjgFilter = null;
        if (taxoffice != null) {
            swjgFilter = new QFilter("taxauthority", "=", Long.valueOf(taxoffice));
        }
        // Unlike orgid, the account organisation is expected as a Long object; it is only filtered
        // on when present.
        Long accountorgid = customParams.get("accountorgid") != null ? (Long) customParams.get("accountorgid") : null;
        QFilter accountorgFilter = null;
        if (accountorgid != null) {
            accountorgFilter = new QFilter("accountorg", "=", accountorgid);
        }

        /**********征管车船*************/
        int month = DateUtils.getMonthOfDate(declaremonth);
        // The month is compared as text with no zero padding, so a record's sbqx must hold the
        // same unpadded month number to match.
        QFilter sbqxQfilter = new QFilter("sbqx", "=", String.valueOf(month));
        Date lastDateOfYear = DateUtils.getLastDateOfYear(declaremonth);
        QFilter zcrqFilter = new QFilter("vehicleregdate", "<=", lastDateOfYear);//车辆登记日期
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(declaremonth);
        // A record closed partway through the year still counts, because only a close date before
        // the year's first day excludes it; an open record has a null close date.
        QFilter zzrqFilter = new QFilter("closedate", "is null", null)
                .or(new QFilter("closedate", ">=", firstDateOfYear));//终止日期为空，或不早于所属期始
        // swjgFilter and accountorgFilter are left null when their parameters are absent, so no
        // condition on those fields is built for them.
        boolean carExists = QueryServiceHelper.exists("tdm_car_tax_fund_info", new QFilter[]{enableFilter, sfdkdjFilter, orgFilter, swjgFilter, sbqxQfilter, zcrqFilter, zzrqFilter, accountorgFilter});
        if (carExists) {
            // Vehicle items always span the full year, from its first to its last day, with
            // taxlimit "year".
            DynamicObject aqobject = new DynamicObject(dataEntityType);
            aqobject.set("taxtype", "ccscl");
            aqobject.set("skssqq", firstDateOfYear);
            aqobject.set("skssqz", lastDateOfYear);
            aqobject.set("taxlimit", "year");
            collection.add(aqobject);
        }

        /**********征管船舶*************/
        QFilter orgfieldFilter = new QFilter("orgfield", "=", orgid);
        QFilter qdsyqFilter = new QFilter("ownershipdate", "<=", lastDateOfYear);
        QFilter sbyfQfilter = new QFilter("sbyf", "=", String.valueOf(month));
        boolean boatExists = QueryServiceHelper.exists("tdm_ship_tax_fund_info", new QFilter[]{enableFilter, sfdkdjFilter, orgfieldFilter, swjgFilter, sbyfQfilter, qdsyqFilter,zzrqFilter,accountorgFilter});
        if (boatExists) {
            DynamicObject aqobject = new DynamicObject(dataEntityType);
            aqobject.set("taxtype", "ccscb");
            aqobject.set("skssqq", firstDateOfYear);
            aqobject.set("skssqz", lastDateOfYear);
            aqobject.set("taxlimit", "year");
            collection.add(aqobject);
        }
        return collection;
    }


}
