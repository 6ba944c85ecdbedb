/*
 * After the checks, the record is loaded, or created with status A and paystatus PAYSTATUS_WJK,
 * and then given the request's org, type and period. The bill number changes only when the request
 * gives a nonblank one, and taxsourceid only when it gives a numeric one. declarestatus becomes
 * editing on refresh or when it is blank.
 */
package kd.taxc.bdtaxr.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the tax base module's declaration service (dispatch: bdtaxr.DeclareService).
 * generateSbb creates or refreshes the declaration record tcvat_nsrxx under the request's id; a
 * submitted declaration (bill status other than A) is refused.
 */
public class DeclareService {

    private static final String NSRXX = "tcvat_nsrxx";

    public String generateSbb(String requestJson) {
        DeclareRequestModel request = SerializationUtils.fromJsonString(requestJson, DeclareRequestModel.class);
        DeclareResponseModel response = new DeclareResponseModel();
        if (request.getId() == null || request.getOrgId() == null || StringUtils.isBlank(request.getTemplateType())) {
            response.setErrorMessage(ResManager.loadKDString("申报表的id、组织和模板类型不能为空", "DeclareService_0", "taxc-bdtaxr"));
            return SerializationUtils.toJsonString(response);
        }
        DynamicObject nsrxx;
        if (QueryServiceHelper.exists(NSRXX, request.getId())) {
            nsrxx = BusinessDataServiceHelper.loadSingle(request.getId(), NSRXX);
            if (!"A".equals(nsrxx.getString("billstatus"))) {
                response.setErrorMessage(ResManager.loadKDString("申报表已提交，不能再生成", "DeclareService_1", "taxc-bdtaxr"));
                return SerializationUtils.toJsonString(response);
            }
        } else {
            nsrxx = BusinessDataServiceHelper.newDynamicObject(NSRXX);
            nsrxx.set("id", request.getId());
            nsrxx.set("billstatus", "A");
            nsrxx.set("paystatus", TaxableListDto.PAYSTATUS_WJK);
        }
        if (StringUtils.isNotBlank(request.getBillNo())) {
            nsrxx.set("billno", request.getBillNo());
        }
        nsrxx.set("org", request.getOrgId());
        nsrxx.set("type", request.getTemplateType());
        nsrxx.set("skssqq", DateUtils.stringToDate(request.getSkssqq()));
        nsrxx.set("skssqz", DateUtils.stringToDate(request.getSkssqz()));
        String taxsourceid = request.getBusinessValue().get("taxsourceid");
        if (StringUtils.isNumeric(taxsourceid)) {
            nsrxx.set("taxsourceid", Long.valueOf(taxsourceid));
        }
        if (Boolean.TRUE.equals(request.getRefresh()) || StringUtils.isBlank(nsrxx.getString("declarestatus"))) {
            nsrxx.set("declarestatus", "editing");
        }
        SaveServiceHelper.save(new DynamicObject[]{nsrxx});
        response.setId(request.getId());
        response.setBillNo(nsrxx.getString("billno"));
        return SerializationUtils.toJsonString(response);
    }
}
