/*
 * Generates tax declaration reports from the pending declare items. The public generate builds an
 * EngineModel and loads the pending items. It checks that their business tax calculation schemes
 * agree, then makes either one combined report or one report per category group. The private
 * generate rejects periods that already have a report, then works inside a transaction: it saves a
 * main record, runs the draft or plain rule engine, calls the remote generateSbb service with the
 * model from buildRequestModel, and writes report info back to drafts. The EngineModel carries the
 * report id, bill number and period dates set there to buildRequestModel and to the caller's
 * returned map.
 */
package kd.taxc.tcret.business.declare;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.property.ComboProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.mq.datasynchronize.DataSynchronizeMQSender;
import kd.taxc.bdtaxr.common.mq.datasynchronize.SynchronizeParam;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.business.declare.engine.EngineModelBuilder;
import kd.taxc.tcret.business.draft.DraftDateService;
import kd.taxc.tcret.business.draft.DraftWriteBackService;
import kd.taxc.tcret.common.enums.TcretTaxTypeEnum;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

import org.apache.commons.lang.StringUtils;

/**
 * @description: 申报服务帮助类
 **/

public class DeclareServiceHelper {

    private static final Log LOGGER = LogFactory.getLog(DeclareServiceHelper.class);
    /**
     * Marker stored in ywjsfa when no selected tax type lacks a business calculation scheme; any
     * other value, including the empty string, selects the plain engine path.
     */
    private static final String YWJSFA_ENBALE = "1";

    /**
     * 生成申报表入口方法，读取待申报项目后按合并或分组方式生成申报表
     * @param requestVo requestVo
     * @return 税款所属期起止日期
     **/
    public static Map<String, Object> generate(DeclareRequest requestVo) {
       
        //参数准备（构造引擎模型）
        EngineModel engineModel = EngineModelBuilder.buildEngineModel(requestVo);
        Map<String, Object> paramsMap = new HashMap<>();
       
        //读取待申报项目
        DynamicObjectCollection declareItemList = DeclareItemServiceHelper.queryList(engineModel.getCustom());
        // Fails before any further query when nothing is pending.
        if (EmptyCheckUtils.isEmpty(declareItemList)) {
            throw new KDBizException(ResManager.loadKDString("无待申报项目，无法生成申报表", "DeclareServiceHelper_0", "taxc-tcret"));
        }
        //主列表多税种
        List<String> taxTypeList = DraftDateService.getTaxTypesByDeclareItemCollection(declareItemList);

        //获取草稿税种清单
        List<String> draftTaxTypeList = DraftDateService.getDraftTaxTypes(taxTypeList);

        String declareMonth = engineModel.getValue("declaremonth");
        String taxoffice = engineModel.getValue("taxoffice");
        //验证业务计税方案逻辑
        DynamicObjectCollection collection = PbtDeclareUtil.queryAllRecord(OperationStatus.VIEW, engineModel.getOrgId(), declareMonth, taxoffice);
        List<DynamicObject> taxTypes = new ArrayList<>(16);
        
        //过滤已申报的数据，避免重复申报
        for (DynamicObject dynamicObject : declareItemList) {
            // With no existing records every item is kept; otherwise an item is kept only if no
            // record has the same taxtype, e.g. records {A} and items {A, B} leave {B}.
            if (!CollectionUtils.isEmpty(collection)) {
                DynamicObject col = collection.stream().filter(row -> row.getString("taxtype").equals(dynamicObject.getString("taxtype"))).findFirst().orElse(null);
                if (col == null) {
                    taxTypes.add(dynamicObject);
                }
            } else {
                taxTypes.add(dynamicObject);
            }
        }
        // The filtered taxTypes list is used only for this scheme check; report generation below
        // still receives the full declareItemList.
        List<String> noYwjsfaList = DraftDateService.getNoYwjsfaList(Long.parseLong(requestVo.getOrgId()), taxTypes);//选择的申报表中有没有业务计算方案的
        String ywjsfa = "";//是否有业务计算方案  1:是
        // The flag becomes "1" only when no tax type lacks a scheme; otherwise it stays empty and
        // the engine runs without drafts.
        if (CollectionUtils.isEmpty(noYwjsfaList)) {
            ywjsfa = YWJSFA_ENBALE;
        }
        // Only the sizes are compared: if as many tax types lack a scheme as the main list holds,
        // e.g. 3 of 3, the list is cleared so the mixed-scheme error below is not raised; with 1
        // of 3 it stays and combined declaration fails.
        if (!CollectionUtils.isEmpty(noYwjsfaList) && noYwjsfaList.size() == taxTypeList.size()) {
            noYwjsfaList = new ArrayList<>(0);
        }
        List<String> noYwjsfaNameList = new ArrayList<>(noYwjsfaList.size());
        // Only combined declaration rejects a mix; grouped declaration continues with an empty
        // flag. Each matching item adds its taxtype display name, so repeated tax types add
        // repeated names.
        if (!CollectionUtils.isEmpty(noYwjsfaList) && Boolean.TRUE.equals(requestVo.getCombineDeclare())) {
            for (String noYwjsfa : noYwjsfaList) {
                for (DynamicObject obj : declareItemList) {
                    if (noYwjsfa.equals(obj.get("taxtype"))) {
                        //选择的申报表中有税种没有业务计算方案
                        noYwjsfaNameList.add(((ComboProp)obj.getDynamicObjectType().getProperty("taxtype")).getItemByName(noYwjsfa));
                    }
                }
            }
            throw new KDBizException(String.format(ResManager.loadKDString("选择申报项目%s对应的业务计税方案不一致，请重新选择申报项目。", "PbtDeclareHomePlugin_36", "taxc-tcret"), Joiner.on("、").join(noYwjsfaNameList)));
        }
        if (Boolean.TRUE.equals(requestVo.getCombineDeclare())) {//合并申报
            // The boolean result is not needed here because in combined mode the private generate
            // throws rather than returning false.
            generate(true, engineModel, declareItemList, ywjsfa, draftTaxTypeList);
        } else {
            boolean success = false;
            boolean containTaxcatetory = false;
            //分组申报
            Map<String, List<DynamicObject>> groupedDeclareItems =
                declareItemList.stream().collect(Collectors.groupingBy(getItemGroupFunction()));
            //逐个生成申报表
            for (Map.Entry<String, List<DynamicObject>> entry : groupedDeclareItems.entrySet()) {
                //指定了税种类别时，只生成所指定类别的申报表
                if (StringUtils.isNotBlank(requestVo.getTaxcatetory())) {
                    // Taxcatetory is a comma-separated list; a group whose key maps to a base tax
                    // id outside that list is skipped entirely.
                    List<String> taxcatetoryList = Arrays.stream(requestVo.getTaxcatetory().split(",")).collect(Collectors.toList());
                    if (!taxcatetoryList.contains(TcretTaxTypeEnum.getBaseTaxIdByCategory(entry.getKey()))) {
                        continue;
                    }
                }
                List<DynamicObject> declareItems = entry.getValue();
                boolean generated = generate(false, engineModel, declareItems, ywjsfa, draftTaxTypeList);
                // Success turns true once any group yields a report, e.g. first group already
                // exists (false) and second is generated (true) gives true and no error.
                success = Boolean.logicalOr(success, generated);
                containTaxcatetory = true;
            }
            // If no group passed the category filter the request had nothing to declare; if groups
            // passed but none generated, every period already had a report.
            if (!success) {
                if (!containTaxcatetory) {
                    throw new KDBizException(ResManager.loadKDString("无待申报项目，无法生成申报表。",
                            "DeclareServiceHelper_3", "taxc-tcret"));
                } else {
                    throw new KDBizException(ResManager.loadKDString("已存在对应属期申报表，无需再次生成。",
                            "DeclareServiceHelper_1", "taxc-tcret"));
                }
            }
           
        }
        // The dates come from the last private generate call that reached the transaction, so in
        // grouped mode the last generated group's period is returned.
        paramsMap.put("skssqq", DateUtils.stringToDate(engineModel.getStartDate()));
        paramsMap.put("skssqz", DateUtils.stringToDate(engineModel.getEndDate()));
        return paramsMap;
    }

    /**
     * 生成申报表
     *
     * @param combineDeclare 是否合并申报
     * @param engineModel 引擎模型
     * @param declareItemList 具体的一组申报项（调用1次生成API[均是相同类型的申报项]）
     * @param ywjsfa 是否业务计算方案
     * @param draftTaxTypeList 草稿税种
     **/
    private static boolean generate(boolean combineDeclare, EngineModel engineModel, List<DynamicObject> declareItemList,
                                    String ywjsfa, List<String> draftTaxTypeList) {
        //判断申报始末日期是否已存在对应申报表，如存在则不允许重复生成
        boolean itemsExists = RequestValidator.checkDeclareItemsExists(combineDeclare,engineModel,declareItemList);
        // Combined mode aborts the request; grouped mode returns false so the caller's loop moves
        // on to the next group.
        if (itemsExists){
            if(combineDeclare){
                throw new KDBizException(ResManager.loadKDString("已存在对应属期申报表，无需再次生成。",
                        "DeclareServiceHelper_1", "taxc-tcret"));
            }else {
                return false;
            }
        }

        //保存申报主记录
        try (TXHandle handle = TX.required()) {
            // Any exception here marks the transaction for rollback and is rethrown as
            // KDBizException carrying the original message.
            try {
                String orgId = engineModel.getOrgId();
                String declaredate = engineModel.getValue("declaremonth");
                String taxoffice = engineModel.getValue("taxoffice");
                DynamicObject tcretDeclareMain = PbtDeclareUtil.createTcretDeclareMain(declaredate, taxoffice, declareItemList,orgId,"2");
                String sbbId = tcretDeclareMain.getString("sbbid");
                String isxxwlqy = tcretDeclareMain.getString("isXxwlqy");
                // buildRequestModel later reads sbbid and declarenumber through getValue under
                // these same keys.
                engineModel.addCustom("declarenumber", tcretDeclareMain.getString("billno"));
                engineModel.addCustom("sbbid", sbbId);
                engineModel.addCustom("detaildeclare", tcretDeclareMain.getString("detaildeclare"));
                engineModel.addCustom("isxxwlqy", isxxwlqy);
                //判断是否明细申报
                engineModel.addCustom("detaildeclare", tcretDeclareMain.getString("detaildeclare"));
                // Period dates derived from the items overwrite the model's dates; they feed the
                // request model and the map returned by the public generate.
                Map<String, String> skssqzMap = PbtDeclareUtil.getSkssqzMap(declareItemList);
                engineModel.setStartDate(skssqzMap.get("skssqq"));
                engineModel.setEndDate(skssqzMap.get("skssqz"));

                //执行规则引擎 存在草稿
                Map<String, List<Long>> draftIdMap = new HashMap<>(6);
                // The five tax types for which the draft engine runs even outside combined
                // declaration.
                List<String> tcretTaxTypeEnums = Arrays.asList(TcretTaxTypeEnum.TAXTYPE_FCS_HIRE.getTaxtype(),
                        TcretTaxTypeEnum.TAXTYPE_FCS_PRICE.getTaxtype(), TcretTaxTypeEnum.TAXTYPE_FCS_TDS.getTaxtype(),
                        TcretTaxTypeEnum.TAXTYPE_CCS_CB.getTaxtype(), TcretTaxTypeEnum.TAXTYPE_CCS_CL.getTaxtype());
                if (YWJSFA_ENBALE.equals(ywjsfa)) {
                    //有业务计算方案
                    if (combineDeclare || CollectionUtils.isEmpty(declareItemList) || tcretTaxTypeEnums.contains(declareItemList.get(0).get("taxtype"))) {

                        //校验草稿来源信息
                        BaseResult baseResult = DraftDateService.checkDraftSourceInfo(Long.parseLong(orgId), isxxwlqy,
                                DateUtils.stringToDate2(declaredate), Long.parseLong(taxoffice), declareItemList);
                        // The check's data is cast to boolean; false aborts with the check's own
                        // message, which rolls the transaction back.
                        if ((boolean)baseResult.getData()) {
                            //执行规则引擎
                            draftIdMap = PbtDeclareUtil.runDraftEngine(declareItemList, engineModel.getCustom());
                        } else {
                            throw new KDBizException(baseResult.getMessage());
                        }
                    } else {
                        PbtDeclareUtil.runEngine(declareItemList, engineModel.getCustom());
                    }
                } else {
                    PbtDeclareUtil.runEngine(declareItemList, engineModel.getCustom());
                }

                //调用申报相关API生成申报表
                DeclareRequestModel requestModel = buildRequestModel(engineModel);
                // The request travels as a JSON string and the reply is parsed back; a non-empty
                // errorMessage aborts and rolls back the saved main record.
                String result = (String)DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "DeclareService",
                    "generateSbb", new Object[]{SerializationUtils.toJsonString(requestModel)});
                DeclareResponseModel responseModel = SerializationUtils.fromJsonString(result, DeclareResponseModel.class);
                if (EmptyCheckUtils.isNotEmpty(responseModel.getErrorMessage())) {
                    throw new KDBizException(responseModel.getErrorMessage());
                }

                // When the flag is "1" but the plain engine ran, draftIdMap is still the empty map
                // created above.
                if (YWJSFA_ENBALE.equals(ywjsfa)) {
                    //将申报表信息写回草稿
                    DraftWriteBackService.writeBackDeclareReportInfo(draftIdMap, requestModel.getId(), requestModel.getBillNo(),
                        "editing", "A");
                }
            } catch (Exception e) {
                // Marking rollback before rethrowing discards the main record created above; the
                // original exception is logged with its stack trace.
                handle.markRollback();
                LOGGER.error(ResManager.loadKDString("系统异常，请联系管理员查日志分析。",
                    "DeclareServiceHelper_2", "taxc-tcret"), e);
                throw new KDBizException(e.getMessage());
            }
        }
        // Sent only after the transaction block exits without an exception; it uses the sbbid
        // stored on the model earlier in this call.
        DataSynchronizeMQSender.sendMessage(new SynchronizeParam(Long.parseLong(String.valueOf((Object)engineModel.getValue("sbbid"))),
            "ccxws", Long.parseLong(engineModel.getOrgId())));
        return true;
    }

    /**
     * @Description: 按税种类别分组，无类别时按税种分组
     **/
    private static Function<DynamicObject, String> getItemGroupFunction() {
        // Groups by the category TcretTaxTypeEnum gives for the taxtype, falling back to the
        // taxtype itself, so items of one category share a report.
        return (item) -> {
            String cateGoryByTaxtype = TcretTaxTypeEnum.getCateGoryByTaxtype(item.getString("taxtype"));
            return EmptyCheckUtils.isNotEmpty(cateGoryByTaxtype) ? cateGoryByTaxtype : item.getString("taxtype");
        };
    }

    /**
     * Assembles the generateSbb input from values stored on the model: template "ccxws", edit
     * operation with refresh, declaremonth sent both as a business value and as extend parameter
     * "declaredate", taxoffice as "taxauthority".
     */
    private static DeclareRequestModel buildRequestModel(EngineModel engineModel) {
        //包装申报表生成入参
        DeclareRequestModel requestModel = new DeclareRequestModel();
        requestModel.setId(Long.parseLong(String.valueOf((Object)engineModel.getValue("sbbid"))));
        requestModel.setOrgId(Long.parseLong(engineModel.getOrgId()));
        requestModel.setBillNo(engineModel.getValue("declarenumber"));
        requestModel.setTemplateType("ccxws");
        requestModel.setSkssqq(engineModel.getStartDate());
        requestModel.setSkssqz(engineModel.getEndDate());
        // 生成申报表，编辑态，刷新
        requestModel.setOperation("edit");
        requestModel.setRefresh(Boolean.TRUE);
        //保存申报表需要用
        requestModel.addBusinessValue("declaremonth", engineModel.getValue("declaremonth"));
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("taxauthority", engineModel.getValue("taxoffice"));
        extendParams.put("declaredate", engineModel.getValue("declaremonth"));
        requestModel.setExtendParams(extendParams);
        return requestModel;
    }

}
