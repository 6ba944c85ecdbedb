/*
 * Validates audited working-paper drafts against a tax declaration before it is confirmed, and
 * copies matching draft figures into the declaration's detail rows. The caller loads drafts once
 * with getDraftDynamicObjectMap and passes the same map to checkDraftData. checkDraftData first
 * runs getNoDraftList, which matches and saves rows, and then getDifferentDrafIsxxwlqy, which
 * compares the small low-profit flags. checkDraftSourceInfo is a separate check that works from
 * the tax-source master data: checkFcs and checkCcs look for sources that have no audited draft in
 * the declaration month. Every check reports its problems as localized text rather than throwing.
 */
package kd.taxc.tcret.business.draft;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.AccrualConstant;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionSharePlanDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.common.enums.CcsTypeEnum;
import kd.taxc.tcret.common.enums.FcsTypeEnum;
import kd.taxc.tcret.common.enums.TcretDraftEnum;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.enums.TcretTypeEnum;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

public class DraftDateService {
    /**
     * Returns ok(true) only when both checks pass; otherwise it returns ok(msg, false), with
     * failures carried as a false payload rather than as BaseResult.fail. The missing-draft check
     * runs first, and its message short-circuits the flag comparison. The call is not read-only,
     * because getNoDraftList saves matched draft figures into the declaration rows before
     * returning.
     */
    public static BaseResult checkDraftData(String orgId,String taxOffice,String declaremonth,String sbbId
            ,Map<String, DynamicObject[]> draftDynamicObjectMap,String isxxwlqy,List<String> draftTaxTypeList){
        List<String> noDraftList=getNoDraftList(orgId, taxOffice, Long.parseLong(sbbId),draftDynamicObjectMap
                ,draftTaxTypeList, isxxwlqy,declaremonth);
        if (!CollectionUtils.isEmpty(noDraftList)){
            // The names of missing drafts are joined with the ideographic comma, e.g. two entries
            // become "A、B" inside a single message.
            String msg = String.format(ResManager.loadKDString("%s申报底稿未生成，请提交审核底稿后重新确认申报项目。","PbtDeclareHomePlugin_37", "taxc-tcret", new Object[0]),Joiner.on("、").join(noDraftList));
            return BaseResult.ok(msg,false);
        }
        List<String> differentDrafIsxxwlqy=getDifferentDrafIsxxwlqy(draftTaxTypeList,draftDynamicObjectMap, isxxwlqy);
        if (!CollectionUtils.isEmpty(differentDrafIsxxwlqy)){
            String msg = String.format(ResManager.loadKDString("%s与当前【小型微利企业】选择结果不一致，请修改。","PbtDeclareHomePlugin_39", "taxc-tcret", new Object[0]),Joiner.on("、").join(differentDrafIsxxwlqy));
            return BaseResult.ok(msg,false);
        }
        return BaseResult.ok(true);
    }

    /**
     * Builds a map from tax type to audited drafts for one org and tax office whose collection
     * date lies in the calendar month of declareDate. A null or empty taxTypes yields an empty
     * map. Tax types whose draft entity name is blank get no key, so callers must treat a missing
     * key as "no drafts".
     */
    public static Map<String,DynamicObject[]> getDraftDynamicObjectMap(Long orgId,Long taxOffice,Date declareDate
            , List<String> taxTypes){
        Map<String, DynamicObject[]> draftMap = new HashMap<String, DynamicObject[]>(16);
        if (CollectionUtils.isEmpty(taxTypes)) {
            return draftMap;
        }
        for (String taxType:taxTypes){
            String entity= TcretDraftEnum.getByTaxType(taxType).getDraft();
            if (StringUtils.isNotBlank(entity)){
                // Any tax type matching none of the branches below keeps an empty select list, so
                // its drafts are loaded with no explicitly chosen fields.
                String selectFields="";
                // The field lists must cover every commonFields name that getNoDraftList reads
                // from a draft entry, plus the header isxxwlqy used by getDifferentDrafIsxxwlqy.
                if (taxType.startsWith("ccs")){
                    selectFields="id,billno,accountorg,isxxwlqy,entryentity.taxtype,entryentity.sourceid,entryentity.ccsbdm,entryentity.ccpzdm,entryentity.cclx,entryentity.cczcrq,entryentity.zxrq,entryentity.skssqq,entryentity.skssqz,entryentity.taxbasis,entryentity.taxrate,entryentity.currentpayable,entryentity.currentjmamount,entryentity.paidtaxes,entryentity.ybtse";
                }
                if (FcsTypeEnum.FCS_BY_PRICE.getType().equals(taxType)){
                    selectFields="id,billno,accountorg,isxxwlqy,entryentity.sourceid,entryentity.assertvalue,entryentity.currentjmamount,entryentity.rentalvalue,entryentity.taxbasis,entryentity.taxrate,entryentity.taxratio,entryentity.skssqq,entryentity.skssqz,entryentity.currentpayable,entryentity.name,entryentity.paidtaxes,entryentity.ybtse";
                }
                if (FcsTypeEnum.FCS_BY_HIRE.getType().equals(taxType)){
                    selectFields="id,billno,accountorg,isxxwlqy,entryentity.sourceid,entryentity.currental,entryentity.name,entryentity.taxrate,entryentity.skssqq,entryentity.skssqz,entryentity.currentpayable,entryentity.currentjmamount,entryentity.paidtaxes,entryentity.ybtse";
                }
                if (FcsTypeEnum.TDS.getType().equals(taxType)){
                   selectFields= "id,billno,accountorg,isxxwlqy,entryentity.sourceid,entryentity.occupylandarea,entryentity.landlevel,entryentity.taxstandard,entryentity.taxbasis,entryentity.skssqq,entryentity.skssqz,entryentity.currentpayable,entryentity.currentjmamount,entryentity.name,entryentity.paidtaxes,entryentity.ybtse";
                }
                // The month bounds come from declareDate; e.g. any date in March selects
                // collection dates from the first to the last day of March, inclusive.
                Date start = DateUtils.getFirstDateOfMonth(declareDate);
                Date end = DateUtils.getLastDateOfMonth(declareDate);
                QFilter q1 = new QFilter("org", "=", orgId);
                QFilter q2 = new QFilter("taxoffice", "=", taxOffice);
                QFilter q3 = new QFilter("collectiondate", ">=", start).and(new QFilter("collectiondate", "<=", end));
                // Only drafts in status "C" are loaded, the same status filter used by checkCcs
                // and checkFcs.
                QFilter q4 = new QFilter("billstatus", "=", "C");
                DynamicObject[] draft = BusinessDataServiceHelper.load(entity, selectFields, new QFilter[] { q1, q2, q3 ,q4});
                if (draft != null) {
                    draftMap.put(taxType, draft);
                }
            }
        }
        return draftMap;
    }

    /**
     * Matches every declaration row of each draft tax type to a draft entry and copies the entry's
     * values into the row. It returns one "tax name + source number" string per row that has no
     * draft. The list is shared across tax types, so once any type has produced an entry, later
     * types are matched but no longer saved.
     */
    public static List<String> getNoDraftList(String orgId, String taxOffice,Long sbbid, Map<String, DynamicObject[]> draftDynamicObjectMap
            , List<String> draftTaxTypeList,String isxxwlqy,String declaremonth){

        // Reads the tax period start and end of the declaration; the relief policy for that period
        // decides whether small-scale rows take part in matching.
        Map<String, String> skssqMap = getSkssq(OperationStatus.ADDNEW, sbbid);
        String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(Long.parseLong(orgId), DateUtils.stringToDate(skssqMap.get("skssqq")), DateUtils.stringToDate(skssqMap.get("skssqz")), true);
        boolean isXgm ="xgmnsr".equals(reliefPolicyType) ;
        boolean isXxwl="true".equals(isxxwlqy);
        boolean isGtgsh="gtgsh".equals(reliefPolicyType);
        // isXwlqy is true for small-scale taxpayers, self-employed households, or when the page
        // flag is "true". Under it, rows with isxgm set are kept out of matching and only receive
        // reliefs later.
        boolean isXwlqy=isXgm||isXxwl||isGtgsh;
        // These three strings live outside the loop; selectFields and baseEntity are reassigned
        // per tax type, while commonFields keeps its previous value when no branch below matches.
        String baseEntity="";
        String selectFields="";
        String commonFields="";
        List<String> noDraftList=new ArrayList<>();
        for(String taxtype:draftTaxTypeList){
            QFilter q1=new QFilter("sbbid","=",sbbid);
            // Vehicle and vessel types all share one summary entity, so rows are narrowed by
            // taytype (spelled this way in the entity) in addition to sbbid.
            if (taxtype.startsWith("ccs")){
                baseEntity="tcret_pbt_ccs_sum";
                selectFields="id,taytype";
                QFilter q2=new QFilter("taytype","=",taxtype);
                q1=q1.and(q2);
            }else {
                FcsTypeEnum enumType=FcsTypeEnum.getByTaxType(taxtype);
                baseEntity=enumType.getEntityName();
                selectFields="id,isxgm";
                // When the taxpayer is not in the small-scale case, small-scale rows are excluded
                // at query time rather than skipped later.
                if (!isXwlqy){
                    QFilter q2=new QFilter("isxgm","!=","1");
                    q1=q1.and(q2);
                }
            }
            if (taxtype.startsWith("ccs")){
                // commonFields lists the declaration field names to fill; the draft side maps
                // ynse, jmse, accountorg and draftid from other fields below.
                commonFields="sourceid,ccsbdm,ccpzdm,cclx,cczcrq,zxrq,skssqq,skssqz,taxbasis,taxrate,ynse,jmse,paidtaxes,ybtse,accountorg,draftid";
            }
            if (FcsTypeEnum.FCS_BY_PRICE.getType().equals(taxtype)){
                commonFields="assertvalue,currentjmamount,rentalvalue,taxbasis,taxrate,taxratio,skssqq,skssqz,currentpayable,paidtaxes,ybtse,accountorg,draftid";
            }
            if (FcsTypeEnum.FCS_BY_HIRE.getType().equals(taxtype)){
              commonFields="currental,taxrate,skssqq,skssqz,currentpayable,currentjmamount,paidtaxes,ybtse,accountorg,draftid";
                // The hire row also loads leasecontractno, which the draft side fills from the
                // source's number.
                selectFields+=",leasecontractno";
            }
            if (FcsTypeEnum.TDS.getType().equals(taxtype)){
               commonFields="occupylandarea,landlevel,taxstandard,taxbasis,skssqq,skssqz,currentpayable,currentjmamount,paidtaxes,ybtse,accountorg,draftid";
            }
            TcretDraftEnum draftEnum=TcretDraftEnum.getByTaxType(taxtype);

            // The match field comes from the draft enum and is added to the select list so that
            // rows can be compared to draft entries by it.
            String matchField=draftEnum.getMatchField();
            selectFields+=","+matchField;
            String entityName=EntityMappingUtils.getEntityName(OperationStatus.EDIT,baseEntity);
            DynamicObject[] dynamicObjects=BusinessDataServiceHelper.load(entityName,selectFields+","+commonFields,new QFilter[]{q1});
            DynamicObject[] draftObjByTypes=draftDynamicObjectMap.get(taxtype);
            // Every entry of every draft is flattened into one list of maps keyed by declaration
            // field names, so a row can be matched against entries from any draft of the type.
            List<Map<String,Object>> draftObjList=new ArrayList<>(16);
            if (draftObjByTypes!=null){
                for(DynamicObject obj:draftObjByTypes){
                    DynamicObjectCollection collection=obj==null?null:obj.getDynamicObjectCollection("entryentity");
                    if (collection!=null){
                        for (DynamicObject draftObj:collection){
                            Map<String, Object> map = new HashMap<String, Object>(16);
                            for (String field : commonFields.split(",")) {
                                // draftid receives the entry's own id, ynse and jmse take
                                // currentpayable and currentjmamount, and accountorg is read from
                                // the draft header, not the entry.
                                if ("draftid".equals(field)){
                                    map.put(field, draftObj.get("id"));
                                }else if ("ynse".equals(field)){
                                    map.put(field,draftObj.get("currentpayable"));
                                }else if ("jmse".equals(field)){
                                    map.put(field,draftObj.get("currentjmamount"));
                                }else if ("accountorg".equals(field)){
                                    map.put(field,obj.get(field));
                                }else {
                                    map.put(field, draftObj.get(field));
                                }
                            }
                            // For rent-based property tax the source reference is split into
                            // leasecontractno (its number) and sourceid (its id). Matching by
                            // "sourceid" then compares the id.
                            if (TcretDraftEnum.FCS_BY_HIRE.getType().equals(taxtype)){
                                map.put("leasecontractno",draftObj.get("sourceid.number"));
                                map.put("sourceid",draftObj.get("sourceid.id"));
                            }
                            if (TcretDraftEnum.FCS_BY_PRICE.getType().equals(taxtype)
                                    ||TcretDraftEnum.TDS.getType().equals(taxtype)){
                                map.put("number",draftObj.get("sourceid.number"));
                                map.put("sourceid",draftObj.get("sourceid.id"));
                            }
                            // The vehicle and vessel entry's taxtype is copied so that it can be
                            // compared with the row's taytype.
                            if (taxtype.startsWith("ccs")){
                                map.put("taxtype",draftObj.get("taxtype"));
                            }
                            draftObjList.add(map);
                        }
                    }
                }
            }
            for (DynamicObject obj:dynamicObjects){
                if (obj==null)
                    continue;
                // A row takes part when it is vehicle and vessel, when the taxpayer is not
                // small-scale, or when the row's isxgm is neither "true" nor "1". Small-scale rows
                // are left unmatched here.
                if (taxtype.startsWith("ccs")||(!isXwlqy
                        ||(!obj.getString("isxgm").equals("true")
                        &&!obj.getString("isxgm").equals("1")))){
                    boolean curentMatch=false;
                    if (!CollectionUtils.isEmpty(draftObjList)){
                        for (Map<String, Object> draftObj:draftObjList){
                            // The tax period must match as strings on both ends; e.g. a row for
                            // the first quarter never matches an entry for the second quarter,
                            // even with the same source.
                            if (obj.getString("skssqq").equals(String.valueOf(draftObj.get("skssqq")))
                                    &&obj.getString("skssqz").equals(String.valueOf(draftObj.get("skssqz")))){
                                //ccs 还需要加上税源编码
                                if (taxtype.startsWith("ccs")
                                        && obj.getString("taytype").equals(String.valueOf(draftObj.get("taxtype")))
                             &&obj.getString(matchField).equals(String.valueOf(draftObj.get(matchField)))
                                ){
                                    curentMatch=true;
                                    for (String field : commonFields.split(",")) {
                                        obj.set(field, draftObj.get(field));
                                    }
                                    break;
                                }
                                else if (!taxtype.startsWith("ccs")){
                                    boolean match=obj.getString(matchField).equals(String.valueOf(draftObj.get(matchField)));
                                    if ("sourceid".equals(matchField)){
                                        match=obj.getString("sourceid.id").equals(String.valueOf(draftObj.get(matchField)));
                                    }
                                    if (match){
                                        //匹配成功
                                        curentMatch=true;
                                        // On the first match all commonFields, including draftid,
                                        // overwrite the row's values; later entries that would
                                        // also match are ignored because of the break.
                                        for (String field : commonFields.split(",")) {
                                            obj.set(field, draftObj.get(field));
                                        }
                                        break;
                                    }
                                }

                            }
                        }
                    }
                    // An unmatched row is reported by a readable number. Vehicle and vessel rows
                    // look it up in the source entity (blank if not found), rent rows use the
                    // lease contract number, and other types use the match field's value.
                    if (!curentMatch) {
                        String number="";
                        if (taxtype.startsWith("ccs")){
                            QFilter q = new QFilter("id", "=", obj.getLong(matchField));
                            DynamicObject sourceObject= QueryServiceHelper.queryOne(CcsTypeEnum.getByTaxType(taxtype).getSourceEntity(), "number", new QFilter[] { q });
                            number=sourceObject==null?"":sourceObject.getString("number");
                        } else if (FcsTypeEnum.FCS_BY_HIRE.getType().equals(taxtype)) {
                            DynamicObject sourceObject = BusinessDataServiceHelper.loadSingle(FcsTypeEnum.FCS_BY_HIRE.getSourceEntity(),
                                    new QFilter[] { new QFilter("id", "=", obj.getLong("sourceid.id")) });
                            number=sourceObject==null?"":sourceObject.getString("leasecontractno");
                        }else{
                            number=obj.getString(matchField);
                        }
                        StringBuilder noDraft=new StringBuilder();
                        noDraft.append(draftEnum.getNameStr()).append(number) ;
                        noDraftList.add(noDraft.toString());
                    }
                }
            }
            // The save happens only while no tax type so far has produced a missing-draft entry.
            if (CollectionUtils.isEmpty(noDraftList)){
                if (!taxtype.startsWith("ccs")) {
                    if (isXwlqy) {
                        //把一般纳税人的减免税额转给匹配的小规模记录
                        for (DynamicObject obj : dynamicObjects) {
                            if (obj.getString("isxgm").equals("true")
                                    || obj.getString("isxgm").equals("1")){
                                continue;
                            }
                            for (DynamicObject o : dynamicObjects) {
                                if (o.getString("isxgm").equals("true")
                                        || o.getString("isxgm").equals("1")) {
                                    if (obj.get(matchField).equals(o.get(matchField)) &&
                                            obj.get("skssqq").equals(o.get("skssqq")) &&
                                            obj.get("skssqz").equals(o.get("skssqz"))) {
                                        o.set("currentjmamount", obj.get("currentjmamount"));
                                        obj.set("currentjmamount", null);
                                    }
                                }
                            }
                        }
                    }
                }
                // Persists the copied draft values and any moved reductions for this tax type's
                // rows.
                SaveServiceHelper.update(dynamicObjects);
            }
        }
        return noDraftList;
    }

    /**
     * Loads the declaration main records for the sbbid through the entity mapped for the given
     * operation status. It reduces them with PbtDeclareUtil to a map that callers read by the keys
     * "skssqq" and "skssqz".
     */
    public static Map<String, String> getSkssq(OperationStatus operationStatus, Long sbbId) {
        QFilter filter = new QFilter("sbbid", "=", sbbId);
        DynamicObjectCollection declareQueryCollection = QueryServiceHelper.query(EntityMappingUtils.getEntityName(operationStatus, "tcret_declare_main"),
                "id, entryentity.taxtype as taxtype, entryentity.skssqq as skssqq, entryentity.skssqz as skssqz, entryentity.taxlimit as taxlimit, entryentity.taxstatus as taxstatus,billstatus, status", new QFilter[] { filter });
        return PbtDeclareUtil.getSkssqzMap(declareQueryCollection);

    }

    /**
     * Only price-based property tax, rent-based property tax and land-use tax are compared; other
     * types are skipped.
     */
    public static List<String> getDifferentDrafIsxxwlqy(List<String> draftTaxTypeList, Map<String, DynamicObject[]> draftDynamicObjectMap
            , String isxxwlqy) {
        List<String> drafIsxxwlqyList=new ArrayList<>();
        List<String> checkIsxxwlqyList= Arrays.asList(TcretDraftEnum.FCS_BY_PRICE.getType(),TcretDraftEnum.FCS_BY_HIRE.getType(),TcretDraftEnum.TDS.getType());
        for (String taxType:draftTaxTypeList){
            if (!checkIsxxwlqyList.contains(taxType)){
                continue;
            }
            DynamicObject[] draftObjs=draftDynamicObjectMap.get(taxType);
            // If a compared type has no drafts in the map, the whole input list of tax type codes
            // is returned at once. The caller then names every requested type in its message.
            if (draftObjs==null){
                return draftTaxTypeList;
            }
            for (DynamicObject draftObj:draftObjs){
                String drafIsxxwlqy=draftObj.getString("isxxwlqy");
                // Draft flags stored as "1" and "0" are normalized to "true" and "false" before
                // comparison; any other value stays as it is.
                if ("1".equals(drafIsxxwlqy)){
                    drafIsxxwlqy="true";
                }
                if ("0".equals(drafIsxxwlqy)){
                    drafIsxxwlqy="false";
                }
                String draftNumber=draftObj.getString("billno");
                //只有两个都为true 才是小型微利企业， 否则就是不是
                if (("true".equals(isxxwlqy)&&"true".equals(drafIsxxwlqy))){

                }else if ("true".equals(isxxwlqy)||"true".equals(drafIsxxwlqy)){
                    // Each flagged draft adds "tax name + draft number", so one tax type can add
                    // several entries.
                    String draftMsg=String.format(ResManager.loadKDString("申报底稿【%s】","PbtDeclareHomePlugin_38", "taxc-tcret", new Object[0]),draftNumber);
                    drafIsxxwlqyList.add(TcretDraftEnum.getByTaxType(taxType).getNameStr()+draftMsg) ;
                }
            }
        }

        return drafIsxxwlqyList;
    }

    /**
     * 获取税种集合
     */
    public static List<String> getTaxTypesByDeclareItemCollection(DynamicObjectCollection collection) {
        List<String> taxtypelist = new ArrayList<>();
        for (DynamicObject obj : collection) {
            String taxType = obj.getString("taxtype");
            taxtypelist.add(taxType);
        }
        return taxtypelist;
    }
    /**
     * Keeps only the tax types known to the draft enum, in input order; a null or empty input
     * gives an empty list.
     */
    public static List<String> getDraftTaxTypes(List<String> taxTypeList){

        List<String> taxtypelist = new ArrayList<>(16);
        if (CollectionUtils.isEmpty(taxTypeList))
            return taxtypelist;
        for (String taxType:taxTypeList){
            if (TcretDraftEnum.getTypeList().contains(taxType)){
                taxtypelist.add(taxType);
            }
        }
        return taxtypelist;
    }

    /**
     * Collects the tax types of the given items that fail a provision-plan check for the org over
     * each item's own tax period. Types outside the five listed are added without a query.
     */
    public static List<String> getNoYwjsfaList(Long orgId, List<DynamicObject> taxTypeList) {
        List<String> noYwjsfaTaxTypes = new ArrayList<>();
        for (DynamicObject item : taxTypeList) {
            String taxtype = item.getString("taxtype");
            List<String> tcretTaxTypeEnums = Arrays.asList(
                    TcretTaxTypeEnum.TAXTYPE_FCS_HIRE.getTaxtype(),
                    TcretTaxTypeEnum.TAXTYPE_FCS_PRICE.getTaxtype(),
                    TcretTaxTypeEnum.TAXTYPE_FCS_TDS.getTaxtype(),
                    TcretTaxTypeEnum.TAXTYPE_CCS_CB.getTaxtype(),
                    TcretTaxTypeEnum.TAXTYPE_CCS_CL.getTaxtype()
            );
            if (!tcretTaxTypeEnums.contains(taxtype)) {
                noYwjsfaTaxTypes.add(taxtype);
                continue;
            }
            // The plan query covers one org, the base tax category of the tax type, the China tax
            // system, and the item's period.
            Long taxCategoryId = TcretTaxTypeEnum.getBaseTaxIdByTaxtype(taxtype);
            TaxResult<DynamicObjectCollection> taxtionResult = ProvisionSharePlanDataServiceHelper.queryTaxSharePlanByOrgIdsAndCategoryIdAndDateRange(
                    Collections.singletonList(orgId), taxCategoryId, AccrualConstant.TAXSYSTEM_CHINA, item.getDate("skssqq"), item.getDate("skssqz"));
            // A failed query or an empty result marks the tax type.
            if (!taxtionResult.isSuccess()) {
                noYwjsfaTaxTypes.add(taxtype);
                continue;
            }
            DynamicObjectCollection data = taxtionResult.getData();
            if (CollectionUtils.isEmpty(data)) {
                noYwjsfaTaxTypes.add(taxtype);
                continue;
            }
            // Only the first returned plan is examined: it marks the type when its rule is
            // disabled ("0") or its provision dimension does not include accountorg.
            if ("0".equals(data.get(0).getString("ruleentity.rule.enable"))) {
                noYwjsfaTaxTypes.add(taxtype);
                continue;
            }
            String taxdimension = data.get(0).getString("ruleentity.rule.provisiondimension");
            if (!taxdimension.contains("accountorg")) {
                noYwjsfaTaxTypes.add(taxtype);
            }

        }
        return noYwjsfaTaxTypes;
    }

    /**
     * Groups the declaration items by tax type so each type is checked once, whatever its item
     * count. It then sends the five known codes to checkFcs or checkCcs; other codes add nothing.
     * All findings gather in one message, and any text makes the result a failure.
     */
    public static BaseResult checkDraftSourceInfo(Long orgid, String isxxwlqy, Date declaremonth, Long taxOffice, List<DynamicObject> declareItemCollection) {
        StringBuilder message=new StringBuilder();
        Map<String, List<DynamicObject>> taxtypeMap = declareItemCollection.stream().collect(Collectors.groupingBy(e-> e.getString("taxtype")));
        for(String taxtype:taxtypeMap.keySet()){
            if ("fcscj".equals(taxtype)){
                checkFcs(orgid,isxxwlqy, declaremonth, taxOffice, FcsTypeEnum.FCS_BY_PRICE,message);
            }
            if ("fcscz".equals(taxtype)){
                checkFcs(orgid,isxxwlqy, declaremonth, taxOffice,FcsTypeEnum.FCS_BY_HIRE,message);
            }
            if ("cztdsys".equals(taxtype)){
                checkFcs(orgid,isxxwlqy, declaremonth, taxOffice,FcsTypeEnum.TDS,message);
            }
            if ("ccscl".equals(taxtype)){
                checkCcs(orgid,declaremonth,taxOffice, CcsTypeEnum.CCSCL,message);
            }
            if ("ccscb".equals(taxtype)){
                checkCcs(orgid,declaremonth,taxOffice, CcsTypeEnum.CCSCB,message);
            }
        }
        if (message.length()>0){
            return BaseResult.fail(message.toString(), false);
        }else{
            return BaseResult.ok(true);
        }
    }

    /**
     * Appends a message for vehicle and vessel sources of one kind that lack an audited draft in
     * the declaration month.
     */
    private static void checkCcs(Long orgid, Date declaremonth, Long taxOffice, CcsTypeEnum type,StringBuilder message) {

        ArrayList<QFilter> qFilters = new ArrayList<>(8);
        // Sources must be enabled, not withheld, belong to the org and tax office, and have a
        // declaration period equal to the month number as text. E.g. a March declaration matches
        // "3".
        qFilters.add(new QFilter("enable", "=", "1"));
        qFilters.add(new QFilter("withheld", "=", "0"));
        qFilters.add(new QFilter(type.getOrg(), "=", orgid));
        qFilters.add(new QFilter("taxauthority", "=", taxOffice));
        int month = DateUtils.getMonthOfDate(declaremonth);
        qFilters.add(new QFilter(type.getSbqx(), "=", String.valueOf(month)));
        // A source counts for the year when it started by the year's last day and either has no
        // close date or closed on or after the year's first day.
        Date lastDateOfYear = DateUtils.getLastDateOfYear(declaremonth);
        qFilters.add(new QFilter(type.getStart(), "<=", lastDateOfYear));
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(declaremonth);
        qFilters.add(
                new QFilter("closedate", "is null", null).or(
                        new QFilter("closedate", ">=", firstDateOfYear)));

        String entityName = type.getSourceEntity();
        DynamicObjectCollection sourceList = QueryServiceHelper.query(entityName, "id,number",
                qFilters.toArray(new QFilter[0]));
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter q1 = new QFilter("billstatus", "=", "C");
        QFilter q2 = new QFilter("taxoffice", "=", taxOffice);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declaremonth);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declaremonth);
        // Draft rows are limited to the org, audited status, the tax office, a collection date in
        // the declaration month, and this source type.
        QFilter q3 = new QFilter("collectiondate", ">=", firstDateOfMonth).and(new QFilter("collectiondate", "<=", lastDateOfMonth));

        QFilter sourcetype = new QFilter("sourcetype", "=", type.getType());

        DynamicObjectCollection draftList = QueryServiceHelper.query(TcretTypeEnum.getDraftByType(type.getType()),
                "billno,entryentity.sourceid as sourceid", new QFilter[]{orgFilter, q1, q2, q3, sourcetype});

        // Maps each source id to its draft number; when a source appears in several drafts, the
        // first number is kept.
        Map<Long, String> billnoSourceidMap = draftList.stream().collect(Collectors.toMap(k -> k.getLong("sourceid"), v -> v.getString("billno"), (k1, k2) -> k1));

        // With no drafts at all, one summary message is added and the per-source checks are
        // skipped.
        if (CollectionUtils.isEmpty(draftList)) {
            String msg = String.format(ResManager.loadKDString("%s申报底稿未生成，请提交审核底稿后重新确认申报项目。","DraftDateService_0", "taxc-tcret", new Object[0]), TcretTypeEnum.getTaxName(type.getType()));
            message.append(msg).append("\r\n");
            return;
        }
        // Every qualifying source missing from the map adds one message naming its number.
        for (DynamicObject object : sourceList) {
            if (!billnoSourceidMap.containsKey(object.getLong("id"))) {
                String msg = String.format(ResManager.loadKDString("%1$s税源信息编码为【%2$s】的税源，未生成申报底稿或底稿未审核，请提交审核底稿后重新确认申报项目。","DraftDateService_2", "taxc-tcret", new Object[0]), TcretTypeEnum.getTaxName(type.getType()), object.getString("number"));
                message.append(msg).append("\r\n");
            }
        }
    }

    /**
     * Checks one property or land tax kind. It flags drafts whose small low-profit flag differs
     * from the page, and sources with no audited draft in the declaration month. Unlike checkCcs,
     * the draft query has no source-type filter and sources are not limited by declaration period.
     */
    private static void checkFcs(Long orgid, String isxxwlqy, Date declaremonth, Long taxOffice,FcsTypeEnum fcsTypeEnum,StringBuilder message) {
        ArrayList<QFilter> qFilters = new ArrayList<>(8);
        QFilter orgFilter = new QFilter("org", "=", orgid);
        qFilters.add(orgFilter);
        qFilters.add(new QFilter("enable", "=", "1"));
        // Sources must be enabled and have the kind's tax period flag not equal to "false". Rent
        // sources with the listed apanage number are also excluded.
        qFilters.add(new QFilter(fcsTypeEnum.getTaxtimelimitKey(), "!=", "false"));
        qFilters.add(new QFilter("taxauthority", "=", taxOffice));
        if(FcsTypeEnum.FCS_BY_HIRE==fcsTypeEnum){
            qFilters.add(new QFilter("fcsapanage.number", "!=", "SZSSWJ"));
        }
        String entityName = fcsTypeEnum.getSourceEntity();
        DynamicObjectCollection sourceList = QueryServiceHelper.query(entityName, "id,number",
                qFilters.toArray(new QFilter[0]));
        QFilter q1 = new QFilter("billstatus", "=", "C");
        QFilter q2 = new QFilter("taxoffice", "=", taxOffice);
        Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(declaremonth);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth(declaremonth);
        QFilter q3 = new QFilter("collectiondate", ">=", firstDateOfMonth).and(new QFilter("collectiondate", "<=", lastDateOfMonth));

        DynamicObjectCollection draftList = QueryServiceHelper.query(TcretTypeEnum.getDraftByType(fcsTypeEnum.getType()),
                "billno,entryentity.sourceid as sourceid,isxxwlqy", new QFilter[]{orgFilter, q1, q2, q3});

        Map<Long, String> billnoSourceidMap = draftList.stream().collect(Collectors.toMap(k -> k.getLong("sourceid"), v -> v.getString("billno"), (k1, k2) -> k1));

        if (CollectionUtils.isEmpty(draftList)) {
            String msg = String.format(ResManager.loadKDString("%s申报底稿未生成，请提交审核底稿后重新确认申报项目。","DraftDateService_0", "taxc-tcret", new Object[0]), TcretTypeEnum.getTaxName(fcsTypeEnum.getType()));
            message.append(msg).append("\r\n");
            return;
        } else {
            // Drafts are grouped by number so that each draft is compared once, using the flag of
            // its first entry row.
            Map<String, List<DynamicObject>> draftMap = draftList.stream().collect(Collectors.groupingBy(e -> e.getString("billno")));
            for (Map.Entry<String, List<DynamicObject>> draft : draftMap.entrySet()) {
                DynamicObject object = draft.getValue().get(0);
                String draftisxxwlqy = object.getString("isxxwlqy");
                // Both flags are reduced to "1" or "0". Any draft value other than "1", and any
                // page value other than "true", counts as "0".
                draftisxxwlqy = "1".equals(draftisxxwlqy) ? "1" : "0";
                String xxwlqy = "true".equals(isxxwlqy) ? "1" : "0";
                if (!draftisxxwlqy.equals(xxwlqy)) {
                    String msg = String.format(ResManager.loadKDString("%1$s申报底稿编号为【%2$s】的底稿与当前【小型微利企业】选择结果不一致，请修改。","DraftDateService_1", "taxc-tcret", new Object[0]), TcretTypeEnum.getTaxName(fcsTypeEnum.getType()), draft.getKey());
                    message.append(msg).append("\r\n");
                }
            }
        }
        // As in checkCcs, each source not referenced by any draft entry adds one message, after
        // the flag messages.
        for (DynamicObject object : sourceList) {
            if (!billnoSourceidMap.containsKey(object.getLong("id"))) {
                String msg = String.format(ResManager.loadKDString("%1$s税源信息编码为【%2$s】的税源，未生成申报底稿或底稿未审核，请提交审核底稿后重新确认申报项目。","DraftDateService_2", "taxc-tcret", new Object[0]), TcretTypeEnum.getTaxName(fcsTypeEnum.getType()), object.getString("number"));
                message.append(msg).append("\r\n");
            }
        }
    }
}
