package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.EntityMappingUtils;

/**
 * Stand-in for the tax base module's tax-source links of a declaration: the sources mapped to a
 * declaration are kept in the store (entity bdtaxr_source_mapping: sbbid, source, sourceid); the
 * tax sources of a template are configured in bdtaxr_source_relation.
 */
public class SourceOperateHelper {

    /** The ids of the records of the source entity that the declaration sbbid takes. */
    public static List<Long> queryTaxSourceIds(String sourceEntity, Long sbbid) {
        return QueryServiceHelper.query("bdtaxr_source_mapping", "sourceid",
                        new QFilter[]{new QFilter("source", "=", sourceEntity), new QFilter("sbbid", "=", sbbid)})
                .stream().map(o -> o.getLong("sourceid")).collect(Collectors.toList());
    }

    /**
     * Deletes the declaration's working data of the template's tax sources (relations whose
     * applytemplates hold ",template,"): its mappings, or its rows of the source's working twin.
     * The declaration's own main entity is kept.
     */
    public static void deleteSourceTpEntity(String templateType, Long sbbid, String mainEntity) {
        for (DynamicObject relation : QueryServiceHelper.query("bdtaxr_source_relation", "source,relationtype,mappingfield",
                new QFilter[]{new QFilter("applytemplates", "like", "%," + templateType + ",%")})) {
            String source = relation.getString("source");
            String entity = EntityMappingUtils.getEntityName(OperationStatus.EDIT, source);
            if ("mapping".equals(relation.getString("relationtype"))) {
                DeleteServiceHelper.delete("bdtaxr_source_mapping", new QFilter[]{new QFilter("source", "=", source), new QFilter("sbbid", "=", sbbid)});
            } else if (!entity.equals(mainEntity)) {
                String field = relation.getString("mappingfield");
                DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter(field.isEmpty() ? "sbbid" : field, "=", sbbid)});
            }
        }
    }
}
