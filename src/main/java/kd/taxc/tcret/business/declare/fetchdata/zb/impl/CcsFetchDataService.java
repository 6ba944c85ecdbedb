/*
 * Supplies vehicle-and-vessel tax summary rows to the shared grouping query at xh 6. It maps cclx
 * to sm and taxbasis to jsyj.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 车船税取数逻辑：车船税申报明细
 */
public class CcsFetchDataService extends AbstractSourceFetchDataService {

    @Override
    protected String getEntityName() {
        return "tcret_pbt_ccs_sum_tp";
    }

    @Override
    protected String getSelectFields() {
        // The localized name is wrapped in single quotes, so it becomes a string constant in the
        // select list.
        return "6 as xh,'" + getName() + "' as taxtype,cclx as sm,skssqq as startdate,skssqz as enddate,taxrate as sl,taxbasis as jsyj,ynse,jmse";
    }

    private static String getName() {
        return ResManager.loadKDString("车船税", "CcsFetchDataService_0", "taxc-tcret");
    }
}
