// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import java.util.HashMap;
import java.util.Map;

/** The app's settings (name to value); overrides, e.g. a merchant's attributes, are laid over them. */
public class Settings {
    private Map<String, String> values = new HashMap<>();
    private Map<String, String> overrides = new HashMap<>();

    private String value(String key) {
        return overrides.containsKey(key) ? overrides.get(key) : values.get(key);
    }

    public String getString(String key, String defaultValue) {
        String value = value(key);
        return value != null ? value : defaultValue;
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        String value = getString(key, "").trim();
        return value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false") ? Boolean.parseBoolean(value) : defaultValue;
    }

    public long getLong(String key, long defaultValue) {
        try {
            return Long.parseLong(getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getString(key, "").trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public boolean hasKey(String key) { return overrides.containsKey(key) || values.containsKey(key); }

    public void setOverrides(Map<String, String> overrides) {
        this.overrides = overrides == null ? new HashMap<String, String>() : new HashMap<>(overrides);
    }
}
