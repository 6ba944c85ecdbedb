/*
 * Snaps the period start and end to the whole tax period that contains the new period end. The tax
 * limit passed to the date helper is the first entry of taxLimits.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs.listener;

import java.util.Date;
import java.util.Map;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.declare.listener.IControlListener;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 所属期止变化：按申报期限（项目的纳税期限）把所属期起止设为所属期止所在的期间
 */
public class SySkssqzListener implements IControlListener {

    @Override
    public String propertyChanged(IFormView view, PropertyChangedArgs args, String[] taxLimits) {
        if (!"skssqz".equals(args.getProperty().getName())) {
            return null;
        }
        // A null or empty taxLimits array passes a null limit to the date helper.
        Map<String, Date> period = DateUtils.getPeriodByTaxLimit((Date) view.getModel().getValue("skssqz"),
                taxLimits == null || taxLimits.length == 0 ? null : taxLimits[0]);
        // An empty result leaves the dates as entered. Otherwise both dates are overwritten in
        // init mode, so rewriting skssqz is not treated as a fresh user change.
        if (!period.isEmpty()) {
            view.getModel().beginInit();
            view.getModel().setValue("skssqq", period.get("startDate"));
            view.getModel().setValue("skssqz", period.get("endDate"));
            view.getModel().endInit();
        }
        return "skssqz";
    }
}
