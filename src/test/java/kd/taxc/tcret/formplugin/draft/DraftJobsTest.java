/*
 * Runs the draft scripts for jobs R1 to R3 and D8 and checks their output one step at a time. The
 * after helper cuts out the output of a single step. The first helper pulls ids that the run
 * assigns at save time, so later checks can use those ids instead of fixed numbers.
 */
package kd.taxc.tcret.formplugin.draft;

import static kd.taxc.tcret.JobScripts.has;
import static kd.taxc.tcret.JobScripts.run;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The tax draft jobs R1-R3 and D8, each through its runner script in draft/. */
class DraftJobsTest {

    /** The output of the first step starting so, up to the next step of that kind. */
    private static String after(String out, String step) {
        // If the step never occurs, indexOf gives -1 and substring throws, so the test fails with
        // an exception rather than an assertion message.
        String rest = out.substring(out.indexOf("> " + step));
        // Starting the search at index 2 skips the match that opens rest. Steps match as prefixes,
        // so a short step also finds later steps with more arguments. For example, rest "> op
        // a\nx\n> op a" with step "op a" gives next 9 and the slice "> op a\nx\n".
        int next = rest.indexOf("> " + step, 2);
        // With no later step of that kind, the slice runs to the end of the output.
        return next < 0 ? rest : rest.substring(0, next);
    }

    /**
     * Returns capture group 1 of the first match. The regex must hold one group. If nothing
     * matches, the assertion fails and shows the regex and the whole output.
     */
    private static String first(String out, String regex) {
        Matcher m = Pattern.compile(regex).matcher(out);
        assertTrue(m.find(), regex + " in\n" + out);
        return m.group(1);
    }

    @Test
    void r1NewDraftsShowTheMonthsRowsAndASavedDraftIsReopened() {
        String out = run("draft/r1_open.txt");
        has(out, "form tcret_fcscj_taxdraft refused: 组织未激活税务云许可，无法使用该功能。");
        has(after(out, "form tcret_fcscj_taxdraft collectiondate"), "entryentity[0].currentpayable: 2100",
                "entryentity[1].currentpayable: 700\n  entryentity[1].currentjmamount: 280\n  entryentity[1].ybtse: 420");
        has(after(out, "form tcret_fcscz_taxdraft"), "entryentity[0].currentpayable: 3600", "entryentity[0].currental: 30000");
        has(after(out, "form tcret_cztds_taxdraft"), "entryentity[0].currentpayable: 15000\n  entryentity[0].currentjmamount: 1500\n  entryentity[0].ybtse: 13500");
        has(after(out, "form tcret_ccs_taxdraft collectiondate=2026-03-15 sourcetype=ccscl"), "entryentity[0].currentjmamount: 240\n  entryentity[0].ybtse: 240");
        has(after(out, "form tcret_ccs_taxdraft collectiondate=2026-03-15 sourcetype=ccscb"), "entryentity[0].currentpayable: 733.33");
        // The id the save assigned is later expected as the pk of the reopened form and as the id
        // of its loaded record.
        String saved = first(out, "operation save done: tcret_fcscj_taxdraft \\[(\\d+)]");
        // lastIndexOf selects the last opening of the form, so the pk check applies to the reopen
        // and not to the first, new draft.
        has(out.substring(out.lastIndexOf("> form tcret_fcscj_taxdraft collectiondate")), "(InCurrentForm, EDIT, pk " + saved + ")", "{id=" + saved + ", ");
    }

    @Test
    void r2KeyChangesRecalcSaveLinkAndCleanUp() {
        String out = run("draft/r2_edit.txt");
        has(out, "choices: [华东制造核算 (101), 华东二厂核算 (102)]", "(InCurrentForm, ADDNEW) params {taxoffice=200, accountorg=102",
                "error: 计税底稿不能为空。\noperation save cancelled", "(InCurrentForm, ADDNEW) params {taxoffice=200, accountorg=101, collectiondate=2026-06-15");
        // Only checks that recalculation writes some source detail id to the second row, whatever
        // its value.
        assertTrue(after(out, "op recalc").contains("entryentity[1].sourcedetailid: "), out);
        has(after(out, "form tcret_fcs_price_jsinfo"), "number:  -> FC002", "currentpayable: 0 -> 700", "entryentity[0].jmamount: 280");
        // The saved draft id must appear as draftid on both FC rows of the working table dump.
        String draft = first(out, "operation save done: tcret_fcscj_taxdraft \\[(\\d+)]");
        has(after(out, "dump tcret_pbt_fcs_price_sum_tp"), "draftid=" + draft + ", number=FC001", "draftid=" + draft + ", number=FC002");
        // The land draft's source detail id is read from its form and then must not appear as a
        // record id in the land working table dump.
        String land = first(after(out, "form tcret_cztds_taxdraft"), "entryentity\\[0]\\.sourcedetailid: (\\d+)");
        assertFalse(after(out, "dump tcret_pbt_tds_sum_tp").contains("{id=" + land + ","), out);
        // After trimming, the slice ends with the dump step itself, so the dump printed no rows.
        assertTrue(after(out, "dump tcret_pbt_ccs_sum_tp").trim().endsWith("dump tcret_pbt_ccs_sum_tp"), out);
    }

    @Test
    void r3ListDeleteTakesTheDraftsWorkingRows() {
        String out = run("draft/r3_list_delete.txt");
        String price = first(out, "operation save done: tcret_fcscj_taxdraft \\[(\\d+)]");
        String land = first(out, "operation save done: tcret_cztds_taxdraft \\[(\\d+)]");
        has(out, "operation delete done: tcret_fcscj_taxdraft [" + price + "]", "billlistap: 0 rows");
        // After the delete, the price draft's working rows are gone, while the land draft's rows
        // at 147 remain.
        assertFalse(after(out, "dump tcret_pbt_fcs_price_sum_tp").contains("draftid=" + price), out);
        has(after(out, "dump tcret_pbt_tds_sum_tp"), "draftid=" + land + ", number=TD001");
    }

    @Test
    void d8ReconcilesWithApprovedDraftsAndWritesTheStatusBack() {
        String out = run("draft/d8_reconcile.txt");
        // Three reconcile calls are expected: one passes, one is refused for a mismatch with the
        // current selection, and one is refused because a draft was not generated.
        has(out, "returned ok true",
                "returned ok false (从价计征房产税申报底稿【DG-FC-01】、城镇土地使用税申报底稿【DG-TD-01】与当前【小型微利企业】选择结果不一致，请修改。)",
                "returned ok false (从租计征房产税HT-2026-001申报底稿未生成，请提交审核底稿后重新确认申报项目。)");
        has(after(out, "dump tcret_pbt_fcs_price_sum_tp"), "draftid=702, number=FC002", "paidtaxes=120, ybtse=300");
        has(after(out, "dump tcret_pbt_ccs_sum_tp"), "draftid=721, sourceid=530");
        has(after(out, "dump tcret_fcscj_taxdraft"), "declareid=900, declarenumber=SB202603001, declarestatus=editing, declarebillstatus=A");
        // Writing back by field sets the declared status. Deleting at 160 clears all four
        // declaration fields to null.
        has(after(out, "call kd.taxc.tcret.business.draft.DraftWriteBackService.writeBackDeclareReportByField"), "declarestatus=declared");
        has(after(out, "call kd.taxc.tcret.business.draft.DraftWriteBackService.deleteDeclareReportInfo"),
                "declareid=null, declarenumber=null, declarestatus=null, declarebillstatus=null");
    }
}
