/*
 * Decides whether the installed build must be replaced, using Remote Config values. with binds a
 * new checker to a context, onUpdateNeeded stores the callback and returns the same checker for
 * chaining, and check compares the configured version string with the installed versionName. The
 * listener must be set before check runs, since check calls it without a null test.
 */
package indo.rgo.gaming.dev.rgobet;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

public class ForceUpdateChecker {

    private static final String TAG = "ForceUpdateChecker";
    private final Context context;
    private OnUpdateNeededListener onUpdateNeededListener;

    public interface OnUpdateNeededListener {
        void onUpdateNeeded(String updateUrl);
    }

    private ForceUpdateChecker(Context context) {
        this.context = context;
    }

    public static ForceUpdateChecker with(Context context) {
        return new ForceUpdateChecker(context);
    }

    public ForceUpdateChecker onUpdateNeeded(OnUpdateNeededListener onUpdateNeededListener) {
        this.onUpdateNeededListener = onUpdateNeededListener;
        return this;
    }

    public void check() {
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        // Only a flag that reads true starts the comparison.
        if (remoteConfig.getBoolean(Config.KEY_UPDATE_REQUIRED)) {
            String currentVersion = remoteConfig.getString(Config.KEY_CURRENT_VERSION);
            String updateUrl = remoteConfig.getString(Config.KEY_UPDATE_URL);
            // Exact string equality, so any difference triggers the callback, whether the build is
            // newer or older; "1.2" and "1.2.0" count as different.
            if (!currentVersion.equals(getAppVersion())) {
                onUpdateNeededListener.onUpdateNeeded(updateUrl);
            }
        }
    }

    private String getAppVersion() {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage(), e);
            // An empty result differs from any non-empty configured version, so a failed lookup
            // asks for an update.
            return "";
        }
    }
}
