// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

import java.util.HashMap;
import java.util.Map;

/** A kiosk tile; its "openAction" attribute is what a tap does (see OpenAction). */
public class Media {
    private long id;
    private long parentId;
    private String name;
    private Image image;
    private Map<String, String> attributes = new HashMap<>();

    public long getId() { return id; }
    public long getParentId() { return parentId; }
    public String getName() { return name; }
    public Image getImage() { return image; }
    public String getAttribute(String name) { return attributes.get(name); }
}
