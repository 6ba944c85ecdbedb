/*
 * After a successful no-op list operation, writes a matching bill status onto the water resource
 * records linked to the selected declarations. Each selected row's primary key is matched against
 * the records' sbbid field. The operation key is looked up in TaxSourceUtils.KEY_BILLSTATUS_MAP to
 * get the status, and every matched record receives that same status before one batch save.
 */
package kd.taxc.tcwat.formplugin.declare;

import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.querylist.TaxDeclareQueryListPlugin;
import kd.taxc.tcret.common.utils.TaxSourceUtils;

public class TcwatDeclareQueryListPlugin extends TaxDeclareQueryListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult opResult = args.getOperationResult();
        // Only Donothing operations that report success are handled here; any other operation gets
        // just the base class handling.
        if(args.getSource() instanceof Donothing && opResult!=null && opResult.isSuccess()){
            String operationKey = ((Donothing) args.getSource()).getOperateKey();
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // With no selected rows, the user gets a tip and nothing is loaded or saved.
            if (list == null || list.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据", "TcretAccrualDraftListPlugin_0", "taxc-tcret", new Object[0]));
                return;
            }
            // Collecting into a set drops duplicate keys before they go into the "in" filter.
            Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
            QFilter qFilter = new QFilter("sbbid","in",collect);
            // Loads the water resource records whose sbbid is among the selected declaration ids.
            DynamicObject[] objects = BusinessDataServiceHelper.load("tdm_water_resource","id,sbbbillstatus", new QFilter[]{qFilter});
            // Operation keys with no mapped status leave the records unchanged.
            String billStatus = TaxSourceUtils.KEY_BILLSTATUS_MAP.get(operationKey);
            // Both checks must pass: with no linked records or a blank mapped status, the save is
            // skipped.
            if(objects.length > 0 && StringUtil.isNotBlank(billStatus)){
                for (DynamicObject object : objects) {
                    object.set("sbbbillstatus",billStatus);
                }
                SaveServiceHelper.save(objects);
            }
        }
    }
}
