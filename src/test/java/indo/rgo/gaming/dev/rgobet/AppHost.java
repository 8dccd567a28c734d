package indo.rgo.gaming.dev.rgobet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.google.android.gms.measurement.AppMeasurementService;
import com.google.firebase.provider.FirebaseInitProvider;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

// Starts the app as a phone's launcher does, with the host's part that Robolectric leaves out, and
// with the settings pointed at this machine.
final class AppHost {

    // app_url in stubs/remote-config-template.json
    static final String APP_URL = "https://app.rgobet.example/";

    static ActivityController<? extends Activity> launch() throws Exception {
        return launch("stubs/remote-config-template.json");
    }

    static ActivityController<? extends Activity> launch(String remoteConfigTemplate) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Pings go to the loopback address, so the start-up network check passes on this machine.
        // A test that needs it to fail changes this field.
        Config.pingAddress = "127.0.0.1";
        // Remote config is read from this template path. A path with no file makes the start-up
        // checks fail.
        System.setProperty(FirebaseRemoteConfig.TEMPLATE_PROPERTY, remoteConfigTemplate);
        // what a phone does: grant the manifest's normal permissions, start its provider, bind its measurement service
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        // This is the authority under which FirebaseInitProvider is registered. Setting it up
        // starts Firebase before any activity runs, as it does on a phone.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        Intent measurement = new Intent("com.google.android.gms.measurement.START").setClass(app, AppMeasurementService.class);
        // A bindService call for the measurement action now gets this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(measurement.getComponent(),
                Robolectric.buildService(AppMeasurementService.class, measurement).create().get().onBind(measurement));

        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launcher entry, so the test starts whichever activity a
        // launcher would.
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup();
    }

    // The main screen, as the start-up checks open it when the PIN is off.
    static MainActivity openMainScreen() throws Exception {
        // commit, not apply, so the value is written before the launch reads it.
        prefs().edit().putBoolean("activatePin", false).commit();
        // The splash screen's start-up checks start MainActivity. That intent is then turned into
        // a running activity.
        Intent intent = nextStarted(launch().get());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // The main web view starting to load url, as a page's link or web command makes it.
    static void visit(String url) {
        shadowOf(MainActivity.webView).getWebViewClient().onPageStarted(MainActivity.webView, url, null);
    }

    // The splash screen's preferences, which the whole app reads.
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SplashActivity0", Context.MODE_PRIVATE);
    }

    // Runs what the app's threads post to the main thread until the condition holds.
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 s. Each round drains the main looper so that posted work
        // can make the condition true.
        for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        // getNextStartedActivity removes the intent it returns, so the next call sees the one
        // after.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    // The activity whose window shows the dialog.
    static Context owner(Dialog dialog) {
        Context context = dialog.getContext();
        // A dialog's context can be a wrapper, such as a themed one, around the activity. A chain
        // with no Activity in it throws ClassCastException.
        while (!(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context;
    }

    static Dialog shownDialog() throws InterruptedException {
        // The latest dialog may be an earlier one that was already dismissed, so it must also be
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }
}
