// Platform stand-in: the entity cache's manager; there is no entity cache here, so nothing is removed.
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IDataEntityType;

public class DataEntityCacheManager {

    public DataEntityCacheManager(IDataEntityType dataEntityType) {
    }

    public void removeByDt() {
    }
}
