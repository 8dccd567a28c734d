package indo.rgo.gaming.dev.rgobet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The host's part that Robolectric leaves out, with the settings pointed at this machine, and the
// app started as a phone's launcher starts it.
final class AppHost {

    static final String TEMPLATE = "stubs/remote-config-template.json";

    static void prepare() {
        Config.pingAddress = "127.0.0.1";
        System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, TEMPLATE);
        Robolectric.setupContentProvider(FirebaseInitProvider.class, BuildConfig.APPLICATION_ID + ".firebaseinitprovider");
    }

    static ActivityController<? extends Activity> launch() throws ClassNotFoundException {
        prepare();
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }
}
