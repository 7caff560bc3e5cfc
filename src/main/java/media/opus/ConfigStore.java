/*
 * Holds one SharedPreferences opened by attach; storage hands it out and throws
 * IllegalStateException until attach has run at least once.
 */
package media.opus;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings store. attach must run once, with any context, before storage is used.
 */
public final class ConfigStore {
    private static final String PREFS_NAME = "config_store";
    private static SharedPreferences preferences;

    private ConfigStore() {
    }

    public static void attach(Context context) {
        // The application context is used so the store never keeps an Activity alive; a later
        // attach points at the same named private file again.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static SharedPreferences storage() {
        if (preferences == null) {
            throw new IllegalStateException("ConfigStore.attach has not run");
        }
        return preferences;
    }
}
