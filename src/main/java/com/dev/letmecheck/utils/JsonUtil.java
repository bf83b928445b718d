/*
 * Wraps one shared Jackson ObjectMapper for converting between JSON text and Java objects, maps or
 * lists of maps. Parse and write errors are rethrown as RuntimeException with the cause kept. Each
 * method handles blank input differently: a fresh instance, null, or a parse error.
 */
package com.dev.letmecheck.utils;

import android.util.Log;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * JSON转换 Util
 */

public final class JsonUtil {
	static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	static {
		// Every Date field that goes through this mapper is written and parsed with this pattern.
		OBJECT_MAPPER.setDateFormat(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
	}

	private JsonUtil() {
	}

	public static ObjectMapper getObjectMapper() {
		return OBJECT_MAPPER;
	}

	public static class NullSerializer extends JsonSerializer<Object> {
		@Override
		public void serialize(Object o, JsonGenerator jsonGenerator, SerializerProvider serializerProvider)
				throws IOException {
			// Casting null to String picks the writeString(String) overload, so any value this
			// serializer handles is written as a null string.
			jsonGenerator.writeString((String) null);
		}
	}

	public static <T> T jsonToObject(String jsonString, Class<T> classzz) {
        T result;
        try {
            // Blank or null text gives a new instance from the no-argument constructor rather than
            // null; a class without one fails and ends in the RuntimeException below.
            result = StringUtils.isBlank(jsonString) ? classzz.newInstance() : OBJECT_MAPPER.readValue(jsonString, classzz);
        } catch (Exception e) {
            Log.e("JsonUtil", e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
        return result;
	}

    public static String toJson(Object object, boolean isPretty) {
        try {
            String jsonString;
            if (isPretty) {
                jsonString = OBJECT_MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(object);
            } else {
                jsonString = OBJECT_MAPPER.writeValueAsString(object);
            }
            return jsonString;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

	public static <T> T jsonToGenericObject(String jsonString, TypeReference<T> tr) {
        T result;
        try {
            // Unlike jsonToObject, blank text gives null here.
            result = StringUtils.isBlank(jsonString) ? null : OBJECT_MAPPER.readValue(jsonString, tr);
        } catch (Exception e) {
            Log.e("JsonUtil", e.getMessage());
            throw new RuntimeException(e.getMessage(), e);
        }
        return result;

	}

    /**
     * json to Map
     *
     * @param jsonString
     * @return
     */
    public static Map<String, Object> json2Map(String jsonString) {
        try {
            // There is no blank check: empty text reaches the mapper and fails as a
            // RuntimeException, and the raw Map.class result is returned unchecked.
            return OBJECT_MAPPER.readValue(jsonString, Map.class);
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

	/**
	 * Blank text returns null. Although the method declares Exception, failures arrive as
	 * RuntimeException from jsonToGenericObject.
	 */
	public static List<Map<String, Object>> getListMap(String json) throws Exception {
		return jsonToGenericObject(json, new TypeReference<List<Map<String, Object>>>() {
		});
	}
}
