/*
 * Holds app-wide constants for the partner name, app address and force-update preference keys,
 * plus mutable static flags and counters and the number of launcher icon variants.
 */
package indo.rgo.gaming.dev.rgobet;

public class Config {

    public static final String PARTNER_NAME = "rgobet";
    public static final String DOMAIN = "rgobet";
    public static final String APP_URL = "https://app-host.example/";

    public static final String KEY_UPDATE_REQUIRED = "force_update_required";
    public static final String KEY_CURRENT_VERSION = "force_update_current_version_rgobet";
    public static final String KEY_UPDATE_URL = "force_update_store_url_rgobet";

    public static boolean biometricEnabled=false;
    public static int countPin=0;
    public static int countBio=0;

    /**
     * Number of SplashActivity aliases; valid icon indexes run from 0 to totalIcon minus 1.
     */
    public static final int totalIcon = 5;

    // the address that the connection check pings
    public static String pingAddress = "8.8.8.8";
}
