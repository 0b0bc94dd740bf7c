// Platform stand-in: the result of a conversion, with the target bills it made.
package kd.bos.entity.botp.runtime;

import java.util.List;
import java.util.function.BiConsumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;

public class ConvertOperationResult extends OperationResult {

    private final List<DynamicObject> targets;

    public ConvertOperationResult(boolean success, String message, List<DynamicObject> targets) {
        super(success, message);
        this.targets = targets;
    }

    /** The target bills, not yet saved, after the loader has read their references. */
    public List<DynamicObject> loadTargetDataObjects(BiConsumer<Object[], IDataEntityType> loader, MainEntityType targetType) {
        loader.accept(targets.toArray(), targetType);
        return targets;
    }
}
