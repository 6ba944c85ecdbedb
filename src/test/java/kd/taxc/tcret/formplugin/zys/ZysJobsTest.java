/*
 * Runs the resource-tax scripts for jobs Z1 to Z9 and checks their output using has and after from
 * JobScripts. The checks cover the rule tree and rule edits, enabling and disabling rules,
 * registration and its import, the collection fetch and its tax numbers, the collection import and
 * list filters, and the tax detail lists.
 */
package kd.taxc.tcret.formplugin.zys;

import static kd.taxc.tcret.JobScripts.after;
import static kd.taxc.tcret.JobScripts.has;
import static kd.taxc.tcret.JobScripts.run;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/** The resource-tax jobs Z1-Z9, each through its runner script in zys/. */
class ZysJobsTest {

    @Test
    void z1RuleTreeOpensNewCopiedAndLinkedRules() {
        String out = run("zys/z1_rule_tree.txt");
        // A new rule needs a child group node selected. Copying is refused for several rows and
        // opens pk 62 as a copy for one row, and opening a linked rule edits pk 61.
        has(out, "tree: 资源税规则 [0]\n  - 资源税取数规则 [2000804860148101120]", "billlistap: 2 rows",
                "error: 请先选择规则分组子节点。",
                "shows form tcret_zys_rule (MainNewTabPage, ADDNEW) params {ruletype=private, orgid=1}",
                "tip: 不支持批量复制，请重新选择数据。\noperation copy cancelled",
                "shows form tcret_zys_rule (MainNewTabPage, ADDNEW, pk 62)", "iscopy=true",
                "shows form tcret_zys_rule (MainNewTabPage, EDIT, pk 61)", "entryentity[0].bizname: 销售数量",
                "{id=0, number=ZR002, name=石灰岩取数, org=太原矿业");
    }

    @Test
    void z2RuleSavedAfterItsChecksWithItsConfigCopy() {
        String out = run("zys/z2_rule_edit.txt");
        // On save, the rule must have at least one fetch row and a VAT rate above zero. The last
        // fragment is the saved ZR003 record.
        has(out, "ruletype:  -> private", "filters [(org = 1 and enable = '1')]", "filters [id in [211, 212]]",
                "shown: advconap, advconap1, advconap2, advconap4\nhidden: advconap3", "levy:  -> cjjz",
                "error: 请至少录入一条取数规则。", "validation: 销售额取数配置第1行增值税税率需大于0。\noperation save refused",
                "number=ZR003, name=原煤销售额, org=太原矿业, ruletype=private, enable=1, rulepurpose=, group=资源税取数规则, taxitem=M01");
        // Switching the tax item to 212 changes the shown panels and the levy mode, and removes
        // the first config row.
        has(after(out, "set taxitem 212"), "shown: advconap, advconap3", "levy: cjjz -> cljz", "entryentity1[0]: row removed");
        // With the rules data reloaded, the org check and the rate check both report, and ZR006 is
        // saved with taxitem S01.
        has(after(out, "data zys/z2_rules.json"), "validation: 当前税务组织未审核或不可用，无法执行当前操作。\nvalidation: 销售额取数配置第1行增值税税率需大于0。",
                "{id=65, number=ZR006, name=锌矿取数, org=太原矿业, ruletype=private, enable=1, rulepurpose=, group=资源税取数规则, taxitem=S01");
    }

    @Test
    void z3TreeListEnableAndDisableReachTheRules() {
        String out = run("zys/z3_tree_enable.txt");
        // disabled is the output from the first rule dump, after both rules were disabled.
        String disabled = after(out, "dump tcret_zys_rule");
        has(disabled, "{id=61, number=ZR001, name=原煤取数, org=太原矿业, ruletype=private, enable=0",
                "{id=62, number=ZR002, name=石灰岩取数, org=太原矿业, ruletype=private, enable=0");
        // The later enable reaches only rule 62, while rule 61 stays disabled.
        has(after(disabled, "op enable"), "{id=61, number=ZR001, name=原煤取数, org=太原矿业, ruletype=private, enable=0",
                "{id=62, number=ZR002, name=石灰岩取数, org=太原矿业, ruletype=private, enable=1");
    }

    @Test
    void z4RegisterTakesTheOfficeAndItemsOfItsProvince() {
        String out = run("zys/z4_register.txt");
        // Registration is refused for an unlicensed org and for an org without the resource-tax
        // card. The office then comes from the province, and the item choices are 211 and 212.
        has(out, "form tcret_zys_register refused", "error: 当前税务组织尚未启用资源税税种卡片",
                "taxoffice: null -> 太原市税务局", "filters [id in 0]", "choices: [M01 (211), S01 (212)]");
        // Answering no to the confirm moves the end date back a year, while answering yes at 410
        // removes the row.
        has(after(out, "confirm no"), "enddate: 2028-12-31 -> 2027-12-31");
        has(after(out, "confirm yes"), "entryentity[0]: row removed");
    }

    @Test
    void z5RegisterImportIsRefusedByTheLicence() {
        has(run("zys/z5_register_import.txt"), "row 1: ZYS01: 组织未激活税务云许可，无法使用该功能。 (failed)",
                "imported 0 of 1 bills into tcret_zys_register");
    }

    @Test
    void z6CollectionFetchesByRuleAndComputesTheTax() {
        String out = run("zys/z6_collect.txt");
        has(out, "form tcret_zys_collect refused", "taxsource: null -> 太原矿区");
        // fetched is the output from setting the start date onward, where the end date becomes the
        // month's last day and the rows are fetched.
        String fetched = after(out, "set skssqq 2026-11-15");
        // Row 0 traces the tax: the taxable sales 72000 are 75000 sales minus 3000 fees, and the
        // payable 4320 is 0.06 × 72000. Row 1's payable of 900 is fully relieved.
        has(fetched, "-> 2026-11-30", "entryentity[0].xse: 0 -> 75000", "entryentity[0].yzf: 0 -> 3000",
                "entryentity[0].jsxse: 0 -> 72000", "entryentity[0].ynse: 0 -> 4320", "entryentity[0].ybtse: 0 -> 4320",
                "entryentity[1].jsxssl: 0 -> 300", "entryentity[1].ynse: 0 -> 900", "entryentity[1].jmse: 0 -> 900");
        // A refetch marks the existing row as user-added and adds a third row for rule 62.
        has(after(out, "op refetch"), "entryentity[0].datasource: auto -> useradd", "entryentity[2].ruleid:  -> 62");
        // After the confirm, row 0 recomputes to 4320 and the added row is removed.
        has(after(out, "confirm yes"), "entryentity[0].ynse: 0 -> 4320", "entryentity[2]: row removed");
        // Setting an end date that falls before the start clears both period dates.
        has(after(out, "set skssqz 2025-06-30"), "skssqq: 2026-11-01 -> null", "skssqz: 2026-11-30 -> null");
    }

    @Test
    void z7CollectImportDropsBadRowsWithTheirMessages() {
        String out = run("zys/z7_collect_import.txt");
        has(out, "row 1: ZYS01: 组织未激活税务云许可，无法使用该功能。“税源编号”和“税源登记信息”中的“税务组织”、“税务机关”中不匹配。 (failed)",
                "第“1”行，该“减免政策代码”无效", "第“2”行，该“减免政策代码”不可选择",
                "row 3: ZYS01: 组织未激活税务云许可，无法使用该功能。 (failed)",
                "row 4: ZYS01: 组织未激活税务云许可，无法使用该功能。 (failed)", "imported 0 of 4 bills");
    }

    @Test
    void z8CollectListFiltersByTheDeclarationThatOpensIt() {
        String out = run("zys/z8_collect_list.txt");
        // The list opened directly defaults to org 1 and shows five rows with the period formatted
        // as a date range.
        has(out, "filter org.id default [1]", "billlistap: 5 rows", "skssqq=2026年07月01日-2026年09月30日");
        // Opened from a declaration, the list shows only the three rows of its period, so the
        // October bill is absent.
        String fromDeclaration = after(out, "open tcret_zys_collect type=list orgid='1' taxType");
        has(fromDeclaration, "billlistap: 3 rows", "billno=ZC-2611,", "billno=ZC-2611B,");
        assertFalse(fromDeclaration.contains("ZC-2610"), fromDeclaration);
    }

    @Test
    void z9TaxDetailShowsTheListsHoldingTheDeclarationsRows() {
        String out = run("zys/z9_taxdetail.txt");
        // The tax detail shows panel advconap11 collapsed while the other two are expanded, and
        // each list holds the declaration's row.
        has(out, "shown: advconap, advconap1, advconap11", "expanded: advconap\nexpanded: advconap1\ncollapsed: advconap11",
                "billlistap: 1 rows\n  row 0: billno=ZC-2611, taxsource=太原矿区, skssqq=2026-11-01~2026-11-30",
                "billlistap1: 1 rows\n  row 0: billno=ZC-2603");
        // The edit opening of sbbid 9 shows a different panel set and collapses advconap111.
        has(after(out, "open tcret_zys_taxdetail sbbid=9 status=edit"), "shown: advconap2, advconap12, advconap111",
                "collapsed: advconap111");
    }
}
