/*
 * Gets calls from a web page's scripts and forwards them to Firebase Analytics. logEvent first
 * turns its JSON string of parameters into a Bundle, and setUserProperty passes its two strings on
 * unchanged. Each call is logged by name at debug level.
 */
package indo.rgo.gaming.dev.rgobet;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

// The page's analytics bridge: what it sends is handed on to Firebase Analytics.
public class MyAnalyticsWebInterface {

    private static final String TAG = "AnalyticsWebInterface";
    private final FirebaseAnalytics mAnalytics;

    public MyAnalyticsWebInterface(Context context) {
        mAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * The annotation lets page scripts call this method once the object is registered on a
     * WebView. Methods without it stay hidden from JavaScript.
     */
    @JavascriptInterface
    public void logEvent(String name, String jsonParams) {
        Log.d(TAG, "logEvent:" + name);
        mAnalytics.logEvent(name, bundleFromJson(jsonParams));
    }

    @JavascriptInterface
    public void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty:" + name);
        mAnalytics.setUserProperty(name, value);
    }

    /**
     * Null, empty and unparsable input all give an empty Bundle, so the event is still logged,
     * just without parameters.
     */
    private Bundle bundleFromJson(String json) {
        Bundle result = new Bundle();
        if (json == null || json.isEmpty()) {
            return result;
        }
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.get(key);
                // org.json gives whole numbers as Integer when they fit and Long otherwise, and
                // decimals as Double. For {"a":1,"b":2.5,"c":true}, a becomes an int and b a
                // double, while c, like nested objects, arrays and nulls, is dropped with a
                // warning.
                if (value instanceof String) {
                    result.putString(key, (String) value);
                } else if (value instanceof Integer) {
                    result.putInt(key, (Integer) value);
                } else if (value instanceof Long) {
                    result.putLong(key, (Long) value);
                } else if (value instanceof Double) {
                    result.putDouble(key, (Double) value);
                } else {
                    Log.w(TAG, "Value for key " + key + " not one of [String, Integer, Long, Double]");
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Failed to parse JSON, returning empty Bundle.", e);
        }
        return result;
    }
}
