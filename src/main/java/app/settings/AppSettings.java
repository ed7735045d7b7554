package app.settings;

/**
 * app setting
 *
 */
public class AppSettings {

    /**
     * These flags are mutable; setZentaliaConfiguration overwrites the first two, and init reads
     * them when it runs.
     */
    public static boolean upnpEnabled = true;
    public static boolean bonjourEnabled = false;

    public static boolean statisticsEnabled = true;
    public static final String defaultIp = "10.10.10.254";
}
