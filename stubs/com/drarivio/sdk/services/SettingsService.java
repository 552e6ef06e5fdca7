// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

public class SettingsService {
    /** Loads the settings of the API key (and client code, once set) into Drarivio.getSettings(). */
    public static void loadSettings(Callback<Void> callback) {
        String apiKey = Drarivio.apiKey();
        String clientCode = Drarivio.getClientCode();
        Reply.done(callback, () -> Drarivio.setSettings(server().settings(apiKey, clientCode)));
    }
}
