/*
 * Stand-in for Firebase Remote Config (not served here). Its "server" is a JSON file of
 * key -> value whose path the system property "firebase.remoteconfig.file" names; with no
 * property or no file the fetch fails. The fetch runs on a worker thread and completes the Task.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String SERVER_FILE_PROPERTY = "firebase.remoteconfig.file";
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /**
     * Every fetch reads the file, so the minimum fetch interval asks nothing of this stand-in.
     */
    public Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        source.setResult(null);
        return source.getTask();
    }

    public Task<Boolean> fetchAndActivate() {
        TaskCompletionSource<Boolean> source = new TaskCompletionSource<>();
        new Thread(() -> {
            String path = System.getProperty(SERVER_FILE_PROPERTY);
            try {
                if (path == null) throw new IOException("no remote config server");
                JsonObject json = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)).getAsJsonObject();
                synchronized (active) {
                    active.clear();
                    for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        JsonElement value = entry.getValue();
                        active.put(entry.getKey(), value.isJsonPrimitive() ? value.getAsString() : value.toString());
                    }
                }
                // Always true here; the real task gives false when the fetched values were already
                // active.
                source.setResult(true);
            } catch (Exception e) {
                source.setException(e instanceof IOException ? e : new IOException(e));
            }
        }, "remote-config-fetch").start();
        return source.getTask();
    }

    public String getString(String key) {
        synchronized (active) {
            String value = active.get(key);
            return value == null ? "" : value;
        }
    }

    public long getLong(String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
