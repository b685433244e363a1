/*
 * Stand-in for the platform's serialization helpers: JSON through fastjson, and objects held as
 * Base64 text (either Base64 of JSON text, or Base64 of a Java-serialized object).
 */
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

    private SerializationUtils() {
    }

    public static String toJsonString(Object object) {
        return JSON.toJSONString(object);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }

    /**
     * The object held by a Base64 text: a Java-serialized object, or JSON read as standin.Host reads its
     * arguments (maps, lists, whole numbers as longs, {"$entity": ..., "$pk": ...} as records), since the
     * platform's serialized records cannot be made here.
     */
    public static Object deSerializeFromBase64(String base64) {
        if (base64 == null || base64.isEmpty()) {
            return null;
        }
        byte[] bytes = Base64.getDecoder().decode(base64.trim());
        if (bytes.length > 1 && (bytes[0] & 0xFF) == 0xAC && (bytes[1] & 0xFF) == 0xED) {
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
                return in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalArgumentException("cannot read the serialized object", e);
            }
        }
        return standin.Host.restore(JSON.parse(new String(bytes, StandardCharsets.UTF_8)));
    }
}
