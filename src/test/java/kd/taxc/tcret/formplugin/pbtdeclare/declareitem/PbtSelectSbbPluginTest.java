/*
 * Opens the declaration selection dialog on two ids and checks what OK returns with rows selected
 * and with none selected.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.declareitem;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.runner.Runner;

class PbtSelectSbbPluginTest {
    /**
     * Shared prefix of both runs: it loads the data file and opens the dialog with the ids 9001
     * and 9002 and change type add.
     */
    private static final String OPEN = "data runner/pbt_selectsbb.json\n"
            + "open tcret_pbt_selectsbb sbbids=[9001,9002] changetype='add'\n";

    @Test
    void returnsTheFirstSelectedDeclarationOfTheListedOnes() {
        // Rows 1 and 0 are selected in that order, and the returned data is row 1, the first one
        // selected rather than the first in the list.
        String out = Runner.run(OPEN + "select billlistap 1,0\nclick btnok\n");
        assertTrue(out.contains("billlistap: 2 rows"), out);
        assertTrue(out.contains("returned to parent: {data=row 1 (pk 502, billno SBB-02), changetype=add, key=btnok}"), out);
    }

    @Test
    void staysOpenWithNothingSelected() {
        String out = Runner.run(OPEN + "click btnok\n");
        assertTrue(out.contains("tip: 请选择申报表。"), out);
        // No "closed" in the output shows that the dialog stays open after the tip.
        assertFalse(out.contains("closed"), out);
    }
}
