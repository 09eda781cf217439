/*
 * Runs the main screen's user jobs on a launched MainActivity under Robolectric. The jobs are
 * opening games from files, shared streams, text and content URIs; playing and refused moves;
 * navigation, dragging and the lock; passing into scoring; resigning; saving with an overwrite
 * prompt; and loading through the picker, the system chooser and a zip. The helpers read the
 * status text, the current node's properties and the whole tree as SGF, so each job compares state
 * before and after a user action. Every launch goes through the overridden launch, which calls
 * laterRun(true) before the base launch, so a launched screen opens with the tips dialog.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.board.ClickMode;
import app.board.Game;

/** The main screen's jobs J1-J8, each run as a user runs it from the launched MainActivity. */
public class MainScreenTest extends AppTest {

    /** Every start here is a later run with the tips. */
    @Override
    protected MainActivity launch(Intent intent) {
        // Called before the base launch so the state it sets is already in place when the activity
        // starts.
        laterRun(true);
        return super.launch(intent);
    }

    MainActivity launch(File sgf) throws Exception {
        return launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sgf)));
    }

    String status() {
        return activity.statusText.getText().toString();
    }

    String node() {
        // Gives the current node's properties as text, such as "B[dd]", which the navigation
        // checks compare against.
        return activity.currentGame.current.node.properties.toString();
    }

    String sgf() {
        return activity.currentGame.tree.toSgfText();
    }

    void drag(android.view.View view, float dy) {
        // Drags from the view's centre straight up by dy pixels; a negative dy drags down.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        drag(view, x, y, x, y - dy);
    }

    @Test
    public void j1StartOpensViewedGameWithTipsAndTabs() throws Exception {
        File sgf = writeFile(dir(), "view.sgf", "(;FF[4]GM[1]SZ[9];B[cc];W[gg])");
        launch(sgf);
        assertEquals(sgf, activity.currentGame.tree.file);
        assertTrue(sgf().contains(";B[cc];W[gg]"));
        // the tips dialog: Next shows the following tip, Previous the one before, the box turns tips off
        AlertDialog tips = dialog();
        assertTrue(tips.isShowing());
        String first = ((TextView) tips.findViewById(R.id.tiptext)).getText().toString();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotEquals(first, ((TextView) dialog().findViewById(R.id.tiptext)).getText().toString());
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(first, ((TextView) dialog().findViewById(R.id.tiptext)).getText().toString());
        // The default of true in getBoolean means this passes only if the box actually wrote
        // false.
        click(dialog().findViewById(R.id.showTipsCheckBox));
        assertFalse(activity.settings.prefs.getBoolean("showTips", true));
        // the info bar's tabs: comments (status) and tools
        tapTab(1);
        assertSame(activity.toolsView, activity.scrollView.getChildAt(0));
        tapTab(0);
        assertSame(activity.statusText, activity.scrollView.getChildAt(0));
        // a game shared to the app (SEND) opens, as a file stream or as SGF text
        launch(new Intent(Intent.ACTION_SEND).setType("application/x-go-sgf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(sgf)));
        assertTrue(sgf().contains(";B[cc];W[gg]"));
        launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "(;SZ[13];B[dd])"));
        // The text extra is parsed directly, so SZ[13] alone sets the board width.
        assertEquals(13, activity.currentGame.width);
        // a file that cannot be read is refused with a message and the app stops
        launch(new File(dir(), "missing.sgf"));
        AlertDialog failed = null;
        // The failure dialog is picked out by its title among every dialog shown so far, since the
        // tips dialogs were shown too.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs())
            if (activity.getString(R.string.FailedToLoad).equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle())))
                failed = (AlertDialog) shown;
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j2PlayCapturesAndRefusesIllegalMoves() throws Exception {
        launch((Intent) null);
        tap(0, 1);           // B a2, with the click sound
        assertTrue(shadowOf(activity.boardView.soundPlayer.soundPool).wasResourcePlayed(R.raw.tic1));
        tap(0, 0);           // W a1
        // The default board is 9x9: SGF letters count rows from the top, so a2 is written ah and
        // a1 ai.
        assertTrue(sgf(), sgf().contains(";B[ah]") && sgf().contains(";W[ai]"));
        tap(1, 0);           // B b1 takes the white stone
        // After Black's b1 the white stone at a1 has no liberty left, so that point reads 2 and
        // White's capture count is 1.
        assertEquals(2, activity.currentGame.colorAt(0, 0));
        assertEquals(1, activity.currentGame.current.captured[Game.WHITE_INDEX]);
        // a point already taken, and then suicide, are refused: the tree stays as it was
        String before = sgf();
        // b1 now holds Black's stone; a1 is empty but closed in by a2 and b1, so White there would
        // be suicide.
        tap(1, 0);
        assertTrue(status().contains(activity.getString(R.string.IllegalMoveOccupied)));
        tap(0, 0);
        assertTrue(status().contains(activity.getString(R.string.IllegalMoveSuicide)));
        assertEquals(before, sgf());
        // Refused moves leave the turn unchanged, so White is still to play.
        assertEquals(Game.WHITE_INDEX, activity.currentGame.current.toPlay);
    }

    @Test
    public void j3NavigateButtonsRepeatAndLock() throws Exception {
        launch(writeFile(dir(), "vars.sgf", "(;SZ[9];B[cc](;W[gg];B[dd];W[ee];B[ef])(;W[ff]))"));
        Game game = activity.currentGame;
        // dragging away along the forward button steps once per touch slop of distance
        drag(activity.fwdButton, 3.5f * activity.touchSlop);
        assertEquals("B[dd]", node());
        click(activity.bckButton);
        assertEquals("W[gg]", node());
        // Down moves to the next variation at the same depth (W[gg] to W[ff]), and up moves back.
        click(activity.downButton);
        assertEquals("W[ff]", node());
        click(activity.upButton);
        assertEquals("W[gg]", node());
        click(activity.bckButton);
        assertEquals("B[cc]", node());
        // dragging the info bar down makes the panel below it smaller
        int panel = activity.scrollView.getLayoutParams().height;
        drag(activity.infoBar, -100);
        // A drag of -100 moves the info bar down 100 pixels, and the panel shrinks by exactly
        // that.
        assertEquals(panel - 100, activity.scrollView.getLayoutParams().height);
        // holding the forward button repeats it to the end of the line
        activity.fwdButton.performLongClick();
        // The repeats run as posted callbacks, so the main looper is advanced until they reach the
        // last node of the line.
        ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("B[ef]", node());
        // the loaded game is locked: a new move asks to unlock, and No keeps the tree
        String before = sgf();
        tap(8, 8);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(before, sgf());
        // tapping the padlock unlocks it, and the move is played
        click(activity.lockSymbolView);
        assertTrue(game.isNewGame);
        tap(8, 8);
        assertNotEquals(before, sgf());
    }

    @Test
    public void j4TwoPassesGoToScoring() throws Exception {
        launch(writeFile(dir(), "pass.sgf", "(;SZ[9];B[ee])"));
        click(activity.fwdButton);
        // the loaded game is locked: passing asks to unlock first, and No keeps the tree
        click(activity.passButton);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("B[ee]", node());
        click(activity.lockSymbolView);
        click(activity.passButton);
        // One pass leaves normal play; only the second pass in a row switches to scoring and
        // relabels the pass and resign buttons as Done and New.
        assertEquals(ClickMode.NORMAL, activity.boardView.getViewMode());
        assertTrue(node().startsWith("W[]"));
        click(activity.passButton);
        assertTrue(node().startsWith("B[]"));
        assertEquals(ClickMode.SCORE, activity.boardView.getViewMode());
        assertEquals(activity.getString(R.string.Done), activity.passButton.getText().toString());
        assertEquals(activity.getString(R.string.New), activity.resignButton.getText().toString());
    }

    @Test
    public void j5ResignThenNew() throws Exception {
        launch((Intent) null);
        tap(4, 4);
        assertEquals(activity.getString(R.string.Resign), activity.resignButton.getText().toString());
        // No keeps the game going
        menu(R.id.resign_game);
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.currentGame.isOver());
        // Yes resigns for the side to play (White): Black wins
        click(activity.resignButton);
        // After Black's e5 it is White to play, so Yes (the neutral button here) records White
        // resigning as B+Resign.
        answer(DialogInterface.BUTTON_NEUTRAL);
        assertTrue(activity.currentGame.isOver());
        assertTrue(sgf().contains("RE[B+Resign]"));
        assertEquals(activity.getString(R.string.New), activity.resignButton.getText().toString());
        click(activity.resignButton);
        // New starts the new-game screen for a result instead of resetting the board in place.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(NewGameActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void j6ScoreWithDeadStones() throws Exception {
        // Black walls off columns a-d, White g-i, e and f are neutral; a white stone lies dead at b8
        StringBuilder moves = new StringBuilder();
        for (int r = 0; r < 9; r++)
            moves.append(";B[d").append((char) ('a' + r)).append("];W[g").append((char) ('a' + r)).append("]");
        launch(writeFile(dir(), "score.sgf", "(;SZ[9]KM[0.5]" + moves + ";B[];W[bb];B[];W[])"));
        // The long press plays the whole loaded line to its end, which takes many repeats, so the
        // looper gets a longer idle here.
        activity.fwdButton.performLongClick();
        ShadowLooper.idleMainLooper(60, java.util.concurrent.TimeUnit.SECONDS);
        click(activity.lockSymbolView);
        menu(R.id.score_position);
        assertEquals(ClickMode.SCORE, activity.boardView.getViewMode());
        // b8 is column 1, row 7, zero-based from the bottom-left.
        tap(1, 7);           // the white stone at b8 is dead; a second tap brings it back
        assertTrue(activity.currentGame.isDeadStone(1, 7));
        tap(1, 7);
        assertFalse(activity.currentGame.isDeadStone(1, 7));
        tap(1, 7);
        assertTrue(activity.currentGame.isDeadStone(1, 7));
        // a tap on a neutral point changes nothing
        tap(4, 4);
        assertTrue(activity.currentGame.isDeadStone(1, 7));
        click(activity.passButton);  // Done
        assertEquals(ClickMode.NORMAL, activity.boardView.getViewMode());
        String sgf = sgf();
        // The expected score works out under area counting: Black has 9 stones plus 27 points in a
        // to c, b8 included, for 36. White has 9 plus 18 for 27. The difference of 9 less 0.5 komi
        // is 8.5.
        assertTrue(sgf, sgf.contains("RE[B+8.5]"));
        // Done writes the result to the tree and the territory to the current node as TB and TW.
        assertTrue(sgf, sgf.contains("[bb]") && node().contains("TB[") && node().contains("TW["));
        assertTrue(status(), status().contains("B+8.5"));
    }

    @Test
    public void j7SaveWithFolderPickerAndOverwrite() throws Exception {
        launch((Intent) null);
        tap(4, 4);
        File folder = dir();
        menu(R.id.save_game);
        AlertDialog save = dialog();
        ((EditText) save.findViewById(R.id.fileName)).setText("game.sgf");
        // the folder button opens the folder picker (request 6): open the folder, OK fills the field
        ((EditText) save.findViewById(R.id.sgfDir)).setText(folder.getParent());
        click(save.findViewById(R.id.pickButton));
        tapEntry(folder.getName(), false);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(folder.getPath(), ((EditText) save.findViewById(R.id.sgfDir)).getText().toString());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        File file = new File(folder, "game.sgf");
        // Black's tap at (4, 4) is e5, written ee in SGF.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(";B[ee]"));
        // saving again over it asks first; No keeps the file as it was
        tap(3, 3);
        menu(R.id.save_game);
        ((EditText) dialog().findViewById(R.id.sgfDir)).setText(folder.getPath());
        ((EditText) dialog().findViewById(R.id.fileName)).setText("game.sgf");
        answer(DialogInterface.BUTTON_POSITIVE);
        // The first answer confirms the save dialog and the second answers the overwrite prompt;
        // No leaves the file without ;W[df].
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(";W[df]"));
        menu(R.id.save_game);
        ((EditText) dialog().findViewById(R.id.sgfDir)).setText(folder.getPath());
        ((EditText) dialog().findViewById(R.id.fileName)).setText("game.sgf");
        answer(DialogInterface.BUTTON_POSITIVE);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").contains(";W[df]"));
    }

    @Test
    public void j8LoadFromPickerZipAndIntent() throws Exception {
        // a downloaded file handed over as content (VIEW) is copied in and opens
        Context context = RuntimeEnvironment.getApplication();
        Uri shared = Uri.parse("content://nl.example.downloads/item/7/shared.sgf");
        // The shadow resolver serves these bytes for the content URI, and the copied file takes
        // its name from the URI's last segment.
        shadowOf(context.getContentResolver()).registerInputStream(shared,
            new java.io.ByteArrayInputStream("(;SZ[11];B[ee])".getBytes("UTF-8")));
        launch(new Intent(Intent.ACTION_VIEW, shared));
        assertEquals(11, activity.currentGame.width);
        assertEquals("shared.sgf", activity.currentGame.tree.file.getName());
        // an http(s) link is the download screen's, which queues it and leaves a file to open
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/games/one.sgf"))
            .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(context.getPackageName());
        assertEquals(DownloadActivity.class.getName(),
            context.getPackageManager().resolveActivity(link, 0).activityInfo.name);
        File folder = dir();
        writeFile(folder, "one.sgf", "(;SZ[9];B[cc])");
        writeFile(folder, "notes.txt", "not a game");
        // Pointing sgfDir at the folder makes the load picker list it; the text file must not
        // appear.
        activity.settings.sgfDir = folder.getPath();
        menu(R.id.load_game);
        assertFalse(listed().contains("notes.txt"));
        tapEntry("one.sgf", false);
        assertEquals(new File(folder, "one.sgf"), activity.currentGame.tree.file);
        // cancelling the picker falls back to the system chooser (request 2), which hands back a zip
        menu(R.id.load_game);
        dialog().cancel();
        idle();
        // Cancelling the in-app picker starts the system chooser, and its request code 2 is the
        // one used to deliver the results below.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        File zip = new File(folder, "games.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("a.sgf"));
            out.write("(;SZ[13];B[dd])".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("b.sgf"));
            out.write("(;SZ[19];B[pp])".getBytes("UTF-8"));
        }
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        idle();
        // The zip holds a.sgf (13x13) and b.sgf (19x19), and a width of 13 shows the first entry
        // was the one opened.
        assertEquals(13, activity.currentGame.width);
        // a file that is no game is refused with a message, and the game stays
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(folder, "notes.txt"))));
        idle();
        assertEquals(activity.getString(R.string.FailedToLoad), shadowOf(dialog()).getTitle().toString());
        // The width still being 13 shows the refused file left the loaded game in place.
        assertEquals(13, activity.currentGame.width);
    }
}
