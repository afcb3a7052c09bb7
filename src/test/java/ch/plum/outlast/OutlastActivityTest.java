/*
 * Robolectric tests of OutlastActivity with shadows in place of the native engine and the surface:
 * Engine records each key, relative mouse and mouse button injection as a text line, and Surface
 * keeps the size handed to setFixedSize. Each test starts the screen through start, which clears
 * the log and the call list and returns the touch overlay, then checks SDL log lines, recorded
 * injections or the overlay's visibility. find is a depth-first text search over a view tree that
 * the launcher tests use too.
 */
package ch.plum.outlast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * The app's package is instrumented so that the Engine shadow applies to OutlastActivity itself.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ch.plum.outlast",
        shadows = { OutlastActivityTest.Engine.class, OutlastActivityTest.Surface.class })
public class OutlastActivityTest {

    /** Stands for the native engine: it records what the injectors are handed. */
    @Implements(OutlastActivity.class)
    public static class Engine extends ShadowActivity {
        /**
         * Static, so shared across tests; start clears it.
         */
        static final List<String> calls = new ArrayList<>();
        @Implementation protected static void nativeInjectKey(int sc, boolean d) { calls.add("key " + sc + " " + d); }
        @Implementation protected static void nativeInjectMouseRel(int dx, int dy) { calls.add("rel " + dx + " " + dy); }
        @Implementation protected static void nativeInjectMouseButton(int b, boolean d) { calls.add("mouse " + b + " " + d); }
    }

    /** Keeps the fixed size that the surface buffer is given. */
    @Implements(SurfaceView.class)
    public static class Surface extends ShadowSurfaceView {
        /**
         * Not cleared by start, so it holds the last size set by any run.
         */
        static String fixedSize;
        @Override @Implementation protected SurfaceHolder getHolder() {
            // Each getHolder call gets a new holder; only setFixedSize is recorded.
            return new FakeSurfaceHolder() {
                @Override public void setFixedSize(int w, int h) { fixedSize = w + "x" + h; }
            };
        }
    }

    private OutlastActivity game;

    /** Starts the game screen and returns its touch overlay, or null when there is none. */
    private ViewGroup start(Intent extras) {
        // Clearing the log makes the SDL lines of this start begin at index 0.
        ShadowLog.clear();
        Engine.calls.clear();
        game = Robolectric.buildActivity(OutlastActivity.class,
                extras.setClass(RuntimeEnvironment.getApplication(), OutlastActivity.class)).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) game.findViewById(android.R.id.content)).getChildAt(0);
        // The layout's second child, after the surface, is the overlay; with touch_overlay off
        // there is no such child and getChildAt gives null.
        return (ViewGroup) layout.getChildAt(1);
    }

    private static List<String> sdlLog() {
        List<String> l = new ArrayList<>();
        for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("SDL")) l.add(i.msg);
        return l;
    }

    private static void touch(View v, int action, float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        v.dispatchTouchEvent(e);
    }

    static View find(View v, String text) {
        // contentEquals compares the characters, so styled text matches its plain string.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // Children are searched in order, depth first; the first match wins.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), text);
            if (f != null) return f;
        }
        return null;
    }

    @Test
    public void resModeSetsArgumentsEnvironmentAndSurface() {
        // Modes 0, 1 and 2 give 1280x720, 1600x900 and 1920x1080; the unknown mode 7 falls back to
        // 1280x720.
        int[][] modes = { { 0, 1280, 720 }, { 1, 1600, 900 }, { 2, 1920, 1080 }, { 7, 1280, 720 } };
        for (int[] m : modes) {
            start(new Intent().putExtra("res_mode", m[0]));
            // The two setenv lines come first, then the library line and main's arguments: game
            // folder, user folder and the resolution flags.
            assertEquals(List.of("setenv OL_WIDTH=" + m[1], "setenv OL_HEIGHT=" + m[2],
                    "libraries [SDL2, main] not loaded", "main [" + Launcher.gameDir(game).getAbsolutePath() + ", "
                            + Launcher.userDir(game).getAbsolutePath() + ", -resx=" + m[1] + ", -resy=" + m[2] + "]"),
                    sdlLog());
            assertEquals(m[1] + "x" + m[2], Surface.fixedSize);
        }
    }

    @Test
    public void extrasWinOverPreferencesWhichApplyWithoutThem() {
        // commit writes synchronously, so the activity started next reads these values.
        RuntimeEnvironment.getApplication().getSharedPreferences("outlast", 0).edit().putInt("res_mode", 1)
                .putBoolean("skip_movies", true).putBoolean("touch_overlay", false).commit();
        View overlay = start(new Intent().putExtra("res_mode", 2)
                .putExtra("skip_movies", false).putExtra("touch_overlay", true));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // Index 3 is main's argument line.
        assertEquals(false, sdlLog().get(3).contains("-nostartupmovies"));
        assertEquals("1920x1080", Surface.fixedSize);

        // With no extras the stored values apply: touch_overlay false gives no overlay, res_mode 1
        // gives 1600x900, and skip_movies adds -nostartupmovies last.
        assertNull(start(new Intent()));
        assertEquals(true, sdlLog().get(3).endsWith(", -resx=1600, -resy=900, -nostartupmovies]"));
    }

    @Test
    public void stickSendsWasdPastItsDeadZone() {
        // The stick is the overlay's second child, after the look area.
        View stick = start(new Intent()).getChildAt(1);
        float c = stick.getWidth() / 2f;
        // Down 5 px right of centre stays in the dead zone and sends nothing; up-left presses 26
        // and 4, down-right releases them and presses 22 and 7, and lifting releases those.
        touch(stick, MotionEvent.ACTION_DOWN, c + 5, c);
        touch(stick, MotionEvent.ACTION_MOVE, c - 40, c - 40);
        touch(stick, MotionEvent.ACTION_MOVE, c + 40, c + 40);
        touch(stick, MotionEvent.ACTION_UP, c + 40, c + 40);
        assertEquals(List.of("key 26 true", "key 4 true", "key 26 false", "key 4 false",
                "key 22 true", "key 7 true", "key 22 false", "key 7 false"), Engine.calls);
    }

    @Test
    public void lookAreaRightOf42PercentSendsScaledMouseMotion() {
        View look = start(new Intent()).getChildAt(0);
        // A touch that starts 1 px left of 42% of the width sends nothing; the one 1 px right
        // moves 3 right and 2 up, which arrives scaled as rel 4 -3.
        float edge = look.getWidth() * 0.42f;
        for (float x : new float[] { edge - 1, edge + 1 }) {
            touch(look, MotionEvent.ACTION_DOWN, x, 50);
            touch(look, MotionEvent.ACTION_MOVE, x + 3, 48);
            touch(look, MotionEvent.ACTION_UP, x + 3, 48);
        }
        assertEquals(List.of("rel 4 -3"), Engine.calls);
    }

    @Test
    public void buttonsSendTheirKeysAndTheCameraMouseButton3() {
        ViewGroup overlay = start(new Intent());
        int[] labels = { R.string.touch_bat, R.string.touch_nv, R.string.touch_menu, R.string.touch_run,
                R.string.touch_use, R.string.touch_crouch, R.string.touch_jump, R.string.touch_cam };
        // Expected codes in label order; the camera button sends mouse button 3 instead of a key.
        String[] sent = { "key 21", "key 9", "key 41", "key 225", "key 8", "key 224", "key 44", "mouse 3" };
        for (int i = 0; i < labels.length; i++) {
            Engine.calls.clear();
            View b = find(overlay, game.getString(labels[i]));
            touch(b, MotionEvent.ACTION_DOWN, 5, 5);
            touch(b, MotionEvent.ACTION_UP, 5, 5);
            // Each button presses on touch down and releases on touch up.
            assertEquals(List.of(sent[i] + " true", sent[i] + " false"), Engine.calls);
        }
    }

    @Test
    public void controllerHidesOverlayAndTouchShowsIt() {
        ViewGroup overlay = start(new Intent());
        View stick = overlay.getChildAt(1);
        // Touching the stick at its top centre presses key 26.
        touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 2f, 0);
        // A volume key is not taken as controller input, so the overlay stays.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A gamepad button hides the overlay.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(View.GONE, overlay.getVisibility());
        // Hiding releases the held stick key.
        assertEquals(List.of("key 26 true", "key 26 false"), Engine.calls);

        // Any touch on the window shows it again.
        touch(game.getWindow().getDecorView(), MotionEvent.ACTION_DOWN, 10, 10);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        MotionEvent.PointerCoords axis = new MotionEvent.PointerCoords();
        // A stick deflection of 0.2 leaves the overlay shown and 0.5 hides it, so the threshold
        // lies between them.
        for (float x : new float[] { 0.2f, 0.5f }) {
            axis.setAxisValue(MotionEvent.AXIS_X, x);
            game.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1,
                    new MotionEvent.PointerProperties[] { new MotionEvent.PointerProperties() },
                    new MotionEvent.PointerCoords[] { axis }, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0));
            assertEquals(x < 0.25f ? View.VISIBLE : View.GONE, overlay.getVisibility());
        }
    }
}
