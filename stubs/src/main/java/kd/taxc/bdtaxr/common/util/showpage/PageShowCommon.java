/*
 * Each public method builds a show parameter and passes it to show, which sets the show type, the
 * custom params and an optional close callback before the view opens it. Bill lists open bos_list
 * for the entity, and the linked variant filters on the pkIds' ids and on any given filter.
 */
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.LinkQueryPkIdCollection;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the tax base module's page helper: shows forms, bills and bill lists through the
 * view. With a plug-in given, closing the shown form calls back that plug-in with the form id
 * as action id.
 */
public class PageShowCommon {

    public static void showBill(ShowType showType, String entity, Object pkId, IFormView view, Map<String, Object> params,
                                OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(entity);
        if (pkId != null) {
            parameter.setPkId(pkId);
        }
        parameter.setStatus(status);
        show(parameter, showType, view, params, null);
    }

    public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view,
                                Map<String, Object> params, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setStatus(status);
        show(parameter, showType, view, params, plugin);
    }

    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> params, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        show(parameter, showType, view, params, plugin);
    }

    public static void showBillList(ShowType showType, String entity, IFormView view, Map<String, Object> params) {
        show(listParameter(entity), showType, view, params, null);
    }

    /** The list shows only the linked records. */
    public static void showBillList(ShowType showType, String entity, QFilter filter, IFormView view,
                                    Map<String, Object> params, LinkQueryPkIdCollection pkIds) {
        ListShowParameter parameter = listParameter(entity);
        List<Object> ids = new ArrayList<>();
        pkIds.forEach(pk -> ids.add(pk.getId()));
        QFilter linked = new QFilter("id", "in", ids);
        parameter.getListFilterParameter().setFilter(filter == null ? linked : linked.and(filter));
        show(parameter, showType, view, params, null);
    }

    private static ListShowParameter listParameter(String entity) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(entity);
        parameter.setFormId("bos_list");
        return parameter;
    }

    private static void show(FormShowParameter parameter, ShowType showType, IFormView view, Map<String, Object> params,
                             IFormPlugin plugin) {
        parameter.getOpenStyle().setShowType(showType);
        if (params != null) {
            parameter.setCustomParams(params);
        }
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, parameter.getFormId()));
        }
        view.showForm(parameter);
    }
}
