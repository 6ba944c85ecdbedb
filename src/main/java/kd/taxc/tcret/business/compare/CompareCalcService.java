/*
 * Declares one operation that takes a comparison bill object and returns the detail rows computed
 * for it.
 */
package kd.taxc.tcret.business.compare;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 计提与申报比对：计算比对单的比对明细
 */
public interface CompareCalcService {

    DynamicObjectCollection doCalcCompareDetails(DynamicObject compareObj);
}
