/*
 * Narrows the list query to the organizations the current user holds permission for, unless the
 * query already carries a filter on an org property.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import java.util.List;
import java.util.Optional;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class CommonOrgFilterListPlugin extends AbstractListPlugin {

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		// Any existing filter whose property starts with "org." counts as an organization scope
		// already chosen, so no permission filter is added.
		Optional<QFilter> orgOptional = qFilters.stream().filter(s -> s.getProperty().startsWith("org.")).findFirst();
		if (!orgOptional.isPresent()) {
			HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
			// A user with permission on every organization gets no extra filter; otherwise the
			// permitted ids are appended as an in-list, changing the event's filter list in place.
			if (EmptyCheckUtils.isNotEmpty(hasPermOrgResult) && !hasPermOrgResult.hasAllOrgPerm()) {
				List<Long> orgList = hasPermOrgResult.getHasPermOrgs();
				qFilters.add(new QFilter("org.id", "in", orgList));
			}
		}
	}
}
