/*
 * Lists the payment time points that apply in a declaration month for property tax and urban land
 * use tax.
 */
package kd.taxc.tcret.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 房产税、城镇土地使用税工具
 */
public class FcsUtils {

    /**
     * 申报月份适用的缴款时点：按月的当月、次月，按季、按半年的当期（由税源的申报月份限定），
     * 季初月的上季，半年初月的上半年；按年申报另行处理
     */
    public static List<String> getTaxTimePoints(int month) {
        List<String> taxTimePoints = new ArrayList<>(Arrays.asList(PbtDeclareUtil.MONTHBEFORE, PbtDeclareUtil.MONTHAFTER,
                PbtDeclareUtil.SEASONBEFORE, PbtDeclareUtil.HALFYEARBEFORE));
        // (month-1)%3==0 holds for months 1, 4, 7 and 10, which add the previous quarter;
        // (month-1)%6==0 holds only for months 1 and 7, which add the previous half year. Month 4
        // gets five points, month 2 gets four.
        if ((month - 1) % 3 == 0) {
            taxTimePoints.add(PbtDeclareUtil.SEASONAFTER);
        }
        if ((month - 1) % 6 == 0) {
            taxTimePoints.add(PbtDeclareUtil.HALFYEARAFTER);
        }
        return taxTimePoints;
    }
}
