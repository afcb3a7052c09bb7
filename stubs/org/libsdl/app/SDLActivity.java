/*
 * A plain stand-in for SDL2's Java activity. SDL2's and the engine's native libraries can't run
 * here, so it loads none: it gives OutlastActivity the surface and layout it uses, and logs the
 * libraries, arguments and environment that SDL would hand to the engine's main.
 */
package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceView;
import android.widget.RelativeLayout;

import java.util.Arrays;

public class SDLActivity extends Activity {

    protected SurfaceView mSurface;
    protected RelativeLayout mLayout;

    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSurface = new SurfaceView(this);
        mLayout = new RelativeLayout(this);
        mLayout.addView(mSurface);
        setContentView(mLayout);
    }

    // SDL starts main once its surface is ready; here that is when the activity resumes.
    @Override
    protected void onResume() {
        super.onResume();
        Log.i("SDL", "libraries " + Arrays.toString(getLibraries()) + " not loaded");
        Log.i("SDL", "main " + Arrays.toString(getArguments()));
    }

    public static void nativeSetenv(String name, String value) {
        Log.i("SDL", "setenv " + name + "=" + value);
    }
}
