/*
 * Drives the PIN-change screen the way the main page's web commands open it. It types whole PINs
 * into the screen's passcode view and checks the subtitle prompts, the saved PIN and the URL the
 * main web view reloads once the screen closes. Each test starts from the main screen with the PIN
 * switched off and a stored current PIN of 1234.
 */
package indo.rgo.gaming.dev.rgobet;

import static indo.rgo.gaming.dev.rgobet.AppHost.APP_URL;
import static indo.rgo.gaming.dev.rgobet.AppHost.nextStarted;
import static indo.rgo.gaming.dev.rgobet.AppHost.openMainScreen;
import static indo.rgo.gaming.dev.rgobet.AppHost.owner;
import static indo.rgo.gaming.dev.rgobet.AppHost.prefs;
import static indo.rgo.gaming.dev.rgobet.AppHost.shownDialog;
import static indo.rgo.gaming.dev.rgobet.AppHost.visit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import online.devliving.passcodeview.PasscodeView;

@RunWith(RobolectricTestRunner.class)
public class ChangePinActivityTest {

    // ChangePinActivity as the page's web command opens it, with "1234" as the current PIN.
    private static ChangePinActivity openByCommand(String query) throws Exception {
        MainActivity main = openMainScreen();
        prefs().edit().putString("pin", "1234").commit();
        visit(APP_URL + query);
        // visit only calls the web view client's page-start hook, so the intent the main screen
        // starts is built into a ChangePinActivity by hand, because Robolectric does not launch
        // it.
        return Robolectric.buildActivity(ChangePinActivity.class, nextStarted(main)).setup().get();
    }

    /**
     * Sets all digits at once and returns the subtitle, whose text shows which step the screen
     * moved to.
     */
    private static TextView type(ChangePinActivity changePin, String pin) {
        ((PasscodeView) changePin.findViewById(R.id.changePinView)).setText(pin);
        return changePin.findViewById(R.id.changePinSubTitle);
    }

    @Test
    public void changePinRefusesTheCurrentPinAndSavesAConfirmedNewOne() throws Exception {
        // changepin=1 changes an existing PIN, so the current PIN is refused in red and a new one
        // then needs confirming. A mismatched confirmation (5678 then 1111) goes back to asking
        // for a new PIN, and 5678 typed twice is saved.
        ChangePinActivity changePin = openByCommand("?changepin=1");
        TextView subTitle = type(changePin, "1234");
        assertEquals("Pin tidak boleh sama dengan saat ini", subTitle.getText().toString());
        assertEquals(Color.RED, subTitle.getCurrentTextColor());
        assertEquals("Konfirmasi ulang pin anda", type(changePin, "5678").getText().toString());
        assertEquals("Masukkan pin baru anda di bawah ini", type(changePin, "1111").getText().toString());
        type(changePin, "5678");
        type(changePin, "5678");
        assertEquals("5678", prefs().getString("pin", ""));
        assertTrue(changePin.isFinishing());
        // pinapk follows the activatePin setting, still false as openMainScreen left it, and this
        // reload carries no availableBiometric flag.
        assertEquals(APP_URL + "?supportBiometric=true&useBiometric=false&pinapk=false",
                shadowOf(MainActivity.webView).getLastLoadedUrl());
        // a later page error shows the retry dialog on the main screen
        shadowOf(MainActivity.webView).getWebViewClient().onReceivedError(MainActivity.webView,
                WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", APP_URL);
        // Errors after the change screen has finished must still open their dialog on the main
        // activity.
        assertSame(MainActivity.getInstance(), owner(shownDialog()));
    }

    @Test
    public void aNewPinMayBeTheCurrentOneAndCancelReturns() throws Exception {
        // activatepin=true sets up a new PIN, so typing the current one is accepted and goes
        // straight to confirmation.
        ChangePinActivity changePin = openByCommand("?activatepin=true");
        assertEquals("Konfirmasi ulang pin anda", type(changePin, "1234").getText().toString());
        // Cancel also finishes and reloads, with pinapk=true because the command switched
        // activatePin on before the screen opened.
        changePin.findViewById(R.id.btCancel).performClick();
        assertTrue(changePin.isFinishing());
        assertEquals(APP_URL + "?supportBiometric=true&useBiometric=false&pinapk=true",
                shadowOf(MainActivity.webView).getLastLoadedUrl());
    }
}
