// Platform stand-in: the base of a scheduled task; the host calls execute.
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext rc, Map<String, Object> map) throws KDException;
}
