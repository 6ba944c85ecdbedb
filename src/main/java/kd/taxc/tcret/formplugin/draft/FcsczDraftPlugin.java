/*
 * Builds draft detail rows for base tax category 7 from source rows of type fcscz. Each row
 * flagged isxgm is folded into its matching regular row, which gets half the remaining tax added
 * to its reduction and a link to the flagged row. Grid links on leasecontractno and currental open
 * modal forms for the row. While the draft is unsaved, closing it or changing a key header field
 * deletes the referenced rows from tcret_pbt_fcs_hire_sum_tp.
 */
package kd.taxc.tcret.formplugin.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcret.business.draft.DraftServiceHelpler;

public class FcsczDraftPlugin extends AbstractDraftPlugin implements HyperLinkClickListener  {

    @Override
    public Long getBaseTaxCategory() {
        return 7L;
    }

    @Override
    public void calcDraftDetails (DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {
        // number is in the field list because setValue copies it straight from each source row,
        // and the link handler reads it back from the grid.
        super.calcDraftDetails(draftObj, taxorg, taxofficeId, collectionDate, "fcscz",
                "number,sourceid,leasecontractno,currental,skssqq,skssqz,taxrate,currentpayable,currentjmamount");
    }

    @Override
    protected void setValue(DynamicObjectCollection detailList, List<DynamicObject> sourceDetailList, String selectField){

        // 小规模减半征收的明细按 组织+编号+所属期起止 分组
        Map<String, List<DynamicObject>> isxgm = sourceDetailList.stream().filter(e -> e.getBoolean("isxgm"))
                .collect(Collectors.groupingBy(e -> e.getString("org") + e.getString("number")
                        + DateUtils.format(e.getDate("skssqq")) + DateUtils.format(e.getDate("skssqz"))));

        // The currency is looked up once and shared by every new detail row.
        DynamicObject currency = DraftServiceHelpler.getCurrency();
        for (DynamicObject dynamicObject : sourceDetailList) {
            // Flagged rows never become grid rows; they only mark the regular row that shares
            // their key.
            if (dynamicObject.getBoolean("isxgm")) {
                continue;
            }
            DynamicObject detail = detailList.addNew();
            // This key concatenates org, number and the formatted period start and end with no
            // separator, exactly as the grouping above does.
            List<DynamicObject> dynamicObjectList = isxgm.get(dynamicObject.getString("org") + dynamicObject.getString("number")
                    + DateUtils.format(dynamicObject.getDate("skssqq")) + DateUtils.format(dynamicObject.getDate("skssqz")));
            if (!CollectionUtils.isEmpty(dynamicObjectList) ) {
                // 减半征收：将(应纳税额-减免税额)的一半计入减免税额
                BigDecimal subtract = dynamicObject.getBigDecimal("currentpayable")
                        .subtract(dynamicObject.getBigDecimal("currentjmamount"));
                // Rounded to 2 places half-up: payable 1000.00 with reduction 200.00 gives 800.00
                // / 2 = 400.00, so the reduction becomes 600.00 and the amount due later works out
                // to 400.00.
                BigDecimal xgm = subtract.divide(BigDecimal.valueOf(2), 2, RoundingMode.HALF_UP);
                // The source row itself is changed before the field copy below, so the grid
                // receives the raised reduction.
                dynamicObject.set("currentjmamount", dynamicObject.getBigDecimal("currentjmamount").add(xgm));
                // Only the first flagged row of the group is linked, even when several share the
                // key.
                detail.set("xgmsourcedetailid", dynamicObjectList.get(0).getLong("id"));
            }
            for (String field : selectField.split(",")) {
                detail.set(field, dynamicObject.get(field));
            }
            detail.set("sourcedetailid", dynamicObject.getLong("id"));
            detail.set("currency", currency);
            // taxbasis has no source column of its own and takes the current rental value.
            detail.set("taxbasis", dynamicObject.get("currental"));
            detail.set("paidtaxes", BigDecimal.ZERO);
            // Amount due is payable minus the possibly halved reduction; paidtaxes starts at zero.
            detail.set("ybtse", detail.getBigDecimal("currentpayable").subtract(detail.getBigDecimal("currentjmamount")));
        }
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
        param.put("sbbid", 0L);
        param.put("draft", "true");
        // Unlike the other draft plugins, number is read from the row's own number column rather
        // than from a referenced source.
        param.put("number", this.getModel().getValue("number", rowIndex));
        param.put("currental", this.getModel().getValue("currental", rowIndex));
        param.put("currentjmamount", this.getModel().getValue("currentjmamount", rowIndex));
        param.put("xgmid", this.getModel().getValue("xgmsourcedetailid", rowIndex));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // leasecontractno opens the source info form and currental opens the calculation form;
        // other columns open nothing.
        if ("leasecontractno".equals(fieldName)) {
            PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.Modal, "tcret_fcs_hire_syinfo", this.getView(), param, this);
        } else if("currental".equals(fieldName)) {
            PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.Modal, "tcret_fcs_hire_jsinfo", this.getView(), param, this);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        deleteSourceDetail();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Any of these header changes deletes the unsaved draft's temporary rows before the base
        // handler runs.
        if ("accountorg".equals(name) || "taxoffice".equals(name)|| "collectiondate".equals(name)
                || "org".equals(name) || "isxxwlqy".equals(name)) {
            deleteSourceDetail();
        }
        super.propertyChanged(e);
    }

    private void deleteSourceDetail() {
        Long id = (Long) this.getModel().getValue("id");
        // Cleanup applies only while the draft is unsaved, with id null or 0.
        if (id == null || id.equals(0L)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            List<Long> sourcedetailid = entryentity.stream().map(e -> e.getLong("sourcedetailid")).collect(Collectors.toList());
            List<Long> xgmsourcedetailid = entryentity.stream().map(e -> e.getLong("xgmsourcedetailid")).collect(Collectors.toList());
            // xgm ids are merged in so the flagged rows folded into each grid row are deleted
            // along with their regular rows.
            sourcedetailid.addAll(xgmsourcedetailid);
            DeleteServiceHelper.delete("tcret_pbt_fcs_hire_sum_tp", new QFilter[]{new QFilter("id", "in", sourcedetailid)});
        }
    }

}
