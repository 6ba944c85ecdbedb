/*
 * Reads rule configurations for an organisation from three rule entities, one per rule type code.
 * getPublicRules works through sharing plans: it gathers the rule ids shared with the org, grouped
 * by type, then queries the entity for the requested type restricted to those ids. getRuleList
 * queries a named entity directly by org, enabled flag and type. Both keep only rules whose
 * rulepurpose contains ruleuse. Both parse orgId as a long, so a non-numeric id throws
 * NumberFormatException.
 */
package kd.taxc.tcret.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * @Description 规则配置管理
 */
public class RuleUtils {
    /**
     * 规则类型
     */
    public static final String YSHTPZ = "yshtpz";
    public static final String CQZYSJ = "cqzysj";
    public static final String ZJZB = "zjzb";

    /**
     * Entity names that hold each rule type's configurations, paired with the codes above.
     */
    public static final String TCSD_CONTRACT_VOUCHER = "tcsd_rule_yshtpz";
    public static final String TCSD_TRANSFER_DOCUMENTS = "tcsd_rule_cqzysj";
    public static final String TCSD_MONEY_ACCOUNT_BOOK = "tcsd_rule_zjzb";

    /**
     * Shared field list; taxitem.number comes back under the alias tnumber, and transfer-document
     * queries append subtaxitem to it.
     */
    private static String selectFields = "enable,id,number,org,ruletype,name,taxitem,taxation,taxitem.number as tnumber";

    /**
     * 查询规则配置
     *
     * @param orgId
     * @param ruleType
     * @return
     */
    public static DynamicObjectCollection getPublicRules(String orgId, String ruleType, String ruleuse) {
        List<QFilter> planQfilters = new ArrayList<>();
        QFilter sharingorgQFilter = new QFilter("orgentity.orgid", "=", Long.parseLong(orgId));
        planQfilters.add(sharingorgQFilter);
        DynamicObjectCollection sharingplans = QueryServiceHelper.query("tcsd_sharingplan",
                "ruleentity.ruleid as ruleid, ruleentity.type as type",
                planQfilters.toArray(new QFilter[]{}));
        // 分类
        Map<String, List<DynamicObject>> groups = sharingplans.stream().collect(Collectors.groupingBy(s -> s.getString("type")));

        // Plan entries are grouped by type code and each group's rule ids are gathered into a set,
        // so ids shared through several plans appear once. A type with no entries gives an empty
        // set, and codes other than the three constants are ignored.
        Set<Long> yshtpzIds = groups.getOrDefault(YSHTPZ, new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        Set<Long> cqzysjIds = groups.getOrDefault(CQZYSJ, new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());
        Set<Long> zjzbIds = groups.getOrDefault(ZJZB, new ArrayList<>()).stream().map(s -> s.getLong("ruleid")).collect(Collectors.toSet());

        // Wrapping ruleuse in % makes this a contains match, so a rulepurpose matches wherever
        // ruleuse appears inside it.
        QFilter ruleuseQFilter = new QFilter("rulepurpose", "like", "%" + ruleuse + "%");

        // Only the branch for the requested type runs, and only when that type has shared ids;
        // this query carries no enable filter.
        if (!CollectionUtils.isEmpty(yshtpzIds) && ruleType.equals(YSHTPZ)) {
            return QueryServiceHelper.query(TCSD_CONTRACT_VOUCHER, selectFields,
                    new QFilter[]{new QFilter("id", "in", yshtpzIds), ruleuseQFilter});
        } else if (!CollectionUtils.isEmpty(cqzysjIds) && ruleType.equals(CQZYSJ)) {
            return QueryServiceHelper.query(TCSD_TRANSFER_DOCUMENTS, selectFields + ",subtaxitem",
                    new QFilter[]{new QFilter("id", "in", cqzysjIds), ruleuseQFilter});
        } else if (!CollectionUtils.isEmpty(zjzbIds) && ruleType.equals(ZJZB)) {
            return QueryServiceHelper.query(TCSD_MONEY_ACCOUNT_BOOK, selectFields,
                    new QFilter[]{new QFilter("id", "in", zjzbIds), ruleuseQFilter});
        }

        // An unknown type, or a type with no shared rules, gives a new empty collection rather
        // than null.
        return new DynamicObjectCollection();
    }

    /**
     * 规则配置
     *
     * @param orgId
     * @param ruleType
     * @return
     */
    public static DynamicObjectCollection getRuleList(String orgId, String ruleType, String entityName, String ruleuse) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter ruleTypeFilter = new QFilter("ruleType", "=", ruleType);
        QFilter ruleuseQFilter = new QFilter("rulepurpose", "like", "%" + ruleuse + "%");

        // Only the transfer-document entity adds subtaxitem; the money-account-book branch and the
        // fallback run the same query.
        if (TCSD_MONEY_ACCOUNT_BOOK.equals(entityName)) {
            return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{orgFilter, enableFilter, ruleTypeFilter, ruleuseQFilter});
        } else if (TCSD_TRANSFER_DOCUMENTS.equals(entityName)) {
            return QueryServiceHelper.query(entityName, selectFields + ",subtaxitem", new QFilter[]{orgFilter, enableFilter, ruleTypeFilter, ruleuseQFilter});
        }
        return QueryServiceHelper.query(entityName, selectFields, new QFilter[]{orgFilter, enableFilter, ruleTypeFilter, ruleuseQFilter});
    }
}
