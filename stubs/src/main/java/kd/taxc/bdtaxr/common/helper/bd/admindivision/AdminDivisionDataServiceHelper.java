package kd.taxc.bdtaxr.common.helper.bd.admindivision;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

/**
 * Stand-in for the tax base module's administrative division service (entity
 * bd_admindivision: name, parent id) read from the store.
 */
public class AdminDivisionDataServiceHelper {

    /** For each id, the names from the top division (index 0, the province) down to it. */
    public static TaxResult<Map> getPathNameByIds(List<Long> ids) {
        Map<Long, List<String>> paths = new HashMap<>();
        for (Long id : ids) {
            LinkedList<String> path = new LinkedList<>();
            Long current = id;
            while (current != null && current != 0L && path.size() < 20) {
                DynamicObject division = QueryServiceHelper.queryOne("bd_admindivision", "name,parent",
                        new QFilter[]{new QFilter("id", "=", current)});
                if (division == null) {
                    break;
                }
                path.addFirst(division.getString("name"));
                current = division.getLong("parent");
            }
            if (!path.isEmpty()) {
                paths.put(id, path);
            }
        }
        return TaxResult.ok(paths);
    }
}
