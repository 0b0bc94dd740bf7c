// Platform stand-in: a selected bill, or one row of it when an entry row is named.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

    private final Object primaryKeyValue;

    private String entryEntityKey;

    private Object entryPrimaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public String getEntryEntityKey() {
        return entryEntityKey;
    }

    public void setEntryEntityKey(String entryEntityKey) {
        this.entryEntityKey = entryEntityKey;
    }

    public Object getEntryPrimaryKeyValue() {
        return entryPrimaryKeyValue;
    }

    public void setEntryPrimaryKeyValue(Object entryPrimaryKeyValue) {
        this.entryPrimaryKeyValue = entryPrimaryKeyValue;
    }
}
