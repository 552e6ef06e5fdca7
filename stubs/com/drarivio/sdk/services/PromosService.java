// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Promos;

import java.util.List;

public class PromosService {
    public static void getPromos(String promoContext, Callback<List<Promos>> callback) {
        Reply.later(callback, () -> server().find("promos", Promos.class, "context", promoContext));
    }
}
