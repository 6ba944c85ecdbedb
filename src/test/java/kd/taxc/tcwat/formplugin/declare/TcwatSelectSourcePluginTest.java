/*
 * Runs the misc/tcwat-select.txt job script and checks its output: two bill rows, SZY-01 and
 * SZY-02; a bqqsl entry; a tip when OK is clicked with no source chosen; a modal
 * tdm_water_resource form; and the data handed back to the parent.
 */
package kd.taxc.tcwat.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class TcwatSelectSourcePluginTest {

    @Test
    void listsThePreviousPeriodsSourcesAndReturnsTheFirstSelected() {
        String out = JobScripts.run("misc/tcwat-select.txt");
        assertTrue(out.contains("billlistap: 2 rows\n  row 0: billno=SZY-01,") && out.contains("row 1: billno=SZY-02,"), out);
        assertTrue(out.contains("bqqsl=120, entryentity=[{id=100000, seq=1, bqqslb=120}]"), out);
        assertTrue(out.contains("> click btnok\ntip: 请选择税源。\n") && out.contains("shows form tdm_water_resource (Modal"), out);
        // endsWith makes the hand-back the last line of output, carrying row 2 (pk 606, SZY-06)
        // with changetype add.
        assertTrue(out.endsWith("returned to parent: {data=row 2 (pk 606, billno SZY-06), changetype=add, key=btnok}\n"), out);
    }
}
