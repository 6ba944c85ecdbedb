/*
 * Builds the EngineModel for one declaration request. The model's start and end dates span the
 * calendar month of the execute time. The custom entries carry orgid, declaremonth, taxoffice, the
 * zero-declaration parameter and the license flag, all stored as strings.
 */
package kd.taxc.tcret.business.declare.engine;

import java.util.Date;

import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.tcret.common.utils.PbtDeclareUtil;

/**
 * 由申报请求构造引擎模型：组织、申报月份的起止日期，以及申报月份、主管税务机关、零申报与许可标识
 */
public class EngineModelBuilder {

    public static EngineModel buildEngineModel(DeclareRequest requestVo) {
        String orgId = requestVo.getOrgId();
        Date executeTime = requestVo.getExecuteTime();
        // Example: an execute time of Apr 15 gives a model period of Apr 1 to Apr 30.
        EngineModel engineModel = new EngineModel(orgId, DateUtils.format(DateUtils.getFirstDateOfMonth(executeTime)),
                DateUtils.format(DateUtils.getLastDateOfMonth(executeTime)));
        long org = Long.parseLong(orgId);
        engineModel.addCustom("orgid", orgId);
        // declaremonth is the formatted execute time itself, not the first day of its month.
        engineModel.addCustom("declaremonth", DateUtils.format(executeTime));
        engineModel.addCustom("taxoffice", PbtDeclareUtil.queryTaxOffice(orgId));
        // The parameter is read per organization, so it can differ between organizations.
        engineModel.addCustom("zerodeclare", String.valueOf(SystemParamUtil.getZeroDeclareParameter("tcret", "zerodeclare", org)));
        // 许可校验不通过（check返回true）时只能零申报印花税
        engineModel.addCustom("haslicense", String.valueOf(!LicenseCheckServiceHelper.check(orgId, null, "tcret")));
        return engineModel;
    }
}
