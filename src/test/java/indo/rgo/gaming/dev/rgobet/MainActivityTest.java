/*
 * Opens the main screen through the app's start-up with the PIN off and checks how its web view
 * and clients behave. It covers the start URL and settings, the analytics bridge, commands in the
 * query or path of the app's own address, links to other apps, popup windows, file input, the back
 * key, load errors, permission results, and request interception that serves local files and
 * cached images. Robolectric runs no pages, so events are fed by calling the shadow's client and
 * chrome client directly.
 */
package indo.rgo.gaming.dev.rgobet;

import static indo.rgo.gaming.dev.rgobet.AppHost.APP_URL;
import static indo.rgo.gaming.dev.rgobet.AppHost.nextStarted;
import static indo.rgo.gaming.dev.rgobet.AppHost.openMainScreen;
import static indo.rgo.gaming.dev.rgobet.AppHost.owner;
import static indo.rgo.gaming.dev.rgobet.AppHost.prefs;
import static indo.rgo.gaming.dev.rgobet.AppHost.shownDialog;
import static indo.rgo.gaming.dev.rgobet.AppHost.visit;
import static indo.rgo.gaming.dev.rgobet.AppHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Both helpers read the static MainActivity.webView, so openMainScreen must run first.
     */
    private static WebViewClient client() {
        return shadowOf(MainActivity.webView).getWebViewClient();
    }

    private static WebChromeClient chromeClient() {
        return shadowOf(MainActivity.webView).getWebChromeClient();
    }

    /**
     * Prefix match, because the analytics log lines go on past the part checked.
     */
    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(message));
    }

    /**
     * A sub-resource GET with no headers, so only the URL differs between calls.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void loadsTheAppUrlWithTheFlagsAndTheAppsUserAgent() throws Exception {
        openMainScreen();
        WebView web = MainActivity.webView;
        // The first load carries availableBiometric=true besides the other flags, and pinapk=false
        // reflects activatePin being off.
        assertEquals(APP_URL + "?supportBiometric=true&availableBiometric=true&useBiometric=false&pinapk=false",
                shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getUserAgentString().endsWith(" [apps-android/20.1.1]"));
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(web.getSettings().getDomStorageEnabled());
        // Multiple-window support is what lets the chrome client's onCreateWindow run for the
        // popup test.
        assertTrue(web.getSettings().supportMultipleWindows());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    @Test
    public void analyticsBridgeHandsThePagesEventsToFirebase() throws Exception {
        // Firebase Analytics writes its event lines under the FA tag only when that tag logs at
        // verbose level.
        ShadowLog.setLoggable("FA", Log.VERBOSE);
        openMainScreen();
        MyAnalyticsWebInterface bridge = (MyAnalyticsWebInterface) shadowOf(MainActivity.webView).getJavascriptInterface("AnalyticsWebInterface");
        // Parameters arrive as a JSON string, and the log must show each one as a key=value pair.
        bridge.logEvent("deposit", "{\"amount\": 50000, \"currency\": \"IDR\"}");
        bridge.setUserProperty("member_level", "gold");
        // Analytics works on its own thread, so wait for the last call's log line before looking
        // for the event's.
        waitFor(() -> logged("FA", "Setting user property: member_level, gold"));
        assertTrue(ShadowLog.getLogsForTag("FA").stream().anyMatch(item -> item.msg.startsWith("Logging event: origin=app,name=deposit,")
                && item.msg.contains("amount=50000") && item.msg.contains("currency=IDR")));
    }

    @Test
    public void pinCommandsSwitchThePinAndOpenChangePin() throws Exception {
        MainActivity main = openMainScreen();
        // Commands count only on the app's own address: the same query on another host changes no
        // setting and starts nothing.
        visit("https://other.example/?activatepin=true");
        assertFalse(prefs().getBoolean("activatePin", true));
        assertNull(shadowOf(main).getNextStartedActivity());
        visit(APP_URL + "?activatepin=false");
        assertFalse(prefs().getBoolean("activatePin", true));
        assertNull(shadowOf(main).getNextStartedActivity());
        // activatepin=true turns the PIN on, sets flagNew and opens the change screen.
        visit(APP_URL + "?activatepin=true");
        assertTrue(prefs().getBoolean("activatePin", false));
        assertTrue(prefs().getBoolean("flagNew", false));
        assertEquals(ChangePinActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // The command also works as the last path segment instead of a query.
        visit(APP_URL + "help/activatepin");
        assertEquals(ChangePinActivity.class.getName(), nextStarted(main).getComponent().getClassName());
        // changepin clears flagNew, which the change screen reads to tell a change from a new PIN.
        visit(APP_URL + "?changepin=1");
        assertFalse(prefs().getBoolean("flagNew", true));
        assertEquals(ChangePinActivity.class.getName(), nextStarted(main).getComponent().getClassName());
    }

    @Test
    public void biometricCommandSwitchesFingerprintLogin() throws Exception {
        openMainScreen();
        visit(APP_URL + "?biometric=true");
        assertTrue(prefs().getBoolean("useBiometric", false));
        visit(APP_URL + "?biometric=false");
        assertFalse(prefs().getBoolean("useBiometric", true));
        // help/biometric switches fingerprint login on, as biometric=true does.
        visit(APP_URL + "help/biometric");
        assertTrue(prefs().getBoolean("useBiometric", false));
    }

    @Test
    public void changeIconEnablesOnlyTheChosenLauncherEntry() throws Exception {
        MainActivity main = openMainScreen();
        PackageManager pm = main.getPackageManager();
        // The later values 5, -1 and an empty one must not undo choice 2: afterwards each of the
        // Config.totalIcon entries is disabled except entry 2.
        visit(APP_URL + "?changeicon=2");
        visit(APP_URL + "?changeicon=5");
        visit(APP_URL + "?changeicon=-1");
        visit(APP_URL + "?changeicon");
        for (int i = 0; i < Config.totalIcon; i++) {
            int state = pm.getComponentEnabledSetting(new ComponentName(main, main.getPackageName() + ".SplashActivity" + i));
            assertEquals("SplashActivity" + i, i == 2 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state);
        }
    }

    @Test
    public void telegramLinksOpenTelegramOrItsStorePage() throws Exception {
        MainActivity main = openMainScreen();
        // Without the messenger's package installed, the link opens its store page; once that
        // package is installed, the link itself is handed on.
        visit("https://t.me/rgobet");
        assertEquals("market://details?id=org.telegram.messenger", nextStarted(main).getDataString());
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(main.getPackageManager()).installPackage(telegram);
        visit("https://t.me/rgobet");
        assertEquals("https://t.me/rgobet", nextStarted(main).getDataString());
    }

    @Test
    public void popupWindowsOpenLiveChatOrPopupActivityShowingTheirUrl() throws Exception {
        MainActivity main = openMainScreen();
        String[][] cases = {{"https://chat.example/hkbchat/room", LiveChatActivity.class.getName()},
                {"https://partner.example/trg_login", PopupActivity.class.getName()}};
        for (String[] popup : cases) {
            // onCreateWindow puts the new window's web view into the transport carried by the
            // message, and the test reads it back to drive that window.
            WebView.WebViewTransport transport = MainActivity.webView.new WebViewTransport();
            chromeClient().onCreateWindow(MainActivity.webView, false, true,
                    Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
            WebView window = transport.getWebView();
            // The popup's first URL chooses the screen: one with hkbchat goes to LiveChatActivity,
            // the other to PopupActivity, and each loads that URL.
            shadowOf(window).getWebViewClient().onPageStarted(window, popup[0], null);
            Intent intent = nextStarted(main);
            assertEquals(popup[1], intent.getComponent().getClassName());
            PopupActivity shown = Robolectric.buildActivity(Class.forName(popup[1]).asSubclass(PopupActivity.class), intent).setup().get();
            assertEquals(popup[0], shadowOf((WebView) shown.findViewById(R.id.webView)).getLastLoadedUrl());
        }
        // After popups, a load error's dialog still belongs to the main activity.
        client().onReceivedError(MainActivity.webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", APP_URL);
        assertSame(main, owner(shownDialog()));
    }

    @Test
    public void fileInputGetsTheChoosersResultOrSaysNoChooserOpens() throws Exception {
        MainActivity main = openMainScreen();
        AtomicReference<Uri[]> chosen = new AtomicReference<>();
        ValueCallback<Uri[]> callback = chosen::set;
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // Robolectric has no WebView engine: this stands in for the one part of it that the result calls
        Object statics = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        // Reflection sets the private provider field so that parsing the chooser result returns an
        // array holding just the result intent's data URI.
        Field provider = WebViewFactory.class.getDeclaredField("sProviderInstance");
        provider.setAccessible(true);
        provider.set(null, Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.class},
                (proxy, method, args) -> statics));
        // When an activity can handle the chooser intent, it is started for a result and the call
        // returns true.
        assertTrue(chromeClient().onShowFileChooser(MainActivity.webView, callback, params));
        Uri photo = Uri.parse("content://media/external/images/1");
        // Handing the result back through the activity delivers the chosen URI to the page's
        // callback.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[]{photo}, chosen.get());

        // checkActivities(true) makes starting an intent nothing resolves fail, so the second
        // chooser cannot open: the call returns false and a toast explains.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(chromeClient().onShowFileChooser(MainActivity.webView, callback, params));
        assertEquals("Cannot Open File Chooser", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackButNotOntoLoginPinAndExitsOnTheSecondPress() throws Exception {
        MainActivity main = openMainScreen();
        WebView web = MainActivity.webView;
        // the pages that the web view has visited
        shadowOf(web).pushEntryToHistory(APP_URL);
        shadowOf(web).pushEntryToHistory(APP_URL + "games");
        shadowOf(web).pushEntryToHistory(APP_URL + "games/slots");
        // With three entries, two back presses go back twice and show no toast.
        main.onBackPressed();
        main.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // With login_pin right before the current page, back no longer goes back: it shows the
        // exit toast, and a second press finishes the activity.
        shadowOf(web).pushEntryToHistory(APP_URL + "login_pin");
        shadowOf(web).pushEntryToHistory(APP_URL + "home");
        main.onBackPressed();
        assertEquals(2, shadowOf(web).getGoBackInvocations());
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPageThatFailsShowsRetryWhichReloadsIt() throws Exception {
        openMainScreen();
        // A host lookup error on one page shows the retry dialog, and its positive button reloads
        // that same page.
        client().onReceivedError(MainActivity.webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", APP_URL + "games");
        ((AlertDialog) shownDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Run whatever the click posted to the main thread before checking the load.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(APP_URL + "games", shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void grantedPermissionStartsTheActivityAgain() throws Exception {
        MainActivity main = openMainScreen();
        // Request code 1 with CAMERA granted makes the activity start an intent equal to its own,
        // launching itself again.
        main.onRequestPermissionsResult(1, new String[]{android.Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(main.getIntent().filterEquals(nextStarted(main)));
    }

    @Test
    public void localCopiesAndTheImageCacheAnswerRequestsAndTheRestGoesToTheNetwork() throws Exception {
        MainActivity main = openMainScreen();
        // A copy under the files directory at the URL's path answers the request: the query is
        // dropped and the MIME type follows the extension.
        File css = new File(main.getFilesDir(), "css/app.css");
        css.getParentFile().mkdirs();
        Files.write(css.toPath(), "body{}".getBytes());
        WebResourceResponse local = client().shouldInterceptRequest(MainActivity.webView, request(APP_URL + "css/app.css?v=2"));
        assertEquals("text/css", local.getMimeType());
        assertEquals("body{}", new String(local.getData().readAllBytes()));
        // A path with no local copy gets null, so the web view fetches it itself.
        assertNull(client().shouldInterceptRequest(MainActivity.webView, request(APP_URL + "api/balance.json")));

        byte[] image = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        AtomicInteger served = new AtomicInteger();
        // Port 0 lets the system pick a free port, which is read back from the server's address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/img/logo.jpg", exchange -> {
            served.incrementAndGet();
            exchange.sendResponseHeaders(200, image.length);
            exchange.getResponseBody().write(image);
            exchange.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/img/logo.jpg";
            // Both requests return the image bytes as image/jpg, but the server is hit only once,
            // so the second answer comes from the image cache.
            for (int i = 0; i < 2; i++) {
                // the web view asks from its own thread
                AtomicReference<WebResourceResponse> response = new AtomicReference<>();
                // The lookup blocks until the download ends, so it runs on its own thread while
                // waitFor keeps the main looper running.
                new Thread(() -> response.set(client().shouldInterceptRequest(MainActivity.webView, request(url)))).start();
                waitFor(() -> response.get() != null);
                assertEquals("image/jpg", response.get().getMimeType());
                assertArrayEquals(image, response.get().getData().readAllBytes());
            }
            assertEquals(1, served.get());
        } finally {
            server.stop(0);
        }
    }
}
