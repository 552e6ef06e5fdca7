// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.entities;

public class Token {
    private String token = "";

    public String getToken() { return token; }
}
