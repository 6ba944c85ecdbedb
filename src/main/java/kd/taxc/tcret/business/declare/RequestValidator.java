/*
 * Validates declaration requests and checks for existing reports before one is generated.
 * validateDeclareRequest requires orgId and executeTime. It then runs, in order, a logout or
 * license check chosen by the zero declaration parameter, the org-enabled and template-permission
 * checks of the remote OrgCheckService, and a registration date check, and throws KDBizException
 * on the first failure. checkDeclareItemsExists is called by DeclareServiceHelper before each
 * generation: combined mode throws when the org already has report ids for the tax office and
 * month, grouped mode reports whether any existing record shares a taxtype with the items.
 */
package kd.taxc.tcret.business.declare;

import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
* @Description: 请求参数校验
**/
public class RequestValidator {

    private static final Log LOGGER = LogFactory.getLog(RequestValidator.class);

    public static void validateDeclareRequest(DeclareRequest requestVo) {
        if (EmptyCheckUtils.isEmpty(requestVo.getOrgId())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，orgId为空",
                    "RequestValidator_0", "taxc-tcret"));
        }
        if (EmptyCheckUtils.isEmpty(requestVo.getExecuteTime())) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，executeTime为空",
                    "RequestValidator_1", "taxc-tcret"));
        }
        // Any NumberFormatException raised anywhere in this block is reported as an orgId
        // containing non-numeric characters.
        try {
            long orgId = Long.parseLong(requestVo.getOrgId());

            // 此接口是获取零申报开关，如果是开启则判断是否注销
            boolean zeroDeclare = SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", Long.parseLong(requestVo.getOrgId()));
            // With zero declaration on, a true result from checkOrgIsLogout rejects the request;
            // otherwise a true result from the license check rejects it.
            if (zeroDeclare) {
                boolean hasLicense = LicenseCheckServiceHelper.checkOrgIsLogout(orgId, null);
                if (hasLicense) {
                    throw new KDBizException(ResManager.loadKDString("该组织已注销，无法进行申报",
                            "RequestValidator_2", "taxc-tcret"));
                }
            } else {
                boolean hasLicense = LicenseCheckServiceHelper.check(requestVo.getOrgId(), null, "tcret");
                if (hasLicense) {
                    throw new KDBizException(ResManager.loadKDString("该组织许可校验不通过",
                            "RequestValidator_3", "taxc-tcret"));
                }
            }
            //校验当前组织是否启用状态
            orgEnable(orgId);
            //校验该组织是否拥有该模板的操作权限
            isTaxPayerAuth(requestVo.getOrgId());

            //校验该组织的注册时间
            boolean verifyRegisterTimeSuccess = PbtDeclareUtil.verifyRegistertime(requestVo.getOrgId(), DateUtils.format(requestVo.getExecuteTime()));
            // ExecuteTime is formatted to a string before verifyRegistertime compares it; false
            // rejects the request.
            if (!verifyRegisterTimeSuccess) {
                throw new KDBizException(ResManager.loadKDString("当前确认申报的所属税期不得早于企业登记时间",
                        "RequestValidator_4", "taxc-tcret"));
            }
        } catch (NumberFormatException e) {
            throw new KDBizException(ResManager.loadKDString("请求参数错误，组织ID包含非数字字符", 
                "RequestValidator_5", "taxc-tcret"));
        }
    }

    /**
     * 判断该组织是否被启用
     */
    private static void orgEnable(Long orgId) {
        Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc",
            "tctb", "OrgCheckService", "orgEnable", new Object[]{orgId, true});
        // The remote call answers with a map whose code "true", compared case-insensitively,
        // rejects here, and its failInfo becomes the message.
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }

    /**
     * 判断该组织是否具有该模板权限
     */
    private static void isTaxPayerAuth(String orgId) {
        Map<String, String> map = (Map<String, String>)DispatchServiceHelper.invokeBizService("taxc", "tctb",
            "OrgCheckService", "isTaxPayerAuth", new Object[]{orgId, TemplateEnum.CCXWS.getDeclarePage(), true});
        // Same reply convention as orgEnable, checked against the CCXWS declare page template.
        if (StringUtils.equalsIgnoreCase(map.get("code"), "true")) {
            throw new KDBizException(map.get("failInfo"));
        }
    }

   
    /**
    * @Description: 检查申报项目是否存在，合并申报检查该组织该时期是否有申报表
    **/
    public static boolean checkDeclareItemsExists(boolean combineDeclare,EngineModel engineModel, List<DynamicObject> declareItemList) {
        // Combined mode never returns true: it throws on any existing report id and otherwise
        // returns false.
        if (combineDeclare) {
            List<Long> sbbIds = TcretDeclareMainHelper.querySbbIds(engineModel.getOrgId(),
                    engineModel.getValue("taxoffice"),
                    engineModel.getValue("declaremonth"));
            if(EmptyCheckUtils.isNotEmpty(sbbIds)) {
                LOGGER.info("已经存在申报记录，不能重复生成申报表。orgId：%s，税务机关：%s，申报日期：%s",
                        engineModel.getOrgId(),
                        engineModel.getValue("taxoffice"),
                        engineModel.getValue("declaremonth"));
                throw new KDBizException(ResManager.loadKDString("已经存在申报记录，不能重复生成申报表。",
                "RequestValidator_6", "taxc-tcret"));
            }
            return false;
        } else {
            // 检查申报项目是否存在，避免重复生成税种
            String declareMonth = engineModel.getValue("declaremonth");
            String taxoffice = engineModel.getValue("taxoffice");
            DynamicObjectCollection collection =
                    PbtDeclareUtil.queryAllRecord(OperationStatus.VIEW, engineModel.getOrgId(), declareMonth, taxoffice);
            // Returns true when any existing record's taxtype equals any item's taxtype, e.g.
            // records {A} and items {B, A} give true; no records give false.
            return collection.stream().anyMatch(d -> {
                for (DynamicObject dynamicObject : declareItemList) {
                    if (dynamicObject.getString("taxtype").equals(d.getString("taxtype"))) {
                        return true;
                    }
                }
                return false;
            });
        }
    }

}
