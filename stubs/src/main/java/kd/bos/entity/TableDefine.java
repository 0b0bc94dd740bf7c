// Platform stand-in: a main table and the entity it belongs to.
package kd.bos.entity;

public class TableDefine {

    private final String entityNumber;

    public TableDefine(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public String getEntityNumber() {
        return entityNumber;
    }
}
