/*
 * Collects rule-fetched amounts for one org, tax source and set of tax items over a period.
 * runEngine skips the work when no item ids are given. Otherwise it builds a filter for enabled
 * rules of that tax source and those items, wraps it in a parameter DTO with the fixed template
 * id, and hands it to ZysCollectCalculateServiceImpl. Any exception is logged and turned into an
 * empty result, so a failure does not propagate to callers.
 */
package kd.taxc.tcret.business.zys;

import com.google.common.collect.ImmutableBiMap;

import java.util.Date;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

import org.apache.commons.lang3.ObjectUtils;

public class ZysCollectEngine {

    private static Log logger = LogFactory.getLog(ZysCollectEngine.class);

    private static Long zysTemplateId = 1667472839776709745L;

    public static RuleFetchMainDto runEngine(Long orgId, Date startDate, Date endDate, Long taxsourceId, List<Long> ids){
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
        // Null or empty ids skip the engine and return an empty DTO.
        if (ObjectUtils.isNotEmpty(ids)) {
            ruleFetchMainDto = calculateRuleAccess(orgId,taxsourceId, taxsourceId,startDate ,endDate,ids);
        }
        return ruleFetchMainDto;
    }

    private static RuleFetchMainDto calculateRuleAccess(Long orgId, Long templateId, Long taxsourceId,Date startDate, Date endDate, List<Long> ids) {
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
        QFilter accessWhereFilter = new QFilter("taxitem", "in", ids).and(new QFilter("enable", "=", Boolean.TRUE)).and(new QFilter("taxsource", "=", taxsourceId));
        // The period passed to the engine starts at the first day of startDate's year, so a March
        // start runs from January 1 through endDate. The actual start travels in the map under
        // originalSkssqq.
        RuleEngineParamDto paramDto = new RuleEngineParamDto(orgId, 5L, DateUtils.getFirstDateOfYear(startDate), endDate, zysTemplateId, accessWhereFilter, null, ImmutableBiMap.of("originalSkssqq", startDate));
        try {
            ZysCollectCalculateServiceImpl service = new ZysCollectCalculateServiceImpl();
            List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
            // Only the first result is used; an empty list throws here and is caught below.
            return ruleFetchMainDtoList.get(0);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("取数报错:{}", exceptionStackTraceMessage);
            return ruleFetchMainDto;
        }
    }
}
