/* Stand-in for the kd.bos host platform: flat queries over the in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /** One flat row per matching entry row, keyed by the field strings. */
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(entityName);
        for (Map<String, Object> values : Store.current().query(entityName, selectFields, filters)) {
            DynamicObject row = new DynamicObject(new DynamicObjectType(entityName));
            values.forEach(row::set);
            rows.add(row);
        }
        return rows;
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
        String orderBys) {
        // algoKey and orderBys are ignored, so rows keep store order, unlike the platform, which
        // sorts by orderBys.
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : Store.current().query(entityName, selectFields, filters)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }
}
