// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import java.util.HashMap;
import java.util.Map;

/** A "key,value;key,value" setting read as a map. */
public class DrarivioMap {
    private final Map<String, String> map = new HashMap<>();

    public DrarivioMap(String encoded) {
        if (encoded == null) {
            return;
        }
        for (String pair : encoded.split(";")) {
            String[] keyValue = pair.split(",", 2);
            if (keyValue.length == 2) {
                map.put(keyValue[0].trim(), keyValue[1].trim());
            }
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(map.get(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public String getString(String key, String defaultValue) {
        return map.containsKey(key) ? map.get(key) : defaultValue;
    }
}
