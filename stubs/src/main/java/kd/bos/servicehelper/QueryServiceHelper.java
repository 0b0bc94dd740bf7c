// Platform stand-in: queries over the record store, one row per record.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys) {
        return queryDataSet(algoKey, entityName, selectFields, filters, orderBys, -1);
    }

    /** Each field is "path [alias]"; top -1 takes every record; the order is the store's. */
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBys, int top) {
        List<Row> rows = new ArrayList<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(entityName, selectFields, filters)) {
            if (rows.size() == top) {
                break;
            }
            Map<String, Object> values = new HashMap<>();
            for (String field : selectFields.split(",")) {
                String[] pathAndAlias = field.trim().split("\\s+");
                values.put(pathAndAlias[pathAndAlias.length - 1], QFilter.getValue(record, pathAndAlias[0]));
            }
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, "id", filters).length > 0;
    }
}
