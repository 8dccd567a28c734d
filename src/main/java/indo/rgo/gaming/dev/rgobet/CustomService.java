/*
 * A service that cannot be bound and stops itself when the app's task is removed.
 */
package indo.rgo.gaming.dev.rgobet;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CustomService extends Service {

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
