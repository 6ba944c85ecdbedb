/*
 * Propagates enable and disable from rule tree entries to the rule records behind them. The
 * operation's entities are grouped by their group id. RuleTypeEnum maps each group to a form id,
 * and records with the same ids are loaded from that form. The enable value is copied onto them
 * and they are saved group by group.
 */
package kd.taxc.tcret.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcret.common.enums.RuleTypeEnum;

/**
 * 征收子目树形集合单据的启用和禁用
 */
public class RuleCollectTreeOp extends AbstractOperationServicePlugIn {

    public static final String DISABLE = "disable";
    public static final String ENABLE = "enable";

    /**
     * The operation loads only the fields declared here, and endOperationTransaction reads "group"
     * to sort the entities into groups.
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

        if(DISABLE.equals(operationKey) || ENABLE.equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            // 按分组对规则进行归类
            Map<String, List<DynamicObject>> groupIdToRuleMap = Stream.of(dataEntities)
                    .collect(Collectors.groupingBy(d -> d.getDynamicObject("group").getString("id")));
            // A group whose form id from RuleTypeEnum is empty is skipped, and its rules are left
            // untouched.
            for(Map.Entry<String, List<DynamicObject>> entry : groupIdToRuleMap.entrySet()) {
                // 根据分组取单据类型
                String formId = RuleTypeEnum.getStrategyByGroupId(entry.getKey()).getFormId();
                if (EmptyCheckUtils.isNotEmpty(formId)) {
                    // 构造 .id 的入参
                    List<Long> ruleIds = entry.getValue().stream().map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
                    // The tree entries' own ids are used as keys into the mapped form, so each
                    // rule record there shares its primary key with its tree entry.
                    DynamicObject[] ruleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType(formId));
                    // 修改规则的enable
                    List<DynamicObject> updateList = new ArrayList<>(10);
                    for (DynamicObject rule : ruleArray) {
                        // Every rule in every group gets the enable value of the operation's first
                        // entity, not of its own tree entry.
                        rule.set("enable", e.getDataEntities()[0].getString("enable"));
                        updateList.add(rule);
                    }
                    SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                }
            }
        }
    }
}
