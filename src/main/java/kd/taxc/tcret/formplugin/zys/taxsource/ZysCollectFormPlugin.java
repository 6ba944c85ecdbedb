/*
 * Drives a detail-entry form built from a tax source registration. On new records it takes the tax
 * office from the organization's tax main data, picks the first tax source registered for that
 * office, derives the tax period from today's date and fills the entry grid. Later changes to the
 * period dates, the tax source or the tax office re-run the period calculation and reload the
 * grid. The "recal" and "refetch" operations are checked before they run; refetch rebuilds only
 * rows whose datasource is "auto", while recal asks for confirmation and then rebuilds every row.
 * loadDetailData is the shared path: it reads the fetch rules for the tax source, runs the fetch
 * engine for the amounts, and writes the derived tax figures into each row.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcret.business.zys.ZysCollectEngine;
import kd.taxc.tcret.business.zys.ZysService;

/**
 * Acts as its own BeforeF7SelectListener for the three base-data fields hooked in
 * registerListener, so every lookup opened on those fields passes through beforeF7Select, which
 * tells them apart by property name.
 */
public class ZysCollectFormPlugin extends AbstractLicenseCheckFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of these controls must exist on the form, because the returned control is used
        // without a null check.
        BasedataEdit taxsource = this.getControl("taxsource");
        taxsource.addBeforeF7SelectListener(this);

        BasedataEdit taxdeduction = this.getControl("taxdeduction");
        taxdeduction.addBeforeF7SelectListener(this);

        BasedataEdit taxitem = this.getControl("taxitem");
        taxitem.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        // When the linked record "sbbid" has billstatus "B" or "C", the whole entry grid is made
        // read-only. With no linked record, or any other status, the grid stays editable.
        DynamicObject sbb = (DynamicObject) this.getModel().getValue("sbbid");
        if (sbb != null) {
            String billstatus = sbb.getString("billstatus");
            if ("B".equals(billstatus) || "C".equals(billstatus)) {
                this.getView().setEnable(Boolean.FALSE, "entryentity");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Each step below reads back the model value that the step before it set. If the tax main
        // lookup fails, whatever taxoffice the model already holds is used. If org is null,
        // nothing is filled at all.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            long orgId = org.getLong("id");
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
            if (result.isSuccess() && result.getData() != null) {
                DynamicObject taxMain = result.getData();
                this.getModel().setValue("taxoffice", taxMain.get("taxoffice"));
            }

            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");

            if (taxoffice != null) {
                DynamicObjectCollection collection = ZysService.queryZysRegisterByTaxoffice(taxoffice.getLong("id"));
                // Only the first registration found for the office is used. An empty result sets
                // the tax source to null, which stops the chain that follows.
                this.getModel().setValue("taxsource", EmptyCheckUtils.isNotEmpty(collection) ? collection.get(0).getLong("id") : null);
            }

            DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");

            if (taxsource != null) {
                // The period is derived from the current date. The false return of setDate is
                // ignored here, so the dates keep their previous values (possibly null), and
                // loadDetailData then returns without changes if either date is null.
                Date date = new Date();
                String taxlimit = taxsource.getString("taxperiod");
                setDate(taxsource, taxlimit, date);

                Date skssqq = (Date) this.getModel().getValue("skssqq");
                Date skssqz = (Date) this.getModel().getValue("skssqz");

                loadDetailData(org, taxsource, skssqq, skssqz, false);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("taxsource".equals(name)) {
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");

            // Only enabled tax sources are listed. When org or taxoffice is missing, the list is
            // limited to records whose taxoffice id is 0 instead of showing every tax source.
            QFilter qFilter = new QFilter("enable", "=", "1");
            if (taxoffice != null && org != null) {
                QFilter taxofficeQfilter = new QFilter("taxoffice", "=", taxoffice.getLong("id"));
                QFilter orgQfilter = new QFilter("org", "=", org.getLong("id"));
                qFilter.and(taxofficeQfilter).and(orgQfilter);
            } else {
                QFilter taxofficeQfilter = new QFilter("taxoffice", "=", 0L);
                qFilter.and(taxofficeQfilter);
            }
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        } else if ("taxdeduction".equals(name)) {
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // A deduction is offered only if it covers the whole period: it starts on or before
            // skssqq and ends on or after skssqz, or has no end date. For example, with a period
            // of Jan 1–Mar 31, a deduction starting Feb 1 is excluded.
            QFilter skssqqFilter = new QFilter("startdate", "<=", skssqq);
            QFilter skssqzFilter = new QFilter("enddate", ">=", skssqz).or(new QFilter("enddate", "=", null));
            formShowParameter.getListFilterParameter().setFilter(skssqqFilter.and(skssqzFilter));
        } else if ("taxitem".equals(name)) {
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
            ListShowParameter formShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            if (taxsource != null) {
                DynamicObjectCollection taxsourceCollection = taxsource.getDynamicObjectCollection("entryentity");
                // Tax items are limited to those in the selected tax source's own entry rows. With
                // no tax source, the list is limited to id 0.
                List<Long> ids = taxsourceCollection.stream().map(item -> item.getLong("taxitem.id")).collect(Collectors.toList());
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", ids));
            } else {
                formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "=", 0L));
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // check does not stop at the first failure, so several missing fields each show their own
        // tip, and any one of them cancels the operation.
        if ("recal".equals(operateKey) || "refetch".equals(operateKey)) {
            check(args, "org", ResManager.loadKDString("税务组织为空。", "ZysCollectFormPlugin_2", "taxc-tcret"));
            check(args, "taxoffice", ResManager.loadKDString("税源所属税务机关为空。", "ZysCollectFormPlugin_3", "taxc-tcret"));
            check(args, "taxsource", ResManager.loadKDString("税源编号为空。", "ZysCollectFormPlugin_4", "taxc-tcret"));
            check(args, "skssqq", ResManager.loadKDString("税款所属期起为空。", "ZysCollectFormPlugin_5", "taxc-tcret"));
            check(args, "skssqz", ResManager.loadKDString("税款所属期止为空。", "ZysCollectFormPlugin_6", "taxc-tcret"));
            if ("refetch".equals(operateKey)) {
                check(args, "entryentity", ResManager.loadKDString("“税源信息”为空，重新取数失败。", "ZysCollectFormPlugin_7", "taxc-tcret"));
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
                if (org != null && taxsource != null) {
                    // Passing null tax items asks whether any rule exists at all for this org and
                    // tax source. This query runs only when both values are present; otherwise the
                    // earlier checks have already cancelled.
                    DynamicObjectCollection ruleCollection = ZysService.queryRule(org.getLong("id"), taxsource.getLong("id"), null);
                    if (CollectionUtils.isEmpty(ruleCollection)) {
                        this.getView().showMessage(ResManager.loadKDString("该税源未配置取数规则，请前往“财产和行为税-基础设置-资源税项目配置”中配置取数规则。", "ZysCollectFormPlugin_11", "taxc-tcret"));
                        args.setCancel(true);
                    }
                }
            }
        }
    }

    /**
     * Cancels the operation and shows msg only when the field's model value is null. It never
     * resets the cancel flag, so a failure from an earlier call is kept.
     */
    public void check(BeforeDoOperationEventArgs args, String field, String msg) {
        Object object = this.getModel().getValue(field);
        if (object == null) {
            args.setCancel(true);
            this.getView().showTipNotification(msg);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // Marks the newly focused row as "useradd", so a later refetch keeps it, because refetch
        // deletes only "auto" rows.
        if ("newentry".equals(afterDoOperationEventArgs.getOperateKey())) {
            EntryGrid entryentity = this.getControl("entryentity");
            int focusRow = entryentity.getEntryState().getFocusRow();
            this.getModel().setValue("datasource", "useradd", focusRow);
        } else if ("refetch".equals(afterDoOperationEventArgs.getOperateKey())) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // seq is 1-based and deleteEntryRows takes 0-based indexes. For example, "auto" rows
            // with seq 2 and 4 become indexes 1 and 3. loadDetailData then runs with refetch=true,
            // which appends new auto rows and does not clear the remaining user rows.
            int[] rows = entryentity.stream().filter(entry -> "auto".equals(entry.getString("datasource"))).map(entry -> entry.getInt("seq")).mapToInt(seq -> seq - 1).toArray();
            this.getModel().deleteEntryRows("entryentity", rows);

            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");

            loadDetailData(org, taxsource, skssqq, skssqz, true);
        } else if ("recal".equals(afterDoOperationEventArgs.getOperateKey())) {
            //指定回调函数
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("recal", this);
            //设置按钮名称
            Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
            // Custom labels for the No and Yes buttons. The actual reload waits until
            // confirmCallBack receives the "recal" callback id.
            btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ZysCollectFormPlugin_8", "taxc-tcret"));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "ZysCollectFormPlugin_9", "taxc-tcret"));
            MessageBoxOptions options = MessageBoxOptions.YesNo;
            String msg = ResManager.loadKDString("重置将清空所有数据，并按照取数规则重新取数，请确认。", "ZysCollectFormPlugin_10", "taxc-tcret");
            this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key = messageBoxClosedEvent.getCallBackId();
        // Only a Yes answer reloads. refetch=false makes loadDetailData delete every entry row,
        // user-added ones included, before rebuilding.
        if ("recal".equals(key) && messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            loadDetailData(org, taxsource, skssqq, skssqz, false);
        }
    }

    /**
     * Returns without touching the grid when any argument is null or the tax source has no entry
     * rows, so the existing rows stay as they are in those cases.
     */
    private void loadDetailData(DynamicObject org, DynamicObject taxsource, Date skssqq, Date skssqz, boolean refetch) {
        if (org == null || taxsource == null || skssqq == null || skssqz == null) {
            return;
        }
        DynamicObjectCollection taxsourceCollection = taxsource.getDynamicObjectCollection("entryentity");
        if (taxsourceCollection.size() > 0) {
            List<Long> taxitemIds = taxsourceCollection.stream().map(item -> item.getLong("taxitem.id")).collect(Collectors.toList());
            DynamicObjectCollection ruleCollection = ZysService.queryRule(org.getLong("id"), taxsource.getLong("id"), taxitemIds);
            // Rules are grouped under "taxitem_taxsubitem". The lookup in the loop builds its key
            // from the tax source row's taxitem.id and taxsubitem, so both sides must produce the
            // same strings for a row to find its rules.
            Map<String, List<DynamicObject>> ruleMap = ruleCollection.stream().collect(Collectors.groupingBy(item -> item.getString("taxitem") + "_" + item.getString("taxsubitem")));

            Map<String, BigDecimal> calculateRuleAccessResult = new HashMap<>();
            if (EmptyCheckUtils.isNotEmpty(ruleCollection)) {
                // The engine runs only when at least one rule exists. Its results are keyed
                // "ruleId_reportItem", and amounts are rounded to 2 decimals HALF_UP (for example,
                // 12.345 becomes 12.35). A null amount becomes zero, and for duplicate keys the
                // later entry wins.
                RuleFetchMainDto ruleFetchMainDto = ZysCollectEngine.runEngine(org.getLong("id"), skssqq, skssqz, taxsource.getLong("id"), taxitemIds);
                calculateRuleAccessResult = ruleFetchMainDto.getRuleFetchCellSummaryList().stream().collect(Collectors.toMap(item -> item.getRuleId() + "_" + item.getReportItem(),
                        item -> item.getAmount() == null ? BigDecimal.ZERO : item.getAmount().setScale(2, RoundingMode.HALF_UP), (k1, k2) -> k2));
            }

            // The bulk writes happen between beginInit and endInit, and the grid is redrawn once
            // with updateView afterwards.
            getModel().beginInit();
            // On a refetch the caller has already removed the "auto" rows, so the user rows stay
            // and new rows are appended after them.
            if (!refetch) {
                getModel().deleteEntryData("entryentity");
            }
            for (DynamicObject dynamicObject : taxsourceCollection) {
                // One detail row is created per matching rule, so a tax source row with two rules
                // produces two detail rows that share the same item data.
                List<DynamicObject> ruleObjectList = ruleMap.get(dynamicObject.getString("taxitem.id") + "_" + dynamicObject.getString("taxsubitem"));
                if (CollectionUtils.isNotEmpty(ruleObjectList)) {
                    for (DynamicObject ruleObject : ruleObjectList) {
                        int rowIndex = getModel().createNewEntryRow("entryentity");
                        getModel().setValue("taxitem", dynamicObject.get("taxitem"), rowIndex);
                        getModel().setValue("taxsubitem", dynamicObject.get("taxsubitem"), rowIndex);
                        BigDecimal taxrate = dynamicObject.getBigDecimal("taxrate");
                        getModel().setValue("taxrate", taxrate, rowIndex);
                        getModel().setValue("unit", dynamicObject.get("unit"), rowIndex);
                        String levy = dynamicObject.getString("levy");
                        getModel().setValue("levy", levy, rowIndex);
                        getModel().setValue("bizname", ruleObject.get("name"), rowIndex);
                        getModel().setValue("ruleid", String.valueOf(ruleObject.get("id")), rowIndex);
                        getModel().setValue("datasource", "auto", rowIndex);
                        // The rule's deduction is copied only when it has a start date and
                        // isEffectiveDate accepts it for the period. Otherwise the row's
                        // taxdeduction stays empty.
                        if (ruleObject.getDate("taxdeduction.startdate") != null && ZysService.isEffectiveDate(skssqq, skssqz, ruleObject.getDate("taxdeduction.startdate"), ruleObject.getDate("taxdeduction.enddate"))) {
                            getModel().setValue("taxdeduction", ruleObject.get("taxdeduction"), rowIndex);
                        }

                        // Any report item the engine did not return for this rule counts as zero,
                        // so the arithmetic below never sees null.
                        BigDecimal xssl = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_" + "xssl", BigDecimal.ZERO);
                        BigDecimal gjsl = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_" + "gjsl", BigDecimal.ZERO);
                        BigDecimal xse = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_" + "xse", BigDecimal.ZERO);
                        BigDecimal yzf = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_" + "yzf", BigDecimal.ZERO);
                        BigDecimal gjje = calculateRuleAccessResult.getOrDefault(ruleObject.getString("id") + "_" + "gjje", BigDecimal.ZERO);

                        getModel().setValue("xssl", xssl, rowIndex);
                        getModel().setValue("gjsl", gjsl, rowIndex);
                        getModel().setValue("xse", xse, rowIndex);
                        getModel().setValue("yzf", yzf, rowIndex);
                        getModel().setValue("gjje", gjje, rowIndex);
                        // The deduction is read back from the row, so it is null whenever the copy
                        // above was skipped.
                        DynamicObject taxdeduction = (DynamicObject) getModel().getValue("taxdeduction", rowIndex);
                        // Amount basis. For example, xse 1000, yzf 100 and gjje 50 give jsxse 850,
                        // and a rate of 0.06 gives ynse 51. With deductiontype "1", jmse repeats
                        // the full ynse calculation.
                        if ("cjjz".equals(levy)) {
                            BigDecimal jsxse = xse.subtract(yzf).subtract(gjje);
                            getModel().setValue("jsxse", jsxse, rowIndex);
                            getModel().setValue("jsxssl", BigDecimal.ZERO, rowIndex);
                            getModel().setValue("ynse", BigDecimalUtil.multiplyObject(jsxse, taxrate, 4), rowIndex);

                            if (taxdeduction != null && "1".equals(taxdeduction.getString("deductiontype"))) {
                                getModel().setValue("jmsxse", jsxse, rowIndex);
                                getModel().setValue("jmsxssl", BigDecimal.ZERO, rowIndex);
                                getModel().setValue("jmse", BigDecimalUtil.multiplyObject(jsxse, taxrate, 4), rowIndex);
                            }
                        } else if ("cljz".equals(levy)) {
                            // Quantity basis. For example, xssl 500 and gjsl 20 give jsxssl 480,
                            // and a rate of 3 gives ynse 1440. A deductiontype of "1" again makes
                            // jmse equal ynse.
                            BigDecimal jsxssl = xssl.subtract(gjsl);
                            getModel().setValue("jsxse", BigDecimal.ZERO, rowIndex);
                            getModel().setValue("jsxssl", jsxssl, rowIndex);
                            getModel().setValue("ynse", BigDecimalUtil.multiplyObject(jsxssl, taxrate, 4), rowIndex);

                            if (taxdeduction != null && "1".equals(taxdeduction.getString("deductiontype"))) {
                                getModel().setValue("jmsxse", BigDecimal.ZERO, rowIndex);
                                getModel().setValue("jmsxssl", jsxssl, rowIndex);
                                getModel().setValue("jmse", BigDecimalUtil.multiplyObject(jsxssl, taxrate, 4), rowIndex);
                            }
                        }

                        // ybtse is computed from the values read back from the row. For example,
                        // ynse 51, jmse 0 and yjse 10 give 41.
                        BigDecimal ynse = (BigDecimal) getModel().getValue("ynse", rowIndex);
                        BigDecimal jmse = (BigDecimal) getModel().getValue("jmse", rowIndex);
                        BigDecimal yjse = (BigDecimal) getModel().getValue("yjse", rowIndex);
                        getModel().setValue("ybtse", ynse.subtract(jmse).subtract(yjse), rowIndex);
                    }
                } else if (!refetch) {
                    int rowIndex = getModel().createNewEntryRow("entryentity");
                    getModel().setValue("taxitem", dynamicObject.get("taxitem"), rowIndex);
                    getModel().setValue("taxsubitem", dynamicObject.get("taxsubitem"), rowIndex);
                    getModel().setValue("taxrate", dynamicObject.get("taxrate"), rowIndex);
                    getModel().setValue("unit", dynamicObject.get("unit"), rowIndex);
                    getModel().setValue("levy", dynamicObject.get("levy"), rowIndex);
                    getModel().setValue("datasource", "useradd", rowIndex);
                }
            }
            getModel().endInit();
            getView().updateView("entryentity");
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        DynamicObject taxsource = (DynamicObject) this.getModel().getValue("taxsource");
        if ("skssqq".equals(name) || "skssqz".equals(name)) {
            // The edited date is only an anchor: setDate recomputes both skssqq and skssqz from it
            // through getPeriodByTaxLimit and the tax source's taxperiod.
            Date changedate = (Date) this.getModel().getValue(name);
            if (changedate == null) {
                return;
            }
            if (taxsource != null) {
                String taxlimit = taxsource.getString("taxperiod");
                boolean isReset = setDate(taxsource, taxlimit, changedate);
                // When the computed period is outside the tax source's validity, both dates are
                // cleared. loadDetailData then returns early because the dates are null.
                if (!isReset) {
                    this.getView().showErrorNotification(ResManager.loadKDString("该“税源编号”的有效期起止不包含所选的税款所属期起止，请修改“税款所属期起止”时间。", "ZysCollectFormPlugin_1", "taxc-tcret"));
                    this.getModel().setValue("skssqq", null);
                    this.getModel().setValue("skssqz", null);
                }

                Date skssqq = (Date) this.getModel().getValue("skssqq");
                Date skssqz = (Date) this.getModel().getValue("skssqz");

                loadDetailData(org, taxsource, skssqq, skssqz, false);
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择“税源编号“。", "ZysCollectFormPlugin_0", "taxc-tcret"));
            }
        } else if ("taxsource".equals(name)) {
            // Choosing a new tax source recomputes the period from today and reloads the grid.
            if (taxsource != null) {
                String taxlimit = taxsource.getString("taxperiod");
                Date date = new Date();

                setDate(taxsource, taxlimit, date);

                Date skssqq = (Date) this.getModel().getValue("skssqq");
                Date skssqz = (Date) this.getModel().getValue("skssqz");

                loadDetailData(org, taxsource, skssqq, skssqz, false);
            }
        } else if ("taxoffice".equals(name)) {
            // Clearing the tax source here keeps one registered under the previous office from
            // staying selected with the new office.
            this.getModel().setValue("taxsource", null);
        }
    }

    /**
     * 设置税款所属起止时间
     *
     * @param taxsource 税源编号
     * @param taxlimit  申报期限
     * @param date      当前日期/选中日期
     */
    private boolean setDate(DynamicObject taxsource, String taxlimit, Date date) {
        if (taxsource == null || date == null) {
            return false;
        }
        // For taxlimit "count", the period becomes the single day of date with the time part
        // removed. For example, an afternoon timestamp gives a start and end at midnight of that
        // same day.
        Map<String, Date> period = DateUtils.getPeriodByTaxLimit(date, taxlimit);
        if("count".equals(taxlimit)){
            period.put("startDate", DateUtils.trunc(date));
            period.put("endDate", DateUtils.trunc(date));
        }
        // The period is written to the model only when isEffectiveDate accepts it against the tax
        // source's startDate/endDate. Otherwise the model stays unchanged and false is returned.
        if (EmptyCheckUtils.isNotEmpty(period) && ZysService.isEffectiveDate(period.get("startDate"), period.get("endDate"), taxsource.getDate("startDate"), taxsource.getDate("endDate"))) {
            this.getModel().setValue("skssqq", period.get("startDate"));
            this.getModel().setValue("skssqz", period.get("endDate"));
            return true;
        }
        return false;
    }
}
