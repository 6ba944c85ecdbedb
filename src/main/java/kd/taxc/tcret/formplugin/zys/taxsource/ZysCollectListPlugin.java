/*
 * List view for tax-source collection bills that reshapes one column, presets the organization
 * filter and narrows the rows when the list is opened with parameters. The org id, tax type,
 * declaration id and period dates all come from the form's custom show parameters. setFilter adds
 * its conditions only when the org id and tax type are both non-blank and the tax type starts with
 * "zys".
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class ZysCollectListPlugin extends AbstractListPlugin {
    public void packageData(final PackageDataEvent e) {
        final DynamicObject data = e.getRowData();
        final AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        String key = columnDesc.getKey();
        if ("skssqq".equals(key)) {
            // show the whole tax period in the start-date column
            final String skssqq = DateUtils.format(data.getDate("skssqq"), new DateUtils().yyyymmddChinese());
            final String skssqz = DateUtils.format(data.getDate("skssqz"), new DateUtils().yyyymmddChinese());
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        List<FilterColumn> filterColumnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for (FilterColumn filterColumn : filterColumnList) {
            // Only a common filter column on org.id gets the default, and only when an orgid
            // parameter was passed.
            if (org!=null && "org.id".equals(filterColumn.getFieldName()) && filterColumn instanceof CommonFilterColumn) {
                filterColumn.setDefaultValue(org.toString());
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        List<QFilter> qFilters = e.getQFilters();
        if (this.isReverse(customParams) && String.valueOf(customParams.get("taxType")).startsWith("zys")) {
            // With a declaration id, rows linked to that declaration and unlinked rows (sbbid 0)
            // are both shown, so sbbid "123" gives sbbid in (123, 0); without a declaration id,
            // only unlinked rows are shown.
            if (null != customParams.get("sbbid")) {
                String sbbid = (String)customParams.get("sbbid");
                qFilters.add(new QFilter("sbbid", "in", Lists.newArrayList(new Long[]{Long.parseLong(sbbid), 0L})));
            } else {
                qFilters.add(new QFilter("sbbid", "=", 0L));
            }
            String orgid = (String)customParams.get("orgid");
            // isReverse has already ruled out a blank orgid at this point, so parsing is never
            // given a blank string.
            qFilters.add(new QFilter("org", "=", Long.parseLong(orgid)));
            // A period value that is not a Date is cast to String and parsed with
            // DateUtils.stringToDate2.
            Object skssqq = customParams.get("skssqq");
            Object skssqz = customParams.get("skssqz");
            // Both period dates must match exactly. The declaration's tax-source link passes them as dates.
            qFilters.add(new QFilter("skssqq", "=", skssqq instanceof Date ? skssqq : DateUtils.stringToDate2((String) skssqq)));
            qFilters.add(new QFilter("skssqz", "=", skssqz instanceof Date ? skssqz : DateUtils.stringToDate2((String) skssqz)));
        }

    }

    /**
     * The casts expect orgid and taxType to be strings whenever they are present, and both must be
     * non-blank for the result to be true.
     */
    private boolean isReverse(Map<String, Object> customParams) {
        String org = (String)customParams.get("orgid");
        String taxType = (String)customParams.get("taxType");
        return StringUtil.isNotBlank(org) && StringUtil.isNotBlank(taxType);
    }
}
