/*
 * Reuses the land-appreciation-tax fetch with TDZZSYJ, which changes both xh and the type filter.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * 土地增值税（预征）取数逻辑
 */
public class TdzssYjFetchDataService extends TdzssFetchDataService {

    @Override
    protected TdzzsSourceEnum getSourceEnum() {
        return TdzzsSourceEnum.TDZZSYJ;
    }
}
