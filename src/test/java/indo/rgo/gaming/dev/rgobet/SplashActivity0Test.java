/*
 * Launches the app from its launcher intent and checks the splash screen's start-up. It covers PIN
 * registration and login with their subtitle prompts, fingerprint login, the network check with
 * its retry dialog, and the remote version check with its update dialog. Preferences and Config
 * statics set before launch choose the path, and results are read from the subtitle, saved
 * preferences and the next started activity.
 */
package indo.rgo.gaming.dev.rgobet;

import static indo.rgo.gaming.dev.rgobet.AppHost.launch;
import static indo.rgo.gaming.dev.rgobet.AppHost.nextStarted;
import static indo.rgo.gaming.dev.rgobet.AppHost.prefs;
import static indo.rgo.gaming.dev.rgobet.AppHost.shownDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.biometrics.BiometricManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.io.File;
import java.nio.file.Files;

import online.devliving.passcodeview.PasscodeView;

@RunWith(RobolectricTestRunner.class)
public class SplashActivity0Test {

    /**
     * Holds the remote-config template written by the update test; JUnit deletes it after each
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private static String subTitle(Activity splash) {
        return ((TextView) splash.findViewById(R.id.pinSubTitle)).getText().toString();
    }

    private static void typePin(Activity splash, String pin) {
        ((PasscodeView) splash.findViewById(R.id.passcodeView)).setText(pin);
    }

    private static void assertGoesOnToMainActivity(Activity splash) throws InterruptedException {
        assertEquals(MainActivity.class.getName(), nextStarted(splash).getComponent().getClassName());
    }

    @Test
    public void firstLaunchFromTheLauncherAsksToRegisterAPin() throws Exception {
        // With nothing saved, the launcher intent opens SplashActivity0 itself, which asks to
        // register a PIN.
        Activity splash = launch().get();
        assertEquals(SplashActivity0.class, splash.getClass());
        assertEquals("Registrasi pin anda", subTitle(splash));
    }

    @Test
    public void registrationRestartsOnAMismatchAndSavesAMatchingPin() throws Exception {
        // A mismatched confirmation goes back to registration; a matching pair saves the PIN,
        // clears isFirstTime and goes on to the main screen.
        Activity splash = launch().get();
        typePin(splash, "1234");
        assertEquals("Konfirmasi ulang pin anda", subTitle(splash));
        typePin(splash, "5678");
        assertEquals("Registrasi pin anda", subTitle(splash));
        typePin(splash, "1234");
        typePin(splash, "1234");
        assertEquals("1234", prefs().getString("pin", ""));
        assertFalse(prefs().getBoolean("isFirstTime", true));
        assertGoesOnToMainActivity(splash);
    }

    @Test
    public void loginCountsAWrongPinInRedAndTheRightOneGoesOn() throws Exception {
        // isFirstTime false plus a stored PIN puts the screen in login mode, where each wrong PIN
        // raises a red count.
        prefs().edit().putBoolean("isFirstTime", false).putString("pin", "1234").commit();
        Activity splash = launch().get();
        assertEquals("Masukkan pin anda di bawah ini", subTitle(splash));
        typePin(splash, "0000");
        assertEquals("Pin salah 1x", subTitle(splash));
        assertEquals(Color.RED, ((TextView) splash.findViewById(R.id.pinSubTitle)).getCurrentTextColor());
        // the count outlives the app's process
        Config.countPin = 0;
        // Zeroing Config.countPin is like a new process, so seeing 2x proves the count was read
        // back from storage rather than from the static.
        splash = launch().get();
        typePin(splash, "0000");
        assertEquals("Pin salah 2x", subTitle(splash));
        typePin(splash, "1234");
        assertGoesOnToMainActivity(splash);
    }

    @Test
    public void fingerprintLoginGoesOnWhenItSucceeds() throws Exception {
        prefs().edit().putBoolean("useBiometric", true).commit();
        Activity splash = launch().get();
        // The prompt is shown through the main looper, so idle it before reading the current
        // prompt.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Autentikasi keamanan", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        assertGoesOnToMainActivity(splash);
    }

    @Test
    public void withoutAUsableFingerprintOnlyThePinIsAsked() throws Exception {
        prefs().edit().putBoolean("useBiometric", true).commit();
        ShadowBiometricManager biometricManager = Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // With no usable fingerprint, start-up turns the saved choice off and shows only PIN
        // registration, since isFirstTime is still unset.
        biometricManager.setCanAuthenticate(false);
        Activity splash = launch().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(prefs().getBoolean("useBiometric", true));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
        assertEquals("Registrasi pin anda", subTitle(splash));
    }

    @Test
    public void startUpChecksShowRetryWhenTheTemplateCannotBeFetched() throws Exception {
        prefs().edit().putBoolean("activatePin", false).commit();
        // A template path that does not exist makes the remote config fetch fail, which shows the
        // retry dialog.
        launch("stubs/missing.json");
        assertNotNull(shownDialog());
    }

    @Test
    public void retryRunsTheStartUpChecksAgain() throws Exception {
        prefs().edit().putBoolean("activatePin", false).commit();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // Having no active network gives the no-internet message.
        shadowOf(cm).setActiveNetworkInfo(null);
        Activity splash = launch().get();
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertEquals("No internet connection. Make sure Wi-Fi or cellular data is turned on, then try again.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        shadowOf(cm).setActiveNetworkInfo(network);
        // a network whose ping gets no answer is offline
        Config.pingAddress = "invalid.invalid";
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The second failure shows the dialog again.
        dialog = (AlertDialog) shownDialog();
        // With the ping answered, the next retry passes every check and opens the main screen.
        Config.pingAddress = "127.0.0.1";
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertGoesOnToMainActivity(splash);
    }

    @Test
    public void checkVersionGoesOnWhenTheRemoteVersionIsCurrent() throws Exception {
        // activatePin off sends start-up straight to the main screen once its checks pass.
        prefs().edit().putBoolean("activatePin", false).commit();
        SplashActivity0 splash = (SplashActivity0) launch().get();
        assertGoesOnToMainActivity(splash);
        // Run again with the stock template's version, the check goes on to the main screen a
        // second time.
        splash.checkVersion();
        assertGoesOnToMainActivity(splash);
    }

    @Test
    public void checkVersionAsksForARequiredUpdateAndOpensTheStore() throws Exception {
        File template = folder.newFile("update.json");
        // Each force-update key ends in the partner_name value, here requiring an update to a
        // current version of 21.0.0 with its store link.
        Files.write(template.toPath(), ("{\"parameters\": {"
                + "\"partner_name\": {\"defaultValue\": {\"value\": \"rgobet\"}},"
                + "\"force_update_required\": {\"defaultValue\": {\"value\": \"true\"}},"
                + "\"force_update_current_version_rgobet\": {\"defaultValue\": {\"value\": \"21.0.0\"}},"
                + "\"force_update_store_url_rgobet\": {\"defaultValue\": {\"value\": \"https://store.example/rgobet\"}}}}").getBytes());
        prefs().edit().putBoolean("activatePin", false).commit();
        SplashActivity0 splash = (SplashActivity0) launch(template.getPath()).get();
        // Start-up still goes on to the main screen, and only the explicit checkVersion call shows
        // the update dialog.
        assertGoesOnToMainActivity(splash);
        splash.checkVersion();
        AlertDialog dialog = (AlertDialog) shownDialog();
        assertEquals("Download Aplikasi Terbaru!", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button opens the template's store URL with ACTION_VIEW.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = nextStarted(splash);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://store.example/rgobet", store.getDataString());
    }
}
