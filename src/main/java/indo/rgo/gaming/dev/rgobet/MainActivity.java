/*
 * Hosts the app's web front end in one WebView whose start URL comes from Firebase Remote Config,
 * with biometric and PIN flags read from the splash activity's preferences appended as query
 * parameters. onCreate stores the activity and the view in static fields and then calls
 * myWebSetting, which configures the view, loads the URL and installs a client that hands t.me and
 * tg:resolve links to an outside app. Windows opened by page scripts go to the browser chrome
 * client, which turns each popup's first URL into an Intent for LiveChatActivity or PopupActivity.
 * File chooser requests keep their callback in uploadMessage until onActivityResult answers it,
 * and onBackPressed walks the WebView history before leaving.
 */
package indo.rgo.gaming.dev.rgobet;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.List;

public class MainActivity extends AppCompatActivity {
    /**
     * Single-URI upload callback, answered only in the FILE_CHOOSER_RESULTCODE branch of
     * onActivityResult and cleared after one use.
     */
    public ValueCallback<Uri> mUploadMessage;
    /**
     * Static, so onShowFileChooser in the inner chrome client and onActivityResult share one
     * pending callback; at most one is held at a time.
     */
    public static ValueCallback<Uri[]> uploadMessage;
    /**
     * Assigned in onCreate; every later method in this class works on this field rather than a
     * local view.
     */
    public static WebView webView;
    /**
     * Captured once when this class is first loaded, so SplashActivity0 must have set its own
     * field before then; myWebSetting reads app_url from it.
     */
    public static FirebaseRemoteConfig firebaseRemoteConfig = SplashActivity0.firebaseRemoteConfig;
    /**
     * Links startActivityForResult in onShowFileChooser to the matching branch in
     * onActivityResult.
     */
    public static final int REQUEST_SELECT_FILE = 100;
    private final static int FILE_CHOOSER_RESULTCODE = 1;
    /**
     * Set by onBackPressed and reset by a Handler 2000 ms later; while it is true, the next back
     * press goes straight to super.onBackPressed.
     */
    private boolean doubleBackToExitPressedOnce = false;
    public static Activity mainActivity;
    /**
     * Only dismissed in this class: when non-null and showing at a page finish, it is closed.
     */
    private ProgressDialog progressDialog;
    /**
     * Probed in this order by isTelegramInstalled, which stops at the first installed package.
     */
    private static final String[] TELEGRAM_PACKAGES = {"org.telegram.messenger", "org.telegram.messenger.web",
            "org.telegram.messenger.beta",
            "org.thunderdog.challegram"};
    /**
     * Dismissed only after a link has been handed to an outside app, and only when non-null.
     */
    private AlertDialog alertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("MAIN ACTIVITY", "START!");
        // Set before the layout is inflated, so getInstance returns this activity from here on.
        mainActivity = this;
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        webView.setBackgroundColor(Color.BLACK);
        // A plain client for now; myWebSetting replaces it right after loading the start URL.
        webView.setWebViewClient(new WebViewClient());

        // Case-insensitive scan: each installed package whose lowercased name contains the
        // substring is written to the debug log, and nothing else depends on the result.
        List<PackageInfo> packList = getBaseContext().getPackageManager().getInstalledPackages(0);
        for (PackageInfo packInfo : packList) {
            if (packInfo.packageName.toLowerCase().contains("telegram")) {
                Log.d("TelegramCheckMAINACTIVITY", "MAINACTIVITY Found: " + packInfo.packageName);
            }
        }

        // Must run after webView is assigned, because every setting and the load go through that
        // field.
        myWebSetting();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                // Looks only at the first permission's result; when it is granted, the activity
                // starts itself again with its own launch Intent.
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: restart with the same intent.
                    Intent intent = getIntent();
                    startActivity(intent);
                }
    }

    @Override
    protected void onPause() {
        super.onPause();


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    @SuppressLint("SetJavaScriptEnabled")
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void myWebSetting(){
        // Uses the splash activity's activity-level private preferences, so
        // SplashActivity0.getInstance must already return that activity.
        SharedPreferences mSharedPref =
                SplashActivity0.getInstance().getPreferences(Context.MODE_PRIVATE);

        boolean biometric = mSharedPref.getBoolean("biometric", false);
        // Defaults are false except activatePin, so with nothing stored the URL ends in
        // ?supportBiometric=false&availableBiometric=false&useBiometric=false&pinapk=true.
        boolean activatePin = mSharedPref.getBoolean("activatePin", true);
        boolean useBiometric = mSharedPref.getBoolean("useBiometric", false);
        boolean availableBiometric = mSharedPref.getBoolean("availableBiometric", false);
        // Builds the default agent string followed by a space and a bracketed tag, such as
        // "<default UA> [apps-android/…]", which the popup window repeats so both views identify
        // the same way.
        String userAgent = String.format("%s [%s/%s]",
                webView.getSettings().getUserAgentString(),
                "apps-android",
                "20.1.1");
        Log.e("WEBVIEW SETTINGS", "USER AGENT = "+userAgent);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Together with overview mode and a wide viewport, this lets the page open zoomed out to
        // fit the screen width.
        webView.setInitialScale(1);
        webView.setOverScrollMode(WebView.OVER_SCROLL_ALWAYS);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setLoadsImagesAutomatically(true);
        // Blocks http subresources on https pages.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setUserAgentString(userAgent);
        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.getSettings().setAppCacheEnabled(true);
        // Page JavaScript can call the exposed methods of MyAnalyticsWebInterface through the
        // global name AnalyticsWebInterface.
        webView.addJavascriptInterface(new MyAnalyticsWebInterface(this), "AnalyticsWebInterface");
        webView.setWebChromeClient(new browser());

        // The flags are joined with a leading '?', so app_url is expected to carry no query string
        // of its own.
        webView.loadUrl(firebaseRemoteConfig.getString("app_url") + "?supportBiometric=" + biometric + "&availableBiometric=" + availableBiometric + "&useBiometric=" + useBiometric + "&pinapk=" + activatePin);
        // Installed on the UI thread right after loadUrl; load callbacks come later on that
        // thread, so this client also sees the first page.
        webView.setWebViewClient(new CustomWebViewClient(this) {

            // Matching is by plain substring: any URL containing tg:resolve or t.me skips the
            // parent onPageStarted entirely, and the others run it as normal.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Telegram links are handed to the Telegram app, or to its store page if not installed
                if (url.contains("tg:resolve") || url.contains("t.me")) {
                    Log.e("Main Activity - onPageStarted", "masuk if : " + url);
                    // When none of the listed packages is found, the store page for the main
                    // client package is opened.
                    if (!isTelegramInstalled(view.getContext())) {
                        Log.i("Main Activity - isTelegramInstalled", " ga install telegram : " + isTelegramInstalled(mainActivity.getBaseContext()));
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.telegram.messenger"));
                        startActivity(intent);
                    } else {
                        Log.e("Main Activity - isTelegramInstalled", " : isTelegramInstalled = " + url);
                        Intent launchtele = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(launchtele);
                        if (alertDialog != null) {
                            alertDialog.dismiss();
                        }
                    }
                } else {
                    Log.e("Main Activity - onPageStarted", "masuk else : " + url);
                    super.onPageStarted(view, url, favicon);
                }
                Log.e("Main Activity - onPageStarted", "TEST1 : "+url);
    }


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return super.shouldInterceptRequest(view, request);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                // Returning false lets the WebView load every URL itself in this overload.
                return false;
            }



            @Override
            public void onPageFinished(WebView view, String url) {
            Log.e("onPageFinished", "masuk onPageFinished");
            // Finishes of tg:resolve URLs skip both super and the dialog; for other URLs the
            // dialog is dismissed and nulled, so a later finish does not dismiss it twice.
            if (url.contains("tg:resolve")) {
            Log.e("onPageFinished", "masuk IF onPageFinished");
            } else {
            Log.e("onPageFinished", "masuk ELSE onPageFinished");
            Log.d("ProgressDialog", "ProgressDialog is null: " + (progressDialog == null));
            super.onPageFinished(view, url);
            if (progressDialog != null && progressDialog.isShowing()) {
            Log.e("onPageFinished", "masuk PROGRESS DIALOGG");
            progressDialog.dismiss();
            progressDialog = null;
            }

            }
            }
            });

    }

    /**
     * Example: the previous history entry contains login_pin; the first press sets the flag and
     * shows the toast, and a second press within 2 s reaches super.onBackPressed. With a previous
     * entry lacking info_validation, login_pin and rules, it calls goBack and returns without a
     * toast; with no history, it closes the task and ends the process.
     */
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            Log.e("doubleBackToExitPressedOnce","masuk if");
            super.onBackPressed();
            return;
        }else {
            Log.e("doubleBackToExitPressedOnce","masuk else");
            if (webView.canGoBack()) {
                Log.e("canGoBack","masuk if canGoBack");
                // The copy is a snapshot; the entry at current index minus one is the page goBack
                // would show.
                final WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
                if (mWebBackForwardList.getCurrentIndex() > 0) {
                    String prevUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
                    Log.e("canGoBack","masuk if webview url : "+webView.getUrl());
                    Log.e("canGoBack","masuk if prevUrl : "+prevUrl);
                    if (prevUrl.contains("info_validation")) {
                        Log.e("canGoBack","masuk if info_validation : "+prevUrl);
                        doubleBackToExitPressedOnce = true;
                    } else if (prevUrl.contains("login_pin")) {
                        Log.e("canGoBack","masuk if login_pin : "+prevUrl);
                        doubleBackToExitPressedOnce = true;
                    } else if (prevUrl.contains("rules")) {
                        Log.e("canGoBack","masuk if rules : "+prevUrl);
                        doubleBackToExitPressedOnce = true;
                    } else {
                        Log.e("canGoBack","masuk ELSE goback : "+prevUrl);
                        webView.goBack();
                        return;
                    }
                }
            } else {
                Log.e("canGoBack","masuk else canGoBack");
                finishAffinity();
                System.exit(0);
            }
        }
        this.doubleBackToExitPressedOnce = true;
        // Checked before the toast, which needs a live context.
        if (getApplicationContext() == null) {
            return;
        }
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();
        // A Handler built without a Looper binds to this UI thread, so the reset runs there 2000
        // ms later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }


    /**
     * Chrome client for new windows, progress and file choosing; isRedirected is true from a
     * popup's URL override until that popup's page starts or finishes, or until progress reaches
     * 100.
     */
    private class browser extends WebChromeClient {

        private boolean isRedirected;


        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, final Message resultMsg) {
            // A fresh popup view for each window request; it is handed back through the
            // WebViewTransport, and once its first page starts, the URL is forwarded to an
            // activity and the view is destroyed.
            final WebView popupWebView = new WebView(MainActivity.this);
            String userAgent = String.format("%s [%s/%s]",
                    popupWebView.getSettings().getUserAgentString(),
                    "apps-android",
                    "20.1.1");
            popupWebView.getSettings().setJavaScriptEnabled(true);
            popupWebView.setWebViewClient(new CustomWebViewClient(MainActivity.this) {
                @Override
                public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // Sends the whole task to the background before the target activity is
                    // started.
                    MainActivity.this.moveTaskToBack(true);
                    // Routing by substring: hkbchat opens LiveChatActivity; trg_login opens
                    // PopupActivity with the popup's agent string left as it is; any other URL
                    // opens PopupActivity after the bracketed agent string is applied.
                    if (url.contains("hkbchat")){
                        Intent intent = new Intent(MainActivity.this, LiveChatActivity.class);
                        intent.putExtra("URL",url);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }else if (url.contains("trg_login")) {
                        popupWebView.getSettings().setUserAgentString(popupWebView.getSettings().getUserAgentString());
                        Intent intent = new Intent(MainActivity.this, PopupActivity.class);
                        intent.putExtra("URL",url);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    } else {
                        popupWebView.getSettings().setUserAgentString(userAgent);
                        Intent intent = new Intent(MainActivity.this, PopupActivity.class);
                        intent.putExtra("URL",url);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                    }
                    // Together with FLAG_ACTIVITY_NO_ANIMATION, this suppresses the transition
                    // animation.
                    overridePendingTransition(0,0);
                    popupWebView.destroy();
                    isRedirected = false;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    isRedirected = true;
                    return super.shouldOverrideUrlLoading(view, request);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    isRedirected = false;
                    Log.d("ProgressDialog", "ProgressDialog is null2: " + (progressDialog == null));
                    if (progressDialog != null && progressDialog.isShowing()) {
                        Log.e("onPageFinished", "masuk PROGRESS DIALOGG2");
                        progressDialog.dismiss();
                    }

                }
            });
            // resultMsg.obj carries the transport; setting the view and sending the message
            // completes the window creation, and returning true tells WebView a window was made.
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(popupWebView);
            resultMsg.sendToTarget();
            return true;
        }

        public void onProgressChanged(WebView view, int progress) {
            MainActivity.this.setProgress(progress * 1000);
            if (progress == 100){
                isRedirected = false;
            }
        }
        /**
         * Any callback still pending is first answered with null so its page stops waiting; if no
         * activity can handle the chooser Intent, it returns false, telling WebView this callback
         * will not be invoked.
         */
        public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            if (uploadMessage != null) {
                uploadMessage.onReceiveValue(null);
                uploadMessage = null;
            }
            uploadMessage = filePathCallback;

            Intent intent = fileChooserParams.createIntent();
            try {
                startActivityForResult(intent, REQUEST_SELECT_FILE);
            } catch (ActivityNotFoundException e) {
                uploadMessage = null;
                Toast.makeText(getApplicationContext(), "Cannot Open File Chooser", Toast.LENGTH_LONG).show();
                return false;
            }
            return true;
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // From Lollipop on, only REQUEST_SELECT_FILE is handled and other request codes are
        // ignored; parseResult gives the chosen URIs, or null on cancel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (requestCode == REQUEST_SELECT_FILE) {
                if (uploadMessage == null) {
                    return;
                }
                uploadMessage.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
                uploadMessage = null;
            }
        } else if (requestCode == FILE_CHOOSER_RESULTCODE) {
            if (null == this.mUploadMessage) {
                return;
            }
            // Null when the pick was cancelled or returned no Intent.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            mUploadMessage.onReceiveValue(result);
            mUploadMessage = null;
        } else {
            // Reached only below Lollipop, for request codes other than FILE_CHOOSER_RESULTCODE.
            Toast.makeText(getApplicationContext(), "Failed to Upload Image", Toast.LENGTH_LONG).show();
        }
    }
    public static Activity getInstance(){
        // Null until the first onCreate; afterwards, the most recently created instance.
        return mainActivity;
    }

    public boolean isTelegramInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        for (String packageName : TELEGRAM_PACKAGES) {
            try {
                // NameNotFoundException means the package is absent; the first package found
                // returns true, and false comes only after all four fail.
                pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                return true; // Telegram package found
            } catch (PackageManager.NameNotFoundException e) {
                // Telegram package not found, continue checking the next one
            }
        }
        return false; // Telegram package not found
    }

}
