// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Credential;

import java.util.List;

public class CredentialsService {
    /** The accounts (client codes) of the API key. */
    public static void getCredentials(Callback<List<Credential>> callback) {
        String apiKey = Drarivio.apiKey();
        Reply.later(callback, () -> server().credentials(apiKey));
    }
}
