// Stand-in for the host platform's org unit service, reading bos_org from the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {

    /** The orgs among orgIds that hold the duty (bos_org.orgduty lists duty codes, comma-separated). */
    public static List<Long> filterOrgDuty(List<Long> orgIds, String duty) {
        List<Long> result = new ArrayList<>();
        for (DynamicObject o : QueryServiceHelper.query("bos_org", "id,orgduty", new QFilter[] {new QFilter("id", "in", orgIds)})) {
            if (Arrays.asList(o.getString("orgduty").split(",")).contains(duty)) {
                result.add(o.getLong("id"));
            }
        }
        return result;
    }
}
