/*
 * Runs the draft detail calculation for base tax category 9 with the fixed source type cztdsys and
 * a land-related field list. Grid links on sourceid and landlevel open two different modal forms.
 * Each form gets the row's detail ids, number, occupied area and reduction amount. While the draft
 * is unsaved, closing it or changing a key header field deletes the summary rows referenced by
 * both sourcedetailid and xgmsourcedetailid.
 */
package kd.taxc.tcret.formplugin.draft;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

public class CztdsDraftPlugin extends AbstractDraftPlugin implements HyperLinkClickListener  {

    @Override
    public Long getBaseTaxCategory() {
        return 9L;
    }

    @Override
    public void calcDraftDetails (DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {
        // The source type is fixed here and is never read from the form, so no blank check is
        // needed.
        super.calcDraftDetails(draftObj, taxorg, taxofficeId, collectionDate, "cztdsys",
                "sourceid,occupylandarea,landlevel,skssqq,skssqz,taxbasis,taxstandard,currentpayable,currentjmamount");


    }


    @Override
    public void registerListener(EventObject e) {
        EntryGrid reportlist = (EntryGrid) getView().getControl("entryentity");
        reportlist.addHyperClickListener(this);
        super.registerListener(e);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        int rowIndex = evt.getRowIndex();
        Map<String, Object> param = new HashMap<>();
        param.put("id", this.getModel().getValue("sourcedetailid", rowIndex));
        // Every click sends sbbid fixed at 0 and draft as the string "true", whichever column was
        // clicked.
        param.put("sbbid", 0L);
        param.put("draft", "true");
        // sourceid holds a reference object, so the clicked row must have a source set for its
        // number to be read.
        param.put("number", ((DynamicObject)this.getModel().getValue("sourceid", rowIndex)).getString("number"));
        param.put("occupylandarea", this.getModel().getValue("occupylandarea", rowIndex));
        param.put("currentjmamount", this.getModel().getValue("currentjmamount", rowIndex));
        // xgmid carries the row's xgmsourcedetailid, which may be empty when no paired row was
        // linked.
        param.put("xgmid", this.getModel().getValue("xgmsourcedetailid", rowIndex));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Clicks on any other column build the parameters but open nothing.
        if ("sourceid".equals(fieldName)) {
            PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.Modal, "tcret_tds_syinfo", this.getView(), param, this);
        } else if("landlevel".equals(fieldName)) {
            PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.Modal, "tcret_tds_jsinfo", this.getView(), param, this);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // sourcetype is not a trigger here because this plugin always uses a fixed source type.
        if ("accountorg".equals(name) || "taxoffice".equals(name)|| "collectiondate".equals(name)
                || "org".equals(name)|| "isxxwlqy".equals(name)) {
            deleteSourceDetail();
        }
        super.propertyChanged(e);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        deleteSourceDetail();
    }

    private void deleteSourceDetail() {
        Long id = (Long) this.getModel().getValue("id");
        // Only an unsaved draft, with id null or 0, has its summary rows removed.
        if (id == null || id.equals(0L)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            List<Long> sourcedetailid = entryentity.stream().map(e -> e.getLong("sourcedetailid")).collect(Collectors.toList());
            List<Long> xgmsourcedetailid = entryentity.stream().map(e -> e.getLong("xgmsourcedetailid")).collect(Collectors.toList());
            // Both id columns go into one in-list, so each row and its paired row are removed in a
            // single delete call.
            sourcedetailid.addAll(xgmsourcedetailid);
            DeleteServiceHelper.delete("tcret_pbt_tds_sum_tp", new QFilter[]{new QFilter("id", "in", sourcedetailid)});
        }
    }
}
