package com.bradalin.cloudservice;

import com.bradalin.service.ACObject;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Converts ACObjects to and from the JSON text of push frames. Objects read back as ACObject,
 * arrays as ArrayList, whole numbers as Long and other numbers as Double.
 */
class ACObjectMarshaller {

    static String marshal(ACObject object) {
        return object.toString();
    }

    /**
     * Fills object with the fields of the JSON object in data (UTF-8).
     *
     * @throws IOException if data is not a JSON object
     */
    static void unmarshal(ACObject object, byte[] data) throws IOException {
        JsonElement root;
        try {
            // The charset-name form of new String declares UnsupportedEncodingException, an
            // IOException, although UTF-8 is always available.
            root = JsonParser.parseString(new String(data, "UTF-8"));
        } catch (JsonParseException e) {
            // Parse errors are rethrown as IOException, so callers handle a single exception type.
            throw new IOException(e);
        }
        // A top-level array or primitive is rejected, since only an object's fields can fill an
        // ACObject.
        if (!root.isJsonObject()) {
            throw new IOException("not a JSON object");
        }
        fill(object, root.getAsJsonObject());
    }

    private static void fill(ACObject object, JsonObject json) {
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            object.put(entry.getKey(), toValue(entry.getValue()));
        }
    }

    private static Object toValue(JsonElement element) {
        if (element.isJsonNull()) {
            // JSON null becomes a null field rather than being skipped.
            return null;
        } else if (element.isJsonObject()) {
            ACObject object = new ACObject();
            fill(object, element.getAsJsonObject());
            return object;
        } else if (element.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            for (JsonElement item : (JsonArray) element) {
                list.add(toValue(item));
            }
            return list;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        } else if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            // 3.0 and 1e2 strip to scale 0 and -2 and become Long 3 and 100; 2.5 becomes a Double.
            // longValue keeps only the low 64 bits of larger integers.
            if (number.stripTrailingZeros().scale() <= 0) {
                return number.longValue();
            }
            return number.doubleValue();
        }
        // Strings stay strings, even numeric-looking ones such as "12".
        return primitive.getAsString();
    }
}
