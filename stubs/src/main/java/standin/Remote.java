/*
 * Stand-in machinery, not part of the platform: the one stand-in for other products' servers that
 * the business layer calls through HRMServiceHelper.invokeBizService (the transfer platform, cloud
 * "imsc", apps "ricc" / "iptm") and MSServiceHelper.invokeCommonService (the conversion and
 * packaging services configured on config items). Each call is logged with its arguments and its
 * answer to System.err and, one JSON object per line, to <home>/data/remote-calls.jsonl. The answer
 * has the shape the caller reads and is built from the arguments:
 * - saveConfigItem / saveConfigTree / savePackScheme: success when every record sent has an id and
 *   a number, with the ids and numbers received under "data"; otherwise failure naming the rows;
 * - delConfigItems / delConfigTrees: success with the ids received under "data";
 * - validationConversionData / specialFieldPackaging: success with the rows received, each marked
 *   successful (entry rows included) and its values left as they came;
 * - a post-sync service (its method named by the configuration; the entity number and the synced
 *   rows' id -> number): success, with no per-row errors;
 * - anything else: failure saying that the server has no such service or method.
 */
package standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.hr.hbp.business.init.model.transfer.FieldBean;
import kd.hr.hbp.business.init.model.transfer.RowDataBean;
import kd.hr.hbp.common.mservice.HRMServiceResult;

public final class Remote {

    /** Log file of the calls, under the platform home's data folder. */
    public static final String LOG_FILE = "remote-calls.jsonl";

    private static final String TRANSFER_CLOUD = "imsc";
    private static final Set<String> TRANSFER_APPS = Set.of("ricc", "iptm");

    private Remote() {
    }

    /** A call to a business service of another product; the answer is a JSON object with "success" and "msg". */
    public static JSONObject invokeBizService(String cloud, String app, String service, String method, Object[] args) {
        JSONObject reply = answerBizService(cloud, app, service, method, args == null ? new Object[0] : args);
        log("invokeBizService", cloud, app, service, method, args, reply);
        return reply;
    }

    /** A call to a configured common micro-service; the answer is an HRMServiceResult. */
    public static HRMServiceResult invokeCommonService(String cloud, String app, String service, String method, Object[] args) {
        HRMServiceResult reply = answerCommonService(service, method, args == null ? new Object[0] : args);
        log("invokeCommonService", cloud, app, service, method, args, reply);
        return reply;
    }

    private static JSONObject answerBizService(String cloud, String app, String service, String method, Object[] args) {
        if (!TRANSFER_CLOUD.equals(cloud) || !TRANSFER_APPS.contains(app)) {
            return failure("no server for cloud " + cloud + ", app " + app);
        }
        String call = service + "." + method;
        switch (call) {
            case "configItemService.saveConfigItem":
            case "configItemService.saveConfigTree":
            case "packSchemeService.savePackScheme":
                return saved(call, firstList(args));
            case "configItemService.delConfigItems":
            case "configItemService.delConfigTrees":
                return deleted(call, firstList(args));
            default:
                return failure("no method " + call + " on " + cloud + "/" + app);
        }
    }

    private static JSONObject saved(String call, List<?> records) {
        if (records == null) {
            return failure(call + ": the argument is not a list of records");
        }
        JSONArray data = new JSONArray();
        List<String> wrong = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) {
            Object record = records.get(i);
            Map<?, ?> map = record instanceof Map ? (Map<?, ?>) record : null;
            Object id = map == null ? null : map.get("id");
            Object number = map == null ? null : map.get("number");
            if (id == null || number == null || number.toString().isEmpty()) {
                wrong.add("row " + (i + 1) + (map == null ? " is not a record" : " has no id or number"));
                continue;
            }
            JSONObject one = new JSONObject();
            one.put("id", id);
            one.put("number", number);
            data.add(one);
        }
        if (!wrong.isEmpty()) {
            return failure(call + ": " + String.join("; ", wrong));
        }
        JSONObject reply = new JSONObject();
        reply.put("success", "true");
        reply.put("msg", "");
        reply.put("data", data);
        return reply;
    }

    private static JSONObject deleted(String call, List<?> ids) {
        if (ids == null) {
            return failure(call + ": the argument is not a list of ids");
        }
        JSONObject reply = new JSONObject();
        reply.put("success", "true");
        reply.put("msg", "");
        reply.put("data", new JSONArray(new ArrayList<Object>(ids)));
        return reply;
    }

    private static List<?> firstList(Object[] args) {
        if (args.length == 0) {
            return null;
        }
        if (args[0] instanceof List) {
            return (List<?>) args[0];
        }
        if (args[0] instanceof Collection) {
            return new ArrayList<>((Collection<?>) args[0]);
        }
        if (args[0] instanceof Object[]) {
            return Arrays.asList((Object[]) args[0]);
        }
        return null;
    }

    private static JSONObject failure(String message) {
        JSONObject reply = new JSONObject();
        reply.put("success", "false");
        reply.put("msg", message);
        return reply;
    }

    private static HRMServiceResult answerCommonService(String service, String method, Object[] args) {
        if (args.length == 2 && args[0] instanceof String && args[1] instanceof Map) {
            return new HRMServiceResult(true, "", new LinkedHashMap<>());
        }
        if (!"validationConversionData".equals(method) && !"specialFieldPackaging".equals(method)) {
            return new HRMServiceResult(false, "no method " + service + "." + method, null);
        }
        if (args.length < 2 || !(args[1] instanceof List)) {
            return new HRMServiceResult(false, service + "." + method + ": the second argument is not a list of rows", null);
        }
        List<RowDataBean> rows = new ArrayList<>();
        for (Object row : (List<?>) args[1]) {
            if (!(row instanceof RowDataBean)) {
                return new HRMServiceResult(false, service + "." + method + ": a row is not a RowDataBean", null);
            }
            rows.add(answerRow((RowDataBean) row));
        }
        return new HRMServiceResult(true, "", rows);
    }

    private static RowDataBean answerRow(RowDataBean row) {
        RowDataBean answer = new RowDataBean();
        answer.setBoId(row.getBoId());
        answer.setIndex(row.getIndex());
        answer.setRowPkId(row.getRowPkId());
        answer.setStructLongId(row.getStructLongId());
        answer.setParentId(row.getParentId());
        List<FieldBean> fields = new ArrayList<>();
        if (row.getFieldBeanList() != null) {
            for (FieldBean field : row.getFieldBeanList()) {
                FieldBean copy = new FieldBean(field.getFieldName());
                copy.setFieldType(field.getFieldType());
                copy.setParentId(field.getParentId());
                copy.setRelF7IdVal(field.getRelF7IdVal());
                copy.setCustomValue(field.getCustomValue());
                copy.setFieldValue(answerValue(field.getFieldValue()));
                fields.add(copy);
            }
        }
        answer.setFieldBeanList(fields);
        answer.setSuccess(true);
        answer.setMessage("");
        return answer;
    }

    /** Entry values (lists of rows) are answered row by row; every other value goes back as it came. */
    private static Object answerValue(Object value) {
        if (!(value instanceof List) || ((List<?>) value).isEmpty()
                || !(((List<?>) value).get(0) instanceof RowDataBean)) {
            return value;
        }
        List<RowDataBean> rows = new ArrayList<>();
        for (Object row : (List<?>) value) {
            rows.add(answerRow((RowDataBean) row));
        }
        return rows;
    }

    private static synchronized void log(String via, String cloud, String app, String service, String method,
                                         Object[] args, Object reply) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("time", OffsetDateTime.now().toString());
        entry.put("via", via);
        entry.put("cloud", cloud);
        entry.put("app", app);
        entry.put("service", service);
        entry.put("method", method);
        entry.put("args", args);
        entry.put("reply", reply);
        String line;
        try {
            line = JSON.toJSONString(entry, SerializerFeature.DisableCircularReferenceDetect,
                SerializerFeature.WriteNonStringKeyAsString);
        } catch (RuntimeException | StackOverflowError e) {
            entry.put("args", String.valueOf(args == null ? null : Arrays.asList(args)));
            entry.put("reply", String.valueOf(reply));
            line = JSON.toJSONString(entry);
        }
        System.err.println("[remote] " + cloud + "/" + app + " " + service + "." + method + " " + line);
        Path file = Home.sub("data").resolve(LOG_FILE);
        try {
            Files.writeString(file, line + System.lineSeparator(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot write " + file, e);
        }
    }
}
