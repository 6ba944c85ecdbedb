/*
 * Drives a declaration rule form: a new rule opened with a ruletype parameter gets that type and a
 * generated number, and five base-data pickers get filters or captions before they open. The
 * pickers form a chain, org then yjxm then buildingtype then subbuildingtype, where each lookup is
 * narrowed by the value chosen one step up. propertyChanged empties the next field whenever one
 * step changes. initialize must register the plugin on every picker for beforeF7Select to run.
 */
package kd.taxc.tcret.formplugin.rule;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;

import org.apache.commons.lang3.StringUtils;

public class LvatRulePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    /**
     * This is the entity that yjxm values are loaded from; its prepaymentinfo entry rows list the
     * buildingtype and subbuildingtype pairs the two type pickers may offer.
     */
    private static final String TDZZS_CLEARING_UNIT = "tdm_tdzzs_clearing_unit";
    private static final String PREPAYMENTINFO = "prepaymentinfo";
    private static final String ORG = "org";
    private static final String YJXM = "yjxm";
    private static final String BUILDINGTYPE = "buildingtype";
    private static final String SUBBUILDINGTYPE = "subbuildingtype";
    private static final String INCOMETYPE = "incometype";


    public void initialize() {
        BasedataEdit org = this.getControl(ORG);
        org.addBeforeF7SelectListener(this);
        BasedataEdit yjxm = this.getControl(YJXM);
        yjxm.addBeforeF7SelectListener(this);
        BasedataEdit buildingtype = this.getControl(BUILDINGTYPE);
        buildingtype.addBeforeF7SelectListener(this);
        BasedataEdit subbuildingtype = this.getControl(SUBBUILDINGTYPE);
        subbuildingtype.addBeforeF7SelectListener(this);
        BasedataEdit incometype = this.getControl(INCOMETYPE);
        incometype.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        //设置申报规则类别
        String number = (String) getModel().getValue("number");
        String ruletype = (String) this.getView().getFormShowParameter().getCustomParam("ruletype");
        // Only a record without a number gets these defaults, so reopening a saved rule keeps its
        // own type and number.
        if (StringUtils.isNotEmpty(ruletype) && StringUtils.isEmpty(number)) {
            getModel().setValue("ruletype", ruletype);
            //生成申报规则编号
            String billno = DeclareServiceHelper.generateSBBNo("tcret_lvat_rule");
            getModel().setValue("number", billno);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (YJXM.equals(name)) {
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            // With no org chosen, the filter asks for org id 0, so the picker is still filtered
            // rather than listing every project.
            evt.addCustomQFilter(new QFilter(ORG, QCP.equals, org != null ? org.getLong("id") : 0L));
            // Only projects whose phase number is LVAT-sblx-01 are offered.
            evt.addCustomQFilter(new QFilter("phase.number", QCP.equals, "LVAT-sblx-01"));
        } else if (BUILDINGTYPE.equals(name)) {
            DynamicObject yjxm = (DynamicObject) getModel().getValue(YJXM);
            List<Long> buildingTypeIds = new ArrayList<>();
            if (yjxm != null) {
                DynamicObject object = BusinessDataServiceHelper.loadSingle(yjxm.getPkValue(), TDZZS_CLEARING_UNIT);
                DynamicObjectCollection prepaymentinfo = object.getDynamicObjectCollection(PREPAYMENTINFO);
                // Each entry row yields its building type id; a type used by several rows repeats
                // in the list, which does not change the in filter.
                buildingTypeIds = prepaymentinfo.stream().map(p -> p.getDynamicObject(BUILDINGTYPE).getLong("id")).collect(Collectors.toList());
            }
            // When no yjxm is chosen the id list stays empty, and the in filter is still applied.
            evt.addCustomQFilter(new QFilter("id", QCP.in, buildingTypeIds));
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("房产类型", "LvatRulePlugin_0", "taxc-tcret", new Object[0]));
        } else if (SUBBUILDINGTYPE.equals(name)) {
            DynamicObject buildingtype = (DynamicObject) getModel().getValue(BUILDINGTYPE);
            List<Long> subBuildingTypeIds = new ArrayList<>();
            if (buildingtype != null) {
                DynamicObject yjxm = (DynamicObject) getModel().getValue(YJXM);
                DynamicObject object = BusinessDataServiceHelper.loadSingle(yjxm.getPkValue(), TDZZS_CLEARING_UNIT);
                DynamicObjectCollection prepaymentinfo = object.getDynamicObjectCollection(PREPAYMENTINFO);
                // Keeps only the rows of the selected building type that carry a sub type. For
                // example, with entries (A,x), (A,null) and (B,y) and A selected, only x is kept.
                subBuildingTypeIds = prepaymentinfo.stream().filter(p -> p.getDynamicObject(BUILDINGTYPE).getLong("id") == buildingtype.getLong("id"))
                    .filter(p -> p.getDynamicObject(SUBBUILDINGTYPE) != null)
                    .map(p -> p.getDynamicObject(SUBBUILDINGTYPE).getLong("id")).collect(Collectors.toList());
            }
            evt.addCustomQFilter(new QFilter("id", QCP.in, subBuildingTypeIds));
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("房产类型子目", "LvatRulePlugin_1", "taxc-tcret", new Object[0]));
        } else if (INCOMETYPE.equals(name)) {
            // Income types get only a caption; their list is not filtered here.
            evt.getFormShowParameter().setCaption(ResManager.loadKDString("申报收入类型", "LvatRulePlugin_2", "taxc-tcret", new Object[0]));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Each branch clears only the field directly below the changed one. A new building type
        // drops the sub type, because that sub type was picked from the old type's entry rows.
        if (ORG.equals(name)) {
            getModel().setValue(YJXM, null);
        } else if (YJXM.equals(name)) {
            getModel().setValue(BUILDINGTYPE, null);
        } else if (BUILDINGTYPE.equals(name)) {
            getModel().setValue(SUBBUILDINGTYPE, null);
        }
    }
}
