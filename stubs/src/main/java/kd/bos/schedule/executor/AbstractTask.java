/* Stand-in for the ERP platform (kd.bos): the base of a scheduled job. */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    /** Called by the scheduler with the job's request context and its parameters. */
    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
