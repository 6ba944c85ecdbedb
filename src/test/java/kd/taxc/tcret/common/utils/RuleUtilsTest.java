/*
 * Runs the yhs-rules script, which calls the rule lookup five times, and checks which rule ids
 * each call returns.
 */
package kd.taxc.tcret.common.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class RuleUtilsTest {

    @Test
    void listsTheRulesSharedWithTheOrgAndItsOwnEnabledOnes() {
        String out = JobScripts.run("misc/yhs-rules.txt");
        // Splitting on the call marker leaves any text before the first call in element 0, so
        // calls[1] holds the output of the first call.
        String[] calls = out.split("> call ");
        assertTrue(calls[1].contains("returned [{enable=1, id=702,") && !calls[1].contains("id=701"), calls[1]);
        assertTrue(calls[2].contains("returned []"), calls[2]);
        assertTrue(calls[3].contains("returned [{enable=1, id=701,") && !calls[3].contains("id=703") && !calls[3].contains("id=702"), calls[3]);
        assertTrue(calls[4].contains("id=711,") && calls[4].contains("subtaxitem=土地使用权转让"), calls[4]);
        assertTrue(calls[5].contains("returned [{enable=1, id=701,"), calls[5]);
    }
}
