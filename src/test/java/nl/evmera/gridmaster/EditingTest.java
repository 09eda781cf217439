/*
 * Drives the launched MainActivity as a user would, through menus, board taps, tool spinners and
 * dialog answers from AppTest. It then checks the current game's SGF properties, the activity's
 * state or the intents it starts. Screens started for a result are answered by hand, with
 * Robolectric's shadows or giveBack, and idle runs what those answers post to the main thread.
 * Points are given as column and row, with the row counted from the bottom. On the 9x9 board the
 * SGF letters are therefore the column, then 8 minus the row.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import app.board.SgfDocument;
import app.board.SgfDocument.PropertyType;

/** J9-J16 through the launched MainActivity: help, recovery, share, image export, clock, edit tools, tree edits, annotations. */
public class EditingTest extends AppTest {

    /**
     * Read afresh on every call, because each move or tree edit changes which node is current.
     */
    private SgfDocument.PropertyList node() {
        return activity.currentGame.current.node.properties;
    }

    @Test
    public void loadHelp() {
        start();
        menu(R.id.load_help);
        // Loading help replaces the game with one named Help and leaves a single entry in
        // gameHistory.
        assertEquals("Help", node().getCleanText(PropertyType.GN));
        assertEquals(1, activity.gameHistory.size());
    }

    @Test
    public void recoverLastGame() {
        start();
        // nothing to recover yet: the game stays
        app.board.Game first = activity.currentGame;
        menu(R.id.recover_last);
        assertSame(first, activity.currentGame);

        tap(2, 2);
        tap(6, 6);
        // a new game closes the last one's autosave
        menu(R.id.new_game);
        // The new-game screen is started for a result. The test hands RESULT_OK with no data
        // straight back, and idle runs what that posts.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        idle();
        // No parent: the new game sits at its root, with the earlier moves gone.
        assertNull(activity.currentGame.current.parent);

        menu(R.id.recover_last);
        // Recovery brings back the autosaved two-move game at its last move, by both the
        // position's depth and the node's depth in the tree.
        assertEquals(2, activity.currentGame.current.depth);
        assertEquals(2, activity.currentGame.current.node.getDepth());
    }

    @Test
    public void shareGame() {
        start();
        tap(3, 3);
        menu(R.id.share_game);
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // The chooser is started with request code 9 and wraps an SGF send intent whose stream is
        // a content URI from the app's file provider.
        assertEquals(9, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/x-go-sgf", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", uri.getScheme());
        assertEquals("nl.evmera.gridmaster.fileprovider", uri.getAuthority());

        // the chooser comes back at once, cancelled: the game goes out as plain text
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        idle();
        Intent text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        // The text carries the record, so it holds at least one black move; the assertion message
        // shows the text if it does not.
        assertTrue(text.getStringExtra(Intent.EXTRA_TEXT), text.getStringExtra(Intent.EXTRA_TEXT).contains("B["));

        // a chooser cancelled after a while was the user's choice: nothing more is sent
        menu(R.id.share_game);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Clearing the queue first makes the later null check mean that this cancel started
        // nothing.
        shadowOf(activity).clearNextStartedActivities();
        // Three seconds between opening and cancelling make the cancel count as the user's own
        // choice.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        // the game file can't be written (a folder has its name): the game goes out as plain text at once
        File taken = new File(activity.getExternalCacheDir(), activity.defaultFileName() + ".sgf");
        // Deleting the file left by the earlier share lets mkdir put a directory at its path.
        taken.delete();
        taken.mkdir();
        menu(R.id.share_game);
        text = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
    }

    private static String head(File file) throws java.io.IOException {
        // Reads the first four bytes. ISO-8859-1 turns each byte into the char of the same value,
        // so the head compares directly with the escaped prefixes below.
        byte[] bytes = new byte[4];
        try (java.io.FileInputStream in = new java.io.FileInputStream(file)) {
            in.read(bytes);
        }
        return new String(bytes, java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    private File export(String name) {
        // Opens the export dialog, types the path into its field and confirms. The file is
        // returned whether or not anything was written.
        menu(R.id.export_board);
        File file = new File(activity.getFilesDir(), name);
        type(file.getPath());
        answer(DialogInterface.BUTTON_POSITIVE);
        return file;
    }

    @Test
    public void exportBoard() throws Exception {
        start();
        tap(4, 4);
        // (the host's image encoder has no webp: that file gets written, in another format)
        String[][] kinds = {{"board.png", "\u0089PNG"}, {"board.jpg", "\u00ff\u00d8"}, {"board.webp", ""}};
        for (String[] kind : kinds) {
            File file = export(kind[0]);
            assertTrue(kind[0], head(file).startsWith(kind[1]));
            android.graphics.Bitmap image = BitmapFactory.decodeFile(file.getPath());
            // The image is as wide as the board view, but never under 512 pixels.
            assertEquals(Math.max(512, activity.boardView.getWidth()), image.getWidth());
        }
        // an extension that is no image type writes nothing
        assertFalse(export("board.txt").exists());
    }

    @Test
    public void clock() {
        start();
        // a game without time control has no clock to start
        menu(R.id.load_help);
        // The help game has no time control, so start_clock does not set the clock ticking.
        menu(R.id.start_clock);
        assertFalse(activity.currentGame.current.isTicking());

        // the new-game screen: absolute time, 20 seconds each
        menu(R.id.new_game);
        NewGameActivity screen = open(NewGameActivity.class, 5);
        ((android.widget.Spinner) screen.findViewById(R.id.tsSpinner)).setSelection(app.board.TimeControl.ABSOLUTE.ordinal());
        // idle lets the spinner's listener open the main-time dialog; 0:20 means 20 seconds, as
        // the TM check shows.
        idle();
        ((EditText) dialog().findViewById(R.id.mainTimeEditField)).setText("0:20");
        answer(DialogInterface.BUTTON_POSITIVE);
        press(screen, android.R.string.ok);
        // Returns the new-game screen's result to MainActivity under request code 5.
        giveBack(screen, 5);
        app.board.Game game = activity.currentGame;
        assertEquals(20f, node().getReal(PropertyType.TM), 0f);

        menu(R.id.start_clock);
        assertTrue(game.current.isTicking());
        ShadowSystemClock.advanceBy(Duration.ofMillis(9600));
        // Drawing the info bar brings timeLeft up to date here: 20 - 9.6 = 10.4 seconds.
        draw(activity.infoBar);
        assertEquals(10.4f, game.current.timeLeft[0], 0.01f);
        // ten seconds left: the clock beeps
        assertTrue(shadowOf(activity.boardView.soundPlayer.soundPool).wasResourcePlayed(R.raw.beep));

        // a stopped clock keeps its time
        menu(R.id.stop_clock);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        draw(activity.infoBar);
        assertEquals(10.4f, game.current.timeLeft[0], 0.01f);

        // run out of time: Black loses
        menu(R.id.start_clock);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        draw(activity.infoBar);
        // 11 seconds exceed the 10.4 left, so Black, who is on move, loses.
        assertTrue(game.timeoutFired);
        assertEquals("W+Time", game.tree.collection.children.get(0).properties.getCleanText(PropertyType.RE));
    }

    /** Drags on the board from one intersection to another, as to shift a stone. */
    private void drag(int col, int row, int toCol, int toRow) {
        // Turns intersections into view coordinates with point and drags the board view between
        // them.
        float[] from = point(col, row), to = point(toCol, toRow);
        drag(activity.boardView, from[0], from[1], to[0], to[1]);
    }

    private void click(int id) {
        click(activity.toolsView.findViewById(id));
    }

    private void pickTool(int spinnerId, int position) {
        ((android.widget.Spinner) activity.toolsView.findViewById(spinnerId)).setSelection(position);
        // idle lets the spinner's selection listener run before the test looks at the outcome.
        idle();
    }

    @Test
    public void editTools() {
        start();
        tap(2, 2);
        // setup stones: black, then white
        click(R.id.toolsRadioButtonSetup);
        tap(3, 6);
        // (3, 6) becomes SGF column d and row 8 - 6 = 2, which is c, hence dc.
        assertEquals(java.util.Arrays.asList("dc"), node().getValues(PropertyType.AB));
        pickTool(R.id.setupSpinner, 1);
        tap(5, 4);
        // Setup position 1 places white stones; colorAt gives 1 for white.
        assertEquals(1, activity.currentGame.colorAt(5, 4));

        // marks: a circle, and a second tap takes it off
        click(R.id.toolsRadioButtonMark);
        tap(6, 6);
        assertTrue(node().hasProperty(PropertyType.CR));
        tap(6, 6);
        assertFalse(node().hasProperty(PropertyType.CR));
        // an arrow takes two taps
        pickTool(R.id.markSpinner, 7);
        tap(0, 8);
        tap(2, 6);
        // Arrow position 7: the first tap is the tail and the second the head, so (0, 8) and (2,
        // 6) give aa:cc.
        assertEquals(java.util.Arrays.asList("aa:cc"), node().getValues(PropertyType.AR));

        // labels count up
        ((android.widget.CheckBox) activity.toolsView.findViewById(R.id.incLblChkBox)).setChecked(true);
        ((EditText) activity.toolsView.findViewById(R.id.labelField)).setText("A");
        click(R.id.toolsRadioButtonLabel);
        tap(0, 0);
        tap(1, 0);
        assertEquals(java.util.Arrays.asList("ai:A", "bi:B"), node().getValues(PropertyType.LB));
        // With counting on, each label takes the field's text and the field moves on one letter:
        // A, then B, leaving C.
        assertEquals("C", ((EditText) activity.toolsView.findViewById(R.id.labelField)).getText().toString());

        // play again
        click(R.id.toolsRadioButtonPlay);
        tap(7, 7);
        assertNotNull(activity.currentGame.current.move);
        // Back in play mode the tap makes a move, and it is White's.
        assertEquals(1, activity.currentGame.current.move.getColor());

        // shift the last stone (the setting that shows a dragged stone ahead of the finger off);
        // onto a taken point it stays
        activity.settings.dragOffset = 0;
        click(R.id.toolsRadioButtonSetup);
        pickTool(R.id.setupSpinner, 3);
        // Setup position 3 shifts stones. (3, 6) holds the black setup stone, so White's stone
        // stays at (7, 7).
        drag(7, 7, 3, 6);
        assertEquals(1, activity.currentGame.colorAt(7, 7));
        drag(7, 7, 8, 8);
        assertEquals(2, activity.currentGame.colorAt(7, 7));
        assertEquals(1, activity.currentGame.colorAt(8, 8));
        // The move itself is shifted: its W value now names (8, 8), column i and row 8 - 8 = 0,
        // which is a.
        assertEquals(java.util.Arrays.asList("ia"), node().getValues(PropertyType.W));
    }

    private SgfDocument.GameNode current() {
        return activity.currentGame.current.node;
    }

    @Test
    public void editTree() {
        start();
        // nothing selected: paste offers nothing
        pickTool(R.id.editTreeSpinner, 7);
        assertNull(dialog());

        tap(2, 2);
        tap(6, 6);
        click(activity.bckButton);
        tap(6, 2);
        // Black's (2, 2) now has two answers, (6, 6) first and (6, 2) second; gg is the latter,
        // column g and row 8 - 2 = 6, which is g.
        SgfDocument.GameNode gg = current(), black = gg.parent;
        assertEquals(1, black.children.indexOf(gg));

        pickTool(R.id.editTreeSpinner, 1);  // promote
        assertEquals(0, black.children.indexOf(gg));
        pickTool(R.id.editTreeSpinner, 3);  // left: already first, stays
        assertEquals(0, black.children.indexOf(gg));
        pickTool(R.id.editTreeSpinner, 4);  // right
        assertEquals(1, black.children.indexOf(gg));
        pickTool(R.id.editTreeSpinner, 2);  // to front
        assertEquals(0, black.children.indexOf(gg));

        // select, then delete it; paste brings it back, as the dialog's default (attach the subtree)
        pickTool(R.id.editTreeSpinner, 5);
        // Position 5 selected the node, and 6 deletes it, which takes the position back to its
        // parent.
        pickTool(R.id.editTreeSpinner, 6);
        assertSame(black, current());
        assertEquals(1, black.children.size());
        pickTool(R.id.editTreeSpinner, 7);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The pasted copy is attached as the last child and still holds White's gg.
        assertEquals(2, black.children.size());
        assertEquals(java.util.Arrays.asList("gg"), black.children.get(1).properties.getValues(PropertyType.W));

        // cut the other lines
        pickTool(R.id.editTreeSpinner, 8);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Only the line that holds the current node stays under its parent.
        assertEquals(1, current().parent.children.size());

        // cut the moves off: a new game with this position set up
        pickTool(R.id.editTreeSpinner, 9);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(activity.currentGame.current.parent);
        // The new game's root sets up both stones of the line: Black's (2, 2) as cg and White's
        // gg.
        assertEquals(java.util.Arrays.asList("cg"), node().getValues(PropertyType.AB));
        assertEquals(java.util.Arrays.asList("gg"), node().getValues(PropertyType.AW));
    }

    @Test
    public void annotate() {
        start();
        tap(2, 2);
        pickTool(R.id.rateMoveSpinner, 1);
        // TE rates the move with the SGF double value, here 2.
        assertEquals("2", node().getCleanText(PropertyType.TE));
        pickTool(R.id.rateMoveSpinner, 4);  // doubtful replaces the rating
        assertTrue(node().hasProperty(PropertyType.DO));
        assertFalse(node().hasProperty(PropertyType.TE));
        pickTool(R.id.rateMoveSpinner, 6);
        assertEquals("2", node().getCleanText(PropertyType.BM));
        // These move annotations exclude each other: setting BM takes DO off, just as DO took TE
        // off.
        assertFalse(node().hasProperty(PropertyType.DO));

        pickTool(R.id.rateStateSpinner, 1);
        assertEquals("2", node().getCleanText(PropertyType.GB));
        pickTool(R.id.rateStateSpinner, 5);
        assertEquals("1", node().getCleanText(PropertyType.GW));
        // Good for White takes off good for Black.
        assertFalse(node().hasProperty(PropertyType.GB));
        pickTool(R.id.rateStateSpinner, 10);  // a hotspot keeps the judgement
        assertEquals("2", node().getCleanText(PropertyType.HO));
        assertTrue(node().hasProperty(PropertyType.GW));

        // Position 11 asks for a value, and the typed text is stored as a real in V.
        pickTool(R.id.rateStateSpinner, 11);
        type("-3.5");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(-3.5f, node().getReal(PropertyType.V), 0f);
        // a value that is no number takes V off
        pickTool(R.id.rateStateSpinner, 11);
        type("x");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(node().hasProperty(PropertyType.V));
    }
}
