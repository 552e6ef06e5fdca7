// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Merchant;

public class MerchantService {
    public static void getMerchant(long merchantId, Callback<Merchant> callback) {
        Reply.later(callback, () -> server().get("merchants", merchantId, Merchant.class));
    }
}
