/*
 * Checks that the app's background service, once created and started, stops itself when its task
 * is removed.
 */
package indo.rgo.gaming.dev.rgobet;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomServiceTest {

    @Test
    public void stopsItselfWhenTheAppsTaskIsRemoved() {
        // Start id 1 with no flags puts the service in its started state before the task is
        // removed.
        CustomService service = Robolectric.buildService(CustomService.class).create().startCommand(0, 1).get();
        service.onTaskRemoved(new Intent());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
