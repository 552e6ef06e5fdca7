// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import java.util.HashMap;
import java.util.Map;

public class Merchant {
    private long id;
    private String name;
    private Map<String, String> attributes = new HashMap<>();

    public long getId() { return id; }

    public String getName() { return name; }

    public Map<String, String> getAttributes() { return attributes; }
}
