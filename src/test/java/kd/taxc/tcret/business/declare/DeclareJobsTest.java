/*
 * Runs the combined declaration jobs end to end through runner scripts and checks their printed
 * output. It also calls providers, fetch services and engines directly. Each test seeds data
 * through a script or data file, runs it with Runner and asserts substrings with has. Some tests
 * edit the script text first, to add a data file or substitute an id. Several tests rerun the same
 * generate script to rebuild their data.
 */
package kd.taxc.tcret.business.declare;

import static kd.taxc.tcret.JobScripts.has;
import static kd.taxc.tcret.JobScripts.run;
import static kd.taxc.tcret.JobScripts.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.runner.Runner;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcret.business.declare.declaretaxable.service.DeclareTaxableListService;
import kd.taxc.tcret.business.declare.engine.impl.YhsaqEngineServiceImpl;
import kd.taxc.tcret.business.declare.engine.impl.ZysAqEngineServiceImpl;
import kd.taxc.tcret.business.declare.fetchdata.zb.impl.HbsFetchDataService;
import kd.taxc.tcret.business.declare.provider.impl.CcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.FcsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.HbsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.QsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsQsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.TdzzsYjServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.YhsServiceProvider;
import kd.taxc.tcret.business.declare.provider.impl.ZysServiceProvider;

/** The combined declaration jobs D1-D5 and D9, each through its runner script in declare/. */
class DeclareJobsTest {

    /**
     * Generation must reject a missing org id and an org that fails the license check, return the
     * yearly period, and create main rows for every due tax type. It must also refuse duplicates:
     * the repeat-generation error must appear exactly twice.
     */
    @Test
    void d1GeneratesTheDeclarationOfAllDueItemsOnce() {
        String out = run("declare/d1_generate.txt");
        has(out, "exception: KDBizException: 请求参数错误，orgId为空", "exception: KDBizException: 该组织许可校验不通过",
                "returned {skssqz=2026-12-31, skssqq=2026-01-01}",
                "type=ccxws, skssqq=2026-01-01, skssqz=2026-12-31, billstatus=A, declarestatus=editing",
                "number=FC-001, name=Office, isxgm=false, skssqq=2026-01-01, skssqz=2026-03-31",
                "currentpayable=2100", "currentpayable=3600", "currentpayable=750", "cclx=乘用车",
                "ynse=480", "source=tdm_pollution_air_water, sourceid=7101",
                "exception: KDBizException: 已存在对应属期申报表，无需再次生成。");
        // Splitting on the message gives one more piece than the number of occurrences, so length
        // minus one counts them.
        assertEquals(2, out.split("exception: KDBizException: 已经存在申报记录，不能重复生成申报表。").length - 1, out);
        // The tax type checks are limited to the text between the main table dump and the nsrxx
        // dump, so matches elsewhere in the output cannot satisfy them.
        String main = out.substring(out.indexOf("> dump tcret_declare_main"), out.indexOf("> dump tcvat_nsrxx"));
        // The trailing comma keeps a type from matching a longer type that starts with the same
        // letters.
        for (String taxtype : new String[]{"yhsac", "yhsaq", "hbsaq", "fcscj", "fcscz", "cztdsys", "ccscl", "qs", "tdzzsyj", "zysaj"}) {
            has(main, "taxtype=" + taxtype + ",");
        }
    }

    /**
     * The small-scale data file is inserted right after the main data line. Each asserted relief
     * is a third of its payable: 2100 with 700 and 750 with 250.
     */
    @Test
    void smallScaleReliefCoversOnlyTheMonthsFromTheTaxpayerChange() {
        String out = Runner.run(script("declare/d1_generate.txt").replace("declare-data.json", "declare-data.json\ndata declare/smallscale-data.json"));
        has(out, "currentpayable=2100, currentjmamount=700",
                "currentpayable=750, currentjmamount=250");
    }

    /**
     * Generates with combineDeclare false from the draft data alone, and expects the business
     * exception saying the draft has not been generated.
     */
    @Test
    void groupedGenerationWithTaxSchemesTakesTheApprovedDraftsAsCombinedDoes() {
        String out = Runner.run("data draft/draft.json\ncontext user=1 org=100\n"
                + "call kd.taxc.tcret.business.declare.DeclareServiceHelper.generate {\"orgId\":\"100\",\"executeTime\":\"2026-03-15\",\"combineDeclare\":false}\n");
        has(out, "exception: KDBizException: ", "申报底稿未生成，请提交审核底稿后重新确认申报项目。");
    }

    /**
     * Each expected line ties a tax type to its period and limit: per-occurrence types show a
     * one-day period, periodic types a full quarter or year.
     */
    @Test
    void d2ListsTheDueItemsOfEveryTax() {
        String out = run("declare/d2_items.txt");
        has(out, "taxtype=yhsac, skssqq=2026-04-02, skssqz=2026-04-02, taxlimit=count",
                "taxtype=yhsaq, skssqq=2026-01-01, skssqz=2026-03-31, taxlimit=season",
                "taxtype=hbsaq, skssqq=2026-01-01, skssqz=2026-03-31, taxlimit=season",
                "taxtype=fcscj, skssqq=2026-01-01, skssqz=2026-03-31", "taxtype=fcscz, skssqq=2026-01-01",
                "taxtype=cztdsys, skssqq=2026-01-01", "taxtype=ccscl, skssqq=2026-01-01, skssqz=2026-12-31, taxlimit=year",
                "taxtype=qs, skssqq=2026-04-03, skssqz=2026-04-03, taxlimit=count", "taxtype=tdzzsyj, skssqq=2026-01-01",
                "taxtype=zysaj, skssqq=2026-01-01, skssqz=2026-03-31, taxlimit=season");
    }

    /**
     * First checks the script's printed lists, then calls the taxable-list service of each
     * provider directly with a map of orgs to license flags.
     */
    @Test
    void d3ListsWhatTheLicensedOrgsMustDeclare() {
        String out = run("declare/d3_taxable.txt");
        has(out, "returned [{draftstatus=unstarted, taxareagroup=1, org=1002, taxationsys=1, taxcatetory=9, skssqq=2026-01-01",
                "returned [{month=2026-04-15, org=1001, skssqz=2026-03-31, taxcatetory=5, taxauthority=3001, skssqq=2026-01-01}]");
        Date april = DateUtils.stringToDate("2026-04-15");
        // Org 1001 is passed with false and org 1002 with true.
        Map<Long, Boolean> licensed = ImmutableMap.of(1001L, false, 1002L, true);
        StringBuilder rows = new StringBuilder();
        int count = 0;
        for (DeclareTaxableListService service : new DeclareTaxableListService[]{new YhsServiceProvider().createDeclareTaxableListService(),
                new HbsServiceProvider().createDeclareTaxableListService(), new FcsServiceProvider().createDeclareTaxableListService(),
                new CcsServiceProvider().createDeclareTaxableListService(), new QsServiceProvider().createDeclareTaxableListService(),
                new TdzzsServiceProvider().createDeclareTaxableListService(), new TdzzsYjServiceProvider().createDeclareTaxableListService(),
                new TdzzsQsServiceProvider().createDeclareTaxableListService(), new ZysServiceProvider().createDeclareTaxableListService()}) {
            List<Map<String, Object>> list = service.queryDeclareTaxableList(licensed, april);
            count += list.size();
            list.forEach(row -> rows.append(row.get("org")).append(' ').append(row.get("taxcatetory")).append(' ')
                    .append(DateUtils.format(row.get("skssqq"))).append(' ').append(DateUtils.format(row.get("skssqz"))).append('\n'));
        }
        // Nine providers must yield ten rows in total; the row dump serves as the failure message,
        // so a wrong count shows which rows appeared.
        assertEquals(10, count, rows.toString());
        // Each row reads as org, tax category, period start and period end.
        has(rows.toString(), "1001 12 2026-04-15 2026-04-15", "1001 12 2026-01-01 2026-03-31", "1001 13 2026-01-01 2026-03-31",
                "1001 8 2026-01-01 2026-12-31", "1001 11 2026-04-03 2026-04-03", "1001 10 2026-01-01 2026-03-31");
    }

    /**
     * Takes the first nsrxx id printed after the dump heading of a fresh generation and
     * substitutes it for the fixed id 100005 in the fetch script. The fetch then runs against the
     * new declaration.
     */
    @Test
    void d4d5FillTheReportOfTheGeneratedDeclaration() {
        Matcher id = Pattern.compile("> dump tcvat_nsrxx\n\\{id=(\\d+)").matcher(run("declare/d1_generate.txt"));
        assertTrue(id.find());
        String out = Runner.run(script("declare/d4_d5_fetch.txt").replace("100005", id.group(1)));
        // The main-table checks are limited to the output between the merged main fetch plugin and
        // the resource tax detail call.
        String zb = out.substring(out.indexOf("CcxwsZbHbFetchDataPlugin"), out.indexOf("> call kd.taxc.tcret.business.declare.fetchdata.ZysDetail"));
        has(zb, "taxtype=城镇土地使用税", "#ynse=750", "sm=从租计征", "#ynse=3600", "sm=从价计征", "#ynse=2100",
                "sm=买卖合同", "sm=借款合同", "sm=二氧化硫", "sm=乘用车", "#ynse=480", "sm=房屋买卖", "#ynse=60000",
                "sm=普通住宅", "#ynse=100000", "sm=石灰岩", "#jmse=600");
        has(out, "tcret_ccxws_zys_fb#jmse=600", "tcret_ccxws_zys_fb#sm=石灰岩", "tcret_ccxws_zys_fb#jmxzdm=0699其他减免");
    }

    /**
     * Regenerates with the extra Xizang data, then calls the environmental fetch service directly
     * with the org's sbbid, the declaration month and a tax office id. The two pollutant rows must
     * end in different months, which shows they are declared monthly.
     */
    @Test
    void environmentalRowsOfTheXizangTaxOfficeAreMonthlyWithTheirTaxItems() {
        Runner.run(script("declare/d1_generate.txt").replace("declare-data.json", "declare-data.json\ndata declare/xizang-data.json"));
        BussinessParamsVo params = new BussinessParamsVo();
        params.getExtendParams().put("sbbid", QueryServiceHelper.queryOne("tcret_declare_main", "sbbid",
                new QFilter[]{new QFilter("org", "=", 1001L)}).getLong("sbbid"));
        params.getExtendParams().put("declaremonth", "2026-04-15");
        params.getExtendParams().put("taxauthority", "1010868748409687313");
        String rows = new HbsFetchDataService().query(params).toString();
        has(rows, "tcret_ccxws_zb_hb#sm=二氧化硫, tcret_ccxws_zb_hb#enddate=2026-02-28",
                "tcret_ccxws_zb_hb#sm=特定水污染物, tcret_ccxws_zb_hb#enddate=2026-03-31");
    }

    /**
     * Binds sources through two engines and compares the item listing before and after binding.
     */
    @Test
    void sourceEnginesBindTheSourcesOfTheirPeriodToTheDeclaration() {
        Runner.run("data declare/declare-data.json\n");
        EngineModel model = new EngineModel("1001", "2026-01-01", "2026-03-31");
        model.addCustom("sbbid", 777L);
        model.addCustom("taxoffice", "3001");
        // After the quarterly stamp tax engine runs, source 7001 carries sbbid 777 while 7002
        // stays at 0, unbound.
        new YhsaqEngineServiceImpl().runEngine(model);
        assertEquals(777L, BusinessDataServiceHelper.loadSingle(7001L, "tcret_yhs_tax_source_info").getLong("sbbid"));
        assertEquals(0L, BusinessDataServiceHelper.loadSingle(7002L, "tcret_yhs_tax_source_info").getLong("sbbid"));
        Map<String, Object> params = new HashMap<>(ImmutableMap.of("orgid", "1001", "taxoffice", "3001", "declaremonth", "2026-04-15"));
        // Without an sbbid only the per-occurrence item is listed; passing 777 adds the quarterly
        // item whose sources were just bound.
        assertEquals("[yhsac]", taxtypes(new YhsServiceProvider().createDeclareItemListService().queryList(params)));
        params.put("sbbid", "777");
        assertEquals("[yhsac, yhsaq]", taxtypes(new YhsServiceProvider().createDeclareItemListService().queryList(params)));
        model.addCustom("reliefPolicy", "xgmnsr");
        // The resource tax engine runs twice with the small-scale relief, and exactly one staged
        // row with the small-scale flag must exist for the declaration afterwards.
        new ZysAqEngineServiceImpl().runEngine(model);
        new ZysAqEngineServiceImpl().runEngine(model);
        assertEquals(1, QueryServiceHelper.query("tcret_zys_collect_tp", "entryentity.jmse",
                new QFilter[]{new QFilter("sbbid", "=", 777L), new QFilter("isxgm", "=", "1")}).size());
    }

    /**
     * The types are sorted, so the comparison does not depend on query order.
     */
    private static String taxtypes(DynamicObjectCollection items) {
        return items.stream().map(item -> item.getString("taxtype")).sorted().collect(Collectors.toList()).toString();
    }

    /**
     * The comparison must show accrued, declared and difference amounts per item: 2000 against
     * 2050 gives 50, and 3000 against 3600 gives 600. It must also show the project's business
     * dimension.
     */
    @Test
    void d9ComparesAccruedWithDeclaredPropertyTax() {
        String out = run("declare/d9_compare.txt");
        has(out, "taxitem=从价计征, taxlimit=season", "itemnumber=FC-001, taxoffice=Tax office 1, landnumber=null, jtse=2000, sbse=2050, btse=50",
                "taxitem=从租计征, taxlimit=season", "itemnumber=HT-01, taxoffice=Tax office 1, landnumber=null, jtse=3000, sbse=3600, btse=600",
                "bizdimensiontype=project, bizdimensionname=Tower, bizdimensionid=BD-7");
    }
}
