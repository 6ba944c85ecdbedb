/*
 * Subscribes the draft list to its recalc, save and delete toolbar items. After a delete it
 * removes the matching temporary rows from every tax-type entity, so no orphaned detail data is
 * left behind.
 */
package kd.taxc.tcret.formplugin.draft;

import java.util.EventObject;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.tcret.common.constant.TcretDraftConstant;
import kd.taxc.tcret.common.enums.TcretTypeEnum;

public class AbstractDraftListPlugin extends AbstractListPlugin implements TcretDraftConstant {
    @Override
    public void registerListener(EventObject e) {
        // Only these three item keys are registered for click events on the list.
        addItemClickListeners(new String[]{"recalc", "save", "delete"});
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        FormOperate source = (FormOperate) args.getSource();
        String operateKey = source.getOperateKey();
        // Runs after the delete itself, removing rows whose draftid is among the deleted drafts
        // from every TcretTypeEnum entity.
        if ("delete".equals(operateKey)) {
            // Only ids whose delete succeeded are used, so a draft that failed to delete keeps its
            // rows in the tax-type entities.
            Object[] primaryKeyValues = args.getOperationResult().getSuccessPkIds().toArray();
            for (TcretTypeEnum value : TcretTypeEnum.values()) {
                DeleteServiceHelper.delete(value.getEntityNameTp(), new QFilter[] {new QFilter("draftid", "in", primaryKeyValues)});
            }
        }
    }

}
