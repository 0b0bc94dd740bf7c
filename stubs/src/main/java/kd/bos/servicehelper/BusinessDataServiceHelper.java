// Platform stand-in: the record store, in memory; records by entity and id, loaded whole.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    private static final Map<String, Map<Object, DynamicObject>> STORE = new HashMap<>();

    /** The stored records of an entity by id. */
    public static synchronized Map<Object, DynamicObject> store(String entityName) {
        return STORE.computeIfAbsent(entityName, key -> new LinkedHashMap<>());
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
    }

    /** Every stored record of the entity that all filters match; the selected properties don't narrow it. */
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return store(entityName).values().stream()
            .filter(record -> Arrays.stream(filters).allMatch(filter -> filter.match(record)))
            .toArray(DynamicObject[]::new);
    }
}
