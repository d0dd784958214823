/*
 * Builds a HashMap from alternating key and value arguments, casting each key to String; the
 * offset overload first drops the leading from arguments and then pairs the rest the same way.
 */
package com.evdarix.api.util.map;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MapUtil {
    public static Map<String, Object> map(Object... variables) {
        int len = variables.length;
        Map<String, Object> map = new HashMap<>();
        // i < len - 1 leaves an odd last argument unpaired, so map("a", 1, "b") gives {a=1}; a
        // repeated key keeps its last value.
        for (int i = 0; i < len - 1; i += 2) {
            map.put((String) variables[i], variables[i + 1]);
        }
        return map;
    }

    public static Map<String, Object> map(int from, Object... variables) {
        int len = variables.length;
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = from; i < len; i++) {
            list.add(variables[i]);
        }
        return map(list.toArray());
    }
}
