// Stand-in for the host platform's database service: new ids.
package kd.bos.servicehelper;

import kd.bos.orm.query.DataStore;

public class DBServiceHelper {

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DataStore.newId();
        }
        return ids;
    }
}
