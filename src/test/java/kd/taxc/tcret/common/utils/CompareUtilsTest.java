/*
 * Runs the compare-pages script and checks by substring that each page opened from a compare line
 * lists only the records of its source form, filtered by their ids. The run ends with a no-data
 * error.
 */
package kd.taxc.tcret.common.utils;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.taxc.tcret.JobScripts;

class CompareUtilsTest {

    @Test
    void opensEachPageOnTheRecordsOfTheCompareLine() {
        String out = JobScripts.run("misc/compare-pages.txt");
        assertTrue(out.contains("isFromDraft=true, taxsystem=1, entitynumber=BD-01, orgId=1001}\n  list of itp_proviston_taxes\n"), out);
        assertTrue(out.contains("list of tcret_fcs_accrual_draft filtered by id in [9002, 9003]\n"), out);
        assertTrue(out.contains("list of tcret_query_report filtered by id in [9101]\n"), out);
        assertTrue(out.contains("list of bdtaxr_pay_record filtered by id in [9201]\n"), out);
        assertTrue(out.contains("list of tcret_query_report filtered by id in [9102]\n"), out);
        // Using endsWith makes the no-data error the last output before the script's closing done
        // line.
        assertTrue(out.endsWith("error: 查无数据。\ndone\n"), out);
    }
}
