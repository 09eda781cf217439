/*
 * Robolectric tests build on this base: start or launch brings up MainActivity, then helpers tap
 * board points, drag, choose menu items, answer dialogs, drive started screens and walk the file
 * picker. Each helper drains the main looper afterwards, so a test can check results on the next
 * line. Preferences written by laterRun or startWithEngine shape the launch and must be written
 * before it. Two @After methods restore the shared TimeControl values and detach any engine, then
 * wait until no child process is alive.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.board.TimeControl;

/** What the tests share: the app started from its launcher activity, and a user's taps, menu choices and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * GTP command names kept in one array, so they can be passed directly to engineScript's
     * varargs.
     */
    static final String[] REQUIRED = {"protocol_version", "name", "version", "known_command", "list_commands", "quit",
        "boardsize", "clear_board", "komi", "play", "genmove"};

    /**
     * Set by launch; it stays null if a test never launches, which stopEngine checks.
     */
    protected MainActivity activity;
    protected ActivityController<MainActivity> controller;

    /** Starts the app on a later run (see laterRun), without the tips. */
    protected MainActivity start() {
        laterRun(false);
        return launch(null);
    }

    /** Starts the app with the preferences as they are, and with the intent a user's action hands it, if any. */
    protected MainActivity launch(Intent intent) {
        // setup runs create, start and resume, and makes the activity visible.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /** Starts the app with GTP logging and the log tab on; its first start installs the bundled engine (gnugo) and
     * starts a game against it as White. */
    Process startWithEngine() throws InterruptedException {
        // commit writes synchronously, so the values are in place before launch reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
            .putBoolean("gtpIo", true).putBoolean("showDebugTab", true).commit();
        launch(null);
        // At most about 30 seconds: 1200 polls of 25 ms each.
        until("the bundled engine is installed and attached", () -> activity.engine != null);
        return activity.engine.process.process;
    }

    /** No engine process outlives a test. */
    /** The time systems are shared constants: each test leaves them as a fresh start has them. */
    @After
    public void resetTimeSystems() {
        // Enum constants live for the whole JVM, so a value one test sets would otherwise leak
        // into the next.
        for (TimeControl tc : TimeControl.values()) {
            for (int i = 0; i < 2; i++) {
                tc.seconds[i] = 0;
                tc.periods[i] = 0;
                tc.stones[i] = 0;
            }
            tc.dual = false;
        }
    }

    @After
    public void stopEngine() throws InterruptedException {
        if (activity != null)
            activity.detachEngine();
        // Looks at every descendant of the test JVM, which includes scripted engines started by
        // engineScript.
        until("no engine process is left", () -> ProcessHandle.current().descendants().noneMatch(ProcessHandle::isAlive));
    }

    /** Bounded polling: an engine answers on its own threads, and their results reach the UI thread's queue. */
    static void until(String what, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each sleep, so one that already holds returns at once;
        // the final assert checks once more, so a condition that turns true on the last idle still
        // passes.
        for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(what, done.getAsBoolean());
    }

    /** A GTP engine that speaks the given protocol version and lists the given commands; it answers all else but
     * genmove, so it stays busy once asked for a move. */
    static File engineScript(String protocol, String... commands) throws Exception {
        File script = File.createTempFile("engine", ".sh");
        // The file is deleted only when the JVM exits.
        script.deleteOnExit();
        // Each line read gives its first word to cmd, and replies take the GTP success form "=
        // text" followed by a blank line. For example, commands "name" and "play" make
        // list_commands reply "= name", newline "play", newline, because the Java "\\n" becomes a
        // printf escape. genmove and empty lines get no reply, and quit replies and then exits.
        Files.write(script.toPath(), ("#!/bin/sh\n"
            + "while read cmd rest; do case \"$cmd\" in\n"
            + "protocol_version) printf '= " + protocol + "\\n\\n';;\n"
            + "list_commands) printf '= " + String.join("\\n", commands) + "\\n\\n';;\n"
            + "name) printf '= Scripted\\n\\n';;\n"
            + "version) printf '= 0.1 beta: built today\\n\\n';;\n"
            + "genmove|'') ;;\n"
            + "quit) printf '= \\n\\n'; exit 0;;\n"
            + "*) printf '= \\n\\n';;\n"
            + "esac; done\n").getBytes());
        // setExecutable returns false when the permission cannot be changed, and the test then
        // fails here.
        assertTrue(script.setExecutable(true));
        return script;
    }

    static File dir() throws Exception {
        // Each call makes a new, uniquely named directory, and nothing here deletes it.
        return Files.createTempDirectory("jobs").toFile();
    }

    static File writeFile(File dir, String name, String text) throws Exception {
        // The return value of mkdirs is ignored, so an existing directory is fine.
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    /**
     * Prepares a later run whose engine install was declined, so no engine joins the game; the tips show or not.
     * A device's package has a native library folder, which the FilePicker lists; the host leaves it unset.
     */
    protected static void laterRun(boolean showTips) {
        Context c = RuntimeEnvironment.getApplication();
        try {
            // The stored key joins the app name and the installed versionName with a colon.
            String version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            c.getSharedPreferences("MainActivity", 0).edit().putString("ap", c.getString(R.string.app_name) + ":" + version)
                .putBoolean("doNotInstallAgain", true).putBoolean("showTips", showTips).commit();
        } catch (Exception e) {
            // Wrapped so a lookup failure fails the test without a throws clause on every caller.
            throw new AssertionError(e);
        }
        c.getApplicationInfo().nativeLibraryDir = c.getApplicationInfo().dataDir + "/lib";
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Draws the view as the screen does; the board finds its grid and the info bar its tabs (and runs the clocks). */
    protected static void draw(View view) {
        // The bitmap has the view's own size, so the view must be laid out; a zero size makes
        // createBitmap throw.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Where an intersection is on the board: col counts from the left, row from the bottom, both from 0. */
    protected float[] point(int col, int row) {
        app.board.BoardView board = activity.boardView;
        // Drawing first fills origin, cellStep and boardEnd for the current size.
        draw(board);
        // Rows are subtracted from the bottom edge, so row 0 is the lowest line. Example: origin x
        // 20 and step 40 put col 2 at x 100.
        return new float[] {board.origin[0] + col * board.cellStep[0], board.boardEnd[1] - row * board.cellStep[1]};
    }

    /** Taps the board at an intersection. */
    protected void tap(int col, int row) {
        float[] at = point(col, row);
        tapAt(activity.boardView, at[0], at[1]);
    }

    protected static void tapAt(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time, and the up event comes 50 ms later with no meta state.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Touches the view at x, y, moves the finger to toX, toY and lifts it there. */
    protected static void drag(View view, float x, float y, float toX, float toY) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A single move jumps straight to the target, with no steps in between.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        idle();
    }

    /** Taps the info bar's label row at the given tab. */
    protected void tapTab(int index) {
        InfoBar bar = activity.infoBar;
        draw(bar);
        // Aims at the centre of the tab's column, below the bar height. Example: columnWidth 120
        // and index 2 give x 300.
        tapAt(bar, bar.columnWidth * index + bar.columnWidth / 2f, bar.barHeight + bar.labelHeight / 2f);
    }

    protected static void click(View view) {
        // performClick calls the click listener directly; no touch events are sent.
        view.performClick();
        idle();
    }

    protected void menu(int itemId) {
        // Calls the activity's handler directly, without opening an options menu.
        activity.handleMenuItem(itemId);
        idle();
    }

    protected static AlertDialog dialog() {
        // This is null if no dialog was shown, and the cast throws if the latest dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog, as DialogInterface.BUTTON_POSITIVE and the like. */
    protected static void answer(int which) {
        // getButton returns null for a button the dialog lacks, which then throws.
        dialog().getButton(which).performClick();
        idle();
    }

    /** The first view of the type under v, showing the text if one is given. */
    protected static <T extends TextView> T find(View v, Class<T> type, String text) {
        // Depth-first and parent before children, so a matching container wins over its children.
        // contentEquals compares characters only.
        if (type.isInstance(v) && (text == null || text.contentEquals(((TextView) v).getText())))
            return type.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type, text);
                if (found != null) return found;
            }
        return null;
    }

    /** Types into the latest dialog's (first) text field. */
    protected static void type(String text) {
        // This throws if the dialog has no EditText.
        find(dialog().getWindow().getDecorView(), EditText.class, null).setText(text);
    }

    /** Starts the screen that MainActivity started for its result. */
    protected <T extends Activity> T open(Class<T> type, int requestCode) {
        // Each call takes the next recorded start, so calls must follow the order the screens were
        // started in.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        assertEquals(requestCode, started.requestCode);
        // Robolectric does not start the requested activity itself, so it is built here from the
        // same intent.
        T screen = Robolectric.buildActivity(type, started.intent).setup().get();
        idle();
        return screen;
    }

    /** Presses the screen's button that shows the given text. */
    protected static void press(Activity screen, int textId) {
        // The match is on exact button text, taken from the screen's own resources.
        find(screen.getWindow().getDecorView(), Button.class, screen.getString(textId)).performClick();
        idle();
    }

    /** Hands the finished screen's result back to MainActivity, as the system does. */
    protected int giveBack(Activity screen, int requestCode) {
        // The screen must already have called finish.
        assertTrue(screen.isFinishing());
        int code = shadowOf(screen).getResultCode();
        // Delivered directly on the activity; the result intent may be null if the screen set
        // none.
        activity.onActivityResult(requestCode, code, shadowOf(screen).getResultIntent());
        idle();
        return code;
    }

    /** The file picker on screen. */
    protected static ListView picker() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Searches from the most recent dialog back, returning the first one still showing that
        // has the file list.
        for (int i = shown.size(); i-- > 0; )
            if (shown.get(i).isShowing() && shown.get(i).findViewById(R.id.fileList) != null)
                return shown.get(i).findViewById(R.id.fileList);
        return null;
    }

    /** The names the file picker lists. */
    protected static List<String> listed() {
        ListView list = picker();
        List<String> names = new ArrayList<>();
        // Entries are cast to String, so the picker's adapter must hold names as strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) names.add((String) list.getItemAtPosition(i));
        return names;
    }

    /** Taps (or long-presses) an entry of the file picker. */
    protected static boolean tapEntry(String name, boolean longPress) {
        ListView list = picker();
        int i = listed().indexOf(name);
        assertTrue(name, i >= 0);
        // A null convertView makes the adapter build a fresh row for this position.
        View item = list.getAdapter().getView(i, null, list);
        // A long press calls the listener directly, which throws if none is set. A tap returns
        // whether a click listener ran. The position is passed as the id as well.
        boolean done = longPress ? list.getOnItemLongClickListener().onItemLongClick(list, item, i, i)
                : list.performItemClick(item, i, i);
        idle();
        return done;
    }
}
