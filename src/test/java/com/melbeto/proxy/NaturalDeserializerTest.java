/*
 * Checks that a Gson instance with NaturalDeserializer registered for Object turns one mixed JSON
 * array into plain Java values: whole numbers become Integer or Long by size, other numbers become
 * Double, arrays become Object[] and objects become HashMap.
 */
package com.melbeto.proxy;

import static org.junit.Assert.*;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;

import org.junit.Test;

public class NaturalDeserializerTest {
    @Test
    public void jsonBecomesPlainJavaValues() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Object.class, new NaturalDeserializer())
                .create();
        Object[] values = (Object[]) gson.fromJson(
                "[5, 3000000000, 2.5, 2.0, true, \"s\", null, [1, [2]], {\"k\": {\"n\": 1}}, 1e20]",
                Object.class);
        assertEquals(Integer.valueOf(5), values[0]);
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so it is expected as a Long.
        assertEquals(Long.valueOf(3000000000L), values[1]);
        assertEquals(Double.valueOf(2.5), values[2]);
        // 2.0 has no fractional part, so it is expected back as Integer 2, not as a Double.
        assertEquals(Integer.valueOf(2), values[3]);
        assertEquals(Boolean.TRUE, values[4]);
        assertEquals("s", values[5]);
        assertNull(values[6]);
        assertArrayEquals(new Object[] {1, new Object[] {2}}, (Object[]) values[7]);
        HashMap<?, ?> map = (HashMap<?, ?>) values[8];
        assertEquals(1, ((HashMap<?, ?>) map.get("k")).get("n"));
        // 1e20 is beyond the range of a long (about 9.2e18), so it stays a Double.
        assertEquals(Double.valueOf(1e20), values[9]);
    }
}
