/*
 * Runs the jsinfo script, which opens the house-tax info dialogs four times, and checks each
 * opening's tax basis, relief total and relief rows.
 */
package kd.taxc.tcret.formplugin.pbtdeclare.taxdetail.fcs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class JsInfoDialogPluginsTest {

    @Test
    void showTheRowAndItsReliefsWithTheSmallScaleReliefAdded() {
        // Element 0 is whatever comes before the first opening, so runs[1] to runs[4] are the four
        // dialogs in script order.
        String[] runs = JobScripts.run("misc/jsinfo.txt").split("> open ");
        String price = runs[1];
        // 1100 equals the two row reliefs, 100 and 1000, checked at 208.
        assertTrue(price.contains("taxbasis: 0 -> 700000") && price.contains("currentjmamount: 0 -> 1100"), price);
        assertTrue(price.contains("entryentity[0].jmamount: 100") && price.contains("entryentity[1].amount: 1000000")
                && price.contains("entryentity[1].jmamount: 1000") && !price.contains("999"), price);
        assertTrue(runs[2].contains("leasecontractno:  -> HT-01") && runs[2].contains("entryentity[0].amount: 30000"), runs[2]);
        assertTrue(runs[3].contains("landlevel:  -> 2") && runs[3].contains("entryentity[1].jmamount: 1100"), runs[3]);
        String draft = runs[4];
        // The draft opening must show a single relief row of 840 on an amount of 800000, with no
        // second row.
        assertTrue(draft.contains("taxbasis: 0 -> 560000") && draft.contains("entryentity[0].amount: 800000")
                && draft.contains("entryentity[0].jmamount: 840") && !draft.contains("entryentity[1]"), draft);
    }
}
