/*
 * Builds the filter that selects tax-source rows for one declaration id, sbbid. The filter depends
 * on the bdtaxr_source_relation record whose source equals the given type and whose applytemplates
 * contain ccxws. The id field comes from the relation's mappingfield, or sbbid when that is empty.
 * View status and master_slave relations filter that field directly, while mapping relations look
 * up the linked source ids. Both overloads return null when no relation is found or its type is
 * neither of the two, so callers must check for null.
 */
package kd.taxc.tcret.common.utils;

import java.util.List;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.SourceOperateHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

/**
 * 本地报表数据过滤
 */
public class QFilterUtils {
    /**
     * 公用组装本地报表QFilter
     * @param operationStatus
     * @param taxSourceType
     * @param sbbid
     * @return
     */
    public static QFilter buildQFilter(OperationStatus operationStatus, String taxSourceType, Long sbbid) {
        QFilter taxSourceTypeFilter = new QFilter("source", "=", taxSourceType);
        QFilter applytemplatesFilter = new QFilter("applytemplates", "like", "%,ccxws,%");
        // The relation is loaded through the cache, and the comma-wrapped pattern matches only
        // where ccxws sits between commas.
        DynamicObject sourceRelation = BusinessDataServiceHelper.loadSingleFromCache("bdtaxr_source_relation",
                new QFilter[]{taxSourceTypeFilter,applytemplatesFilter});
        if (sourceRelation == null) {
            return null;
        }
        String relationType = sourceRelation.getString("relationtype");
        String mappingField = sourceRelation.getString("mappingfield");
        String BO_NUMBER_TAXSOURCE_SBB = "sbbid";
        String sbbIdField = EmptyCheckUtils.isEmpty(mappingField) ? BO_NUMBER_TAXSOURCE_SBB : mappingField;
        //view 状态只用申报表数据
        if (OperationStatus.VIEW.equals(operationStatus)) {
            // View status ignores the relation type, so even a mapping relation filters on the id
            // field here.
            return new QFilter(sbbIdField, "=", sbbid);
        }
        //主子单据
        if("master_slave".equals(relationType)){
            QFilter masterSlaveFilter = new QFilter(sbbIdField, "=", sbbid);
            return masterSlaveFilter;
        }
        //映射生成
        if ("mapping".equals(relationType)) {
            // The ids come from SourceOperateHelper for this type and declaration, and rows are
            // matched on their own id.
            List<Long> taxSourceIds = SourceOperateHelper.queryTaxSourceIds(taxSourceType, sbbid);
            QFilter mappingFilter = new QFilter("id", "in", taxSourceIds);
            return mappingFilter;
        }
        return null;
    }
    /**
     * 公用组装本地报表QFilter
     * @param operationStatus
     * @param taxSourceType
     * @param sbbid
     * @param sbbidFilter
     * @return
     */
    public static QFilter buildQFilter(OperationStatus operationStatus, String taxSourceType, Long sbbid,QFilter sbbidFilter) {
        QFilter filter = buildQFilter(operationStatus, taxSourceType, sbbid);
        // The extra filter is joined with AND only when a base filter exists; otherwise null is
        // returned and sbbidFilter is not applied.
        if(filter!= null){
            return filter.and(sbbidFilter);
        }
        return null;
    }
}
