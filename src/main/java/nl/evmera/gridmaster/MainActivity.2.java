package nl.evmera.gridmaster;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.LogBuilder;

import app.board.AdActivity;
import app.board.BoardView;
import app.board.FileUtils;
import app.board.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import app.board.SearchResults;
import app.board.SgfDocument;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AdActivity
{
    public static Resources resources;

    public Button resignButton;
    public InfoBar infoBar;
    public GameSettings settings;
    public ArrayList<Game> gameHistory;
    public View commentView;
    public MySpinner markSpinner;
    public Spinner modeSpinner;
    public Spinner gridSpinner;
    public CheckBox checkBox;
    public RadioButton freeRadio;
    public RadioButton editRadio;
    public long lastActionTime;
    public Spinner editSpinner2;
    public LinearLayout topLayout;
    public LinearLayout boardLayout2;
    public TextView statusText;
    public boolean editMode;
    public TextView debugView;
    public BoardView boardView;
    public BoardView overlayView;
    public Button playButton;
    public boolean paused = false;
    public File sgfFile = null;
    public File tempFile = null;
    public Intent pendingIntent = null;
    public int selectedIndex = -1;
    public int screenWidth = -1;
    public Game currentGame = null;
    public SgfDocument.GameNode clipboardSource = null;
    public GtpConnection engine = null;
    public Game.GameNode callbackListener = null;
    public int baseCellSize = -1;
    public PopupMenu popupMenu = null;
    public EditText activeEdit = null;
    public int maxScroll = 0;
    public View pressedView = null;
    public SearchResults searchResults = null;

    @Override
    @SuppressLint("WrongConstant")
    public void onActivityResult(int requestCode, int resultCode, Intent returnIntent)
    {
        String trace = "onActivityResult: requestCode = " + requestCode + " resultCode = " + resultCode;

        switch (requestCode)
        {
            case 1:
                /* Coming back from the settings screen: apply the settings that have changed. */
                boolean gameChanged = false;
                if (resultCode == Activity.RESULT_OK && settings.changeFlags != 0)
                {
                    LogBuilder.create("settings.changeFlags = ").append(settings.changeFlags).toString();
                    if ((settings.changeFlags & 1) != 0)
                    {
                        statusText.setTypeface(Typeface.create(resources.getStringArray(R.array.fontArray)[settings.fontIndex], settings.fontStyle));
                        statusText.setTextSize(settings.fontSize);
                    }
                    // This mask covers bit 1 plus bits 13 to 22 (0x2 + 0x7fe000); any of them
                    // means the board view has to re-read the settings and redraw.
                    if ((settings.changeFlags & 0x7fe002) != 0)
                    {
                        boardView.applySettings(settings);
                        boardView.postInvalidate();
                    }
                    if ((settings.changeFlags & 4) != 0)
                    {
                        if (settings.showDebugInfo)
                        {
                            infoBar.addItem("debug", debugView, 130);
                            infoBar.postInvalidate();
                        }
                        else
                        {
                            infoBar.removeItem(debugView);
                            // Once an item is removed, the selection is moved to the first item.
                            infoBar.moveSelection(0);
                        }
                    }
                    // Bit 0x1000000 switches the search item on or off, the same way bit 4 does
                    // for the debug item.
                    if ((settings.changeFlags & 0x1000000) != 0)
                    {
                        if (settings.showSearchInfo)
                        {
                            infoBar.addItem("search", commentView, 130);
                            infoBar.postInvalidate();
                        }
                        else
                        {
                            infoBar.removeItem(commentView);
                            infoBar.moveSelection(0);
                        }
                    }
                    if ((settings.changeFlags & 0x20) != 0)
                    {
                        currentGame.rules = settings.rules;
                        gameChanged = true;
                    }
                    if ((settings.changeFlags & 0x40) != 0)
                    {
                        currentGame.komi = settings.komi;
                    }
                    if ((settings.changeFlags & 0x10) != 0)
                    {
                        currentGame.clock = settings.clock;
                        infoBar.postInvalidate();
                        gameChanged = true;
                    }
                    if ((settings.changeFlags & 0x80) != 0)
                    {
                        if (settings.adsEnabled)
                        {
                            showAds();
                        }
                        else
                        {
                            hideAds();
                        }
                    }
                    if ((settings.changeFlags & 0x100) != 0)
                    {
                        // The tip dialog is shown only when bit 0x100 (256) is the only change
                        // flag set; combined with any other change it is skipped.
                        if (settings.changeFlags == 256 && settings.tipEnabled)
                        {
                            showTipDialog();
                        }
                    }
                    if ((settings.changeFlags & 0x200) != 0)
                    {
                        updateKeepScreenOn();
                    }
                    if ((settings.changeFlags & 0x400) != 0)
                    {
                        resignButton.setVisibility(settings.hideResignButton ? View.GONE : View.VISIBLE);
                        // The cast truncates: a baseCellSize of 40 with a heightFactor of 1.5
                        // gives a height of 60 pixels.
                        boardLayout2.getLayoutParams().height = (int) (baseCellSize * settings.heightFactor);
                        boardLayout2.requestLayout();
                    }
                    if ((settings.changeFlags & 0x800) != 0)
                    {
                        applyWindowSettings();
                    }
                    // Flags are cleared once applied, so the next return from the settings screen
                    // applies only what changes then.
                    settings.changeFlags = 0;
                }
                // A game with only handicap stones, no child at the current node and at most two
                // nodes in the tree counts as not started, so it may be restarted without losing
                // moves.
                if (currentGame.isHandicapOnly() && currentGame.node.first == null && currentGame.node.second == null && currentGame.tree.nodeCount <= 2)
                {
                    // Only rule and clock changes set gameChanged, so a komi-only change never
                    // restarts the game.
                    if (settings.boardSize != currentGame.boardSize || settings.handicap != currentGame.handicap || gameChanged)
                    {
                        /* the game has not really started yet: restart it with the changed parameters */
                        startNewGame();
                    }
                }
                // This runs for every return from the settings screen, including a cancel, and
                // connects the selected engine only when its slot is free and nothing is in
                // progress.
                if (isEngineSlotFree() && isIdle())
                {
                    new MainActivity.ConnectEngineTask(this, settings.engines.get(settings.selectedEngine)).start();
                }
                break;

            case 2:
                /* the file manager should have returned an openable file in returnIntent. */
                if (resultCode == Activity.RESULT_OK)
                {
                    Uri uri = returnIntent.getData();
                    String s = returnIntent.getScheme();
                    openImageUri(uri, s);
                }
                break;

            case 5:
                if (resultCode == Activity.RESULT_OK)
                {
                    startNewGame();
                }
                else if (maxScroll == -1)
                {
                    // Only the value -1 is changed when the dialog is not confirmed; any other
                    // value is left as it is.
                    maxScroll = 1;
                }
                break;

            case 6:
                if (resultCode == Activity.RESULT_OK)
                {
                    /* A new file was selected */
                    Uri uri = returnIntent.getData();
                    // With no URI, activeEdit stays set and the field is not updated.
                    if (uri == null)
                        break;
                    settings.selectedPath = uri.getPath();
                    if (activeEdit == null)
                        break;

                    try
                    {
                        activeEdit.setText(settings.selectedPath);
                    }
                    catch (Exception e)
                    {
                        String error = "Exception:" + e.getMessage();
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    if (activeEdit == null)
                        break;

                    try
                    {
                        String text = activeEdit.getText().toString();
                        // On cancel, an empty field is filled with the external storage path; a
                        // non-empty field is kept.
                        if (text.length() == 0)
                        {
                            text = Environment.getExternalStorageDirectory().getPath();
                            activeEdit.setText(text);
                        }
                    }
                    catch (Exception e)
                    {
                        String error = "Exception:" + e.getMessage();
                    }
                }
                else
                {
                    // Result codes other than OK and CANCELED leave activeEdit set.
                    break;
                }
                // The pending edit field is released only after an OK or a cancel has been
                // handled.
                activeEdit = null;
                break;

            case 7:
                /* the file manager should have returned an openable file in returnIntent. */
                if (resultCode != Activity.RESULT_OK)
                    return;

                Uri logUri = returnIntent.getData();
                if (logUri == null)
                    return;

                String engineLogPath = logUri.getPath();
                // searchResults starts as null and has to exist before a path can be added to it.
                ensureEngineHelper();
                searchResults.paths.add(engineLogPath);
                showSearchResults((ArrayList) null, (List) null);
                setSearchStatus("");
                break;

            case 8:
                if (resultCode != Activity.RESULT_OK)
                    return;

                Uri uri = returnIntent.getData();
                if (uri != null)
                {
                    String scheme = returnIntent.getScheme();
                    String uriInfo = "uri=" + uri + " scheme=" + scheme;

                    String path = FileUtils.getPathFromUri(this.getApplicationContext(), uri);
                    File file = null;
                    // The URI is used only when it resolves to an existing local file; otherwise
                    // the user gets a message and the results are not refreshed.
                    if (path != null)
                    {
                        file = new File(path);
                        if (!file.exists())
                            file = null;
                    }
                    if (file != null)
                    {
                        String foundInfo = "Local path found:" + path;
                        ensureEngineHelper();
                        searchResults.paths.add(file.getAbsolutePath());
                    }
                    else
                    {
                        showMessage(R.string.FileNotFound, LogBuilder.create(" : ").append(uri.getPath()).append("'\n").toString());
                        return;
                    }
                }
                else
                {
                    return;
                }

                showSearchResults((ArrayList) null, (List) null);
                setSearchStatus("");
                break;

            case 9:
                if (resultCode == Activity.RESULT_CANCELED)
                {
                    /* The sharing utility was called but resumed quickly, indicating a problem */
                    if (SystemClock.elapsedRealtime() - lastActionTime < 1500L)
                    {
                        shareText();
                    }
                }

                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // A pending press is consumed first, so this back press does nothing else.
        if (pressedView != null)
        {
            pressedView = null;
            return;
        }
        // Back handling order: leave view mode, then cancel a pending engine request, then leave a
        // game with nothing to save, and only then ask the user.
        if (leaveViewMode(true))
            refreshUi();
        else if (cancelEngineRequestPending())
            confirmDisconnect();
        else if ((currentGame.isHandicapOnly() && currentGame.isAtEnd()) || (currentGame.saveStream == null && !currentGame.tree.getOrCreateRoot().isModified()))
        {
            // Default back handling runs only when returnToPreviousGame() returns true.
            if (returnToPreviousGame())
            {
                super.onBackPressed();
            }
        }
        else
        {
            // When earlier games are kept in gameHistory, the question is about closing the
            // current game rather than exiting.
            String text = resources.getString(gameHistory.size() > 0 ? R.string.askClose : R.string.askExit);
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The game is resigned and the activity finished only if
                            // checkNavigation allows it.
                            if (checkNavigation(MainActivity.this))
                            {
                                resignGame();
                                onStop();
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }
}
