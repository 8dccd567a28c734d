package indo.rgo.gaming.dev.rgobet;

import android.util.Log;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class ImageUtils {

    private static final String TAG = "ImageUtils";

    // The image at url from Glide's disk cache, which a miss fills by downloading it; null when it
    // can't be had. Blocks: call it off the main thread.
    public static InputStream readFromCacheSync(String url) {
        try {
            File file = Glide.with(SplashActivity0.getInstance().getApplicationContext())
                    .downloadOnly().load(url).submit().get();
            return new FileInputStream(file);
        } catch (Exception e) {
            Log.e(TAG, "Cannot read " + url, e);
            return null;
        }
    }
}
