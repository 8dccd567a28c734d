/*
 * Drives the app's WebView. It serves matching requests from bundled assets, local files or an
 * image cache instead of the network. It treats page loads from the app's own host as commands for
 * PIN setup, PIN change, the biometric toggle and switching the launcher icon. It shows a retry
 * dialog when a page fails to load. The activity, the failing WebView and its URL live in static
 * fields, so the most recently built client's activity is the one the static retry dialog uses.
 * shouldOverrideUrlLoading sets isRedirected, which makes the next onPageStarted skip its default
 * handling once.
 */
package indo.rgo.gaming.dev.rgobet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class CustomWebViewClient extends WebViewClient {

    private static final String TAG = "CustomWebViewClient";
    /**
     * Static, so each new client replaces the activity used by every instance and by
     * showRetryConnection.
     */
    private static Activity act;
    private ProgressDialog progressDialog;
    /**
     * Set when the WebView asks about a navigation and cleared at the end of every onPageStarted.
     */
    private boolean isRedirected;
    static WebView webView;
    public static String currentUrl;

    public CustomWebViewClient(Activity act) {
        this.act = act;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // The request URL is read only on API 21 and later; on older versions every request takes
        // the default path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String overrideHrefStr = request.getUrl().toString();
                String fileExtension = WebViewResourceMappingHelper.getInstance().getFileExt(overrideHrefStr);
                List<String> ext = WebViewResourceMappingHelper.getInstance().getOverridableExtensions();
                // For a listed extension, a bundled asset is tried first and then a local file,
                // and each needs a known MIME type. A read failure returns the default load rather
                // than moving on to the next source.
                if (ext.contains(fileExtension)) {
                    final String CHARSET = "UTF-8";
                    String assetPath = WebViewResourceMappingHelper.getInstance().getLocalAssetPath(overrideHrefStr);
                    if (StringUtils.isNotEmpty(assetPath)) {
                        String mimeType = WebViewResourceMappingHelper.getInstance().getMimeType(fileExtension);
                        if (StringUtils.isNotEmpty(mimeType)) {
                            try {
                                return WebViewResourceMappingHelper.getWebResourceResponseFromAsset(assetPath, mimeType, CHARSET);
                            } catch (IOException e) {
                                return super.shouldInterceptRequest(view, request);
                            }
                        }
                    }
                    String externalFsPath = WebViewResourceMappingHelper.getInstance().getLocalFilePath(overrideHrefStr);
                    if (StringUtils.isNotEmpty(externalFsPath)) {
                        String mimeType = WebViewResourceMappingHelper.getInstance().getMimeType(fileExtension);
                        if (StringUtils.isNotEmpty(mimeType)) {
                            try {
                                return WebViewResourceMappingHelper.getWebResourceResponseFromFile(externalFsPath, mimeType, CHARSET);
                            } catch (FileNotFoundException e) {
                                return super.shouldInterceptRequest(view, request);
                            }
                        }
                    }


                }
                // Separately from the extension list, URLs whose extension ends in jpg are served
                // from the image cache when it holds them; a null stream falls through to the
                // default load.
                if (fileExtension.endsWith("jpg")) {
                    try {
                        InputStream inputStream = ImageUtils.readFromCacheSync(overrideHrefStr);
                        if (inputStream != null) {
                            return new WebResourceResponse("image/jpg", "UTF-8", inputStream);
                        }
                    }catch (Exception e){
                        return super.shouldInterceptRequest(view, request);

                    }
                }
        }

        return super.shouldInterceptRequest(view, request);

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Uri uri = Uri.parse(url);
        // web commands are taken only from the app's own pages
        boolean fromApp = StringUtils.equals(uri.getHost(), Uri.parse(MainActivity.firebaseRemoteConfig.getString("app_url")).getHost());
        // Commands are checked in the order activatepin, changepin, biometric, changeicon, so a
        // URL containing several keywords runs only the first match.
        boolean changeIcon = fromApp && url.contains("changeicon");
        boolean activatePin = fromApp && url.contains("activatepin");
        boolean changePin = fromApp && url.contains("changepin");
        boolean useBiometric = fromApp && url.contains("biometric");

        // Edits go to SplashActivity0's preferences, the same store ChangePinActivity reads.
        final SharedPreferences mSharedPref = SplashActivity0.getInstance().getPreferences(Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = mSharedPref.edit();
        Log.e("TEST", "TEST : "+url);
        // activatepin stays true unless its query value is exactly "false", so ?activatepin=0
        // still activates. When true, flagNew is set so ChangePinActivity accepts a PIN equal to
        // the stored one, and that activity is started.
        if (activatePin) {
            boolean activatepin = true;
            if ("false".equals(uri.getQueryParameter("activatepin")))
                activatepin = false;

            editor.putBoolean("activatePin", activatepin);
            editor.apply();

            if (activatepin) {
                editor.putBoolean("flagNew", true);
                editor.apply();

                Intent changePinIntent = new Intent(act, ChangePinActivity.class);
                act.startActivity(changePinIntent);
            }
        } else if (changePin) {
            // flagNew false makes ChangePinActivity refuse the current PIN as the new one.
            editor.putBoolean("flagNew", false);
            editor.apply();

            Intent changePinIntent = new Intent(act, ChangePinActivity.class);
            act.startActivity(changePinIntent);
        } else if (useBiometric) {
            // Same rule as activatepin: only the exact value "false" turns biometrics off, and any
            // other or missing value turns it on.
            boolean biometric = true;
            if ("false".equals(uri.getQueryParameter("biometric"))) {
                biometric = false;
            }

            editor.putBoolean("useBiometric", biometric);
            editor.apply();
        } else if (changeIcon) {
            String icon = uri.getQueryParameter("changeicon");
            // Only digit strings below totalIcon pass; with 5 icons, "4" is accepted and "5"
            // returns early. StringUtils.isNumeric returns false for null and empty strings.
            if (!StringUtils.isNumeric(icon) || Integer.parseInt(icon) + 1 > Config.totalIcon) {
                return;
            }
            String mPackage = SplashActivity0.getInstance().getPackageName();
            PackageManager pm = SplashActivity0.getInstance().getPackageManager();

            // Disable every launcher alias except the chosen one, then enable it
            for (int i = 0; i < Config.totalIcon; i++) {
                if (i != Integer.parseInt(icon))
                    pm.setComponentEnabledSetting(new ComponentName(SplashActivity0.getInstance(), mPackage + ".SplashActivity" + i), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }

            // DONT_KILL_APP asks the system not to kill the running app while the component states
            // change.
            pm.setComponentEnabledSetting(new ComponentName(SplashActivity0.getInstance(), mPackage + ".SplashActivity" + icon), PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        } else {
            // Default handling and dismissal of the progress dialog run only for loads not
            // preceded by a shouldOverrideUrlLoading call.
            if(!isRedirected) {
                super.onPageStarted(view, url, favicon);
                Log.e(TAG, "CustomView : "+url);
                if(progressDialog!=null&&progressDialog.isShowing()) {
                    Log.e(TAG, "PROGRESS DIALOGG dismiss");
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }
        }

        // Cleared after every page start, including command URLs, so one redirect affects only the
        // next start.
        isRedirected = false;

    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // Any HTTP error dismisses and drops the loading dialog before the default handling runs.
        if(progressDialog!=null&&progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // The view and URL are recorded only while the dialog is showing; here the dialog is
        // dismissed but the field keeps its reference.
        if(progressDialog!=null&&progressDialog.isShowing()){
            webView=view;
            currentUrl=url;
            progressDialog.dismiss();
        }
    }


    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        isRedirected = true;


        // Returning false lets the WebView load the URL itself, so setting the flag is the only
        // effect.
        return false;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);
        // Stored statically so the retry button can reload the failing address.
        webView = view;
        currentUrl = failingUrl;
        showRetryConnection();
    }

    /**
     * Runs the system ping command three times against Config.pingAddress and blocks until it
     * exits. Exit code 0 gives true, and any exception gives false. Because waitFor blocks, call
     * it off the main thread.
     */
    static Boolean isOnline() {
        try {
            Process p1 = Runtime.getRuntime().exec("ping -c 3 " + Config.pingAddress);
            int returnVal = p1.waitFor();
            return (returnVal==0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Posts a non-cancelable dialog on the stored activity's UI thread. Retry calls runGame when
     * that activity is a SplashActivity0; otherwise it reloads currentUrl in the stored webView,
     * both of which onReceivedError sets before calling this.
     */
    static void showRetryConnection() {
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle(act.getResources().getString(R.string.app_name0))
                        .setMessage("No internet connection. Make sure Wi-Fi or cellular data is turned on, then try again.")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if (act instanceof SplashActivity0) {
                                    ((SplashActivity0) act).runGame();
                                } else {
                                    webView.loadUrl(currentUrl);
                                }
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        });
    }
}
