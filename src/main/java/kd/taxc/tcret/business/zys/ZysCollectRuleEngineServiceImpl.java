/*
 * Rule engine for this collection. It turns each matched rule record into per-entry detail rows,
 * lets the inherited methods compute and group amounts for them, and shapes the result into cell
 * summaries. businessHandler fixes the order: match rules per org, compute grouped amounts, build
 * the main DTO, then hand it to the fetch service. Each entry property of a rule becomes one cell
 * summary holding a single card with that entry's detail rows and summed amounts. For the gjqs
 * fetch type, the converted amount is further scaled by the row's ratio.
 */
package kd.taxc.tcret.business.zys;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class ZysCollectRuleEngineServiceImpl extends AbstractRuleEngineService {

    private static Log logger = LogFactory.getLog(AbstractRuleEngineService.class);

    /**
     * Maps an entry property name to the item code written into its cell summary. An entry name
     * missing from this map yields a null item code.
     */
    private Map<String, String> ITEMMAP = new HashMap<String, String>() {{
        put("entryentity", "xssl");//销售数量
        put("entryentity1", "xse");//销售额
        put("entryentity2", "yzf");
        put("entryentity3", "gjsl");//国际数量
        put("entryentity4", "gjje");//国际金额
    }};

    public ZysCollectRuleEngineServiceImpl() {
        this.accessConfigEntityName = "tcret_zys_rule";
    }

    /**
     * Every engine instance shares one access-config service, which the holder class below creates
     * once.
     */
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return getRuleFetchBusiness();
    }

    /**
     * Holder idiom: the JVM initialises this class, and so the service, lazily and only once, on
     * first access.
     */
    private static class RuleAccessConfigServiceInner {
        private static final RuleAccessConfigService ruleFetchBusiness = new ZysCollectAccessConfigServiceImpl();
    }

    public static RuleAccessConfigService getRuleFetchBusiness() {
        return ZysCollectRuleEngineServiceImpl.RuleAccessConfigServiceInner.ruleFetchBusiness;
    }

    // 不保存草稿数据
    protected void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainDto) {

    }

    /**
     * The steps must run in this order because each consumes the previous result: first the
     * matched rules per org, then the amounts grouped per rule and entry name, then the DTO.
     */
    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        //初始化数据，将取数规则全部匹配好
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = this.getAllOrgMatchAccessConfigMap(engineParamDto);
        //匹配最终取数规则明细
        //所有组织的所有的取数规则分组金额数据
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessAmount = this.getAllOrgAccessAmount(engineParamDto, orgMatchAccessConfigMap);
        //构建取数结果对象
        RuleFetchMainDto ruleFetchMainDto = this.handleBuildRuleFetchMainDto(engineParamDto, allOrgAccessAmount);
        // When the fetch service returns 0, a bare DTO carrying only org, period and template is
        // returned, and the built summaries are discarded. Otherwise the draft hook runs, which
        // does nothing here.
        if (0L == this.callRuleFetchService(ruleFetchMainDto)) {
            return new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(), engineParamDto.getSkssqz(), engineParamDto.getTemplateId());
        } else {
            this.saveOrDelDraftData(ruleFetchMainDto);
            return ruleFetchMainDto;
        }
    }

    /**
     * Only the org map that contains the tax org id is used. If no map contains it, an empty map
     * leaves the DTO without summaries.
     */
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        logger.info("start handleBuildRuleFetchMainDto");
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(), engineParamDto.getSkssqz(), engineParamDto.getTemplateId());
        Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> orgAccessResult = allOrgAccessResult.stream().filter((o) -> {
            return o.containsKey(engineParamDto.getTaxOrgId());
        }).findFirst().orElseGet(() -> {
            return new HashMap();
        });

        for (Map.Entry<Long, List<Map<String, List<RuleAccessDetailDto>>>> singleOrgAccessResult : orgAccessResult.entrySet()) {
            List<Map<String, List<RuleAccessDetailDto>>> allAccessConfigResultList = singleOrgAccessResult.getValue();
            List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();
            ruleFetchMainDto.getRuleFetchCellSummaryList().addAll(ruleFetchCellSummaryList);

            for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : allAccessConfigResultList) {
                singleAccessConfigResultMap.entrySet().stream().filter((entry) -> {
                    // Only keys beginning with the entryentity prefix are entry results; any other
                    // key in the map is ignored.
                    return entry.getKey().startsWith(entryentity);
                }).forEach((entry) -> {
                    String entryName = entry.getKey();
                    List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                    List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());
                    BigDecimal sumFetchAmount = BigDecimal.ZERO;
                    BigDecimal sumOriginAmount = BigDecimal.ZERO;
                    DynamicObject accessConfigObject = null;

                    for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                        // All rows of one entry were built from the same rule, so the first row's
                        // rule object identifies that rule for the card and the summary.
                        if (ObjectUtils.isEmpty(accessConfigObject)) {
                            accessConfigObject = accessDetailDto.getAccessConfigObject();
                        }
                        RuleFetchDetailDto fetchDetailDto = new RuleFetchDetailDto(accessDetailDto.getSkssqq(), accessDetailDto.getSkssqz(), accessDetailDto.getBizName(), accessDetailDto.getDataSource(), accessDetailDto.getAmountField(), accessDetailDto.getFetchType(), accessDetailDto.getFetchDirection(), accessDetailDto.getFetchAmount(), accessDetailDto.getOriginAmount(), accessDetailDto.getAbsolute(), accessDetailDto.getFilterCondition());
                        ruleFetchDetailDtoList.add(fetchDetailDto);
                        // For example, rows fetching 100.00 and 50.50 give a sumFetchAmount of
                        // 150.50; origin amounts are summed the same way.
                        sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                        sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                    }
                    // An entry with no rows keeps a blank id and name but still produces a
                    // zero-amount summary.
                    String ruleId = "";
                    String ruleName = "";
                    String ruleitem = "";
                    if (null != accessConfigObject) {
                        ruleId = accessConfigObject.getString("id");
                        ruleName = accessConfigObject.getString("name");
                        ruleitem = accessConfigObject.getString("taxsource.id") + "_" + accessConfigObject.getString("taxitem.id") + "_" + accessConfigObject.getString("taxsubitem");
                    }
                    RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, engineParamDto.getTaxOrgId(), sumFetchAmount);
                    cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                    //一个取数规则
                    List<RuleFetchCardDto> ruleFetchCardList = new ArrayList();
                    ruleFetchCardList.add(cardDto);
                    // The summary names the rule entity and rule id, and takes its item code from
                    // ITEMMAP by entry name.
                    RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName, ruleId, "nssb", ITEMMAP.get(entryName), sumFetchAmount, sumOriginAmount, entryName);
                    cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                    ruleFetchCellSummaryList.add(cellSummaryDto);
                    // After each entry, the main DTO's summary list is replaced by this org's
                    // running list. After the loops it therefore holds the list of the last org
                    // iterated.
                    ruleFetchMainDto.setRuleFetchCellSummaryList(ruleFetchCellSummaryList);
                });
            }
        }

        logger.info("finish handleBuildRuleFetchMainDto");
        return ruleFetchMainDto;
    }

    /**
     * Builds one detail DTO per row of each entry property of the rule, keyed by entry name, with
     * the org and the parameter period attached to every row.
     */
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        Map<String, List<RuleAccessDetailDto>> map = new HashMap(1);
        Date skssqq = engineParamDto.getSkssqq();
        Date skssqz = engineParamDto.getSkssqz();
        DataEntityPropertyCollection properties = accessConfig.getDataEntityType().getProperties();
        properties.stream().forEach((property) -> {
            if (property instanceof EntryProp) {
                String name = property.getName();
                // Row fields share a base name plus the entry's suffix. entryentity gives the
                // suffix "" and reads amountfield, while entryentity2 gives "2" and reads
                // amountfield2.
                String suffix = name.substring(entryentity.length());
                DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
                List<RuleAccessDetailDto> list = new ArrayList(8);
                // The tax-rate and ratio columns are optional. When the rule entity type has no
                // property named vatrate or jsbl, that value stays null for every row.
                IDataEntityProperty vatRateProperty = MetadataServiceHelper.getDataEntityType(this.accessConfigEntityName).findProperty(vatrate);
                IDataEntityProperty jsblProperty = MetadataServiceHelper.getDataEntityType(this.accessConfigEntityName).findProperty(jsbl);

                for (DynamicObject row : collection) {
                    String bizName = row.getString(bizname + suffix);
                    // The amount-field reference supplies the entity name, the field number and
                    // its own id for the detail DTO.
                    String amountFieldEntity = row.getDynamicObject(amountfield + suffix).getString("fieldsubname");
                    String amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("fieldname");
                    Long amountFieldId = row.getDynamicObject(amountfield + suffix).getLong("id");
                    String dataDirection = row.getString(datadirection + suffix);
                    String absoluteB = row.getString(absolute + suffix);
                    String filterCondition = row.getString(filtercondition + suffix);
                    //字段类型
                    String dataType = row.getString(datatype + suffix);
                    //数据来源的实体ID
                    Long dataSourceId = row.getDynamicObject(ftable + suffix).getLong("id");
                    String conditionJsonS = row.getString(conditionjson + suffix);
                    //国际企税的税率和税比例
                    BigDecimal vatRate = null !=vatRateProperty ? row.getBigDecimal(vatrate + suffix) : null;
                    BigDecimal jsBl = null != jsblProperty ? row.getBigDecimal(jsbl + suffix) : null;

                    RuleAccessDetailDto detailDto = new RuleAccessDetailDto(accessConfig, orgId, skssqq, skssqz, bizName, dataSourceId, amountFieldId, dataDirection, absoluteB, filterCondition, dataType, null, conditionJsonS, null, amountFieldEntity, amountFieldNum, vatRate, jsBl);
                    list.add(detailDto);
                }

                // An entry with no rows still gets an empty list under its name.
                map.put(name, list);
            }

        });
        return map;
    }

    /**
     * Starts from the inherited conversion. For fetch type gjqs with a ratio present, it
     * multiplies by that ratio and rounds to 2 places half-up: 1000 × 0.125 gives 125.00, and
     * 10.005 × 1 becomes 10.01. Other types, or a null ratio, return the inherited result
     * unchanged.
     */
    @Override
    protected BigDecimal convertFetchAmount(BigDecimal originAmount, RuleAccessDetailDto detailRowDto) {
        //特殊处理国际企税销售金额转换
        BigDecimal resultAmount = super.convertFetchAmount(originAmount, detailRowDto);
        String datatypeS = detailRowDto.getFetchType();
        BigDecimal jsBl = detailRowDto.getJsbl();
        if (StringUtil.isNotEmpty(datatypeS) && null != jsBl) {
            if ("gjqs".equals(datatypeS)) {
                resultAmount = resultAmount.multiply(jsBl).setScale(2, RoundingMode.HALF_UP);
            }
        }
        return resultAmount;
    }
}
