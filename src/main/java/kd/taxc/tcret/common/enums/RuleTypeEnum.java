/*
 * Maps a rule type to a form id and a numeric group id, with lookups from group id to constant and
 * from form id to group id. Misses resolve to DEFAULT or 0 rather than null.
 */
package kd.taxc.tcret.common.enums;

import java.util.Arrays;

/**
 * 规则类型
 *
 */
public enum RuleTypeEnum {


    ZYS("zys", "tcret_zys_rule",2000804860148101120L),

    DEFAULT("default", "",0L);

    RuleTypeEnum( String ruleType, String formId,Long groupId){
        this.ruleType = ruleType;
        this.formId = formId;
        this.groupId = groupId;
    }

    private String ruleType;

    private String formId;

    private Long groupId;

    public String getRuleType() {
        return ruleType;
    }

    public String getFormId() {
        return formId;
    }

    public Long getGroupId() {
        return groupId;
    }

    /**
     * Compares the group id's decimal text with the argument, so "2000804860148101120" gives ZYS;
     * null or any other text gives DEFAULT.
     */
    public static RuleTypeEnum getStrategyByGroupId(String groupId) {
        for (RuleTypeEnum value : RuleTypeEnum.values()) {
            if (value.groupId.toString().equals(groupId)) {
                return value;
            }
        }
        return RuleTypeEnum.DEFAULT;
    }
    
    /**
     * Returns the first match's group id, or 0 when none matches; 0 is also DEFAULT's own group
     * id, so the two cases look the same to the caller.
     */
    public static Long getGroupId(String formId) {
        return Arrays.stream(RuleTypeEnum.values()).filter(s -> s.getFormId().equals(formId)).map(s -> s.getGroupId()).findFirst().orElseGet(() -> 0L);
    }
}
