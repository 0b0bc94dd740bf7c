// Platform stand-in: deletes records from the store.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        for (DynamicObject record : BusinessDataServiceHelper.load(entityName, "id", filters)) {
            BusinessDataServiceHelper.store(entityName).remove(record.getPkValue());
        }
    }
}
