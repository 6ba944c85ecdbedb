/*
 * Clears the selected project whenever the tax organisation changes and returns org as the handled
 * property; for any other property it returns null.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/**
 * 税务组织变化：项目只能选该组织的，清空已选项目
 */
public class SyOrgListener implements IControlListener {

    @Override
    public String propertyChanged(IFormView view, PropertyChangedArgs args, String[] taxLimits) {
        if (!"org".equals(args.getProperty().getName())) {
            return null;
        }
        view.getModel().setValue("tdzzsxm", null);
        return "org";
    }
}
