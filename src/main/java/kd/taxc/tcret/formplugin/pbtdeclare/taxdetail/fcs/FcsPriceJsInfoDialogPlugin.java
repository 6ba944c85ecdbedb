/*
 * Fills a detail dialog from one stored FcsTypeEnum.FCS_BY_PRICE record, then lists that record's
 * rows and, when one is found, the rows of a matching record flagged isxgm. Header values are set
 * one by one rather than from a field list, because the period fields land in dialog fields with
 * other names. currentjmamount comes from the caller, and the matched rows take the caller's
 * assertvalue as their amount.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.fcs;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.common.enums.FcsTypeEnum;

public class FcsPriceJsInfoDialogPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        Object id = params.get("id");
        Object sbbid = params.get("sbbid");
        Object assertvalue = params.get("assertvalue");
        Object number = params.get("number");
        Object currentjmamount = params.get("currentjmamount");
        Object xgmid = params.get("xgmid");
        // The entity name is derived from the form's status through EntityMappingUtils before the
        // record is loaded by the caller's id.
        String entityName = EntityMappingUtils.getEntityName(formShowParameter.getStatus(),FcsTypeEnum.FCS_BY_PRICE.getEntityName());
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, entityName);
        getModel().setValue("sourceid",object.get("sourceid"));
        getModel().setValue("number",object.get("number"));
        getModel().setValue("taxauthority",object.get("taxauthority"));
        getModel().setValue("assertvalue",object.get("assertvalue"));
        getModel().setValue("rentalvalue",object.get("rentalvalue"));
        getModel().setValue("taxratio",object.get("taxratio"));
        getModel().setValue("taxbasis",object.get("taxbasis"));
        getModel().setValue("taxrate",object.get("taxrate"));
        // The period start skssqq and end skssqz go into startdate and enddate, unlike the other
        // dialog fields, which keep their record names.
        getModel().setValue("startdate",object.get("skssqq"));
        getModel().setValue("enddate",object.get("skssqz"));
        getModel().setValue("taxlimit",object.get("taxlimit"));
        getModel().setValue("currentpayable",object.get("currentpayable"));
        // This uses the caller's value, not the record's.
        getModel().setValue("currentjmamount",currentjmamount);


        QFilter q1 = new QFilter("sbbid","=",sbbid);
        QFilter q2 = new QFilter("isxgm","=","1");
        QFilter q3 = new QFilter("number","=",number);
        QFilter q4 = new QFilter("skssqq","=", object.get("skssqq"));
        QFilter q5 = new QFilter("skssqz","=", object.get("skssqz"));
        QFilter[] qFilters = new QFilter[]{q1,q2,q3,q4,q5};
        DynamicObject xgmObject = null;
        String draft = (String) params.getOrDefault("draft", "");
        // Draft mode loads the extra record by xgmid and needs it to be a Long, or no extra rows
        // appear. Otherwise the lookup uses sbbid, number, isxgm = 1 and the loaded record's
        // period.
        if (StringUtil.isNotBlank(draft)) {
            if (xgmid instanceof Long) {
                xgmObject = BusinessDataServiceHelper.loadSingle(xgmid, entityName);
            }
        } else {
            // currentjmamount is fetched here as well, but only the entry rows of the result are
            // used below.
            xgmObject = BusinessDataServiceHelper.loadSingle(entityName, "id,currentjmamount,entryentity.amount,entryentity.jmcode,entryentity.jmamount", qFilters);
        }
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        if(xgmObject != null){
            DynamicObjectCollection xgmentryentity = xgmObject.getDynamicObjectCollection("entryentity");
            xgmentryentity.forEach(a ->{
                // Each matched row's amount becomes the caller's assertvalue before the rows join
                // the record's own.
                a.set("amount",assertvalue);
            });
            entryentity.addAll(xgmentryentity);
        }
        // The rows are written in initialisation mode, and the grid is redrawn once they are all
        // in.
        getModel().beginInit();
        for (DynamicObject entry : entryentity) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("amount",entry.getBigDecimal("amount"),row);
            getModel().setValue("jmcode",entry.get("jmcode"),row);
            getModel().setValue("jmamount",entry.getBigDecimal("jmamount"),row);
        }
        getModel().endInit();
        getView().updateView("entryentity");
    }


}
