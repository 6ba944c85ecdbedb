/*
 * Opens list pages in a new main tab for records linked to one source record, reading its org, tax
 * type, tax system, bill number, period start skssqq, period end skssqz and frequency. The
 * provision-bill page receives these values only as custom parameters and runs no query here. The
 * other three methods query the matching primary keys first. When none match they show a "no data"
 * error notification and stop; otherwise they hand the keys to PageShowCommon.showBillList as a
 * link-query collection, so the list shows only those rows. The methods share no state and can be
 * called in any order.
 */
package kd.taxc.tcret.common.utils;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.LinkQueryPkId;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class CompareUtils {

    /**
     * 打开票据页面
     *
     * @param view
     * @param dynamicObject
     */
    public static void openProvistonBillPage(IFormView view, DynamicObject dynamicObject) {
        ListShowParameter listShowParameter = new ListShowParameter();
        // The itp_proviston_taxes bill is shown inside the generic bos_list form, and the
        // parameter map below is the only link back to the source record.
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> hashMap = Maps.newHashMap();
        // isFromDraft is passed as the string "true", not a boolean.
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", dynamicObject.getString("billno"));
        hashMap.put("orgId", dynamicObject.getString("org.id"));
        hashMap.put("taxsystem", dynamicObject.getString("taxsystem.id"));
        // The tax type numbers are a fixed comma-separated string and are not read from the
        // record.
        hashMap.put("taxtype.number", "007,008,009");
        listShowParameter.setCustomParams(hashMap);
        view.showForm(listShowParameter);
    }

    /**
     * 打开计提页面
     *
     * @param view
     * @param dynamicObject
     */
    public static void openAccrualListPage(IFormView view, DynamicObject dynamicObject) {

        // Dotted paths such as org.id and taxtype.id read the ids of the referenced objects on the
        // source record, and each is used as an equality filter.
        QFilter orgFilter = new QFilter("org", "=", dynamicObject.getLong("org.id"));
        QFilter taxTypeFilter = new QFilter("taxtype", "=", dynamicObject.getLong("taxtype.id"));
        // Draft types matching the LIKE pattern %_bd are left out of the list.
        QFilter nonReverseFilter = new QFilter("drafttype", "not like", "%_bd");
        // A draft matches when its whole period lies within the record's period, so several
        // shorter drafts inside that period can all be listed.
        QFilter taxTaxPeriodQFilter = new QFilter("skssqq", ">=", dynamicObject.getDate("skssqq")).and("skssqz", "<=", dynamicObject.getDate("skssqz"));

        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("tcret_fcs_accrual_draft", new QFilter[]{orgFilter, taxTypeFilter, nonReverseFilter, taxTaxPeriodQFilter}, null, -1);

        // An empty key list ends here with a notification instead of opening an empty list.
        if (EmptyCheckUtils.isEmpty(pkIds)) {
            view.showErrorNotification(ResManager.loadKDString("查无数据。", "CompareUtils_0", "taxc-tcret"));
            return;
        }
        // Each key is wrapped one by one so that the list opens on exactly these rows.
        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Object pkId : pkIds) {
            linkQueryPkIdCollection.add(new LinkQueryPkId(pkId));
        }
        PageShowCommon.showBillList(ShowType.MainNewTabPage, "tcret_fcs_accrual_draft", null, view, null, linkQueryPkIdCollection);

    }

    /**
     * 打开申报页面
     *
     * @param view
     * @param dynamicObject
     */
    public static void openTcretDeclareListPage(IFormView view, DynamicObject dynamicObject) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", dynamicObject.getLong("org.id")));
        // The base tax id is mapped to the report's tax type code; when no enum value matches, the
        // tax type filter is dropped and only org and period apply.
        AccrualListEnum accrualListEnum = AccrualListEnum.valueOfBaseTaxId(dynamicObject.getLong("taxtype.id"));
        // By default the entry's start and end dates must equal the record's period exactly.
        QFilter filter = new QFilter("entryentity.startdate", "=", dynamicObject.getDate("skssqq")).and("entryentity.enddate", "=", dynamicObject.getDate("skssqz"));
        if (accrualListEnum != null) {
            qFilters.add(new QFilter("entryentity.taxtype", "=", accrualListEnum.getTaxtype()));
            // When frequency is season and the tax type code is yhs, the exact match becomes
            // containment, so entries whose periods lie inside the quarter also match; in every
            // other case the exact filter built above is kept.
            if ("season".equals(dynamicObject.getString("frequency")) && "yhs".equals(accrualListEnum.getTaxtype())) {
                filter = new QFilter("entryentity.startdate", ">=", dynamicObject.getDate("skssqq")).and("entryentity.enddate", "<=", dynamicObject.getDate("skssqz"));
            }
        }
        qFilters.add(filter);

        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("tcret_query_report", qFilters.toArray(new QFilter[]{}), null, -1);

        if (EmptyCheckUtils.isEmpty(pkIds)) {
            view.showErrorNotification(ResManager.loadKDString("查无数据。", "CompareUtils_0", "taxc-tcret"));
            return;
        }

        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Object pkId : pkIds) {
            linkQueryPkIdCollection.add(new LinkQueryPkId(pkId));
        }

        PageShowCommon.showBillList(ShowType.MainNewTabPage, "tcret_query_report", null, view, null, linkQueryPkIdCollection);
    }

    /**
     * 打开扣缴入库单
     *
     * @param view
     * @param dynamicObject
     */
    public static void openPayRecordListPage(IFormView view, DynamicObject dynamicObject) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("org", "=", dynamicObject.getLong("org.id")));
        // Follows the same rules as the declare page, but applies them to the pay record's own
        // skssqq, skssqz and taxtype fields instead of entry fields.
        AccrualListEnum accrualListEnum = AccrualListEnum.valueOfBaseTaxId(dynamicObject.getLong("taxtype.id"));
        QFilter filter = new QFilter("skssqq", "=", dynamicObject.getDate("skssqq")).and("skssqz", "=", dynamicObject.getDate("skssqz"));
        if (accrualListEnum != null) {
            qFilters.add(new QFilter("taxtype", "=", accrualListEnum.getTaxtype()));
            if ("season".equals(dynamicObject.getString("frequency")) && "yhs".equals(accrualListEnum.getTaxtype())) {
                filter = new QFilter("skssqq", ">=", dynamicObject.getDate("skssqq")).and("skssqz", "<=", dynamicObject.getDate("skssqz"));
            }
        }
        qFilters.add(filter);

        List<Object> pkIds = QueryServiceHelper.queryPrimaryKeys("bdtaxr_pay_record", qFilters.toArray(new QFilter[]{}), null, -1);

        if (EmptyCheckUtils.isEmpty(pkIds)) {
            view.showErrorNotification(ResManager.loadKDString("查无数据。", "CompareUtils_0", "taxc-tcret"));
            return;
        }

        LinkQueryPkIdCollection linkQueryPkIdCollection = new LinkQueryPkIdCollection();
        for (Object pkId : pkIds) {
            linkQueryPkIdCollection.add(new LinkQueryPkId(pkId));
        }

        PageShowCommon.showBillList(ShowType.MainNewTabPage, "bdtaxr_pay_record", null, view, null, linkQueryPkIdCollection);
    }
}
