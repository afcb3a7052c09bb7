/*
 * A plain stand-in for the update-check library that Entry calls. Its update server can't be
 * reached here, so it only reads the app's version, logs that no update is offered, and does
 * nothing else. A null activity throws, as the library would.
 */
package io.avm.r7;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

public final class s {
    private s() {}

    public static void g(Activity activity) {
        String app = activity.getPackageName();
        try {
            app += " " + activity.getPackageManager().getPackageInfo(app, 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        Log.i("UpdateCheck", app + ": no update server is reachable, no update offered");
    }
}
