package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * Stand-in for the tax base module's tax-source links of a declaration: the sources mapped to a
 * declaration are kept in the store (entity bdtaxr_source_mapping: sbbid, source, sourceid).
 */
public class SourceOperateHelper {

    /** The ids of the records of the source entity that the declaration sbbid takes. */
    public static List<Long> queryTaxSourceIds(String sourceEntity, Long sbbid) {
        return QueryServiceHelper.query("bdtaxr_source_mapping", "sourceid",
                        new QFilter[]{new QFilter("source", "=", sourceEntity), new QFilter("sbbid", "=", sbbid)})
                .stream().map(o -> o.getLong("sourceid")).collect(Collectors.toList());
    }

    /** Deletes the declaration's working rows of the entity. */
    public static void deleteSourceTpEntity(String templateType, Long sbbid, String entity) {
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("sbbid", "=", sbbid)});
    }
}
