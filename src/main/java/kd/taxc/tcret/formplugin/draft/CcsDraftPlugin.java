/*
 * Fills a draft's entry grid for the vehicle and vessel tax category from source detail rows. A
 * source type must be chosen on the form first; it is passed to the base calculation with a fixed
 * field list. The overridden setValue looks up each row's vehicle or vessel source record for its
 * number, renames summary-entity fields onto draft fields, and derives the amount still due.
 * Clicking a grid link opens the source detail form modally. While the draft is unsaved, closing
 * it or changing a key header field deletes the summary rows the grid refers to.
 */
package kd.taxc.tcret.formplugin.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.BaseTaxCategory;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcret.business.draft.DraftServiceHelpler;
import kd.taxc.tcret.common.enums.CcsTypeEnum;

public class CcsDraftPlugin extends AbstractDraftPlugin  implements HyperLinkClickListener{

    @Override
    public Long getBaseTaxCategory() {
        return BaseTaxCategory.CCS;
    }

    @Override
    public void calcDraftDetails (DynamicObject draftObj, DynamicObject taxorg, Long taxofficeId, Date collectionDate) {
        // Unlike the other draft plugins, the source type comes from the form; a blank value
        // aborts with an error notification before any calculation.
        String sourcetype = getModel().getDataEntity().getString("sourcetype");
        if (StringUtil.isBlank(sourcetype)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择税源类型。", "CcsDraftPlugin_0", "taxc-tcret", new Object[0]));
            return;
        }
        // The comma-separated list names the detail-row fields to fill, including number, which
        // setValue takes from the vehicle or vessel record rather than from the detail row.
        super.calcDraftDetails(draftObj, taxorg, taxofficeId, collectionDate, sourcetype,
                "id,number,sourceid,taxtype,ccsbdm,ccpzdm,cclx,cczcrq,zxrq,skssqq,skssqz,taxbasis," +
                        "taxrate,currentpayable,currentjmamount");
    }


    @Override
    protected void setValue(DynamicObjectCollection detailList, List<DynamicObject> sourceDetailList, String selectField){
        // Ids are split by tax type so each source entity is queried once for the whole batch
        // instead of once per row.
        List<Long> clSourceIds = new ArrayList<>();
        List<Long> cbSourceIds = new ArrayList<>();

        /**
         * 取出所有的车辆和船舶数据
         */
        for (DynamicObject obj : sourceDetailList) {
            String taxType = obj.getString("taytype");
            if (CcsTypeEnum.CCSCL.getType().equals(taxType)) {
                clSourceIds.add(obj.getLong("sourceid"));
            }
            if (CcsTypeEnum.CCSCB.getType().equals(taxType)) {
                cbSourceIds.add(obj.getLong("sourceid"));
            }
        }
        // Each batch query returns only id, number and accountorg.id; a source id with no match
        // leaves its detail row skipped in the loop below.
        DynamicObjectCollection clCollection = QueryServiceHelper.query(CcsTypeEnum.CCSCL.getSourceEntity(),"id,number,accountorg.id", new QFilter[]{new QFilter("id", "in", clSourceIds)});
        DynamicObjectCollection cbCollection = QueryServiceHelper.query(CcsTypeEnum.CCSCB.getSourceEntity(),"id,number,accountorg.id", new QFilter[]{new QFilter("id", "in", cbSourceIds)});

        for (DynamicObject dynamicObject : sourceDetailList) {
            String taxType = dynamicObject.getString("taytype");
            Long sourceId = dynamicObject.getLong("sourceid");
            // A row whose tax type is neither vehicle nor vessel keeps obj null and is skipped, as
            // is one whose source record was not found.
            DynamicObject obj = null;
            if (CcsTypeEnum.CCSCL.getType().equals(taxType)) {
                obj = clCollection.stream()
                        .filter(e -> sourceId.equals(e.getLong("id")))
                        .findFirst().orElse(null);
            }
            if (CcsTypeEnum.CCSCB.getType().equals(taxType)) {
                obj = cbCollection.stream()
                        .filter(e -> sourceId.equals(e.getLong("id")))
                        .findFirst().orElse(null);
            }
            if (obj == null) {
                continue;
            }
            DynamicObject currency = DraftServiceHelpler.getCurrency();
            String entity = dynamicObject.getDataEntityType().getName();

            // Only the number column comes from the source record; every other field is read from
            // the detail row, under a renamed field when that row belongs to the summary entity.
            DynamicObject detail = detailList.addNew();
            for (String field : selectField.split(",")) {
                if ("number".equals(field)) {
                    detail.set(field, obj.get("number"));
                } else {
                    String getValueField = getValueFieldName(entity, field);
                    detail.set(field, dynamicObject.get(getValueField));
                }
            }
            detail.set("sourcedetailid", dynamicObject.getLong("id"));
            detail.set("currency", currency);
            detail.set("paidtaxes", BigDecimal.ZERO);
            // Amount due is derived after the fields are copied: 500.00 payable with 120.00
            // reduction gives 380.00, with paidtaxes starting at zero.
            detail.set("ybtse", detail.getBigDecimal("currentpayable").subtract(detail.getBigDecimal("currentjmamount")));
        }
    }

    /**
     * Maps a draft field to its name on tcret_pbt_ccs_sum_tp rows: taxtype to taytype,
     * currentpayable to ynse, currentjmamount to jmse. Other entities and fields keep their names.
     */
    private String getValueFieldName(String entity, String field) {
        String getValueField = field;
        if ("tcret_pbt_ccs_sum_tp".equals(entity)) {
            if ("taxtype".equals(field)) {
                getValueField = "taytype";
            }
            if ("currentpayable".equals(field)) {
                getValueField = "ynse";
            }
            if ("currentjmamount".equals(field)) {
                getValueField = "jmse";
            }
        }
        return getValueField;
    }

    /**
     * Resolves the row's source entity from its tax type, loads the record by sourceid and returns
     * one field, issuing one load per call.
     */
    private Object getValue(DynamicObject dynamicObject, String field) {
        String taxType = dynamicObject.getString("taytype");

        CcsTypeEnum source = CcsTypeEnum.getByTaxType(taxType);

        String entityName = source.getSourceEntity();

        Long sourceid = dynamicObject.getLong("sourceid");

        DynamicObject obj = BusinessDataServiceHelper.loadSingle(entityName,new QFilter[]{new QFilter("id", "=", sourceid)});

        return obj.get(field);
    }

    @Override
    public void registerListener(EventObject e) {
        // The hyperlink listener is attached to the entry grid before the base registration runs.
        EntryGrid reportlist = (EntryGrid) getView().getControl("entryentity");
        reportlist.addHyperClickListener(this);
        super.registerListener(e);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        int rowIndex = evt.getRowIndex();
        Map<String, Object> param = new HashMap<>(6);
        // The clicked row's sourcedetailid is the only parameter; every link column opens the same
        // form.
        param.put("id", this.getModel().getValue("sourcedetailid", rowIndex));
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        PageShowCommon.showForm(formShowParameter.getStatus(), ShowType.Modal, "tcret_ccs_syjminfo", this.getView(), param, this);
    }

    @Override
    public void beforeClosed(BeforeClosedEvent evt) {
        // Closing an unsaved draft removes the temporary summary rows it computed.
        deleteSourceDetail();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Any of these header changes invalidates the computed rows, so their summary rows are
        // deleted before the base handler reacts to the change.
        if ("accountorg".equals(name) || "taxoffice".equals(name) || "collectiondate".equals(name)
                || "org".equals(name) || "isxxwlqy".equals(name) || "sourcetype".equals(name)) {
            deleteSourceDetail();
        }
        super.propertyChanged(e);
    }

    private void deleteSourceDetail() {
        // An id of null or 0 means the draft has not been saved; a saved draft keeps its summary
        // rows.
        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id.equals(0L)) {
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            List<Long> sourcedetailid = entryentity.stream().map(e -> e.getLong("sourcedetailid")).collect(Collectors.toList());
            DeleteServiceHelper.delete("tcret_pbt_ccs_sum_tp", new QFilter[]{new QFilter("id", "in", sourcedetailid)});
        }
    }
}
