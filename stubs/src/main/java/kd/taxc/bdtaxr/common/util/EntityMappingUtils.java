package kd.taxc.bdtaxr.common.util;

import kd.bos.bill.OperationStatus;

/**
 * Stand-in for the tax base module's entity mapping: a declaration being added or edited works
 * on the entity's working twin "<id>_tp" (where its metadata exists); viewed, on the entity.
 */
public class EntityMappingUtils {

    public static String getEntityName(OperationStatus status, String entity) {
        String twin = entity + "_tp";
        if (status != OperationStatus.VIEW
                && EntityMappingUtils.class.getClassLoader().getResource("metadata/" + twin + ".json") != null) {
            return twin;
        }
        return entity;
    }
}
