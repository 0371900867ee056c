/*
 * Turns a Gson JSON tree into plain Java values without target classes. Null stays null, objects
 * become HashMaps, arrays become Object arrays, and primitives become Boolean, String or the
 * smallest fitting number type. deserialize picks the branch, and the array and object handlers
 * call it again for each child, so nesting of any depth is converted.
 */
package com.melbeto.proxy;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class NaturalDeserializer implements JsonDeserializer<Object> {
    public Object deserialize(JsonElement json, Type typeOfT,
            JsonDeserializationContext context) {
        if (json.isJsonNull()) {
            return null;
        } else if (json.isJsonPrimitive()) {
            return handlePrimitive(json.getAsJsonPrimitive());
        } else if (json.isJsonArray()) {
            return handleArray(json.getAsJsonArray(), context);
        } else {
            return handleObject(json.getAsJsonObject(), context);
        }
    }
    
    private Object handlePrimitive(JsonPrimitive json) {
        if (json.isBoolean()) {
            return json.getAsBoolean();
        } else if (json.isString()) {
            return json.getAsString();
        } else {
            // Numbers go through BigDecimal so whole values can be told from fractions without
            // rounding: 42 gives Integer, 3000000000 gives Long, 2.5 gives Double, and 2.0 counts
            // as whole and gives Integer 2.
            BigDecimal bigDec = json.getAsBigDecimal();
            try {
                // Only tests for a zero fractional part; the result itself is discarded.
                bigDec.toBigIntegerExact();
                try {
                    return bigDec.intValueExact();
                } catch (ArithmeticException e) {
                    // Whole values beyond the long range throw here and become Double.
                    return bigDec.longValueExact();
                }
            } catch (ArithmeticException e) {
                return bigDec.doubleValue();
            }
        }
    }
    
    private Object handleArray(JsonArray json, JsonDeserializationContext context) {
        Object[] array = new Object[json.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = deserialize(json.get(i), Object.class, context);
        }
        return array;
    }
    
    private Object handleObject(JsonObject json, JsonDeserializationContext context) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            map.put(entry.getKey(), deserialize(entry.getValue(), Object.class, context));
        }
        return map;
    }
}
