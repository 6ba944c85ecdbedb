/*
 * Every operation first converts its operands with toBigDecimal, so non-numeric text throws
 * NumberFormatException. Add and subtract keep the operands' scale, while multiply, divide and
 * setScale set it.
 */
package kd.taxc.bdtaxr.common.util.number;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the tax base module's amount helpers. Operands may be numbers or numeric text;
 * null and blank count as zero. Rounding is half up unless a mode is given.
 */
public class BigDecimalUtil {

    private static BigDecimal toBigDecimal(Object o) {
        if (o == null || o.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        if (o instanceof BigDecimal) {
            return (BigDecimal) o;
        }
        return new BigDecimal(o.toString().trim());
    }

    public static BigDecimal addObject(Object a, Object b) {
        return toBigDecimal(a).add(toBigDecimal(b));
    }

    public static BigDecimal subtractObject(Object a, Object b) {
        return toBigDecimal(a).subtract(toBigDecimal(b));
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale) {
        return multiplyObject(a, b, scale, BigDecimal.ROUND_HALF_UP);
    }

    public static BigDecimal multiplyObject(Object a, Object b, int scale, int roundingMode) {
        return toBigDecimal(a).multiply(toBigDecimal(b)).setScale(scale, RoundingMode.valueOf(roundingMode));
    }

    /** Division by zero gives zero. */
    public static BigDecimal divideObject(Object a, Object b, int scale) {
        BigDecimal divisor = toBigDecimal(b);
        if (divisor.signum() == 0) {
            return BigDecimal.ZERO.setScale(scale);
        }
        return toBigDecimal(a).divide(divisor, scale, RoundingMode.HALF_UP);
    }

    public static BigDecimal setScale(Object o) {
        return toBigDecimal(o).setScale(2, RoundingMode.HALF_UP);
    }

    public static BigDecimal sumDynamicObjectAmount(List<DynamicObject> list, String field) {
        BigDecimal sum = BigDecimal.ZERO;
        if (list != null) {
            for (DynamicObject o : list) {
                sum = sum.add(toBigDecimal(o.get(field)));
            }
        }
        return sum;
    }
}
