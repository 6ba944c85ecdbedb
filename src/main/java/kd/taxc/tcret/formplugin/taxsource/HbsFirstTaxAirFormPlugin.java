/*
 * Fills and maintains the entry grid "entryentity" of a child form whose parent view holds org and
 * taxmonth; the custom parameter "fromno" selects one of six variants. When the form is created,
 * the "status" parameter decides the path. Either rows saved in "tdm_pollute_airwater_tp" for that
 * org, month and template are reloaded, or newData builds rows from enabled
 * "tcret_pollution_basedata" entries. newData skips entries already present in
 * "tdm_pollution_air_water" for the month and carries over values from the previous month plus
 * detail values from "tpo_hbs_bizdef". For "first", propertyChanged keeps jmxzdmhxmmc in step with
 * three concentration fields, and beforeF7Select narrows the jmxzdmhxmmc picker for "six".
 */
package kd.taxc.tcret.formplugin.taxsource;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.constant.HbsConstant;
import kd.taxc.tcret.common.utils.HbsUtils;

/**
 * 一污染物（大气、水）
 */
public class HbsFirstTaxAirFormPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

    //表单编号对应的模板来源值
    private static final Map<Object,String> FROMNUMBER = new HashMap<>();
    static {
        // Keys are the "fromno" values passed in the custom parameters; the mapped value is
        // matched against "templatefrom" when saved rows are reloaded, so a fromno missing from
        // the map gives a null filter value.
        FROMNUMBER.put("first","1");
        FROMNUMBER.put("second","2");
        FROMNUMBER.put("third","3");
        FROMNUMBER.put("fourth","4");
        FROMNUMBER.put("five","5");
        FROMNUMBER.put("six","6");
    }


    /**
     * Registering here makes beforeF7Select below run whenever the jmxzdmhxmmc picker is opened.
     */
    @Override
    public void registerListener(EventObject e) {
        BasedataEdit jmxzdmhxmmc = this.getControl("jmxzdmhxmmc");
        jmxzdmhxmmc.addBeforeF7SelectListener(this);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        //获取传递过来的数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Only the "first" variant derives jmxzdmhxmmc from concentrations; every other fromno,
        // including null, returns at once.
        Object fromno = customParams.get("fromno");
        if (!Objects.equals("first",fromno)){
            return;
        }
        String key = e.getProperty().getName();
        // Only the first entry of the change set is used; its row index is where all three values
        // are read and where jmxzdmhxmmc is written.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        if ("zgndz".equals(key) || "bzndz".equals(key) || "ydndz".equals(key)){
            BigDecimal zgndz = (BigDecimal)this.getModel().getValue("zgndz",rowIndex);
            BigDecimal bzndz = (BigDecimal)this.getModel().getValue("bzndz",rowIndex);
            BigDecimal ydndz = (BigDecimal)this.getModel().getValue("ydndz",rowIndex);
            // The current value is read before any change so the clearing checks below compare
            // against what the row holds now.
            DynamicObject jmxzdmhxmmc = (DynamicObject) this.getModel().getValue("jmxzdmhxmmc",rowIndex);
            // 浓度值为空或不大于0
            if (zgndz == null || bzndz == null || ydndz == null
                    || BigDecimal.ZERO.compareTo(zgndz) >= 0
                    || BigDecimal.ZERO.compareTo(bzndz) >= 0
                    || BigDecimal.ZERO.compareTo(ydndz) >= 0) {
                // All three values must be present and above zero before the HbsUtils checks run;
                // otherwise only a value numbered "16064006" or "16064007" is removed, and any
                // other code the user picked is kept. Example: zgndz = 0 with "16064006" set
                // clears the field and returns.
                if (jmxzdmhxmmc != null
                    && (Objects.equals(jmxzdmhxmmc.getString("number"),"16064006")
                    || Objects.equals(jmxzdmhxmmc.getString("number"),"16064007"))){
                    //当不满足条件的时候如果 jmxz为16064006 或者16064007 应该清除掉
                    this.getModel().setValue("jmxzdmhxmmc", null, rowIndex);
                }
                return;
            }

            // "16064006" is tested first, so if both HbsUtils checks held for the same values that
            // code would be chosen; the value is set by the constant id from HbsConstant, not by
            // number.
            if (HbsUtils.isJmzcdm_16064006(zgndz,bzndz,ydndz)){
                this.getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064006,rowIndex);
            }else if (HbsUtils.isJmzcdm_16064007(zgndz,bzndz,ydndz)){
                this.getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064007,rowIndex);
            }else {
                // Neither check holds, so a code set earlier by the two branches above would no
                // longer fit the new values and is removed the same way.
                if (jmxzdmhxmmc != null
                        && (Objects.equals(jmxzdmhxmmc.getString("number"),"16064006")
                        || Objects.equals(jmxzdmhxmmc.getString("number"),"16064007"))){
                    //当不满足条件的时候如果 jmxz为16064006 或者16064007 应该清除掉
                    this.getModel().setValue("jmxzdmhxmmc", null, rowIndex);
                }
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取传递过来的数据
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // "status" wins when present; "statusTest" is read only when "status" is absent.
        Object status = customParams.get("status") == null? customParams.get("statusTest") : customParams.get("status");
        // batchnew   批量新增  temporarystorage   暂存
        if (status != null && "batchnew".equals(status)){
            //获取每个表单的编号 用于判断新增那些
            if (newData(customParams,"batchnew"))return;
        }
        // Reload path: rows saved earlier for the same org, tax month and template are copied back
        // into the grid.
        if ( status != null  && "temporarystorage".equals(status)){
            //获取每个表单的编号 用于判断新增那些
            Object fromno = customParams.get("fromno");
            // Org and month come from the parent view's model, so this form needs a parent view
            // whose model has both fields.
            IDataModel parentModel = this.getView().getParentView().getModel();
            DynamicObject org = (DynamicObject) parentModel.getValue("org");
            Date taxmonth = (Date)parentModel.getValue("taxmonth");
            // Without org or month no query can be built and the grid stays as created.
            if(org == null || taxmonth == null) return;
            QFilter orgFilter = new QFilter("org","=",org.getLong("id"));
            QFilter taxPeriodFilter = new QFilter("month","=",taxmonth);
            // Example: fromno "second" maps to "2", so only rows saved by the second variant are
            // reloaded.
            QFilter templateFilter = new QFilter("templatefrom","=",FROMNUMBER.get(fromno));
            // The list must hold every field read below, including attachmentfield and the
            // variant-specific fields used in the switch.
            String  selectProperties = "id," +
                    "pfksszgswjg,number,number1,pfknum,name,wrwlb,swrzl,wrwname,wrwmc,zszm,wrwpfljsff," +
                    "startdate,enddate,execstandard,bzndz,emissions,scndz,yjndz,zgndz,wrwdw,jsjcdw,jsjc,syxs,cwxs," +
                    "pwxs,hsz,sdcbbs,qcwrwdw,qcpwxs,tzl,wrwpfl,wrwdlz," +
                    "wrwdls,dwse,ynse,jmxzdmhxmmc,jmbl,jmse,bqyjse,bqybtse,testreport,attachmentfield," +
                    "constructionarea,dustgenerationcoefficie,reductioncoefficient,characteristiccoefficien";
            // Full objects are loaded rather than a flat query so attachmentfield can be read as a
            // collection.
            DynamicObject[] needAddCollection = BusinessDataServiceHelper.load("tdm_pollute_airwater_tp", selectProperties, new QFilter[]{orgFilter,taxPeriodFilter,templateFilter});
            IDataModel model = this.getModel();
            if (needAddCollection.length > 0){
                // 开始数据的初始化
                model.beginInit();
                // Rows are written between beginInit and endInit, and the grid is redrawn once by
                // updateView after the loop.
                int length = needAddCollection.length;//要校正的数据
                // All rows are created up front; rowIndex runs from 0 to length-1 alongside the
                // loop, so loaded record i fills row i.
                model.batchCreateNewEntryRow("entryentity", length);
                int rowIndex = 0;
                for (DynamicObject dynamicObject : needAddCollection) {
                    //收集附件id
                    DynamicObjectCollection attachment = dynamicObject.getDynamicObjectCollection("attachmentfield");
                    // Each attachment entry refers to its file through fbasedataId; the ids are
                    // gathered so they can be set as one array on the row.
                    List<Long> attchIdSet = new ArrayList<>();
                    attachment.forEach(attach->{
                        attchIdSet.add(attach.getDynamicObject("fbasedataId").getLong("id"));
                    });
                    // tpToEntry writes the fields shared by all variants; the switch below adds
                    // the ones that differ per variant.
                    HbsUtils.tpToEntry(model,dynamicObject, rowIndex);
                    //添加附件到界面
                    model.setValue("attachmentfield",attchIdSet.toArray(),rowIndex);

                    //添加每个表单特别的字段
                    switch (fromno.toString()){
                        case "first":
                            model.setValue("execstandard",dynamicObject.get("execstandard"),rowIndex);
                            model.setValue("bzndz",dynamicObject.get("bzndz"),rowIndex);
                            // Stored names differ from grid names here: "emissions" goes to
                            // fqfspfl and "yjndz" to ydndz.
                            model.setValue("fqfspfl",dynamicObject.get("emissions"),rowIndex);
                            model.setValue("scndz",dynamicObject.get("scndz"),rowIndex);
                            model.setValue("ydndz",dynamicObject.get("yjndz"),rowIndex);
                            model.setValue("zgndz",dynamicObject.get("zgndz"),rowIndex);
                            break;
                        case "second":
                            model.setValue("execstandard",dynamicObject.get("execstandard"),rowIndex);
                            model.setValue("bzndz",dynamicObject.get("bzndz"),rowIndex);
                            model.setValue("wrwdw",dynamicObject.get("wrwdw"),rowIndex);
                            model.setValue("jsjcdw",dynamicObject.get("jsjcdw"),rowIndex);
                            model.setValue("jsjc",dynamicObject.get("jsjc"),rowIndex);
                            model.setValue("syxs",dynamicObject.get("syxs"),rowIndex);
                            model.setValue("cwxs",dynamicObject.get("cwxs"),rowIndex);
                            model.setValue("pwxs",dynamicObject.get("pwxs"),rowIndex);
                            model.setValue("hsz",dynamicObject.get("hsz"),rowIndex);
                            break;
                        case "third":
                            model.setValue("execstandard",dynamicObject.get("execstandard"),rowIndex);
                            model.setValue("bzndz",dynamicObject.get("bzndz"),rowIndex);
                            break;
                        case "fourth":
                            model.setValue("execstandard",dynamicObject.get("execstandard"),rowIndex);
                            model.setValue("bzndz",dynamicObject.get("bzndz"),rowIndex);
                            model.setValue("fqfspfl",dynamicObject.get("emissions"),rowIndex);
                            model.setValue("sdcbbs",dynamicObject.get("sdcbbs"),rowIndex);
                            break;
                        case "five":
                            model.setValue("qcwrwdw",dynamicObject.get("qcwrwdw"),rowIndex);
                            model.setValue("qcpwxs",dynamicObject.get("qcpwxs"),rowIndex);
                            model.setValue("tzl",dynamicObject.get("tzl"),rowIndex);
                            break;
                        case "six":
                            model.setValue("constructionarea",dynamicObject.get("constructionarea"),rowIndex);
                            model.setValue("dustgenerationcoefficie",dynamicObject.get("dustgenerationcoefficie"),rowIndex);
                            model.setValue("reductioncoefficient",dynamicObject.get("reductioncoefficient"),rowIndex);
                            model.setValue("characteristiccoefficien",dynamicObject.get("characteristiccoefficien"),rowIndex);
                            break;

                    }
                    // Keeps the row index in step with the loaded record.
                    rowIndex++;
                }
                // 结束数据的初始化
                this.getModel().endInit();
                // 刷新当前界面
                this.getView().updateView("entryentity");
            } else {
                //全部新增查找是否有存在列表中 有的话后面新增的覆盖掉 没有的话直接新增
                newData(customParams,"temporarystorage");
            }
        }
    }

    /**
     * Builds grid rows from base data. Returns true only when it stopped early: org or month
     * missing, or a batch add when rows for the org and month are already stored (the grid is then
     * emptied). It returns false otherwise, even when no row was added.
     */
    private boolean newData(Map<String, Object> customParams,String operationKey) {
        //获取基础资料的规则
        Object fromno = customParams.get("fromno");
        IDataModel parentModel = this.getView().getParentView().getModel();
        DynamicObject org = (DynamicObject) parentModel.getValue("org");
        Date taxmonth = (Date)parentModel.getValue("taxmonth");
        // Same precondition as the reload path: both values come from the parent model.
        if(org == null || taxmonth == null) return true;
        QFilter orgFilter = new QFilter("org","=",org.getLong("id"));
        QFilter taxPeriodFilter = new QFilter("month","=",taxmonth);
        //判断是否有存在数据
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tdm_pollute_airwater_tp",
                "org,month",new QFilter[] {orgFilter,taxPeriodFilter});
        //非首次批量新增
        if (dynamicObjectCollection.size() != 0 && "batchnew".equals(operationKey)){
            // This check ignores the template, so any saved row for the org and month stops a
            // batch add; for "temporarystorage" it does not apply and rows are built anyway.
            this.getModel().deleteEntryData("entryentity");
            return true;
        }
        //首次环境保护税纳税申报基础资料、污染物（大气、水）
        QFilter enableFilter = new QFilter("enable","=","1");
        // Base data must be enabled ("1") and in force for the tax month, i.e. startdate <=
        // taxmonth <= enddate.
        QFilter timeFilter = new QFilter("startdate","<=", taxmonth).and(new QFilter("enddate",">=", taxmonth));
        // Shared category filter: wrwlb equals one fixed id, or wrwlb equals a second fixed id
        // with swrwzl in a fixed pair; the "fourth", "five" and last branches replace it.
        QFilter wrwlbFilter = new QFilter("entryentity.wrwlb","=",1215008151309769729L)
                .or(new QFilter("entryentity.wrwlb","=", 1215008151309769728L)
                .and(new QFilter("entryentity.swrwzl","in", Lists.newArrayList(1215009637242625025L,1215009637242625026L))));
        //查询当期的的数据
        DynamicObjectCollection dynamicObjects;
        // Each branch selects the same fields and differs only in filters: "first" takes two
        // wrwpfljsff ids, "second" and "third" one each, "fourth" excludes the id that "five" and
        // the last branch require.
        if (Objects.equals("first",fromno)){
            QFilter wrwpfljsffFilter = new QFilter("entryentity.wrwpfljsff","in",Lists.newArrayList(1215009051147361281L,1215009051147361282L));
            // Fields are read with the "entryentity." prefix, so each result row carries header
            // fields together with one entry's fields, and later lookups use the same keys.
            dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                    "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate",
                    new QFilter[]{orgFilter,enableFilter,timeFilter,wrwlbFilter,wrwpfljsffFilter});
        }else if (Objects.equals("second",fromno)){
            QFilter wrwpfljsffFilter = new QFilter("entryentity.wrwpfljsff","=",1215009051147361283L);
            dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                    "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate",
                    new QFilter[]{orgFilter,enableFilter,timeFilter,wrwlbFilter,wrwpfljsffFilter});
        }else if (Objects.equals("third",fromno)){
            QFilter wrwpfljsffFilter = new QFilter("entryentity.wrwpfljsff","=",1215009051147361284L);
            dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                    "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate",
                    new QFilter[]{orgFilter,enableFilter,timeFilter,wrwlbFilter,wrwpfljsffFilter});
        }else if (Objects.equals("fourth",fromno)) {
            wrwlbFilter = new QFilter("entryentity.wrwlb","=",1215008151309769728L)
                    .and(new QFilter("entryentity.swrwzl","=", 1215009637242625027L));
            QFilter wrwpfljsffFilter = new QFilter("entryentity.wrwpfljsff","!=", 1215009051147361285L);
            dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                    "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate",
                    new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter, wrwpfljsffFilter});
        }else if (Objects.equals("five",fromno)){
            wrwlbFilter = new QFilter("entryentity.wrwlb","=",1215008151309769728L)
                    .and(new QFilter("entryentity.swrwzl","=", 1215009637242625028L));
            QFilter wrwpfljsffFilter = new QFilter("entryentity.wrwpfljsff","=", 1215009051147361285L);
            dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                    "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate",
                    new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter, wrwpfljsffFilter});

        }else {
            // Any fromno other than the five above, "six" or null included, lands here; it also
            // pins wrwmc to one fixed id.
            wrwlbFilter = new QFilter("entryentity.wrwlb","=",1215008151309769729L);
            QFilter wrwmcfFilter = new QFilter("entryentity.wrwmc","=",1215010325099995148L);
            QFilter wrwpfljsffFilter = new QFilter("entryentity.wrwpfljsff","=", 1215009051147361285L);
            dynamicObjects = QueryServiceHelper.query("tcret_pollution_basedata",
                    "id,pfksszgswjg,number,pfknum,name,entryentity.wrwlb,entryentity.swrwzl,entryentity.wrwmc,entryentity.zszm,entryentity.wrwpfljsff,entryentity.bzndz,startdate,enddate",
                    new QFilter[]{orgFilter, enableFilter, timeFilter, wrwlbFilter,wrwmcfFilter,wrwpfljsffFilter});
        }

        //判断是否和当前的数据存在重复此表
        //当前需要创建的数据
        DynamicObjectCollection needAddCollection = new DynamicObjectCollection();
        // First pass: gather the keys of every candidate so the current month's stored rows can be
        // fetched in one query.
        List<Object> numberList = new ArrayList<>(16);
        List<Object> wrwmcList = new ArrayList<>(16);
        List<Object> wrwlbList = new ArrayList<>(16);
        List<Object> swrzlList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : dynamicObjects) {
            numberList.add(dynamicObject.getString("number"));
            wrwmcList.add(dynamicObject.getLong("entryentity.wrwmc"));
            wrwlbList.add(dynamicObject.get("entryentity.wrwlb"));
            swrzlList.add(dynamicObject.get("entryentity.swrwzl"));
        }
        // The four "in" filters are independent, so a stored row may pass with values taken from
        // different candidates; findOne then requires all four fields to match one candidate.
        QFilter taxNumberFilter = new QFilter("number","in",numberList);
        QFilter wrwmcnameFilter = new QFilter("wrwmc","in",wrwmcList);
        QFilter wrwlb2Filter = new QFilter("wrwlb","in",wrwlbList);
        QFilter swrwzlFilter = new QFilter("swrzl","in",swrzlList);
        DataSet dataSet = QueryServiceHelper.queryDataSet(HbsFirstTaxAirFormPlugin.class.getName(),"tdm_pollution_air_water","number,wrwmc,wrwlb,swrzl", new QFilter[] {orgFilter,taxPeriodFilter,taxNumberFilter,wrwmcnameFilter,wrwlb2Filter,swrwzlFilter}, null);
        List<Map<String, Object>> list = dataSetToList(dataSet);
        // A candidate is kept only if no stored row for the month matches it on number, wrwmc,
        // wrwlb and swrzl. Example: candidate number "A" with wrwmc 5 and a stored row "A" with
        // wrwmc 6 do not match, so the candidate is added.
        for (DynamicObject dynamicObject : dynamicObjects) {
            Map<String, Object> one = findOne(dynamicObject, list);
            if (null == one){
                needAddCollection.add(dynamicObject);
            }
        }

        // Second pass uses only the rows to be added, to fetch last month's values for them.
        numberList = new ArrayList<>(16);
        wrwmcList = new ArrayList<>(16);
        wrwlbList = new ArrayList<>(16);
        swrzlList = new ArrayList<>(16);
        List<Object> monthList = new ArrayList<>(16);
        Set<Long> detailIdList = new HashSet<>(16);
        for(DynamicObject dynamicObject:needAddCollection){
            // Every element is the same date, the month before taxmonth.
            monthList.add(DateUtils.addMonth(taxmonth,-1));
            numberList.add(dynamicObject.getString("number"));
            wrwmcList.add(dynamicObject.getLong("entryentity.wrwmc"));
            wrwlbList.add(dynamicObject.get("entryentity.wrwlb"));
            swrzlList.add(dynamicObject.get("entryentity.swrwzl"));
            // Detail id is zszm when set and nonzero, otherwise wrwmc; the wrwdlz lookup below
            // makes the same choice, so both places must change together.
            if (dynamicObject.get("entryentity.zszm") != null && dynamicObject.getLong("entryentity.zszm") != 0L) {
                detailIdList.add(dynamicObject.getLong("entryentity.zszm"));
            } else {
                detailIdList.add(dynamicObject.getLong("entryentity.wrwmc"));
            }
        }
        taxNumberFilter = new QFilter("number","in",numberList);
        wrwmcnameFilter = new QFilter("wrwmc","in",wrwmcList);
        wrwlb2Filter = new QFilter("wrwlb","in",wrwlbList);
        swrwzlFilter = new QFilter("swrzl","in",swrzlList);
        // The period filter now points at the previous month; orgFilter is reused unchanged.
        taxPeriodFilter = new QFilter("month","in",monthList);
        //将查询的DataSet变成List来查，只需要查询一次，减少循环过程中多次查询数据库
        //查询所属期前一个月的排污信息
        DataSet ds = QueryServiceHelper.queryDataSet(HbsFirstTaxAirFormPlugin.class.getName(), "tdm_pollution_air_water", "number,wrwmc,wrwlb,swrzl,wrwzszm,execstandard,bzndz,dwse,wrwdw,jsjcdw,syxs,cwxs,pwxs,hsz,qcpwxs,constructionarea,dustgenerationcoefficie,reductioncoefficient,characteristiccoefficien,wrwpfl,wrwdls,ynse", new QFilter[]{orgFilter, taxPeriodFilter, taxNumberFilter, wrwmcnameFilter, wrwlb2Filter, swrwzlFilter}, null);
        // From here list holds last month's rows; both findOne and findSix below search it.
        list = dataSetToList(ds);
        // Detail values are fetched once for all rows and matched in memory by id.
        QFilter detailIdFilter = new QFilter("entry_detail.id", "in", detailIdList);
        DataSet detailDataSet = QueryServiceHelper.queryDataSet(HbsFirstTaxAirFormPlugin.class.getName(), "tpo_hbs_bizdef", "entry_detail.id,entry_detail.value", new QFilter[]{detailIdFilter}, null);
        List<Map<String, Object>> detailRows = dataSetToList(detailDataSet);

        IDataModel model = this.getModel();
        // With nothing new to add the grid is left untouched and the method still returns false.
        if (needAddCollection.size() > 0){
            // 开始数据的初始化
            model.beginInit();
            int length = needAddCollection.size();//要校正的数据
            model.batchCreateNewEntryRow("entryentity", length);
            int rowIndex = 0;
            // Rows are filled in the order of needAddCollection, one per created row.
            for (DynamicObject dynamicObject : needAddCollection) {
                //插入基础的值
                HbsUtils.basedataToEntry(model,dynamicObject, rowIndex);
                //标准浓度值取基础资料
                if (!Objects.equals("five",fromno) && !Objects.equals("fourth",fromno) && !Objects.equals("six",fromno)){
                    // Only "first", "second", "third" and any fromno outside the six cases take
                    // bzndz from the base data entry.
                    model.setValue("bzndz",dynamicObject.getBigDecimal("entryentity.bzndz"),rowIndex);
                }
                // A match carries last month's values forward; without one the row keeps only base
                // data and wrwdlz.
                Map<String, Object> row = findOne(dynamicObject, list);
                if (row != null) {
                    // The second variant also copies its coefficient and unit fields from last
                    // month.
                    if (Objects.equals("second",fromno)) {
                        model.setValue("wrwdw",row.get("wrwdw"),rowIndex);
                        model.setValue("jsjcdw",row.get("jsjcdw"),rowIndex);
                        model.setValue("jsjcdw",row.get("jsjcdw"),rowIndex);
                        model.setValue("syxs",row.get("syxs"),rowIndex);
                        model.setValue("cwxs",row.get("cwxs"),rowIndex);
                        model.setValue("pwxs",row.get("pwxs"),rowIndex);
                        model.setValue("hsz",row.get("hsz"),rowIndex);
                    }
                    // dwse is copied for every variant that found a match; "six" may overwrite it
                    // again from findSix.
                    model.setValue("dwse",row.get("dwse"),rowIndex);
                    // "five" copies qcpwxs, "six" copies neither field, and every other variant
                    // copies execstandard.
                    if (Objects.equals("five",fromno)){
                        model.setValue("qcpwxs",row.get("qcpwxs"),rowIndex);
                    }else if(!Objects.equals("six",fromno)){
                        model.setValue("execstandard",row.get("execstandard"),rowIndex);
                    }


                }
                // "six" matches last month's row by number, wrwmc and zszm (against wrwzszm)
                // instead of category fields, and copies its computed amounts too.
                if ( Objects.equals("six",fromno) ){
                    //查询所属期前一个月的排污信息
                    Map<String, Object> rowSix = findSix(dynamicObject, list);
                    if (rowSix != null) {
                        model.setValue("constructionarea",rowSix.get("constructionarea"),rowIndex);
                        model.setValue("dustgenerationcoefficie",rowSix.get("dustgenerationcoefficie"),rowIndex);
                        model.setValue("reductioncoefficient",rowSix.get("reductioncoefficient"),rowIndex);
                        model.setValue("characteristiccoefficien",rowSix.get("characteristiccoefficien"),rowIndex);
                        model.setValue("dwse",rowSix.get("dwse"),rowIndex);
                        model.setValue("wrwpfl",rowSix.get("wrwpfl"),rowIndex);
                        model.setValue("wrwdls",rowSix.get("wrwdls"),rowIndex);
                        model.setValue("ynse",rowSix.get("ynse"),rowIndex);
                        // bqybtse takes last month's ynse value, the same value that was set to
                        // ynse just above.
                        model.setValue("bqybtse",rowSix.get("ynse"),rowIndex);
                    }
                }
                // If several detail rows share the id, the last one read sets wrwdlz.
                if (dynamicObject.get("entryentity.zszm") != null && dynamicObject.getLong("entryentity.zszm") !=0) {
                    for (Map<String, Object> detailRow : detailRows) {
                        // The DataSet map keys are the selected names, so the id is read under
                        // "entry_detail.id" and must be a Long.
                        if (((Long) detailRow.get("entry_detail.id")).longValue() == dynamicObject.getLong("entryentity.zszm")) {
                            model.setValue("wrwdlz", detailRow.get("entry_detail.value"), rowIndex);

                        }
                    }
                } else {
                    for (Map<String, Object> detailRow : detailRows) {
                        if (((Long) detailRow.get("entry_detail.id")).longValue() == dynamicObject.getLong("entryentity.wrwmc")) {
                            model.setValue("wrwdlz", detailRow.get("entry_detail.value"), rowIndex);
                        }
                    }
                }
                // Keeps the row index in step with needAddCollection.
                rowIndex++;
            }
            // 结束数据的初始化
            this.getModel().endInit();
            // 刷新当前界面
            this.getView().updateView("entryentity");
        }
        // Reached both when rows were added and when none were needed.
        return false;
    }

    /**
     * Returns the first row in list order whose number, wrwmc and wrwzszm equal the candidate's as
     * text; a null zszm becomes "" and matches a null or empty wrwzszm.
     */
    private Map<String, Object> findSix(DynamicObject dynamicObject, List<Map<String, Object>> list) {
        for (Map<String, Object> map : list) {
            if (
                    getProValue(dynamicObject, "number")
                    .equals(getProValueToDataSet(map, "number"))
                    && getProValue(dynamicObject, "entryentity.wrwmc")
                    .equals(getProValueToDataSet(map, "wrwmc"))
                    && getProValue(dynamicObject, "entryentity.zszm")
                    .equals(getProValueToDataSet(map, "wrwzszm"))) {
                return map;
            }
        }
        return null;
    }

    /**
     * Returns the first row in list order equal to the candidate on all four fields; the same
     * matcher is used both for the current-month duplicate check and for last month's values.
     */
    private Map<String, Object> findOne(DynamicObject dynamicObject, List<Map<String, Object>> list) {
        for (Map<String, Object> map : list) {
            if (
                    getProValue(dynamicObject, "number")
                    .equals(getProValueToDataSet(map, "number"))
                    && getProValue(dynamicObject, "entryentity.wrwmc")
                    .equals(getProValueToDataSet(map, "wrwmc"))
                    && getProValue(dynamicObject, "entryentity.wrwlb")
                    .equals(getProValueToDataSet(map, "wrwlb"))
                    && getProValue(dynamicObject, "entryentity.swrwzl")
                    .equals(getProValueToDataSet(map, "swrzl"))
            ) {
                return map;
            }
        }
        return null;
    }

    /**
     * Comparing as text lets values of different numeric types match when they print the same, and
     * turns null into "" so two nulls compare equal.
     */
    private String getProValue(DynamicObject dynamicObject, String propertyName) {
        return (dynamicObject.get(propertyName) != null) ? dynamicObject.get(propertyName).toString() : "";
    }

    /**
     * Mirrors getProValue for DataSet rows so both sides of a comparison are converted the same
     * way.
     */
    private String getProValueToDataSet(Map<String, Object> map, String propertyName) {
        return (map.get(propertyName) != null) ?  map.get(propertyName).toString() : "";
    }

    /**
     * Reads the whole DataSet once so that later lookups need no more queries. The DataSet is used
     * up and closed by this call.
     */
    private List<Map<String,Object>> dataSetToList(DataSet dataSet){
        List<Map<String, Object>> result = new ArrayList<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            // toMap keys are the field names as selected, e.g. "entry_detail.id", which is how the
            // rows are read later.
            result.add(dataSet.getRowMeta().toMap(row));
        }
        dataSet.close();
        return result;
    }

    /**
     * Only the jmxzdmhxmmc picker in the "six" variant is filtered; in every other case the picker
     * shows its normal list.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object fromno = customParams.get("fromno");
        // Org is read from the parent view's model, the same source as in newData.
        Object org = this.getView().getParentView().getModel().getValue("org");
        QFilter numberFliter = new QFilter("number", "!=","16064003");
        if ("jmxzdmhxmmc".equals(name) && Objects.equals("six",fromno) ){
            // With no org, or when the tax main check returns true, entries numbered "16064003"
            // are hidden; otherwise no filter is added.
            if (Objects.isNull(org)) { //组织为空时排除该减免性质
                evt.setCustomQFilters(Collections.singletonList(numberFliter));
            }else{
                //查询当前组织的税务主体
                boolean notCxwsjzclcsOrshljjzclcs = isNotCxwsjzclcsOrshljjzclcs(((DynamicObject) org).getLong("id"));
                if (notCxwsjzclcsOrshljjzclcs) {
                    evt.setCustomQFilters(Collections.singletonList(numberFliter));
                }
            }
        }
    }

    /**
     * Returns false only when the first tax main found for the org has a first hjbhsentity row
     * with hjbhs_cxwsjzclcs or hjbhs_shljjzclcs set; a failed call, no data or an empty entity all
     * give true.
     */
    private static boolean isNotCxwsjzclcsOrshljjzclcs(Long orgId) {
        TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
        if (!taxResult.isSuccess() || CollectionUtils.isEmpty(taxResult.getData())) {
            return true;
        }
        // Only the first returned tax main and its first hjbhsentity row are checked.
        DynamicObject taxMain = taxResult.getData().get(0);
        if (CollectionUtils.isEmpty(taxMain.getDynamicObjectCollection("hjbhsentity"))) {
            return true;
        }
        DynamicObject hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity").get(0);
        if (hjbhsentity.getBoolean("hjbhs_cxwsjzclcs") || hjbhsentity.getBoolean("hjbhs_shljjzclcs")) {
            return false;
        } else {
            return true;
        }
    }
}
