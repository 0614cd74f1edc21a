package config;

/**
 * The ad SDK's settings, read by AdActivity.
 */
public final class AdSettings {
    public static int flags;

    private AdSettings() {
    }
}
