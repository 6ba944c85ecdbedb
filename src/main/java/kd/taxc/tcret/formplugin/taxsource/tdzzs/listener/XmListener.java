/*
 * Reacts only to the project field. A selected project stores its id in the page cache. A cleared
 * project removes the cached source id, declaration id and bill number, and blanks the declaration
 * number.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/**
 * 项目变化：缓存项目（税源）id，申报时作为来源单据传给申报表；项目清空时放开页面持有的申报表
 */
public class XmListener implements IControlListener {

    @Override
    public String propertyChanged(IFormView view, PropertyChangedArgs args, String[] taxLimits) {
        if (!"tdzzsxm".equals(args.getProperty().getName())) {
            return null;
        }
        DynamicObject xm = (DynamicObject) view.getModel().getValue("tdzzsxm");
        if (xm == null) {
            view.getPageCache().remove("taxsourceid");
            view.getPageCache().remove("sbbid");
            view.getPageCache().remove("sbbbillno");
            // The cache keys and declarenumber are cleared together, so no declaration stays tied
            // to the form once the project is removed.
            view.getModel().setValue("declarenumber", null);
        } else {
            view.getPageCache().put("taxsourceid", xm.getString("id"));
        }
        return "tdzzsxm";
    }
}
