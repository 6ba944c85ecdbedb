/*
 * Runs the yhs-sjjt script on the details form. It checks the per-card adjustments, the save check
 * on a row without an explanation, and the adjusted sum returned to the parent.
 */
package kd.taxc.tcret.formplugin.accrual.details;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class YhsSjjtDetailsFormPluginTest {

    @Test
    void adjustsTheCardsAndReturnsTheAdjustedSum() {
        String out = JobScripts.run("misc/yhs-sjjt.txt");
        assertTrue(out.contains("sumamount: 0 -> 350.01") && out.contains("entryentitycard[2].titlename: 手工录入调整金额"), out);
        assertTrue(out.contains("entryentitycard[0].totalamount: 50 -> 70") && out.contains("entryentitycard[1].adjustamount: 0 -> -240.01"), out);
        assertTrue(out.contains("> op save\ntip: 第1行：cardadjustexplain 必须录入。\n"), out);
        // Later checks see only the text from the return to the parent onward. If that marker were
        // missing, indexOf would give -1 and substring would throw.
        String back = out.substring(out.indexOf("returned to parent:"));
        assertTrue(back.contains("adjustsumamount=130.00") && back.contains("\"records\":[") && back.contains("\"postadjust\":-240.01"), back);
    }
}
