/*
 * Keeps one shared holder of the application context and a config value decoded from a fixed
 * encoded string. The string goes through ByteStrings.decode and then through KeyDecoder.decode.
 */
package app.map;

import android.content.Context;

import maputil.KeyDecoder;

/**
 * 持有应用上下文与一项解码后配置值的单例。
 */
public class ConfigManager {
    public static ConfigManager instance;
    public final Context appContext;
    public final String configValue;

    public ConfigManager(Context context) {
        // Holds the application context rather than the caller's context.
        appContext = context.getApplicationContext();
        String encoded = ByteStrings.decode("RYW1hcF9kZXZpY2VfYWRpdQ");
        configValue = KeyDecoder.decode(encoded);
    }

    public static ConfigManager getInstance(Context context) {
        // Only the first call builds the instance, and later calls ignore their context argument.
        if (instance == null) {
            synchronized (ConfigManager.class) {
                if (instance == null) {
                    instance = new ConfigManager(context);
                }
            }
        }
        return instance;
    }

}
