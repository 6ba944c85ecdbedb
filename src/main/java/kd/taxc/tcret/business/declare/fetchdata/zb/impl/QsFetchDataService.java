/*
 * Feeds deed-tax source rows into the shared grouping query at xh 8. It maps taxitem to sm and
 * taxrate to sl, and reads jsyj, ynse and jmse directly.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 契税取数逻辑：契税税源
 */
public class QsFetchDataService extends AbstractSourceFetchDataService {

    @Override
    protected String getEntityName() {
        return "tdm_qishui_dj";
    }

    @Override
    protected String getSelectFields() {
        return "8 as xh,'" + getName() + "' as taxtype,taxitem as sm,skssqq as startdate,skssqz as enddate,taxrate as sl,jsyj,ynse,jmse";
    }

    /**
     * Loaded through ResManager, so the taxtype label follows the user's language.
     */
    private static String getName() {
        return ResManager.loadKDString("契税", "QsFetchDataService_0", "taxc-tcret");
    }
}
