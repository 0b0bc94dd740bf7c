// Platform stand-in: reads the records that references name; references are whole records here, so nothing is left to read.
package kd.bos.data;

import kd.bos.dataentity.metadata.IDataEntityType;

public class BusinessDataReader {

    public static void loadRefence(Object[] dataEntities, IDataEntityType type) {
    }
}
