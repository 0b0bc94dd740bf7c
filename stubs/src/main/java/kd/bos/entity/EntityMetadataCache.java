// Platform stand-in: entity types by name; each entity's main table gets a number when first asked for.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private static final List<String> TABLES = new ArrayList<>();

    public static synchronized MainEntityType getDataEntityType(String name) {
        return TYPES.computeIfAbsent(name, MainEntityType::new);
    }

    public static synchronized Long getTableId(String entityNumber) {
        if (!TABLES.contains(entityNumber)) {
            TABLES.add(entityNumber);
        }
        return (long)TABLES.indexOf(entityNumber) + 1;
    }

    public static synchronized TableDefine loadTableDefine(Long tableId) {
        return new TableDefine(TABLES.get(tableId.intValue() - 1));
    }
}
