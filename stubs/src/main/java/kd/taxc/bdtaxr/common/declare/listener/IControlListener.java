package kd.taxc.bdtaxr.common.declare.listener;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;

/**
 * Stand-in for the tax base module's declaration page listener. AbstractDeclareReportPlugin calls
 * every registered listener on each property change of the page, in order. One instance serves
 * every page, so a listener keeps no state of its own.
 */
public interface IControlListener {

    /**
     * Reacts to a change on the page (the view gives the model and the page cache; taxLimits are the
     * page's tax limits). Returns the kind of change it made, or null when the change is not its own.
     */
    String propertyChanged(IFormView view, PropertyChangedArgs args, String[] taxLimits);
}
