/*
 * Looks up transaction types (mpdm_transactiontype) by id.
 */
package kd.bd.mpdm.common.query.helper;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 事务类型查询
 *
 */
public class TransactionTypeQueryHelper {

    /**
     * @return 事务类型id -> 事务类型
     */
    public static Map<Object, DynamicObject> getDataCacheBySet(Set<Object> ids) {
        // The map is keyed by primary key, and ids with no record are absent from it.
        Map<Object, DynamicObject> transactionTypes = new HashMap<>(16);
        // Only id and closeclear are loaded, so callers can read closeclear but no other field of
        // these records.
        for (DynamicObject transactionType : BusinessDataServiceHelper.load("mpdm_transactiontype", "id,closeclear",
            new QFilter("id", "in", ids).toArray())) {
            transactionTypes.put(transactionType.getPkValue(), transactionType);
        }
        return transactionTypes;
    }
}
