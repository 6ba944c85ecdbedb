/*
 * Runs the lvat-rule script and checks the new rule's number and type, the choices each list
 * offers under its parent's value, and the clearing of children when a parent changes.
 */
package kd.taxc.tcret.formplugin.rule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class LvatRulePluginTest {

    @Test
    void numbersANewRuleFiltersEachListByItsParentAndClearsTheChildren() {
        String out = JobScripts.run("misc/lvat-rule.txt");
        assertTrue(out.contains("number:  -> SBB000001") && out.contains("ruletype:  -> yj"), out);
        assertTrue(out.contains("filters [org = 1001, phase.number = 'LVAT-sblx-01']\nchoices: [一期 (501), 二期 (502)]"), out);
        assertTrue(out.contains("choices: [住宅 (401), 非住宅 (402)]"), out);
        assertTrue(out.contains("choices: [普通住宅 (411), 非普通住宅 (412)]"), out);
        // Changing yjxm clears both child fields in the same change.
        assertTrue(out.contains("yjxm: 一期 -> 二期\n  buildingtype: 住宅 -> null\n  subbuildingtype: 非普通住宅 -> null"), out);
        // The last output is the choice list after clearing, which holds only 402.
        assertTrue(out.endsWith("choices: [非住宅 (402)]\n"), out);
    }
}
