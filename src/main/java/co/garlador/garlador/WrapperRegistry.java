package co.garlador.garlador;

/**
 * The host app's version, which API requests carry.
 */
final class WrapperRegistry {
    private static volatile String appVersion = "NA";

    private WrapperRegistry() {
    }

    static void setAppVersion(String version) {
        appVersion = version;
    }

    static String getAppVersion() {
        return appVersion;
    }
}
