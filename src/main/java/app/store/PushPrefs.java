/*
 * Process-wide wrapper around one private SharedPreferences file, reached through getInstance.
 * RegisterTask reads the push token from it.
 */
package app.store;

import android.content.Context;
import android.content.SharedPreferences;

public class PushPrefs {

    public SharedPreferences prefs;
    public static volatile PushPrefs instance;

    public PushPrefs(Context context) {
        prefs = context.getSharedPreferences("com.mirelix.fcmpush.keystore", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking on the volatile field creates a single instance. Only the Context
     * from the first call opens the preferences, and contexts passed later are ignored.
     */
    public static PushPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (PushPrefs.class) {
                if (instance == null) {
                    instance = new PushPrefs(context);
                }
            }
        }
        return instance;
    }

    public String getString(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

}
