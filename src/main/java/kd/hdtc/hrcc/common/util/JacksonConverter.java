/*
 * Turns beans into plain maps through Jackson, keyed by their bean properties; properties marked
 * @JsonIgnore are left out. Nested beans become nested maps and lists.
 */
package kd.hdtc.hrcc.common.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Jackson 对象转换工具
 */
public class JacksonConverter {

    /**
     * Values of any type may sit in the beans (field values are plain Objects), so a value without
     * bean properties becomes an empty map instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
    };

    private JacksonConverter() {
    }

    /**
     * 将对象列表转换为Map列表
     *
     * @param beans 对象列表
     * @return Map列表，入参为空时返回空列表
     */
    public static List<Map<String, Object>> convert(List<?> beans) {
        List<Map<String, Object>> mapList = new ArrayList<>(beans == null ? 0 : beans.size());
        if (beans == null) {
            return mapList;
        }
        for (Object bean : beans) {
            mapList.add(bean == null ? null : MAPPER.convertValue(bean, MAP_TYPE));
        }
        return mapList;
    }
}
