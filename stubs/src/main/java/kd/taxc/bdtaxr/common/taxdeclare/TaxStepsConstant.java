package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the tax base module's declaration steps.
 */
public class TaxStepsConstant {

    /** Steps of the property and behaviour tax declaration: items, report, submit. */
    public static List<String> getPbt() {
        return Arrays.asList("1", "2", "3");
    }
}
