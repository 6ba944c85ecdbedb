/*
 * Builds a dialog that shows accrual detail amounts as one card per rule, plus a final card for
 * manual entry, and lets the user adjust each card before returning the result to the parent view.
 * Details come from the JSON "data" custom parameter. When that holds no details, they are queried
 * from tcret_yhs_sjjt_detail using the other custom parameters. The detail list is cached in the
 * page cache as JSON, so that choosing a card can refill the right-hand rule detail list through
 * selectRowsChange. Edits keep each card's total equal to its amount plus its adjustment. Saving
 * appends change records, replaces the stored adjustments with one per card, and sends everything
 * back to the parent.
 */
package kd.taxc.tcret.formplugin.accrual.details;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.dto.YhsSjjtAdjust;
import kd.taxc.tcret.business.dto.YhsSjjtData;
import kd.taxc.tcret.business.dto.YhsSjjtDetail;
import kd.taxc.tcret.business.dto.YhsSjjtRecord;
import kd.taxc.tcret.formplugin.DetailDialogValidHelper;

/**
 * Listens for card selection changes. The listener is registered in initialize, and afterBindData
 * triggers it once for the first card.
 */
public class YhsSjjtDetailsFormPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
    /**
     * Card field that holds the rule id. The manual-entry card always holds 0 here.
     */
    private static final String RULEID = "ruleid";

    private static final String ENTRYENTITY_CARD = "entryentitycard";

    private static final String ENTRYENTITY_LIST = "entryentitylist";

    /**
     * Maps a detail's type code to the entity name used to load its rule. Codes other than "1" to
     * "3" have no entry here.
     */
    private static final HashMap<String, String> ruleTypeMap = new HashMap<>();

    static {
        ruleTypeMap.put("1", "tcsd_rule_yshtpz");
        ruleTypeMap.put("2", "tcsd_rule_cqzysj");
        ruleTypeMap.put("3", "tcsd_rule_zjzb");
    }

    /**
     * Field list for the detail query. Every field read into the DTO in afterCreateNewData must
     * appear here.
     */
    private static final String TCRET_YHS_SJJT_DETAIL_FEILDS = "org,taxitem,subtaxitem,deductiontype,taxlimit,accountorg,bizdimensiontype"
        + ",bizdimensionname,bizdimensionid,taxperiod,filtercondition,table,amountfield,datatype,datadirection,fetchamount"
        + ",amount,bizname,skssqq,skssqz,type,ruleid,serialno,absolute,businessmap";

    @Override
    public void initialize() {
        // Registering here, before data is created, puts the listener in place before
        // afterBindData calls selectRowsChanged.
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        entryentitycard.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 接收接口带来的对象数据
        String data = (String) customParams.get("data");
        YhsSjjtData yhsSjjtData = null;
        List<YhsSjjtDetail> details = null;
        List<YhsSjjtAdjust> adjusts = null;
        List<YhsSjjtRecord> adjustRecords = null;
        // A parse failure is swallowed and leaves yhsSjjtData null, so the code falls through to
        // the database query below.
        if (EmptyCheckUtils.isNotEmpty(data)) {
            try {
                yhsSjjtData = JsonUtil.fromJson(data, YhsSjjtData.class);
            } catch (Exception ignored) {
            }
        }

        if (null != yhsSjjtData) {
            details = yhsSjjtData.getDetails();
            adjusts = yhsSjjtData.getAdjusts();
            adjustRecords = yhsSjjtData.getRecords();
        }

        // 查询数据库
        if (CollectionUtils.isEmpty(details)) {
            // The list must exist so that queried rows can be added to it.
            if (details == null) {
                details = new ArrayList<>(16);
            }
            // accorg and subtaxitem are cast to String, so they must be passed as strings. orgid
            // goes through String.valueOf and accepts any type. Each defaults to 0 when absent.
            Long accountorg = Long.parseLong((String) customParams.getOrDefault("accorg", "0"));// 账簿组织
            String bizdimensiontype = (String) customParams.get("bizdimensiontype");
            String bizdimensionname = (String) customParams.get("bizdimensionname");
            String bizdimensionid = (String) customParams.get("bizdimensionid");
            Long orgid = Long.parseLong(String.valueOf(customParams.getOrDefault("orgid", "0")));
            String skssqq = (String) customParams.getOrDefault("skssqq", "");
            String skssqz = (String) customParams.getOrDefault("skssqz", "");
            String taxitem = (String) customParams.getOrDefault("taxitem", "");
            Long subtaxitem = Long.parseLong((String) customParams.getOrDefault("subtaxitem", "0"));
            String deductiontype = (String) customParams.get("deductiontype");
            String taxlimit = (String) customParams.get("taxlimit");
            String datasource = (String) customParams.getOrDefault("datasource", ""); // 从行数据进来可以判断是否是手工输入
            List<QFilter> filters = new ArrayList<>(16);
            filters.add(new QFilter("org", QCP.equals, orgid));
            filters.add(new QFilter("skssqq", QCP.equals, DateUtils.stringToDate2(skssqq)));
            filters.add(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate2(skssqz)));
            filters.add(new QFilter("subtaxitem", QCP.equals, subtaxitem));
            if (StringUtil.isNotBlank(taxitem)) {
                filters.add(new QFilter("taxitem", QCP.equals, taxitem));
            }
            if (StringUtil.isNotBlank(deductiontype)) {
                filters.add(new QFilter("deductiontype", QCP.equals, deductiontype));
            }
            if (StringUtil.isNotBlank(taxlimit)) {
                filters.add(new QFilter("taxlimit", QCP.equals, taxlimit));
            }
            // When a dimension type is given, both the type and the account org must match.
            // Otherwise only rows whose dimension type is null, empty or a single space match, and
            // the account org is not filtered.
            if (StringUtil.isNotBlank(bizdimensiontype)) {
                filters.add(new QFilter("bizdimensiontype", QCP.equals, bizdimensiontype));
                filters.add(new QFilter("accountorg", QCP.equals, accountorg));
            } else {
                filters.add(new QFilter("bizdimensiontype", QCP.is_null, null).or(new QFilter("bizdimensiontype", QCP.equals, ""))
                    .or(new QFilter("bizdimensiontype", QCP.equals, " ")));
            }
            if (StringUtil.isNotBlank(bizdimensionname)) {
                filters.add(new QFilter("bizdimensionname", QCP.equals, bizdimensionname));
            }
            if (StringUtil.isNotBlank(bizdimensionid)) {
                filters.add(new QFilter("bizdimensionid", QCP.equals, bizdimensionid));
            }

            // 未指定数据来源时，排除税源信息来源的明细
            if (StringUtil.isNotBlank(datasource)) {
                filters.add(new QFilter("datasource", QCP.equals, datasource));
            } else {
                filters.add(new QFilter("datasource", QCP.not_equals, "tcret_yhs_tax_source_info"));
            }

            DynamicObjectCollection detailObjs = QueryServiceHelper.query("tcret_yhs_sjjt_detail", TCRET_YHS_SJJT_DETAIL_FEILDS,
                filters.toArray(new QFilter[filters.size()]));
            // Each plain query row is copied field by field into a detail DTO and appended to the
            // list.
            if (CollectionUtils.isNotEmpty(detailObjs)) {
                for (DynamicObject obj : detailObjs) {
                    YhsSjjtDetail detail = new YhsSjjtDetail();
                    detail.setOrg(obj.getLong("org"));
                    detail.setAccountorg(obj.getLong("accountorg"));
                    detail.setSkssqq(obj.getDate("skssqq"));
                    detail.setSkssqz(obj.getDate("skssqz"));
                    detail.setTaxitem(obj.getString("taxitem"));
                    detail.setSubtaxitem(obj.getLong("subtaxitem"));
                    detail.setAmount(obj.getBigDecimal("amount"));
                    detail.setAbsolute(obj.getString("absolute"));
                    detail.setTaxperiod(obj.getString("taxperiod"));
                    detail.setRuleid(obj.getString("ruleid"));
                    detail.setTable(obj.getLong("table"));
                    detail.setType(obj.getString("type"));
                    detail.setSerialno(obj.getString("serialno"));
                    detail.setBizname(obj.getString("bizname"));
                    detail.setDatatype(obj.getString("datatype"));
                    detail.setFetchamount(obj.getBigDecimal("fetchamount"));
                    detail.setAmountfield(obj.getLong("amountfield"));
                    detail.setBizdimensionid(obj.getString("bizdimensionid"));
                    detail.setBizdimensionname(obj.getString("bizdimensionname"));
                    detail.setBizdimensiontype(obj.getString("bizdimensiontype"));
                    detail.setDatadirection(obj.getString("datadirection"));
                    detail.setFiltercondition(obj.getString("filtercondition"));
                    detail.setBusinessmap(obj.getString("businessmap"));
                    details.add(detail);
                }
            }
        }

        if (CollectionUtils.isEmpty(details)) {
            // With no details, detailDatas is null, so appendCard takes the manual card's amount
            // from a saved adjustment or from cellvalue. Adjustment records are also not shown on
            // this path, because the return comes before doSetAdjusRecordtList.
            appendCard(adjusts, null, customParams); // 没有任何明细时，只追加手工录入卡片
            return;
        }

        // 2.按规则id分组，来自于某个规则的明细自动形成一条卡片，卡片金额值为明细金额汇总
        doSetAdjusRecordtList(adjustRecords);

        // groupingBy needs a non-null rule id on every detail. It returns a HashMap, so card order
        // follows hash iteration order rather than detail order.
        Map<String, List<YhsSjjtDetail>> map = details.stream().collect(Collectors.groupingBy(YhsSjjtDetail::getRuleid));
        // The setValue calls between beginInit and endInit populate the cards without going
        // through propertyChanged. updateView then redraws the card entry.
        this.getModel().beginInit();
        for (Map.Entry<String, List<YhsSjjtDetail>> entry : map.entrySet()) {
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
            YhsSjjtDetail detail = entry.getValue().get(0);
            String type = detail.getType();
            // Only the first detail's type picks the rule entity, so all details of one rule id
            // are treated as the same type.
            DynamicObject rule = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(detail.getRuleid()), ruleTypeMap.get(type));
            // 据规则id找到规则名称和税种，赋值
            // 卡片唯一键的赋值在前
            this.getModel().setValue(RULEID, rule.getLong("id"), rowIndex);
            this.getModel().setValue("org", detail.getOrg(), rowIndex);

            this.getModel().setValue("titlename", rule.getString("name"), rowIndex);
            this.getModel().setValue("taxitem", rule.getDynamicObject("taxitem").getString("name"), rowIndex);
            // The sum is rounded to two decimals half-up. For example, 10.004 +
            // 5.001 = 15.005 gives 15.01.
            BigDecimal amount = getAmount(detail.getRuleid(), entry.getValue());// 该卡片合计金额
            this.getModel().setValue("amount", amount, rowIndex);
            // Looks up the saved adjustment by the loaded rule's id. With no match, the adjustment
            // is zero and the explanation is null.
            BigDecimal adjustamount = getAdjustamount(rule.getString("id"), adjusts);
            this.getModel().setValue("adjustamount", adjustamount, rowIndex);
            // For example, an amount of 15.01 with an adjustment of -2.00 gives a total of 13.01.
            this.getModel().setValue("totalamount", BigDecimalUtil.addObject(amount, adjustamount), rowIndex);
            this.getModel().setValue("cardadjustexplain", getAdjustExplain(rule.getString("id"), adjusts), rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_CARD);
        // 追加手工录入卡片，并汇总金额
        appendCard(adjusts, details, customParams);

        // 3. 在左侧第一条卡片为默认选中项，要展现该卡片对应的规则原数明细
        Map.Entry<String, List<YhsSjjtDetail>> first = map.entrySet().stream().findFirst().get();
        clearEntry(ENTRYENTITY_LIST);
        setEntryentitylist(first.getKey(), details);

        // 缓存规则原数明细
        getPageCache().put("yhsSjjtDetail", JsonUtil.toJson(details));
    }

    /**
     * Adds one row to the adjustment history entry for each saved record. Nothing is added when
     * records is null or empty.
     */
    private void doSetAdjusRecordtList(List<YhsSjjtRecord> records) {
        if (EmptyCheckUtils.isNotEmpty(records)) {
            for (YhsSjjtRecord record : records) {
                // 添加一行
                int rowIndex = this.getModel().createNewEntryRow("entryentity");
                // 为新增行赋值
                this.getModel().setValue("adjusttype", record.getAdjusttype(), rowIndex);
                this.getModel().setValue("title", record.getTitle(), rowIndex);
                this.getModel().setValue("orgname", record.getOrg(), rowIndex);
                this.getModel().setValue("preadjust", record.getPreadjust(), rowIndex);
                this.getModel().setValue("postadjust", record.getPostadjust(), rowIndex);
                this.getModel().setValue("adjustexplain", record.getAdjustexplain(), rowIndex);
                this.getModel().setValue("creator", record.getCreator(), rowIndex);
                this.getModel().setValue("createtime", record.getCreatetime(), rowIndex);
            }
        }
    }

    /**
     * 对左侧的卡片重新计算调整金额
     *
     * @return
     */
    private Object calcAdjustsumamount() {
        // Sums totalamount across all cards, including the manual card, without rounding.
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        return entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 直接补充输入卡片
     *
     * @param adjustDetails
     * @param detailDatas
     */
    private void appendCard(List<YhsSjjtAdjust> adjustDetails, List<YhsSjjtDetail> detailDatas, Map<String, Object> customParams) {
        // 纯手工录入ruleid=0
        YhsSjjtAdjust savedAdjust = null;
        if (null != adjustDetails) {
            // The manual card's saved adjustment is the first one whose rule id is the string "0".
            Optional<YhsSjjtAdjust> optional = adjustDetails.stream().filter(s -> "0".equals(s.getRuleid())).findFirst();
            savedAdjust = optional.orElse(null);
        }
        // 创建一行
        int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        // 为新增行赋值
        this.getModel().setValue("titlename", ResManager.loadKDString("手工录入调整金额", "YhsSjjtDetailsFormPlugin_0", "taxc-tcret", new Object[0]),
            rowIndex);
        this.getModel().setValue("cardadjustexplain", (null != savedAdjust) ? savedAdjust.getAdjustexplain() : "", rowIndex);
        this.getModel().setValue("totalamount", (null != savedAdjust) ? savedAdjust.getTotalamount() : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue("adjustamount", (null != savedAdjust) ? savedAdjust.getAdjustamount() : BigDecimal.ZERO, rowIndex);
        this.getModel().setValue(RULEID, 0L, rowIndex);
        this.getModel().setValue("org", (null != savedAdjust) ? savedAdjust.getOrg() : 0L, rowIndex);

        Object cellvalue = customParams.get("cellvalue");
        // There are three cases. With no details and no saved adjustment, the card amount and both
        // header sums all take cellvalue. With no details but a saved adjustment, the saved amount
        // is used and the adjusted sum is amount plus adjustment, for example 100 + 5 = 105. With
        // details, the card amount is 0.
        if (null == detailDatas) {
            if (null == savedAdjust) {
                this.getModel().setValue("amount", cellvalue, rowIndex);
                // These header fields take no row index.
                this.getModel().setValue("sumamount", cellvalue);
                this.getModel().setValue("adjustsumamount", cellvalue);
            } else {
                BigDecimal amount = savedAdjust.getAmount();
                BigDecimal adjustamount = savedAdjust.getAdjustamount();
                this.getModel().setValue("amount", amount, rowIndex);
                this.getModel().setValue("sumamount", amount);
                this.getModel().setValue("adjustsumamount", amount.add(adjustamount));
            }
        } else {
            this.getModel().setValue("amount", 0, rowIndex);
            // Sums all details across every rule, rounded to two decimals. For example, 10.004 and
            // 5.001 give 15.01.
            this.getModel().setValue("sumamount", calcSumAmount(detailDatas));
            this.getModel().setValue("adjustsumamount", calcAdjustsumamount());
        }
    }

    /**
     * Returns the adjustment of the first entry whose rule id matches, or zero when there is no
     * list or no match.
     */
    private BigDecimal getAdjustamount(String ruleid, List<YhsSjjtAdjust> adjustDetails) {
        if (EmptyCheckUtils.isNotEmpty(adjustDetails)) {
            Optional<YhsSjjtAdjust> optional = adjustDetails.stream().filter(s -> StringUtil.equals(s.getRuleid(), ruleid)).findFirst();
            if (optional.isPresent()) {
                return optional.get().getAdjustamount();
            }
        }
        return BigDecimal.ZERO;
    }

    private String getAdjustExplain(String ruleid, List<YhsSjjtAdjust> adjustDetails) {
        if (EmptyCheckUtils.isNotEmpty(adjustDetails)) {
            return adjustDetails.stream().filter(s -> s.getRuleid().equals(ruleid)).findFirst().map(YhsSjjtAdjust::getAdjustexplain)
                .orElse(null);
        }
        return null;
    }

    private BigDecimal calcSumAmount(List<YhsSjjtDetail> yhsSjjtDetails) {
        if (!EmptyCheckUtils.isEmpty(yhsSjjtDetails)) {
            return yhsSjjtDetails.stream().map(YhsSjjtDetail::getAmount).reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * The caller passes a group that is already keyed by this rule id, so every detail passes the
     * filter and the whole group is summed.
     */
    private BigDecimal getAmount(String ruleid, List<YhsSjjtDetail> details) {
        if (EmptyCheckUtils.isNotEmpty(details)) {
            return details.stream().filter(s -> StringUtil.equals(s.getRuleid(), ruleid)).map(YhsSjjtDetail::getAmount)
                .reduce(BigDecimal.ZERO, BigDecimal::add).setScale(2, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    /**
     * Keeps totalamount = amount + adjustamount on the edited card. With an amount of 10, entering
     * an adjustment of 3 sets the total to 13. Entering a total of 8 sets the adjustment to -2.
     * Any of the three fields then refreshes the header sum.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();

        // Only the first entry of the change set is used for the row index and the new value.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if ("adjustamount".equals(name) || "totalamount".equals(name) || "otheradjustamount".equals(name)) {
            if ("adjustamount".equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("totalamount", adjustamount.add(amount), rowIndex);
            }
            if ("totalamount".equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue("amount", rowIndex);
                this.getModel().setValue("adjustamount", totalamount.subtract(amount), rowIndex);
            }
            refreshAdjustSumAmount();
        }
    }

    private void refreshAdjustSumAmount() {
        // Recomputes the header sum as the plain total of every card's totalamount.
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue("adjustsumamount", adjustsumamount);
    }

    /**
     * 重点在保存操作时
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs only for a Donothing operation whose key is "save". Other operations pass through
        // untouched.
        if (args.getSource() instanceof Donothing && "save".equals(((Donothing) args.getSource()).getOperateKey())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            String data = (String) customParams.get("data");
            YhsSjjtData yhsSjjtData = new YhsSjjtData();
            // Unlike the load path, a parse exception here is not caught. With no data, an empty
            // YhsSjjtData is filled and returned.
            if (StringUtil.isNotBlank(data)) {
                yhsSjjtData = JsonUtil.fromJson(data, YhsSjjtData.class);
            }
            String orgid = (String) customParams.get("orgid");
            String accorg = (String) customParams.get("accorg");
            String subtaxitem = (String) customParams.get("subtaxitem");
            String bizdimensionid = (String) customParams.get("bizdimensionid");
            Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
            DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
            if (EmptyCheckUtils.isNotEmpty(entryentitycard)) {
                // If a required card field is empty, the method returns without sending data back
                // or closing the dialog.
                if (!DetailDialogValidHelper.validMustInput(this, ENTRYENTITY_CARD, "cardadjustexplain", "totalamount", "amount")) {
                    return;
                }
                // # 调整金额合计 校验
                BigDecimal adjustsumamount = (BigDecimal) this.getModel().getValue("adjustsumamount");
                // A negative sum only shows a tip in the parent view, and the save continues. For
                // example, -5 makes ZERO.compareTo return 1.
                if (BigDecimal.ZERO.compareTo(adjustsumamount) > 0) {
                    this.getView().getParentView().showTipNotification(
                        ResManager.loadKDString("当前计税金额合计值存在负数", "YhsSjjtDetailsFormPlugin_1", "taxc-tcret", new Object[0]));
                }

                // # 调整记录
                addAdjustRecord(entryentitycard, yhsSjjtData);
                // 保存所有明细的调整信息
                // 直接替换原有信息
                List<YhsSjjtAdjust> newAdjusts = new ArrayList<>();
                for (DynamicObject dynamicObject : entryentitycard) {
                    YhsSjjtAdjust yhsSjjtAdjust = new YhsSjjtAdjust();
                    yhsSjjtAdjust.setRuleid(dynamicObject.getString("ruleid"));
                    yhsSjjtAdjust.setTitlename(dynamicObject.getString("titlename"));
                    yhsSjjtAdjust.setTaxitem(dynamicObject.getString("taxitem"));
                    yhsSjjtAdjust.setAmount(dynamicObject.getBigDecimal("amount"));
                    yhsSjjtAdjust.setAdjustamount(dynamicObject.getBigDecimal("adjustamount"));
                    yhsSjjtAdjust.setTotalamount(dynamicObject.getBigDecimal("totalamount"));
                    yhsSjjtAdjust.setAdjustexplain(dynamicObject.getString("cardadjustexplain"));
                    // Unlike the load path, orgid, accorg and subtaxitem have no defaults here and
                    // must be numeric strings.
                    yhsSjjtAdjust.setOrg(Long.valueOf(orgid));
                    yhsSjjtAdjust.setSkssqq(skssqq);
                    yhsSjjtAdjust.setSkssqz(skssqz);
                    yhsSjjtAdjust.setAccountorg(Long.valueOf(accorg));
                    yhsSjjtAdjust.setSubtaxitem(Long.valueOf(subtaxitem));
                    yhsSjjtAdjust.setBizdimensionid(bizdimensionid);
                    newAdjusts.add(yhsSjjtAdjust);
                }
                yhsSjjtData.setAdjusts(newAdjusts);
            }
            // Returned even when the card entry is empty. In that case data holds the parsed
            // original unchanged.
            customParams.put("adjustsumamount", this.getModel().getValue("adjustsumamount").toString());
            customParams.put("data", JsonUtil.toJson(yhsSjjtData));
            this.getView().returnDataToParent(customParams);
            this.getView().close();
        }
    }

    /**
     * Appends a change record for each card whose adjustment differs from its last recorded
     * post-adjustment value. The new records go into the list held by yhsSjjtData, which is
     * modified in place.
     */
    private void addAdjustRecord(DynamicObjectCollection entryentitycard, YhsSjjtData yhsSjjtData) {
        String manualAdjust = ResManager.loadKDString("手工录入调整金额", "YhsSjjtDetailsFormPlugin_0", "taxc-tcret", new Object[0]);
        List<YhsSjjtRecord> records = yhsSjjtData.getRecords();
        // 1. 已调整金额
        Map<String, BigDecimal> amountMap = new HashMap<>();
        if (EmptyCheckUtils.isNotEmpty(records)) {
            // The key is the title followed by the rule id. The merge function keeps the later
            // record, so the most recent post-adjustment value per key is the baseline.
            amountMap = records.stream()
                .collect(Collectors.toMap(d1 -> d1.getTitle() + d1.getRuleid(), YhsSjjtRecord::getPostadjust, (k, v) -> v));
        } else {
            records = new ArrayList<>();
            yhsSjjtData.setRecords(records);
        }
        // 2. 获取现有调整金额,与已调整金额比较,判断是否变化,只有变化才新增一条调整记录
        for (DynamicObject d : entryentitycard) {
            // The type is "2" for the manual-entry card, identified by its localized title, and
            // "1" for rule cards.
            String adjusttype = manualAdjust.equals(d.getString("titlename")) ? "2" : "1";
            String key = d.getString("titlename") + d.getString("ruleid");
            // A card with no earlier record has a baseline of zero, so a card with a zero
            // adjustment and no history adds no record.
            BigDecimal preAdjustAmount = amountMap.getOrDefault(key, BigDecimal.ZERO);
            BigDecimal currentAdjustAmount = d.getBigDecimal("adjustamount");
            // compareTo ignores scale, so 5.0 and 5.00 count as unchanged.
            if (preAdjustAmount.compareTo(currentAdjustAmount) == 0) {
                continue;
            }
            YhsSjjtRecord record = new YhsSjjtRecord();
            record.setAdjusttype(adjusttype);
            record.setRuleid(d.getLong("ruleid"));
            record.setTitle(d.getString("titlename"));
            record.setPreadjust(preAdjustAmount);
            record.setPostadjust(currentAdjustAmount);
            record.setAdjustexplain(d.getString("cardadjustexplain"));
            record.setOrg(d.getLong("org.id"));
            // Records the current user and time as the creator and creation time of the change.
            record.setCreator(RequestContext.get().getCurrUserId());
            record.setCreatetime(new Date());
            records.add(record);
        }
    }

    /**
     * 切换选中的卡片，对右侧规则原数明细选中数据
     *
     * @param evt
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        // 卡片
        CardEntry cardEntry = (CardEntry) evt.getSource();
        // 此处只会让选中一条
        List<Integer> rows = evt.getNewRows();
        // 最后一个是手工录入卡片，无需展示规则原数明细
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        // With no selection, or with the last card (the manual card) selected, it returns before
        // clearing, so the list keeps its current rows.
        if (rows.isEmpty() || entryentitycard.size() - 1 == rows.get(0)) {
            return;
        }
        // 从页面缓存读取规则原数明细
        clearEntry(ENTRYENTITY_LIST);
        // Reads the rule id without a row index and filters the cached details by its string form.
        Long ruleid = (Long) cardEntry.getModel().getValue(RULEID);
        if (ruleid != null) {
            String data = getPageCache().get("yhsSjjtDetail");
            if (StringUtil.isNotBlank(data)) {
                List<YhsSjjtDetail> details = JsonUtil.fromJsonList(data, YhsSjjtDetail.class);
                setEntryentitylist(ruleid.toString(), details);
            }
        }

    }

    /**
     * Removes every row of each named entry.
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }

    /**
     * 设置卡片明细
     *
     * @param ruleid
     * @param details
     */
    private void setEntryentitylist(String ruleid, List<YhsSjjtDetail> details) {
        if (CollectionUtils.isEmpty(details)) {
            return;
        }
        List<YhsSjjtDetail> currentRuleDetails = details.stream().filter(d -> d.getRuleid().equals(ruleid)).collect(Collectors.toList());
        // 循环赋值行界面属性
        this.getModel().beginInit();
        for (YhsSjjtDetail object : currentRuleDetails) {
            // 添加一行
            int rowIndex = this.getModel().createNewEntryRow(ENTRYENTITY_LIST);
            this.getModel().setValue("taxperiod", object.getTaxperiod(), rowIndex);
            this.getModel().setValue("bizname", object.getBizname(), rowIndex);
            this.getModel().setValue("table", object.getTable(), rowIndex);
            this.getModel().setValue("amountfield", object.getAmountfield(), rowIndex);
            this.getModel().setValue("datatype", object.getDatatype(), rowIndex);
            this.getModel().setValue("absolute", object.getAbsolute(), rowIndex);
            this.getModel().setValue("datadirection", object.getDatadirection(), rowIndex);
            this.getModel().setValue("fetchamount", object.getAmount(), rowIndex);
            this.getModel().setValue("filtercondition", object.getFiltercondition(), rowIndex);
            this.getModel().setValue("filtercondition_tag", object.getFiltercondition(), rowIndex);
        }
        this.getModel().endInit();
        this.getView().updateView(ENTRYENTITY_LIST);
    }

    @Override
    public void afterBindData(EventObject e) {
        // 数据初始化后，基于默认选中的卡片展现规则明细
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        // Calling selectRowsChanged with row 0 fills the list through the same path as a user
        // selection. When only the manual card exists, row 0 is also the last row, so nothing is
        // loaded.
        entryentitycard.selectCard(0);
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);

    }

}
