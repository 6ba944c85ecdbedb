package kd.taxc.tcret.common.utils;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额计算工具
 */
public class CalUtils {

    /**
     * 合计数据的金额字段，空值按0计
     */
    public static BigDecimal calcAmount(List<DynamicObject> dynamicObjects, String field) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject dynamicObject : dynamicObjects) {
            BigDecimal value = dynamicObject.getBigDecimal(field);
            if (value != null) {
                amount = amount.add(value);
            }
        }
        return amount;
    }
}
