/*
 * Runs the environmental-tax scripts for jobs H1 to H6 and checks their output using has and after
 * from JobScripts. The checks cover the collect form's tabs, row checks and draft restore, the
 * edit dialog's relief codes, the import and bill guards, org filtering of the list, and the
 * choice of a default org.
 */
package kd.taxc.tcret.formplugin.taxsource;

import static kd.taxc.tcret.JobScripts.after;
import static kd.taxc.tcret.JobScripts.has;
import static kd.taxc.tcret.JobScripts.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The environmental-tax jobs H1-H6, each through its runner script in hbs/. */
class HbsJobsTest {

    @Test
    void h1CollectsTabsChecksRowsStoresAndRestoresTheDraftAndSaves() {
        // The H1 fragments follow one session in order: licence refusal, month default, tab forms,
        // row values, the untick confirm, the relief code, a row error for a missing dwse, the
        // temporary save, and the stored draft.
        String out = run("hbs/h1_collect.txt");
        has(out, "error: 组织未激活税务云许可，无法使用该功能。", "taxmonth: null -> 2026-03-01",
                "shows form tcret_one_air_jcjsf (InContainer, ADDNEW) params {statusTest=batchnew, fromno=first}",
                "number=HBSY002, pfknum=DW001", "wrwdlz=0.95, wrwdls=0, dwse=1.2", "execstandard=GB 13271-2014, bzndz=100",
                "wrwdw=千克, jsjcdw=吨, jsjc=0, syxs=1", "confirm: 取消勾选修改数据将会被清空，请确认是否取消勾选。",
                "type: ,first, -> ,first,second,", "jmxzdmhxmmc: null -> 浓度值低于排放标准百分之五十减征",
                "error: 【一类水、二类水、大气污染物-监测计算法】第2行：请按要求填写：dwse\n", "success: 暂存成功",
                "{id=100007, org=绿源化工有限公司, month=2026-03-01, type=,first,second,}");
        // restored is the output from reopening pk 2 onward, where the stored draft comes back and
        // is saved.
        String restored = after(out, "form tcret_hbs_tax_source_info pk=2");
        has(restored, "jsjcdw=吨, jsjc=600", "保存 - 编号SBB000005，保存成功", "closed tcret_hbs_tax_source_info",
                "templatefrom=1, number=HBSY002, wrwlb=水污染物, swrzl=第二类水污染物, wrwmc=化学需氧量");
        // The tdm_pollute_airwater_tp dump in the restored part must print no record.
        assertFalse(after(restored, "dump tdm_pollute_airwater_tp").contains("{id="), restored);
    }

    @Test
    void h2EditDialogSetsTheReliefCodeRefusesAnUnfitCodeAndAZeroUnitTaxThenSaves() {
        String out = run("hbs/h2_edit.txt");
        has(out, "jmxzdmhxmmc: null -> 浓度值低于排放标准百分之三十减征",
                "jmxzdmhxmmc: 浓度值低于排放标准百分之三十减征 -> 浓度值低于排放标准百分之五十减征",
                "jmxzdmhxmmc: 浓度值低于排放标准百分之五十减征 -> null", "tip: 当前浓度值不符合本减免政策要求，请检查。",
                "error: “单位税额”需要大于0。", "closed tcret_hbs_airwater_edit",
                "{id=701, billno=HBS-2026-02-001, org=绿源化工有限公司, month=2026-02-01, monthend=2026-02-28, templatefrom=1, number=HBSY001, wrwlb=大气污染物, swrzl=null, wrwmc=二氧化硫, wrwzszm=null, wrwname=, jmxzdmhxmmc=浓度值低于排放标准百分之五十减征, dwse=1.2, wrwdlz=0.95, wrwpfl=6.5");
    }

    @Test
    void h3ImportDropsBillsWithoutOrgOrLicenceAndZeroesUnneededStandards() {
        String out = run("hbs/h3_import.txt");
        // Of three imported bills only one is kept: row 1 lacks an org and row 2's org has no
        // licence. The last two fragments show the standard zeroed for the row that does not need
        // it.
        has(out, "row 1: 未找到组织字段\nrow 2: HB01组织未激活税务云许可。\nimported 1 of 3 bills",
                "number=HBSY201, name=污水处理站排口, org=清河水务有限公司",
                "wrwmc=化学需氧量, zszm=null, wrwpfljsff=监测机构监测, bzndz=50}, {",
                "wrwmc=二氧化硫, zszm=null, wrwpfljsff=排污系数, bzndz=0}");
    }

    @Test
    void h4BillGuardClearsTheUnlicensedOrg() {
        has(run("hbs/h4_bill_guard.txt"), "error: 组织未激活税务云许可，无法使用该功能。", "{id=501, number=HBSY001, name=1号锅炉烟囱, org=null");
    }

    @Test
    void h5ListShowsOnlyThePermittedOrgsRows() {
        String out = run("hbs/h5_org_list.txt");
        has(out, "billlistap: 2 rows", "billlistap: 3 rows");
        // The text before the three-row list must not name 清河水务, so the first, two-row list leaves
        // that org out.
        assertFalse(out.substring(0, out.indexOf("billlistap: 3 rows")).contains("清河水务"), out);
    }

    @Test
    void h6DefaultOrgFallsBackToAPermittedOrgWithTaxMainOrShowsTheFailure() {
        String out = run("hbs/h6_default_org.txt");
        // With orgs 200 and 100, the call returns 100. With org 200 alone, it shows an error and
        // returns null.
        has(out, "@bos_org:200,100\nreturned 100", "@bos_org:200\nerror: ", "\nreturned null");
    }
}
