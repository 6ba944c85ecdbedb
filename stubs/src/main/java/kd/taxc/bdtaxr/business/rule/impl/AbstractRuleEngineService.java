package kd.taxc.bdtaxr.business.rule.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * Stand-in for the tax base module's rule engine base. For each org and each matching rule the
 * subclass turns the rule into detail rows; each row is fetched here by summing its amount field
 * over the rows of its data source for the org and the period.
 * <ul>
 * <li>Data source (bdtaxr_datasource): number = the entity summed, orgfield and datefield = its org
 * and date fields. Amount field (bdtaxr_amountfield): fieldname, and fieldsubname = the entry that
 * holds it (blank or the entity itself for a header field).</li>
 * <li>Period: whole days from ext "originalSkssqq" when the caller gives it, else skssqq, to skssqz.</li>
 * <li>Filter condition (conditionjson, else filtercondition): a JSON array of [field, operator, value]
 * triples that a source row must all meet, e.g. [["entryentity.taxitem", "=", 1001]].</li>
 * <li>Fetch amount: absolute "1" takes the absolute value, then direction "-1" negates it.</li>
 * </ul>
 */
public abstract class AbstractRuleEngineService implements RuleEngineService {

    protected static final String entryentity = "entryentity";
    protected static final String bizname = "bizname";
    protected static final String amountfield = "amountfield";
    protected static final String datadirection = "datadirection";
    protected static final String absolute = "absolute";
    protected static final String filtercondition = "filtercondition";
    protected static final String datatype = "datatype";
    protected static final String ftable = "ftable";
    protected static final String conditionjson = "conditionjson";
    protected static final String vatrate = "vatrate";
    protected static final String jsbl = "jsbl";

    private static final String DATASOURCE = "bdtaxr_datasource";

    protected String accessConfigEntityName;

    protected abstract RuleAccessConfigService registerRuleAccessConfigService();

    protected abstract void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainDto);

    protected abstract RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto,
            List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult);

    protected abstract Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId,
            RuleEngineParamDto engineParamDto, DynamicObject accessConfig);

    protected Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        Long orgId = engineParamDto.getTaxOrgId();
        map.put(orgId, registerRuleAccessConfigService().queryMatchAccessConfig(orgId,
                engineParamDto.getAccessWhere(), engineParamDto.getSharingPlanWhere()));
        return map;
    }

    protected List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> getAllOrgAccessAmount(
            RuleEngineParamDto engineParamDto, Map<Long, List<DynamicObject>> orgMatchAccessConfigMap) {
        Object originalSkssqq = engineParamDto.getExt() == null ? null : engineParamDto.getExt().get("originalSkssqq");
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> result = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> org : orgMatchAccessConfigMap.entrySet()) {
            List<Map<String, List<RuleAccessDetailDto>>> ruleResults = new ArrayList<>();
            for (DynamicObject rule : org.getValue()) {
                Map<String, List<RuleAccessDetailDto>> details = handleBuildRuleAccessDetailDto(org.getKey(), engineParamDto, rule);
                for (List<RuleAccessDetailDto> rows : details.values()) {
                    for (RuleAccessDetailDto row : rows) {
                        Date start = originalSkssqq instanceof Date ? (Date) originalSkssqq : row.getSkssqq();
                        BigDecimal origin = sumSource(row, start, row.getSkssqz());
                        row.setOriginAmount(origin);
                        row.setFetchAmount(convertFetchAmount(origin, row));
                    }
                }
                ruleResults.add(details);
            }
            Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> orgResult = new HashMap<>();
            orgResult.put(org.getKey(), ruleResults);
            result.add(orgResult);
        }
        return result;
    }

    private BigDecimal sumSource(RuleAccessDetailDto row, Date start, Date end) {
        DynamicObject source = QueryServiceHelper.queryOne(DATASOURCE, "number,orgfield,datefield",
                new QFilter[]{new QFilter("id", "=", row.getDataSource())});
        BigDecimal sum = BigDecimal.ZERO;
        if (source == null || start == null || end == null) {
            return sum;
        }
        String entity = source.getString("number");
        String sub = row.getAmountFieldEntity();
        String field = StringUtils.isBlank(sub) || sub.equals(entity) ? row.getAmountFieldNum() : sub + "." + row.getAmountFieldNum();
        String dateField = source.getString("datefield");
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter(source.getString("orgfield"), "=", row.getOrgId()));
        filters.add(new QFilter(dateField, ">=", DateUtils.trunc(start)));
        filters.add(new QFilter(dateField, "<=", DateUtils.getDayLast(end)));
        String condition = StringUtils.isNotBlank(row.getConditionJson()) ? row.getConditionJson() : row.getFilterCondition();
        if (StringUtils.isNotBlank(condition)) {
            for (Object item : JSON.parseArray(condition)) {
                JSONArray triple = (JSONArray) item;
                Object value = triple.get(2) instanceof Integer ? Long.valueOf((Integer) triple.get(2)) : triple.get(2);
                filters.add(new QFilter(triple.getString(0), triple.getString(1), value));
            }
        }
        for (DynamicObject sourceRow : QueryServiceHelper.query(entity, field + " as fetchamount", filters.toArray(new QFilter[0]))) {
            BigDecimal value = sourceRow.getBigDecimal("fetchamount");
            if (value != null) {
                sum = sum.add(value);
            }
        }
        return sum;
    }

    protected BigDecimal convertFetchAmount(BigDecimal originAmount, RuleAccessDetailDto detailRowDto) {
        BigDecimal amount = originAmount == null ? BigDecimal.ZERO : originAmount;
        if ("1".equals(detailRowDto.getAbsolute())) {
            amount = amount.abs();
        }
        return "-1".equals(detailRowDto.getFetchDirection()) ? amount.negate() : amount;
    }

    /**
     * Hands the result to the rule fetch service; non-zero means accepted. The stand-in keeps no
     * fetch record, so every built result is accepted.
     */
    protected long callRuleFetchService(RuleFetchMainDto ruleFetchMainDto) {
        return ruleFetchMainDto == null ? 0L : 1L;
    }
}
