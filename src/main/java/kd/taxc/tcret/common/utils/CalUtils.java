/*
 * Sums one amount field over a list of dynamic objects by delegating to the shared BigDecimal
 * helper; it adds no logic of its own.
 */
package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * 金额计算工具
 */
public class CalUtils {

    /**
     * 合计数据的金额字段，空值按0计
     */
    public static BigDecimal calcAmount(List<DynamicObject> dynamicObjects, String field) {
        return BigDecimalUtil.sumDynamicObjectAmount(dynamicObjects, field);
    }
}
