/*
 * Checks required fields of an entry grid in a form plugin's model, stopping at the first gap.
 */
package kd.taxc.tcret.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 明细弹窗的校验
 */
public class DetailDialogValidHelper {

    /**
     * 分录每一行的必录字段都要有值，否则提示第几行的哪个字段未录入并返回 false
     */
    public static boolean validMustInput(AbstractFormPlugin plugin, String entryKey, String... fields) {
        DynamicObjectCollection rows = plugin.getModel().getEntryEntity(entryKey);
        // Rows are scanned in order, and fields in the order given, so only the first empty cell
        // is reported. The message shows the row as one-based (index 0 is row 1) and the raw field
        // key. An empty grid or no fields gives true.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            for (String field : fields) {
                if (EmptyCheckUtils.isEmpty(row.get(field))) {
                    plugin.getView().showTipNotification(String.format(ResManager.loadKDString("第%1$s行：%2$s 必须录入。",
                            "DetailDialogValidHelper_0", "taxc-tcret", new Object[0]), i + 1, field));
                    return false;
                }
            }
        }
        return true;
    }
}
