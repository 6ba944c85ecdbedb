/*
 * Collects, checks and converts environmental protection tax rows for air and water pollutants.
 * Rows move between the collection tab of a form model, the staged rows (AIR_WATER_TP under the
 * tdm_airwater_tp header) and the collection results (AIR_WATER). Each copy is driven by one of
 * the field lists. The validators append messages prefixed with the row seq to a shared list,
 * which checkMustinput(List) joins into one text. The relief checks combine concentration rules
 * with the flags on the org's tax card.
 */
package kd.taxc.tcret.common.utils;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * @Description 环境保护税（大气和水污染物）采集工具
 */
public class HbsUtils {

    private static final String AIR_WATER = "tdm_pollution_air_water";
    private static final String AIR_WATER_TP = "tdm_pollute_airwater_tp";

    /**
     * 采集页签行与采集结果同名的字段（征收子目 zszm 存为 wrwzszm）
     */
    private static final List<String> RECORD_FIELDS = Lists.newArrayList("number", "wrwlb", "swrzl", "wrwmc", "wrwname",
            "jmxzdmhxmmc", "dwse", "wrwdlz", "wrwpfl", "wrwdls", "ynse", "jmse", "bqyjse");
    /**
     * 编辑弹窗可修改的公共字段
     */
    private static final List<String> EDIT_FIELDS = Lists.newArrayList("jmxzdmhxmmc", "dwse", "wrwdlz", "wrwpfl", "wrwdls",
            "ynse", "jmse", "bqyjse");
    /**
     * 采集页签行与暂存行同名的字段
     */
    private static final List<String> TP_FIELDS = Lists.newArrayList("pfksszgswjg", "number", "pfknum", "name", "wrwlb", "swrzl",
            "wrwname", "wrwmc", "zszm", "wrwpfljsff", "startdate", "enddate", "wrwpfl", "wrwdlz", "wrwdls", "dwse", "ynse",
            "jmxzdmhxmmc", "jmbl", "jmse", "bqyjse", "bqybtse", "testreport");

    /**
     * Both factors scale the standard concentration in the two relief tests.
     */
    private static final BigDecimal RATE_50 = new BigDecimal("0.5");
    private static final BigDecimal RATE_70 = new BigDecimal("0.7");

    /**
     * 最高浓度不超过标准、月均浓度低于标准百分之五十（减按百分之五十征收）
     */
    public static boolean isJmzcdm_16064006(BigDecimal zgndz, BigDecimal bzndz, BigDecimal ydndz) {
        // All three values must be non-null, or compareTo throws. With standard 100, maximum 90
        // and monthly average 49 the test passes; an average of 50 fails because the comparison is
        // strict.
        return zgndz.compareTo(bzndz) <= 0 && ydndz.compareTo(bzndz.multiply(RATE_50)) < 0;
    }

    /**
     * 最高浓度不超过标准、月均浓度低于标准百分之三十（减按百分之七十五征收）
     */
    public static boolean isJmzcdm_16064007(BigDecimal zgndz, BigDecimal bzndz, BigDecimal ydndz) {
        // This test has the same shape with factor 0.7: with standard 100, an average of 69 passes
        // and 70 fails.
        return zgndz.compareTo(bzndz) <= 0 && ydndz.compareTo(bzndz.multiply(RATE_70)) < 0;
    }

    /**
     * 税务主体是否为城乡污水集中处理场所或生活垃圾集中处理场所
     */
    public static boolean isCxwsjzclcsOrshljjzclcs(long orgId) {
        // Only the first tax subject returned and its first environmental tax entry row are read;
        // a failed call, no data or an empty entry all give false.
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        if (!taxResult.isSuccess() || CollectionUtils.isEmpty(taxResult.getData())) {
            return false;
        }
        DynamicObjectCollection hjbhsentity = taxResult.getData().get(0).getDynamicObjectCollection("hjbhsentity");
        if (CollectionUtils.isEmpty(hjbhsentity)) {
            return false;
        }
        return hjbhsentity.get(0).getBoolean("hjbhs_cxwsjzclcs") || hjbhsentity.get(0).getBoolean("hjbhs_shljjzclcs");
    }

    /**
     * 减免性质为 16064006/16064007 时，浓度值需符合该减免
     */
    public static boolean checkJmxzdmhxmmc(DynamicObject formData) {
        // A missing relief reference yields a null number, which matches neither code, so the row
        // passes.
        DynamicObject jmxz = formData.getDynamicObject("jmxzdmhxmmc");
        String number = jmxz == null ? null : jmxz.getString("number");
        boolean is6 = "16064006".equals(number);
        if (!is6 && !"16064007".equals(number)) {
            return true;
        }
        BigDecimal zgndz = formData.getBigDecimal("zgndz");
        BigDecimal bzndz = formData.getBigDecimal("bzndz");
        BigDecimal ydndz = formData.getBigDecimal("ydndz");
        // For the two concentration reliefs every value must be present and above zero; a zero or
        // null value fails here rather than reaching compareTo.
        if (!isPositive(zgndz) || !isPositive(bzndz) || !isPositive(ydndz)) {
            return false;
        }
        return is6 ? isJmzcdm_16064006(zgndz, bzndz, ydndz) : isJmzcdm_16064007(zgndz, bzndz, ydndz);
    }

    /**
     * 编辑弹窗的公共字段写回采集结果
     */
    public static void setEntryValue(IDataModel model, DynamicObject entry) {
        // Only EDIT_FIELDS are written back, so the org, template source and pollutant identity on
        // the entry stay as they were.
        for (String field : EDIT_FIELDS) {
            entry.set(field, model.getValue(field));
        }
    }

    /**
     * 采集结果的公共字段带入编辑弹窗
     */
    public static void setModleValue(IDataModel model, DynamicObject entry) {
        // org, templatefrom and wrwzszm are set one by one because RECORD_FIELDS does not include
        // them.
        model.setValue("org", entry.get("org"));
        model.setValue("templatefrom", entry.get("templatefrom"));
        model.setValue("wrwzszm", entry.get("wrwzszm"));
        for (String field : RECORD_FIELDS) {
            model.setValue(field, entry.get(field));
        }
    }

    /**
     * 环保税基础资料（排放口及其污染物分录）带入页签行
     */
    public static void basedataToEntry(IDataModel model, DynamicObject basedata, int row) {
        // The outlet header fields are copied under their own names; the pollutant fields are read
        // through the entryentity. prefix of the pollutant entry.
        for (String field : Lists.newArrayList("pfksszgswjg", "number", "pfknum", "name", "startdate", "enddate")) {
            model.setValue(field, basedata.get(field), row);
        }
        for (String field : Lists.newArrayList("wrwlb", "wrwmc", "zszm", "wrwpfljsff")) {
            model.setValue(field, basedata.get("entryentity." + field), row);
        }
        // The base data calls this field swrwzl while the row calls it swrzl, so it is copied by
        // hand.
        model.setValue("swrzl", basedata.get("entryentity.swrwzl"), row);
    }

    /**
     * 暂存行带入页签行
     */
    public static void tpToEntry(IDataModel model, DynamicObject tp, int row) {
        for (String field : TP_FIELDS) {
            model.setValue(field, tp.get(field), row);
        }
    }

    /**
     * 页签行生成采集结果
     */
    public static DynamicObject entryToObject(DynamicObject entry, DynamicObject org, Object taxMonth) {
        // Each call requests a fresh bill number for the result entity.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(AIR_WATER);
        obj.set("billno", DeclareServiceHelper.generateSBBNo(AIR_WATER));
        obj.set("org", org);
        obj.set("month", taxMonth);
        // monthend is the last day of the tax month; a non-null taxMonth must be a Date, or the
        // cast throws.
        obj.set("monthend", taxMonth == null ? null : DateUtils.getLastDateOfMonth((Date) taxMonth));
        obj.set("wrwzszm", entry.get("zszm"));
        for (String field : RECORD_FIELDS) {
            obj.set(field, entry.get(field));
        }
        return obj;
    }

    /**
     * 页签行生成暂存行
     */
    public static DynamicObject entryToTpObject(DynamicObject entry, DynamicObject org, Object taxMonth, Object status) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(AIR_WATER_TP);
        obj.set("org", org);
        obj.set("month", taxMonth);
        for (String field : TP_FIELDS) {
            obj.set(field, entry.get(field));
        }
        // Attachments are rebuilt as new rows that hold only the file base data id; the tab row's
        // attachment entries are not shared.
        DynamicObjectCollection attachments = obj.getDynamicObjectCollection("attachmentfield");
        for (DynamicObject attachment : entry.getDynamicObjectCollection("attachmentfield")) {
            attachments.addNew().set("fbasedataId", attachment.get("fbasedataId"));
        }
        return obj;
    }

    /**
     * 暂存表头：组织、属期、申报的污染物种类
     */
    public static DynamicObject saveToObject(DynamicObject org, Object taxMonth, String type) {
        // Only the header is built here; the staged rows are made separately by entryToTpObject.
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("tdm_airwater_tp");
        obj.set("org", org);
        obj.set("month", taxMonth);
        obj.set("type", type);
        return obj;
    }

    /**
     * A field counts as empty when it is null, blank after trimming, or a BigDecimal equal to
     * zero, so a required amount of 0 is reported as missing. format receives the row seq, and the
     * field keys follow after a colon, joined by 、.
     */
    public static void checkMustinput(List<String> fields, DynamicObject entry, List<String> errorMesge, String format) {
        addError(fields.stream().filter(f -> isEmpty(entry.get(f))).collect(Collectors.toList()), entry, errorMesge, format);
    }

    /**
     * Joins the collected messages with newlines; an empty list gives an empty string.
     */
    public static String checkMustinput(List<String> errorMesge) {
        return String.join("\n", errorMesge);
    }

    /**
     * 同一校验用于“不可为负数”和“需要大于0”，按提示语区分：后者 0 和空值也不通过
     */
    public static void checkBigThanZero(List<String> fields, DynamicObject entry, List<String> errorMesge, String format) {
        // Example: a value of -1 fails both rules, 0 fails only the rule for greater than 0, and
        // null passes the non-negative rule.
        boolean positive = format.contains("大于0");
        addError(fields.stream().filter(f -> {
            BigDecimal value = entry.getBigDecimal(f);
            return positive ? !isPositive(value) : value != null && value.signum() < 0;
        }).collect(Collectors.toList()), entry, errorMesge, format);
    }

    /**
     * 污染当量值需与污染物当量值定义一致
     */
    public static void checkWrwdlz(DynamicObject entry, List<String> errorMesge, String format) {
        // The collection sub-item takes precedence; without one, the pollutant name id selects the
        // definition row.
        long detailId = id(entry, "zszm") != 0L ? id(entry, "zszm") : id(entry, "wrwmc");
        DynamicObject detail = QueryServiceHelper.queryOne("tpo_hbs_bizdef", "entry_detail.value as value",
                new QFilter[]{new QFilter("entry_detail.id", "=", detailId)});
        BigDecimal wrwdlz = entry.getBigDecimal("wrwdlz");
        // If no definition row is found, nothing is checked. Otherwise a missing value fails, and
        // equality uses compareTo, so 1.0 equals 1.00. The expected value is shown without
        // trailing zeros, e.g. 0.950 as 0.95.
        if (detail != null && (wrwdlz == null || wrwdlz.compareTo(detail.getBigDecimal("value")) != 0)) {
            errorMesge.add(String.format(format, seq(entry)) + String.format(ResManager.loadKDString("“污染当量值”应为%s。",
                    "HbsUtils_0", "taxc-tcret"), detail.getBigDecimal("value").stripTrailingZeros().toPlainString()));
        }
    }

    /**
     * 减免性质代码校验：16064003 仅限城乡污水集中处理场所或生活垃圾集中处理场所；
     * 16064006/16064007 仅适用于监测计算法（method "1"），且浓度值需符合
     */
    public static void checkJmxzDm(DynamicObject entry, long orgId, List<String> errorMesge, String method, String format) {
        // A row without a relief code passes.
        DynamicObject jmxz = entry.getDynamicObject("jmxzdmhxmmc");
        if (jmxz == null) {
            return;
        }
        String number = jmxz.getString("number");
        String msg = null;
        // The branches form an else-if chain, so at most one message is added per row. Any other
        // code still reaches checkJmxzdmhxmmc, which passes codes outside the two concentration
        // reliefs.
        if ("16064003".equals(number) && !isCxwsjzclcsOrshljjzclcs(orgId)) {
            msg = ResManager.loadKDString("请确认当前税务组织是否为城乡污水集中处理场所或生活垃圾集中处理场所，请确认税种卡片信息。", "HbsUtils_1", "taxc-tcret");
        } else if (("16064006".equals(number) || "16064007".equals(number)) && !"1".equals(method)) {
            msg = ResManager.loadKDString("当前计算方法不适用本减免政策。", "HbsUtils_2", "taxc-tcret");
        } else if (!checkJmxzdmhxmmc(entry)) {
            msg = ResManager.loadKDString("当前浓度值不符合本减免政策要求，请检查。", "HbsUtils_3", "taxc-tcret");
        }
        if (msg != null) {
            errorMesge.add(String.format(format, seq(entry)) + msg);
        }
    }

    /**
     * 同一组织、属期的同一排放口污染物只能采集一条
     */
    public static void checkOnlyOne(DynamicObject entry, Object orgId, Object taxMonth, List<String> errorMesge, String format) {
        // Existing results are matched on the row's outlet number and on the ids of pollutant
        // name, category and water type; an unset reference is compared as id 0.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("month", "=", taxMonth),
                new QFilter("number", "=", entry.getString("number")), new QFilter("wrwmc", "=", id(entry, "wrwmc")),
                new QFilter("wrwlb", "=", id(entry, "wrwlb")), new QFilter("swrzl", "=", id(entry, "swrzl"))};
        if (QueryServiceHelper.exists(AIR_WATER, filters)) {
            errorMesge.add(String.format(format, seq(entry)) + ResManager.loadKDString("当前组织属期已存在该排放口污染物的采集数据。", "HbsUtils_4", "taxc-tcret"));
        }
    }

    /**
     * 申报表税目：有征收子目取子目名称，否则取污染物名称
     */
    public static Object doQueryTaxItem(Long wrwzszm, Long wrwmc) {
        // A null or zero sub-item falls back to the pollutant name id; when no item is found the
        // result is null.
        Long itemId = wrwzszm != null && wrwzszm != 0L ? wrwzszm : wrwmc;
        DynamicObject item = QueryServiceHelper.queryOne("tpo_hbs_item", "name", new QFilter[]{new QFilter("id", "=", itemId)});
        return item == null ? null : item.get("name");
    }

    private static void addError(List<String> fields, DynamicObject entry, List<String> errorMesge, String format) {
        if (!fields.isEmpty()) {
            errorMesge.add(String.format(format, seq(entry)) + "：" + String.join("、", fields));
        }
    }

    private static boolean isEmpty(Object value) {
        // Zero amounts count as empty here, which is why checkMustinput rejects a required 0.
        return value == null || "".equals(value.toString().trim()) || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0;
    }

    private static boolean isPositive(BigDecimal value) {
        return value != null && value.signum() > 0;
    }

    private static Object seq(DynamicObject entry) {
        return entry.get("seq");
    }

    /**
     * An unset reference returns 0, so filters and comparisons always get a number instead of
     * null.
     */
    private static long id(DynamicObject entry, String field) {
        DynamicObject value = entry.getDynamicObject(field);
        return value == null ? 0L : value.getLong("id");
    }
}
