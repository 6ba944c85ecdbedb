/*
 * Picks a default organization for a form by sending the candidate org id and the ids of the
 * permitted organizations to the remote OrgCheckService, then reading its result map.
 */
package kd.taxc.tcret.formplugin.taxsource.hbs;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.DispatchServiceHelper;

import org.apache.commons.lang3.ObjectUtils;

public class OrgCheckServiceHelper {

	/**
	 * 设置默认组织,组织未激活,抛出提示
	 * @param getView view
	 * @param orgid 组织id
	 */
	public static Long setDefaultOrg(IFormView getView, Long orgid, DynamicObjectCollection permOrgs) {
		// With no permitted organizations given, the method returns null and shows nothing.
		if(null == permOrgs) {
			return null;
		}
		List<Long> orgList =  permOrgs.stream().map(p -> p.getLong("id")).collect(Collectors.toList());
		@SuppressWarnings("unchecked")
		Map<String, Object> map = (Map<String, Object>) DispatchServiceHelper.invokeBizService("taxc", "tctb",
				"OrgCheckService", "setDefaultOrg",
				new Object[] { orgid, orgList });
		// An empty orgid in the reply means no default was set: the reply's failInfo is shown as
		// an error and null is returned.
		if (ObjectUtils.isEmpty(map.get("orgid"))) {
			getView.showErrorNotification((String)map.get("failInfo"));
			return null;
		}
		return (Long) map.get("orgid");
	}
}
