// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

public class AuthenticationService {
    public interface SocialTokenHandler {
        String getToken(Drarivio.SocialType socialType);
    }

    static SocialTokenHandler sSocialTokenHandler;

    public static void setSocialTokenHandler(SocialTokenHandler handler) { sSocialTokenHandler = handler; }

    /** Signs in; on success the user, token and anonymous=false are stored as Drarivio.setUser does. */
    public static void login(String username, String password, Callback<Void> callback) {
        Reply.done(callback, () -> Drarivio.signIn(username, server().login(username, password), false));
    }
}
