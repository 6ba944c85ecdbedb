/*
 * Static query helpers over the registration, rule, tax-item-region and tax-deduction entities,
 * returning plain query collections rather than full objects. findFitTaxitemIds loads tax-item
 * records whose validity covers a period and resolves each region's path name through the
 * admin-division service. It then keeps the entry ids of records whose first path element matches
 * that of the tax office's region. isEffectiveDate checks a certificate's start and end against a
 * period.
 */
package kd.taxc.tcret.business.zys;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bd.admindivision.AdminDivisionDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class ZysService {

    // 根据税务机关查询启用的登记记录，按修改时间倒序
    public static DynamicObjectCollection queryZysRegisterByTaxoffice(Long taxofficeId) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("enable", QCP.equals, "1"));
        list.add(new QFilter("taxoffice", QCP.equals, taxofficeId));
        // Only ids are returned, newest modification first.
        DynamicObjectCollection query = QueryServiceHelper.query("tcret_zys_register", "id", list.toArray(new QFilter[0]), "modifytime desc");
        return query;
    }

    // 查询所有启用的登记记录
    public static DynamicObjectCollection queryZysRegisterEnable() {
        QFilter qFilter = new QFilter("enable", QCP.equals, "1");
        DynamicObjectCollection query = QueryServiceHelper.query("tcret_zys_register", "id,org,org.number,taxoffice,taxoffice.number,number", new QFilter[]{qFilter});
        return query;
    }

    // 查询税种编码为005的减免税审核备案项目
    public static DynamicObjectCollection queryTaxdeduction() {
        QFilter qFilter = new QFilter("taxcategory.number", QCP.equals, "005");
        DynamicObjectCollection query = QueryServiceHelper.query("tpo_taxdeduction", "id,number,startdate,enddate", new QFilter[]{qFilter});
        return query;
    }

    // 查询规则
    public static DynamicObjectCollection queryRule(Long orgId, Long taxsourceId, List<Long> taxitemIds) {
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("org", QCP.equals, orgId));
        list.add(new QFilter("taxsource", QCP.equals, taxsourceId));
        // An in filter with a single value behaves as equality.
        list.add(new QFilter("enable", QCP.in, "1"));
        // A null or empty item list drops the item condition, returning rules for every item of
        // the org and tax source.
        if(CollectionUtils.isNotEmpty(taxitemIds)){
            list.add(new QFilter("taxitem", QCP.in, taxitemIds));
        }
        DynamicObjectCollection query = QueryServiceHelper.query("tcret_zys_rule", "id,name,taxitem,taxsubitem,taxdeduction,taxdeduction.startdate,taxdeduction.enddate", list.toArray(new QFilter[0]));
        return query;
    }

    // 查询所有启用的税目与地区的对应关系
    public static DynamicObjectCollection queryZysTaxitem() {
        DynamicObjectCollection objectCollection = QueryServiceHelper.query("tpo_zys_taxitem", "id,admindivision", new QFilter[]{new QFilter("enable", QCP.equals, "1")});
        return objectCollection;
    }

    //判断证明书的开始、结束日期是否位于税款所属期内
    public static boolean isEffectiveDate(Date certificateStartdate, Date certificateEnddate,  Date startdate, Date enddate) {
        // The working copies leave the caller's Date objects untouched; enddate may be null.
        startdate = new Date(startdate.getTime());
        enddate = null != enddate ? new Date(enddate.getTime()) : null;

        // A certificate without an end date is judged on its start alone. The start must equal the
        // period start or pass DateUtils.isEffectiveDate for the period.
        if (null == certificateEnddate){
            return startdate.equals(certificateStartdate) || DateUtils.isEffectiveDate(certificateStartdate, startdate, enddate);
        }
        // Otherwise both ends must pass: the start as above, and the end must equal the period end
        // or fall within the period per DateUtils.isEffectiveDate.
        return (startdate.equals(certificateStartdate) || DateUtils.isEffectiveDate(certificateStartdate, startdate, enddate))
                && (certificateEnddate.equals(enddate) || DateUtils.isEffectiveDate(certificateEnddate, startdate, enddate));
    }

    // 根据所属期查询启用的税目与地区的对应关系
    public static DynamicObjectCollection queryZysTaxitem(Date startdate, Date enddate) {
        List<QFilter> list = new ArrayList<>();
        // Together these filters keep records valid across the whole period. A record must start
        // on or before the period start and end on or after the period end, or have no end date.
        list.add(new QFilter("startdate", QCP.less_equals, startdate));
        list.add(new QFilter("enddate", QCP.large_equals, enddate).or(new QFilter("enddate", QCP.equals, null)));
        list.add(new QFilter("enable", QCP.in, "1"));
        // Selecting entryentity.id yields one row per entry, repeating the header id and region on
        // each row.
        return QueryServiceHelper.query("tpo_zys_taxitem", "id,admindivision,entryentity.id", list.toArray(new QFilter[0]));
    }

    //查询所属期和税务机构符合要求的的地区
    public static List<Long> findFitTaxitemIds(Date startdate, Date enddate, Long taxofficeAdmindivisionId) {
        //查询所有所属期符合的地区
        DynamicObjectCollection zysTaxitem = queryZysTaxitem(startdate, enddate);
        List<Long> admindivisionIds = zysTaxitem.stream().map(o -> o.getLong("admindivision")).collect(Collectors.toList());
        //将税务机关的地区放入，并获取所有地区的地区名称
        admindivisionIds.add(taxofficeAdmindivisionId);
        Map<Long, String> provinceMap = dealprovinceMap(admindivisionIds);
        //获取税务机关的省
        String dataProvince = provinceMap.get(taxofficeAdmindivisionId);

        //获取所有省相等的地区
        List<Long> list = new ArrayList<Long>();
        provinceMap.forEach((key, value) -> {
            if(key!=null && value!=null && value.equals(dataProvince)) {
                list.add(key);
            }
        });

        //返回与税务机关同省的所有地区的税目分录id
        List<Long> ids = zysTaxitem.stream().filter(a -> list.contains(a.getLong("admindivision")))
                .map(a -> a.getLong("entryentity.id")).collect(Collectors.toList());
        return ids;
    }

    //获取地区id 和地区名称
    public static Map<Long, String> dealprovinceMap(List<Long> admindivisionIds) {
        Map<Long, List<String>> locationMap = new HashMap<>();
        Map<Long, String> provinceMap = new HashMap<>();
        // A failed call or empty data leaves the map empty.
        TaxResult<Map> taxResult = AdminDivisionDataServiceHelper.getPathNameByIds(admindivisionIds);

        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            locationMap = taxResult.getData();
            locationMap.forEach((key,value)-> {
                // Each region maps to the first element of its path names, and a null path maps to
                // an empty string.
                provinceMap.put(key,value!=null?value.get(0):"");
            });
        }
        return provinceMap;
    }

}
