package indo.rgo.gaming.dev.rgobet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The README's start: runs the app in Robolectric, its host, and prints what its first screen shows.
// Not a test (a plain mvn test leaves it out): mvn test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity activity = AppHost.launch().get();
        // Runs the work queued on the main looper, so the first screen is laid out before it is
        // printed.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + activity.getComponentName().getClassName() + ", showing:");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so they print their text here rather than
        // nothing.
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        } else {
            System.out.println("  " + view.getClass().getSimpleName());
        }
    }
}
