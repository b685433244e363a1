/*
 * Stand-in machinery, not part of the platform: the host example. It does the platform's part of a run
 * and no more: it opens the platform home (-Dplatform.home=DIR), sets the request context, runs one job
 * named on the command line, prints the result as JSON (for a void method, the arguments as the call
 * left them) and writes the store back.
 *
 *   Host [--user=ID] [--lang=zh_CN] [--trace=ID] task    <task class> [key=value ...]
 *   Host [options]                               service <service interface> <method> [json ...]
 *   Host [options]                               static  <class> <method> [json ...]
 *
 * A service is looked up through the product's own ServiceFactory. Each json argument is converted to
 * the method's parameter type; a record is {"$entity": "<entity number>", "$pk": <id>} for a stored one
 * (any other field given is set on it, as a caller changes a loaded record),
 * or {"$entity": "<entity number>", "<field>": <value>, "<entry>": [{...}]} for a new one; with
 * "$entry": "<entry>" it stands for that record's entry rows; records may sit inside a list or map
 * argument; an entity type is given by its entity number; a stream is the url of a file under the
 * home's files/.
 */
package standin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.ValueFilter;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.lang.Lang;
import kd.bos.schedule.executor.AbstractTask;
import kd.hdtc.hrcc.business.common.ServiceFactory;
import kd.hdtc.hrdbs.common.factory.ExecutorFactory;

public final class Host {

    private Host() {
    }

    public static void main(String[] args) throws Exception {
        RequestContext ctx = new RequestContext();
        ctx.setCurrUserId(1L);
        ctx.setUserName("host");
        ctx.setTenantId("tenant");
        ctx.setAccountId("account");
        ctx.setTraceId(Ids.nextString());
        int i = 0;
        for (; i < args.length && args[i].startsWith("--"); i++) {
            String[] kv = args[i].substring(2).split("=", 2);
            switch (kv[0]) {
                case "user":
                    ctx.setCurrUserId(Long.parseLong(kv[1]));
                    break;
                case "lang":
                    ctx.setLang(Lang.valueOf(kv[1]));
                    break;
                case "trace":
                    ctx.setTraceId(kv[1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        if (args.length - i < 2) {
            System.err.println("usage: Host [--user=ID] [--lang=LANG] [--trace=ID] task CLASS [k=v ...] | service INTERFACE METHOD [json ...] | static CLASS METHOD [json ...]");
            System.exit(2);
        }
        Home.dir();
        RequestContext.set(ctx);
        String mode = args[i];
        List<String> rest = Arrays.asList(args).subList(i + 1, args.length);
        int code = 0;
        try {
            Object result = run(mode, rest, ctx);
            settle();
            System.out.println(toJson(result));
        } catch (Throwable e) {
            Throwable cause = e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
            cause.printStackTrace();
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", cause.getClass().getName());
            error.put("message", cause.getMessage());
            System.out.println(toJson(error));
            code = 1;
        } finally {
            Store.writeBack();
        }
        System.exit(code);
    }

    /**
     * Lets what the job started in the background finish, as the platform would after the request: the
     * fire-and-forget pool, then the schedule jobs the run dispatched (and those they dispatch).
     */
    public static void settle() throws Exception {
        do {
            ExecutorFactory.getSingleThreadPool().getExecutor().submit(() -> { }).get();
        } while (!Schedules.runPending().isEmpty());
    }

    static Object run(String mode, List<String> args, RequestContext ctx) throws Exception {
        Class<?> cls = Class.forName(args.get(0));
        List<String> jsonArgs = args.subList(Math.min(2, args.size()), args.size());
        switch (mode) {
            case "task":
                Map<String, Object> params = new HashMap<>();
                for (String kv : args.subList(1, args.size())) {
                    String[] pair = kv.split("=", 2);
                    params.put(pair[0], pair.length > 1 ? pair[1] : "");
                }
                AbstractTask task = (AbstractTask) cls.getDeclaredConstructor().newInstance();
                task.execute(ctx, params);
                Map<String, Object> done = new LinkedHashMap<>();
                done.put("task", cls.getName());
                done.put("status", "done");
                return done;
            case "service":
                return invoke(ServiceFactory.getService(cls), cls, args.get(1), jsonArgs);
            case "static":
                return invoke(null, cls, args.get(1), jsonArgs);
            default:
                throw new IllegalArgumentException("unknown mode " + mode);
        }
    }

    /** Runs the first method of the name whose parameters the json arguments convert to (overloads are tried in turn). */
    private static Object invoke(Object target, Class<?> cls, String name, List<String> jsonArgs) throws Exception {
        RuntimeException unconverted = null;
        Method[] methods = cls.getMethods();
        Arrays.sort(methods, java.util.Comparator.comparingInt(method -> textTaken(method, jsonArgs)));
        for (Method method : methods) {
            if (method.getName().equals(name) && method.getParameterCount() == jsonArgs.size()
                    && (target != null || Modifier.isStatic(method.getModifiers()))) {
                Type[] types = method.getGenericParameterTypes();
                Object[] values = new Object[types.length];
                try {
                    for (int k = 0; k < types.length; k++) {
                        values[k] = convert(jsonArgs.get(k), types[k]);
                    }
                } catch (RuntimeException e) {
                    unconverted = e;
                    continue;
                }
                Object result = method.invoke(target, values);
                // a method without a result answers through its arguments: the caller reads them after the call
                return method.getReturnType() == void.class ? Map.of("arguments", Arrays.asList(values)) : result;
            }
        }
        if (unconverted != null) {
            throw unconverted;
        }
        throw new NoSuchMethodException(cls.getName() + "." + name + " with " + jsonArgs.size() + " arguments");
    }

    /** How many json objects or arrays the method would take as plain text or untyped: an overload that parses them is tried first. */
    private static int textTaken(Method method, List<String> jsonArgs) {
        int taken = 0;
        for (int k = 0; k < Math.min(method.getParameterCount(), jsonArgs.size()); k++) {
            String text = jsonArgs.get(k);
            Class<?> type = method.getParameterTypes()[k];
            taken += (type == String.class || type == Object.class) && (text.startsWith("{") || text.startsWith("[")) ? 1 : 0;
        }
        return taken;
    }

    private static Object convert(String text, Type type) {
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (raw == String.class && !text.startsWith("\"")) {
            return text;
        }
        if (raw == java.io.InputStream.class) {
            return FilesStore.open(text.startsWith("\"") ? JSON.parseObject(text, String.class) : text);
        }
        if (mentionsRecord(type)) {
            return toRecords(JSON.parse(text), type);
        }
        if (kd.bos.entity.MainEntityType.class.isAssignableFrom(raw)) {
            return Metadata.type(text.startsWith("\"") ? JSON.parseObject(text, String.class) : text);
        }
        boolean plainHolder = Collection.class.isAssignableFrom(raw) || Map.class.isAssignableFrom(raw) || raw == Object.class;
        if (DynamicObjectCollection.class.isAssignableFrom(raw) || plainHolder && text.contains("\"$entity\"")) {
            return restore(JSON.parse(text));
        }
        if (raw.getName().startsWith("kd.bos.") && Arrays.stream(raw.getConstructors()).anyMatch(c -> c.getParameterCount() == 0)) {
            // a platform object without setters (an OperationResult) is given by the names of its fields
            return JSON.parseObject(text, type, com.alibaba.fastjson.parser.Feature.SupportNonPublicField);
        }
        return JSON.parseObject(text, type);
    }

    /**
     * Json as the platform would have handed it over: an object naming "$entity" is a record (with "$entry",
     * that record's entry rows), other objects maps, arrays lists, whole numbers longs (as ids are).
     */
    public static Object restore(Object json) {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.containsKey("$entity")) {
                DynamicObject record = record(object);
                return object.containsKey("$entry") ? record.getDynamicObjectCollection(object.getString("$entry")) : record;
            }
            Map<String, Object> map = new LinkedHashMap<>();
            object.forEach((key, value) -> map.put(key, restore(value)));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            ((JSONArray) json).forEach(item -> list.add(restore(item)));
            return list;
        }
        return json instanceof Integer ? Long.valueOf((Integer) json) : json;
    }

    private static boolean mentionsRecord(Type type) {
        if (type instanceof ParameterizedType) {
            return Arrays.stream(((ParameterizedType) type).getActualTypeArguments()).anyMatch(Host::mentionsRecord);
        }
        Class<?> raw = (Class<?>) type;
        return DynamicObject.class.isAssignableFrom(raw) || raw.isArray() && DynamicObject.class.isAssignableFrom(raw.getComponentType());
    }

    private static Object toRecords(Object json, Type type) {
        if (json instanceof JSONObject) {
            return record((JSONObject) json);
        }
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        if (DynamicObject.class.isAssignableFrom(raw)) {
            // a list for a one-record parameter: an overload that takes several records fits it
            throw new IllegalArgumentException("a list of records where one record is taken");
        }
        List<DynamicObject> records = new ArrayList<>();
        for (Object item : (JSONArray) json) {
            records.add(record((JSONObject) item));
        }
        if (raw.isArray()) {
            return records.toArray((Object[]) Array.newInstance(raw.getComponentType(), 0));
        }
        return records;
    }

    private static DynamicObject record(JSONObject json) {
        String entity = json.getString("$entity");
        if (json.containsKey("$pk")) {
            DynamicObject[] loaded = Store.loadByPks(entity, null, new Object[]{json.get("$pk")});
            if (loaded.length == 0) {
                throw new IllegalArgumentException("no " + entity + " record " + json.get("$pk"));
            }
            fill(loaded[0], json);
            return loaded[0];
        }
        DynamicObject record = Store.newObject(entity);
        fill(record, json);
        return record;
    }

    private static void fill(DynamicObject record, JSONObject json) {
        for (Map.Entry<String, Object> field : json.entrySet()) {
            if (field.getKey().startsWith("$")) {
                continue;
            }
            if (field.getValue() instanceof JSONArray && record.get(field.getKey()) instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(field.getKey());
                for (Object row : (JSONArray) field.getValue()) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else {
                record.set(field.getKey(), field.getValue());
            }
        }
    }

    static String toJson(Object result) {
        ValueFilter records = (owner, name, value) -> plain(value, 0);
        // a result of the platform's or the product's own classes shows its class first
        com.alibaba.fastjson.serializer.BeforeFilter kind = new com.alibaba.fastjson.serializer.BeforeFilter() {
            @Override
            public void writeBefore(Object object) {
                if (object == result && object.getClass().getName().startsWith("kd.")) {
                    writeKeyValue("$class", object.getClass().getName());
                }
            }
        };
        return JSON.toJSONString(plain(result, 0), new com.alibaba.fastjson.serializer.SerializeFilter[]{records, kind},
                SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
    }

    /** Records become maps of their fields; a referenced record shows its id and number only; a field or entity type its name. */
    private static Object plain(Object value, int depth) {
        if (value instanceof kd.bos.orm.query.QFilter) {
            return value.toString();
        }
        if (value instanceof IMetadata) {
            return ((IMetadata) value).getName();
        }
        if (value instanceof DynamicObject) {
            DynamicObject record = (DynamicObject) value;
            Map<String, Object> map = new LinkedHashMap<>();
            for (IDataEntityProperty prop : record.getDynamicObjectType().getProperties()) {
                Object field = record.get(prop.getName());
                if (depth > 0 && !(field instanceof Collection) && !"id".equals(prop.getName()) && !"number".equals(prop.getName())) {
                    continue;
                }
                map.put(prop.getName(), plain(field, field instanceof Collection ? depth : depth + 1));
            }
            return map;
        }
        if (value instanceof Map) {
            Map<Object, Object> map = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((k, v) -> map.put(k, plain(v, depth)));
            return map;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            ((Collection<?>) value).forEach(v -> list.add(plain(v, depth)));
            return list;
        }
        if (value instanceof Object[]) {
            return plain(Arrays.asList((Object[]) value), depth);
        }
        return value;
    }
}
