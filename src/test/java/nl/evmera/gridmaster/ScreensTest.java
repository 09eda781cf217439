/*
 * Runs the secondary screens as a user would. A menu item opens a screen, which is taken with
 * open; its widgets are set and a button pressed, and its result is handed to the main activity
 * with giveBack under the same number (1 for settings, 4 for info, 5 for a new game). The main
 * activity's settings, preferences, current game and views are then checked. The download screen
 * is built on its own from a view intent, and the file picker runs as a dialog over the main
 * activity. Dialogs inside the screens use the same dialog() and answer helpers, and select and
 * type wrap the steps those screens repeat.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import app.board.Game;
import app.board.Ruleset;
import app.board.SgfDocument.PropertyType;
import app.board.Stone;
import app.board.EngineEntry;
import app.board.TimeControl;

/** Jobs J30-J35: the settings, new-game, info, download and file-picker screens, as a user runs them. */
public class ScreensTest extends AppTest {

    /**
     * Selecting and then idling lets the spinner's handler run, so any dialog it opens is there
     * for the next step.
     */
    private static void select(Activity screen, int spinnerId, int position) {
        ((Spinner) screen.findViewById(spinnerId)).setSelection(position);
        idle();
    }

    /** Types into the latest dialog's given (or only) text field and presses OK. */
    private static void type(int fieldId, String text) {
        // 0 means the dialog has a single text field, filled through the inherited type(String);
        // otherwise the field is found by id in the latest dialog. Either way, OK is pressed
        // afterwards.
        if (fieldId == 0)
            type(text);
        else
            ((EditText) dialog().findViewById(fieldId)).setText(text);
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    @Test
    public void j30SettingsAreKeptAndApplied() {
        start();
        // Ads start on, so the banner exists until the setting turns it off.
        assertNotNull(activity.adView);
        // a change that is cancelled is neither kept nor applied
        menu(R.id.menu_settings);
        SettingsActivity screen = open(SettingsActivity.class, 1);
        screen.findViewById(R.id.keepOnCheckBox).performClick();
        // Cancel gives RESULT_CANCELED and leaves the activity's settings as they were.
        press(screen, android.R.string.cancel);
        assertEquals(Activity.RESULT_CANCELED, giveBack(screen, 1));
        assertFalse(activity.settings.keepScreenOn);

        menu(R.id.menu_settings);
        screen = open(SettingsActivity.class, 1);
        ((SeekBar) screen.findViewById(R.id.seekBarFontSize)).setProgress(19);          // font size 20
        screen.findViewById(R.id.boldCheckBox).performClick();
        // Graphics style position 3 is stored as 3 and shown as boardStyle 3.
        select(screen, R.id.graphicsSpinner, 3);                                        // grey board
        select(screen, R.id.originSpinner, 2);
        select(screen, R.id.orientationSpinner, 1);                                     // landscape
        screen.findViewById(R.id.fullScreenCheckBox).performClick();
        screen.findViewById(R.id.debugTabCheckBox).performClick();
        screen.findViewById(R.id.keepOnCheckBox).performClick();
        screen.findViewById(R.id.hideResignButtonCheckBox).performClick();
        screen.findViewById(R.id.clockBeepsCheckBox).performClick();
        screen.findViewById(R.id.adsCheckBox).performClick();
        press(screen, android.R.string.ok);
        assertEquals(Activity.RESULT_OK, giveBack(screen, 1));

        SharedPreferences kept = activity.getPreferences(0);
        assertEquals(20f, kept.getFloat("fontSize", 0), 0);
        assertEquals(1, kept.getInt("fontType", 0));
        assertEquals(3, kept.getInt("graphicsStyle", 0));
        assertTrue(kept.getBoolean("keepScreenOn", false));
        assertFalse(kept.getBoolean("clockBeeps", true));
        assertFalse(kept.getBoolean("showAds", true));
        // A setting the test never touched must keep its stored value, 1000.
        assertEquals(1000, kept.getInt("replayPause", 0));                              // untouched, unchanged

        // The applied values show on the live views, not only in the preferences: text size, bold
        // style, board style, orientation, window flags, the debug tab last in the info bar, the
        // resign button, clock sound and banner.
        assertEquals(20f, activity.statusText.getTextSize(), 0.01);
        assertEquals(Typeface.BOLD, activity.statusText.getTypeface().getStyle());
        assertEquals(3, activity.boardView.boardStyle);
        assertEquals(2, activity.boardView.orientation);
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertEquals(activity.debugView, activity.infoBar.items.get(activity.infoBar.items.size() - 1).view);
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.GONE, activity.resignButton.getVisibility());
        assertFalse(activity.boardView.soundPlayer.enabled);
        assertNull(activity.adView);
        // changeFlags is back at 0 once the changes are applied.
        assertEquals(0, activity.settings.changeFlags);
    }

    @Test
    public void j31DefaultSgfFolderIsPicked() {
        start();
        File storage = Environment.getExternalStorageDirectory();
        File games = new File(storage, "games");
        // games must be new and empty so that the checks below count exactly what the picker
        // makes.
        assertTrue(games.mkdirs());
        menu(R.id.menu_settings);
        SettingsActivity screen = open(SettingsActivity.class, 1);
        EditText field = screen.findViewById(R.id.sgfDir);
        // the picker closed without a choice on an empty field: the field gets the storage folder
        field.setText("");
        press(screen, R.string.Pick);
        // Cancelling the picker leaves no choice, so the empty field falls back to the storage
        // folder.
        dialog().cancel();
        idle();
        assertEquals(storage.getPath(), field.getText().toString());

        // a new folder needs a name: an empty one makes nothing
        press(screen, R.string.Pick);
        tapEntry("games", false);
        // The neutral button asks for the name of a new folder inside the folder shown.
        answer(DialogInterface.BUTTON_NEUTRAL);
        type(0, "");
        // An empty name makes nothing, and the field keeps the storage path.
        assertEquals(0, games.list().length);
        assertEquals(storage.getPath(), field.getText().toString());
        press(screen, R.string.Pick);
        tapEntry("games", false);
        answer(DialogInterface.BUTTON_NEUTRAL);
        type(0, "go");
        File go = new File(games, "go");
        assertTrue(go.isDirectory());
        // A newly made folder is taken as the choice.
        assertEquals(go.getPath(), field.getText().toString());

        press(screen, R.string.Pick);
        // The picker reopens at the folder now in the field, which is shown in the folderName view
        // beside the list.
        assertEquals(go.getPath(), ((android.widget.TextView) ((View) picker().getParent()).findViewById(R.id.folderName)).getText().toString());
        tapEntry("..", false);
        // .. goes up to games, and OK picks the folder shown.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(games.getPath(), field.getText().toString());
        press(screen, android.R.string.ok);
        giveBack(screen, 1);
        // Only the settings screen's OK applies the path and stores it.
        assertEquals(games.getPath(), activity.settings.sgfDir);
        assertEquals(games.getPath(), activity.getPreferences(0).getString("sgfDir", null));
    }

    @Test
    public void j32NewGameStartsAsChosen() throws Exception {
        start();
        // an engine entry as an install leaves one; its program is missing, so the game starts without it
        activity.settings.engines.add(new EngineEntry("Engine", "1", "/nonexistent/engine", "/nonexistent", "", "", 1, 10, 5, 0));
        menu(R.id.new_game);
        NewGameActivity screen = open(NewGameActivity.class, 5);
        select(screen, R.id.wpSpinner, 1);                         // White: the engine, at level 3
        ((SeekBar) dialog().findViewById(R.id.levelSeekBar)).setProgress(2);
        // Seek bar progress 2 becomes level 3, as checked below.
        answer(DialogInterface.BUTTON_POSITIVE);
        select(screen, R.id.bpSpinner, 0);                         // Black: the user, by name
        type(0, "Ann");
        select(screen, R.id.szSpinner, 3);                         // a size out of range is refused
        // 60x60 is refused in the size dialog, so the draft keeps width 9.
        type(0, "60x60");
        assertEquals(9, screen.draftSettings.boardWidth);
        select(screen, R.id.szSpinner, 1);                         // 13x13
        select(screen, R.id.haSpinner, 2);
        select(screen, R.id.ruSpinner, Ruleset.JAPANESE.ordinal());
        // Komi is rounded to the nearest half point: 3.3 times 2 is 6.6, which rounds to 7, and
        // halved that is 3.5.
        type(R.id.editKomiField, "3.3");                           // rounded to the half point
        select(screen, R.id.tsSpinner, TimeControl.CANADIAN.ordinal());
        ((EditText) dialog().findViewById(R.id.mainTimeEditField)).setText("10:00");
        ((EditText) dialog().findViewById(R.id.reserveTimeEditField)).setText("5:00");
        // Main time 10:00 is 600 seconds and the reserve 5:00 is 300 seconds for 25 moves, shown
        // as 600+300/25.
        type(R.id.reserveUnitEditField, "25");
        assertEquals("600+300/25", ((android.widget.TextView) screen.findViewById(R.id.timeTextView)).getText().toString());
        press(screen, android.R.string.ok);
        assertEquals(Activity.RESULT_OK, giveBack(screen, 5));

        assertEquals(Stone.WHITE.ordinal(), activity.settings.computerPlayer);
        assertEquals(3, activity.settings.engines.get(0).level);
        assertEquals("Ann", activity.getPreferences(0).getString("blackName", null));
        // currentGame is replaced by the new game only after the result is handled, so this polls
        // up to 100 times, 20 ms apart, until the width is 13.
        for (int i = 0; i < 100 && activity.currentGame.width != 13; i++) { Thread.sleep(20); idle(); }
        Game game = activity.currentGame;
        assertEquals(13, game.width);
        assertEquals(2, game.handicap);
        assertEquals(3.5f, game.komi, 0);
        assertEquals(Ruleset.JAPANESE, game.rules);
        assertEquals(TimeControl.CANADIAN, game.tc);
        // The Canadian settings are written on the root as OT 25/300 and TM 600.
        assertEquals("25/300 Canadian", game.current.node.properties.getCleanText(PropertyType.OT));
        assertEquals(600f, game.current.node.properties.getReal(PropertyType.TM), 0);
    }

    @Test
    public void j33GameInfoIsSavedIntoTheGame() {
        start();
        menu(R.id.menu_info);
        InfoActivity screen = open(InfoActivity.class, 4);
        ((EditText) screen.findViewById(R.id.infoEditPB)).setText("Ann");
        ((EditText) screen.findViewById(R.id.infoEditPW)).setText("Bob");
        ((EditText) screen.findViewById(R.id.infoEditRE)).setText("B+R");
        ((EditText) screen.findViewById(R.id.infoEditKM)).setText("6.5");
        ((EditText) screen.findViewById(R.id.infoEditRU)).setText("Japanese");
        press(screen, android.R.string.ok);
        assertEquals(Activity.RESULT_OK, giveBack(screen, 4));
        Game game = activity.currentGame;
        // The title puts White before Black, giving Bob vs Ann.
        assertEquals("Bob vs Ann", game.title);
        assertEquals(6.5f, game.komi, 0);
        assertEquals(Ruleset.JAPANESE, game.rules);
        String sgf = game.tree.toSgfText();
        assertTrue(sgf, sgf.contains("PB[Ann]") && sgf.contains("PW[Bob]") && sgf.contains("RE[B+R]") && sgf.contains("KM[6.5]"));

        // komi that is no number is kept in the record but not taken as komi
        menu(R.id.menu_info);
        screen = open(InfoActivity.class, 4);
        ((EditText) screen.findViewById(R.id.infoEditKM)).setText("six");
        press(screen, android.R.string.ok);
        giveBack(screen, 4);
        // The record keeps KM[six], while komi stays at 6.5.
        assertEquals(6.5f, activity.currentGame.komi, 0);
    }

    @Test
    public void j34DownloadIsQueuedUnderAUniqueName() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        // Because game.sgf already exists, the download gets a new name, game-1.sgf.
        assertTrue(new File(downloads, "game.sgf").createNewFile());
        String url = "http://127.0.0.1:9/files/game.sgf";
        DownloadActivity screen = Robolectric.buildActivity(DownloadActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup().get();
        // The screen finishes during setup, after queueing one request.
        assertTrue(screen.isFinishing());
        ShadowDownloadManager manager = shadowOf((DownloadManager) screen.getSystemService(Activity.DOWNLOAD_SERVICE));
        assertEquals(1, manager.getRequestCount());
        File target = new File(downloads, "game-1.sgf");
        // The toast shows the URL, then >>, then the target file.
        assertEquals(url + " >> " + target, ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse(url), shadowOf(manager.getRequest(0)).getUri());
        assertEquals(target.getName(), shadowOf(manager.getRequest(0)).getDestination().getLastPathSegment());

        // a link that is not http(s) is not downloaded
        Robolectric.buildActivity(DownloadActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://127.0.0.1/game.sgf"))).setup();
        // The ftp link adds no request and shows Unknown intent.
        assertEquals(1, manager.getRequestCount());
        assertEquals("Unknown intent", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j35FilePickerBrowsesAndManagesFiles() throws Exception {
        File games = new File(Environment.getExternalStorageDirectory(), "games");
        assertTrue(games.mkdirs());
        writeFile(games, "a.sgf", "(;GM[1]FF[4]SZ[9]PB[Ann]PW[Bob];B[cc])");
        assertTrue(new File(games, "old.sgf").createNewFile());
        assertTrue(new File(games, "notes.txt").createNewFile());
        start();
        // The picker starts from the storage root, where games is the entry tapped.
        activity.settings.sgfDir = Environment.getExternalStorageDirectory().getPath();
        menu(R.id.load_game);
        tapEntry("games", false);
        // The listing holds the parent entry and .sgf files only, so notes.txt is left out.
        assertEquals(List.of("..", "a.sgf", "old.sgf"), listed());
        assertFalse(tapEntry("..", true));                        // the parent has no info dialog

        tapEntry("a.sgf", true);                                   // info: rename and make executable
        ((EditText) dialog().findViewById(R.id.name)).setText("b.sgf");
        ((CheckBox) dialog().findViewById(R.id.xCheckBox)).setChecked(true);
        answer(DialogInterface.BUTTON_POSITIVE);
        File b = new File(games, "b.sgf");
        // The new name and the executable flag are both applied on OK.
        assertTrue(b.exists() && b.canExecute());
        assertFalse(new File(games, "a.sgf").exists());

        tapEntry("old.sgf", true);                                 // info: delete, after confirming
        // Neutral only asks for confirmation, so the file is still there; the positive button on
        // the confirmation deletes it.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(new File(games, "old.sgf").exists());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new File(games, "old.sgf").exists());

        // the listing was refreshed in place; picking the file loads it
        assertEquals(List.of("..", "b.sgf"), listed());
        tapEntry("b.sgf", false);
        // Tapping a file itself, not its info, loads it as the current game.
        assertEquals(b, activity.currentGame.tree.file);
    }
}
