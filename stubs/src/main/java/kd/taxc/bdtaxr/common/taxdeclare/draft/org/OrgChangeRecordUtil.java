package kd.taxc.bdtaxr.common.taxdeclare.draft.org;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base module's taxpayer change records (entity
 * bdtaxr_org_change_record: org, taxpayertype, taxstartdate) read from the store.
 */
public class OrgChangeRecordUtil {

    /** The org's record in force at the end of the period (latest taxstartdate on or before it), or null. */
    public static DynamicObject loadChangeRecord(String orgId, Date start, Date end) {
        if (orgId == null || end == null) {
            return null;
        }
        QFilter[] filters = {new QFilter("org", "=", Long.valueOf(orgId)), new QFilter("taxstartdate", "<=", end)};
        return QueryServiceHelper.query("bdtaxr_org_change_record", "id,taxpayertype,taxstartdate", filters,
                "taxstartdate desc", 1).stream().findFirst().orElse(null);
    }
}
