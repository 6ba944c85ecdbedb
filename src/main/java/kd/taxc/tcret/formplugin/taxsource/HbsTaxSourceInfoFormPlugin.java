/*
 * Drives an entry form for air and water pollutant tax-source data. The main model holds the tax
 * organization, the tax month and a comma-joined type naming up to six method tabs, first to six.
 * Each selected tab hosts a child page whose page id is cached under "loadtb-" plus the key.
 * Changes to org, month and type open, hide or confirm removal of those pages. Save validates the
 * selected pages' rows and writes final records, while temporary storage copies rows into staging
 * records. Both delete this org and month's staging data inside their transaction. Closing goes
 * through an unsaved-changes prompt steered by page-cache flags.
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxorg.TaxNameUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.utils.HbsUtils;

/**
 * @title: 大气和水污染物税源信息
 */
public class HbsTaxSourceInfoFormPlugin extends AbstractFormPlugin implements TabSelectListener {
    /**
     * Key of the tab container that hosts the child pages. It is used both to register the
     * tab-select listener and to select the first tab in showTab.
     */
    private static final String TABAP = "tabap";
    /**
     * Serves twice. It is the callback id of the confirm dialog opened when tab keys are
     * unchecked. It is also a page-cache flag set to "1" while the old type is being restored
     * after Cancel, so that the resulting property change is skipped once.
     */
    private static final String CHANGED_TYPE = "changed_type";
    /**
     * Page-cache key holding the type value in force before the user tried to uncheck tabs. It is
     * read back to restore the selection on Cancel, or when setTab finds the type null.
     */
    private static final String OLDTYPE = "OLDTYPE";

    //一类水、二类水、大气污染物-监测计算法 必填
    private static final List<String> ONE_MUSTINPUT = Lists.newArrayList("fqfspfl", "scndz", "ydndz", "zgndz", "wrwpfl", "wrwdlz", "dwse");
    //施工排放扬尘-抽样测算法 必填
    private static final List<String> SIX_MUSTINPUT = Lists.newArrayList("constructionarea", "characteristiccoefficien", "dwse");

    //一类水、二类水、大气污染物-产排污系数法 必填
    private static final List<String> TWO_MUSTINPUT = Lists.newArrayList("wrwdw", "jsjcdw", "jsjc", "syxs", "wrwdlz", "dwse");
    //一类水、二类水、大气污染物-物料衡算法 必填
    private static final List<String> THIRD_MUSTINPUT = Lists.newArrayList("wrwpfl", "wrwdlz", "dwse");

    //监测计算法 非负数
    private static final List<String> ONE_BIGTHANZERO = Lists.newArrayList("fqfspfl", "scndz", "ydndz", "zgndz", "wrwpfl", "bzndz", "bqyjse");
    //产排污系数法 非负数
    private static final List<String> TWO_BIGTHANZERO = Lists.newArrayList("jsjc", "bzndz", "cwxs", "pwxs", "bqyjse");
    //物料衡算法 非负数
    private static final List<String> THIRD_BIGTHANZERO = Lists.newArrayList("wrwpfl", "bzndz", "bqyjse");

    //PH值、色度、大肠菌群数、余氯量水污染物 必填
    private static final List<String> FOURTH_MUSTINPUT = Lists.newArrayList("fqfspfl", "wrwpfl", "dwse", "sdcbbs");

    //PH值、色度、大肠菌群数、余氯量水污染物 非负数
    private static final List<String> FOURTH_BIGTHANZERO = Lists.newArrayList("fqfspfl", "wrwpfl", "bzndz", "bqyjse");

    //禽畜养殖业、小型企业和第三产业-抽样测算法 必填
    private static final List<String> FIVE_MUSTINPUT = Lists.newArrayList("qcwrwdw", "tzl", "qcpwxs", "dwse");

    //禽畜养殖业、小型企业和第三产业-抽样测算法 非负数
    private static final List<String> FIVE_BIGTHANZERO = Lists.newArrayList("qcpwxs", "bqyjse");
    /**
     * Handed to the same checkBigThanZero helper as the non-negative lists, but with the "must be
     * greater than zero" message. The first, second, third and sixth handlers share it. The fourth
     * and fifth handlers pass their own inline lists that extend it.
     */
    private static final List<String> MUST_BIGTHANZERO = Lists.newArrayList("wrwdlz", "dwse");

    /**
     * Non-negative fields for the construction dust page; only sixEntryHandle uses it.
     */
    private static final List<String> SIX_BIGTHANZERO = Lists.newArrayList("constructionarea", "dustgenerationcoefficie", "reductioncoefficient", "characteristiccoefficien");

    /**
     * Seeds the new form from custom params, taking status from "status" or, when that is absent,
     * from "statusTest". Without an orgid, only the tabs for the current type are set up. With
     * "batchnew", the org is validated and set and the month is derived. With "temporarystorage",
     * org, month and type come from the params and org and month are locked. Both paths end with
     * setTab and showTab.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        Object orgid = customParams.get("orgid");
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        // An empty-string orgid is treated like a missing one, so only the tab setup runs.
        if (orgid == null || "".equals(orgid)) {
            this.setTab();
            this.showTab();
            return;
        }

        if (status != null && "batchnew".equals(status)) {

            // 组织及税种可用性校验
            String orgId = String.valueOf(orgid);
            // The four checks are joined with ||, so they run in order and stop at the first true
            // result. Any true result ends the method before org is set, and the tab setup at the
            // end is skipped as well.
            if (OrgCheckUtil.orgEnable(this.getView(), Long.valueOf(orgId), true)
                    || OrgCheckUtil.checkTaxcMainEnable(this.getView(), orgId, true)
                    || OrgCheckUtil.isTaxPayerAuth(this.getView(), orgId, true)
                    || OrgCheckUtil.taxCategoryEnable(orgId, this.getView(), "tcret", "hjbhs", true)) {
                return;
            }
            this.getModel().setValue("org", orgid);
            // monthLinkage proposes the month after the org's latest existing record as the tax
            // month. The staging lookup below reads that value, so it must run first.
            this.monthLinkage((String) orgid);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (org != null) {
                //税务组织
                Long taxOrgId = (Long) org.get("id");
                //税款所属月份
                Date taxmonth = (Date) this.getModel().getValue("taxmonth");
                if (taxmonth != null) {
                    QFilter orgFilter = new QFilter("org", "=", taxOrgId);
                    QFilter taxPeriodFilter = new QFilter("month", "=", taxmonth);
                    DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_airwater_tp", "org,month", new QFilter[]{orgFilter, taxPeriodFilter});
                    // Staging records already exist for this org and month, so the user is told to
                    // switch the pair or edit the staged data. The org and month stay filled in.
                    if (dynamicObjectCollection.size() != 0) {
                        this.getView().showErrorNotification(ResManager.loadKDString("当前组织属期已存在暂存数据，请切换组织属期或编辑暂存数据。", "HbsTaxSourceInfoFormPlugin_24", "taxc-tcret", new Object[0]));
                        this.getModel().setValue("org", orgid);
                        this.getModel().setValue("taxmonth", taxmonth);
                    }
                }
            }

        }
        //编辑暂存数据
        if (status != null && "temporarystorage".equals(status)) {
            Object month = customParams.get("month");
            Object type = customParams.get("type");
            this.getModel().setValue("org", orgid);
            this.getModel().setValue("taxmonth", month);
            this.getModel().setValue("type", type);
            // Org and month are locked here because temporary storage deletes and rewrites staging
            // records keyed by exactly this pair.
            this.getView().setEnable(Boolean.FALSE, new String[]{"org"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"taxmonth"});
        }
        this.setTab();
        this.showTab();
    }

    /**
     * Hides all six method tabs, then reveals only the keys listed in type. For ",first,third" the
     * split gives "", "first" and "third", and setVisible runs for each of them, including the
     * empty key. A null type is answered by writing the value cached under OLDTYPE back into the
     * model and showing a tip, which leaves every tab hidden.
     */
    private void setTab() {
        getView().setVisible(false, "first", "second", "third", "fourth", "five", "six");
        String types = (String) getModel().getValue("type");
        if (types == null) {
            getModel().setValue("type", getPageCache().get(OLDTYPE));
            getView().showTipNotification(ResManager.loadKDString("“申报的污染物种类及其计算方法”至少选择一项。", "HbsTaxSourceInfoFormPlugin_37", "taxc-tcret", new Object[0]));
            return;
        }
        String[] typeList = types.split(",");
        for (String type : typeList) {
            getView().setVisible(true, type);
        }
    }


    /**
     * Handles the toolbar. "quit" runs the unsaved-changes close flow. "save" validates the
     * selected pages one by one, stops at the first handler that reports errors, and then saves
     * all collected rows at once. "temporarystorage" copies rows from every loaded page without
     * validation. Any exception escaping these branches is caught at the end and shown only as a
     * loading tip.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        try {
            if ("quit".equals(itemKey)) {
                this.close(null);
            }
            if ("save".equals(itemKey)) {
                //保存
                IDataModel model = this.getView().getModel();
                //税务组织
                DynamicObject org = (DynamicObject) model.getValue("org");
                // Saving is refused when the tax main data check for the organization does not
                // succeed. A null org skips this check.
                if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "HbsTaxSourceInfoFormPlugin_0", "taxc-tcret", new Object[0]));
                    return;
                }
                //税款所属月份
                Object taxMonth = model.getValue("taxmonth");
                //申报的污染物种类及其计算方法
                String type = (String) model.getValue("type");
                // errorMesge and needAdd are shared by all handlers. Each handler returns true as
                // soon as errorMesge is non-empty, so any later handler starts with an empty list.
                // needAdd only grows with rows from pages that passed.
                List<String> errorMesge = Lists.newArrayList();
                DynamicObjectCollection needAdd = new DynamicObjectCollection();

                // contains matches each key as a substring of the comma-joined type string. None
                // of the six keys occurs inside another, so each test hits only its own key.
                if (type.contains("first")) {
                    if (firstEntryHandle(org, taxMonth, errorMesge, needAdd)) {
                        return;
                    }
                }

                if (type.contains("second")) {
                    if (twoEntryHandle(org, taxMonth, errorMesge, needAdd)) {
                        return;
                    }
                }

                if (type.contains("third")) {
                    if (thirdEntryHandle(org, taxMonth, errorMesge, needAdd)) {
                        return;
                    }
                }

                if (type.contains("fourth")) {
                    if (fourEntryHandle(org, taxMonth, errorMesge, needAdd)) {
                        return;
                    }
                }
                if (type.contains("five")) {
                    if (fiveEntryHandle(org, taxMonth, errorMesge, needAdd)) {
                        return;
                    }
                }
                if (type.contains("six")) {
                    if (sixEntryHandle(org, taxMonth, errorMesge, needAdd)) {
                        return;
                    }
                }

                // When no selected page produced rows, nothing is written and the form simply
                // closes.
                if (!CollectionUtils.isEmpty(needAdd)) {
                    // The record save and the two staging deletes share one transaction.
                    // markRollback on any exception undoes them together, and the method returns
                    // without closing so the user can retry.
                    try (final TXHandle handle = TX.required()) {
                        try {
                            // One operation log entry is written per billno of the built rows,
                            // before the save itself.
                            recordOperatorLog(needAdd.stream().map(s -> s.getString("billno")).collect(Collectors.toList()));
                            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));
                            // After the final records are written, rows in both staging entities
                            // that match this org and month are deleted.
                            QFilter orgFilter = new QFilter("org", "=", org.get("id"));
                            QFilter taxPeriodFilter = new QFilter("month", "=", taxMonth);
                            DeleteServiceHelper.delete("tdm_airwater_tp", new QFilter[]{orgFilter, taxPeriodFilter});
                            DeleteServiceHelper.delete("tdm_pollute_airwater_tp", new QFilter[]{orgFilter, taxPeriodFilter});
                        } catch (Exception e) {
                            handle.markRollback();
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("保存失败：%s", "HbsTaxSourceInfoFormPlugin_38", "taxc-tcret", new Object[0]), e.getMessage()));
                            return;
                        }
                    }

                }
                // Reached after a successful save or when nothing was collected. closeView marks
                // the close as code-initiated, so beforeClosed does not prompt.
                this.closeView();
            }

            // Every key other than temporary storage stops here, including the save and quit paths
            // once they finish.
            if (!"temporarystorage".equals(itemKey)) {
                return;
            }
            //暂存
            IDataModel model = this.getView().getModel();
            DynamicObject org = (DynamicObject) model.getValue("org");
            Object taxMonth = model.getValue("taxmonth");
            Object type = model.getValue("type");
            DynamicObjectCollection needAdd = new DynamicObjectCollection();
            boolean emptyEntryentity = true;
            // Staging needs the full org, month and type key. A type equal to ",," is rejected
            // just like a missing org or month.
            if (org == null || taxMonth == null || ",,".equals(type)) {
                this.getView().showErrorNotification(ResManager.loadKDString("暂存失败：税务组织、税款所属月份、申报的污染物种类及其计算方法均不能为空。", "HbsTaxSourceInfoFormPlugin_21", "taxc-tcret", new Object[0]));
                return;
            }
            //监测计算法
            String firstPageId = getPageCache().get("loadtb-first");
            IFormView firstView = this.getView().getView(firstPageId);
            if (firstView != null) {
                DynamicObjectCollection entryentity = firstView.getModel().getEntryEntity("entryentity");
                if (!CollectionUtils.isEmpty(entryentity)) {
                    for (DynamicObject entry : entryentity) {
                        // entryToTpObject builds the staging object from the row, org, month and
                        // status. The lines below copy the method fields, renaming fqfspfl to
                        // emissions and ydndz to yjndz. templatefrom records the source page as
                        // "1" to "6".
                        DynamicObject dynamicObject = HbsUtils.entryToTpObject(entry, org, taxMonth, status);
                        dynamicObject.set("execstandard", entry.get("execstandard"));
                        dynamicObject.set("bzndz", entry.get("bzndz"));
                        dynamicObject.set("emissions", entry.get("fqfspfl"));
                        dynamicObject.set("scndz", entry.get("scndz"));
                        dynamicObject.set("yjndz", entry.get("ydndz"));
                        dynamicObject.set("zgndz", entry.get("zgndz"));
                        dynamicObject.set("templatefrom", "1");
                        needAdd.add(dynamicObject);
                        emptyEntryentity = false;
                    }
                }
            }

            //产排污系数法
            String secondPageId = getPageCache().get("loadtb-second");
            IFormView secondView = this.getView().getView(secondPageId);
            if (secondView != null) {
                DynamicObjectCollection entryentity = secondView.getModel().getEntryEntity("entryentity");
                if (!CollectionUtils.isEmpty(entryentity)) {
                    for (DynamicObject entry : entryentity) {
                        // Same copy for the coefficient page, tagged "2"; all ten copied fields
                        // keep their names.
                        DynamicObject dynamicObject = HbsUtils.entryToTpObject(entry, org, taxMonth, status);
                        dynamicObject.set("execstandard", entry.get("execstandard"));
                        dynamicObject.set("bzndz", entry.get("bzndz"));
                        dynamicObject.set("wrwdw", entry.get("wrwdw"));
                        dynamicObject.set("jsjcdw", entry.get("jsjcdw"));
                        dynamicObject.set("jsjc", entry.get("jsjc"));
                        dynamicObject.set("syxs", entry.get("syxs"));
                        dynamicObject.set("wrwpfl", entry.get("wrwpfl"));
                        dynamicObject.set("cwxs", entry.get("cwxs"));
                        dynamicObject.set("pwxs", entry.get("pwxs"));
                        dynamicObject.set("hsz", entry.get("hsz"));
                        dynamicObject.set("templatefrom", "2");
                        needAdd.add(dynamicObject);
                        emptyEntryentity = false;
                    }
                }
            }
            //物料衡算法
            String thirdPageId = getPageCache().get("loadtb-third");
            IFormView thirdView = this.getView().getView(thirdPageId);
            if (thirdView != null) {
                DynamicObjectCollection entryentity = thirdView.getModel().getEntryEntity("entryentity");
                if (!CollectionUtils.isEmpty(entryentity)) {
                    for (DynamicObject entry : entryentity) {
                        // The material balance page adds only execstandard and bzndz beyond what
                        // entryToTpObject fills.
                        DynamicObject dynamicObject = HbsUtils.entryToTpObject(entry, org, taxMonth, status);
                        dynamicObject.set("execstandard", entry.get("execstandard"));
                        dynamicObject.set("bzndz", entry.get("bzndz"));
                        dynamicObject.set("templatefrom", "3");
                        needAdd.add(dynamicObject);
                        emptyEntryentity = false;
                    }
                }
            }

            //PH值、色度、大肠菌群数、余氯量水污染物
            String fourthPageId = getPageCache().get("loadtb-fourth");
            IFormView fourthView = this.getView().getView(fourthPageId);
            if (fourthView != null) {
                DynamicObjectCollection entryentity = fourthView.getModel().getEntryEntity("entryentity");
                if (!CollectionUtils.isEmpty(entryentity)) {
                    for (DynamicObject entry : entryentity) {
                        DynamicObject dynamicObject = HbsUtils.entryToTpObject(entry, org, taxMonth, status);
                        dynamicObject.set("execstandard", entry.get("execstandard"));
                        dynamicObject.set("bzndz", entry.get("bzndz"));
                        dynamicObject.set("emissions", entry.get("fqfspfl"));
                        dynamicObject.set("sdcbbs", entry.get("sdcbbs"));
                        dynamicObject.set("templatefrom", "4");
                        needAdd.add(dynamicObject);
                        emptyEntryentity = false;
                    }
                }
            }

            //禽畜养殖业、小型企业和第三产业
            String fivePageId = getPageCache().get("loadtb-five");
            IFormView fiveView = this.getView().getView(fivePageId);
            if (fiveView != null) {
                DynamicObjectCollection entryentity = fiveView.getModel().getEntryEntity("entryentity");
                if (!CollectionUtils.isEmpty(entryentity)) {
                    for (DynamicObject entry : entryentity) {
                        // The sampling page copies its three coefficient and quantity fields and
                        // carries no execstandard or bzndz.
                        DynamicObject dynamicObject = HbsUtils.entryToTpObject(entry, org, taxMonth, status);
                        dynamicObject.set("qcwrwdw", entry.get("qcwrwdw"));
                        dynamicObject.set("qcpwxs", entry.get("qcpwxs"));
                        dynamicObject.set("tzl", entry.get("tzl"));
                        dynamicObject.set("templatefrom", "5");
                        needAdd.add(dynamicObject);
                        emptyEntryentity = false;
                    }
                }
            }

            //施工排放扬尘
            String sixPageId = getPageCache().get("loadtb-six");
            IFormView sixView = this.getView().getView(sixPageId);
            if (sixView != null) {
                DynamicObjectCollection entryentity = sixView.getModel().getEntryEntity("entryentity");
                if (!CollectionUtils.isEmpty(entryentity)) {
                    for (DynamicObject entry : entryentity) {
                        DynamicObject dynamicObject = HbsUtils.entryToTpObject(entry, org, taxMonth, status);
                        dynamicObject.set("constructionarea", entry.get("constructionarea"));
                        dynamicObject.set("dustgenerationcoefficie", entry.get("dustgenerationcoefficie"));
                        dynamicObject.set("reductioncoefficient", entry.get("reductioncoefficient"));
                        dynamicObject.set("characteristiccoefficien", entry.get("characteristiccoefficien"));
                        dynamicObject.set("templatefrom", "6");
                        needAdd.add(dynamicObject);
                        emptyEntryentity = false;
                    }
                }
            }

            // emptyEntryentity stays true only when no loaded page had a row. In that case nothing
            // is deleted and an error is shown instead.
            if (!emptyEntryentity) {
                if (!CollectionUtils.isEmpty(needAdd)) {
                    try (final TXHandle handle = TX.required()) {
                        try {
                            // Unlike final save, staging first deletes this org and month's
                            // existing staging data and then writes the new rows, so each
                            // temporary storage replaces the previous one. saveToObject adds one
                            // more record carrying the current type string.
                            QFilter orgFilter = new QFilter("org", "=", org.get("id"));
                            QFilter taxPeriodFilter = new QFilter("month", "=", taxMonth);
                            DeleteServiceHelper.delete("tdm_airwater_tp", new QFilter[]{orgFilter, taxPeriodFilter});
                            DeleteServiceHelper.delete("tdm_pollute_airwater_tp", new QFilter[]{orgFilter, taxPeriodFilter});
                            SaveServiceHelper.save(needAdd.toArray(new DynamicObject[0]));

                            DynamicObject dynamicObject = HbsUtils.saveToObject(org, taxMonth, this.getModel().getDataEntity().getString("type"));
                            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
                        } catch (Exception e) {
                            handle.markRollback();
                            this.getView().showErrorNotification(String.format(ResManager.loadKDString("暂存失败：%s", "HbsTaxSourceInfoFormPlugin_39", "taxc-tcret", new Object[0]), e.getMessage()));
                            return;
                        }
                    }

                    // Success is announced and logged only after the transaction block completes
                    // without an exception.
                    this.getView().showSuccessNotification(ResManager.loadKDString("暂存成功", "HbsTaxSourceInfoFormPlugin_22", "taxc-tcret", new Object[0]));
                    String operateName = ResManager.loadKDString("暂存", "YhsTaxSourceGatherFormPlugin_5", "taxc-tcret", new Object[0]);
                    String operateDescription = ResManager.loadKDString("大气和水污染物采集暂存成功。", "YhsTaxSourceGatherFormPlugin_6", "taxc-tcret", new Object[0]);
                    OperatorDialogUtils.operateDialog("ccxws", "tdm_pollution_air_water", operateName, operateDescription);

                }
                // Marks the form as stored, so close() skips the unsaved-changes prompt even
                // though the child models still report changes.
                getPageCache().put("close", "true");
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("暂存失败：当前组织属期申报类型不存在需要采集的数据。", "HbsTaxSourceInfoFormPlugin_36", "taxc-tcret", new Object[0]));
            }

        } catch (Exception e) {
            // Exceptions from any branch, for example a child page that has not finished opening,
            // end up as this tip.
            this.getView().showTipNotification(ResManager.loadKDString("数据加载中", "HbsTaxSourceInfoFormPlugin_23", "taxc-tcret", new Object[0]));
        }

    }

    /**
     * Validates the construction dust page in a single pass over the rows. It checks required
     * fields, non-negative fields, fields that must exceed zero, and runs checkOnlyOne against the
     * org and month. On errors it shows the combined messages and returns true so itemClick stops.
     * Otherwise it appends one built record per row to needAdd and returns false. Unlike the other
     * handlers, it has no second phase and no checkJmxzDm call.
     */
    private boolean sixEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        String sixPageId = getPageCache().get("loadtb-six");
        IFormView sixView = this.getView().getView(sixPageId);
        if (sixView != null) {
            DynamicObjectCollection entryentity = sixView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentity)) {
                for (DynamicObject dynamicObject : entryentity) {
                    HbsUtils.checkMustinput(SIX_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("【施工排放扬尘-抽样测算法】第%s行：请按要求填写", "HbsTaxSourceInfoFormPlugin_31", "taxc-tcret", new Object[0]));
                    //非负数
                    HbsUtils.checkBigThanZero(SIX_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【施工排放扬尘-抽样测算法】第%s行：以下字段不可为负数", "HbsTaxSourceInfoFormPlugin_32", "taxc-tcret", new Object[0]));
                    //大于0
                    HbsUtils.checkBigThanZero(MUST_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【施工排放扬尘-抽样测算法】第%s行：以下字段录入的值需要大于0", "HbsTaxSourceInfoFormPlugin_33", "taxc-tcret", new Object[0]));

                    //检查只有一条
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("【施工排放扬尘-抽样测算法】第%s行：", "HbsTaxSourceInfoFormPlugin_34", "taxc-tcret", new Object[0]));
                }
                // Called with only the list, checkMustinput merges the collected messages into the
                // single notification text.
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                // Rows are converted only after every row has passed, so needAdd never holds part
                // of a failed page.
                for (DynamicObject entry : entryentity) {
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    dynamicObject.set("constructionarea", entry.get("constructionarea"));
                    dynamicObject.set("dustgenerationcoefficie", entry.get("dustgenerationcoefficie"));
                    dynamicObject.set("reductioncoefficient", entry.get("reductioncoefficient"));
                    dynamicObject.set("characteristiccoefficien", entry.get("characteristiccoefficien"));
                    dynamicObject.set("templatefrom", "6");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Validates the livestock and small-business sampling page in two phases. The first phase runs
     * field checks and checkWrwdlz. Only if that phase produced no message does the second run
     * checkJmxzDm with "2" and checkOnlyOne. Each phase shows its messages and returns true if any
     * exist. Rows are built and tagged "5" only when both phases pass.
     */
    private boolean fiveEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        String fivePageId = getPageCache().get("loadtb-five");
        IFormView fiveView = this.getView().getView(fivePageId);
        if (fiveView != null) {
            DynamicObjectCollection entryentityFive = fiveView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentityFive)) {
                for (DynamicObject dynamicObject : entryentityFive) {
                    HbsUtils.checkMustinput(FIVE_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("【禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：请按要求填写", "HbsTaxSourceInfoFormPlugin_17", "taxc-tcret", new Object[0]));
                    //非负
                    HbsUtils.checkBigThanZero(FIVE_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【禽畜养殖业、小型企业和第三产业-抽样测算法】：以下字段不可为负数", "HbsTaxSourceInfoFormPlugin_18", "taxc-tcret", new Object[0]));
                    //大于0
                    HbsUtils.checkBigThanZero(Lists.newArrayList("wrwdlz", "dwse", "tzl", "qcpwxs"), dynamicObject, errorMesge, ResManager.loadKDString("【禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：以下字段录入的值需要大于0", "HbsTaxSourceInfoFormPlugin_19", "taxc-tcret", new Object[0]));

                    //校验污染物当量值
                    HbsUtils.checkWrwdlz(dynamicObject, errorMesge, ResManager.loadKDString("【禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：", "HbsTaxSourceInfoFormPlugin_20", "taxc-tcret", new Object[0]));


                }
                // The first phase stops here, so the per-row lookups below never run on rows that
                // failed the basic input checks.
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }

                for (DynamicObject dynamicObject : entryentityFive) {
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "2", ResManager.loadKDString("【禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：", "HbsTaxSourceInfoFormPlugin_20", "taxc-tcret", new Object[0]));

                    //检查只有一条
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("【禽畜养殖业、小型企业和第三产业-抽样测算法】第%s行：", "HbsTaxSourceInfoFormPlugin_20", "taxc-tcret", new Object[0]));

                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }

                for (DynamicObject entry : entryentityFive) {
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    dynamicObject.set("qcwrwdw", entry.get("qcwrwdw"));
                    dynamicObject.set("qcpwxs", entry.get("qcpwxs"));
                    dynamicObject.set("tzl", entry.get("tzl"));
                    dynamicObject.set("templatefrom", "5");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Same two-phase flow for the pH, colour, coliform and residual chlorine page. The first phase
     * has required and sign checks, with an inline greater-than-zero list that adds sdcbbs. The
     * second phase runs checkJmxzDm with "2" and checkOnlyOne. Passing rows carry fqfspfl over as
     * emissions and are tagged "4".
     */
    private boolean fourEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        String fourthPageId = getPageCache().get("loadtb-fourth");
        IFormView fourthView = this.getView().getView(fourthPageId);
        if (fourthView != null) {
            DynamicObjectCollection entryentityFourth = fourthView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentityFourth)) {

                for (DynamicObject dynamicObject : entryentityFourth) {
                    HbsUtils.checkMustinput(FOURTH_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("【PH值、色度、大肠菌群数、余氯量水污染物】第%s行：请按要求填写", "HbsTaxSourceInfoFormPlugin_13", "taxc-tcret", new Object[0]));
                    //非负数
                    HbsUtils.checkBigThanZero(FOURTH_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【PH值、色度、大肠菌群数、余氯量水污染物】：以下字段不可为负数", "HbsTaxSourceInfoFormPlugin_14", "taxc-tcret", new Object[0]));
                    //大于0
                    HbsUtils.checkBigThanZero(Lists.newArrayList("wrwdlz", "dwse", "sdcbbs"), dynamicObject, errorMesge, ResManager.loadKDString("【PH值、色度、大肠菌群数、余氯量水污染物】第%s行：以下字段录入的值需要大于0", "HbsTaxSourceInfoFormPlugin_15", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }

                for (DynamicObject dynamicObject : entryentityFourth) {
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "2", ResManager.loadKDString("【PH值、色度、大肠菌群数、余氯量水污染物】第%s行：", "HbsTaxSourceInfoFormPlugin_16", "taxc-tcret", new Object[0]));

                    //检查只有一条
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("【PH值、色度、大肠菌群数、余氯量水污染物】第%s行：", "HbsTaxSourceInfoFormPlugin_16", "taxc-tcret", new Object[0]));

                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentityFourth) {
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    dynamicObject.set("execstandard", entry.get("execstandard"));
                    dynamicObject.set("bzndz", entry.get("bzndz"));
                    dynamicObject.set("emissions", entry.get("fqfspfl"));
                    dynamicObject.set("sdcbbs", entry.get("sdcbbs"));
                    dynamicObject.set("templatefrom", "4");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Two-phase validation for the material balance page. It is the only handler that passes "3"
     * to checkJmxzDm. Passing rows copy just execstandard and bzndz beyond what entryToObject
     * fills, and are tagged "3".
     */
    private boolean thirdEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        String thirdPageId = getPageCache().get("loadtb-third");
        IFormView thirdView = this.getView().getView(thirdPageId);
        if (thirdView != null) {
            DynamicObjectCollection entryentityThird = thirdView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentityThird)) {
                for (DynamicObject dynamicObject : entryentityThird) {
                    HbsUtils.checkMustinput(THIRD_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-物料衡算法】第%s行：请按要求填写", "HbsTaxSourceInfoFormPlugin_9", "taxc-tcret", new Object[0]));
                    //非负数
                    HbsUtils.checkBigThanZero(THIRD_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-物料衡算法】第%s行：以下字段不可为负数", "HbsTaxSourceInfoFormPlugin_10", "taxc-tcret", new Object[0]));
                    //大于0
                    HbsUtils.checkBigThanZero(MUST_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-物料衡算法】第%s行：以下字段录入的值需要大于0", "HbsTaxSourceInfoFormPlugin_11", "taxc-tcret", new Object[0]));
                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject dynamicObject : entryentityThird) {
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "3", ResManager.loadKDString("【一类水、二类水、大气污染物-物料衡算法】第%s行：", "HbsTaxSourceInfoFormPlugin_12", "taxc-tcret", new Object[0]));

                    //检查只有一条
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-物料衡算法】第%s行：", "HbsTaxSourceInfoFormPlugin_12", "taxc-tcret", new Object[0]));

                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentityThird) {
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    dynamicObject.set("execstandard", entry.get("execstandard"));
                    dynamicObject.set("bzndz", entry.get("bzndz"));
                    dynamicObject.set("templatefrom", "3");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Two-phase validation of the production and discharge coefficient page, passing "2" to
     * checkJmxzDm. Built rows copy ten method fields under their own names and are tagged "2".
     */
    private boolean twoEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        String secondPageId = getPageCache().get("loadtb-second");
        IFormView secondView = this.getView().getView(secondPageId);
        if (secondView != null) {
            DynamicObjectCollection entryentitySecond = secondView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentitySecond)) {
                for (DynamicObject dynamicObject : entryentitySecond) {
                    HbsUtils.checkMustinput(TWO_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-产排污系数法】第%s行：请按要求填写", "HbsTaxSourceInfoFormPlugin_5", "taxc-tcret", new Object[0]));
                    //非负数
                    HbsUtils.checkBigThanZero(TWO_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-产排污系数法】第%s行：以下字段不可为负数", "HbsTaxSourceInfoFormPlugin_6", "taxc-tcret", new Object[0]));
                    //大于0
                    HbsUtils.checkBigThanZero(MUST_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-产排污系数法】第%s行：以下字段录入的值需要大于0", "HbsTaxSourceInfoFormPlugin_7", "taxc-tcret", new Object[0]));

                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }

                for (DynamicObject dynamicObject : entryentitySecond) {
                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "2", ResManager.loadKDString("【一类水、二类水、大气污染物-产排污系数法】第%s行：", "HbsTaxSourceInfoFormPlugin_8", "taxc-tcret", new Object[0]));

                    //检查只有一条
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-产排污系数法】第%s行：", "HbsTaxSourceInfoFormPlugin_8", "taxc-tcret", new Object[0]));

                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }
                for (DynamicObject entry : entryentitySecond) {
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    dynamicObject.set("execstandard", entry.get("execstandard"));
                    dynamicObject.set("bzndz", entry.get("bzndz"));
                    dynamicObject.set("wrwdw", entry.get("wrwdw"));
                    dynamicObject.set("jsjcdw", entry.get("jsjcdw"));
                    dynamicObject.set("jsjc", entry.get("jsjc"));
                    dynamicObject.set("syxs", entry.get("syxs"));
                    dynamicObject.set("wrwpfl", entry.get("wrwpfl"));
                    dynamicObject.set("cwxs", entry.get("cwxs"));
                    dynamicObject.set("pwxs", entry.get("pwxs"));
                    dynamicObject.set("hsz", entry.get("hsz"));
                    dynamicObject.set("templatefrom", "2");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    /**
     * Two-phase validation of the monitoring calculation page, the first handler itemClick calls;
     * it passes "1" to checkJmxzDm. Passing rows map fqfspfl to emissions and ydndz to yjndz,
     * matching the temporary storage copy, and are tagged "1".
     */
    private boolean firstEntryHandle(DynamicObject org, Object taxMonth, List<String> errorMesge, DynamicObjectCollection needAdd) {
        String firstPageId = getPageCache().get("loadtb-first");
        IFormView firstView = this.getView().getView(firstPageId);
        if (firstView != null) {
            DynamicObjectCollection entryentityOne = firstView.getModel().getEntryEntity("entryentity");
            if (!CollectionUtils.isEmpty(entryentityOne)) {
                for (DynamicObject dynamicObject : entryentityOne) {
                    HbsUtils.checkMustinput(ONE_MUSTINPUT, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-监测计算法】第%s行：请按要求填写", "HbsTaxSourceInfoFormPlugin_1", "taxc-tcret", new Object[0]));
                    //非负数
                    HbsUtils.checkBigThanZero(ONE_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-监测计算法】第%s行：以下字段不可为负数", "HbsTaxSourceInfoFormPlugin_2", "taxc-tcret", new Object[0]));
                    //大于0
                    HbsUtils.checkBigThanZero(MUST_BIGTHANZERO, dynamicObject, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-监测计算法】第%s行：以下字段录入的值需要大于0", "HbsTaxSourceInfoFormPlugin_3", "taxc-tcret", new Object[0]));

                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }

                for (DynamicObject dynamicObject : entryentityOne) {

                    HbsUtils.checkJmxzDm(dynamicObject, org.getLong("id"), errorMesge, "1", ResManager.loadKDString("【一类水、二类水、大气污染物-监测计算法】第%s行：", "HbsTaxSourceInfoFormPlugin_4", "taxc-tcret", new Object[0]));

                    //检查只有一条
                    HbsUtils.checkOnlyOne(dynamicObject, org.get("id"), taxMonth, errorMesge, ResManager.loadKDString("【一类水、二类水、大气污染物-监测计算法】第%s行：", "HbsTaxSourceInfoFormPlugin_4", "taxc-tcret", new Object[0]));

                }
                if (!CollectionUtils.isEmpty(errorMesge)) {
                    this.getView().showErrorNotification(HbsUtils.checkMustinput(errorMesge));
                    return true;
                }

                for (DynamicObject entry : entryentityOne) {
                    DynamicObject dynamicObject = HbsUtils.entryToObject(entry, org, taxMonth);
                    dynamicObject.set("execstandard", entry.get("execstandard"));
                    dynamicObject.set("bzndz", entry.get("bzndz"));
                    dynamicObject.set("emissions", entry.get("fqfspfl"));
                    dynamicObject.set("scndz", entry.get("scndz"));
                    dynamicObject.set("yjndz", entry.get("ydndz"));
                    dynamicObject.set("zgndz", entry.get("zgndz"));
                    dynamicObject.set("templatefrom", "1");
                    needAdd.add(dynamicObject);
                }
            }
        }
        return false;
    }

    //判断数据是否发生改动
    private boolean haveChange() {
        // A null type counts as changed, so closing then always asks for confirmation. Otherwise
        // each non-empty key names a tab control, and the view that control exposes is asked
        // whether its model data changed. The first changed view returns true.
        String type = getModel().getDataEntity().getString("type");
        if (type == null) {
            return true;
        }
        String[] split = type.split(",");
        for (String name : split) {
            if (StringUtils.isNotEmpty(name)) {
                if (getControl(name).getView().getModel().getDataChanged()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles both confirm dialogs. For "bar_cancel", a Yes result closes through closeView. For
     * CHANGED_TYPE, Yes accepts the narrowed type and setTab hides the unchecked tabs. Any other
     * result sets the flag to "1" and writes the cached old type back; the property change this
     * causes finds the flag and returns without reopening pages.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        String callBackId = e.getCallBackId();
        if ("bar_cancel".equals(callBackId)) {
            if (e.getResult() == MessageBoxResult.Yes) {
                this.closeView();
            }
        }
        if (CHANGED_TYPE.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(e.getResult())) {
                this.setTab();
                return;
            }
            this.getPageCache().put(CHANGED_TYPE, "1");
            this.getModel().setValue("type", this.getPageCache().get(OLDTYPE));
        }
    }

    /**
     * Registers the listeners so that tab selection on tabap and clicks on toolbar toolbara reach
     * this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addTabSelectListener(this, TABAP);
        this.addItemClickListeners("toolbara");
    }

    /**
     * Adds the listener to every named tab that resolves to a control; names that resolve to null
     * are skipped.
     */
    public void addTabSelectListener(TabSelectListener form, String... tabName) {
        Tab tab = null;
        int len = tabName.length;
        for (int i = 0; i < len; ++i) {
            tab = getControl(tabName[i]);
            if (tab != null) {
                tab.addTabSelectListener(form);
            }
        }

    }


    @Override
    public void tabSelected(TabSelectEvent evt) {
    }

    /**
     * Maps a tab key to the child form shown inside that tab; an empty or unknown key does
     * nothing. Each call opens the page again through showFormInnerTabPage and overwrites its
     * cached page id.
     */
    private void showPage(String tabKey) {
        if (StringUtils.isEmpty(tabKey)) {
            return;
        }
        switch (tabKey) {
            case "first": //一类水、二类水、大气污染物 监测计算法
                this.showFormInnerTabPage("tcret_one_air_jcjsf", tabKey);
                break;
            case "second":  //一类水、二类水、大气污染物 产排污系数法
                this.showFormInnerTabPage("tcret_two_air_cpwxsf", tabKey);
                break;
            case "third":  //一类水、二类水、大气污染物 物料衡算法
                this.showFormInnerTabPage("tcret_third_air_wlhsf", tabKey);
                break;
            case "fourth": //PH值、色度、大肠菌群数、余氯量水污染物
                this.showFormInnerTabPage("tcret_fourth_water_psdcyl", tabKey);
                break;
            case "five": //禽畜养殖业、小型企业和第三产业 抽样测算法
                this.showFormInnerTabPage("tcret_five_qc_cycsf", tabKey);
                break;
            case "six":  //施工排放扬尘 抽样测算法
                this.showFormInnerTabPage("tcret_six_sgpfyc", tabKey);
                break;
            default:
                break;
        }
    }



    /**
     * True once showFormInnerTabPage has cached a page id for the key.
     */
    private boolean isLoaded(String key) {
        return null != this.getPageCache().get("loadtb-" + key);
    }

    /**
     * Drops all six cached page ids. After this, the handlers and temporary storage find no child
     * view for any tab.
     */
    private void batchRemove() {
        this.getPageCache().remove("loadtb-first");
        this.getPageCache().remove("loadtb-second");
        this.getPageCache().remove("loadtb-third");
        this.getPageCache().remove("loadtb-fourth");
        this.getPageCache().remove("loadtb-five");
        this.getPageCache().remove("loadtb-six");
    }

    /**
     * Opens pageName inside the tab container named tbName. The page id is read from the new
     * parameter and stored under "loadtb-" plus tbName; the save and storage code use this entry
     * to find the child view. The custom params map from this form's show parameter gets "fromno"
     * set to the tab key and is handed to the child.
     */
    private void showFormInnerTabPage(String pageName, String tbName) {
        String flag = "loadtb-" + tbName;
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("fromno", tbName);
        FormShowParameter parameter = new FormShowParameter();
        String pageId = parameter.getPageId();
        parameter.setFormId(pageName);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(tbName);
        parameter.setCustomParams(customParams);
        this.getView().showForm(parameter);
        this.getPageCache().put(flag, pageId);
    }


    /**
     * Sets taxmonth to one month after the newest month found for the org in
     * tdm_pollution_air_water, queried in descending order with a limit of 1. With no record, or a
     * record without a month, taxmonth is cleared. An empty orgid leaves the model untouched, and
     * Long.parseLong throws on a non-numeric id.
     */
    private void monthLinkage(String orgid) {
        if (StringUtils.isEmpty(orgid)) {
            return;
        }
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid));
        DynamicObjectCollection query = QueryServiceHelper.query("tdm_pollution_air_water", "month", new QFilter[]{orgFilter}, "month desc", 1);
        if (query != null && query.size() > 0) {
            if (query.get(0).get("month") != null) {
                getModel().setValue("taxmonth", DateUtils.addMonth(query.get(0).getDate("month"), 1));
            } else {
                getModel().setValue("taxmonth", null);
            }
        } else {
            getModel().setValue("taxmonth", null);
        }
    }


    /**
     * Reacts to org, taxmonth and type. A change of org or month reopens tab pages only when
     * checkTpData finds both values set and no staging record for the pair.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        if ("org".equals(key)) {
            ChangeData[] changeSet = e.getChangeSet();
            DynamicObject newValue = (DynamicObject) changeSet[0].getNewValue();
            if (newValue == null) {
                return;
            }
            // When withoutLicenseCheck returns true, the org reverts to the previous value's id,
            // or to null if there was none.
            if (OrgCheckUtil.withoutLicenseCheck(this.getView(), newValue.getString("id"), "tcret", "hjbhs")) {
                this.getView().getModel().setValue("org", changeSet[0].getOldValue() == null ? null : ((DynamicObject) changeSet[0].getOldValue()).get("id"));
                return;
            }
            monthLinkage(newValue.getString("id"));
            if(!checkTpData(getModel().getValue("org"), getModel().getValue("taxmonth"))){
                return;
            }
            this.showTab();
        }
        if ("taxmonth".equals(key)) {
            if(!checkTpData(getModel().getValue("org"), getModel().getValue("taxmonth"))){
                return;
            }
            this.showTab();
        }
        // Type changes are compared by key count. Old "first,second" to new "first" gives 1 <= 2,
        // so the confirm dialog opens and nothing else happens until the user answers. Old "first"
        // to new "first,third" gives the added list containing "third", and only that page opens
        // after setTab. An equal count, such as swapping one key for another, also goes to the
        // confirm dialog.
        if ("type".equals(key)) {
            String newValue = (String) e.getChangeSet()[0].getNewValue();
            String oldValue = (String) e.getChangeSet()[0].getOldValue();
            if (StringUtils.isNotEmpty(newValue)) {
                String[] newValues = newValue.split(",");
                List<String> newValueList;
                if (StringUtils.isNotEmpty(oldValue)) {
                    String[] oldValues = oldValue.split(",");
                    if (newValues.length <= oldValues.length) {
                        showConfirmDialog(oldValue);
                        return;
                    }
                    newValueList = Arrays.stream(newValues).filter(n -> !Arrays.asList(oldValues).contains(n)).collect(Collectors.toList());
                } else {
                    newValueList = Arrays.asList(newValues);
                }
                // confirmCallBack sets this flag to "1" before it restores the old type, and that
                // restore is what triggers this run. The flag is reset and the loaded pages are
                // left as they are.
                if ("1".equals(getPageCache().get(CHANGED_TYPE))) {
                    getPageCache().put(CHANGED_TYPE, "0");
                    return;
                }
                this.setTab();
                for (String s : newValueList) {
                    if (StringUtils.isNotEmpty(s)) {
                        showPage(s);
                    }
                }
            } else {
                // An empty new value means every key was unchecked, which also needs confirmation.
                showConfirmDialog(oldValue);
            }
        }
    }

    /**
     * Opens the child page for every non-empty key in type, then selects and activates the tab
     * named by the first split element. A null or empty type does nothing.
     */
    private void showTab() {
        String type = getModel().getDataEntity().getString("type");
        if (StringUtils.isNotEmpty(type)) {
            String[] types = type.split(",");
            for (String s : types) {
                if (StringUtils.isNotEmpty(s)) {
                    showPage(s);
                }
            }
            if (types.length > 0) {
                Tab tab = this.getControl(TABAP);
                tab.selectTab(types[0]);
                tab.activeTab(types[0]);
            }
        }
    }

    /**
     * Shows the confirm with CHANGED_TYPE as its callback id and caches oldValue under OLDTYPE.
     * confirmCallBack reads that value back when the user cancels.
     */
    private void showConfirmDialog(String oldValue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CHANGED_TYPE, this);
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(ResManager.loadKDString("取消勾选修改数据将会被清空，请确认是否取消勾选。", "HbsTaxSourceInfoFormPlugin_35", "taxc-tcret", new Object[0]), options, ConfirmTypes.Save, confirmCallBacks);
        this.getPageCache().put(OLDTYPE, oldValue);
    }

    /**
     * Returns true only when org and month are both set and no tdm_airwater_tp record exists for
     * them; when one exists, an error is shown. Callers treat false as the signal to skip opening
     * tab pages.
     */
    private boolean checkTpData(Object org, Object month){
        if (org == null || month == null) {
            return false;
        }
        QFilter orgFilter = new QFilter("org", "=", ((DynamicObject) org).getLong("id"));
        QFilter taxPeriodFilter = new QFilter("month", "=", month);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_airwater_tp", "org,month", new QFilter[]{orgFilter, taxPeriodFilter});
        if (dynamicObjectCollection.size() != 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("选择的组织、属期已存在暂存数据，请切换其它组织、属期", "HbsTaxSourceInfoFormPlugin_25", "taxc-tcret", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * closeView sets "code_close" just before closing the view, so the close it triggers passes
     * straight through instead of prompting again.
     */
    public void beforeClosed(BeforeClosedEvent e) {
        String code_close = getPageCache().get("code_close");
        if (!"true".equals(code_close)) {
            this.close(e);
        }
    }

    /**
     * Prompts before closing when haveChange reports edits and the "close" flag from temporary
     * storage is not "true". The pending close event, if any, is cancelled so the form stays open
     * until the "bar_cancel" answer arrives. The quit button calls this with null, where there is
     * no event to cancel. Without changes, or after storage, closeView runs at once.
     */
    private void close(BeforeClosedEvent e) {
        try {
            boolean haveChange = haveChange();
            boolean isclose = getPageCache().get("close") == null || !getPageCache().get("close").equals("true");
            if (haveChange && isclose) {
                if (e != null) {
                    e.setCancel(true);
                }
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_cancel", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("返回编辑", "HbsTaxSourceInfoFormPlugin_26", "taxc-tcret", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("退出编辑", "HbsTaxSourceInfoFormPlugin_27", "taxc-tcret", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.OKCancel;
                this.getView().showConfirm(ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "HbsTaxSourceInfoFormPlugin_28", "taxc-tcret", new Object[0]), "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            } else {
                this.closeView();
            }
        } catch (Exception ex) {
            this.getView().showTipNotification(ResManager.loadKDString("数据加载中", "HbsTaxSourceInfoFormPlugin_23", "taxc-tcret", new Object[0]));
        }


    }

    /**
     * Sets "code_close" before closing so that beforeClosed does not run the change prompt again.
     * For any non-null status other than "batchnew", the parent view is also closed and the action
     * is sent to it. A null status leaves the parent open.
     */
    protected void closeView() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object status = customParams.get("status") == null ? customParams.get("statusTest") : customParams.get("status");
        getPageCache().put("code_close", "true");
        this.getView().close();
        if (status != null && !status.equals("batchnew")) {
            if (getView().getParentView() != null) {
                getView().getParentView().close();
                getView().sendFormAction(getView().getParentView());
            }
        }
    }

    /**
     * Writes one operation log entry per bill number, under the tax name derived from the form's
     * app id, with each description embedding that number.
     */
    private void recordOperatorLog(List<String> billnos) {
        billnos.forEach(billno -> {
            IFormView view = this.getView();
            String appId = view.getFormShowParameter().getAppId();
            // 单据表单标识
            String billFormId = "tdm_pollution_air_water";
            // 操作名称
            String operateName = ResManager.loadKDString("保存", "HbsTaxSourceInfoFormPlugin_29", "taxc-tdm-formplugin", new Object[0]);
            // 操作描述
            String operateDescription = String.format(ResManager.loadKDString("编号%s，保存成功", "HbsTaxSourceInfoFormPlugin_30", "taxc-tdm-formplugin", new Object[0]), billno);
            OperatorDialogUtils.operateDialog(TaxNameUtil.getTaxName(appId), billFormId, operateName, operateDescription);
        });
    }
}
