/*
 * Splits an app key into its app id, key and secret, rejecting a null key or any key without
 * exactly three non-empty parts.
 */
package co.garlador.garlador;

/**
 * The credentials in an app key, which has the form "appId:key:secret".
 */
final class ApiCredentials {
    private final String appId;
    private final String key;
    private final String secret;

    private ApiCredentials(String appId, String key, String secret) {
        this.appId = appId;
        this.key = key;
        this.secret = secret;
    }

    static ApiCredentials fromKey(String appKey) {
        // The -1 limit keeps trailing empty parts, so "a:b:" splits into three parts with an empty
        // last one and is rejected rather than silently shortened.
        String[] parts = appKey == null ? new String[0] : appKey.split(":", -1);
        if (parts.length != 3 || parts[0].isEmpty() || parts[1].isEmpty() || parts[2].isEmpty()) {
            throw new IllegalArgumentException("The app key must have the form appId:key:secret");
        }
        return new ApiCredentials(parts[0], parts[1], parts[2]);
    }

    String getAppId() {
        return appId;
    }

    String getKey() {
        return key;
    }

    String getSecret() {
        return secret;
    }
}
