/*
 * Selects the stamp tax sources that an org may still declare at a tax office for a declaration
 * month. One query reads the sources with sbbid 0, ordered by period start. Each row is then kept
 * or dropped in memory according to its tax limit.
 */
package kd.taxc.tcret.business.taxsource;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 印花税税源
 */
public class YhsTaxSourceServiceHelper {

    private static final String YHS_TAX_SOURCE = "tcret_yhs_tax_source_info";

    private static final String FIELDS = "id,taxitem,subtaxitem,skssqq,skssqz,taxlimit,declaretype,taxation,verifybasis,ynse,deductioncode";

    /**
     * 组织、主管税务机关在申报月份可申报（未申报）的印花税税源：按次的取所属期止不晚于申报月末的，
     * 按期的取所属期等于该申报月份应申报所属期的
     */
    public static List<DynamicObject> queryYhsTaxSource(long orgId, long taxofficeId, Date declaredate) {
        List<DynamicObject> result = new ArrayList<>();
        // A zero org or a null date returns an empty list without querying; a zero taxofficeId is
        // not caught and goes into the filter as is.
        if (orgId == 0 || declaredate == null) {
            return result;
        }
        // sbbid 0 marks a source not yet bound to a declaration; DeclareJobsTest shows an engine
        // run writing the declaration id into it.
        QFilter[] filters = new QFilter[]{new QFilter("org", "=", orgId), new QFilter("taxoffice", "=", taxofficeId),
                new QFilter("sbbid", "=", 0L)};
        // Per-occurrence sources are compared against the last day of the declaration month, so an
        // unbound occurrence from any earlier month still qualifies.
        Date lastDate = DateUtils.getLastDateOfMonth(declaredate);
        for (DynamicObject source : QueryServiceHelper.query(YHS_TAX_SOURCE, FIELDS, filters, "skssqq")) {
            Date skssqz = source.getDate("skssqz");
            // A per-occurrence source without a period end is never added.
            if ("count".equals(source.getString("taxlimit"))) {
                if (skssqz != null && skssqz.compareTo(lastDate) <= 0) {
                    result.add(source);
                }
                continue;
            }
            // For periodic limits the helper derives the period due in the declaration month. The
            // source must match its start and end exactly, so a source whose dates differ by one
            // day is dropped.
            Map<String, Date> skssqzMap = DateUtils.getSkssqzMap(declaredate, source.getString("taxlimit"));
            if (skssqzMap != null && skssqzMap.get("skssqq").equals(source.getDate("skssqq")) && skssqzMap.get("skssqz").equals(skssqz)) {
                result.add(source);
            }
        }
        return result;
    }
}
