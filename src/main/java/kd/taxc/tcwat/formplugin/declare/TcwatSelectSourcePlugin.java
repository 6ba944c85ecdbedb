/*
 * Runs a source-picking dialog that lists water resource tax sources for the caller's
 * organisation, tax authority and the period before the declaration month. Filters come from the
 * form's custom params orgid, taxauthority and declaremonth, which the replacement data provider
 * reads on each page fetch. Confirming returns the first selected row to the parent and closes the
 * dialog; beforeClosed then adds the changetype param to whatever data was returned. The newsource
 * button opens the tdm_water_resource form modally, and the list is refreshed when it closes.
 */
package kd.taxc.tcwat.formplugin.declare;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.ReflectionUtils;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class TcwatSelectSourcePlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {

        // The provider listener is attached in initialize so the custom data provider is in place
        // before the list loads any rows.
        BillList billlistap = this.getControl("billlistap");
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        billlistap.addCreateListDataProviderListener(new CreateListDataProviderListener() {
            @Override
            public void createListDataProvider(BeforeCreateListDataProviderArgs args) {
                args.setListDataProvider(new ListDataProvider() {

                    @Override
                    public DynamicObjectCollection getData(int start, int limit) {
                        // orgid and taxauthority must be numeric strings, because they are cast to
                        // String and parsed with Long.parseLong.
                        super.addQFilters(new QFilter("org", "=", Long.parseLong((String) params.get("orgid"))));
                        super.addQFilters(new QFilter("taxsource.taxauthority", "=", Long.parseLong((String) params.get("taxauthority"))));

                        Date declaremonth = DateUtils.stringToDate((String) params.get("declaremonth"));
                        int month = DateUtils.getMonthOfDate(declaremonth);
                        Date lastMonth = DateUtils.addMonth(declaremonth, -1);
                        // first month of a quarter: previous period may be monthly or quarterly
                        if (month % 3 == 1) {
                            QFilter q1 = new QFilter("skssqq", "=", DateUtils.getFirstDateOfMonth(lastMonth));
                            QFilter q2 = new QFilter("skssqq", "=", DateUtils.getFirstDateOfSeason(lastMonth));
                            QFilter q3 = new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth1(lastMonth));
                            super.addQFilters(q3.and(q1.or(q2)));
                        } else {
                            // In other months only a single-month period covering lastMonth
                            // matches.
                            super.addQFilters(new QFilter("skssqq", "=", DateUtils.getFirstDateOfMonth(lastMonth)));
                            super.addQFilters(new QFilter("skssqz", "=", DateUtils.getLastDateOfMonth1(lastMonth)));
                        }
                        // Disabled sources are excluded from the list.
                        super.addQFilters(new QFilter("enable","=","1"));
                        DynamicObjectCollection data = super.getData(start, limit);
                        // The first row is used to check whether the loaded rows carry taxsource
                        // and entryentity properties; an empty page is returned as is.
                        if(CollectionUtils.isNotEmpty(data)
                                && data.get(0).containsProperty("taxsource")
                                && data.get(0).containsProperty("entryentity")) {
                            for(DynamicObject object : data){
                                String sysbb = object.getString("taxsource.sysbb");
                                // For sources whose sysbb is "A", the header value bqqsl is copied
                                // into the entry field bqqslb for display.
                                if (sysbb.equals("A")){
                                    object.set("entryentity.bqqslb",object.get("bqqsl"));
                                }
                            }
                        }
                        return data;
                    }
                });
            }
        });
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[] {"newsource", "btnok"});
    }

    @Override
    public void click(EventObject evt) {

        String key = ((Button) evt.getSource()).getKey();
        Map<String, Object> returnData = new HashMap<>();
        if ("newsource".equals(key)) {
            Map<String, Object> customParams = new HashMap<>();
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("orgid", params.get("orgid"));
            // Passing this plugin as the callback target is what makes closedCallBack run when the
            // new-source form closes.
            PageShowCommon.showForm(ShowType.Modal, "tdm_water_resource", this.getView(), params, this);
        } else if ("btnok".equals(key)) {
            BillList billlistap = this.getControl("billlistap");
            ListSelectedRowCollection selectedRows = billlistap.getSelectedRows();
            if (selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择税源。", "TcwatSelectSourcePlugin_0", "taxc-tcret", new Object[0]));
                return;
            }
            returnData.put("key", "btnok");
            // Only the first selected row is returned, even if several rows are selected.
            returnData.put("data", selectedRows.get(0));
            this.getView().returnDataToParent(returnData);
            // Closing triggers beforeClosed, which adds changetype to the map sent just above.
            this.getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        // keep any data already returned to the parent and add the change type to it
        FormView source = (FormView) e.getSource();
        // The data already sent to the parent sits in FormView's non-public returnToParentData
        // field, so it is read by reflection rather than being replaced.
        Field field = ReflectionUtils.findField(source.getClass(), "returnToParentData");
        AccessibleObject.setAccessible(new AccessibleObject[]{field}, Boolean.TRUE.booleanValue());
        Map<String, Object> returnData = (Map<String, Object>)ReflectionUtils.getField(field, source);
        // If nothing was returned yet (for example, the dialog is closed without confirming), a
        // new map carries only changetype.
        if(returnData==null){
            returnData = new HashMap<>();
        }
        returnData.put("changetype",this.getView().getFormShowParameter().getCustomParam("changetype"));
        this.getView().returnDataToParent(returnData);
    }

    @Override
    public void closedCallBack(final ClosedCallBackEvent evt) {
        BillList billlist = this.getControl("billlistap");
        // Refreshing reloads the list so a source created in the modal form shows up.
        billlist.refresh();
    }
}
