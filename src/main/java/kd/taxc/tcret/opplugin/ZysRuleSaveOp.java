/*
 * Validates resource-tax rule saves. For each entity, an org that is set but fails the tax main
 * check gets an error, and the rate check is skipped. Otherwise each of the five fetch-config
 * entries in entryMap is scanned. A row whose data type is "jsflqs" or "cysldsqs" needs a VAT rate
 * above zero, and each row that breaks this becomes a fatal error. The error names the entry's
 * label and the 1-based row.
 */
package kd.taxc.tcret.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class ZysRuleSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Maps entry property names to the labels used in error messages. Field names inside each
     * entry are derived from the key. The map is a HashMap, so the order in which entries are
     * reported is not fixed.
     */
    private Map<String, String> entryMap = new HashMap<String, String>() {{
        put("entryentity", ResManager.loadKDString("销售数量取数配置", "ZysRuleSaveOp_0", "taxc-tcret", new Object[0]));
        put("entryentity1", ResManager.loadKDString("销售额取数配置", "ZysRuleSaveOp_1", "taxc-tcret", new Object[0]));
        put("entryentity2", ResManager.loadKDString("准予扣除的运杂费取数配置", "ZysRuleSaveOp_2", "taxc-tcret", new Object[0]));
        put("entryentity3", ResManager.loadKDString("准予扣减的外购应税产品购进数量取数配置", "ZysRuleSaveOp_3", "taxc-tcret", new Object[0]));
        put("entryentity4", ResManager.loadKDString("准予扣减的外购应税产品购进金额取数配置", "ZysRuleSaveOp_4", "taxc-tcret", new Object[0]));
    }};

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject rule = dataEntity.getDataEntity();
                    DynamicObject org = rule.getDynamicObject("org");
                    // When no org is set, the org check is skipped and the entity goes straight to
                    // the rate check.
                    if(org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id")).isSuccess()) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "ZysRuleSaveOp_6", "taxc-tcret", new Object[0]));
                        // A failing org skips this entity's rate check; the rest of the batch is
                        // still validated.
                        continue;
                    }
                    validate(dataEntity, rule);
                }
            }

            // Each message from checkVatrate becomes its own fatal error on the entity.
            private void validate(ExtendedDataEntity dataEntity, DynamicObject rule) {
                List<Map<String, Object>> errorList = checkVatrate(rule);
                for (Map<String, Object> map : errorList) {
                    String msg = (String)map.get("msg");
                    addFatalErrorMessage(dataEntity, msg);
                }
            }
        });
    }

    // 校验各取数配置分录中指定取数类型的增值税税率需大于0
    private List<Map<String, Object>> checkVatrate(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        String entitySuffix = "";
        for (Map.Entry<String, String> entry : entryMap.entrySet()) {
            String entryName = entry.getKey();
            // The suffix is whatever follows "entryentity". "entryentity" gives "" and
            // "entryentity3" gives "3", so fields like "datatype3" and "vatrate3" are read from
            // that entry.
            entitySuffix = entryName.replace("entryentity", "");
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(entryName);
            for (int i = 0; i < entryentity.size(); i++) {
                DynamicObject entryRow = entryentity.get(i);
                String dataType = entryRow.getString("datatype" + entitySuffix);
                // A compareTo result of zero or more means the rate is at most zero. A rate of 0
                // is reported and 0.13 passes. Rows with any other data type are not checked.
                if (("jsflqs".equals(dataType) ||"cysldsqs".equals(dataType))
                        && BigDecimal.ZERO.compareTo(entryRow.getBigDecimal("vatrate" + entitySuffix)) >= 0) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("type", "error");
                    map.put("rule", entry.getValue());
                    // A failing rate at index 2 of entryentity1 yields the sales amount label
                    // followed by row 3.
                    map.put("msg", String.format(ResManager.loadKDString("%s第%d行增值税税率需大于0。", "ZysRuleSaveOp_5", "taxc-tcret", new Object[0]), entry.getValue(), i + 1));
                    msgList.add(map);
                }
            }
        }
        return msgList;
    }
}
