/*
 * Runs the tdzzs-declare script. It checks the project list guard and its org filter, the opening
 * of the report for each template type in edit or view mode, the clearing of fields on an org
 * change, and the declaration record created.
 */
package kd.taxc.tcret.formplugin.taxsource.tdzzs;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class TdzzsDeclarePluginsTest {

    @Test
    void projectAndPeriodFindOrCreateTheDeclarationAndOpenTheReport() {
        String out = JobScripts.run("misc/tdzzs-declare.txt");
        // With no tax org chosen, a tip is shown and the project list does not open.
        assertTrue(out.contains("tip: 请先选择税务组织\nselection list of tdzzsxm not opened"), out);
        assertTrue(out.contains("filters [taxorg = 1001]\nchoices: [一期 (501), 二期 (502)]"), out);
        // An existing declaration opens in view mode with refresh false. A new one (100000 and up)
        // opens in edit mode with refresh true, as at 350 to 352.
        assertTrue(out.contains("(InContainer, EDIT) params {skssqz=2026-05-20, templatetype=latqs, refresh=true, sbbid=100000"), out);
        assertTrue(out.contains("sbbid=7001, billno=QS-01, orgid=1001, skssqq=2025-01-01}\n  tdzzsxm: 一期 -> 二期"), out);
        // Changing the org clears the project and the declaration number, and saving then asks for
        // the period.
        assertTrue(out.contains("org: Org A -> Org B\n  tdzzsxm: 二期 -> null\n  declarenumber: QS-01 -> null\n"
                + "> click bar_save\ntip: 请先选择申报的所属期"), out);
        assertTrue(out.contains("{id=7001, billno=QS-01, org=Org A,"), out);
        assertTrue(out.contains("(InContainer, VIEW) params {skssqz=2026-03-31, templatetype=latwp, refresh=false, sbbid=7002"), out);
        assertTrue(out.contains("(InContainer, EDIT) params {skssqz=2026-06-30, templatetype=latwp, refresh=true, sbbid=100001"), out);
        assertTrue(out.contains("(InContainer, VIEW) params {skssqz=2026-04-30, templatetype=latyj, refresh=false, sbbid=100002"), out);
        // The created declaration carries the source id 501 and starts in editing and unpaid
        // status.
        assertTrue(out.contains("{id=100000, billno=SBB000001, org=Org A, type=latqs, skssqq=2026-05-20, skssqz=2026-05-20, billstatus=A,"
                + " declarestatus=editing, paystatus=unpaid, taxsourceid=501}"), out);
    }
}
