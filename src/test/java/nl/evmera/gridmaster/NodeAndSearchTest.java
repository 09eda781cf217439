/*
 * Each test launches MainActivity through startPlain, which stores the preferences of an earlier
 * run before it launches. The test then drives the screen the way a user would: spinner picks that
 * open dialogs, board taps, raw touch events, menu items and dialog buttons, each followed by
 * idle() before the checks. The assertions read the activity's live state: the current game's node
 * and board, the info bar, the search results and their cache files, the clipboard and the
 * preferences. dialog() gives the latest dialog, so assertSame(before, dialog()) proves that an
 * action opened none. Board taps use colorAt's coordinates, where y counts up from the bottom, so
 * on 9x9 tap(2,6) is cc.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

import app.board.ClickMode;
import app.board.Game;
import app.board.SgfDocument.PropertyType;

/** Jobs J17-J22 run from the launched MainActivity: node edits, comments, position search, copy and paste, back key, banner. */
public class NodeAndSearchTest extends AppTest {

    /**
     * The preferences are written before launch so the activity finds them when it starts; j19
     * passes search true, j22 passes ads true, and the other tests pass both false.
     */
    private MainActivity startPlain(Intent intent, boolean search, boolean ads) throws Exception {
        asAfterEarlierRun(search, ads);
        return launch(intent);
    }

    /** Sets the preferences of an earlier run that declined the engine install, so no engine joins the game. */
    static void asAfterEarlierRun(boolean search, boolean ads) throws Exception {
        laterRun(false);
        // Activity.getPreferences(0) in MainActivity reads the file named after the activity
        // class, so these are the values the activity itself reads (j19 reads autoSearch back from
        // it). commit() writes synchronously, so the values are stored before the launch that
        // follows.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit()
            .putBoolean("search", search).putBoolean("showAds", ads).commit();
    }

    /**
     * The plain start has no intent, position search off and no banner.
     */
    private MainActivity startPlain() throws Exception {
        return startPlain(null, false, false);
    }

    private void pick(Spinner spinner, int position) {
        // setSelection alone is not enough: idle() lets the selection's handling run, so any
        // dialog it opens exists before the caller types into it or answers it.
        spinner.setSelection(position);
        idle();
    }

    private String node() {
        // Returns the serialised SGF text of the current node alone, such as "B[dd]N[x]C[note]",
        // which the j17 checks search with contains.
        return activity.currentGame.current.node.toText();
    }

    private static View dialogView() {
        // This is the latest dialog's custom view: the EditText itself for the text editors, or a
        // layout whose inner spinners and fields are looked up by id.
        return shadowOf(dialog()).getView();
    }

    // ---- J17

    @Test
    public void j17MiscSpinnerEditsTheNode() throws Exception {
        startPlain();
        // Plays one Black move at tap point (3,3); the raw edit below replaces it.
        tap(3, 3);
        Spinner misc = activity.miscSpinner;

        pick(misc, 4);                                  // node name
        type("joseki");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("joseki", activity.currentGame.current.node.properties.getCleanText(PropertyType.N));

        pick(misc, 2);                                  // raw node text
        // The raw editor opens on the node's current text, which includes the name just set.
        assertTrue(((EditText) dialogView()).getText().toString().contains("N[joseki]"));
        type("B[dd]N[x]C[note]");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("B[dd]N[x]C[note]", node());
        // dd is column 3 and row 3 from the top, which is (3, 8-3) = (3,5) in colorAt's terms, so
        // the board moves the stone to where the edited text puts it, and the first tapped point
        // (3,3) changes with it.
        assertEquals(Game.BLACK_INDEX, activity.currentGame.colorAt(3, 5));   // the board follows the raw edit
        assertEquals(2, activity.currentGame.colorAt(3, 3));

        pick(misc, 1);                                  // delete properties: B, N, C; N checked
        // In the list B, N, C, item 1 is N, so only the name is marked; C at item 2 must survive.
        shadowOf(dialog()).clickOnItem(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.currentGame.current.node.hasProperty(PropertyType.N));
        assertTrue(activity.currentGame.current.node.hasProperty(PropertyType.C));

        pick(misc, 3);                                  // figure: coordinates off, diagram name
        type("Dia 1");
        shadowOf(dialog()).clickOnItem(0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The typed name and the toggled coordinates end up together in one FG value.
        assertTrue(node().contains("FG[1:Dia 1]"));

        pick(misc, 5);                                  // move numbers: PM 1, MN 5
        ((Spinner) dialogView().findViewById(R.id.pmSpinner)).setSelection(2);
        ((EditText) dialogView().findViewById(R.id.mnValue)).setText("5");
        // Spinner position 2 comes out as PM[1], so the PM spinner's positions are not the values
        // written; the MN field's text is written as given.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(node().contains("PM[1]MN[5]"));

        pick(misc, 7);                                  // time left: BL 120, OW 3
        ((EditText) dialogView().findViewById(R.id.blEditField)).setText("120");
        ((EditText) dialogView().findViewById(R.id.owEditField)).setText("3");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(node().contains("BL[120]OW[3]"));

        // variation style: on a move it is used but not written, at the root it is written
        pick(misc, 6);
        ((Spinner) dialogView().findViewById(R.id.stSpinner)).setSelection(2);
        // On a move node the chosen style is applied to the board as style 1, but no ST property
        // is added to the node.
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.currentGame.current.node.hasProperty(PropertyType.ST));
        assertEquals(1, activity.currentGame.tree.getBoardStyle());
        // Only one move has been played, so back lands on the root, where ST is written.
        click(activity.bckButton);
        pick(misc, 6);
        ((Spinner) dialogView().findViewById(R.id.stSpinner)).setSelection(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Here position 1 gives ST[0] and board style 0; with position 2 giving style 1 above, the
        // style is always the spinner position less one.
        assertTrue(node().contains("ST[0]"));
        assertEquals(0, activity.currentGame.tree.getBoardStyle());

        click(activity.fwdButton);                      // delete properties: PM inherited from the move before
        tap(4, 4);
        pick(misc, 1);
        shadowOf(dialog()).clickOnItem(1);              // W, PM (inherited)
        answer(DialogInterface.BUTTON_POSITIVE);
        // A further move checks inheritance: once PM is deleted at White's move, getProperty on
        // the next node finds no PM at all.
        tap(5, 5);
        assertNull(activity.currentGame.current.getProperty(PropertyType.PM));
    }

    // ---- J18

    private MotionEvent touch(long down, long at, int action, float... xy) {
        // xy holds x,y pairs, one per finger, so (100,20,200,20) makes two pointers with ids 0 and
        // 1; the division drops an odd trailing value.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The trailing arguments are metaState 0, buttonState 0, x and y precision 1, deviceId 0,
        // edgeFlags 0, source 0 and flags 0. down is the gesture's start time and at is this
        // event's time.
        return MotionEvent.obtain(down, at, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void j18CommentsShownEditedAndZoomed() throws Exception {
        File sgf = writeFile(dir(), "c.sgf", "(;GM[1]SZ[9]C[the first comment];B[cc])");
        // Opening through an ACTION_VIEW intent on the file's Uri makes this file the current
        // game, and its root holds the comment.
        startPlain(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sgf)), false, false);
        TextView comments = activity.statusText;
        // At launch the comment text is the info bar's selected tab.
        assertSame(comments, activity.infoBar.getSelectedView());
        assertTrue(comments.getText().toString().contains("the first comment"));

        // double tap: edit C
        long t = SystemClock.uptimeMillis();
        // Two down/up pairs 120 ms apart at the same point fall inside the platform's double-tap
        // timeout, and the comment view takes them as a double tap.
        comments.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 20, 20));
        comments.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 20, 20));
        comments.dispatchTouchEvent(touch(t + 120, t + 120, MotionEvent.ACTION_DOWN, 20, 20));
        comments.dispatchTouchEvent(touch(t + 120, t + 170, MotionEvent.ACTION_UP, 20, 20));
        idle();
        // The editor starts from the current C text.
        assertEquals("the first comment", ((EditText) dialogView()).getText().toString());
        type("a better comment");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("a better comment", activity.currentGame.current.node.properties.getText(PropertyType.C));

        // long press: the same editor; cancel keeps the comment
        t = SystemClock.uptimeMillis();
        comments.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 20, 20));
        // idleFor advances the main looper's clock by 700 ms while the finger is still down. That
        // is past the platform's long-press timeout, so the posted long-press callback runs before
        // the up event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        comments.dispatchTouchEvent(touch(t, t + 700, MotionEvent.ACTION_UP, 20, 20));
        idle();
        type("dropped");
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("a better comment", activity.currentGame.current.node.properties.getText(PropertyType.C));

        // pinch open to twice the distance: twice the font size
        float size = activity.settings.fontSize;
        t = SystemClock.uptimeMillis();
        comments.dispatchTouchEvent(touch(t, t, MotionEvent.ACTION_DOWN, 100, 20));
        // The second finger goes down with pointer index 1 shifted into the action. Pointer 0
        // stays at x 100 while pointer 1 moves from 200 to 300, so the span grows from 100 to 200,
        // a factor of 2.
        comments.dispatchTouchEvent(touch(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 20, 200, 20));
        comments.dispatchTouchEvent(touch(t, t + 20, MotionEvent.ACTION_MOVE, 100, 20, 200, 20));
        comments.dispatchTouchEvent(touch(t, t + 30, MotionEvent.ACTION_MOVE, 100, 20, 300, 20));
        comments.dispatchTouchEvent(touch(t, t + 40, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 20, 300, 20));
        comments.dispatchTouchEvent(touch(t, t + 50, MotionEvent.ACTION_UP, 100, 20));
        idle();
        // The font size scales by the span ratio, 2, and is checked within a tolerance of 1.
        assertEquals(2 * size, activity.settings.fontSize, 1);
    }

    // ---- J19

    /** Taps the label of the info bar tab that shows view. */
    private void showTab(View view) {
        // Walks the bar's items to the index whose view is the given one, so the view must be in
        // the bar.
        int index = 0;
        while (activity.infoBar.items.get(index).view != view) index++;
        tapTab(index);
    }

    private ListView results() {
        return activity.searchView.findViewById(R.id.listview);
    }

    private String row(int i) {
        // Rows are plain strings such as "A  c.sgf (2)", read back by position.
        return (String) results().getItemAtPosition(i);
    }

    private String searchStatus() {
        return ((TextView) activity.searchView.findViewById(R.id.searchStatus)).getText().toString();
    }

    /** Presses the search button and waits for the scan thread's results. */
    private void search(boolean press) throws InterruptedException {
        // The search button is the spinner's next sibling, child 1 of their common parent.
        if (press)
            ((ViewGroup) activity.searchDataSpinner.getParent()).getChildAt(1).performClick();
        // Polls up to 500 times, about 5 seconds with 10 ms sleeps, until the scan thread is gone
        // and the status reads like "3 games"; the pattern also accepts "1 games" and "0 games".
        // The sleep lets the scan run on its own thread while idle() runs the main thread's queued
        // work. On timeout the method returns anyway, and the assertions see the state as it is.
        for (int i = 0; i < 500 && (activity.searchResults.thread != null || !searchStatus().matches("\\d+ games?")); i++) {
            Thread.sleep(10);
            idle();
        }
        idle();
    }

    /** Chooses the named database in the database dialog and presses the given button. */
    private void database(String name, int button) {
        // Position 1 of the data spinner opens the database dialog, and a name that is not listed
        // leaves the dialog's selection unchanged. In j19 the neutral button adds a new database,
        // positive switches to the chosen one and negative deletes it.
        pick(activity.searchDataSpinner, 1);
        Spinner list = dialogView().findViewById(R.id.databaseSpinner);
        for (int i = 0; i < list.getCount(); i++)
            if (name.equals(list.getItemAtPosition(i)))
                list.setSelection(i);
        answer(button);
    }

    @Test
    public void j19PositionSearch() throws Exception {
        // Position search is switched on through the stored preferences.
        startPlain(null, true, false);
        File root = Environment.getExternalStorageDirectory();
        // Three files are written under external storage. a.sgf and c.sgf reach the searched
        // position; b.sgf, in a subfolder of games, plays gc and cg but never cc and gg.
        File a = writeFile(new File(root, "games"), "a.sgf", "(;GM[1]SZ[9];B[cc];W[gg];B[cg];W[gc])");
        writeFile(new File(root, "games/old"), "b.sgf", "(;GM[1]SZ[9];B[gc];W[cg])");
        File c = writeFile(new File(root, "more"), "c.sgf", "(;GM[1]SZ[9];B[cc];W[gg](;B[gc])(;B[cg]))");
        showTab(activity.searchView);
        Spinner data = activity.searchDataSpinner;

        pick(data, 3);                  // add a folder: the app's picker, into "games", OK
        tapEntry("games", false);
        answer(DialogInterface.BUTTON_POSITIVE);
        pick(data, 2);                  // add a file: into "more", pick c.sgf
        tapEntry("more", false);
        tapEntry("c.sgf", false);
        // One folder and one file make two paths; the folder counts once, whatever it holds.
        assertEquals(2, activity.searchResults.paths.size());

        tap(2, 6);                      // B cc
        tap(6, 2);                      // W gg
        search(true);
        // a.sgf and both lines of c.sgf reach it; cg follows twice (A), gc once (B); b.sgf doesn't
        assertEquals("3 games", searchStatus());
        assertEquals("A  a.sgf", row(0));
        assertEquals("B  c.sgf", row(1));
        assertEquals("A  c.sgf (2)", row(2));
        File cache = activity.getCacheDir();
        // Each database keeps its scan in the cache folder as gsd_<name>.bin, and default is the
        // name of the starting database.
        assertTrue(new File(cache, "gsd_default.bin").exists());

        CheckBox auto = activity.searchView.findViewById(R.id.autoSearchChkBox);
        auto.performClick();            // auto search off: the move found starts no search, and that is kept
        tap(2, 2);
        search(false);
        // With auto search off, the move left no rows and started nothing; search(false) presses
        // nothing and only waits.
        assertEquals(0, results().getCount());
        assertFalse(activity.getPreferences(0).getBoolean("autoSearch", true));
        // Back takes the move off so that the same move can be played again with auto search on.
        click(activity.bckButton);
        auto.performClick();
        tap(2, 2);                      // B cg, a move found: searched again at once
        search(false);
        assertEquals("2 games", searchStatus());
        assertEquals("A  a.sgf", row(0));
        // After B cg only a.sgf goes on, with A; c.sgf's second line ends there and is shown with
        // -.
        assertEquals("-  c.sgf (2)", row(1));

        // Clicking row 0 opens a.sgf at the matching node, so the current node is Black's cg.
        shadowOf(results()).performItemClick(0);
        idle();
        assertEquals(a, activity.currentGame.tree.file);
        assertEquals("B[cg]", node());
        // a row tapped while a scan holds the results opens its own game, and back returns
        app.board.Game found = activity.currentGame;
        search(true);
        assertEquals("-  c.sgf (2)", row(1));
        java.util.concurrent.CountDownLatch locked = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // This thread holds the results lock the way a scan would: locked signals that the lock is
        // taken, and done lets the thread release it.
        Thread scan = new Thread(() -> {
            activity.searchResults.lock.lock();
            locked.countDown();
            try {
                done.await();
            } catch (InterruptedException e) {
            }
            activity.searchResults.lock.unlock();
        });
        scan.start();
        locked.await();
        // The row is clicked while the lock is held. If the click waited for the lock,
        // performItemClick would never return, because done is counted down only after it.
        shadowOf(results()).performItemClick(1);
        idle();
        done.countDown();
        scan.join();
        assertEquals(c, activity.currentGame.tree.file);
        // Back leaves the game opened from row 1 and returns to the exact Game object that row 0
        // opened.
        activity.onBackPressed();
        idle();
        assertSame(found, activity.currentGame);

        // add a database "pro": it starts without paths, so there is nothing to remove
        database("default", DialogInterface.BUTTON_NEUTRAL);
        type("pro");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("pro", activity.settings.searchDb);
        // The new database has no paths, so the remove entry, position 4, opens no dialog.
        android.app.Dialog before = dialog();
        pick(data, 4);
        assertSame(before, dialog());
        pick(data, 3);
        tapEntry("more", false);
        answer(DialogInterface.BUTTON_POSITIVE);
        search(true);
        // In this database only c.sgf's second line, from the folder more, reaches the position
        // after cg.
        assertEquals("1 games", searchStatus());
        assertTrue(new File(cache, "gsd_pro.bin").exists());

        // back to "default": its paths come back; remove them
        database("default", DialogInterface.BUTTON_POSITIVE);
        // The switch is stored under searchDb in the activity's preferences.
        assertEquals("default", activity.getPreferences(0).getString("searchDb", null));
        pick(data, 4);
        // The remove dialog lists the paths in the order they were added, with the games folder
        // first; both items are checked.
        assertEquals(new File(root, "games").getPath(), shadowOf(dialog()).getItems()[0].toString());
        shadowOf(dialog()).clickOnItem(0);
        shadowOf(dialog()).clickOnItem(1);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, activity.searchResults.paths.size());

        // rebuild: the database is scanned anew, now from no paths
        pick(data, 5);
        search(false);
        assertEquals("0 games", searchStatus());

        // delete "pro"
        database("pro", DialogInterface.BUTTON_NEGATIVE);
        // Deleting a database also deletes its cache file.
        assertFalse(new File(cache, "gsd_pro.bin").exists());
    }

    // ---- J20

    private ClipboardManager clipboard() {
        return (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Test
    public void j20CopyNodeAndPasteSgf() throws Exception {
        startPlain();
        // On the tree spinner, position 7 pastes and position 5 copies the node.
        Spinner tree = activity.editTreeSpinner;
        // text that is no SGF is not pasted
        clipboard().setPrimaryClip(ClipData.newPlainText("text", "hello"));
        android.app.Dialog before = dialog();
        // Text that is not SGF opens no paste dialog, so the latest dialog is still the one from
        // before.
        pick(tree, 7);
        assertSame(before, dialog());

        tap(2, 6);
        pick(tree, 5);                  // select (copy): the node goes to the clipboard when the app pauses
        controller.pause();
        assertTrue(clipboard().getPrimaryClip().getItemAt(0).getText().toString().contains("B[cc]"));
        // The activity is resumed before the paste so the screen is active again.
        controller.resume();
        idle();

        clipboard().setPrimaryClip(ClipData.newPlainText("text", "(;W[ee]C[from elsewhere])"));
        pick(tree, 7);                  // paste: attach as a subtree (the default choice)
        answer(DialogInterface.BUTTON_POSITIVE);
        // The pasted tree becomes a child of B[cc] and the new current node, with its own
        // properties first.
        assertTrue(node().startsWith("W[ee]C[from elsewhere]"));
        assertTrue(activity.currentGame.current.parent.node.toText().startsWith("B[cc]"));
    }

    // ---- J21

    @Test
    public void j21BackKey() throws Exception {
        startPlain();
        app.board.Game first = activity.currentGame;
        tap(2, 6);
        // Score mode is entered from the menu after one move.
        menu(R.id.score_position);
        assertEquals(ClickMode.SCORE, activity.boardView.getViewMode());
        android.app.Dialog before = dialog();
        // Back only leaves score mode: the latest dialog is unchanged, so no exit question was
        // asked.
        activity.onBackPressed();
        idle();
        assertEquals(ClickMode.NORMAL, activity.boardView.getViewMode());
        assertSame(before, dialog());

        // The help opens as a separate game, and back returns to the first Game object itself.
        menu(R.id.load_help);
        assertNotSame(first, activity.currentGame);
        activity.onBackPressed();
        idle();
        assertSame(first, activity.currentGame);

        // At the first game, back asks whether to exit; the negative button keeps the activity and
        // the positive button finishes it.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.askExit), shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void j21BackKeyDisconnectsBusyEngine() throws Exception {
        // The engine joins as computer player through the stored engine_0 preferences, which point
        // at the script.
        File engine = engineScript("2", REQUIRED);  // it never answers genmove
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putInt("nEngines", 1)
            .putString("engine_0_name", "Slow").putString("engine_0_fullPath", engine.getPath())
            .putString("engine_0_workDir", engine.getParent()).putInt("computerPlayer", 1).commit();
        startPlain();
        // The engine appears off the main thread, so this polls up to 300 times, 10 ms apart,
        // until it is set.
        for (int i = 0; i < 300 && activity.engine == null; i++) {
            Thread.sleep(10);
            idle();
        }
        tap(2, 6);                      // the engine is asked for White's move and stays busy
        assertTrue(activity.engine.hasPendingWork());
        // While the engine has pending work, back asks to disconnect instead of asking to exit.
        // The negative button keeps the engine; the positive one drops it and leaves the activity
        // open.
        activity.onBackPressed();
        idle();
        assertEquals(activity.getString(R.string.askDisconnectEngine), shadowOf(dialog()).getMessage().toString());
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(activity.engine);
        activity.onBackPressed();
        idle();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(activity.engine);
        assertFalse(activity.isFinishing());
    }

    // ---- J22

    private View banner() {
        ViewGroup top = activity.findViewById(R.id.rlTopBanner);
        // The banner is the top layout's first child, or null when the layout is empty.
        return top.getChildCount() > 0 ? top.getChildAt(0) : null;
    }

    @Test
    public void j22BannerAndUpgrade() throws Exception {
        // The activity is launched with ads off, then again with ads on, and only the second
        // launch shows adView as the banner.
        startPlain();
        assertNull(banner());
        startPlain(null, false, true);
        assertSame(activity.adView, banner());
        assertEquals(View.VISIBLE, banner().getVisibility());

        showTab(activity.statusText);
        tapAt(activity.infoBar, 1, 1);                  // the bar's left end opens the menu
        assertTrue(activity.popupMenu.getMenu().findItem(R.id.upgrade).isVisible());
        // Runs the popup's own click listener on the upgrade item, as a tap on it would.
        shadowOf(activity.popupMenu).getOnMenuItemClickListener().onMenuItemClick(activity.popupMenu.getMenu().findItem(R.id.upgrade));
        idle();
        // The upgrade starts a view intent whose data is the market_link_pro string.
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(activity.getString(R.string.market_link_pro), store.getDataString());
        // When the menu is reopened after the upgrade, the upgrade item is hidden.
        tapAt(activity.infoBar, 1, 1);
        assertFalse(activity.popupMenu.getMenu().findItem(R.id.upgrade).isVisible());
    }
}
