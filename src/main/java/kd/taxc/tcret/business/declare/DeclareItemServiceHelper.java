/*
 * Builds the declaration item list and the monthly taxable list by asking each registered tax-type
 * provider for its rows. queryList concatenates each provider's item rows, with a shortcut that
 * uses only the Yhs provider. queryDeclareTaxableList collects each provider's taxable rows, then
 * loads the month's declare-main entries and their report records. It merges them on an
 * org/authority/tax/period key, so an existing declaration overwrites a default row or adds a new
 * one. The static providerList is filled once at class load and shared by both entry points.
 */
package kd.taxc.tcret.business.declare;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleFetchConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.DeclareCateGory;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.declare.declareitem.service.DeclareItemListService;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.provider.ServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.CcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.FcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.HbsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.QsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsQsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsYjServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.YhsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.ZysServiceProvider;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;

/**
 * 申报事项Helper
 */
public class DeclareItemServiceHelper {

    /**
     * 服务提供者列表
     */
    private static List<ServiceProvider> providerList = new ArrayList<ServiceProvider>(10);

    /**
     * 在这里注册服务提供者
     */
    static {
        // Registration order is the order in which queryList appends each provider's rows. A tax
        // type with no provider here appears in neither list.
        providerList.add(new YhsServiceProvider());
        providerList.add(new HbsServiceProvider());
        providerList.add(new FcsServiceProvider());
        providerList.add(new CcsServiceProvider());
        // 契税
        providerList.add(new QsServiceProvider());
        // 土地增值税
        providerList.add(new TdzzsServiceProvider());
        // 土地增值税预缴
        providerList.add(new TdzzsYjServiceProvider());
        // 土地增值税清算
        providerList.add(new TdzzsQsServiceProvider());
        // 资源税
        providerList.add(new ZysServiceProvider());
    }

    /**
     * 申报事项
     */
    public static DynamicObjectCollection queryList(Map<String, Object> customParams) {
        // Rows from every provider go into one collection typed by the tcret_pbt_items metadata,
        // created with a null parent.
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("tcret_pbt_items");
        DynamicObjectCollection resultCollection = new DynamicObjectCollection(dataEntityType, null);
        String zerodeclare = (String) customParams.get("zerodeclare");
        String haslicense = (String) customParams.get("haslicense");
        // Both flags are matched as exact strings. A missing key gives null and fails the test, so
        // for example zerodeclare "true" with no haslicense still queries every provider.
        if ("true".equals(zerodeclare) && "false".equals(haslicense)) {
            // 零申报且没有许可时 只查询印花税
            DeclareItemListService service = new YhsServiceProvider().createDeclareItemListService();
            resultCollection.addAll(service.queryList(customParams));
        } else {
            // Every provider gets the same customParams map. Rows are appended in registration
            // order with no de-duplication.
            for (ServiceProvider serviceProvider : providerList) {
                DeclareItemListService service = serviceProvider.createDeclareItemListService();
                resultCollection.addAll(service.queryList(customParams));
            }
        }
        return resultCollection;

    }

    /**
     * 应申报清单
     */
    public static List<Map<String, Object>> queryDeclareTaxableList(List<Long> orgList, Date declareDate) {
        List<Map<String, Object>> taxableListDtos = new ArrayList<>();

        // Checks licences for all orgs in one batch call for the "tcret" app.
        TaxResult<Map<Long, Boolean>> result = TaxcLicenseCheckDataServiceHelper.checkBatch(orgList, "tcret");
        // A null result becomes an empty map, so providers receive a map rather than null.
        Map<Long, Boolean> licenseMap = result == null ? new HashMap<>() : result.getData();

        // Each provider gets the licence map and the declare date, and its rows are added to one
        // flat list before merging.
        for (ServiceProvider serviceProvider : providerList) {
            DeclareTaxableListService service = serviceProvider.createDeclareTaxableListService();
            taxableListDtos.addAll(service.queryDeclareTaxableList(licenseMap, declareDate));
        }

        // 查询当月的申报主附税记录，与应申报清单合并
        Date startDate = DateUtils.getFirstDateOfMonth(declareDate);
        // The window is the whole calendar month of declareDate. getDayFirst and getDayLast widen
        // it to the start and end of the boundary days, so for a date on the 15th it runs from the
        // 1st at day start to the last day at day end.
        Date endDate = DateUtils.getLastDateOfMonth(declareDate);

        // 构造查询条件
        QFilter filter1 = new QFilter("org", "in", orgList);
        QFilter filter2 = new QFilter("declaredate", ">=", DateUtils.getDayFirst(startDate));
        filter2 = filter2.and(new QFilter("declaredate", "<=", DateUtils.getDayLast(endDate)));
        filter1.and(new QFilter("entryentity.taxtype", "not like", "zys%"));
        // 申报主附税
        DynamicObjectCollection declareEntryList = QueryServiceHelper.query("tcret_declare_main",
                "org,taxauthority,sbbid,entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz", new QFilter[]{filter1, filter2});
        // Entry rows use the same key as taxable rows; see getDynamicObjectKeyFunction. When two
        // rows share a key the later one wins, so one entry remains per org, authority, tax and
        // period.
        Map<String, DynamicObject> declareEntryMap = declareEntryList.stream().collect(Collectors.toMap(getDynamicObjectKeyFunction(), Function.identity(), (oldValue, newValue) -> newValue));

        // 查询申报表的申报状态和缴款状态
        List<Long> sbbid = declareEntryList.stream().map(d -> d.getLong("sbbid")).collect(Collectors.toList());
        // Loads the declare and pay status of each referenced report so populateDto can look it up
        // by id.
        DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "id,billno,type,declarestatus,paystatus", new QFilter[]{new QFilter("id", "in", sbbid)});
        Map<Long, DynamicObject> nsrxxMap = collection.stream().collect(Collectors.toMap(d -> d.getLong("id"), d -> d));

        // After the merge, the tax system and area group are set again on every row. Rows built
        // only from a declare entry get no such values in populateDto.
        List<Map<String, Object>> maps = combineCollection(declareDate, taxableListDtos, declareEntryMap, nsrxxMap);
        maps.forEach(map -> {
            map.put("taxationsys", RuleFetchConstant.DEFALUT_TAXSYSTEM);
            map.put("taxareagroup", RuleFetchConstant.DEFALUT_TAXAREAGROUP);
        });
        return  maps;
    }

    /**
     * 组装填报所需要的数据
     */
    private static List<Map<String, Object>> combineCollection(Date declareDate, List<Map<String, Object>> taxableListDtos,
                                   Map<String, DynamicObject> declareEntryMap, Map<Long, DynamicObject> nsrxxMap) {
        // Each provider row starts with the fixed template and category and the default declare,
        // pay and draft status constants.
        taxableListDtos.forEach(map -> {
            map.put("templatetype", "ccxws");
            map.put("sbbcategory", DeclareCateGory.CCXWS.getCategory());
            map.put("declarestatus", TaxableListDto.DECLARESTATUS_WBZ);
            map.put("paystatus", TaxableListDto.PAYSTATUS_WJK);
            map.put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
            map.put("taxationsys", RuleFetchConstant.DEFALUT_TAXSYSTEM);
            map.put("taxareagroup", RuleFetchConstant.DEFALUT_TAXAREAGROUP);
        });
        // 临时缓存用的map
        Map<String, Map<String, Object>> map = taxableListDtos.stream().collect(Collectors
                .toMap(dto -> String.format("%d_%d_%d_%s_%s", dto.get("org"), dto.get("taxauthority"), dto.get("taxcatetory"), DateUtils.format(dto.get("skssqq")), DateUtils.format(dto.get("skssqz"))),
                        Function.identity(), (oldvaule, newvalue) -> newvalue));

        // Each remaining declare entry ends up in the result. A matching key replaces that taxable
        // row, and an unmatched key adds a new row. Taxable rows with no entry keep their
        // defaults.
        for (Map.Entry<String, DynamicObject> entry : declareEntryMap.entrySet()) {
            String key = entry.getKey();
            DynamicObject declareEntry = entry.getValue();
            // Null when no provider produced a row for this key; populateDto then builds one.
            Map<String, Object> taxableListDto = map.get(key);
            // 覆盖原来taxableListDto的值
            map.put(key, populateDto(taxableListDto, declareDate, nsrxxMap, declareEntry));
        }

        // Rows come from the map built by Collectors.toMap, so their order does not follow
        // provider registration.
        return new ArrayList<>(map.values());
    }

    private static Map<String, Object> populateDto(Map<String, Object> taxableListDto, Date declareDate,
                                                   Map<Long, DynamicObject> nsrxxMap, DynamicObject declareEntry) {

        // The row is built from the declare entry itself. taxcatetory comes from the same taxtype
        // mapping the key uses.
        if (taxableListDto == null) {
            taxableListDto = new HashMap<>();
            // 申报事项 基础数据
            Long baseTaxId = TcretTaxTypeEnum.getBaseTaxIdByTaxtype(declareEntry.getString("taxtype"));

            taxableListDto.put("taxcatetory", baseTaxId);
            taxableListDto.put("org", declareEntry.getLong("org"));
            taxableListDto.put("taxauthority", declareEntry.getLong("taxauthority"));
            // yhsac-开始日期和结束日期都是申报日期
            if ("yhsac".equals(declareEntry.getString("taxtype"))) {
                taxableListDto.put("skssqq", declareDate);
                taxableListDto.put("skssqz", declareDate);
            } else {
                // 应缴申报的日期需要从起日期和止日期当中获取 而不能用filter申报日期
                taxableListDto.put("skssqq", declareEntry.getDate("skssqq"));
                taxableListDto.put("skssqz", declareEntry.getDate("skssqz"));
            }
            // Only rows built here get month set to declareDate; provider rows keep whatever month
            // they already carry.
            taxableListDto.put("month", declareDate);
        }
        // 覆盖原来taxableListDto的值
        taxableListDto.put("templatetype", "ccxws");
        // Statuses are reset to defaults even on matched provider rows. Only a report record found
        // below replaces them.
        taxableListDto.put("sbbcategory", DeclareCateGory.CCXWS.getCategory());
        taxableListDto.put("draftstatus", TaxableListDto.DRAFTSTATUS_WXBZ);
        taxableListDto.put("declarestatus", TaxableListDto.DECLARESTATUS_WBZ);
        taxableListDto.put("paystatus", TaxableListDto.PAYSTATUS_WJK);
        // 申报表专用处理方式
        DynamicObject nsrxx = nsrxxMap.get(declareEntry.getLong("sbbid"));
        // With a report record, sbbno and both statuses come from it. Without one, the row keeps
        // the defaults and has no sbbno.
        if (nsrxx != null) {
            taxableListDto.put("sbbno", nsrxx.getString("billno"));
            // 替换已经存在的
            taxableListDto.put("declarestatus", nsrxx.getString("declarestatus"));
            taxableListDto.put("paystatus", nsrxx.getString("paystatus"));
        }
        return taxableListDto;
    }

    /**
     * The key must stay identical to the format used in combineCollection, or merging stops
     * matching. For example, org 100 and authority 200 with a taxtype that maps to base tax 3 give
     * "100_200_3_" followed by the two dates formatted by DateUtils.format.
     */
    private static Function<DynamicObject, String> getDynamicObjectKeyFunction() {
        return d -> {
            Long baseTaxId = TcretTaxTypeEnum.getBaseTaxIdByTaxtype(d.getString("taxtype"));
            return String.format("%d_%d_%d_%s_%s", d.getLong("org"),
                    d.getLong("taxauthority"), baseTaxId, DateUtils.format(d.getDate("skssqq")),
                    DateUtils.format(d.getDate("skssqz")));
        };
    }
}
