/*
 * Maps a request URL to a local copy of that resource. localPath reduces the URL to its path
 * without leading slashes, which is then looked up as an asset name or under the files directory.
 * getFileExt and getMimeType choose a content type from a fixed table, and the static factories
 * wrap an opened stream in a WebResourceResponse. Asset and file access go through context(), so
 * SplashActivity0.getInstance() must return a live activity whenever these run.
 */
package indo.rgo.gaming.dev.rgobet;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

// Answers the web view's requests for style sheets, scripts, images and fonts from local copies:
// the URL's path among the app's bundled assets, or in its files directory.
public class WebViewResourceMappingHelper {

    /**
     * Insertion order is kept, so getOverridableExtensions lists the extensions as they are put,
     * css first.
     */
    private static final Map<String, String> MIME_TYPES = new LinkedHashMap<>();
    private static WebViewResourceMappingHelper instance;

    static {
        MIME_TYPES.put("css", "text/css");
        MIME_TYPES.put("js", "application/javascript");
        MIME_TYPES.put("png", "image/png");
        MIME_TYPES.put("jpg", "image/jpeg");
        MIME_TYPES.put("jpeg", "image/jpeg");
        MIME_TYPES.put("gif", "image/gif");
        MIME_TYPES.put("svg", "image/svg+xml");
        MIME_TYPES.put("webp", "image/webp");
        MIME_TYPES.put("woff", "font/woff");
        MIME_TYPES.put("woff2", "font/woff2");
        MIME_TYPES.put("ttf", "font/ttf");
    }

    public static synchronized WebViewResourceMappingHelper getInstance() {
        if (instance == null) {
            instance = new WebViewResourceMappingHelper();
        }
        return instance;
    }

    private static Context context() {
        return SplashActivity0.getInstance();
    }

    private static String localPath(String url) {
        String path = Uri.parse(url).getPath();
        return path == null ? "" : path.replaceFirst("^/+", "");
    }

    public String getFileExt(String url) {
        String path = localPath(url);
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    public List<String> getOverridableExtensions() {
        return new ArrayList<>(MIME_TYPES.keySet());
    }

    public String getLocalAssetPath(String url) {
        String path = localPath(url);
        // Existence is tested by opening the asset, and try-with-resources closes it again. The
        // result is the relative asset name, or "" when it can't be opened.
        try (InputStream asset = context().getAssets().open(path)) {
            return path;
        } catch (IOException e) {
            return "";
        }
    }

    public String getLocalFilePath(String url) {
        File file = new File(context().getFilesDir(), localPath(url));
        // isFile rules out directories and missing paths, and both return "".
        return file.isFile() ? file.getAbsolutePath() : "";
    }

    public String getMimeType(String ext) {
        // Keys are lower case, so the lowercased result of getFileExt matches. Unknown extensions
        // give "".
        String mimeType = MIME_TYPES.get(ext);
        return mimeType == null ? "" : mimeType;
    }

    public static WebResourceResponse getWebResourceResponseFromAsset(String assetPath, String mimeType, String charset) throws IOException {
        // Opening the asset can throw IOException if it is missing. The opened stream is handed to
        // the response for the web view to read.
        return new WebResourceResponse(mimeType, charset, context().getAssets().open(assetPath));
    }

    public static WebResourceResponse getWebResourceResponseFromFile(String path, String mimeType, String charset) throws FileNotFoundException {
        // A missing or unreadable path throws FileNotFoundException to the caller instead of
        // returning an empty response.
        return new WebResourceResponse(mimeType, charset, new FileInputStream(path));
    }
}
