package kd.taxc.bdtaxr.common.license.plugin.common;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

/**
 * Stand-in for the tax base module's licence-checked bill plug-in base. There is no licence
 * server here: the form is refused when it opens, with the licence message.
 */
public abstract class AbstractLicenseCheckBillPlugin extends AbstractBillPlugIn {

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        e.setCancel(true);
        e.setCancelMessage(LicenseCheckServiceHelper.refusal());
    }
}
