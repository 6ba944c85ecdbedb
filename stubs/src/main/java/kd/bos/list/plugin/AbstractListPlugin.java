// Stand-in for the host platform's base of list plug-ins: filters, filter panel, cell formatting, row links.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PackageDataListener;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;

public class AbstractListPlugin extends AbstractFormPlugin implements PackageDataListener {
    public static final String LIST_KEY = "billlistap";

    /** The selected rows of the form's list. */
    public ListSelectedRowCollection getSelectedRows() {
        return this.<BillList>getControl(LIST_KEY).getSelectedRows();
    }

    /** The main orgs chosen in the filter panel: the values of its org column. */
    public List<Long> getSelectedMainOrgIds() {
        List<Long> ids = new ArrayList<>();
        for (FilterColumn c : ((FormView) getView()).getFilterColumns()) {
            if (c.getFieldName().startsWith("org.")) {
                c.getDefaultValues().forEach(v -> ids.add(Long.valueOf(String.valueOf(v))));
            }
        }
        return ids;
    }

    public void setFilter(SetFilterEvent e) {
    }

    public void filterContainerInit(FilterContainerInitArgs args) {
    }

    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
    }

    @Override
    public void packageData(PackageDataEvent e) {
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
    }
}
