// Platform stand-in: the type of a bill or base data record.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public class MainEntityType implements IDataEntityType {

    private final String name;

    public MainEntityType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }
}
