/*
 * Runs the game's native code inside an SDL activity and lays an on-screen touch HUD over its
 * render surface. onCreate resolves the render size, movie skipping and the HUD flag from intent
 * extras or stored preferences, then sizes the surface buffer and builds the HUD, while
 * getArguments passes the directories and size to the native side. HUD views turn touches into
 * key, relative mouse and mouse button events through the static native injectors, and stickKeys
 * tracks the stick's directions so each key is sent only when its state changes. The dispatch
 * overrides hide the HUD on gamepad input and show it again on the next touchscreen press.
 */
package ch.plum.outlast;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.libsdl.app.SDLActivity;

public class OutlastActivity extends SDLActivity {

    /**
     * Defaults to 1280x720 and is replaced in onCreate by the res_mode choice; getArguments and
     * the surface buffer both read it.
     */
    private int renderW = 1280;
    private int renderH = 720;
    /**
     * Both flags are filled in onCreate from intent extras or preferences; with showTouch false
     * the HUD is never built or shown.
     */
    private boolean skipMovies = false;
    private boolean showTouch = true;

    @Override
    protected String[] getLibraries() {
        return new String[] { "SDL2", "main" };
    }

    @Override
    protected String[] getArguments() {
        // Arguments are positional: game directory, then user directory, then the size flags, e.g.
        // res_mode 2 gives -resx=1920 and -resy=1080; -nostartupmovies is appended only when
        // skipMovies is set.
        List<String> a = new ArrayList<>();
        a.add(Launcher.gameDir(this).getAbsolutePath());
        a.add(Launcher.userDir(this).getAbsolutePath());
        a.add("-resx=" + renderW);
        a.add("-resy=" + renderH);
        if (skipMovies) a.add("-nostartupmovies");
        return a.toArray(new String[0]);
    }

    // ---- Touch HUD ----
    private RelativeLayout touchOverlayRoot;
    /**
     * Kept as a field so hiding the HUD can recentre the knob from outside the stick's touch
     * listener.
     */
    private View stickKnob;
    /**
     * Becomes true once the HUD is attached; the dispatch overrides read it to decide whether to
     * hide or reveal the HUD.
     */
    private boolean touchOverlayVisible = false;

    /**
     * Codes passed as the sc argument to nativeInjectKey; W, A, S and D are driven by the stick,
     * the rest by HUD buttons.
     */
    private static final int SC_W = 26, SC_A = 4, SC_S = 22, SC_D = 7,
            SC_LSHIFT = 225, SC_SPACE = 44, SC_R = 21, SC_F = 9, SC_ESC = 41,
            SC_E = 8, SC_LCTRL = 224;

    /**
     * Converts density-independent pixels to whole pixels for the current display, truncating the
     * fraction, so dp(24) is 24 at density 1 and 72 at density 3.
     */
    private int dp(int v) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v,
                getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SharedPreferences prefs = getSharedPreferences("outlast",
                android.content.Context.MODE_PRIVATE);
        // Intent extras take precedence over the stored preferences.
        int rm;
        // Only the presence of an extra decides, so a present extra wins even when it holds the
        // default value.
        if (getIntent() != null && getIntent().hasExtra("res_mode"))
            rm = getIntent().getIntExtra("res_mode", 0);
        else rm = prefs.getInt("res_mode", 0);
        skipMovies = (getIntent() != null && getIntent().hasExtra("skip_movies"))
                ? getIntent().getBooleanExtra("skip_movies", false)
                : prefs.getBoolean("skip_movies", false);
        showTouch = (getIntent() != null && getIntent().hasExtra("touch_overlay"))
                ? getIntent().getBooleanExtra("touch_overlay", true)
                : prefs.getBoolean("touch_overlay", true);
        // Example: res_mode 1 gives 1600x900, while 0 or any value other than 1 and 2 gives
        // 1280x720.
        switch (rm) {
            case 2: renderW = 1920; renderH = 1080; break;
            case 1: renderW = 1600; renderH = 900;  break;
            default: renderW = 1280; renderH = 720; break;
        }
        // The settings above are resolved before the base onCreate; mSurface and mLayout are only
        // used after it returns.
        super.onCreate(savedInstanceState);
        nativeSetenv("OL_WIDTH", String.valueOf(renderW));
        nativeSetenv("OL_HEIGHT", String.valueOf(renderH));
        // Fill the screen, but keep the surface buffer at the render resolution.
        if (mSurface != null) {
            Log.i("Outlast", "render surface " + renderW + "x" + renderH);
            mSurface.setLayoutParams(new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // setFixedSize keeps the buffer at renderW x renderH while the view fills its parent,
            // so the system scales each frame to the view's size.
            mSurface.getHolder().setFixedSize(renderW, renderH);
        }
        // When the HUD is off nothing is built, and setTouchOverlayVisible returns early, so the
        // HUD never appears later in this activity.
        if (showTouch)
            installTouchOverlay();
    }

    private void installTouchOverlay() {
        // Without the base layout there is nothing to attach to, so the HUD stays absent and
        // touchOverlayVisible stays false.
        if (mLayout == null) return;
        touchOverlayRoot = new RelativeLayout(this);
        touchOverlayRoot.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));

        // Drags starting on the right part of the screen act as mouse look.
        View look = new View(this);
        look.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        // Follows a single finger: id holds its pointer id, or -1 when none, and lx, ly its last
        // position. A press counts only if no finger is tracked and it lands past 42% of the
        // width, e.g. beyond x=420 on a 1000-pixel view; other presses return false and are not
        // consumed.
        look.setOnTouchListener(new View.OnTouchListener() {
            int id = -1; float lx, ly;
            @Override public boolean onTouch(View v, MotionEvent e) {
                int a = e.getActionMasked(), i = e.getActionIndex(), pid = e.getPointerId(i);
                if (a == MotionEvent.ACTION_DOWN || a == MotionEvent.ACTION_POINTER_DOWN) {
                    if (id == -1 && e.getX(i) > v.getWidth() * 0.42f) {
                        id = pid; lx = e.getX(i); ly = e.getY(i); return true;
                    }
                } else if (a == MotionEvent.ACTION_MOVE && id != -1) {
                    int idx = e.findPointerIndex(id);
                    if (idx >= 0) {
                        float x = e.getX(idx), y = e.getY(idx);
                        // Movement is scaled by 1.35 and rounded, so a 10-pixel drag sends 14
                        // (13.5 rounds up); the last position advances on every move even when the
                        // rounded step is zero.
                        int dx = Math.round((x - lx) * 1.35f), dy = Math.round((y - ly) * 1.35f);
                        lx = x; ly = y; if (dx != 0 || dy != 0) safeMouseRel(dx, dy);
                    }
                    return true;
                } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_POINTER_UP || a == MotionEvent.ACTION_CANCEL) {
                    // Only the assignment is conditional: every up or cancel is consumed, but
                    // tracking stops only when the tracked finger lifts or the gesture is
                    // cancelled.
                    if (pid == id || a == MotionEvent.ACTION_CANCEL) id = -1; return true;
                }
                return false;
            }
        });
        // Added first, so the stick and button groups added afterwards sit above it and take the
        // touches that land on them.
        touchOverlayRoot.addView(look);

        // The knob is centred in the base and moves only by translation.
        final int base = dp(136), knob = dp(48);
        FrameLayout stick = new FrameLayout(this);
        GradientDrawable sb = new GradientDrawable(); sb.setShape(GradientDrawable.OVAL);
        sb.setColor(Color.argb(65, 20, 34, 24));
        sb.setStroke(dp(2), Color.argb(120, 142, 255, 130));
        stick.setBackground(sb);
        stickKnob = new View(this);
        GradientDrawable kb = new GradientDrawable(); kb.setShape(GradientDrawable.OVAL);
        kb.setColor(Color.argb(135, 142, 255, 130));
        stickKnob.setBackground(kb);
        stick.addView(stickKnob, new FrameLayout.LayoutParams(knob, knob, Gravity.CENTER));
        // Knob travel is limited to the space between the knob and the stick edge.
        stick.setOnTouchListener((v, e) -> {
            int a = e.getActionMasked();
            // Releasing or cancelling recentres the knob and zeroes the stick so no movement key
            // stays held.
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                stickKnob.setTranslationX(0); stickKnob.setTranslationY(0); updateStick(0, 0); return true;
            }
            float cx = v.getWidth() * 0.5f, cy = v.getHeight() * 0.5f;
            // stickR is half the gap between the stick and knob widths, floored at 1 so the
            // divisions below never use zero; at density 1 it is (136-48)/2 = 44.
            float stickR = Math.max(1f, (v.getWidth() - knob) * 0.5f);
            float dx = e.getX() - cx, dy = e.getY() - cy, d = (float) Math.hypot(dx, dy);
            // Outside the radius the offset is scaled back onto the circle, so a finger 88 pixels
            // right of centre with stickR 44 puts the knob at 44 and sends nx 1.
            if (d > stickR) { dx = dx * stickR / d; dy = dy * stickR / d; }
            stickKnob.setTranslationX(dx); stickKnob.setTranslationY(dy);
            updateStick(dx / stickR, dy / stickR); return true;
        });
        // The stick sits bottom-left; the top row goes top-right and the action buttons
        // bottom-right.
        RelativeLayout.LayoutParams sp = new RelativeLayout.LayoutParams(base, base);
        sp.addRule(RelativeLayout.ALIGN_PARENT_LEFT); sp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sp.leftMargin = dp(24); sp.bottomMargin = dp(24);
        touchOverlayRoot.addView(stick, sp);

        LinearLayout top = new LinearLayout(this); top.setOrientation(LinearLayout.HORIZONTAL);
        top.addView(makeKeyBtn(R.string.touch_bat, SC_R, false));
        top.addView(makeKeyBtn(R.string.touch_nv, SC_F, false));
        // This button sends mouse button 3 rather than a key.
        top.addView(makeMouseBtn(R.string.touch_cam, 3));
        top.addView(makeKeyBtn(R.string.touch_menu, SC_ESC, false));
        RelativeLayout.LayoutParams tp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); tp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        tp.topMargin = dp(12); tp.rightMargin = dp(12); touchOverlayRoot.addView(top, tp);

        LinearLayout right = new LinearLayout(this); right.setOrientation(LinearLayout.VERTICAL);
        LinearLayout row1 = new LinearLayout(this); row1.setOrientation(LinearLayout.HORIZONTAL);
        row1.addView(makeKeyBtn(R.string.touch_run, SC_LSHIFT, false));
        row1.addView(makeKeyBtn(R.string.touch_use, SC_E, false));
        LinearLayout row2 = new LinearLayout(this); row2.setOrientation(LinearLayout.HORIZONTAL);
        row2.addView(makeKeyBtn(R.string.touch_crouch, SC_LCTRL, false));
        row2.addView(makeKeyBtn(R.string.touch_jump, SC_SPACE, false));
        right.addView(row1); right.addView(row2);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT); rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rp.rightMargin = dp(16); rp.bottomMargin = dp(18); touchOverlayRoot.addView(right, rp);

        // Attached with the root's own MATCH_PARENT params so the HUD covers the whole base
        // layout.
        mLayout.addView(touchOverlayRoot, touchOverlayRoot.getLayoutParams());
        touchOverlayVisible = true;
    }

    private void setTouchOverlayVisible(boolean visible) {
        if (!showTouch) return;
        // A call with the current state does nothing, so the dispatch hooks do not restart the
        // fade on every event.
        if (touchOverlayRoot == null || touchOverlayVisible == visible) return;
        touchOverlayVisible = visible;

        if (!visible) {
            // Avoid getting "stuck" keys if a pad takes over mid-drag.
            updateStick(0, 0);
            if (stickKnob != null) {
                stickKnob.setTranslationX(0);
                stickKnob.setTranslationY(0);
            }
            // The fade-in is cancelled first so it can't finish after the hide, and alpha drops to
            // 0 so the next reveal fades up from transparent.
            touchOverlayRoot.animate().cancel();
            touchOverlayRoot.setVisibility(View.GONE);
            touchOverlayRoot.setAlpha(0f);
        } else {
            touchOverlayRoot.setVisibility(View.VISIBLE);
            touchOverlayRoot.animate().cancel();
            // Fades in over 150 ms from the current alpha.
            touchOverlayRoot.animate().alpha(1f).setDuration(150).start();
        }
    }

    /**
     * Checks run in order, so the volume and power exclusion wins even when the key comes from a
     * gamepad source.
     */
    private static boolean isControllerKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        // Ignore volume and power keys so buttons stay visible unless the pad is used.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_POWER) {
            return false;
        }

        if (KeyEvent.isGamepadButton(keyCode)) {
            return true;
        }

        int src = event.getSource();
        // Any key from a device reporting gamepad or joystick source bits counts, including keys
        // isGamepadButton does not recognise.
        if ((src & (InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK)) != 0) {
            return true;
        }

        // D-pad keys coming from a d-pad source
        if ((src & InputDevice.SOURCE_DPAD) != 0) {
            // From a d-pad source only the four directions and centre count; arrow keys from any
            // other source return false.
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * True when any stick, hat, pedal or trigger axis is beyond 0.25 in either direction; slight
     * drift such as 0.1 on every axis leaves the HUD shown.
     */
    private static boolean hasActiveJoystickAxis(MotionEvent event) {
        final float dead = 0.25f;
        return Math.abs(event.getAxisValue(MotionEvent.AXIS_X)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_Y)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_Z)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_RZ)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_X)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_HAT_Y)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_BRAKE)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_GAS)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_LTRIGGER)) > dead
                || Math.abs(event.getAxisValue(MotionEvent.AXIS_RTRIGGER)) > dead;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Hiding happens before the event goes on to the base class, and the event is always
        // passed through with its result returned.
        if (touchOverlayVisible && isControllerKeyEvent(event)) {
            setTouchOverlayVisible(false);
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Only joystick move events with a real deflection hide the HUD, so idle axis reports
        // leave it up.
        if (touchOverlayVisible
                && (event.getSource() & InputDevice.SOURCE_JOYSTICK) != 0
                && event.getAction() == MotionEvent.ACTION_MOVE
                && hasActiveJoystickAxis(event)) {
            setTouchOverlayVisible(false);
        }
        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Reveal needs a fresh first press from a touchscreen; because it runs before
        // super.dispatchTouchEvent, that same press is dispatched with the HUD already visible.
        if (showTouch && !touchOverlayVisible
                && event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if ((event.getSource() & InputDevice.SOURCE_TOUCHSCREEN) != 0) {
                setTouchOverlayVisible(true);
            }
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Maps the stick's normalised offset, each axis in -1..1 with negative y meaning up, to WASD
     * using a 0.28 dead zone per axis, so diagonals hold two keys. Example: nx 0.5 and ny -0.2
     * hold D only.
     */
    private void updateStick(float nx, float ny) {
        boolean up = ny < -0.28f;
        boolean down = ny > 0.28f;
        boolean left = nx < -0.28f;
        boolean right = nx > 0.28f;

        setStickKey(0, SC_W, up);
        setStickKey(1, SC_A, left);
        setStickKey(2, SC_S, down);
        setStickKey(3, SC_D, right);
    }

    /**
     * Last sent state of W, A, S and D at indexes 0 to 3; a key is sent only when its state
     * changes, so repeated moves don't resend it.
     */
    private final boolean[] stickKeys = new boolean[4];
    private void setStickKey(int i, int sc, boolean down) {
        if (stickKeys[i] != down) { stickKeys[i] = down; safeKey(sc, down); }
    }

    /**
     * The key is held for the length of the touch, and the button shows full opacity while pressed
     * and 0.72 once released.
     */
    private TextView makeKeyBtn(int label, int scancode, boolean keepDown) {
        TextView b = makeBtnView(label);
        b.setOnTouchListener((v, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) { v.setAlpha(1f); safeKey(scancode, true); return true; }
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) { v.setAlpha(0.72f); safeKey(scancode, false); return true; }
            return false;
        });
        return b;
    }

    /**
     * Follows the same press-and-hold pattern as makeKeyBtn, but sends a mouse button number.
     */
    private TextView makeMouseBtn(int label, int button) {
        TextView b = makeBtnView(label);
        b.setOnTouchListener((v, e) -> {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) { v.setAlpha(1f); safeMouseBtn(button, true); return true; }
            if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) { v.setAlpha(0.72f); safeMouseBtn(button, false); return true; }
            return false;
        });
        return b;
    }

    /**
     * Sets the common look for HUD buttons: 56x42 dp with 4 dp margins, bold 12 sp text and a
     * rounded translucent background at resting alpha 0.72.
     */
    private TextView makeBtnView(int label) {
        TextView b = new TextView(this); b.setText(label); b.setTextColor(Color.rgb(210, 255, 205));
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12); b.setTypeface(Typeface.DEFAULT_BOLD);
        b.setGravity(Gravity.CENTER); b.setAlpha(0.72f);
        GradientDrawable g = new GradientDrawable(); g.setColor(Color.argb(140, 18, 30, 22));
        g.setCornerRadius(dp(12)); g.setStroke(dp(1), Color.argb(130, 142, 255, 130)); b.setBackground(g);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(56), dp(42));
        lp.setMargins(dp(4), dp(4), dp(4), dp(4)); b.setLayoutParams(lp); return b;
    }

    /**
     * Each wrapper catches any Throwable from its native call, including a link error, so nothing
     * thrown there reaches the touch listeners.
     */
    private void safeKey(int sc, boolean d) { try { nativeInjectKey(sc, d); } catch (Throwable ignored) {} }
    private void safeMouseRel(int dx, int dy) { try { nativeInjectMouseRel(dx, dy); } catch (Throwable ignored) {} }
    private void safeMouseBtn(int b, boolean d) { try { nativeInjectMouseButton(b, d); } catch (Throwable ignored) {} }

    static native void nativeInjectKey(int sc, boolean d);
    static native void nativeInjectMouseRel(int dx, int dy);
    static native void nativeInjectMouseButton(int b, boolean d);
}
