/*
 * Reuses the land-appreciation-tax fetch with TDZZSQS, which changes both xh and the type filter.
 */
package kd.taxc.tcret.business.declare.fetchdata.zb.impl;

import kd.taxc.tcret.common.enums.TdzzsSourceEnum;

/**
 * 土地增值税（清算）取数逻辑
 */
public class TdzssQSFetchDataService extends TdzssFetchDataService {

    @Override
    protected TdzzsSourceEnum getSourceEnum() {
        return TdzzsSourceEnum.TDZZSQS;
    }
}
