package com.bradalin.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Key-value object sent to and received from the cloud. A JSON reply maps objects to ACObject,
 * arrays to ArrayList, whole numbers to Long, other numbers to Double.
 */
public class ACObject {

    /**
     * Insertion order is kept, so JSON keys come out in the order they were put.
     */
    private final Map<String, Object> objectData = new LinkedHashMap<>();

    public void put(String key, Object value) {
        objectData.put(key, value);
    }

    /**
     * The stored value, typed by the caller: {@code ArrayList<ACObject> data = msg.get("data")}.
     */
    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        return (T) objectData.get(key);
    }

    public String getString(String key) {
        return (String) objectData.get(key);
    }

    /**
     * Any stored number is narrowed to int. A missing key gives 0.
     */
    public int getInt(String key) {
        Object value = objectData.get(key);
        // A stored value that is not a Number, such as a String, throws ClassCastException.
        return value == null ? 0 : ((Number) value).intValue();
    }

    public long getLong(String key) {
        Object value = objectData.get(key);
        // Same rule as getInt: a missing key gives 0, a non-number throws.
        return value == null ? 0L : ((Number) value).longValue();
    }

    public boolean getBoolean(String key) {
        Object value = objectData.get(key);
        // A missing key reads as false; a non-Boolean value throws ClassCastException.
        return value != null && (Boolean) value;
    }

    public ACObject getACObject(String key) {
        return (ACObject) objectData.get(key);
    }

    /**
     * The object as JSON text; this is also the body of a service request.
     */
    @Override
    public String toString() {
        // Equal contents put in a different order give different text, which matters where the
        // text is compared.
        return toJson(this).toString();
    }

    private static JsonElement toJson(Object value) {
        if (value == null) {
            // A key stored with null is kept and written as JSON null.
            return JsonNull.INSTANCE;
        } else if (value instanceof ACObject) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, Object> entry : ((ACObject) value).objectData.entrySet()) {
                object.add(entry.getKey(), toJson(entry.getValue()));
            }
            return object;
        } else if (value instanceof List) {
            JsonArray array = new JsonArray();
            for (Object item : (List<?>) value) {
                array.add(toJson(item));
            }
            return array;
        } else if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        } else if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        } else {
            // Anything else, including a Map or an enum, is written as its toString() text.
            return new JsonPrimitive(value.toString());
        }
    }
}
