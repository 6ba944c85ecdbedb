/*
 * Backs the resource-tax source registration form. When a new record is created or the org
 * changes, it checks through the tax main data service that the org has the "zys" tax category
 * card enabled, clearing the org if not, and otherwise fills in the org's default tax office. The
 * tax item picker is limited to items that fit the validity dates and the tax office's address,
 * minus items already on entry rows. Editing the tax office or either date while the first entry
 * row has a tax item opens a confirm. Yes clears the entries; No restores the old value kept in
 * the page cache. The page-cache "cancelFlag" marks such write-backs so that propertyChanged does
 * not ask again.
 */
package kd.taxc.tcret.formplugin.zys.taxsource;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.license.plugin.common.AbstractLicenseCheckBasePlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcret.business.zys.ZysService;

import org.apache.commons.collections.CollectionUtils;

/**
 * 资源税-税源登记 表单插件
 */
public class ZysRegisterFormPlugin extends AbstractLicenseCheckBasePlugin implements BeforeF7SelectListener {


    /**
     * Runs once the new record's data exists, so an org prefilled as a default is checked here.
     * When checkOrg fails, no tax office is filled.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        DynamicObject org =  (DynamicObject)getModel().getValue("org");
        if(org != null){
            long orgId = org.getLong("id");
            // 校验当前纳税组织是否已启用资源税税种卡片
            if(!checkOrg(orgId)){
                return;
            }
            // 带出默认税务机关
            setTaxoffice(orgId);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering here is what routes tax item F7 opening through beforeF7Select below.
        BasedataEdit taxitem = this.getControl("taxitem");
        taxitem.addBeforeF7SelectListener(this);
    }

    /**
     * 过滤条件
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty()
                .getName();
        if ("taxitem".equals(name)) {
            Date startdate = this.getModel().getDataEntity().getDate("startdate");
            Date enddate = this.getModel().getDataEntity().getDate("enddate");
            DynamicObject taxoffice = (DynamicObject) this.getModel().getValue("taxoffice");
            // End date may be empty and is passed on as null, but start date and tax office are
            // both needed to find fitting items. The added filter only matches id 0, so the picker
            // opens with that restriction instead of the full list.
            if(startdate == null || taxoffice == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择“基础信息”。", "ZysRegisterFormPlugin_5", "taxc-tcret", new Object[0]));
                beforeF7SelectEvent.getCustomQFilters().add(new QFilter("id","in",0L));
                return;
            }
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCaption(ResManager.loadKDString("税目", "ZysRegisterFormPlugin_0", "taxc-tcret", new Object[0]));
            //获取模型明细数据
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // Collects the tax items already chosen on entry rows whose primary key value is not
            // null, so the same item cannot be picked twice.
            List<Long> taxitemIds = entryentity.stream().filter(o -> (o.getPkValue() != null) && (null != o.get("taxitem"))).map(v -> v.getLong("taxitem.id")).collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(taxitemIds)){
                QFilter notInFilter = new QFilter("id", "not in", taxitemIds);
                beforeF7SelectEvent.getCustomQFilters().add(notInFilter);
            }
            // The fit check uses the tax office's "taxorganaddress" value together with the two
            // dates.
            List<Long> ids = ZysService.findFitTaxitemIds(startdate, enddate, taxoffice.getLong("taxorganaddress"));
            QFilter inFilter = new QFilter("id", "in", ids);
            beforeF7SelectEvent.getCustomQFilters().add(inFilter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        // An event with no change set has no old value to keep, so nothing is checked or asked.
        if (changeData == null || changeData.length == 0) {
            return;
        }
        if("org".equals(name)){
            DynamicObject orgObj =  (DynamicObject)getModel().getValue("org");
            if(orgObj != null){
                long orgId = orgObj.getLong("id");
                // 校验当前纳税组织是否已启用资源税税种卡片
                if(!checkOrg(orgId)){
                    return;
                }
                // 带出默认税务机关
                setTaxoffice(orgId);
            }
        }
        if("taxoffice".equals(name)||"startdate".equals(name)||"enddate".equals(name)){
            Date startdate = this.getModel().getDataEntity().getDate("startdate");
            Date enddate = this.getModel().getDataEntity().getDate("enddate");
            // The order check only runs when both dates are filled; a single date never triggers
            // it.
            if(startdate!=null && enddate!=null) {
                // Only the field just edited is cleared, so the edit that broke the order is the
                // one undone. The clearing is marked like a cancel's write-back, so the handler it
                // fires again asks nothing; this one asks once and keeps the value before the edit.
                if(enddate.before(startdate)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("税源有效期起必须在税源有效期止之前。", "ZysRegisterFormPlugin_4", "taxc-tcret", new Object[0]));
                    this.getPageCache().put("cancelFlag", "true");
                    this.getModel().setValue(name, (Object) null);
                    this.getPageCache().put("cancelFlag", "false");
                }
            }
            DynamicObjectCollection entryentity =this.getModel().getEntryEntity("entryentity");

            // 分录为空时无需确认
            if (!CollectionUtils.isNotEmpty(entryentity)) {
                return;
            }
            // 首行税目为空时无需确认
            Object taxitem = this.getModel().getValue("taxitem",0);
            if (taxitem == null) {
                return;
            }
            Object cancelFlag = this.getPageCache().get("cancelFlag");
            
            // 取消后回写旧值触发的变更不再确认
            if("true".equals(cancelFlag)){
                return;
            }
            // The confirm answer arrives later in confirmCallBack, so the value before the edit is
            // parked in the page cache: a tax office as its id string, a date formatted by
            // DateUtils. An empty string stands for a null old value. Both dates share the
            // "datevalue" key, so only the latest date edit's old value is held.
            if("taxoffice".equals(name)){
                DynamicObject oldvalue = (DynamicObject) changeData[0].getOldValue();
                this.getPageCache().put("taxofficevalue",oldvalue!=null ? oldvalue.getString("id") : "");
            }else{
                Date oldvalue = (Date) changeData[0].getOldValue();
                this.getPageCache().put("datevalue",oldvalue!=null? DateUtils.format(oldvalue) : "");
            }
                // The field name serves as the callback id, and confirmCallBack branches on it.
                ConfirmCallBackListener confirmCallBacks=new ConfirmCallBackListener(name, this);
                Map<Integer,String> btnNameMaps=new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "ZysRegisterFormPlugin_1", "taxc-tcret", new Object[0]));
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("取消", "ZysRegisterFormPlugin_2", "taxc-tcret", new Object[0]));
                String msg =ResManager.loadKDString("切换“税务机关”或“税源有效期起止”将清空“征收子目和税率配置”信息，请确认。", "ZysRegisterFormPlugin_3", "taxc-tcret", new Object[0]);
                this.getView().showConfirm(msg, "",
                        MessageBoxOptions.YesNo, ConfirmTypes.Save,confirmCallBacks,btnNameMaps);


        }

    }

    /**
     * 校验当前纳税组织是否已启用资源税税种卡片，校验通过返回 true，否则返回 false
     */
    private boolean checkOrg(Long orgId) {
        // The service is asked about this single org. A failed call or empty data returns false,
        // with no message and the org left as it is. A missing org entry, a missing "zys" key or a
        // false "zys" value all show the error and clear the org. Only a true "zys" returns true.
        TaxResult<Map<Long, Map<String, Boolean>>> taxResult = TaxcMainDataServiceHelper.isTaxcMainCategoryEnableByOrgIds(Collections.singletonList(orgId));
        if (taxResult.isSuccess() && EmptyCheckUtils.isNotEmpty(taxResult.getData())) {
            Map<Long, Map<String, Boolean>> map = taxResult.getData();
            if(map.get(orgId) != null && map.get(orgId).containsKey("zys")) {
                boolean zysEnable = map.get(orgId).get("zys");
                if (!zysEnable) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织尚未启用资源税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中启用税种卡片。", "ZysRegisterFormPlugin_6", "taxc-tcret", new Object[0]));
                    this.getModel().setValue("org", null);
                    return false;
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织尚未启用资源税税种卡片，请前往“基础设置>税务组织管理>纳税主体信息”中启用税种卡片。", "ZysRegisterFormPlugin_6", "taxc-tcret", new Object[0]));
                this.getModel().setValue("org", null);
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 根据纳税组织带出默认的税务机关
     */
    private void setTaxoffice(Long orgId) {
        // If the lookup fails or finds no tax main record, the current tax office is left
        // unchanged. Setting it goes through the taxoffice branch of propertyChanged, so a filled
        // first row can bring up the clear-entries confirm.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        if(result.isSuccess() && result.getData() != null){
            DynamicObject taxMain = result.getData();

            this.getModel().setValue("taxoffice",taxMain.get("taxoffice"));
        }
    }




    /**
     * Yes deletes every row of entryentity. Any other result restores the cached old value,
     * wrapped in cancelFlag so that propertyChanged neither caches again nor asks again.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String key= messageBoxClosedEvent.getCallBackId();
        if("taxoffice".equals(key)) {
            if (messageBoxClosedEvent.getResult()
                    .equals(MessageBoxResult.Yes)) {
                //删除分录数据
                this.getModel().deleteEntryData("entryentity");
            }else{
                this.getPageCache().put("cancelFlag", "true");
                // The tax office is set back from its cached id string.
                this.getModel().setValue(key,this.getPageCache().get("taxofficevalue"));
                this.getPageCache().put("cancelFlag", "false");
            }
        }else if("startdate".equals(key)||"enddate".equals(key)) {
            if (messageBoxClosedEvent.getResult()
                    .equals(MessageBoxResult.Yes)) {
                //删除分录数据
                this.getModel().deleteEntryData("entryentity");
            }else{
                this.getPageCache().put("cancelFlag", "true");
                // The cached date string is parsed back into a Date before being set on the field
                // that was edited.
                this.getModel().setValue(key,DateUtils.stringToDate2(this.getPageCache().get("datevalue")));
                this.getPageCache().put("cancelFlag", "false");
            }
        }
    }
}
