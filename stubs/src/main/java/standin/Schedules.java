/*
 * Stand-in machinery, not part of the platform: the schedule centre. It keeps the state of
 * schedules (enabled or not) and of job runs (TaskInfo: status SCHEDULED, RUNNING, COMPLETED or
 * ABORTED (the status the product reads for a failed run), and the failure reason), persisted in <home>/data/_schedules.json so that a host run
 * shows them.
 *
 * As on the platform, a job runs after the request that created it: dispatch records the job and
 * queues it with the current RequestContext, and runPending (called by the host once its own work
 * is done) runs the queued jobs in-process, in order, including jobs that they dispatch. A job
 * run creates the task class, calls its execute with the context and the job's parameters, and
 * records how it ended (the failure reason is the message of a platform exception, else the
 * exception's class and message). Running at once inside dispatch would let the creator's later
 * save of its own copy of a record overwrite what the job wrote.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public final class Schedules {

    public static final String SCHEDULED = "SCHEDULED";
    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String ABORTED = "ABORTED";

    private static final Log LOG = LogFactory.getLog(Schedules.class);
    private static final String FILE = "_schedules.json";

    private static final Deque<Job> PENDING = new ArrayDeque<>();

    private static Map<String, Map<String, Object>> schedules;
    private static Map<String, Map<String, Object>> tasks;

    static {
        Home.onOpen(Schedules::reset);
    }

    private Schedules() {
    }

    /**
     * Records a job of the task class (an AbstractTask) with a copy of the parameters and queues it
     * with the current RequestContext; returns the id of the run. runPending runs it.
     */
    public static String dispatch(String taskClassName, Map<String, Object> params) {
        String id = Ids.nextString();
        Map<String, Object> jobParams = params == null ? new HashMap<>() : new HashMap<>(params);
        Map<String, Object> run = new LinkedHashMap<>();
        run.put("id", id);
        run.put("taskClassName", taskClassName);
        run.put("params", plain(jobParams));
        run.put("status", SCHEDULED);
        run.put("dispatchTime", LocalDateTime.now().toString());
        synchronized (Schedules.class) {
            record(id, run);
            PENDING.add(new Job(id, taskClassName, jobParams, RequestContext.get()));
        }
        return id;
    }

    /**
     * Runs the queued jobs one after another, jobs dispatched meanwhile included, and returns their
     * ids. A failing job is recorded as ABORTED with its reason and logged; it does not throw.
     */
    public static List<String> runPending() {
        List<String> ran = new ArrayList<>();
        Job job;
        while ((job = next()) != null) {
            run(job);
            ran.add(job.id);
        }
        return ran;
    }

    private static synchronized Job next() {
        return PENDING.poll();
    }

    private static void run(Job job) {
        synchronized (Schedules.class) {
            Map<String, Object> run = tasks().get(job.id);
            run.put("status", RUNNING);
            run.put("startTime", LocalDateTime.now().toString());
            save();
        }
        String status = ABORTED;
        String reason = null;
        try {
            Class<?> type = Class.forName(job.taskClassName, true, loader());
            AbstractTask task = (AbstractTask) type.getDeclaredConstructor().newInstance();
            task.execute(job.context, job.params);
            status = COMPLETED;
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            reason = cause instanceof KDException && cause.getMessage() != null ? cause.getMessage() : cause.toString();
            LOG.error("job " + job.id + " (" + job.taskClassName + ") failed", cause);
            if (e instanceof Error) {
                throw (Error) e;
            }
        } finally {
            finish(job.id, status, reason);
        }
    }

    /** The run with this id, or null when there is none. */
    public static synchronized TaskInfo task(String id) {
        Map<String, Object> run = id == null ? null : tasks().get(id);
        if (run == null) {
            return null;
        }
        return new TaskInfo(id, (String) run.get("taskClassName"), (String) run.get("status"), (String) run.get("failureReason"));
    }

    public static synchronized void disableSchedule(String scheduleId) {
        setEnabled(scheduleId, false);
    }

    private static void setEnabled(String scheduleId, boolean enabled) {
        Map<String, Object> schedule = schedules().computeIfAbsent(scheduleId, key -> new LinkedHashMap<>());
        schedule.put("id", scheduleId);
        schedule.put("enabled", enabled);
        schedule.put("modifyTime", LocalDateTime.now().toString());
        save();
    }

    private static synchronized void record(String id, Map<String, Object> run) {
        tasks().put(id, run);
        save();
    }

    private static synchronized void finish(String id, String status, String reason) {
        Map<String, Object> run = tasks().get(id);
        run.put("status", status);
        run.put("failureReason", reason);
        run.put("endTime", LocalDateTime.now().toString());
        save();
    }

    private static Map<String, Map<String, Object>> schedules() {
        load();
        return schedules;
    }

    private static Map<String, Map<String, Object>> tasks() {
        load();
        return tasks;
    }

    private static void load() {
        if (schedules != null) {
            return;
        }
        schedules = new LinkedHashMap<>();
        tasks = new LinkedHashMap<>();
        Path file = file();
        if (!Files.isRegularFile(file)) {
            return;
        }
        try {
            JSONObject state = JSON.parseObject(Files.readString(file, StandardCharsets.UTF_8));
            read(state.getJSONObject("schedules"), schedules);
            read(state.getJSONObject("tasks"), tasks);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static void read(JSONObject from, Map<String, Map<String, Object>> to) {
        if (from != null) {
            for (String key : from.keySet()) {
                to.put(key, new LinkedHashMap<>(from.getJSONObject(key)));
            }
        }
    }

    private static void save() {
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("schedules", schedules);
        state.put("tasks", tasks);
        try {
            Files.writeString(file(), JSON.toJSONString(state, SerializerFeature.PrettyFormat), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static synchronized void reset() {
        schedules = null;
        tasks = null;
        PENDING.clear();
    }

    private static Path file() {
        return Home.sub("data").resolve(FILE);
    }

    private static Map<String, Object> plain(Map<String, Object> params) {
        Map<String, Object> values = new LinkedHashMap<>();
        params.forEach((key, value) -> values.put(key, value == null || value instanceof Number
                || value instanceof Boolean || value instanceof CharSequence ? value : value.toString()));
        return values;
    }

    private static ClassLoader loader() {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return loader != null ? loader : Schedules.class.getClassLoader();
    }

    /** A queued job: what to run and with which context. */
    private static final class Job {

        private final String id;
        private final String taskClassName;
        private final Map<String, Object> params;
        private final RequestContext context;

        Job(String id, String taskClassName, Map<String, Object> params, RequestContext context) {
            this.id = id;
            this.taskClassName = taskClassName;
            this.params = params;
            this.context = context;
        }
    }
}
