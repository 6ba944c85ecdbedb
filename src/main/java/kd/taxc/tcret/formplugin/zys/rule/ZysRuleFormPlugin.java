/*
 * Drives a tax rule form: it narrows the list lookups the user opens, fills defaults on a new
 * record, shows condition panels by the chosen levy value and blocks saving a rule with no entry
 * rows. Lookups and saves depend on form state set earlier: every lookup needs an org, the tax
 * item lookup reads the chosen tax source, and the save check reads levy. Picking a tax source or
 * tax item resets the fields after it and empties all five entry grids, so rows never outlive the
 * selection they were entered for.
 */
package kd.taxc.tcret.formplugin.zys.rule;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class ZysRuleFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String TAXSOURCE = "taxsource";

    private static final String TAXITEM = "taxitem";

    private static final String TAXSUBITEM = "taxsubitem";

    private static final String LEVY = "levy";

    private static final String SYSSYH = "syssyh";

    private static final String TAXDEDUCTION = "taxdeduction";

    private static final String ENTRYENTITY = "entryentity";

    private static final String ENTRYENTITY1 = "entryentity1";

    private static final String ENTRYENTITY2 = "entryentity2";

    private static final String ENTRYENTITY3 = "entryentity3";

    private static final String ENTRYENTITY4 = "entryentity4";

    private static final String AMOUNTFIELD = "amountfield";

    private static final String AMOUNTFIELD1= "amountfield1";

    private static final String AMOUNTFIELD2= "amountfield2";

    private static final String AMOUNTFIELD3= "amountfield3";

    private static final String AMOUNTFIELD4= "amountfield4";

    /**
     * Grids checked on save when levy is "cjjz"; one non-empty grid among them is enough, and
     * entryentity3 is not part of this set.
     */
    private final List<String> CJJZ_ENTRYENTITY = Lists.newArrayList(ENTRYENTITY,ENTRYENTITY1,ENTRYENTITY2,ENTRYENTITY4);

    /**
     * Grids checked on save when levy is "cljz".
     */
    private final List<String> CLJZ_ENTRYENTITY = Lists.newArrayList(ENTRYENTITY,ENTRYENTITY3);
    @Override
    public  void registerListener(EventObject e) {
        BasedataEdit taxsource = this.getControl(TAXSOURCE);
        taxsource.addBeforeF7SelectListener(this);
        BasedataEdit taxitem = this.getControl(TAXITEM);
        taxitem.addBeforeF7SelectListener(this);
        BasedataEdit taxdeduction = this.getControl(TAXDEDUCTION);
        taxdeduction.addBeforeF7SelectListener(this);
        BasedataEdit amountfield = this.getControl(AMOUNTFIELD);
        amountfield.addBeforeF7SelectListener(this);
        BasedataEdit amountfield1 = this.getControl(AMOUNTFIELD1);
        amountfield1.addBeforeF7SelectListener(this);
        BasedataEdit amountfield2 = this.getControl(AMOUNTFIELD2);
        amountfield2.addBeforeF7SelectListener(this);
        BasedataEdit amountfield3 = this.getControl(AMOUNTFIELD3);
        amountfield3.addBeforeF7SelectListener(this);
        BasedataEdit amountfield4 = this.getControl(AMOUNTFIELD4);
        amountfield4.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The caller's custom parameters may supply ruletype and orgid for a newly created record.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object ruletype = customParams.get("ruletype");
        // The passed ruletype is written; "private" when the caller passes none.
        this.getModel().setValue("ruletype", null == ruletype ? "private" : ruletype);
        Object createorg = customParams.get("orgid");
        if(null != createorg){
            this.getModel().setValue("org",createorg);
            // orgid is removed once written, so later reads of these parameters no longer see it.
            customParams.remove("orgid");
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Panels are set from the bound levy value, so a record opened with levy already filled
        // shows the matching panels.
        setAdvconap();
    }

    /**
     * 按征收方式显示对应的高级条件面板
     */
    private void setAdvconap(){
        // Any other levy value, such as the empty string written after a tax source change, leaves
        // panel visibility as it was.
        String levy = (String) this.getModel().getValue(LEVY);
        if("cjjz".equals(levy)){
            this.getView().setVisible(Boolean.TRUE,"advconap","advconap1","advconap2","advconap4");
            this.getView().setVisible(Boolean.FALSE,"advconap3");
        }else if("cljz".equals(levy)){
            this.getView().setVisible(Boolean.TRUE,"advconap","advconap3");
            this.getView().setVisible(Boolean.FALSE,"advconap1","advconap2","advconap4");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        // The org check runs before any property-specific filter, so with no org every registered
        // lookup is cancelled.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "ZysRuleFormPlugin_0", "taxc-tcret", new Object[0]));
            evt.setCancel(true);
            return;
        }
        if (TAXSOURCE.equals(evt.getProperty().getName())) {
            long orgid = org.getLong("id");
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            // Only tax sources of the chosen org with enable equal to "1" are listed.
            QFilter qFilter = new QFilter("org", "=", orgid).and(new QFilter("enable","=","1"));
            formShowParameter.getListFilterParameter().setFilter(qFilter);
        }else if (TAXITEM.equals(evt.getProperty().getName())){
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue(TAXSOURCE);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            if (taxsource != null){
                DynamicObjectCollection collection = taxsource.getDynamicObjectCollection(ENTRYENTITY);
                // Tax items are limited to the ids in the chosen tax source's entryentity rows,
                // read through each row's taxitem reference.
                List<Long> taxitemIds = collection.stream().map(entry -> entry.getLong("taxitem.id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("id","in",taxitemIds);
                formShowParameter.getListFilterParameter().setFilter(qFilter);
            }else {
                // With no tax source chosen, the list is restricted to id 0 instead of being left
                // unfiltered.
                QFilter qFilter = new QFilter("id","=",0l);
                formShowParameter.getListFilterParameter().setFilter(qFilter);
            }
        }else if (TAXDEDUCTION.equals(evt.getProperty().getName())){
            // The date is taken when the lookup opens. For example, a deduction with startdate
            // last month and an empty enddate passes both conditions below.
            Date date = new Date();
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            //厘定1：下限小于等于当前日期
            QFilter skssqqFilter = new QFilter("startdate","<=",date);
            //厘定2：上限大于等于当前日期或者上限未维护，即上+下+空
            QFilter skssqzFilter = new QFilter("enddate",">=",date).or(new QFilter("enddate","=",null));
            formShowParameter.getListFilterParameter().setFilter(skssqqFilter.and(skssqzFilter));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args){
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the save operation is checked. When levy is neither "cjjz" nor "cljz", isNull stays
        // false and the save goes ahead.
        if("save".equals(operateKey)){
            String levy = (String) this.getModel().getValue(LEVY);
            boolean isNull = false;
            if("cjjz".equals(levy)){
                isNull = entityIsNull(CJJZ_ENTRYENTITY);
            }else if("cljz".equals(levy)){
                isNull = entityIsNull(CLJZ_ENTRYENTITY);
            }
            if(isNull){
                this.getView().showErrorNotification(ResManager.loadKDString("请至少录入一条取数规则。", "ZysRuleFormPlugin_1", "taxc-tcret", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Returns false at the first grid that has rows and true only when every listed grid is empty;
     * an empty list of keys also gives true.
     */
    public boolean entityIsNull(List<String> list){
        for(String field : list){
            DynamicObjectCollection collection = this.getModel().getEntryEntity(field);
            if(EmptyCheckUtils.isNotEmpty(collection)){
                return false;
            }
        }
        return true;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData changeData = args.getChangeSet()[0];
        // A new tax source makes the chosen item, subitem and levy stale, so all three are reset
        // and every grid is emptied.
        if(TAXSOURCE.equals(name)){
            DynamicObject taxsource = (DynamicObject) this.getModel().getValue(TAXSOURCE);
            this.getModel().setValue(TAXITEM,null);
            this.getModel().setValue(TAXSUBITEM,"");
            this.getModel().setValue(LEVY,"");
            doClearEntry();
        }else if(TAXITEM.equals(name)){
            // subitem and levy are copied from the chosen tax item record; clearing the item
            // blanks both. Either way the grids are emptied.
            DynamicObject taxitem = (DynamicObject) this.getModel().getValue(TAXITEM);
            if(taxitem != null){
                this.getModel().setValue(TAXSUBITEM,taxitem.getString(TAXSUBITEM));
                this.getModel().setValue(LEVY,taxitem.getString(LEVY));
            }else {
                this.getModel().setValue(TAXSUBITEM,"");
                this.getModel().setValue(LEVY,"");
            }
            doClearEntry();
        }else if(SYSSYH.equals(name)){
            Boolean syssyh = (Boolean) this.getModel().getValue(SYSSYH);
            // Unticking syssyh clears the chosen tax deduction.
            if(!syssyh){
                this.getModel().setValue(TAXDEDUCTION,null);
            }
        }else if(LEVY.equals(name)){
            // Each levy change re-runs the panel visibility check, including changes written by
            // the two branches above.
            setAdvconap();
        }
    }

    /**
     * All five grids are emptied whatever the current levy, so rows in grids hidden for that levy
     * are removed too.
     */
    private void doClearEntry() {
        this.getModel().deleteEntryData(ENTRYENTITY);
        this.getModel().deleteEntryData(ENTRYENTITY1);
        this.getModel().deleteEntryData(ENTRYENTITY2);
        this.getModel().deleteEntryData(ENTRYENTITY3);
        this.getModel().deleteEntryData(ENTRYENTITY4);
    }
}
