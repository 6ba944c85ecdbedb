/*
 * Runs the yhs-generate script: a first opening that is refused, then an edit session. It checks
 * which stamp-tax sources fill the grid for the month, the refusal when rows are removed, and the
 * values returned on OK.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class GenerateSbbDialogPluginTest {

    @Test
    void fillsTheSourcesOfTheMonthAndReturnsOrgOfficeAndMonth() {
        String out = JobScripts.run("misc/yhs-generate.txt");
        assertTrue(out.contains("form tcret_yhs_generate_sbb refused"), out);
        // behind starts at the edit opening, so the refused first opening is left out of the later
        // checks.
        String behind = out.substring(out.indexOf("status=edit pk=1"));
        // filled is the output between setting the declare date and switching the tax office to
        // 3002, where the grid holds exactly two rows.
        String filled = behind.substring(behind.indexOf("> set declaredate"), behind.indexOf("> set taxoffice 3002"));
        assertTrue(filled.contains("entryentity[0].taxitem: 买卖合同") && filled.contains("entryentity[1].taxitem: 借款合同")
                && !filled.contains("entryentity[2]"), filled);
        assertTrue(behind.contains("entryentity[1]: row removed\n> click btnok\ntip: 印花税税源中可供申报的数据为空"), behind);
        // The return carries the office, month and org, followed by one app log line.
        assertTrue(behind.endsWith("returned to parent: {taxoffice=3001, declaremonth=2026-04-15, orgid=1001}\n"
                + "app log ccxws/tcret_yhs_tax_source_info: 确定 - 生成申报表成功\n"), behind);
    }
}
