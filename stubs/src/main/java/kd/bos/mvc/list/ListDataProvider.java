// Stand-in for the host platform's list data provider: the rows of a list's entity under its filters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider {
    private String entityId;
    private final List<QFilter> qFilters = new ArrayList<>();

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void addQFilters(QFilter... filters) {
        qFilters.addAll(Arrays.asList(filters));
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The rows from start on, at most limit of them (all if limit < 0). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectCollection rows = new DynamicObjectCollection(EntityMetadataCache.getDataEntityType(entityId), null);
        DynamicObject[] all = BusinessDataServiceHelper.load(entityId, "id", qFilters.toArray(new QFilter[0]));
        for (int i = start; i < all.length && (limit < 0 || i < start + limit); i++) {
            rows.add(all[i]);
        }
        return rows;
    }
}
