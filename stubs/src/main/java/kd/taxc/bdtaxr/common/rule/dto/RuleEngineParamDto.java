package kd.taxc.bdtaxr.common.rule.dto;

import java.util.Date;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the tax base module's rule engine parameters: org, tax category, period, template,
 * the rule filters and extra values (such as "originalSkssqq").
 */
public class RuleEngineParamDto {

    private final Long taxOrgId;
    private final Long taxCategoryId;
    private final Date skssqq;
    private final Date skssqz;
    private final Long templateId;
    private final QFilter accessWhere;
    private final QFilter sharingPlanWhere;
    private final Map<String, Object> ext;

    public RuleEngineParamDto(Long taxOrgId, Long taxCategoryId, Date skssqq, Date skssqz, Long templateId,
            QFilter accessWhere, QFilter sharingPlanWhere, Map<String, Object> ext) {
        this.taxOrgId = taxOrgId;
        this.taxCategoryId = taxCategoryId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.accessWhere = accessWhere;
        this.sharingPlanWhere = sharingPlanWhere;
        this.ext = ext;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public QFilter getAccessWhere() {
        return accessWhere;
    }

    public QFilter getSharingPlanWhere() {
        return sharingPlanWhere;
    }

    public Map<String, Object> getExt() {
        return ext;
    }
}
