/*
 * Finds the rule records of entity tcret_zys_rule that apply to an org. queryMatchAccessConfig
 * first loads the org's own rules marked private that pass the caller's filter and the enable
 * filters. It then reads the rule ids referenced by sharing plans and loads those rules marked
 * public. The two result lists are appended, private rules first. When no sharing-plan entity is
 * configured, the sharing step yields nothing and only private rules come back.
 */
package kd.taxc.tcret.business.zys;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleAccessConfigService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class ZysCollectAccessConfigServiceImpl extends AbstractRuleAccessConfigService {

    private static Log logger = LogFactory.getLog(ZysCollectAccessConfigServiceImpl.class);

    public ZysCollectAccessConfigServiceImpl() {
        this.accessConfigEntityName = "tcret_zys_rule";
        // The select list is derived from the entity's metadata and is reused by each load below.
        this.accessConfigSelectFields = MetadataUtil.getAllSubFieldString(this.accessConfigEntityName);
    }

    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        List<DynamicObject> allAccessConfigList =new ArrayList<>();
        List<DynamicObject> privateAccessConfigList = queryPrivateAccessConfig(orgId, accessWhereFilter);
        allAccessConfigList.addAll(privateAccessConfigList);
        List<DynamicObject> sharingPlanList = querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);
        // Each sharing-plan row holds the id of a shared rule in its sharingPlan_Rule field, and
        // these ids drive the public query.
        List<Long> publicAccessProjectIds = sharingPlanList.stream().map(o -> o.getLong(sharingPlan_Rule)).collect(Collectors.toList());
        // With no sharing-plan rows the public query is skipped, so an empty id list never reaches
        // the in filter.
        if(ObjectUtils.isNotEmpty(publicAccessProjectIds)){
            List<DynamicObject> publicAccessConfigList = new ArrayList<>();
            QFilter accessIdQ = new QFilter("id", "in", publicAccessProjectIds);
            QFilter publicFilter = new QFilter(accessConfig_RuleType, "=", "public");
            List<QFilter> list = buildEnableQfilter(this.accessConfigEntityName);
            list.stream().forEach(o -> accessIdQ.and(o));
            // The id filter, with the enable filters joined to it, and the public-type filter are
            // passed together. A shared rule must therefore be enabled and marked public to be
            // returned, and an id whose rule is private is dropped.
            DynamicObject[] collection = BusinessDataServiceHelper.load(this.accessConfigEntityName, this.accessConfigSelectFields, new QFilter[]{accessIdQ, publicFilter});
            if(ObjectUtils.isNotEmpty(collection)){
                Collections.addAll(publicAccessConfigList, collection);
                allAccessConfigList.addAll(publicAccessConfigList);
            }
        }
        return allAccessConfigList;
    }

    public List<DynamicObject> queryPrivateAccessConfig(Long orgId, QFilter accessWhereFilter) {
        List<DynamicObject> list = new ArrayList(16);
        QFilter orgQ = new QFilter(accessConfig_Org, "=", orgId);
        QFilter privateFilter = new QFilter(accessConfig_RuleType, "=", "private");
        List<QFilter> enableQList = this.buildEnableQfilter(this.accessConfigEntityName);
        // The enable conditions are joined onto the caller's accessWhereFilter before the load.
        enableQList.stream().forEach(o -> accessWhereFilter.and(o));
        // Org, caller filter and private type must all hold. A null or empty load result leaves
        // the list empty rather than null.
        DynamicObject[] privateAccessConfigList = BusinessDataServiceHelper.load(this.accessConfigEntityName, this.accessConfigSelectFields, new QFilter[]{orgQ, accessWhereFilter, privateFilter});
        if (ObjectUtils.isNotEmpty(privateAccessConfigList)) {
            Collections.addAll(list, privateAccessConfigList);
        }
        return list;
    }

    @Override
    public List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        List<DynamicObject> list = new ArrayList<>();
        // When no sharing-plan entity name is set, this returns an empty list without querying, so
        // queryMatchAccessConfig then finds only private rules.
        if(StringUtil.isBlank(this.sharingplanEntityName)){
            return list;
        }
        return super.querySharingPlanAccessConfig(orgId,sharingPlanWhereFilter);
    }
}
