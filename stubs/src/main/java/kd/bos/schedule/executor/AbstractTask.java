/*
 * Stand-in for the platform's schedule-task base: the scheduler (standin.Schedules.dispatch)
 * creates the task class and calls execute with the request context and the job's parameters.
 */
package kd.bos.schedule.executor;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;
}
