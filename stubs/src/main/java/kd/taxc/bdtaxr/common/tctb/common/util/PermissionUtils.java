package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base module's permission helpers. The orgs a user may see are kept in the
 * store (entity bdtaxr_permorg: user, org); a user that no record names may see every org.
 */
public class PermissionUtils {

    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** The permitted org ids of the user, or null when the user may see every org. */
    public static List<Long> permOrgIds(long userId) {
        List<Long> orgIds = QueryServiceHelper.query("bdtaxr_permorg", "org.id",
                        new QFilter[]{new QFilter("user", "=", userId)})
                .stream().map(o -> o.getLong("org.id")).collect(Collectors.toList());
        return orgIds.isEmpty() ? null : orgIds;
    }

    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        List<Long> orgIds = permOrgIds(RequestContext.get().getCurrUserId());
        return new HasPermOrgResult(orgIds == null, orgIds);
    }
}
