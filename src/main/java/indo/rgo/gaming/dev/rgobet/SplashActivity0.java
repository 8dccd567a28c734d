/*
 * Gates entry to the app behind a PIN, a biometric prompt, or neither, then shows a splash image
 * and hands off to MainActivity. onCreate stores fingerprint capability flags in the activity's
 * private preferences, and checkBioMetric reads them back to pick a login path. Every path that
 * succeeds ends in runGame. runGame starts a connectivity check, which, when online, starts the
 * Remote Config and instance-id work on background threads. A successful Remote Config fetch
 * starts MainActivity and finishes this screen. The Remote Config instance and the activity are
 * kept in static fields that other code reads.
 */
package indo.rgo.gaming.dev.rgobet;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import online.devliving.passcodeview.PasscodeView;

public class SplashActivity0 extends AppCompatActivity implements ForceUpdateChecker.OnUpdateNeededListener {
    /**
     * Settings built in setFirebaseRemoteConfig; this stays null until that runnable has run.
     */
    public static FirebaseRemoteConfigSettings configSettings;
    /**
     * Worker threads started along the startup chain. Each field is overwritten whenever its step
     * runs again.
     */
    private Thread threadCheckConn = null, threadFirebaseInstance = null,
            threadFirebaseRemoteConfig = null, threadMainActivity = null;
    /**
     * Set in onCreate and returned by getInstance. The background runnables use it as their
     * Context and listener owner.
     */
    public static Activity splashActivity;
    SharedPreferences mSharedPref;
    SharedPreferences.Editor editor;
    public static FirebaseRemoteConfig firebaseRemoteConfig;
    /**
     * Opens MainActivity and closes the splash screen. It is the final step after a successful
     * Remote Config fetch, or in checkVersion when the versions match.
     */
    private Runnable startMainActivity = new Runnable() {
        @Override
        public void run() {
            try {
                Intent intent = new Intent(SplashActivity0.this, MainActivity.class);
                startActivity(intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Runs on threadCheckConn from runGame. Remote Config and the instance id are loaded only when
     * a network is present and isOnline reports true. A missing network and an offline network
     * both lead to the retry prompt.
     */
    private Runnable checkConn = new Runnable() {
        @Override
        public void run() {
            try {
                CustomWebViewClient customWebViewClient = new CustomWebViewClient(SplashActivity0.getInstance());
                ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                //Checking for the Internet Connection
                if (conMgr.getActiveNetworkInfo() == null) {
                    Log.e("NO CONN", "NET INFO NOT DETECTED");
                    customWebViewClient.showRetryConnection();
                } else if (customWebViewClient.isOnline()) {
                    //Online: load remote config and instance id
                    threadFirebaseRemoteConfig = new Thread(setFirebaseRemoteConfig);
                    threadFirebaseRemoteConfig.start();
                    threadFirebaseInstance = new Thread(getFirebaseInstance);
                    threadFirebaseInstance.start();
                } else {
                    //Network present but offline
                    Log.e("NO CONN", "OFFLINE CONNECTION");
                    customWebViewClient.showRetryConnection();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Requests the Firebase instance id asynchronously. A failed task is ignored and does not stop
     * the startup chain.
     */
    private Runnable getFirebaseInstance = new Runnable() {
        @Override
        public void run() {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(@NonNull Task<InstanceIdResult> task) {
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            String token = task.getResult().getToken();

                            getString(R.string.msg_token_fmt, token);
                        }
                    });
        }
    };
    /**
     * Installs a 60-second minimum fetch interval, so a fetch within a minute of the last one is
     * answered from cached values. The three defaults apply to any key the backend does not send.
     */
    private Runnable setFirebaseRemoteConfig = new Runnable() {
        @Override
        public void run() {
            firebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(60)
                    .build();
            firebaseRemoteConfig.setConfigSettingsAsync(configSettings);
            Map<String, Object> remoteConfigDefaults = new HashMap<>();
            remoteConfigDefaults.put("partner_name", "demopartner");
            remoteConfigDefaults.put("domain_name", "demopartner");
            remoteConfigDefaults.put("app_url", "https://app.demopartner.example/");
            firebaseRemoteConfig.setDefaultsAsync(remoteConfigDefaults);
            // The listener is tied to splashActivity, so it is dropped if the activity stops
            // before the fetch completes. Only a successful fetch continues to MainActivity.
            firebaseRemoteConfig.fetchAndActivate()
                    .addOnCompleteListener(splashActivity, new OnCompleteListener<Boolean>() {
                        @Override
                        public void onComplete(@NonNull Task<Boolean> task) {
                            if (task.isSuccessful()) {
                                Log.i("REMOTE CONFIG", "FETCH COMPLETE!");
                                String appUrl = firebaseRemoteConfig.getString("app_url");
                                Log.i("REMOTE CONFIG", "APP URL : " + appUrl);
                                threadMainActivity = new Thread(startMainActivity);
                                threadMainActivity.start();
                            } else {
                                Log.e("FETCH", "FETCH FAILED!");
                                // A failed fetch leaves the user on the splash screen with the
                                // retry prompt instead of continuing.
                                CustomWebViewClient.showRetryConnection();
                            }
                        }
                    });
        }
    };
    /**
     * Read from preferences in pinLogin and reset in resetAppData. While true, entered PINs
     * register a new PIN instead of checking the stored one.
     */
    boolean isFirstTime;
    ImageView splashscreen;
    BiometricPrompt biometricPrompt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        splashActivity = this;
        mSharedPref = getPreferences(MODE_PRIVATE);
        editor = mSharedPref.edit();
        setContentView(R.layout.activity_splash);
        // Fixes the screen to portrait before the login method is chosen and its views are shown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //RUN THE GAME OR SHOW PINVIEW AND BIOMETRIC PROMPT
        checkBioMetric();
    }


    /**
     * Maps the device's weak-biometric capability onto three preference flags, then picks the
     * login path. Biometric plus PIN is used only when "biometric" and "useBiometric" are both
     * true. Otherwise the PIN screen is shown if "activatePin" is true (the default when unset).
     * Otherwise the game starts directly.
     */
    private void checkBioMetric() {
        BiometricManager biometricManager = BiometricManager.from(this);
        switch (biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)) {
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                Log.e("BIOMETRIC WARNING", "BIOMETRIC NOT SUPPORTED");
                editor.putBoolean("biometric", false);
                editor.putBoolean("useBiometric", false);
                editor.putBoolean("availableBiometric", false);
                editor.apply();
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                Log.e("BIOMETRIC WARNING", "FINGERPRINT NOT ENROLLED");
                editor.putBoolean("biometric", true);
                editor.putBoolean("useBiometric", false);
                editor.putBoolean("availableBiometric", false);
                editor.apply();
                break;
            // "useBiometric" is left untouched here, so it keeps any previously stored value and
            // reads false if it was never written.
            case BiometricManager.BIOMETRIC_SUCCESS:
                Log.i("BIOMETRIC AVAILABLE", "SHOW BIOMETRIC LOGIN");
                editor.putBoolean("biometric", true);
                editor.putBoolean("availableBiometric", true);
                editor.apply();
                break;
            default:
                // For any other status, "biometric" is set only on API 21 or later; below that its
                // stored value is kept.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    editor.putBoolean("biometric", true);
                }
                editor.putBoolean("useBiometric", false);
                editor.putBoolean("availableBiometric", false);
                editor.apply();
                break;
        }

        //GET BOOLEAN FROM PREFERENCES
        boolean biometric = mSharedPref.getBoolean("biometric", false);
        boolean useBiometric = mSharedPref.getBoolean("useBiometric", false);
        boolean usePin = mSharedPref.getBoolean("activatePin", true);

        Log.e("SUPPORT BIOMETRIC", biometric + "");
        Log.e("USE BIOMETRIC", useBiometric + "");
        Log.e("PIN LOGIN", usePin + "");

        // The PIN view is shown beneath the biometric prompt, so either a correct PIN or a
        // recognised fingerprint reaches runGame.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && biometric && useBiometric) {
            pinLogin();
            biometricLogin();
        } else if (usePin) {
            pinLogin();
        } else {
            runGame();
        }
    }

    /**
     * Common exit of every successful login. It clears the in-memory and stored wrong-PIN counts
     * and the biometric counters before starting the connection check on its own thread.
     */
    void runGame() {
        Config.countPin = 0;
        editor.putInt("countPin", Config.countPin);
        editor.apply();
        Config.countBio = 0;
        Config.biometricEnabled = false;

        threadCheckConn = new Thread(checkConn);
        threadCheckConn.start();
        // Re-inflating the splash layout replaces the views that pinLogin changed with fresh ones
        // before the splash image is loaded.
        setContentView(R.layout.activity_splash);
        splashscreen = findViewById(R.id.splashscreen);
        if (getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            Glide.with(getInstance()).load(R.drawable.splash_pt).into(splashscreen);
        } else {
            Glide.with(getInstance()).load(R.drawable.splash_ls).into(splashscreen);
        }
    }

    /**
     * Shows the PIN entry views and wires one listener that handles registration and login. newPin
     * is a one-element array so the anonymous listener can change the PIN held between the first
     * and second entry. The failure count is reloaded from preferences, so wrong attempts add up
     * across app restarts.
     */
    private void pinLogin() {
        PasscodeView pcView = findViewById(R.id.passcodeView);
        pcView.setVisibility(View.VISIBLE);
        findViewById(R.id.pinTitle).setVisibility(View.VISIBLE);
        final TextView txtSub = findViewById(R.id.pinSubTitle);
        txtSub.setVisibility(View.VISIBLE);
        isFirstTime = mSharedPref.getBoolean("isFirstTime", true);
        Config.countPin = mSharedPref.getInt("countPin", 0);
        final String newPin[] = {""};
        if (isFirstTime) {
            txtSub.setText("Registrasi pin anda");
        } else {
            txtSub.setText("Masukkan pin anda di bawah ini");
        }
        // Asks for the soft keyboard after a 400 ms delay, so the request follows the view
        // becoming visible.
        pcView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pcView.requestToShowKeyboard();
            }
        }, 400);
        pcView.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            @Override
            public void onPasscodeEntered(String passcode) {
                txtSub.setTextColor(Color.WHITE);
                // A stored PIN of "0" is returned when none has been saved.
                String pin = mSharedPref.getString("pin", "0");
                // After more than four recorded failures, further entries are ignored.
                if (Config.countPin > 4) {
                    return;
                }
                // Registration takes two entries. For example, entering 1234 and then 1234 saves
                // the PIN and starts the game. Entering 1234 and then 1235 discards both and asks
                // for registration again.
                if (isFirstTime && newPin[0].equals("")) {
                    newPin[0] = passcode;
                    pcView.clearText();
                    txtSub.setText("Konfirmasi ulang pin anda");
                } else if (isFirstTime && !newPin[0].equals(passcode)) {
                    newPin[0] = "";
                    pcView.clearText();
                    txtSub.setText("Registrasi pin anda");
                } else if (isFirstTime && newPin[0].equals(passcode)) {
                    editor.putBoolean("isFirstTime", false);
                    editor.putString("pin", passcode);
                    editor.apply();
                    runGame();
                } else {
                    if (passcode.equals(pin)) {
                        runGame();
                    } else {
                        // Each wrong PIN is persisted immediately, so the fifth mistake (count 5,
                        // above 4) triggers the reset below.
                        Config.countPin++;
                        editor.putInt("countPin", Config.countPin);
                        editor.apply();
                        txtSub.setText("Pin salah " + Config.countPin + "x");
                        txtSub.setTextColor(Color.RED);
                        pcView.clearText();
                        // Too many wrong attempts: wipe the app's data and quit
                        if (Config.countPin > 4) {
                            Toast.makeText(SplashActivity0.this, "Resetting app", Toast.LENGTH_LONG).show();
                            try {
                                String packageName = SplashActivity0.getInstance().getPackageName();
                                Runtime runtime = Runtime.getRuntime();
                                // Runs the package manager's clear command on this app's own
                                // package, then clears preferences in process and exits.
                                runtime.exec("pm clear " + packageName);
                                resetAppData();
                                finish();
                                System.exit(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Resets the in-memory PIN state and removes every key from the activity's preferences. The
     * next launch therefore registers a new PIN and reports biometric as unset.
     */
    private void resetAppData() {
        isFirstTime = true;
        Config.countPin = 0;
        Config.countBio = 0;
        editor = mSharedPref.edit();
        editor.clear();
        editor.commit();
        editor.apply();
    }

    private static boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        return dir.delete();
    }

    /**
     * Callbacks run on the main thread through the main executor. Success goes straight to
     * runGame. A failed fingerprint only raises countBio, and the prompt stays open.
     */
    private void biometricLogin() {
        Executor executor = ContextCompat.getMainExecutor(this);
        biometricPrompt = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // Compares the error text with the negative button label from dialogMetric, so
                // pressing that button leads to cancelAuthentication.
                if (errString.equals("Batal")) {
                    biometricPrompt.cancelAuthentication();
                }
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                runGame();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Config.countBio++;
                Log.e("onAuthenticationFailed", "countBio  : " + Config.countBio);
            }
        });
        BiometricPrompt.PromptInfo.Builder promptInfo = dialogMetric();
        biometricPrompt.authenticate(promptInfo.build());
    }

    /**
     * Builds the prompt text. The negative button label set here must match the text checked in
     * onAuthenticationError.
     */
    BiometricPrompt.PromptInfo.Builder dialogMetric() {
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Autentikasi keamanan")
                .setSubtitle("Silahkan gunakan sidik jari anda untuk masuk")
                .setNegativeButtonText("Batal");
    }

    private void enrollBio(AppCompatActivity activity) {
        Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
        activity.startActivityForResult(enrollIntent, 0);
    }

    /**
     * Reads the version published under a key built from partner_name. For partner "demopartner"
     * the key is force_update_current_version_demopartner. Any value other than 20.1.1, including
     * an empty one, goes to ForceUpdateChecker. A match continues to MainActivity.
     */
    public void checkVersion() {
        String versionOnFirebase = firebaseRemoteConfig.getString("force_update_current_version_" + firebaseRemoteConfig.getString("partner_name"));
        // Installs the keyboard resize listener on this activity's content view before any update
        // dialog is shown.
        AndroidBug5497Workaround.assistActivity(this);
        Log.i("CHECK VERSION", versionOnFirebase + " : 20.1.1");
        if (!versionOnFirebase.equals("20.1.1")) {
            ForceUpdateChecker.with(this).onUpdateNeeded(this).check();
        } else {
            threadMainActivity = new Thread(startMainActivity);
            threadMainActivity.start();
        }
    }

    @Override
    public void onUpdateNeeded(final String updateUrl) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle("Download Aplikasi Terbaru!")
                .setMessage("Silakan download kembali aplikasi anda di situs kami untuk mendapatkan aplikasi yang terkini.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        redirectStore(updateUrl);
                        finish();
                    }
                }).create();
        dialog.show();
    }

    private void redirectStore(String updateUrl) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl));
        // Adds the new-task flag so the viewer starts in its own task while this activity
        // finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public static Activity getInstance() {
        return splashActivity;
    }

    /**
     * Keeps the activity's first content child sized to the visible window while the soft keyboard
     * is open. One instance is created per assistActivity call and lives through its global layout
     * listener.
     */
    static class AndroidBug5497Workaround {
        static void assistActivity(Activity activity) {
            new AndroidBug5497Workaround(activity);
        }

        final View mChildOfContent;
        final FrameLayout.LayoutParams frameLayoutParams;
        /**
         * Starts at 0, so the first layout pass always applies a height.
         */
        int usableHeightPrevious;

        private AndroidBug5497Workaround(Activity activity) {
            FrameLayout content = activity.findViewById(android.R.id.content);
            mChildOfContent = content.getChildAt(0);
            mChildOfContent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    possiblyResizeChildOfContent();
                }
            });
            frameLayoutParams = (FrameLayout.LayoutParams) mChildOfContent.getLayoutParams();
        }

        /**
         * Runs on every global layout but resizes only when the visible height has changed. For
         * example, with a 2000 px root and 1200 px visible, the 800 px difference exceeds 500 px
         * (a quarter of the root), so the height becomes 2000 - 800 = 1200.
         */
        private void possiblyResizeChildOfContent() {
            int usableHeightNow = computeUsableHeight();
            if (usableHeightNow != usableHeightPrevious) {
                int usableHeightSansKeyboard = mChildOfContent.getRootView().getHeight();
                int heightDifference = usableHeightSansKeyboard - usableHeightNow;
                if (heightDifference > (usableHeightSansKeyboard / 4)) {
                    frameLayoutParams.height = usableHeightSansKeyboard - heightDifference;
                } else {
                    frameLayoutParams.height = usableHeightNow;
                }
                // Without requestLayout the new height would not take effect until some unrelated
                // layout pass.
                mChildOfContent.requestLayout();
                usableHeightPrevious = usableHeightNow;
            }
        }

        /**
         * Visible height is the bottom minus the top of the window's visible frame, which shrinks
         * while the keyboard covers part of the screen.
         */
        private int computeUsableHeight() {
            Rect r = new Rect();
            mChildOfContent.getWindowVisibleDisplayFrame(r);
            return (r.bottom - r.top);
        }
    }
}
