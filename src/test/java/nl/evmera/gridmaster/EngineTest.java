/*
 * Runs the engine features end to end against a real GTP engine process. startWithEngine launches
 * the app with the bundled engine and returns its Process. The helpers drive the new-game and
 * settings screens and return their results to MainActivity under request codes 5 and 1. Tests
 * read the engine log in debugView and wait with settled until the engine has nothing pending.
 * They also compare the app's stones with the engine's own board through list_stones. The install
 * tests add packages from local files and from the local EngineSite, then check the stored entries
 * and the engine started on return.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import app.board.Game;
import app.board.Move;
import app.board.SgfDocument;
import app.board.EngineEntry;
import enginesite.EngineSite;

/**
 * The engine jobs J23-J29 with Debian's gnugo as the engine. The engine entry comes from the app's first-start
 * install of the bundled engine (stubs/assets/stvlite, which starts gnugo), or from the settings' installer.
 */
public class EngineTest extends AppTest {

    String log() {
        // The engine log: the GTP commands the app sent and the replies, which the tests match.
        return activity.debugView.getText().toString();
    }

    /** Waits until the engine has answered all it was sent and the answers have been handled. */
    void settled() throws InterruptedException {
        // Polls until an engine is attached and has nothing outstanding, so the log and the board
        // are final before they are checked.
        until("the engine answers", () -> activity.engine != null && !activity.engine.hasPendingWork());
    }

    int stones(int color) {
        Game game = activity.currentGame;
        // Counts the app's stones of one colour, 0 for Black and 1 for White.
        int n = 0;
        for (int x = 0; x < game.width; x++)
            for (int y = 0; y < game.height; y++)
                if (game.colorAt(x, y) == color)
                    n++;
        return n;
    }

    /** Taps the first empty point of those given as col, row pairs; returns its GTP name. */
    String tapFree(int... points) {
        // 2 marks an empty point. The loop has no end test, so at least one of the given points
        // must be empty; which one is free depends on where the engine has played.
        for (int i = 0; ; i += 2)
            if (activity.currentGame.colorAt(points[i], points[i + 1]) == 2) {
                tap(points[i], points[i + 1]);
                // The point's name as the play commands in the log show it.
                return Move.format(points[i], points[i + 1], -1);
            }
    }

    /** The stones of a colour on the engine's own board. */
    int engineStones(String color) {
        // Asks the engine directly, with 5000 as the timeout, so the count comes from the engine's
        // own board; an empty reply means no stones.
        String list = activity.engine.sendQuery("list_stones " + color, 5000).trim();
        idle(); // the reply's task on the UI thread
        return list.isEmpty() ? 0 : list.split("\\s+").length;
    }

    /** The new game screen from the menu: choose runs on it, then OK, and MainActivity gets its result. */
    void newGame(Consumer<NewGameActivity> choose) {
        menu(R.id.new_game);
        NewGameActivity screen = open(NewGameActivity.class, 5);
        choose.accept(screen);
        idle();
        screen.clickedOk(null); // the OK button's handler
        // Returns the screen's result under request code 5, the same code open was given.
        giveBack(screen, 5);
    }

    /** The settings screen, opened from the menu. */
    SettingsActivity openSettings() {
        menu(R.id.menu_settings);
        // Request code 1, the one done returns the result under.
        return open(SettingsActivity.class, 1);
    }

    /** Leaves the settings screen with OK; MainActivity gets its result. */
    void done(SettingsActivity screen) {
        screen.settingsDone(null); // the OK button's handler
        giveBack(screen, 1);
    }

    /**
     * Opens the settings, applies change, lets its listeners run with idle and leaves with OK.
     */
    void settings(Consumer<SettingsActivity> change) {
        SettingsActivity screen = openSettings();
        change.accept(screen);
        idle();
        done(screen);
    }

    @Test
    public void j23PlayAgainstTheEngine() throws Exception {
        // The process started for the bundled engine; later checks compare against it to see
        // whether the same engine carries on.
        Process first = startWithEngine();
        // White: 9x9 with two handicap stones; the engine is told the game and answers as White
        newGame(s -> {
            // Size position 0 is 9x9, handicap 2 puts stones at C3 and G7, and White position 1 is
            // the engine; the positive answer confirms its level.
            s.boardSizeSpinner.setSelection(0);
            ((MySpinner) s.findViewById(R.id.haSpinner)).setSelection(2);
            s.whitePlayerSpinner.setSelection(1);
            answer(DialogInterface.BUTTON_POSITIVE); // the engine's level
        });
        until("White answers", () -> stones(1) == 1);
        // The setup reaches the engine in this order before the engine is asked for White's move.
        assertTrue(log(), log().matches("(?s).*boardsize 9\n.*clear_board\n.*komi 0.5\n.*set_free_handicap C3 G7\n"
            + ".*time_settings .*genmove w\n.*"));
        // a point already taken is refused and not sent
        int moves = activity.currentGame.current.moveIndex();
        // (2, 2) is C3, a handicap stone, so the move index does not change.
        tap(2, 2);
        assertEquals(moves, activity.currentGame.current.moveIndex());
        // the user's move, an undo, a step forward and the resignation reach the engine
        String point = tapFree(4, 4, 4, 3, 3, 4);
        assertTrue(log().contains("play b " + point + "\n"));
        until("White answers the move", () -> stones(1) == 2);
        settled();
        activity.bckButton.performClick();
        settled();
        assertTrue(log().contains("\nundo\n"));
        // After the undo, the engine's white stones match the app's again, and they match again
        // after the step forward.
        assertEquals(stones(1), engineStones("white"));
        activity.fwdButton.performClick();
        settled();
        assertEquals(stones(1), engineStones("white"));
        activity.resignButton.performClick();
        idle();
        // The neutral answer resigns for Black, as the log's play b resign shows.
        answer(DialogInterface.BUTTON_NEUTRAL);
        settled();
        assertTrue(activity.currentGame.isOver());
        assertTrue(log().contains("play b resign\n"));
        // The same process has served the whole game.
        assertSame(first, activity.engine.process.process);
        // Black: the engine opens and answers the user's pass
        newGame(s -> {
            ((MySpinner) s.findViewById(R.id.haSpinner)).setSelection(0);
            // No handicap, and Black position 1 is the engine, so the engine opens.
            s.blackPlayerSpinner.setSelection(1);
            answer(DialogInterface.BUTTON_POSITIVE);
        });
        until("Black opens", () -> stones(0) == 1 && stones(1) == 0);
        settled();
        activity.passButton.performClick();
        // The pass reaches the engine as play w pass, and Black answers with a second stone.
        until("Black answers the pass", () -> log().contains("play w pass\n") && stones(0) == 2);
        settled();
        // leaving for the settings stops the engine; back with both colours to the engine, a new one plays both
        SettingsActivity screen = openSettings();
        assertNull(activity.engine);
        // The old process has exited, not only been detached.
        assertTrue(first.waitFor(5, TimeUnit.SECONDS));
        ((MySpinner) screen.findViewById(R.id.cpSpinner)).setSelection(3);
        idle();
        // cpSpinner position 3 hands both colours to the engine; with the auto-reply box checked
        // it keeps playing both sides.
        screen.autoReplyCheckBox.setChecked(true);
        done(screen);
        until("the engine plays both colours", () -> stones(0) >= 4 && stones(1) >= 4);
        // closing the app stops it too
        Process last = activity.engine.process.process;
        // Pausing, stopping and destroying the activity detaches the engine and ends its process
        // as well.
        controller.pause().stop().destroy();
        assertNull(activity.engine);
        assertTrue(last.waitFor(5, TimeUnit.SECONDS));
    }

    @Test
    public void j24EngineAssistedScoring() throws Exception {
        startWithEngine();
        newGame(s -> {
            s.boardSizeSpinner.setSelection(0);
            // White position 0 leaves both sides to the user, so no engine is attached.
            s.whitePlayerSpinner.setSelection(0);
            answer(DialogInterface.BUTTON_NEGATIVE); // White's name stays
        });
        assertNull(activity.engine);
        // the user plays both sides: a white stone at B2 inside Black's corner
        int[][] moves = {{2, 0}, {6, 6}, {2, 1}, {6, 5}, {2, 2}, {6, 4}, {1, 2}, {5, 6}, {0, 2}, {1, 1}};
        for (int[] m : moves)
            tap(m[0], m[1]);
        // the engine takes White and gets the game; two passes end it, and it is scored with the engine
        settings(s -> ((MySpinner) s.findViewById(R.id.cpSpinner)).setSelection(1));
        until("the engine is attached", () -> activity.engine != null);
        settled();
        assertEquals(5, engineStones("white"));
        activity.passButton.performClick();
        settled();
        // The second pass ends play. The app asks the engine for the dead stones, and the lone
        // white stone at B2 is dead while Black's wall is not.
        activity.passButton.performClick();
        settled();
        assertTrue(log().contains("final_status_list dead\n"));
        assertTrue(activity.currentGame.isDeadStone(1, 1));
        assertFalse(activity.currentGame.isDeadStone(2, 2));
        activity.passButton.performClick(); // Done
        settled();
        // the engine's final_score is asked for and agrees on the winner, so the result is written
        assertTrue(log(), log().matches("(?s).*\nfinal_score\n= W\\+.*"));
        assertTrue(activity.currentGame.tree.getOrCreateRoot().properties.getCleanText(SgfDocument.PropertyType.RE).startsWith("W+"));
    }

    static void touch(View view, long downAt, int action, long at) {
        // A touch at (20, 20) in the view, with the given down time and event time, so taps and
        // long presses are timed exactly.
        view.dispatchTouchEvent(MotionEvent.obtain(downAt, at, action, 20, 20, 0));
    }

    /** Double taps the engine log and types the command into the dialog that asks for it. */
    void doubleTapLog(String command) {
        // Switches the info bar until the log is the selected view, so the touches below act on
        // it.
        while (activity.infoBar.getSelectedView() != activity.debugView)
            activity.infoBar.moveSelection(1);
        long t = SystemClock.uptimeMillis();
        // Two taps of 30 ms each, 100 ms apart, make the double tap.
        touch(activity.scrollView, t, MotionEvent.ACTION_DOWN, t);
        touch(activity.scrollView, t, MotionEvent.ACTION_UP, t + 30);
        touch(activity.scrollView, t + 100, MotionEvent.ACTION_DOWN, t + 100);
        touch(activity.scrollView, t + 100, MotionEvent.ACTION_UP, t + 130);
        idle();
        assertEquals(activity.getString(R.string.EnterGtpCommand), shadowOf(dialog()).getTitle());
        type(command);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void j25EngineConsole() throws Exception {
        Process lost = startWithEngine();
        settled();
        // a typed command is sent and its reply shows in the log; an empty one is not sent
        doubleTapLog("known_command genmove");
        settled();
        assertTrue(log(), log().contains("known_command genmove\n= true\n"));
        // dispatched counts the commands sent; an empty command leaves it as it was.
        int sent = activity.engine.dispatched.get();
        doubleTapLog("");
        assertEquals(sent, activity.engine.dispatched.get());
        // the engine is lost; a long press on the log offers to reconnect, and a new engine process takes over
        lost.destroy();
        lost.waitFor();
        while (activity.infoBar.getSelectedView() != activity.debugView)
            activity.infoBar.moveSelection(1);
        long t = SystemClock.uptimeMillis();
        touch(activity.scrollView, t, MotionEvent.ACTION_DOWN, t);
        // Running the main looper for a second while the finger is down lets the long-press timer
        // fire before the up event.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(activity.scrollView, t, MotionEvent.ACTION_UP, t + 1000);
        assertEquals(activity.getString(R.string.askReconnectEngine), shadowOf(dialog()).getMessage());
        answer(DialogInterface.BUTTON_POSITIVE);
        until("a new engine", () -> activity.engine != null && activity.engine.isEngineAlive());
        // The new engine runs in another process.
        assertNotSame(lost, activity.engine.process.process);
        settled();
        doubleTapLog("version");
        settled();
        assertTrue(log().endsWith("version\n= 3.8\n\n"));
    }

    @Test
    public void j26ResumeAnEngineGame() throws Exception {
        startWithEngine();
        // Black's move; the engine, as White, answers it.
        tap(4, 4);
        until("White answers", () -> stones(1) == 1);
        settled();
        // the system closes the app during the game; started again, it recovers the autosaved game, whose White
        // names the engine, and the engine takes it up
        controller.pause().stop().destroy();
        assertNull(activity.engine);
        launch(null);
        assertTrue(activity.currentGame.tree.getOrCreateRoot().properties.getCleanText(SgfDocument.PropertyType.PW).startsWith("GNU Go"));
        until("the engine is back", () -> activity.engine != null);
        settled();
        assertEquals(1, stones(0));
        assertEquals(1, stones(1));
        // The restarted engine was given both stones, as its own board shows.
        assertEquals(1, engineStones("black"));
        assertEquals(1, engineStones("white"));
        // and plays on
        tapFree(2, 6, 6, 2, 2, 2);
        until("White answers", () -> stones(1) == 2);
    }

    @Test
    public void j26ResumeAtARootMove() throws Exception {
        startWithEngine();
        settled();
        controller.pause().stop().destroy();
        // a record whose root holds Black's move, with the engine as White: the engine is set up there and answers once
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(writeFile(dir(), "root.sgf", "(;GM[1]FF[4]SZ[9]PW[GNU Go]B[ee])"))));
        until("White answers", () -> stones(1) == 1);
        settled();
        // One white stone: the engine played once, in answer to the root's black move.
        assertEquals(1, engineStones("white"));
    }

    void pickEngine(SettingsActivity screen, File file) {
        // Opens the add-engine dialog and its file button, then feeds onActivityResult directly
        // what a file picker would return: request code 101 with the file's URI.
        screen.findViewById(R.id.addEngineButton).performClick();
        idle();
        screen.dialogView.findViewById(R.id.fileButton).performClick();
        idle();
        // the file picker hands back the chosen file
        screen.onActivityResult(101, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
    }

    @Test
    public void j27InstallAnEngine() throws Exception {
        // the first start installed the bundled engine: unpacked, probed over GTP and stored
        startWithEngine();
        // The bundled engine is the first entry, with its name and top level probed; the
        // preferences count one engine.
        EngineEntry bundled = activity.settings.engines.get(0);
        assertEquals("GNU Go", bundled.name);
        assertTrue(bundled.path.endsWith("/stvlite"));
        assertEquals(15, bundled.maxLevel);
        assertEquals(1, activity.getPreferences(0).getInt("nEngines", 0));
        // a local package, a zip with cmd.txt, picked in the settings' add engine dialog
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "gnugo.zip");
        zip.getParentFile().mkdirs();
        // The package EngineSite serves, written where a download would land.
        Files.write(zip.toPath(), EngineSite.enginePackage());
        SettingsActivity screen = openSettings();
        pickEngine(screen, zip);
        // it cannot be verified, so the user is asked; no leaves it
        assertEquals(screen.getString(R.string.CautionEngineUnknown), shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Declining leaves only the bundled engine in the draft list.
        assertEquals(1, screen.draftPrefs.engines.size());
        pickEngine(screen, zip);
        answer(DialogInterface.BUTTON_POSITIVE);
        TextView status = screen.dialogView.findViewById(R.id.textDownloadStatus);
        until("installed", () -> status.getText().toString().endsWith(screen.getString(R.string.EngineInstalledSuccessfully)));
        EngineEntry added = screen.draftPrefs.engines.get(1);
        assertEquals("GNU Go", added.name);
        assertEquals("3.8", added.version);
        // The arguments come from cmd.txt in the package.
        assertEquals("--mode gtp", added.arguments);
        assertTrue(new File(added.path).canExecute());
        // stored, and started on return
        done(screen);
        // The stored count rises to two, and the engine started on return uses the new entry.
        assertEquals(2, activity.getPreferences(0).getInt("nEngines", 0));
        until("the new engine plays", () -> activity.engine != null && added.sameAs(activity.engine.config));
    }

    @Test
    public void j27InstallOtherPackageForms() throws Exception {
        // A start without the bundled engine, so the first package installed becomes entry 0.
        start();
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // a signed zip whose entries end with data descriptors: it cannot be verified here, so the user is asked
        File signed = new File(downloads, "gnugo.zip.signed");
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(signed.toPath()))) {
            zip.putNextEntry(new ZipEntry("gnugo.zip"));
            zip.write(EngineSite.enginePackage());
            zip.putNextEntry(new ZipEntry("gnugo.sig"));
            zip.write(new byte[512]);
        }
        SettingsActivity screen = openSettings();
        pickEngine(screen, signed);
        assertEquals(screen.getString(R.string.CautionEngineUnknown), shadowOf(dialog()).getTitle());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // a 7z package made with Deflate and without stored times, with a data file beside the engine
        byte[] data = new byte[300000];
        // A fixed seed gives the same 300000 bytes on every run, so they can be compared byte for
        // byte after unpacking.
        new java.util.Random(1).nextBytes(data);
        byte[][] contents = {EngineSite.CMD_TXT.getBytes("US-ASCII"), EngineSite.STARTER.getBytes("US-ASCII"), data};
        String[] names = {"cmd.txt", "gnugo", "gnugo.dat"};
        File sevenZ = new File(downloads, "gnugo.7z");
        try (org.apache.commons.compress.archivers.sevenz.SevenZOutputFile out =
                 new org.apache.commons.compress.archivers.sevenz.SevenZOutputFile(sevenZ)) {
            out.setContentCompression(org.apache.commons.compress.archivers.sevenz.SevenZMethod.DEFLATE);
            for (int i = 0; i < names.length; i++) {
                org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry entry =
                    new org.apache.commons.compress.archivers.sevenz.SevenZArchiveEntry();
                // Only names are set, so the entries carry no stored times.
                entry.setName(names[i]);
                out.putArchiveEntry(entry);
                out.write(contents[i]);
                out.closeArchiveEntry();
            }
        }
        pickEngine(screen, sevenZ);
        answer(DialogInterface.BUTTON_POSITIVE);
        TextView status = screen.dialogView.findViewById(R.id.textDownloadStatus);
        until("installed", () -> status.getText().toString().endsWith(screen.getString(R.string.EngineInstalledSuccessfully)));
        File exe = new File(screen.draftPrefs.engines.get(0).path);
        assertTrue(exe.canExecute());
        // The data file is unpacked beside the executable, unchanged.
        assertArrayEquals(data, Files.readAllBytes(new File(exe.getParentFile(), "gnugo.dat").toPath()));
        // a package whose cmd.txt names only the executable: the engine gets no arguments
        File zip = new File(downloads, "plain.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("cmd.txt"));
            out.write("gnugo-gtp\n".getBytes());
            out.putNextEntry(new ZipEntry("gnugo-gtp"));
            out.write("#!/bin/sh\nexec /usr/games/gnugo --mode gtp \"$@\"\n".getBytes());
        }
        pickEngine(screen, zip);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The signed package was declined, so this one becomes entry 1, after the 7z.
        until("installed", () -> screen.draftPrefs.engines.size() == 2);
        assertEquals("GNU Go", screen.draftPrefs.engines.get(1).name);
        assertEquals("", screen.draftPrefs.engines.get(1).arguments);
    }

    @Test
    public void j28DownloadAnEngine() throws Exception {
        EngineSite site = EngineSite.start(0);
        // EngineSite runs locally, and as the HTTPS proxy it serves the requests for
        // EngineSite.HOST; its client context's socket factory lets the connections accept its
        // certificate.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(site.port()));
        // Kept so finally can restore it; the proxy properties are cleared and the site stopped
        // there too, so later tests connect as before.
        javax.net.ssl.SSLSocketFactory trust = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(site.clientContext.getSocketFactory());
        try {
            startWithEngine();
            SettingsActivity screen = openSettings();
            screen.findViewById(R.id.addEngineButton).performClick();
            idle();
            screen.dialogView.findViewById(R.id.downloadButton).performClick();
            idle();
            // the engine page the WebView shows; the user follows its link to the package
            WebView page = screen.dialogView.findViewById(R.id.webView);
            String url = shadowOf(page).getLastLoadedUrl();
            assertTrue(url, url.startsWith("https://" + EngineSite.HOST + "/engines/"));
            // The page is fetched through the same proxy to find the package link.
            String html = new String(((HttpsURLConnection) new URL(url).openConnection()).getInputStream().readAllBytes(), "UTF-8");
            Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
            assertTrue(html, link.find());
            TextView status = screen.dialogView.findViewById(R.id.textDownloadStatus);
            // a link the site does not have fails and leaves no file
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + "none.zip"));
            until("the download fails", () -> status.getText().toString().contains(screen.getString(R.string.downloadFailed)));
            assertFalse(new File(screen.getFilesDir(), "none.zip").exists());
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, url + link.group(1)));
            until("downloaded", () -> screen.getString(R.string.CautionEngineUnknown).equals(shadowOf(dialog()).getTitle()));
            answer(DialogInterface.BUTTON_POSITIVE);
            until("installed", () -> status.getText().toString().endsWith(screen.getString(R.string.EngineInstalledSuccessfully)));
            // Entry 1, after the bundled engine.
            EngineEntry added = screen.draftPrefs.engines.get(1);
            assertEquals("GNU Go", added.name);
            done(screen);
            until("the downloaded engine plays", () -> activity.engine != null && added.sameAs(activity.engine.config));
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
            HttpsURLConnection.setDefaultSSLSocketFactory(trust);
            site.stop();
        }
    }

    @Test
    public void j29EditDeleteAndLevel() throws Exception {
        startWithEngine();
        // edit the entry: another name and level 2; the engine started on return uses it
        settings(screen -> {
            screen.findViewById(R.id.editEngineButton).performClick();
            View form = shadowOf(dialog()).getView();
            ((EditText) form.findViewById(R.id.engineEditNameField)).setText("Weak GNU Go");
            ((EditText) form.findViewById(R.id.editLvlField)).setText("2");
            answer(DialogInterface.BUTTON_POSITIVE);
        });
        until("the edited engine", () -> activity.engine != null && "Weak GNU Go".equals(activity.engine.config.name));
        // The level of the edited entry reaches the running engine.
        assertEquals(2, activity.engine.level);
        // level 5 picked for the next game, with the engine as White
        newGame(s -> {
            s.whitePlayerSpinner.setSelection(1);
            ((SeekBar) shadowOf(dialog()).getView().findViewById(R.id.levelSeekBar)).setProgress(5);
            // The level dialog shown for the engine player; its seek bar sets 5.
            answer(DialogInterface.BUTTON_POSITIVE);
        });
        settled();
        assertEquals(5, activity.engine.level);
        assertTrue(log().contains("level 5\n"));
        // The player name is built from the engine's own name and version plus the level, not from
        // the edited entry name.
        assertEquals("GNU Go (3.8, level 5)",
            activity.currentGame.tree.getOrCreateRoot().properties.getCleanText(SgfDocument.PropertyType.PW));
        // delete it: no keeps it, yes removes it, and the next game has no engine
        SettingsActivity screen = openSettings();
        screen.findViewById(R.id.delEngineButton).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, screen.draftPrefs.engines.size());
        screen.findViewById(R.id.delEngineButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, screen.draftPrefs.engines.size());
        done(screen);
        // -1 as the default shows that a count of 0 is stored, not merely absent.
        assertEquals(0, activity.getPreferences(0).getInt("nEngines", -1));
        // Default choices; with no engine left, none is attached.
        newGame(s -> {});
        assertNull(activity.engine);
    }
}
