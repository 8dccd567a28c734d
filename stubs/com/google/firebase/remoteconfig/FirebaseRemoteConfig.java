/*
 * Stand-in for com.google.firebase:firebase-config, which no registry serves. It plays the Remote
 * Config server from a local template file, named by the system property TEMPLATE_PROPERTY, in the
 * shape of a Remote Config template: {"parameters": {"key": {"defaultValue": {"value": "..."}}}}.
 * fetchAndActivate reads it and activates its values over the defaults; when it can't be read, the
 * task fails, as a failed fetch does.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    public static final String TEMPLATE_PROPERTY = "firebase.remoteconfig.template";
    private static FirebaseRemoteConfig instance;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public synchronized Task<Void> setConfigSettingsAsync(FirebaseRemoteConfigSettings settings) {
        return Tasks.forResult(null);
    }

    public synchronized Task<Void> setDefaultsAsync(Map<String, Object> defaults) {
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            this.defaults.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return Tasks.forResult(null);
    }

    public synchronized Task<Boolean> fetchAndActivate() {
        Map<String, String> fetched = new HashMap<>();
        try {
            String template = new String(Files.readAllBytes(Paths.get(System.getProperty(TEMPLATE_PROPERTY, ""))), StandardCharsets.UTF_8);
            JSONObject parameters = new JSONObject(template).getJSONObject("parameters");
            for (Iterator<String> keys = parameters.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, parameters.getJSONObject(key).getJSONObject("defaultValue").getString("value"));
            }
        } catch (Exception e) {
            return Tasks.forException(e);
        }
        boolean changed = !fetched.equals(active);
        active.clear();
        active.putAll(fetched);
        return Tasks.forResult(changed);
    }

    public synchronized String getString(String key) {
        if (active.containsKey(key)) {
            return active.get(key);
        }
        return defaults.containsKey(key) ? defaults.get(key) : "";
    }

    public boolean getBoolean(String key) {
        return Boolean.parseBoolean(getString(key));
    }
}
