package kd.taxc.bdtaxr.common.db.table.tctb;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Stand-in for the tax base module's declaration header table (entity tcvat_nsrxx).
 */
public class YbnsrService {

    /** The declaration header with that id, or null. */
    public static DynamicObject queryYbnsr(String sbbid) {
        if (sbbid == null || sbbid.trim().isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbid.trim()), "tcvat_nsrxx");
    }
}
