package kd.taxc.bdtaxr.common.declare.helper;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the tax base module's declaration ids and numbers: new ids from the host's id
 * generator, numbers "SBB" + a six-digit sequence per entity that starts after the records it
 * already holds.
 */
public class DeclareServiceHelper {

    private static final Map<String, Integer> SEQUENCES = new ConcurrentHashMap<>();

    public static Long generateSBBId(String entity) {
        return DBServiceHelper.genLongIds(entity, 1)[0];
    }

    public static synchronized String generateSBBNo(String entity) {
        int stored = QueryServiceHelper.query(entity, "id", new QFilter[0]).size();
        int next = Math.max(SEQUENCES.getOrDefault(entity, 0), stored) + 1;
        SEQUENCES.put(entity, next);
        return String.format("SBB%06d", next);
    }

    public static String generateSBBNo(String entity, DynamicObject bill, String orgId) {
        return generateSBBNo(entity);
    }
}
