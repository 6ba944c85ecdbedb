/*
 * Keeps tcret_all_rule_config in step with individual rule forms. On enable or disable, records
 * with the same ids are loaded from the config entity, given the first entity's enable value and
 * saved. On save, each rule's non-entry fields are copied into a new config object, which also
 * gets the group id mapped from the rule's form name. Resource-tax rules additionally get their
 * tax item fields. The config object is updated if a config record with the rule's primary key
 * exists, and saved as new otherwise.
 */
package kd.taxc.tcret.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;

/**
 * 同步规则数据到 tcret_all_rule_config
 */
public class RuleDataSynOp extends AbstractOperationServicePlugIn {

    public static final String TCRET_ALL_RULE_CONFIG ="tcret_all_rule_config";

    /**
     * Declares the fields that the operation must load for the entities passed to
     * endOperationTransaction.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("org");
        e.getFieldKeys().add("ruletype");
        e.getFieldKeys().add("group");
        e.getFieldKeys().add("rulepurpose");
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();

        if("disable".equals(operationKey) || "enable".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // Config records are looked up under the rules' own ids, so both entities share
            // primary keys.
            List<Long> ruleIds = Stream.of(dataEntities).map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
            // 构造 .id 的入参
            DynamicObject[] ruleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(TCRET_ALL_RULE_CONFIG));
            // 修改规则的enable
            List<DynamicObject> updateList = new ArrayList<>(10);
            for (DynamicObject rule : ruleArray) {
                // All loaded config records take the enable value of the operation's first entity.
                rule.set("enable", e.getDataEntities()[0].getString("enable"));
                updateList.add(rule);
            }
            SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
        }
        if("save".equals(operationKey)){
            // Every entity of the operation is synced on save.
            for (DynamicObject dataEntity : e.getDataEntities()) {
                Object pkValue = dataEntity.getPkValue();
                String formId = dataEntity.getDataEntityType().getName();
                // The group comes from RuleTypeEnum keyed by the rule's form name, not from any
                // field on the rule.
                Long groupId = RuleTypeEnum.getGroupId(formId);
                // 赋值征收子目规则表
                DynamicObject newRuleConfig = BusinessDataServiceHelper.newDynamicObject(TCRET_ALL_RULE_CONFIG);

                BeanCopyUtils.copyDynamicObjectWithoutEntity(dataEntity, newRuleConfig);

                // Only the resource-tax rule form carries a tax item. Its id, the fixed item type
                // "tpo_zys_taxitem_entry" and "xtys" set to "0" are written in addition to the
                // copied fields.
                if(RuleTypeEnum.ZYS.getFormId().equals(formId)) {
                    newRuleConfig.set("taxitem", dataEntity.getDynamicObject("taxitem").getLong("id"));
                    newRuleConfig.set("taxitemtype", "tpo_zys_taxitem_entry");
                    newRuleConfig.set("xtys", "0");
                }
                newRuleConfig.set("group", groupId);
                // 已存在则更新，否则新增
                if(QueryServiceHelper.exists(TCRET_ALL_RULE_CONFIG, pkValue)) {
                    SaveServiceHelper.update(new DynamicObject[]{newRuleConfig});
                } else {
                    SaveServiceHelper.save(new DynamicObject[]{newRuleConfig});
                }
            }
        }
    }
}
