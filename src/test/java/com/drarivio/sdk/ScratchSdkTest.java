package com.drarivio.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.os.Parcel;

import com.drarivio.sdk.entities.Deal;
import com.drarivio.sdk.entities.DrarivioMap;
import com.drarivio.sdk.entities.Location;
import com.drarivio.sdk.entities.Media;
import com.drarivio.sdk.entities.Merchant;
import com.drarivio.sdk.entities.Reward;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.entities.UserBuilder;
import com.drarivio.sdk.server.PlatformServer;
import com.drarivio.sdk.services.*;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ScratchSdkTest {
    private final List<String> log = new ArrayList<>();
    private final Map<String, Object> results = new HashMap<>();
    private Application app;

    private <T> Callback<T> cb(String name) {
        return new Callback<T>() {
            @Override public void onSuccess(T r) { log.add(name + ":ok"); results.put(name, r); }
            @Override public void onFailure(Throwable t) { log.add(name + ":fail:" + t.getMessage()); }
        };
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Drarivio.setApiKey("whb-production-key", app);
        PlatformServer.reset();
    }

    @Test
    public void settings() {
        assertFalse(Drarivio.getSettings().hasKey("streamUrl"));
        SettingsService.loadSettings(cb("load"));
        assertTrue(log.isEmpty());
        idle();
        assertEquals("[load:ok]", log.toString());
        assertEquals("http://stream.whb.example/810", Drarivio.getSettings().getString("streamUrl", null));
        assertTrue(Drarivio.getSettings().getBoolean("adBannersEnabled", false));
        assertEquals(7, Drarivio.getSettings().getInt("primaryColor", 7));
        Drarivio.setClientCode("sports");
        SettingsService.loadSettings(cb("load2"));
        idle();
        assertEquals("http://stream.whb.example/965", Drarivio.getSettings().getString("streamUrl", null));
        assertEquals("http://www.whb.example/help", Drarivio.getSettings().getString("helpUrl", null));
        Drarivio.getSettings().setOverrides(Collections.singletonMap("helpUrl", "x"));
        assertEquals("x", Drarivio.getSettings().getString("helpUrl", null));
        CredentialsService.getCredentials(cb("creds"));
        idle();
        assertEquals(2, ((List<?>) results.get("creds")).size());
        Drarivio.setApiKey("nope", app);
        assertEquals("sports", Drarivio.getClientCode());
        SettingsService.loadSettings(cb("load3"));
        idle();
        assertEquals("load3:fail:Unknown API key: nope", log.get(log.size() - 1));
        DrarivioMap map = new DrarivioMap("Drarivio,70;adMob,x;k,v");
        assertEquals(70, map.getInt("Drarivio", 0));
        assertEquals(5, map.getInt("adMob", 5));
        assertEquals(9, map.getInt("none", 9));
        assertEquals("v", map.getString("k", null));
    }

    @Test
    public void usersPointsAndMore() throws Exception {
        AuthenticationService.login("dj@whb.example", "wrong", cb("bad"));
        idle();
        assertEquals("bad:fail:Invalid username or password", log.get(0));
        assertNull(Drarivio.getUsername());
        assertTrue(UsersService.isUserAnonymous(app));
        assertEquals("", Drarivio.getToken().getToken());
        AuthenticationService.login("dj@whb.example", "secret1", cb("good"));
        idle();
        assertEquals("dj@whb.example", Drarivio.getUsername());
        assertFalse(UsersService.isUserAnonymous(app));
        assertEquals(1, Drarivio.getUser().getMerchantId());
        assertEquals("42", Drarivio.getUser().getParams().get("uid"));
        assertFalse(Drarivio.getToken().getToken().isEmpty());
        Drarivio.setApiKey("whb-production-key", app);
        assertEquals("dj@whb.example", Drarivio.getUsername());

        UsersService.createAnonymousUser(cb("anon"));
        idle();
        assertEquals("anonymous-1", Drarivio.getUsername());
        assertTrue(UsersService.isUserAnonymous(app));
        assertEquals(0, Drarivio.getUser().getMerchantId());
        User user = new UserBuilder(Drarivio.getUser()).setLocationId("13").build();
        UsersService.updateUser(Drarivio.getUsername(), user, cb("update"));
        idle();
        assertEquals(3, Drarivio.getUser().getMerchantId());
        assertTrue(UsersService.isUserAnonymous(app));
        UsersService.updateUser(Drarivio.getUsername(), new UserBuilder(Drarivio.getUser()).setLocationId("99").build(), cb("update2"));
        UsersService.updateUser("ghost", user, cb("update3"));
        idle();
        assertTrue(log.contains("update2:fail:No locations with id 99"));
        assertTrue(log.contains("update3:fail:Unknown user ghost"));
        MerchantService.getMerchant(Drarivio.getUser().getMerchantId(), cb("merchant"));
        idle();
        assertEquals("Sports 96.5", ((Merchant) results.get("merchant")).getName());

        LocationsService.getLocation(13, cb("loc"));
        idle();
        Location loc = (Location) results.get("loc");
        assertEquals("0", loc.getAttribute("points"));
        LocationsService.checkin(loc, app, cb("checkin"));
        LocationsService.getLocation(13, cb("loc"));
        idle();
        assertEquals("1", ((Location) results.get("loc")).getAttribute("points"));
        assertEquals(1, PlatformServer.get().points("anonymous-1", 13));
        AffinitiesService.scanCode("whb810-studio", cb("scan"));
        AffinitiesService.scanCode("bogus", cb("scan2"));
        AffinitiesService.scanCode(null, cb("scan3"));
        idle();
        assertEquals(25, PlatformServer.get().points("anonymous-1", 11));
        assertTrue(log.contains("scan:ok"));
        assertTrue(log.contains("scan2:fail:Unknown QR code"));
        assertTrue(log.contains("scan3:fail:Unknown QR code"));
        LocationsService.getLocation(11, cb("loc11"));
        LocationsService.getLocation(77, cb("loc77"));
        idle();
        Location loc11 = (Location) results.get("loc11");
        assertEquals("25", loc11.getAttribute("points"));
        assertEquals("true", loc11.getAttribute("hasReward"));
        assertEquals("true", loc11.getAttribute("hasEvent"));
        assertTrue(log.contains("loc77:fail:No locations with id 77"));

        MetricsService.send(MetricsService.Type.VIEW_LOCATION, "5", app, null);
        MetricsService.send(MetricsService.Type.APPLICATION_START, null, app, null);
        idle();
        assertEquals("[VIEW_LOCATION:5, APPLICATION_START:null]", PlatformServer.get().sentMetrics().toString());
        DeviceService.registerDevice("device-1", null);
        idle();
        assertTrue(PlatformServer.get().registeredDevices().contains("device-1"));
        DeviceService.unregisterDevice(app);
        DeviceService.receivedMessage(5, DeviceService.MessageStatus.OPENED, null);
        DeviceService.getNotification(801, cb("note"));
        DeviceService.getNotification(1, cb("note2"));
        idle();
        assertTrue(PlatformServer.get().registeredDevices().isEmpty());
        assertEquals("OPENED", PlatformServer.get().messageStatuses().get(5L));
        assertTrue(((String) results.get("note")).contains("big game"));
        assertTrue(log.contains("note2:fail:No notification with id 1"));

        LocationsService.findLocations(cb("find"), "notificationEnabled", "true", "merchantId", "3");
        Map<String, String> params = new HashMap<>();
        params.put("locationType", "station");
        LocationsService.findLocations(app, true, params, cb("find2"));
        idle();
        assertEquals("[Sports 96.5 (13)]", results.get("find").toString());
        assertEquals(3, ((List<?>) results.get("find2")).size());

        RewardsService.getReward(201, cb("reward"));
        DealsService.getDealsAtLocation(loc11, cb("deals"));
        MediaService.findAllForLocation(null, "kiosk", "media", loc11, cb("media"));
        MediaService.findAll(null, "kiosk", "media", cb("media2"));
        MediaService.getFromParent(702, cb("media3"));
        AdsService.getAd("Home", AdsService.Type.AD_BANNER, cb("ad1"));
        idle();
        Object ad1 = results.get("ad1");
        AdsService.getAd("Home", AdsService.Type.AD_BANNER, cb("ad2"));
        AdsService.getAd("Nowhere", AdsService.Type.AD_BANNER, cb("ad3"));
        ProductsService.getProducts("color,red", null, cb("products"));
        ProductsService.getProducts(null, "merch, ticket", cb("products2"));
        idle();
        assertTrue(log.contains("ad3:ok"));
        assertNull(results.get("ad3"));
        assertFalse(((com.drarivio.sdk.entities.Ad) ad1).getId() == ((com.drarivio.sdk.entities.Ad) results.get("ad2")).getId());
        assertEquals(1, ((List<?>) results.get("products")).size());
        assertEquals(2, ((List<?>) results.get("products2")).size());
        assertEquals(3, ((List<?>) results.get("media")).size());
        assertEquals(2, ((List<?>) results.get("media2")).size());
        assertEquals(2, ((List<?>) results.get("media3")).size());
        assertTrue(((Media) ((List<?>) results.get("media")).get(0)).getAttribute("openAction").contains("URL"));
        @SuppressWarnings("unchecked") List<Deal> deals = (List<Deal>) results.get("deals");
        Collections.sort(deals);
        assertEquals("Concert Tickets", deals.get(0).getName());
        assertTrue(deals.get(0).getEndDate() != null);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable((Reward) results.get("reward"), 0);
        parcel.writeParcelable(loc11, 0);
        parcel.setDataPosition(0);
        Deal back = parcel.readParcelable(Deal.class.getClassLoader());
        assertTrue(back instanceof Reward);
        assertEquals(50, ((Reward) back).getPoints());
        Location locBack = parcel.readParcelable(Location.class.getClassLoader());
        assertEquals(loc11, locBack);
        assertEquals("25", locBack.getAttribute("points"));

        PlatformServer.reset();
        assertNull(Drarivio.getUsername());
        assertEquals(0, PlatformServer.get().points("anonymous-1", 11));
    }

    @Test
    public void nearestAndDataFile() throws Exception {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(LocationsService.haveLocationPermission(app));
        android.location.LocationManager lm = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location here = new android.location.Location("gps");
        here.setLatitude(39.0841);
        here.setLongitude(-94.5821);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(here);
        LocationsService.findLocations(app, true, new HashMap<>(), cb("near"));
        LocationsService.findLocations(app, false, new HashMap<>(), cb("far"));
        idle();
        assertEquals("[Sports 96.5 (13), WHB 810 (11), WHB 1450 (12)]", results.get("near").toString());
        assertEquals("[WHB 810 (11), WHB 1450 (12), Sports 96.5 (13)]", results.get("far").toString());
        java.io.File f = java.io.File.createTempFile("data", ".json");
        java.nio.file.Files.writeString(f.toPath(), "{\"apiKeys\":{\"k\":{\"settings\":{\"a\":\"1\"}}},\"locations\":[],\"users\":[]}");
        System.setProperty("drarivio.data", f.getPath());
        try {
            PlatformServer.reset();
            Drarivio.setApiKey("k", app);
            SettingsService.loadSettings(cb("s"));
            LocationsService.findLocations(cb("none"));
            idle();
            assertEquals(1, Drarivio.getSettings().getLong("a", 0));
            assertEquals("[]", results.get("none").toString());
        } finally {
            System.clearProperty("drarivio.data");
            PlatformServer.reset();
        }
    }

    @Test
    public void http() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/ok", exchange -> {
            byte[] body = "<rss/>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            CustomHttpRequest.get(new URL(base + "/ok"), cb("ok"));
            CustomHttpRequest.get(new URL(base + "/missing"), cb("missing"));
            for (int i = 0; i < 100 && log.size() < 2; i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("<rss/>", results.get("ok"));
            assertTrue(log.toString(), log.stream().anyMatch(s -> s.startsWith("missing:fail:HTTP 404")));
        } finally {
            server.stop(0);
        }
    }
}
