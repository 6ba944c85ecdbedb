/*
 * Keeps the period start of a per-occurrence liquidation declaration from falling after its period
 * end whenever the end changes.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;

/**
 * 清算申报按次申报：所属期止变化时，所属期起晚于所属期止或未填，则取所属期止当天
 */
public class QsSkssqzListener implements IControlListener {

    @Override
    public String propertyChanged(IFormView view, PropertyChangedArgs args, String[] taxLimits) {
        // For other properties the method returns null; when it reacts, it returns the property
        // name.
        if (!"skssqz".equals(args.getProperty().getName())) {
            return null;
        }
        Date skssqq = (Date) view.getModel().getValue("skssqq");
        Date skssqz = (Date) view.getModel().getValue("skssqz");
        if (skssqz != null && (skssqq == null || skssqq.after(skssqz))) {
            // If the end is set earlier than the start, or the start is empty, the start becomes
            // the same day as the end. The write is made in init mode so it is not handled as a
            // user change.
            view.getModel().beginInit();
            view.getModel().setValue("skssqq", skssqz);
            view.getModel().endInit();
        }
        return "skssqz";
    }
}
