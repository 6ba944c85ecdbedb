/*
 * Before the bill's data is bound, clears the org field when the license check for that
 * organization and the form's app id returns true.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;

public class ExtendAbstractBillPlugin extends AbstractBillPlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		
		String appId = getView().getFormShowParameter().getAppId();
		
		DynamicObject org = (DynamicObject) this.getModel().getValue("org");
		if(org != null) {
			Long orgid = org.getLong("id");
			// A true result empties the field; when org is null the check is skipped.
			boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, this.getView(), appId);
			if(notAuthorize) {
				this.getModel().setValue("org", null);
				return;
			}
		}
	}

}
