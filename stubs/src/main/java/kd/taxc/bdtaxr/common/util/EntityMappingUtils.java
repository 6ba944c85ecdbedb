package kd.taxc.bdtaxr.common.util;

import kd.bos.bill.OperationStatus;
import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the tax base module's entity mapping: a declaration being added or edited works
 * on the entity's working twin "<id>_tp" (where its metadata exists, and the entity's metadata
 * does not say "workingTwin": false, as a declaration's main record does); viewed, on the entity.
 */
public class EntityMappingUtils {

    public static String getEntityName(OperationStatus status, String entity) {
        String twin = entity + "_tp";
        if (status != OperationStatus.VIEW
                && EntityMappingUtils.class.getClassLoader().getResource("metadata/" + twin + ".json") != null
                && !Boolean.FALSE.equals(EntityMetadataCache.getDataEntityType(entity).getMetadataJson().getBoolean("workingTwin"))) {
            return twin;
        }
        return entity;
    }
}
