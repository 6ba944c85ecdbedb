/*
 * Runs the misc/tcwat-status.txt job script and checks a tip on submitting with nothing selected,
 * then the sbbbillstatus of sbbid 7101 and 7102 in three successive dumps.
 */
package kd.taxc.tcwat.formplugin.declare;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class TcwatDeclareQueryListPluginTest {

    @Test
    void setsTheDeclarationsBillStatusOnItsWaterSource() {
        // Splitting on the dump prompt leaves the output before the first dump at index 0, so
        // indexes 1 to 3 are the dumps in order.
        String[] dumps = JobScripts.run("misc/tcwat-status.txt").split("> dump ");
        assertTrue(dumps[0].contains("> op submit\ntip: 请选择一条数据\n"), dumps[0]);
        assertTrue(dumps[1].contains("sbbid=7101, sbbbillstatus=B,"), dumps[1]);
        assertTrue(dumps[2].contains("sbbid=7101, sbbbillstatus=C,") && dumps[2].contains("sbbid=7102, sbbbillstatus=A,"), dumps[2]);
        assertTrue(dumps[3].contains("sbbid=7101, sbbbillstatus=B,") && dumps[3].contains("sbbid=7102, sbbbillstatus=B,"), dumps[3]);
    }
}
