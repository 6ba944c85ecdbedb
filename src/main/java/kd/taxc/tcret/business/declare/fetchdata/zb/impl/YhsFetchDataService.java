/*
 * Feeds stamp-duty source rows into the shared grouping query at xh 4, mapping taxation to jsyj.
 * It adds no type filter, so bound rows of any taxlimit are included.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import kd.bos.dataentity.resource.ResManager;

/**
 * 印花税取数逻辑：印花税税源
 */
public class YhsFetchDataService extends AbstractSourceFetchDataService {

    @Override
    protected String getEntityName() {
        return "tcret_yhs_tax_source_info";
    }

    @Override
    protected String getSelectFields() {
        // The quoted localized name becomes a constant taxtype column for every row.
        return "4 as xh,'" + getName() + "' as taxtype,taxitem as sm,skssqq as startdate,skssqz as enddate,taxrate as sl,taxation as jsyj,ynse,jmse";
    }

    private static String getName() {
        return ResManager.loadKDString("印花税", "YhsFetchDataService_0", "taxc-tcret");
    }
}
