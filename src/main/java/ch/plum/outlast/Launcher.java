/*
 * Builds the launcher screen in code, shows whether the game's Linux executable is installed in
 * private storage, and starts OutlastActivity with the chosen resolution mode and options, which
 * it also saves to the "outlast" preferences. Importing copies every file from the app's external
 * files folder on a background thread into a staging folder, then swaps that folder in as the game
 * folder. The thread posts progress text to the UI thread and clears the importer field there when
 * it ends. refresh reads both the importer field and the executable's presence, so it runs after a
 * change to either.
 */
package ch.plum.outlast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.lorvolin.port136314.Entry;

public class Launcher extends Activity {

    /**
     * The game's Linux executable inside the game folder. The game counts as in place when it is
     * there.
     */
    static final String GAME_BINARY = "Binaries/Linux/game";

    /** The index of each choice is the res_mode that OutlastActivity maps. */
    private static final int[] RES_MODES = { R.string.res_perf, R.string.res_std, R.string.res_high };

    /**
     * Private folder that holds the installed game; whether it exists is left to the caller, and a
     * finished import replaces it whole.
     */
    static File gameDir(Context c) {
        return new File(c.getFilesDir(), "game");
    }

    /**
     * Creates the folder on each call when it is missing, so callers get a path they can write
     * into; the mkdirs result is not looked at.
     */
    static File userDir(Context c) {
        File d = new File(c.getFilesDir(), "user");
        d.mkdirs();
        return d;
    }

    private LinearLayout column;
    private TextView status, progress;
    private Button importBtn, playBtn;
    private RadioGroup resMode;
    private CheckBox skipMovies, touchOverlay;
    /**
     * Non-null while an import runs. It is set by startImport and cleared by a task posted to the
     * UI thread, so the button and refresh read it from one thread. Package-visible so the test
     * can join the thread.
     */
    Thread importer;
    /**
     * Written by the UI thread when Cancel is tapped and polled by the importer between files and
     * between buffer reads, hence volatile.
     */
    private volatile boolean cancel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("outlast", MODE_PRIVATE);
        column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL);
        // 16 dp in pixels; on a screen density of 2.0 that gives 32 px of padding on each side.
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        column.setPadding(pad, pad, pad, pad);
        text(getText(R.string.app_name)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        text(getText(R.string.launcher_subtitle));
        status = text(getText(R.string.status_missing));
        progress = text("");
        // One button both starts and cancels: with no importer a tap starts one, otherwise it only
        // raises the flag, and the import thread itself finishes and resets the label.
        importBtn = button(R.string.btn_import, v -> { if (importer == null) startImport(); else cancel = true; });
        playBtn = button(R.string.btn_play, v -> play());

        text(getText(R.string.section_graphics)).setTypeface(Typeface.DEFAULT_BOLD);
        resMode = new RadioGroup(this);
        for (int m = 0; m < RES_MODES.length; m++) {
            RadioButton b = new RadioButton(this); b.setText(RES_MODES[m]);
            // View ids start at 1, so each button's id is its res_mode plus one.
            b.setId(m + 1); resMode.addView(b);
        }
        // The stored res_mode is turned back into its button id by adding one; with nothing
        // stored, mode 0 and so the first button is checked.
        resMode.check(prefs.getInt("res_mode", 0) + 1);
        column.addView(resMode);

        text(getText(R.string.section_options)).setTypeface(Typeface.DEFAULT_BOLD);
        skipMovies = check(R.string.opt_skip_movies, prefs.getBoolean("skip_movies", false));
        touchOverlay = check(R.string.opt_touch_controls, prefs.getBoolean("touch_overlay", true));
        text(getText(R.string.hint_controls));
        text(getString(R.string.hint_path, sourceDir().getAbsolutePath()));

        ScrollView scroll = new ScrollView(this); scroll.addView(column);
        setContentView(scroll);
        // Handed this activity on each create; the launcher test expects the update-check log line
        // once setup has run.
        Entry.show(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on each resume picks up a game folder that appeared or vanished while the
        // screen was away.
        refresh();
    }

    private TextView text(CharSequence s) {
        TextView t = new TextView(this); t.setText(s); column.addView(t); return t;
    }

    private Button button(int label, View.OnClickListener l) {
        Button b = new Button(this); b.setText(label); b.setOnClickListener(l); column.addView(b); return b;
    }

    private CheckBox check(int label, boolean on) {
        CheckBox c = new CheckBox(this); c.setText(label); c.setChecked(on); column.addView(c); return c;
    }

    private void refresh() {
        // Ready means only that the executable file exists; its content and the rest of the game
        // folder are not checked here.
        boolean ready = new File(gameDir(this), GAME_BINARY).isFile();
        status.setText(ready ? R.string.status_ready : R.string.status_missing);
        playBtn.setEnabled(ready);
        importBtn.setText(importer == null ? R.string.btn_import : R.string.btn_cancel);
    }

    private void play() {
        // Undoes the id offset set in onCreate: the third button, id 3, gives mode 2.
        int mode = resMode.getCheckedRadioButtonId() - 1;
        boolean skip = skipMovies.isChecked(), touch = touchOverlay.isChecked();
        // Saved before the game starts so the next launcher shows the same choices, and sent as
        // extras so the game screen gets them directly.
        getSharedPreferences("outlast", MODE_PRIVATE).edit().putInt("res_mode", mode)
                .putBoolean("skip_movies", skip).putBoolean("touch_overlay", touch).apply();
        startActivity(new Intent(this, OutlastActivity.class).putExtra("res_mode", mode)
                .putExtra("skip_movies", skip).putExtra("touch_overlay", touch));
    }

    // ---- Import ----

    /** The game's files are copied in from here, on shared storage. */
    private File sourceDir() {
        return new File(getExternalFilesDir(null), "game");
    }

    private void startImport() {
        // Cleared before the thread starts, so a cancel left from an earlier import cannot stop
        // this one.
        cancel = false;
        importer = new Thread(this::importGame);
        importer.start();
        // Runs after importer is set, so the button now reads Cancel.
        refresh();
    }

    /**
     * Runs on the importer thread. The files go to a folder beside the game folder, which becomes
     * the game folder only once all is copied, so a failed or cancelled import leaves no half game.
     */
    private void importGame() {
        File src = sourceDir(), bin = new File(src, GAME_BINARY), part = new File(getFilesDir(), "game.part");
        show(getString(R.string.import_scanning));
        List<File> files = new ArrayList<>();
        // Listing comes before the checks, so a missing source gives an empty list and a total of
        // 0; the error then comes from the executable check below.
        long total = list(src, files), free = getFilesDir().getUsableSpace();
        String result;
        try {
            // Nothing is copied until the source passes these checks.
            if (!bin.isFile()) throw new IOException(getString(R.string.import_err_missing, src.getAbsolutePath()));
            if (!isElf(bin)) throw new IOException(getString(R.string.import_err_not_elf, bin.getAbsolutePath()));
            // Shifting by 20 turns bytes into whole MiB for the message; 3,221,225,472 bytes shows
            // as 3072.
            if (total > free) throw new IOException(getString(R.string.import_err_space, total >> 20, free >> 20));
            // Removes leftovers from an earlier run before anything is copied in.
            delete(part);
            for (int i = 0; i < files.size() && !cancel; i++) {
                File f = files.get(i);
                // The source folder's path is cut off the front, so source/Data/Maps/b.bin lands
                // at game.part/Data/Maps/b.bin.
                copy(f, new File(part, f.getPath().substring(src.getPath().length())));
                show(getString(R.string.import_progress, i + 1, files.size()));
            }
            // Only a copy that ran to the end replaces the game folder: the old folder is deleted,
            // then the staging folder is renamed onto its path.
            if (!cancel) { delete(gameDir(this)); part.renameTo(gameDir(this)); }
            result = getString(cancel ? R.string.import_cancelled : R.string.import_done);
        } catch (IOException e) {
            result = getString(R.string.import_failed, e.getMessage());
        }
        // Runs in every outcome; after a successful rename the staging path is gone and this does
        // nothing.
        delete(part);
        show(result);
        // Cleared on the UI thread after the result is posted, so refresh then sees no import and
        // the button reads Import again.
        runOnUiThread(() -> { importer = null; refresh(); });
    }

    private void show(String s) {
        // Views are touched only on the UI thread, so the importer posts its text here.
        runOnUiThread(() -> progress.setText(s));
    }

    /** Adds the files under dir to out and returns their total size. */
    private static long list(File dir, List<File> out) {
        // Recurses into folders, adding and counting only files. A missing or unreadable folder
        // gives null from listFiles and adds nothing.
        long size = 0;
        File[] all = dir.listFiles();
        if (all != null) for (File f : all) {
            if (f.isDirectory()) size += list(f, out);
            else { out.add(f); size += f.length(); }
        }
        return size;
    }

    private static void delete(File f) {
        // Deletes children depth first, so each folder is already empty when its own delete runs;
        // for a plain file listFiles is null and only the file goes.
        File[] all = f.listFiles();
        if (all != null) for (File c : all) delete(c);
        f.delete();
    }

    private static boolean isElf(File f) throws IOException {
        byte[] head = new byte[4];
        try (InputStream in = new FileInputStream(f)) {
            // True only for the four ELF magic bytes 0x7F 'E' 'L' 'F'; a file shorter than four
            // bytes, or a short first read, gives false.
            return in.read(head) == 4 && head[0] == 0x7F && head[1] == 'E' && head[2] == 'L' && head[3] == 'F';
        }
    }

    private void copy(File from, File to) throws IOException {
        to.getParentFile().mkdirs();
        byte[] buf = new byte[1 << 16];
        // Both streams close even when a read or write fails; the IOException then ends the whole
        // import as failed.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            // A cancel stops the copy within the current file.
            for (int n; !cancel && (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        }
    }
}
