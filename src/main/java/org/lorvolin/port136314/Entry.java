package org.lorvolin.port136314;

import android.app.Activity;
import android.util.Log;

import io.avm.r7.s;

public final class Entry {
    /**
     * The activity is passed on unchecked; a null goes straight through.
     */
    public static void show(Activity activity) {
        // Starts the update check; runtime failures are logged and ignored.
        try {
            s.g(activity);
        } catch (RuntimeException e) {
            Log.w("AV-PORT-136314", "Update check unavailable", e);
        }
    }
}
