/*
 * Runs the draft detail calculation for base tax category 7 with the fixed source type fcscj and a
 * valuation-based field list. Grid links on sourceid and assertvalue open two modal forms with the
 * row's ids, number, asset value and reduction amount. While the draft is unsaved, closing it or
 * changing a key header field deletes the referenced rows from tcret_pbt_fcs_price_sum_tp.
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

public class FcsDraftPlugin  extends AbstractDraftPlugin implements HyperLinkClickListener{

    @Override
    public Long getBaseTaxCategory() {
        return 7L;
    }

    @Override
    public void calcDraftDetails (DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {
        // The field list carries both assertvalue and rentalvalue alongside taxratio, taxbasis and
        // taxrate; the source type is fixed, so no blank check is needed.
        super.calcDraftDetails(draftObj, taxorg, taxofficeId, collectionDate, "fcscj",
                "sourceid,skssqq,skssqz,assertvalue,rentalvalue,taxratio,taxbasis,taxrate,currentpayable,currentjmamount");
    }

    @Override
    public void registerListener(EventObject e) {
        // The grid must exist under the key entryentity, or the cast and listener registration
        // fail before the base registration.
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
        // sbbid is always 0 and draft the string "true" for clicks from this form.
        param.put("sbbid", 0L);
        param.put("draft", "true");
        // The number comes from the referenced source object, so the row needs a sourceid value to
        // be clicked safely.
        param.put("number", ((DynamicObject)this.getModel().getValue("sourceid", rowIndex)).getString("number"));
        param.put("assertvalue", this.getModel().getValue("assertvalue", rowIndex));
        param.put("currentjmamount", this.getModel().getValue("currentjmamount", rowIndex));
        // xgmid forwards the paired xgmsourcedetailid, which is empty for rows without a pair.
        param.put("xgmid", this.getModel().getValue("xgmsourcedetailid", rowIndex));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // sourceid opens the source info form and assertvalue opens the calculation form; other
        // columns open nothing.
        if ("sourceid".equals(fieldName)) {
            PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.Modal, "tcret_fcs_price_syinfo", this.getView(), param, this);
        } else if("assertvalue".equals(fieldName)) {
            PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.Modal, "tcret_fcs_price_jsinfo", this.getView(), param, this);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        deleteSourceDetail();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Changing any of these header fields makes the computed rows stale, so their temporary
        // rows go before the base handler runs.
        if ("accountorg".equals(name) || "taxoffice".equals(name)|| "collectiondate".equals(name)
                || "org".equals(name)|| "isxxwlqy".equals(name)) {
            deleteSourceDetail();
        }
        super.propertyChanged(e);
    }

    private void deleteSourceDetail() {
        Long id = (Long) this.getModel().getValue("id");
        // Saved drafts, with a non-zero id, keep their rows; only unsaved ones are cleaned up.
        if (id == null || id.equals(0L)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            List<Long> sourcedetailid = entryentity.stream().map(e -> e.getLong("sourcedetailid")).collect(Collectors.toList());
            List<Long> xgmsourcedetailid = entryentity.stream().map(e -> e.getLong("xgmsourcedetailid")).collect(Collectors.toList());
            // Paired ids are appended to the main ids so one delete removes both kinds of rows.
            sourcedetailid.addAll(xgmsourcedetailid);
            DeleteServiceHelper.delete("tcret_pbt_fcs_price_sum_tp", new QFilter[]{new QFilter("id", "in", sourcedetailid)});
        }
    }

}
