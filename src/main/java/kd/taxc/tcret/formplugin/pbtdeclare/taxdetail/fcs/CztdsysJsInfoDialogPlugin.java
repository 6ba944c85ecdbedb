/*
 * Fills a detail dialog from one stored tax record of the FcsTypeEnum.TDS kind, then builds its
 * entry grid from that record's rows plus, when one is found, the rows of a matching record
 * flagged isxgm. Header values are copied from the record, except currentjmamount, which the
 * caller passes in. The matching record's row amounts are replaced by the caller's occupylandarea
 * before they are shown.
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

public class CztdsysJsInfoDialogPlugin extends AbstractFormPlugin {

    /**
     * Comma-separated names, each used both as the record's field and as the dialog's field when
     * copying.
     */
    private String selectFields = "tdsapanage,taxauthority,taxbasis,landlevel,taxstandard,skssqq,skssqz,taxlimit,currentpayable,currentjmamount";

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Map<String, Object> params = formShowParameter.getCustomParams();
        Object id = params.get("id");
        Object sbbid = params.get("sbbid");
        Object number = params.get("number");
        Object occupylandarea = params.get("occupylandarea");
        Object currentjmamount = params.get("currentjmamount");
        Object xgmid = params.get("xgmid");
        // The entity to read depends on the form's status, through EntityMappingUtils, so one
        // dialog serves each mapped entity.
        String entityName = EntityMappingUtils.getEntityName(formShowParameter.getStatus(),FcsTypeEnum.TDS.getEntityName());
        DynamicObject object = BusinessDataServiceHelper.loadSingle(id, entityName);
        for (String field : selectFields.split(",")) {
            getModel().setValue(field,object.get(field));
        }
        // This runs after the copy loop, so the caller's currentjmamount overrides the value just
        // copied from the record.
        getModel().setValue("currentjmamount",currentjmamount);

        QFilter q1 = new QFilter("sbbid","=",sbbid);
        QFilter q2 = new QFilter("isxgm","=","1");
        QFilter q3 = new QFilter("number","=",number);
        QFilter q4 = new QFilter("skssqq","=", object.get("skssqq"));
        QFilter q5 = new QFilter("skssqz","=", object.get("skssqz"));
        QFilter[] qFilters = new QFilter[]{q1,q2,q3,q4,q5};
        DynamicObject xgmObject = null;
        String draft = (String) params.getOrDefault("draft", "");
        // In draft mode the extra record is loaded by xgmid, and only when xgmid is a Long.
        // Otherwise it is looked up by sbbid, number and the record's own period, with isxgm = 1.
        if (StringUtil.isNotBlank(draft)) {
            if (xgmid instanceof Long) {
                xgmObject = BusinessDataServiceHelper.loadSingle(xgmid, entityName);
            }
        } else {
            xgmObject = BusinessDataServiceHelper.loadSingle(entityName, "id,entryentity.amount,entryentity.jmcode,entryentity.jmamount", qFilters);
        }
        DynamicObjectCollection entryentity = object.getDynamicObjectCollection("entryentity");
        if(xgmObject != null){
            DynamicObjectCollection xgmentryentity = xgmObject.getDynamicObjectCollection("entryentity");
            xgmentryentity.forEach(a ->{
                a.set("amount",occupylandarea);
            });
            // The rows are appended to the loaded record's in-memory collection, so they appear
            // after the record's own rows in the grid.
            entryentity.addAll(xgmentryentity);
        }
        // The rows are filled between beginInit and endInit, and the grid is then redrawn with
        // updateView.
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
