// Stand-in for the platform SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.services;

import static com.drarivio.sdk.services.Reply.server;

import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Reward;

import java.util.List;

public class RewardsService {
    public static void getReward(long rewardId, Callback<Reward> callback) {
        Reply.later(callback, () -> server().get("rewards", rewardId, Reward.class));
    }

    public static void getRewards(Callback<List<Reward>> callback) {
        Reply.later(callback, () -> server().find("rewards", Reward.class));
    }

    public static void getRewardsAtLocation(Location location, Callback<List<Reward>> callback) {
        String locationId = Long.toString(location.getId());
        Reply.later(callback, () -> server().find("rewards", Reward.class, "locationId", locationId));
    }
}
