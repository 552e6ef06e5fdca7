// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

public class Product {
    private long id;
    private String name;
    private String description;
    private String productType;
    private Image image;
    private String url;

    public long getId() { return id; }
    public String getName() { return name; }
    public String getDescription() { return description; }
    public String getProductType() { return productType; }
    public Image getImage() { return image; }
    public String getUrl() { return url; }
}
