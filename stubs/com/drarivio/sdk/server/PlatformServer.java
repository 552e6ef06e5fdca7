// Stand-in for the platform server behind the SDK (com.drarivio.sdk), which can't be had here: see README, "stubs/".
package com.drarivio.sdk.server;

import com.drarivio.sdk.entities.Ad;
import com.drarivio.sdk.entities.Credential;
import com.drarivio.sdk.entities.Settings;
import com.drarivio.sdk.entities.User;
import com.drarivio.sdk.services.Drarivio;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * The platform's server for this process: answers the SDK's calls from the data file (the system property
 * "drarivio.data" names a file, else the class-path resource /drarivio-sample-data.json) and keeps what they change.
 */
public final class PlatformServer {
    private static PlatformServer sInstance;
    private static Runnable sClientReset;

    private final Gson gson = Drarivio.getGson();
    private final JsonObject data;
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final List<String> metrics = new ArrayList<>();
    private final Set<String> devices = new LinkedHashSet<>();
    private final Map<Long, String> statuses = new LinkedHashMap<>();
    private final Map<String, Integer> adTurns = new HashMap<>();
    private int anonymousUsers;

    private PlatformServer(JsonObject data) {
        this.data = data;
        for (JsonObject user : rows("users")) {
            users.put(user.get("username").getAsString(), user);
        }
    }

    public static synchronized PlatformServer get() {
        if (sInstance == null) {
            sInstance = new PlatformServer(load());
        }
        return sInstance;
    }

    /** For tests: fresh data, every change forgotten, and the client's state cleared. */
    public static synchronized void reset() {
        sInstance = new PlatformServer(load());
        if (sClientReset != null) {
            sClientReset.run();
        }
    }

    /** The client SDK's hook that reset() runs. */
    public static synchronized void onReset(Runnable clientReset) {
        sClientReset = clientReset;
    }

    private static JsonObject load() {
        String path = System.getProperty("drarivio.data");
        try (InputStream in = path != null ? new FileInputStream(path)
                : PlatformServer.class.getResourceAsStream("/drarivio-sample-data.json")) {
            if (in == null) {
                throw new IOException("/drarivio-sample-data.json is not on the class path");
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the platform data", e);
        }
    }

    public List<String> sentMetrics() { return Collections.unmodifiableList(metrics); }

    public Set<String> registeredDevices() { return Collections.unmodifiableSet(devices); }

    public Map<Long, String> messageStatuses() { return Collections.unmodifiableMap(statuses); }

    public long points(String username, long locationId) {
        JsonObject user = users.get(username);
        JsonElement points = user == null || !user.has("points") ? null
                : user.getAsJsonObject("points").get(Long.toString(locationId));
        return points == null ? 0 : points.getAsLong();
    }

    // The endpoints the SDK's services call.

    public <T> T get(String kind, long id, Class<T> type) throws Exception {
        return gson.fromJson(row(kind, id), type);
    }

    /**
     * The rows of a kind whose fields equal the filters (name, value pairs; a dotted name reaches into an object,
     * "a|b" allows either value, a null value is no filter, a missing field reads as "0").
     */
    public <T> List<T> find(String kind, Class<T> type, String... filters) {
        List<T> found = new ArrayList<>();
        for (JsonObject row : rows(kind)) {
            if (matches(row, filters)) {
                found.add(gson.fromJson(row, type));
            }
        }
        return found;
    }

    public Settings settings(String apiKey, String clientCode) throws Exception {
        JsonObject key = child(data.getAsJsonObject("apiKeys"), apiKey, "Unknown API key");
        JsonObject values = key.getAsJsonObject("settings").deepCopy();
        if (clientCode != null) {
            JsonObject client = child(key.getAsJsonObject("clients"), clientCode, "Unknown client code");
            for (Map.Entry<String, JsonElement> entry : client.getAsJsonObject("settings").entrySet()) {
                values.add(entry.getKey(), entry.getValue());
            }
        }
        JsonObject settings = new JsonObject();
        settings.add("values", values);
        return gson.fromJson(settings, Settings.class);
    }

    public List<Credential> credentials(String apiKey) throws Exception {
        JsonObject clients = child(data.getAsJsonObject("apiKeys"), apiKey, "Unknown API key").getAsJsonObject("clients");
        List<Credential> credentials = new ArrayList<>();
        for (Map.Entry<String, JsonElement> client : clients == null ? new JsonObject().entrySet() : clients.entrySet()) {
            JsonObject credential = new JsonObject();
            credential.addProperty("keyword", client.getKey());
            credential.add("name", client.getValue().getAsJsonObject().get("name"));
            credentials.add(gson.fromJson(credential, Credential.class));
        }
        return credentials;
    }

    /** The user without its password, or null. */
    public User user(String username) {
        JsonObject user = username == null ? null : users.get(username);
        if (user == null) {
            return null;
        }
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return gson.fromJson(copy, User.class);
    }

    public boolean userExists(String username) { return users.containsKey(username); }

    public void createUser(String username, String password, boolean anonymous) {
        if (!users.containsKey(username)) {
            JsonObject user = new JsonObject();
            user.addProperty("username", username);
            user.addProperty("password", password);
            user.addProperty("anonymous", anonymous);
            users.put(username, user);
        }
    }

    /** Makes an anonymous user and gives its name. */
    public String createAnonymousUser() {
        String username;
        do {
            username = "anonymous-" + (++anonymousUsers);
        } while (users.containsKey(username));
        createUser(username, UUID.randomUUID().toString(), true);
        return username;
    }

    /** A new session token. */
    public String login(String username, String password) throws Exception {
        JsonObject user = username == null ? null : users.get(username);
        if (user == null || password == null || !user.has("password")
                || !password.equals(user.get("password").getAsString())) {
            throw new Exception("Invalid username or password");
        }
        return UUID.randomUUID().toString();
    }

    /** Saves every field of the user; a location id sets its merchant; gives the saved user's name. */
    public String saveUser(String username, User user) throws Exception {
        JsonObject old = username == null ? null : users.get(username);
        if (old == null) {
            throw new Exception("Unknown user " + username);
        }
        JsonObject saved = gson.toJsonTree(user).getAsJsonObject();
        String locationId = string(saved, "locationId");
        if (locationId != null && !locationId.isEmpty()) {
            long merchantId;
            try {
                merchantId = row("locations", Long.parseLong(locationId)).get("merchantId").getAsLong();
            } catch (NumberFormatException e) {
                throw new Exception("No locations with id " + locationId);
            }
            saved.addProperty("merchantId", merchantId);
        }
        String password = string(saved, "password");
        boolean registers = password != null && !password.isEmpty();
        if (!registers) {
            saved.add("password", old.get("password"));
        }
        saved.addProperty("anonymous", !registers && old.has("anonymous") && old.get("anonymous").getAsBoolean());
        if (old.has("points")) {
            saved.add("points", old.get("points"));
        }
        String name = string(saved, "username");
        if (name == null || name.isEmpty()) {
            name = username;
            saved.addProperty("username", name);
        } else if (!name.equals(username) && users.containsKey(name)) {
            throw new Exception("The username " + name + " is taken");
        }
        users.remove(username);
        users.put(name, saved);
        return name;
    }

    public void deleteUser(String username) throws Exception {
        if (username == null || users.remove(username) == null) {
            throw new Exception("Unknown user " + username);
        }
    }

    public void checkin(String username, long locationId) throws Exception {
        JsonObject user = signedIn(username);
        boolean found = false;
        long earned = 0;
        for (JsonObject affinity : rows("affinities")) {
            if (matches(affinity, "locationId", Long.toString(locationId), "affinityActionName", "CHECKIN")) {
                found = true;
                earned += affinity.get("points").getAsLong();
            }
        }
        if (!found) {
            throw new Exception("Check-in is not available at this location");
        }
        addPoints(user, locationId, earned);
    }

    public void scan(String username, String qrId) throws Exception {
        JsonObject user = signedIn(username);
        for (JsonObject affinity : rows("affinities")) {
            if (qrId != null && matches(affinity, "affinityActionName", "SCAN") && qrId.equals(string(affinity, "qrId"))) {
                addPoints(user, affinity.get("locationId").getAsLong(), affinity.get("points").getAsLong());
                return;
            }
        }
        throw new Exception("Unknown QR code");
    }

    /** The next of the context's ads in turn, or null. */
    public Ad nextAd(String adContext, String type) {
        List<Ad> ads = find("ads", Ad.class, "context", adContext, "type", type);
        if (ads.isEmpty()) {
            return null;
        }
        Integer turn = adTurns.get(adContext);
        adTurns.put(adContext, turn == null ? 1 : turn + 1);
        return ads.get((turn == null ? 0 : turn) % ads.size());
    }

    public String notification(long id) throws Exception {
        JsonElement body = data.getAsJsonObject("notifications").get(Long.toString(id));
        if (body == null) {
            throw new Exception("No notification with id " + id);
        }
        return body.getAsString();
    }

    public void metric(String metric) { metrics.add(metric); }

    public void registerDevice(String token) { devices.add(token); }

    public void unregisterDevice(String token) { devices.remove(token); }

    public void messageStatus(long messageId, String status) { statuses.put(messageId, status); }

    private List<JsonObject> rows(String kind) {
        List<JsonObject> rows = new ArrayList<>();
        if (data.has(kind)) {
            for (JsonElement row : data.getAsJsonArray(kind)) {
                rows.add(row.getAsJsonObject());
            }
        }
        return rows;
    }

    private JsonObject row(String kind, long id) throws Exception {
        for (JsonObject row : rows(kind)) {
            if (row.get("id").getAsLong() == id) {
                return row;
            }
        }
        throw new Exception("No " + kind + " with id " + id);
    }

    private static boolean matches(JsonObject row, String... filters) {
        for (int i = 0; i + 1 < filters.length; i += 2) {
            if (filters[i + 1] == null) {
                continue;
            }
            JsonElement field = row;
            for (String name : filters[i].split("\\.")) {
                field = field != null && field.isJsonObject() ? field.getAsJsonObject().get(name) : null;
            }
            String value = field == null || field.isJsonNull() ? "0" : field.getAsString();
            if (!Arrays.asList(filters[i + 1].split("\\|")).contains(value)) {
                return false;
            }
        }
        return true;
    }

    private static JsonObject child(JsonObject parent, String name, String error) throws Exception {
        if (parent == null || name == null || !parent.has(name)) {
            throw new Exception(error + ": " + name);
        }
        return parent.getAsJsonObject(name);
    }

    private static String string(JsonObject row, String name) {
        return row.has(name) && !row.get(name).isJsonNull() ? row.get(name).getAsString() : null;
    }

    private JsonObject signedIn(String username) throws Exception {
        JsonObject user = username == null ? null : users.get(username);
        if (user == null) {
            throw new Exception("Please sign in first");
        }
        return user;
    }

    private static void addPoints(JsonObject user, long locationId, long earned) {
        if (!user.has("points")) {
            user.add("points", new JsonObject());
        }
        JsonObject points = user.getAsJsonObject("points");
        String key = Long.toString(locationId);
        points.addProperty(key, (points.has(key) ? points.get(key).getAsLong() : 0) + earned);
    }
}
