// Platform stand-in: saves records into the store, giving ids to new records and rows.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class SaveServiceHelper {

    private static long lastId = 100000L;

    /** Gives an id to the record and to each of its rows that has none. */
    public static synchronized void assignIds(DynamicObject record) {
        if (record.getPkValue() == null) {
            record.set("id", ++lastId);
        }
        for (Object value : record.getValues()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection)value).forEach(SaveServiceHelper::assignIds);
            }
        }
    }

    public static void save(DynamicObject[] dataEntities) {
        for (DynamicObject record : dataEntities) {
            assignIds(record);
            BusinessDataServiceHelper.store(record.getDataEntityType().getName()).put(record.getPkValue(), record);
        }
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    /** Saves the bills; a bill with an empty billno gets its id as number. */
    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities, OperateOption option) {
        save(dataEntities);
        for (DynamicObject record : dataEntities) {
            if (StringUtils.isEmpty(record.getString("billno"))) {
                record.set("billno", entityName + "-" + record.getPkValue());
            }
        }
        return new OperationResult(true, "");
    }
}
