/*
 * Lets the user set a new PIN by typing it twice, stores it in SplashActivity0's private
 * preferences, and then closes and reloads the main web page. The PIN, the flagNew marker and the
 * biometric and activatePin flags are read from and written to that one preferences store, which
 * CustomWebViewClient also writes just before it starts this activity. A matching second entry and
 * the cancel button both end in restartMainActivity.
 */
package indo.rgo.gaming.dev.rgobet;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import online.devliving.passcodeview.PasscodeView;

public class ChangePinActivity extends AppCompatActivity {
    /**
     * Preferences of SplashActivity0 rather than of this activity, so the values are shared with
     * the other screens that read that store.
     */
    SharedPreferences mSharedPref;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSharedPref = SplashActivity0.getInstance().getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = mSharedPref.edit();

        setContentView(R.layout.activity_change_pin);

        // Defaults to "0" when no PIN has been stored yet; flagNew true marks a first-time
        // activation, in which case typing the current PIN again is allowed.
        final String oldPin = mSharedPref.getString("pin", "0");
        final boolean flagNew = mSharedPref.getBoolean("flagNew", false);
        final TextView txtSub = findViewById(R.id.changePinSubTitle);
        // A one-element array so the anonymous listener can change the first entry; an empty
        // string means no first entry has been taken yet.
        final String[] newPin = {""};
        final PasscodeView pcView = findViewById(R.id.changePinView);

        Button btCancel = findViewById(R.id.btCancel);

        pcView.postDelayed(new Runnable() {
            @Override
            public void run() {
                pcView.requestToShowKeyboard();
            }
        }, 400);

        pcView.setPasscodeEntryListener(new PasscodeView.PasscodeEntryListener() {
            public void onPasscodeEntered(String passcode) {
                txtSub.setTextColor(Color.WHITE);
                // A PIN equal to the stored one is rejected only when changing an existing PIN:
                // the field is cleared and the subtitle turns red until the next entry resets it
                // to white.
                if (oldPin.equals(passcode) && !flagNew) {
                    pcView.clearText();
                    txtSub.setText("Pin tidak boleh sama dengan saat ini");
                    txtSub.setTextColor(Color.RED);
                }
                else {
                    // Two-step entry: the first value is held, a different second value drops it
                    // and starts over, and a matching second value is saved. Example: 1234 then
                    // 1243 clears the held value, while 1234 then 1234 stores "1234" under "pin".
                    if (newPin[0].equals("")) {
                        newPin[0] = passcode;
                        pcView.clearText();
                        txtSub.setText("Konfirmasi ulang pin anda");
                    } else if (!newPin[0].equals("") && !newPin[0].equals(passcode)) {
                        newPin[0] = "";
                        pcView.clearText();
                        txtSub.setText("Masukkan pin baru anda di bawah ini");
                    } else {
                        editor.putString("pin", passcode);
                        editor.apply();

                        txtSub.setText("");

                        restartMainActivity();
                    }
                }
            }
        });

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                restartMainActivity();
            }
        });
    }


    /**
     * Finishes this activity and reloads MainActivity's static WebView with the stored flags as
     * query parameters. With nothing stored this gives
     * app_url?supportBiometric=false&useBiometric=false&pinapk=true. MainActivity's webView and
     * remote config must already be set.
     */
    private void restartMainActivity() {
        finish();

        SharedPreferences mSharedPref = SplashActivity0.getInstance().getPreferences(Context.MODE_PRIVATE);
        boolean biometric = mSharedPref.getBoolean("biometric", false);
        boolean activatePin = mSharedPref.getBoolean("activatePin", true);
        boolean useBiometric = mSharedPref.getBoolean("useBiometric", false);

        MainActivity.webView.loadUrl(MainActivity.firebaseRemoteConfig.getString("app_url") +
                "?supportBiometric=" + biometric + "&useBiometric=" + useBiometric + "&pinapk=" + activatePin);
        // The new client returns false from shouldOverrideUrlLoading without setting the redirect
        // flag the base class sets, so every later onPageStarted runs its default handling. Its
        // other overrides only call through to CustomWebViewClient.
        MainActivity.webView.setWebViewClient(new CustomWebViewClient(MainActivity.getInstance()) {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }
        });
    }
}
