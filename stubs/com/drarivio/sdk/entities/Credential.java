// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

/** An account the API key serves; its keyword is the client code. */
public class Credential {
    private String keyword;
    private String name;

    public String getKeyword() { return keyword; }
    public String getName() { return name; }
}
