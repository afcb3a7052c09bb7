/*
 * Robolectric tests that drive Launcher through its own views: they find widgets by their text,
 * tap them, and check files, preferences, the started intent and the log. Import tests tap the
 * button, join the importer thread that the launcher exposes, then drain the main looper so the
 * posted progress text and final refresh have run before anything is read. Source files are
 * written under the same external folder the launcher imports from, and sparse files give large
 * sizes without writing data.
 */
package ch.plum.outlast;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lorvolin.port136314.Entry;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same path as the launcher's sourceDir, so files written here are what an import sees.
     */
    private final File source = new File(app.getExternalFilesDir(null), "game");
    /**
     * The four ELF magic bytes plus one more, enough for isElf to accept the file.
     */
    private final byte[] elf = { 0x7F, 'E', 'L', 'F', 2 };
    private Launcher launcher;

    private void launch() {
        // Each call builds and sets up a new activity, so a second call shows what the launcher
        // restores from preferences.
        launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    }

    private TextView view(int text) {
        return (TextView) OutlastActivityTest.find(launcher.getWindow().getDecorView(), app.getString(text));
    }

    private boolean checked(int text) {
        return ((CompoundButton) view(text)).isChecked();
    }

    private static File write(File f, byte[] data) throws Exception {
        f.getParentFile().mkdirs();
        return Files.write(f.toPath(), data).toFile();
    }

    private static void sparse(File f, long size) throws Exception {
        // setLength grows the file without writing its bytes, so its length can exceed the free
        // space.
        try (RandomAccessFile r = new RandomAccessFile(f, "rw")) { r.setLength(size); }
    }

    /** Taps Import, and Cancel too when asked, and returns the progress line once the import has ended. */
    private String runImport(boolean cancel) throws Exception {
        view(R.string.btn_import).performClick();
        // Captured right after the tap, while the field still holds the thread; the launcher
        // clears it on the UI thread later.
        Thread importer = launcher.importer;
        // The button now reads Cancel, so this tap raises the cancel flag.
        if (cancel) view(R.string.btn_cancel).performClick();
        importer.join();
        // Runs the posted progress updates and the importer's final reset before the screen is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup column = (ViewGroup) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        // The content view holds the ScrollView, whose child is the column; the column's fourth
        // child is the progress line, after title, subtitle and status.
        return ((TextView) ((ViewGroup) column.getChildAt(0)).getChildAt(3)).getText().toString();
    }

    private void assertNothingCopied() {
        assertFalse(Launcher.gameDir(app).exists());
        assertFalse(new File(app.getFilesDir(), "game.part").exists());
        assertFalse(view(R.string.btn_play).isEnabled());
    }

    @Test
    public void freshInstallShowsMissingAndStartsUpdateCheck() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        // The launcher must be the activity that the manifest marks as the app's start.
        assertEquals(Launcher.class.getName(), app.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        launch();
        assertNotNull(view(R.string.status_missing));
        assertFalse(view(R.string.btn_play).isEnabled());
        // Setup runs Entry.show with the activity, which is expected to log the package name and
        // version under UpdateCheck.
        assertEquals("ch.plum.outlast 1.0: no update server is reachable, no update offered",
                ShadowLog.getLogsForTag("UpdateCheck").get(0).msg);
        // The call with null must return normally and log under its own tag.
        Entry.show(null);
        assertEquals("Update check unavailable", ShadowLog.getLogsForTag("AV-PORT-136314").get(0).msg);
    }

    @Test
    public void playStartsGameWithChoicesAndStoresThem() throws Exception {
        write(new File(Launcher.gameDir(app), Launcher.GAME_BINARY), elf);
        launch();
        // res_high is the third choice, so play must send res_mode 2; touch controls start
        // checked, so this tap turns them off.
        view(R.string.res_high).performClick();
        view(R.string.opt_skip_movies).performClick();
        view(R.string.opt_touch_controls).performClick();
        view(R.string.btn_play).performClick();
        Intent game = shadowOf(launcher).getNextStartedActivity();
        assertEquals(OutlastActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(2, game.getIntExtra("res_mode", 0));
        assertTrue(game.getBooleanExtra("skip_movies", false) && !game.getBooleanExtra("touch_overlay", true));

        // A fresh activity must show the choices saved by play.
        launch();
        assertTrue(checked(R.string.res_high) && !checked(R.string.res_perf));
        assertTrue(checked(R.string.opt_skip_movies) && !checked(R.string.opt_touch_controls));
    }

    @Test
    public void importCopiesTheGameAndMakesItReady() throws Exception {
        write(new File(source, Launcher.GAME_BINARY), elf);
        write(new File(source, "Data/Maps/b.bin"), new byte[] { 1, 2, 3 });
        launch();
        assertEquals(app.getString(R.string.import_done), runImport(false));
        assertNotNull(view(R.string.status_ready));
        assertTrue(view(R.string.btn_play).isEnabled());
        File game = Launcher.gameDir(app);
        assertArrayEquals(elf, Files.readAllBytes(new File(game, Launcher.GAME_BINARY).toPath()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(game, "Data/Maps/b.bin").toPath()));
    }

    @Test
    public void importFailsWhenMissingNotElfOrTooBig() throws Exception {
        launch();
        assertEquals(app.getString(R.string.import_failed,
                app.getString(R.string.import_err_missing, source.getAbsolutePath())), runImport(false));
        assertNothingCopied();

        // A shell script in place of the executable fails the ELF check.
        File bin = write(new File(source, Launcher.GAME_BINARY), "#!/bin/sh".getBytes());
        assertEquals(app.getString(R.string.import_failed,
                app.getString(R.string.import_err_not_elf, bin.getAbsolutePath())), runImport(false));
        assertNothingCopied();

        write(bin, elf);
        // One GiB more than the free space, so the size check fails whatever the test machine has
        // free.
        long size = app.getFilesDir().getUsableSpace() + (1L << 30);
        sparse(new File(source, "big.pak"), size);
        String failed = runImport(false);
        // Only the failure prefix and the needed size are checked, as the free figure varies
        // between machines.
        assertTrue(failed, failed.startsWith(app.getString(R.string.import_failed, "")) && failed.contains((size >> 20) + " MB"));
        assertNothingCopied();
    }

    @Test
    public void cancelLeavesNoGame() throws Exception {
        write(new File(source, Launcher.GAME_BINARY), elf);
        // A 64 MiB file keeps the copy going; wherever the cancel lands before the loop ends, the
        // result is cancelled and no folder stays.
        sparse(new File(source, "big.pak"), 64L << 20);
        launch();
        assertEquals(app.getString(R.string.import_cancelled), runImport(true));
        // The label is back to Import once the importer has been cleared.
        assertNotNull(view(R.string.btn_import));
        assertNothingCopied();
    }
}
