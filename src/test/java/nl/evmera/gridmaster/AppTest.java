package nl.evmera.gridmaster;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** What the tests share: the app started from its launcher activity, and a user's taps, menu choices and dialogs. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected MainActivity activity;

    protected MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Prepares a later run whose engine install was declined, so no engine joins the game; the tips show or not.
     * A device's package has a native library folder, which the FilePicker lists; the host leaves it unset.
     */
    protected static void laterRun(boolean showTips) {
        Context c = RuntimeEnvironment.getApplication();
        try {
            String version = c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
            c.getSharedPreferences("MainActivity", 0).edit().putString("ap", c.getString(R.string.app_name) + ":" + version)
                .putBoolean("doNotInstallAgain", true).putBoolean("showTips", showTips).commit();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        c.getApplicationInfo().nativeLibraryDir = c.getApplicationInfo().dataDir + "/lib";
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Taps the board at an intersection: col counts from the left, row from the bottom, both from 0. */
    protected void tap(int col, int row) {
        app.board.BoardView board = activity.boardView;
        // the board finds its grid while it draws, as it does on a screen
        board.draw(new Canvas(Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = board.origin[0] + col * board.cellStep[0];
        float y = board.boardEnd[1] - row * board.cellStep[1];
        long now = SystemClock.uptimeMillis();
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        board.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected void menu(int itemId) {
        activity.handleMenuItem(itemId);
        idle();
    }

    protected static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }

    /** Presses a button of the latest dialog, as DialogInterface.BUTTON_POSITIVE and the like. */
    protected static void answer(int which) {
        dialog().getButton(which).performClick();
        idle();
    }
}
