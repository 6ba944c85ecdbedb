/*
 * Feeds land-appreciation-tax source rows from tcret_tdzzssy_list into the shared grouping query.
 * Both xh and the type filter come from getSourceEnum. Subclasses override only that method to
 * switch to the settlement or pre-levy template.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * 土地增值税（尾盘）取数逻辑：土地增值税税源
 */
public class TdzssFetchDataService extends AbstractSourceFetchDataService {

    /**
     * Both the select list and the type filter read this, so an override changes both together.
     */
    protected TdzzsSourceEnum getSourceEnum() {
        return TdzzsSourceEnum.TDZZS;
    }

    @Override
    protected String getEntityName() {
        return "tcret_tdzzssy_list";
    }

    @Override
    protected String getSelectFields() {
        return getSourceEnum().getXh() + " as xh,'" + getName() + "' as taxtype,taxitem as sm,skssqq as startdate,skssqz as enddate,taxrate as sl,jsyj,ynse,jmse";
    }

    @Override
    protected QFilter getTypeFilter() {
        // A new filter is built on each call, which matches the parent's two calls per query.
        return new QFilter("type", "=", getSourceEnum().getTemplateType());
    }

    private static String getName() {
        return ResManager.loadKDString("土地增值税", "TdzssFetchDataService_0", "taxc-tcret");
    }
}
