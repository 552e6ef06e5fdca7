// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

public class Promos {
    private long id;
    private Image image;
    private String clickToUrl;
    private String clickToCall;

    public long getId() { return id; }
    public Image getImage() { return image; }
    public String getClickToUrl() { return clickToUrl; }
    public String getClickToCall() { return clickToCall; }
}
