/*
 * Edit dialog for one pollution detail record of tdm_pollution_air_water, whose id arrives as the
 * pkmainid custom parameter. When it opens, it loads the record into the model: shared fields
 * through HbsUtils and the rest by template type in templatefrom (1 boiler, 2 generating set, 3
 * other exhaust, 4 other dust, 5 vehicle, 6 construction). While the form is used, a boiler's
 * three concentration values choose or clear the relief item, and the relief item lookup hides one
 * code for construction records. OK reloads the record, copies the model back into it, runs the
 * checks, saves, notifies the parent view and closes.
 */
package kd.taxc.tcret.formplugin.taxsource;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcret.common.constant.HbsConstant;
import kd.taxc.tcret.common.utils.HbsUtils;

public class HbsFirstTaxAirTCFormPlugin extends AbstractListPlugin implements BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		this.addClickListeners("btnok");
		// The F7 listener lets beforeF7Select narrow the relief item choices for jmxzdmhxmmc.
		BasedataEdit jmxzdmhxmmc = this.getControl("jmxzdmhxmmc");
		jmxzdmhxmmc.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control) evt.getSource()).getKey();
		if ("btnok".equals(key)) {
			Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
			// 明细分录id
			Object pkmainid = customParams.get("pkmainid");
			// The record is loaded fresh on every OK click, so values rejected by a failed check
			// are never saved; only the save call at the end persists anything.
			DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkmainid,
					"tdm_pollution_air_water");
			HbsUtils.setEntryValue(this.getModel(), entry);
			Object templatefrom = this.getModel().getValue("templatefrom");
            long orgId = entry.getDynamicObject("org").getLong("id");
            DynamicObject jmxzdmhxmmc = (DynamicObject) this.getModel().getValue("jmxzdmhxmmc");
            // Per its message, relief code 16064003 is allowed only when the organization's tax
            // card marks it as an urban-rural sewage or household waste treatment site.
            if (null != jmxzdmhxmmc && "16064003".equals(jmxzdmhxmmc.getString("number"))) {
            	boolean cxwsjzclcsOrshljjzclcs = HbsUtils.isCxwsjzclcsOrshljjzclcs(orgId);
            	if (!cxwsjzclcsOrshljjzclcs) {
            		this.getView().showErrorNotification(ResManager.loadKDString("请确认当前税务组织是否为城乡污水集中处理场所或生活垃圾集中处理场所，请确认税种卡片信息。", "HbsFirstTaxAirTCFormPlugin_0", "taxc-tcret"));
            		return;
            	}
            }
			BigDecimal dwse = (BigDecimal) this.getModel().getValue("dwse");
			// A null unit tax passes; zero or a negative value is rejected, e.g. 0 makes compareTo
			// return 0 and fails.
			if (dwse != null && BigDecimal.ZERO.compareTo(dwse) >= 0) {
				this.getView().showErrorNotification(ResManager.loadKDString("“单位税额”需要大于0。", "HbsFirstTaxAirTCFormPlugin_1", "taxc-tcret"));
				return;
			}
			DynamicObject wrwmc = (DynamicObject) this.getModel().getValue("wrwmc");
			BigDecimal wrwdlz = (BigDecimal) this.getModel().getValue("wrwdlz");
			// For pollutant numbers 405 and 407, a missing pollution equivalent value is rejected
			// as well as a non-positive one.
			if (("405".equals(wrwmc.get("number")) || "407".equals(wrwmc.get("number"))) && (wrwdlz == null || BigDecimal.ZERO.compareTo(wrwdlz) >= 0)) {
				this.getView().showErrorNotification(ResManager.loadKDString("“污染当量值”需要大于0。", "HbsFirstTaxAirTCFormPlugin_2", "taxc-tcret"));
				return;
			}
			// 判断减免性质代码和项目是否符合逻辑 
			DynamicObject dataEntity = this.getModel().getDataEntity();
			// This rule failing shows a tip rather than an error notification, but it also stops
			// the save.
			boolean validate = HbsUtils.checkJmxzdmhxmmc(dataEntity);
			if (!validate) {
				this.getView().showTipNotification(ResManager.loadKDString("当前浓度值不符合本减免政策要求，请检查。", "HbsFirstTaxAirTCFormPlugin_3", "taxc-tcret"));
				return;
			}
			
			// Vehicle factors may be left empty, but if filled they must be positive; each one is
			// written into the record only after its own check passes.
			if (Objects.equals("5", templatefrom)) {// 汽车
				BigDecimal tzl = (BigDecimal) this.getModel().getValue("tzl");
				if (tzl != null && BigDecimal.ZERO.compareTo(tzl) >= 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("“特征量”需要大于0。", "HbsFirstTaxAirTCFormPlugin_4", "taxc-tcret"));
					return;
				}
				entry.set("tzl", tzl);
				
				BigDecimal qcpwxs = (BigDecimal) this.getModel().getValue("qcpwxs");
				if (qcpwxs != null && BigDecimal.ZERO.compareTo(qcpwxs) >= 0) {
					this.getView().showErrorNotification(ResManager.loadKDString("“排污系数”需要大于0。", "HbsFirstTaxAirTCFormPlugin_5", "taxc-tcret"));
					return;
				}
				entry.set("qcpwxs", qcpwxs);
				entry.set("qcwrwdw", this.getModel().getValue("qcwrwdw"));
			}
			// 其他类型无需填写减免性质有关的字段           
			if (Objects.equals("1", templatefrom)) {// 锅炉
				// The model and record use different keys here (fqfspfl→emissions, ydndz→yjndz),
				// mirroring afterCreateNewData; both mappings must change together.
				entry.set("emissions", this.getModel().getValue("fqfspfl"));
				entry.set("scndz", this.getModel().getValue("scndz"));
				entry.set("yjndz", this.getModel().getValue("ydndz"));
				entry.set("zgndz", this.getModel().getValue("zgndz"));
				
				entry.set("execstandard", this.getModel().getValue("execstandard"));
				entry.set("bzndz", this.getModel().getValue("bzndz"));
			} else if (Objects.equals("2", templatefrom)) {// 发电机组
				entry.set("wrwdw", this.getModel().getValue("wrwdw"));
				entry.set("jsjcdw", this.getModel().getValue("jsjcdw"));
				entry.set("jsjc", this.getModel().getValue("jsjc"));
				entry.set("syxs", this.getModel().getValue("syxs"));
				entry.set("cwxs", this.getModel().getValue("cwxs"));
				entry.set("pwxs", this.getModel().getValue("pwxs"));
				entry.set("hsz", this.getModel().getValue("hsz"));
				
				entry.set("execstandard", this.getModel().getValue("execstandard"));
				entry.set("bzndz", this.getModel().getValue("bzndz"));
			} else if (Objects.equals("3", templatefrom)) {// 其他废气
				entry.set("execstandard", this.getModel().getValue("execstandard"));
				entry.set("bzndz", this.getModel().getValue("bzndz"));
			} else if (Objects.equals("4", templatefrom)) {// 其他粉尘
				BigDecimal sdcbbs = (BigDecimal) this.getModel().getValue("sdcbbs");
				// The pollutant is read from the record after setEntryValue; for number 101212302
				// (colour, per the message) the exceedance multiple must be present and positive.
				if ("101212302".equals(entry.getDynamicObject("wrwmc").getString("number")) && (sdcbbs == null || sdcbbs.compareTo(BigDecimal.ZERO) <= 0)) {
					this.getView().showErrorNotification(ResManager.loadKDString("污染物名称为“色度 时，”“色度超标倍数”需要大于0。", "HbsFirstTaxAirTCFormPlugin_6", "taxc-tcret"));
					return;
				}
				entry.set("emissions", this.getModel().getValue("fqfspfl"));
				entry.set("sdcbbs", sdcbbs);
				entry.set("execstandard", this.getModel().getValue("execstandard"));
				entry.set("bzndz", this.getModel().getValue("bzndz"));
			} else if (Objects.equals("6", templatefrom)) {// 建筑施工
				entry.set("constructionarea", this.getModel().getValue("constructionarea"));
				entry.set("dustgenerationcoefficie", this.getModel().getValue("dustgenerationcoefficie"));
				entry.set("reductioncoefficient", this.getModel().getValue("reductioncoefficient"));
				entry.set("characteristiccoefficien", this.getModel().getValue("characteristiccoefficien"));
			}
			// After saving, the parent view gets a form action so it can refresh, and then the
			// dialog closes.
			SaveServiceHelper.save(new DynamicObject[] { entry });
			this.getView().sendFormAction(this.getView().getParentView());
			this.getView().close();
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String key = e.getProperty().getName();
		// 只有锅炉页签可动态变更减免性质和项目
		if (!Objects.equals("1", this.getModel().getValue("templatefrom"))) {
			return;
		}
		if ("zgndz".equals(key) || "bzndz".equals(key) || "ydndz".equals(key)) {
			BigDecimal zgndz = (BigDecimal)this.getModel().getValue("zgndz");
			BigDecimal bzndz = (BigDecimal)this.getModel().getValue("bzndz");
			BigDecimal ydndz = (BigDecimal)this.getModel().getValue("ydndz");
			DynamicObject jmxzdmhxmmc = (DynamicObject) this.getModel().getValue("jmxzdmhxmmc");
			// If any of the three concentrations is missing or ≤ 0, only relief items 16064006 and
			// 16064007 are cleared, and other relief items stay; e.g. zgndz = 0 clears 16064006.
			if (null == zgndz || null == bzndz || null == ydndz 
					|| BigDecimal.ZERO.compareTo(zgndz) >= 0 || BigDecimal.ZERO.compareTo(bzndz) >= 0 || BigDecimal.ZERO.compareTo(ydndz) >= 0) {
				// 为空或有值不大于0，减免项目若是6和7，则置空
				if (null != jmxzdmhxmmc && (Objects.equals(jmxzdmhxmmc.getString("number"), "16064006") || Objects.equals(jmxzdmhxmmc.getString("number"), "16064007"))) {
					this.getModel().setValue("jmxzdmhxmmc", null);
				}
				return;
			}
			// 浓度值为大于0的值时，默认带入减免项目
			if (HbsUtils.isJmzcdm_16064006(zgndz, bzndz, ydndz)) {
				this.getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064006);
			} else if (HbsUtils.isJmzcdm_16064007(zgndz, bzndz, ydndz)) {
				this.getModel().setValue("jmxzdmhxmmc", HbsConstant.JMZCDM_ID_16064007);
			} else if (null != jmxzdmhxmmc && (Objects.equals(jmxzdmhxmmc.getString("number"), "16064006") || Objects.equals(jmxzdmhxmmc.getString("number"), "16064007"))) {
				this.getModel().setValue("jmxzdmhxmmc", null);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// 明细分录id
		Object pkmainid = customParams.get("pkmainid");
		// Any failure while loading or copying is swallowed, leaving whatever values were already
		// set.
		try {
			DynamicObject entry = BusinessDataServiceHelper.loadSingle(pkmainid, "tdm_pollution_air_water");
			HbsUtils.setModleValue(this.getModel(), entry);
			if (Objects.equals("1", entry.get("templatefrom"))) {
				this.getModel().setValue("fqfspfl", entry.get("emissions"));
				this.getModel().setValue("scndz", entry.get("scndz"));
				this.getModel().setValue("ydndz", entry.get("yjndz"));
				this.getModel().setValue("zgndz", entry.get("zgndz"));
			} else if (Objects.equals("2", entry.get("templatefrom"))) {
				this.getModel().setValue("wrwdw", entry.get("wrwdw"));
				this.getModel().setValue("jsjcdw", entry.get("jsjcdw"));
				this.getModel().setValue("jsjc", entry.get("jsjc"));
				this.getModel().setValue("syxs", entry.get("syxs"));
				this.getModel().setValue("cwxs", entry.get("cwxs"));
				this.getModel().setValue("pwxs", entry.get("pwxs"));
				this.getModel().setValue("hsz", entry.get("hsz"));
			} else if (Objects.equals("4", entry.get("templatefrom"))) {
				this.getModel().setValue("fqfspfl", entry.get("emissions"));
				this.getModel().setValue("sdcbbs", entry.get("sdcbbs"));
			} else if (Objects.equals("6", entry.get("templatefrom"))) {
				this.getModel().setValue("constructionarea", entry.get("constructionarea"));
				this.getModel().setValue("dustgenerationcoefficie", entry.get("dustgenerationcoefficie"));
				this.getModel().setValue("reductioncoefficient", entry.get("reductioncoefficient"));
				this.getModel().setValue("characteristiccoefficien", entry.get("characteristiccoefficien"));
			}
			// Vehicle records get their factors and wrwnamexm from wrwname; every other template,
			// including 3, gets the standard and its concentration value.
			if (Objects.equals("5", entry.get("templatefrom"))) {
				this.getModel().setValue("tzl", entry.get("tzl"));
				this.getModel().setValue("qcwrwdw", entry.get("qcwrwdw"));
				this.getModel().setValue("qcpwxs", entry.get("qcpwxs"));
				this. getModel().setValue("wrwnamexm", entry.get("wrwname"));
			} else {
				this.getModel().setValue("execstandard", entry.get("execstandard"));
				this.getModel().setValue("bzndz", entry.get("bzndz"));
			}
		} catch (Exception ex) {
		}
	}
	
	@Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        Object templatefrom = this.getModel().getValue("templatefrom");
        Object org = this.getModel().getValue("org");
        
        // The filter hides relief code 16064003 from the lookup list.
        QFilter numberFliter = new QFilter("number", "!=", "16064003");
        if ("jmxzdmhxmmc".equals(name)) {// 施工单位防治扬尘的项目，只显示除了城乡污水集中处理场所或生活垃圾集中处理场所相关减免项目
        	// For construction records the code is hidden when no organization is chosen or the
        	// organization lacks both site flags; otherwise the list is unfiltered.
        	if (Objects.equals("6", templatefrom)) {
        		if (Objects.isNull(org)) {
            		evt.setCustomQFilters(Collections.singletonList(numberFliter));
            	} else if (isNotCxwsjzclcsOrshljjzclcs(((DynamicObject) org).getLong("id"))) {
            		evt.setCustomQFilters(Collections.singletonList(numberFliter));
            	}
        	}
        }
	}
	
	/**
	 * Returns false only when the query succeeds, the first tax main record has hjbhsentity rows,
	 * and the first of those rows has either site flag set; a failed query or any empty data gives
	 * true.
	 */
	private static boolean isNotCxwsjzclcsOrshljjzclcs(Long orgId) {
		TaxResult<List<DynamicObject>> taxResult = TaxcMainDataServiceHelper.queryTaxcMainHjbhsByOrgId(Collections.singletonList(orgId));
		if (!taxResult.isSuccess() || CollectionUtils.isEmpty(taxResult.getData())) {
			return true;
		} else {
			DynamicObject taxMain = taxResult.getData().get(0);
			if (CollectionUtils.isEmpty(taxMain.getDynamicObjectCollection("hjbhsentity"))) {
				return true;
			} else {
				DynamicObject hjbhsentity = taxMain.getDynamicObjectCollection("hjbhsentity").get(0);
				if (hjbhsentity.getBoolean("hjbhs_cxwsjzclcs") || hjbhsentity.getBoolean("hjbhs_shljjzclcs")) {
					return false;
				} else {
					return true;
				}
			}
		}
	}
}
