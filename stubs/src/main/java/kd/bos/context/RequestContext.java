// Platform stand-in: the context of the request a task runs in; it holds nothing here.
package kd.bos.context;

public class RequestContext {
}
