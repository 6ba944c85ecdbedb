/*
 * Builds tax declaration records for one organisation and one filing window from enabled tax
 * source records. queryData selects the source records. initialObj clips each record's tax period
 * to the window and asks the subclass for the payable amount, either over the whole period or over
 * each sub-period cut at the record's change entries. It then stamps the shared fields on every
 * result. addXgm appends one relief summary per number and period, and the static month-counting
 * and period-expansion helpers can be called on their own.
 */
package kd.taxc.tcret.business.declare.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.utils.CalUtils;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * Declares no instance fields, only static constants and the static logger, so per-call data
 * travels through parameters and the EngineModel custom map.
 */
public abstract class AbstractEngine {

    /**
     * Tax authority number whose records are left out of the FCS_BY_HIRE query in queryData.
     */
    private static final String SZSSWJ = "SZSSWJ";
    private static Log logger = LogFactory.getLog(AbstractEngine.class);

    /**
     * 本期应纳税额
     *
     * @param taxRate      税率
     * @param skssqq       税款所属期起
     * @param skssqz       税款所属期止
     * @param obj          源头单据对象
     * @param targetObject 目标对象
     * @param taxItem      变更分录
     * @param dataType     数据类型
     * @return 返回本期应纳税额, 在正负0.001以内时不生成该笔数据
     */
    protected abstract BigDecimal getCurrentPayable(BigDecimal taxRate, Date skssqq, Date skssqz, DynamicObject obj,
                                                    DynamicObject targetObject,
                                                    DynamicObject taxItem, String dataType);

    /**
     * Hook called by initialObj once per generated record, after the tax rate is stored and before
     * sourceid, org and sbbid are set, so an implementation should take org from its argument.
     */
    protected abstract void setOtherValue(DynamicObject taxorg, DynamicObject obj, DynamicObject targetObject, Long org, String datatype);

    /**
     * Rate table read by getTaxRate, filtered by number FCS_CODE and by the validity window around
     * the declaration date.
     */
    private static final String TPO_TAX_ITEM_RATE_ENTITY = "tpo_tcret_taxrate";// 税率表
    protected static final String TDM_HOUSE_RENTAL_EDIT = "tdm_house_rental_edit";// 租金修改支出

    /************************************************* 源头字段 *****************************************************/
    protected static final String ORG = "org";// 纳税组织
    protected static final String TAX_PAY_LIMIT = "taxpaylimit";// 缴款时限
    protected static final String TDS_TAX_LIMIT = "taxtimelimit";// 缴款时限
    protected static final String MONTH = "month";// 缴款时限=月
    protected static final String SEASON = "season";// 缴款时限=季
    protected static final String YEAR = "year";// 缴款时限=年
    protected static final String HALF_YEAR = "halfyear";// 缴款时限=半年

    private static final String ENABLE = "enable";// 基础信息启用
    private static final String SKSSQQ = "skssqq";// 税款所属期起
    private static final String SKSSQZ = "skssqz";// 税款所属期止
    /**
     * Source records whose payment-limit field equals this text are left out of queryData; any
     * other value passes the filter.
     */
    private static final String DEFAULT_TAX_LIMIT = "false";// 缴款时限=false
    private static final String ENTRY_ENTITY = "entryentity";// 税目明细
    protected static final String TAX_RATIO = "taxratio";// 税率
    private static final String CURRENT_PAYABLE = "currentpayable";// 本期应纳税额
    protected static final String CURRENT_JMAMOUNT = "currentjmamount";// 本期减免税额


    protected static final String FCS_BY_HIRE_LIMIT = "fcsbyhirelimit";// 免税限额
    protected static final String TAX_BASIS = "taxbasis";// 计税依据
    private static final String SOURCE_ID = "sourceid";// 源头单据id
    protected static final String TAX_LIMIT = "taxlimit";// 计算周期
    protected static final String TAX_RATE = "taxrate";// 税率
    protected static final String RENTAL_VALUE = "rentalvalue";// 本期月租金价值租金
    protected static final String ASSERT_VALUE = "assertvalue";// 房产原值
    protected static final String CHANGE_DATE = "changedate";// 房产变更日期
    protected static final String CHANGE_TYPE = "changetype";// 房产变更方式
    protected static final String LAND_LEVEL = "landlevel";// 土地等级
    protected static final String CURRENTAL = "currental";// 本期月租金
    protected static final String LAND_AREA = "occupylandarea";// 占地面积
    protected static final String TAX_STANDARD = "taxstandard";// 征收标准
    protected static final String FCS_BASIC_INFO = "fcsbasicinfo";// 房产基础信息
    protected static final String NUMBER = "number";// 编码
    protected static final String HIRE_ASSERT_VALUE = "hireassertvalue";

    protected static final String LAND_AREA_INFO = "landarea";

    /************************************************* 源头端计算方式配置 *****************************************/
    private static final String ENTITY_TAX_RATE = "entryentity.mergecode,entryentity.taxrate,startdate,enddate";//税率表查询的字段
    private static final String MERGE_CODE = "mergecode";
    private static final String PERCENT = "%";// 百分号
    private static final String START_DATE = "startdate";// 开始日期
    private static final String END_DATE = "enddate";// 结束日期

    /**
     * getTaxRate picks code 01 for FCS_BY_PRICE and code 02 for every other type.
     */
    private static final String FCS_PRICE_MERGE_CODE = "01";//房产税(从价计征)code
    private static final String FCS_HIRE_MERGE_CODE = "02";//房产税(从租计征)code
    private static final String FCS_CODE = "007";

    protected static final String REGIST_ALL = "1";//登记全部房产
    protected static final String REGIST_RATIO = "2";//登记自有用于出租比例

    //扣减类型
    protected static final String DEDUCTIONTYPE_MS = "1";// 免税
    protected static final String DEDUCTIONTYPE_JZ = "2";//减征
    protected static final String DEDUCTIONTYPE_OTHER = "6";//其他

    /**
     * A payable inside [-0.001, 0.001], bounds included, counts as zero and produces no record in
     * initialObj or splitByBgEntryEntity.
     */
    private static final BigDecimal MAX_EPSILON = new BigDecimal("0.001");//0.1分
    private static final BigDecimal MIN_EPSILON = new BigDecimal("-0.001");//负0.1分
    protected static final int HALF_YEAR_VALUE = 6;

    /**
     * Share of the net payable that addXgm records as the relief amount.
     */
    private static final BigDecimal RATE = BigDecimal.valueOf(0.5);

    /***
     *数据查询
     * @param model
     * @param fcsTypeEnum
     * @return
     */
    public DynamicObject[] queryData(EngineModel model, FcsTypeEnum fcsTypeEnum) {
        // orgId must be a numeric string, otherwise Long.valueOf throws NumberFormatException.
        Long orgId = Long.valueOf(model.getOrgId()); // 组织ID
        String taxoffice = (String) model.getCustom().get("taxoffice"); // 征收机关

        List<QFilter> qFilters = new ArrayList<>(8);
        qFilters.add(new QFilter(ORG, "=", orgId));
        qFilters.add(new QFilter(ENABLE, "=", "1")); // 启用
        qFilters.add(new QFilter(fcsTypeEnum.getTaxtimelimitKey(), "!=", DEFAULT_TAX_LIMIT)); // 缴款时限
        // taxoffice must be present and numeric, because Long.parseLong throws
        // NumberFormatException on null or non-digit text.
        qFilters.add(new QFilter("taxauthority", "=", Long.parseLong(taxoffice)));// 征收机关
        // Optional filter; when present, the value must already be a Long, since it is cast rather
        // than converted.
        Object accountorg = model.getCustom().get("accountorg");
        if (accountorg != null) {
            Long accountOrgId = (Long) accountorg;
            qFilters.add(new QFilter(fcsTypeEnum.getAccountOrg(), "=", accountOrgId));//相等
        }
        if (FcsTypeEnum.FCS_BY_HIRE == fcsTypeEnum) {
            // 从租计征排除该税务机关的数据
            qFilters.add(new QFilter("fcsapanage.number", "!=", SZSSWJ));
        }

        String entityName = fcsTypeEnum.getSourceEntity();
        // 查询符合条件的源头数据
        DynamicObjectCollection ids = QueryServiceHelper.query(entityName, "id",
                qFilters.toArray(new QFilter[qFilters.size()]));
        if (CollectionUtils.isNotEmpty(ids)) {
            return BusinessDataServiceHelper.load(
                    ids.stream().map(e -> e.get("id")).toArray(), EntityMetadataCache.getDataEntityType(entityName));
        }

        // Returns an empty array, never null, when nothing matches.
        return new DynamicObject[0];
    }

    /**
     * 初始化实体对象
     *
     * @param obj
     * @return
     */
    public List<DynamicObject> initialObj(DynamicObject taxorg, DynamicObject obj, FcsTypeEnum fcsTypeEnum, EngineModel model) {

        // The same declaration date drives both the rate lookup and the period calculation.
        Date date = (Date) model.getCustom().get("declaremonth");// 申报日期
        BigDecimal taxRate = getTaxRate(fcsTypeEnum, date);// 税率
        String taxLimit = obj.getString(fcsTypeEnum.getTaxtimelimitKey());// 缴款时限
        // Every rejection path in this method returns null rather than an empty list, so callers
        // must check for null.
        if (taxLimit == null) {
            logger.warn("taxLimit is null.do not set skssq.");
            return null;
        }
        //根据缴款时限计算出来的缴款期限
        Map<String, Date> dateMap = PbtDeclareUtil.getDateMap(date, taxLimit, obj.getString("taxtimepoint"), obj.getInt("endmonth"));
        //获取计算日期的值
        Date skssqq = dateMap.get(SKSSQQ);
        Date skssqz = dateMap.get(SKSSQZ);
        if (skssqq == null || skssqz == null) {
            return null;
        }

        //若所属期与申报期间不一致，不带出数据
        if (!DateUtils.format(skssqq).equals(model.getStartDate()) || !DateUtils.format(skssqz).equals(model.getEndDate())) {
            return null;
        }

        List<DynamicObject> splitObjects = new ArrayList<>();
        // Types other than FCS_BY_PRICE and TDS yield exactly one record for the full period, pass
        // a null change entry to getCurrentPayable, and ignore change entries.
        if (fcsTypeEnum != FcsTypeEnum.FCS_BY_PRICE && fcsTypeEnum != FcsTypeEnum.TDS) {
            String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, fcsTypeEnum.getEntityName());
            DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            targetObject.set("skssqq", skssqq);
            targetObject.set("skssqz", skssqz);

            //计算本期应纳税额
            BigDecimal currentPable = getCurrentPayable(taxRate, skssqq, skssqz, obj, targetObject, null, fcsTypeEnum.getType());

            if (currentPable.compareTo(MAX_EPSILON) <= 0 && currentPable.compareTo(MIN_EPSILON) >= 0) {
                logger.info("本期应纳税额为,currentPable:" + currentPable);
                return null;
            }
            targetObject.set("currentpayable", currentPable);
            splitObjects.add(targetObject);
        } else {

            // Tax starts in the month after acquisition. An acquisition on day 15 of month 3 gives
            // day 1 of month 4, and skssqq moves there only if that is later.
            Date acquiredate = obj.getDate(fcsTypeEnum.getAcquiredateKey());// 获得时间
            Date nextMonth = DateUtils.addMonth(acquiredate, 1);
            acquiredate = DateUtils.getFirstDateOfMonth(nextMonth);// 获得次月的第一天
            if (acquiredate.compareTo(skssqq) > 0) {
                skssqq = acquiredate;
            }
            // Liability ends at the end of the change month, and skssqz is pulled back only when
            // that month ends before it.
            Date changedate = obj.getDate(fcsTypeEnum.getChangedateKey());// 房产变更日期
            if (changedate != null) {
                if (DateUtils.getLastDateOfMonth(changedate).compareTo(skssqz) < 0) {
                    skssqz = DateUtils.getLastDateOfMonth(changedate);
                }
            }
            // After clipping, a period whose start is not strictly before its end yields null.
            if (skssqq.compareTo(skssqz) >= 0) {
                return null;
            }
            //改变征收标准是否本月生效
            Boolean changeEffectCurrentMonth = (Boolean) model.getCustom().get("changeeffectcurrentmonth");
            //根据变更表按月份拆分
            splitObjects = splitByBgEntryEntity(taxRate, skssqq, skssqz, fcsTypeEnum, obj, changeEffectCurrentMonth);
        }

        if (CollectionUtils.isEmpty(splitObjects)) {
            return null;
        }
        // Each record from either branch gets the same shared fields: the rate where relevant, the
        // subclass fields, the source object, the org and the sbbid from the model.
        for (DynamicObject object : splitObjects) {
            // Only the price and hire types store the rate here; for other types addXgm copies
            // taxstandard and landlevel instead.
            if (fcsTypeEnum == FcsTypeEnum.FCS_BY_PRICE || fcsTypeEnum == FcsTypeEnum.FCS_BY_HIRE) {
                object.set(TAX_RATE, taxRate);
            }
            Long org = Long.parseLong(model.getOrgId());
            setOtherValue(taxorg, obj, object, org, fcsTypeEnum.getType());
            object.set(SOURCE_ID, obj);
            object.set(ORG, org);
            object.set("sbbid", model.getCustom().get("sbbid"));
        }
        return splitObjects;

    }


    public void addXgm(EngineModel model, List<DynamicObject> dynamicObjects, FcsTypeEnum type, Map<String, Long> taxitemMap) {
        // Groups split rows by number plus formatted start and end, so all segments of one number
        // and period land together; a null number becomes the text "null". groupingBy does not
        // promise any order, so the summaries come out in no fixed order.
        Map<String, List<DynamicObject>> collect = dynamicObjects.stream()
                .collect(Collectors.groupingBy(e -> e.getString(NUMBER) + DateUtils.format(e.getDate(SKSSQQ)) + DateUtils.format(e.getDate(SKSSQZ))));

        Long orgId = Long.parseLong(model.getOrgId()); // 纳税组织
        // sbbid goes through String so both Long and String values are accepted, but the value
        // must be numeric.
        Long sbbid = Long.valueOf(String.valueOf(model.getCustom().get("sbbid")));
        String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, type.getEntityName());
        List<DynamicObject> xgmList = new ArrayList<>();
        collect.forEach((k, v) -> {

            DynamicObject first = v.get(0);
            // 减免政策
            String reliefPolicyType = (String) model.getCustom().get("reliefPolicy");
            // With a blank relief policy no summary is built for any group, and the input list is
            // left unchanged.
            if (StringUtil.isNotBlank(reliefPolicyType)) {
                DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
                object.set(ORG, orgId);
                object.set(NUMBER, first.getString(NUMBER));
                Date skssqq = first.getDate(SKSSQQ);
                Date skssqz = first.getDate(SKSSQZ);
                object.set(SKSSQQ, skssqq);// 税款所属期起
                object.set(SKSSQZ, skssqz);// 税款所属期至
                object.set(SOURCE_ID, first.get(SOURCE_ID)); // 源头单据id
                // Rate, standard, level, period, source and taxlimit are all taken from the first
                // row of the group only.
                if (type == FcsTypeEnum.FCS_BY_HIRE || type == FcsTypeEnum.FCS_BY_PRICE) {
                    object.set(TAX_RATE, first.get(TAX_RATE));
                } else {
                    object.set(TAX_STANDARD, first.get(TAX_STANDARD));
                    object.set(LAND_LEVEL, first.get(LAND_LEVEL));
                }
                String taxlimit = first.getString(TAX_LIMIT);
                // taxlimit must not be null, because setSjssq switches on it and a switch on a
                // null String throws NullPointerException.
                setSjssq(object, skssqq, skssqz, taxlimit);
                BigDecimal currentpayable = CalUtils.calcAmount(v, CURRENT_PAYABLE);
                BigDecimal currentjmamount = CalUtils.calcAmount(v, CURRENT_JMAMOUNT);
                // Sums over the group, then halves the net amount at two decimals, rounding half
                // up. Payables of 1000.00 with existing reliefs of 200.00 give 800.00 × 0.5 =
                // 400.00.
                BigDecimal jmhse = BigDecimalUtil.multiplyObject(BigDecimalUtil.subtractObject(currentpayable, currentjmamount), RATE, 2, BigDecimal.ROUND_HALF_UP);

                //组织有变更记录时调整减免税额
                DynamicObject changeRecord = OrgChangeRecordUtil.loadChangeRecord(first.getString(ORG), skssqq, skssqz);
                if (changeRecord != null) {
                    jmhse = PbtDeclareUtil.ajustJmse(reliefPolicyType, changeRecord, skssqq, skssqz, jmhse);
                }

                object.set(CURRENT_PAYABLE, currentpayable);
                object.set(CURRENT_JMAMOUNT, jmhse);

                DynamicObjectCollection entryentity = object.getDynamicObjectCollection(ENTRY_ENTITY);
                DynamicObject entry = entryentity.addNew();
                // Relief code comes from taxitemMap keyed by the policy value, or 0L when the
                // policy is not mapped.
                entry.set("jmcode", taxitemMap.getOrDefault(model.getCustom().get("reliefPolicy"), 0L));
                entry.set("jmamount", jmhse);
                object.set("sbbid", sbbid);
                object.set("isxgm", "1");
                xgmList.add(object);
            }
        });
        // Summaries are appended to the caller's list in place after the grouping was built, so
        // they are never regrouped themselves.
        dynamicObjects.addAll(xgmList);
    }


    /**
     * 按变更分录拆分
     *
     * @param taxRate
     * @param skssqq
     * @param skssqz
     * @param fcsTypeEnum
     * @param obj
     * @param changeEffectCurrentMonth
     * @return
     */
    private List<DynamicObject> splitByBgEntryEntity(BigDecimal taxRate, Date skssqq, Date skssqz, FcsTypeEnum fcsTypeEnum, DynamicObject obj, Boolean changeEffectCurrentMonth) {
        // Sorts the source record's own collection in place; every entry needs a bgdate, since the
        // natural-order comparator throws on null.
        DynamicObjectCollection bgentryentity = obj.getDynamicObjectCollection("bgentryentity");
        bgentryentity.sort(Comparator.comparing(d -> d.getDate("bgdate")));

        //生效起始日期作为key, value为变动后的值
        Map<Date, DynamicObject> map = new LinkedHashMap<>();

        // Holds period boundaries in pairs: the period start, then an end and a start for each cut
        // inside the period, then the period end.
        List<Date> dates = new ArrayList<>();
        dates.add(skssqq);
        for (DynamicObject object : bgentryentity) {
            Date bgdate = object.getDate("bgdate");
            Date end;
            Date start;
            // For a change in month 5: when the change takes effect in its own month, the cut is
            // end of month 4 and start of month 5; otherwise it is end of month 5 and start of
            // month 6.
            if (changeEffectCurrentMonth) {
                end = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(bgdate, -1));
                start = DateUtils.getFirstDateOfMonth(bgdate);
            } else {
                end = DateUtils.getLastDateOfMonth1(bgdate);
                start = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(bgdate, 1));
            }
            //只在所属期内拆分
            if (end.compareTo(skssqq) > 0 && start.compareTo(skssqz) < 0) {
                dates.add(end);
                dates.add(start);
            }
            // A later-sorted change with the same start date replaces the earlier one's value.
            map.put(start, object);
        }
        dates.add(skssqz);
        List<DynamicObject> splitObjects = new ArrayList<>(dates.size() / 2);

        // Reads the boundaries in pairs. Take a period of months 1 to 12 with one current-month
        // change in month 5: the list is [first of 1, last of 4, first of 5, last of 12], giving
        // segments 1–4 and 5–12.
        for (int i = 0; i < dates.size(); i += 2) {
            Date startdate = dates.get(i);
            Date enddate = dates.get(i + 1);
            String entityName = EntityMappingUtils.getEntityName(OperationStatus.EDIT, fcsTypeEnum.getEntityName());
            DynamicObject targetObject = BusinessDataServiceHelper.newDynamicObject(entityName);
            targetObject.set("skssqq", startdate);
            targetObject.set("skssqz", enddate);

            // Null when no change starts on or before this segment's start.
            DynamicObject entryEntity = getEntryEntity(map, startdate);

            BigDecimal currentPable = getCurrentPayable(taxRate, startdate, enddate, obj, targetObject, entryEntity, fcsTypeEnum.getType());

            // Zero segments are dropped one at a time, so the other segments of the same source
            // record are still kept.
            if (currentPable.compareTo(MAX_EPSILON) <= 0 && currentPable.compareTo(MIN_EPSILON) >= 0) {
                logger.info("本期应纳税额为,currentPable:" + currentPable);
                continue;
            }
            targetObject.set("currentpayable", currentPable);
            splitObjects.add(targetObject);
        }

        return splitObjects;
    }

    /**
     * 获取最新的一条数据
     *
     * @param map
     * @param startdate
     * @return
     */
    private DynamicObject getEntryEntity(Map<Date, DynamicObject> map, Date startdate) {
        DynamicObject object = null;
        // Keys were inserted in ascending bgdate order, so the last key not after startdate is the
        // most recent change already in effect.
        for (Map.Entry<Date, DynamicObject> entry : map.entrySet()) {
            Date date = entry.getKey();
            if (date.compareTo(startdate) <= 0) {
                object = entry.getValue();
            }
        }
        return object;
    }

    /**
     * 房产税税率
     *
     * @param fcsTypeEnum
     * @param date
     * @return
     */
    private BigDecimal getTaxRate(FcsTypeEnum fcsTypeEnum, Date date) {
        String taxRatioMergeCode;
        // Every type except FCS_BY_PRICE, including land types, uses the rental code.
        if (FcsTypeEnum.FCS_BY_PRICE == fcsTypeEnum) {
            taxRatioMergeCode = FCS_PRICE_MERGE_CODE;
        } else {
            taxRatioMergeCode = FCS_HIRE_MERGE_CODE;
        }
        QFilter q1 = new QFilter("number", "=", FCS_CODE);// 房产税007
        QFilter q2 = new QFilter(START_DATE, "<=", date);
        // A rate header is valid when its end date is empty or on or after the declaration date.
        QFilter q3 = new QFilter(END_DATE, "is null", null).or(new QFilter(END_DATE, ">=", date));
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(TPO_TAX_ITEM_RATE_ENTITY
                , ENTITY_TAX_RATE, new QFilter[]{q1, q2, q3});
        if (null == dynamicObjects || dynamicObjects.length == 0) {
            return BigDecimal.ZERO;
        }
        String ratio = null;
        for (DynamicObject dynamicObject : dynamicObjects) {
            DynamicObjectCollection sonItems = dynamicObject.getDynamicObjectCollection(ENTRY_ENTITY);
            // The break leaves only the inner loop, stopping at the first matching entry of this
            // header.
            for (DynamicObject sonObj : sonItems) {
                if (taxRatioMergeCode.equals(sonObj.getString(MERGE_CODE))) {
                    ratio = sonObj.getString(TAX_RATE);
                    break;
                }
            }
            // Rate text such as "1.2%" splits to "1.2", and dividing by 100 at scale 10 gives
            // 0.012. The first header with usable text wins, and zero is returned when none has
            // it.
            if (null != ratio && ratio.trim().length() != 0) {
                String[] taxRates = ratio.split(PERCENT);
                if (taxRates.length >= 1) {
                    return BigDecimalUtil.divideObject(taxRates[0], 100, 10);
                }
            }
        }
        return BigDecimal.ZERO;
    }

    /****
     * 计算周期
     * @param start 纳税申报开始时间
     * @param end 纳税申报结束时间
     * @param skssqq 税款所属期起
     * @param skssqz 税款所属期止
     * @return
     */
    public static int getMinusMonths(Date start, Date end, Date skssqq, Date skssqz) {
        // Clamps the span to its overlap with the tax period, and a null end means the span runs
        // to skssqz.
        if (end != null) {
            end = end.before(skssqz) ? end : skssqz;
            start = start.after(skssqq) ? start : skssqq;
            int monthDiff = minusMonth(end, start);
            // 不足1个月计一个月
            return monthDiff < 0 ? 0 : monthDiff + 1;
        } else {
            end = skssqz;
            start = start.after(skssqq) ? start : skssqq;
            int monthDiff = minusMonth(end, start);
            return monthDiff < 0 ? 0 : monthDiff + 1;
        }
    }

    /***
     * 开始日期和结束日期差多少个月
     * @param sDate
     * @param eDate
     * @return
     */
    public static Integer minusMonth(Date sDate, Date eDate) {
        // Returns the months of sDate minus the months of eDate in the default-zone calendar,
        // ignoring days and times. Month 2 of one year minus month 11 of the year before gives 12
        // + (1 − 10) = 3, because the zero-based month index cancels out.
        Calendar sCalendar = Calendar.getInstance();
        Calendar eCalendar = Calendar.getInstance();
        sCalendar.setTime(sDate);
        eCalendar.setTime(eDate);
        int yearInterval = 0, monthInterval = 0;
        //两个日期的相差月数
        monthInterval = sCalendar.get(Calendar.MONTH) - eCalendar.get(Calendar.MONTH);
        yearInterval = (sCalendar.get(Calendar.YEAR) - eCalendar.get(Calendar.YEAR)) * 12;
        return (yearInterval + monthInterval);
    }

    /**
     * Widens the period to the whole month, season, half year or year containing its ends, keeps
     * it as is for any other limit, and throws NullPointerException on a null limit.
     */
    public void setSjssq(DynamicObject targetObject, Date skssqq, Date skssqz, String taxpayLimit) {
        Date sjssqq = skssqq;
        Date sjssqz = skssqz;
        // 实际所属期
        switch (taxpayLimit) {
            case MONTH:// 缴款时限：月
                sjssqq = DateUtils.getFirstDateOfMonth(sjssqq);
                sjssqz = DateUtils.getLastDateOfMonth2(sjssqz);
                break;
            case SEASON:// 缴款时限：季
                sjssqq = DateUtils.getFirstDateOfSeason(sjssqq);
                sjssqz = DateUtils.trunc(DateUtils.getLastDateOfSeason(sjssqz));
                break;
            case HALF_YEAR:// 缴款时限：半年
                sjssqq = DateUtils.getFirstDateOfHalfYear(sjssqq);
                sjssqz = DateUtils.trunc(DateUtils.getLastDateOfHalfYear(sjssqz));
                break;
            case YEAR:// 缴款时限：年
                sjssqq = DateUtils.getFirstDateOfYear(sjssqq);
                sjssqz = DateUtils.getLastDateOfYear(sjssqz);
                break;
            default:
                break;
        }
        targetObject.set("sjssqq", sjssqq);
        targetObject.set("sjssqz", sjssqz);
    }
}
