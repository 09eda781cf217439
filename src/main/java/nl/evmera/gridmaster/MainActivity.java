/*
 * Drives the main board screen of a Go game record editor and player. It builds the board views,
 * the tabbed info panel (comments, tools, search, debug) and the navigation button bar, then
 * creates, loads or recovers a Game and shows it. Button presses, menu items, spinner choices and
 * touch drags all act on the shared currentGame. When an engine is attached, each change is
 * replayed to the GTP connection held in engine so both stay on the same position. Engines are
 * attached through ConnectEngineTask, whose static one-permit semaphore lets only one connection
 * attempt run at a time. The static fields instance and resources let the static logging helpers
 * post text to the UI thread from any thread; they stay silent until onCreate has set them.
 */
package nl.evmera.gridmaster;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.board.AddSearchDbListener;
import app.board.AdActivity;
import app.board.DeadStonesCommand;
import app.board.BoardView;
import app.board.ClearClickListener;
import app.board.ClickMode;
import app.board.DeleteFileListener;
import app.board.DeleteSelectedListener;
import app.board.DoNotInstallAgainListener;
import app.board.EngineEntry;
import app.board.EngineInstaller;
import app.board.FileDbSelectListener;
import app.board.FileScanThread;
import app.board.FlagChoiceListener;
import app.board.Game;
import app.board.Settings;
import app.board.GtpConnection;
import app.board.EditRawCancelListener;
import app.board.EditRawListener;
import app.board.ModeChoiceClickListener;
import app.board.Move;
import app.board.CheckStateListener;
import app.board.MultiChoiceListener;
import app.board.HideKeyboardListener;
import app.board.NewBoardClickListener;
import app.board.MoveNumbersListener;
import app.board.ProcessPipe;
import app.board.RemoveSelectedClickListener;
import app.board.SearchResults;
import app.board.SelectionClickListener;
import app.board.TimeLeftListener;
import app.board.SgfDocument;
import app.board.SgfDocument.GameNode;
import app.board.SgfDocument.Property;
import app.board.SgfDocument.PropertyList;
import app.board.SgfDocument.PropertyType;
import app.board.SgfDocument;
import app.board.Stone;
import app.board.EngineEntry;
import app.board.StyleDialogClickListener;
import app.board.TextDialogListener;
import app.board.EditValueCancelListener;
import app.board.TextInputClickListener;
import app.board.ValueInputListener;
import app.files.util.FileUtils;
import app.util.LogBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MainActivity extends AdActivity {

  // App name and version name joined by a colon, set in onCreate. It is also stored in
  // settings.analysisParams, and a stored value that differs from it marks the first run of
  // another version.
  public static String appTitle;
  // The activity the static helpers write to. onCreate and onResume point it at this activity, and
  // onDestroy clears it only if no later activity has replaced it.
  public static MainActivity instance;
  // Resources captured in onCreate; the static message helpers return without output while it is
  // still null.
  public static Resources resources;

  public Button backButton;
  public Button firstButton;
  public int boardHeight;
  public int boardWidth;
  public InfoBar infoBar;
  public Settings settings;
  // Games set aside when another one is opened, used as a stack: returnToPreviousGame closes the
  // current game and takes the last entry back.
  public ArrayList<Game> gameHistory;
  public int commentHeight;
  public int buttonBarHeight;
  public int infoBarHeight;
  public MySpinner playerSpinner;
  public MySpinner levelSpinner;
  public int panelHeight;
  public Spinner sizeSpinner;
  public Spinner komiSpinner;
  public Spinner rulesSpinner;
  public boolean layoutInitialized;
  public EditText commandInput;
  public CheckBox optionCheckBox;
  // Set when the user asks to share. shareText acts only while it is set and clears it, so the
  // plain-text fallback runs at most once per request even though both the share menu item and the
  // request-9 result can call it.
  public boolean shareRequested;
  public RadioButton playRadio;
  public RadioButton editRadio;
  public RadioButton markRadio;
  public long lastBackPress;
  public RadioButton scoreRadio;
  public Spinner timeSpinner;
  public LinearLayout topLayout;
  public LinearLayout bottomLayout;
  public ScrollView scrollView;
  public char lastKeyChar;
  public TextView statusText;
  public String blackName;
  public boolean linkifyMessages;
  public String whiteName;
  public TextView moveText;
  public TextView timeText;
  // Storage folder chosen in onCreate: external storage first, then the app-specific external
  // folder, then internal files. It is the fallback autosave folder, the start of the search
  // folder picker, and the export folder when settings.sgfDir is null.
  public String storageDir = null;
  // Intent whose file could not be resolved at start-up; loadFromUri offers a failing zip file to
  // another app only while this is non-null.
  public Intent pendingIntent = null;
  public int screenHeight = -1;
  public int screenWidth = -1;
  // The game on screen. Nearly every handler dereferences it, and onCreate assigns it through
  // startNewGame or onGameLoaded once the views exist.
  public Game currentGame = null;
  // SGF node waiting to be pasted. pasteSgfFromClipboard fills it from the system clipboard,
  // setClipboardSource fills it from an in-app copy, and onPause writes it to the system clipboard
  // while clipboardPending is set.
  public SgfDocument.GameNode clipboardSource = null;
  // Connection to the running GTP engine, or null when none is attached.
  // ConnectEngineTask.complete sets it, and detachEngine quits the process and clears it; moves,
  // undos and passes are mirrored to it.
  public GtpConnection engine = null;
  // Node that refreshUi last handled. Node-specific work in refreshUi (comments, annotations,
  // result text, resign button, search results) runs only when currentGame.current differs from
  // it, so repeated refreshes on one node do not print its comment again.
  public Game.GameNode shownNode = null;
  // Button bar height as read from the layout in onCreate, before it is scaled by
  // settings.buttonHeight; -1 until then. Both the settings result and the info bar drag multiply
  // it by the current button height.
  public int baseCellSize = -1;
  public boolean pendingLayout = false;
  // When set, onDestroy deletes the external cache folder; onCreate starts it as false.
  public boolean cacheCleanupEnabled = false;
  // Options popup, created on the first press of the options button and reused; its menu is
  // cleared and inflated again on each press.
  public PopupMenu popupMenu = null;
  // Text field that the folder picker result (request code 6) is written into; onEditFocused sets
  // it, and onActivityResult clears it after an OK or cancel result.
  public EditText activeEdit = null;
  public String pendingText = null;
  public int gridOffset = 0;
  public int moveCounter = 0;
  public volatile float animationSpeed = 0.5f;
  // True while the reconnect question from askReconnectEngine is open, so a second request does
  // not stack another dialog; each of the dialog's three exits clears it.
  public boolean analysisPending = false;
  // False from ACTION_DOWN to ACTION_UP of a touch on the comment panel. While it is false the log
  // helpers skip trimming and auto-scrolling the debug log, so the text does not jump under the
  // finger.
  public boolean touchReleased = true;
  // Finger distance when a two-finger pinch on the comment panel began, 0 when none is in
  // progress; ACTION_UP resets it.
  public float pinchStartDistance = 0f;
  // Font size shown during a pinch, 0 while the pinch has not scaled anything yet.
  public int pinchFontSize = 0;
  // Resign button state: 0 resigns, 1 opens the new game screen, and -1 while that screen is open
  // after being started from the button. A cancelled new game screen turns -1 back into 1;
  // updateMenuItems also reads this field.
  public int resignButtonMode = 0;
  // Last positive scroll panel height, saved by onGameLoaded before it collapses the panel to 0;
  // adjustLayoutHeights never restores the panel to less than this.
  public int minScrollHeight = -1;
  // True while a single-finger drag on the info bar is resizing the panels; the first event of a
  // drag records the start state, and later events resize relative to it.
  public boolean isDragging = false;
  // Info bar drag state: [0] start y, [1] largest vertical distance so far, [2] start x, [3]
  // largest horizontal distance so far. The largest distances, not the current ones, are compared
  // with touchSlop.
  public final int[] boardMargins = new int[]{0, 0, 0, 0};
  // Reference point of a navigation button drag. Each time steps are taken it moves forward by the
  // applied offset, so the next step count is measured from there.
  public final float[] touchDownPoint = new float[]{0f, 0f};
  // Offset of the last applied button-drag segment; a negative dot product between it and the new
  // offset marks a reversal of direction.
  public final float[] lastDragVector = new float[]{0f, 0f};
  // Step multiplier for button drags. It starts at 1, grows by a factor of 1.1 per applied segment
  // while its magnitude is below 10, and flips sign on a reversal.
  public float dragScale = 1f;
  // Signed sum of all step amounts applied in the current button drag.
  public float dragAccumulator = 0f;
  // Navigation button under the current drag, null otherwise; stepForward plays the pass sound
  // only when it is null, so fast drags stay silent.
  public View focusedView = null;
  // How the current info bar drag resizes: 0 not decided yet, 1 the scroll panel, 2 the button
  // bar.
  public int resizeMode = 0;
  // Button being auto-repeated after a long press. Clearing it stops the repeat, because the next
  // scheduled step then runs with a null view; most button handlers clear it through
  // releasePressedView.
  public View pressedView = null;
  // Panel last passed to onPanelSelected, used to redraw the board when the search panel is
  // entered or left.
  public View lastFocus = null;
  public View topView = null;
  public ClipboardManager clipboard = null;
  // Steps taken in the current button drag; -1 blocks further stepping until the next ACTION_DOWN.
  public int dragStep = 0;
  // True while an in-app copy waits in clipboardSource to be put on the system clipboard at the
  // next onPause; meanwhile pasteSgfFromClipboard leaves clipboardSource alone.
  public boolean clipboardPending = false;
  // Window decor view, kept only in full screen mode so onWindowFocusChanged can hide the system
  // bars again; null otherwise.
  public View decorView = null;
  // Position search state, created on demand by ensureSearchResults and dropped when the database
  // name changes.
  public SearchResults searchResults = null;
    public MySpinner markSpinner;
    public Spinner modeSpinner;
    public CheckBox checkBox;
    public RadioButton freeRadio;
    // Elapsed-realtime value of the last startActivityForResultSafely call; a share cancelled
    // within 1500 ms of it falls back to sharing plain text.
    public long lastActionTime;
    public LinearLayout buttonBar;
    public boolean editMode;
    public TextView debugView;
    public Button playButton;
	public boolean isScoring;
	// checkColorMismatch is set when a new game starts with the engine on one side; it turns on
	// anomaly tracking and the result report, and reportGameResult clears it once a result is
	// seen. hasEngineMark is set by stepBack in such a game and feeds anomaly bit 1 on a later
	// pass.
	public boolean checkColorMismatch = false,
			hasEngineMark = false;
	public boolean inProgress = false;
	public String analysisParams;
	public String gameDescription;
	// startNewGame clears sgfFile, and chooseDefaultSgfFile then picks a free date-based name in
	// settings.sgfDir before saving.
	public File sgfFile = null,		// If the Game was read from file, its File
		exportFile = null, 	// File for autosave/recovery
		tempFile = null;
	public LinearLayout boardLayout;
	// Shows whether currentGame is locked: an open symbol while isNewGame is true, otherwise a
	// closed one with the word for locked. Tapping it toggles isNewGame.
	public TextView lockSymbolView;
	public View toolsView,
			searchView;
	public MySpinner editSpinner;
	public Spinner rateStateSpinner;
	public EditText labelField;
	public CheckBox incLblChkBox;
	public RadioButton setupRadioButton;
	public RadioButton labelRadioButton;
	public RadioButton markRadioButton;
	public RadioButton playRadioButton;
	public Button	upButton,
			downButton,
			bckButton,
			fwdButton,
			passButton,
			resignButton;	// is hidden if disabled in Settings

	public int movesPerHour = 0;
	// Letter of the engine's colour, 'B' or 'W', set when a new game is connected, and a space
	// when the engine plays no single side. The anomaly checks, resignGame and reportGameResult
	// compare against it.
	public char playerColor;
	public boolean boardUpdatePending = false;	// if true, update the board once the engine is connected
	// Allows auto-linking of displayed messages; onCreate clears it when setting the comment text
	// throws an error mentioning webview.
	public boolean commentsLinksEnabled;
	public volatile float ratio = 0.5F;
	public boolean gesturesEnabled = true;


	//----- Paste from Clipboard
	public int selectedTab = 0;


	public SearchResults searchController = null;
	public RadioButton blackRadio;
	public Spinner optionSpinner;
	public boolean started;

	// Engine name with its level, sent as the category of the result report.
	public String engineDescription;
	/** File that the moves of a new game are written to **/
	public File autosaveFile = null;
	public int passFlags = 0;
    // Gesture thresholds in pixels; onCreate replaces these defaults with the device's scaled
    // values from ViewConfiguration. touchSlop also sets the step size of button drags and the
    // start threshold of info bar resizing.
    public int pagingTouchSlop = 120, touchSlop = 250, minFlingVelocity = 200;
    // autoPlay is false while onCreate runs and true at its end; onResume connects the engine only
    // when it is set.
    public boolean autoPlay = false, optionFlag = false;
    public int counter = 0;
    public int defaultZoom = 100, boardSizeA = 0, boardOffset = 0;
    public Spinner editTreeSpinner, gameInfoSpinner, miscSpinner, searchDataSpinner, rateMoveSpinner;
    // overlayView is a render-only second board placed in the right column of the side-by-side
    // layout (orientation selector 2), and null in the other layouts.
    public BoardView boardView, overlayView;
    public Button nextButton, prevButton;


// Colour codes taken from the Stone ordinals; toPlay, settings.computerPlayer and the
// stone-setting calls all use these same codes.
public static final int 
    blackStone = Stone.BLACK.ordinal(),
    colorWhite = Stone.WHITE.ordinal(),
    colorEmpty = Stone.EMPTY.ordinal();
    public Spinner extraSpinner;
// paused is set by onDestroy; ConnectEngineTask skips its toasts once it is set.
public boolean exitedNormally = false, paused = false;
public int engineFlags = 0;
	public Button forwardButton;
	public Button undoButton;
	public Button menuButton;
	public Spinner boardSizeSpinner;
	public Spinner colorSpinner;
	public boolean landscape;
    // Bits recording irregular events in an engine game. reportGameResult turns each set bit into
    // a word of the reported label, and startNewGame clears them.
    public int anomalyFlags = 0;
	public TextView infoText;
	// Full scaled button bar height, computed at the start of each info bar drag. It caps the bar
	// while dragging and is the height adjustLayoutHeights restores.
	public int cellPixels;

	public Spinner spinner;
    public Button button;
	// Scroll panel height when the current info bar drag began.
	public int scrollHeight;
	// Largest scroll panel height allowed during the current info bar drag.
	public int maxScrollHeight;
    public Spinner editSpinner1;
	public int stateFlags= 0;


  // Hides the soft keyboard shown for the window that holds the given view.
  public static void hideKeyboard(MainActivity activity, View view) {
    ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  // Applies the full-screen and orientation settings to the window, then refreshes screenWidth and
  // screenHeight, which onCreate uses right afterwards to size the board column and the info bar.
  public final void applyWindowSettings() {
    Window window = getWindow();
    WindowManager.LayoutParams attributes = window.getAttributes();
    // Full screen also sets the immersive system-UI flags, which exist only from API 19; the decor
    // view is kept so onWindowFocusChanged can set them again.
    if (settings.fullScreen) {
      attributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
      this.decorView = window.getDecorView();
      if (this.decorView != null && Build.VERSION.SDK_INT >= 19) {
        this.decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      }
    } else {
      attributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
      this.decorView = null;
    }
    // The edited attributes take effect only once they are set back on the window.
    window.setAttributes(attributes);
    // Low two bits select the orientation, bit 4 selects the reversed variant.
    int orientation = settings.screenOrient;
    int i = orientation & 3;
    boolean z = (orientation & 4) == 4;
    if (i == 0) {
      // Selector value 0 gives portrait, values 1 and 2 give landscape. Value 3 leaves the
      // requested orientation unchanged.
      setRequestedOrientation(z ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    } else if (i < 3) {
      setRequestedOrientation(z ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }
    // Metrics are read last, after the full-screen and orientation requests above.
    updateScreenMetrics();
  }

  // Plain-text fallback for sharing: sends the game's SGF text through a chooser as a SEND intent.
  public final void shareText() {
    if (shareRequested) {
      shareRequested = false;
      String sgfString = currentGame.tree.toSgfText();
      Intent intent = sgfString.length() == 0 ? null : new Intent("android.intent.action.SEND");
      if (intent != null) {
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", sgfString);
      }
      startActivitySafely(Intent.createChooser(intent, resources.getString(R.string.Share)));
    }
  }

  // Shows the tip at settings.tipNr and stores the following index before the dialog appears, so
  // Next simply shows the stored tip. An index past the end wraps to 0: with 5 tips and tipNr 5,
  // tip 0 is shown and 1 is stored. Any exception while building the dialog is only logged.
  public final void showTipDialog() {
    int length;
    try {
      View inflate = LayoutInflater.from(this).inflate(R.layout.tips, null);
      final TextView textView = (TextView) inflate.findViewById(R.id.tiptext);
      String[] stringArray = resources.getStringArray(R.array.tipArray);
      int i = settings.tipNr;
      if (i >= stringArray.length) {
        i = 0;
      }
      length = i;
      settings.tipNr = length + 1;
      SharedPreferences.Editor edit = settings.prefs.edit().putInt("tipNr", settings.tipNr);
      edit.apply();
      String str = stringArray[length];
      // Only tips containing a web address prefix get clickable links.
      boolean contains = str.contains("http");
      textView.setText(str);
      if (contains) {
        textView.setAutoLinkMask(Linkify.ALL);
        textView.setLinksClickable(true);
        Linkify.addLinks(textView, Linkify.ALL);
      }
      // The check box writes showTips straight to the preferences; onCreate shows this dialog at
      // start while it is set.
      CheckBox checkBox = (CheckBox) inflate.findViewById(R.id.showTipsCheckBox);
      checkBox.setChecked(settings.showTips);
      checkBox.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          settings.showTips = ((CheckBox) view).isChecked();
          SharedPreferences.Editor edit = settings.prefs.edit().putBoolean("showTips", settings.showTips);
          edit.apply();
        }
      });
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setInverseBackgroundForced(true).setView(inflate).setNegativeButton(android.R.string.ok, null).setNeutralButton(R.string.Previous, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          // The stored number already points past the tip on screen, so step back two.
          int length = settings.tipNr - 2;
          // With 5 tips and tip 0 on screen the stored number is 1, so 1 - 2 = -1 wraps to the
          // last tip, index 4.
          if (length < 0) {
            length = resources.getStringArray(R.array.tipArray).length - 1;
          }
          settings.tipNr = length;
          SharedPreferences.Editor edit = settings.prefs.edit().putInt("tipNr", length);
          edit.apply();
          showTipDialog();
        }
      }).setPositiveButton(R.string.Next, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          // Next needs no arithmetic because the stored number already names the next tip.
          showNextTip(MainActivity.this);
        }
      });
      builder.show();
    } catch (Exception e) {
      LogBuilder.start("Exception:").append(e.getMessage()).toString();
    }
  }

  // Restarts the game clock for the node on screen. The timeout flag is cleared first when both
  // timeLeft values are above 1.0, so a game whose time was restored can run again.
  public void startClock() {
    if (currentGame.timeoutFired && currentGame.current.timeLeft[0] > 1.0f && currentGame.current.timeLeft[1] > 1.0f) {
      currentGame.timeoutFired = false;
    }
    // Bit 0x10 of the time control flags switches clock handling off here, in stopClock and in the
    // menu; a clock that is already ticking is not restarted.
    if (currentGame != null && (currentGame.tc.flags & 16) == 0) {
      if (!currentGame.current.isTicking()) {
        currentGame.current.updateClock();
        infoBar.postInvalidate();
      }
    }
  }

  // Stops the clock with the same 0x10 guard as startClock: tick() is called on the current node
  // before bit 2 of its flags is cleared.
  public final void stopClock() {
    Game game = currentGame;
    if (game != null && (game.tc.flags & 16) == 0) {
      Game.GameNode node = game.current;
      node.tick();
      node.flags &= ~2;
    }
  }

  // Toggles scoring. Leaving score view shows the result dialog and returns to normal play.
  // Entering it switches the board to score mode and gets the dead stones from the engine when one
  // is attached and supports final_status_list; otherwise a local estimate is made through
  // refreshScore.
  public void scorePosition() {
    if (isScoreView()) {
      showScore(true);
      boardView.setViewMode(ClickMode.NORMAL);
      boardView.postInvalidate();
      updatePassButton();
    } else {
      boardView.setViewMode(ClickMode.SCORE);
      GtpConnection connection = engine;
      if (connection != null) {
        // A stale engine is set up with its game again first, so its dead-stone list matches the
        // position on screen.
        if (connection.stale) {
          connection.setupGame(connection.game);
        }
        if (!connection.supportedCommands.contains("final_status_list")) {
          appendResourceMessage(R.string.MissingGtpCommand, ": final_status_list\n");
          // Without the command the estimate falls back to the connection's activity, the same as
          // having no engine.
          MainActivity activity = connection.activity;
          if (activity != null) {
            activity.refreshScore();
          }
        } else {
          // DeadStonesCommand handles the reply rather than this method.
          connection.sendCommand(new DeadStonesCommand(connection, "final_status_list dead", 0));
        }
      } else {
        refreshScore();
      }
    }
  }

  // Writes the whole game tree to sgfFile; showSaveDialog sets that file first.
  public final void saveGame() {
    try {
      // On failure the user is offered a retry through postSaveGame.
      currentGame.tree.saveToFile(sgfFile);
    } catch (IOException e) {
      showResourceMessage(R.string.FailedToSaveGame);
      new AlertDialog.Builder(this).setTitle(R.string.FailedToSave)
          .setMessage(e.getMessage())
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
              postSaveGame(MainActivity.this);
            }
          }).show();
    }
  }

  // Runs the action of an options menu item and always reports it as handled. Request codes passed
  // to the started screens are matched in onActivityResult: 1 settings, 2 opened file, 4 game
  // info, 5 new game, 9 share.
  public final boolean handleMenuItem(int itemId) {
    switch (itemId) {
      case R.id.export_board:
        showExportDialog();
        break;
      case R.id.load_game: {
        // The engine is detached and computerPlayer set to 2 before picking, so the loaded game
        // starts without an engine side; onGameLoaded may assign one again from the player names.
        detachEngine();
        FileUtils.requestReadStoragePermission(this);
        Settings gameSettings = settings;
        gameSettings.computerPlayer = 2;
        FileUtils.pickFiles(this, 2, gameSettings.sgfDir, new String[]{".sgf", ".zip"});
        break;
      }
      case R.id.load_help:
        detachEngine();
        settings.computerPlayer = 2;
        try {
          // The previous game goes onto gameHistory, so the back button returns to it.
          Game game = new Game(FileUtils.readAssetBytes(this, "help.sgf"));
          if (currentGame != null) {
            gameHistory.add(currentGame);
          }
          currentGame = game;
          // A help tree whose game type is 2 turns on autoReply.
          if (currentGame.tree.getGameType() == 2) {
            settings.autoReply = true;
          }
          leaveViewMode(true);
          updateLockSymbol();
          refreshUi();
        } catch (IOException e) {
          showResourceMessage(R.string.LoadHelpFailed);
          e.printStackTrace();
        }
        break;
      case R.id.menu_info:
        detachEngine();
        startActivityForResult(new Intent(this, InfoActivity.class), 4);
        break;
      case R.id.menu_settings:
        detachEngine();
        startActivityForResult(new Intent(this, SettingsActivity.class), 1);
        break;
      case R.id.new_game:
        startActivityForResultSafely(new Intent(this, NewGameActivity.class), 5);
        break;
      case R.id.quit:
        onBackPressed();
        break;
      case R.id.recover_last:
        // Recovery reads tempFile. The current game's autosave stream is closed and its file
        // deleted first, so the replaced game leaves no autosave behind.
        detachEngine();
        settings.computerPlayer = 2;
        if (tempFile.exists()) {
          try {
            if (currentGame != null) {
              Game game = currentGame;
              FileOutputStream logStream = game.saveStream;
              if (logStream != null) {
                try {
                  logStream.close();
                  game.file.delete();
                } catch (IOException ignored) {
                }
              }
              game.saveStream = null;
            }
            currentGame = new Game(tempFile);
            currentGame.autosaveCleanTree();
            currentGame.modified = !settings.recoverUnmodified;
            settings.computerPlayer = 2;
            onGameLoaded();
          } catch (IOException e) {
            showResourceMessage(R.string.RecoverFailed);
          }
        }
        break;
      case R.id.resign_game:
        resignButtonPressed(null);
        break;
      case R.id.save_game:
        showSaveDialog();
        break;
      case R.id.score_position:
        scorePosition();
        break;
      case R.id.share_game: {
        // The file route: the game is written to a .sgf file in the external cache and shared
        // through a FileProvider URI on API 24 and later, or a file URI otherwise. The flag set
        // here lets shareText run later as the fallback.
        shareRequested = true;
        File externalCacheDir = getExternalCacheDir();
        Intent intent = null;
        if (externalCacheDir != null) {
          String name = defaultFileName();
          // The extension is added only when missing, compared case-insensitively: a name game
          // becomes game.sgf, while game.SGF stays as it is.
          String sgfName = !name.toLowerCase().endsWith(".sgf") ? LogBuilder.concat(name, ".sgf") : name;
          File file = new File(externalCacheDir, sgfName);
          // A failed write deletes the partial file and leaves the intent null, which leads to the
          // text fallback below.
          boolean saved = true;
          try {
            currentGame.tree.saveToFile(file);
          } catch (IOException e) {
            LogBuilder.start("IOException").append(e.getMessage()).toString();
            file.delete();
            saved = false;
          }
          if (saved && file.exists()) {
            intent = new Intent("android.intent.action.SEND");
            intent.setType("application/x-go-sgf");
            Uri uri = null;
            if (Build.VERSION.SDK_INT >= 24) {
              try {
                Context applicationContext = getApplicationContext();
                uri = FileProvider.getUriForFile(applicationContext,
                    applicationContext.getPackageName() + ".fileprovider", file);
              } catch (Exception e) {
                logDebugLine(e.getMessage());
              }
            }
            if (uri == null) {
              uri = Uri.fromFile(file);
            }
            // The receiving app may read the shared file.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra("android.intent.extra.STREAM", uri);
          }
        }
        // Fall back to sharing the game as plain text when no file was written or no chooser could
        // be started.
        if (intent == null || !startActivityForResultSafely(Intent.createChooser(intent, resources.getString(R.string.Share)), 9)) {
          shareText();
        }
        break;
      }
      case R.id.start_clock:
        startClock();
        // After starting the clock, the resign button resigns again.
        updateResignButton(0);
        break;
      case R.id.stop_clock:
        stopClock();
        break;
      case R.id.upgrade: {
        // Upgrading turns ads off for this session and opens the store page named in the
        // resources.
        adsEnabled = false;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(resources.getString(R.string.market_link_pro)));
        startActivitySafely(intent);
        break;
      }
      default:
        break;
    }
    return true;
  }

  // Appends a non-empty message in black to the comment log and brings the comment tab forward. It
  // then adds links, scrolls the log to its top and reopens a collapsed panel. Null and empty
  // messages are ignored.
  public void displayMessage(String message) {
    if (message != null && message.length() != 0) {
      SpannableString string = new SpannableString(message);
      ForegroundColorSpan span = new ForegroundColorSpan(Color.BLACK);
      string.setSpan(span, 0, string.length(), 0);
      appendLog(statusText, string);
      // The search view, when showing, is not replaced by the status text.
      if (infoBar.getSelectedView() != statusText && infoBar.getSelectedView() != searchView) {
        infoBar.showView(statusText);
      }
      // Links are added only in normal click mode, for messages longer than 10 characters, and
      // when commentsLinksEnabled is set.
      if (boardView.getViewMode() == ClickMode.NORMAL && message.length() > 10 && commentsLinksEnabled) {
        Linkify.addLinks(statusText, Linkify.ALL);
      }
      // Scrolls to the top so the start of the message is visible.
      scrollView.fullScroll(View.FOCUS_UP);
      if (isScrollViewCollapsed()) {
        adjustLayoutHeights();
      }
    }
  }

  // Steps one move forward. At the end of the line it asks the engine for a move instead, when the
  // engine plays the side to move.
  public void forwardButtonPressed(View view) {
    leaveViewMode(true);
    // Returns true while the engine is busy, so a press then does nothing; the call also stops a
    // running auto-repeat.
    if (releasePressedView()) {
      return;
    }
    if (stepForward()) {
      refreshUi();
    } else if (engine != null) {
      int color = settings.computerPlayer;
      // The engine is asked for a move when computerPlayer is 3 or equals the side to play.
      if (color == 3 || currentGame.current.toPlay == color) {
        startClock();
        engine.sendGenmove();
      }
    }
  }

  // Finishes showing a newly current game. For a game read from a file without a result, the
  // player names are searched for a known engine name: a match selects that engine for that colour
  // and connects it, and no match detaches the engine. Then the game's own onLoaded runs, the
  // board returns to normal mode, the UI is refreshed, and the comment panel collapses except in
  // the side-by-side layout.
  public final void onGameLoaded() {
    Game game = currentGame;
    if (game.isFromFile) {
      // Look for a known engine among the player names of an unfinished game.
      int engineColor = colorEmpty;
      SgfDocument.GameNode root = game.current.node.getDisplayNode();
      int engineIndex;
      // Leaving the block with break keeps the engine index found; falling through to its end
      // marks no match with -1. Example: engines named Alpha and Beta, PB Human and PW Beta 2 give
      // index 1 and white.
      detect:
      {
        // Only games with no RE property, or an empty one, are checked, so a finished record never
        // gets an engine attached.
        if (!root.hasProperty(SgfDocument.PropertyType.RE) || root.properties.getCleanText(SgfDocument.PropertyType.RE).length() == 0) {
          String black = root.properties.getCleanText(SgfDocument.PropertyType.PB);
          String white = root.properties.getCleanText(SgfDocument.PropertyType.PW);
          for (engineIndex = 0; engineIndex < settings.engines.size(); engineIndex++) {
            String engineName = settings.engines.get(engineIndex).name;
            // For each engine black is checked before white, and engines are checked in list
            // order, so the first containment match wins.
            if (black != null && black.contains(engineName)) {
              engineColor = blackStone;
              break detect;
            }
            if (white != null && white.contains(engineName)) {
              engineColor = colorWhite;
              break detect;
            }
          }
        }
        engineIndex = -1;
      }
      if (engineColor != colorEmpty) {
        Game loaded = currentGame;
        // The engine takes over only at the last node of the tree, and only when it is not already
        // playing that colour with pending work.
        if (loaded.isAtNode(loaded.tree.getLastNode()) && (settings.computerPlayer != engineColor || engine == null || !engine.hasPendingWork())) {
          Settings gameSettings = settings;
          gameSettings.computerPlayer = engineColor;
          gameSettings.currentEngine = engineIndex;
          gameSettings.autoReply = true;
          currentGame.modified = true;
          checkColorMismatch = false;
          // Connecting happens only when no attempt is running and the attached engine does not
          // already fit this game.
          if (isEngineSlotFree() && isIdle()) {
            new ConnectEngineTask(this, settings.engines.get(settings.currentEngine)).execute();
          }
        }
      } else {
        settings.computerPlayer = 2;
        detachEngine();
      }
    }
    currentGame.onLoaded();
    updateLockSymbol();
    boardView.setViewMode(ClickMode.NORMAL);
    refreshUi();
    // The side-by-side layout keeps its panel height. Other layouts remember a positive height in
    // minScrollHeight and collapse the panel to 0 so the board gets the space; adjustLayoutHeights
    // opens it again.
    if ((settings.screenOrient & 3) != 2) {
      ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
      int height = layoutParams.height;
      if (height > 0) {
        minScrollHeight = height;
      }
      layoutParams.height = 0;
      scrollView.requestLayout();
    }
    // A loaded game starts with the button offering a new game; refreshUi may switch it back to
    // resign.
    updateResignButton(1);
  }

    // Handles results of screens started with a request code: 1 settings, 2 file to open, 4 game
    // info, 5 new game, 6 folder for a text field, 7 folder to search, 8 file to search, 9 share.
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
                // settings.changeFlags is a bit set filled by the settings screen. Each test below
                // applies one group of changes, and the set is cleared at the end so nothing is
                // applied twice.
                if (resultCode == Activity.RESULT_OK && settings.changeFlags != 0)
                {
                    LogBuilder.create("settings.changeFlags = ").append(settings.changeFlags).toString();
                    if ((settings.changeFlags & 1) != 0)
                    {
                        statusText.setTypeface(Typeface.create(resources.getStringArray(R.array.fontArray)[settings.font], settings.fontType));
                        statusText.setTextSize(settings.fontSize);
                    }
                    // All board appearance bits are tested at once through one mask.
                    if ((settings.changeFlags & 0x7fe002) != 0)
                    {
                        boardView.applySettings(settings);
                        boardView.postInvalidate();
                    }
                    if ((settings.changeFlags & 4) != 0)
                    {
                        // The debug and search tabs are added or removed to match the setting;
                        // removing one selects the first tab again.
                        if (settings.showDebugTab)
                        {
                            infoBar.addItem("debug", debugView, View.FOCUS_DOWN);
                            infoBar.postInvalidate();
                        }
                        else
                        {
                            infoBar.removeItem(debugView);
                            infoBar.moveSelection(0);
                        }
                    }
                    if ((settings.changeFlags & 0x1000000) != 0)
                    {
                        if (settings.search)
                        {
                            infoBar.addItem("search", searchView, View.FOCUS_DOWN);
                            infoBar.postInvalidate();
                        }
                        else
                        {
                            infoBar.removeItem(searchView);
                            infoBar.moveSelection(0);
                        }
                    }
                    // Rules and time control changes mark the game as changed, which can restart
                    // an unstarted game below; a komi change alone is applied in place.
                    if ((settings.changeFlags & 0x20) != 0)
                    {
                        currentGame.rules = settings.ruleSet;
                        gameChanged = true;
                    }
                    if ((settings.changeFlags & 0x40) != 0)
                    {
                        currentGame.komi = settings.komi;
                    }
                    if ((settings.changeFlags & 0x10) != 0)
                    {
                        currentGame.tc = settings.timeSystem;
                        infoBar.postInvalidate();
                        gameChanged = true;
                    }
                    if ((settings.changeFlags & 0x80) != 0)
                    {
                        if (settings.showAds)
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
                        // Tips are shown only when the tips bit is the only change, that is when
                        // changeFlags equals 256.
                        if (settings.changeFlags == 256 && settings.showTips)
                        {
                            showTipDialog();
                        }
                    }
                    if ((settings.changeFlags & 0x200) != 0)
                    {
                        applyKeepScreenOn();
                    }
                    if ((settings.changeFlags & 0x400) != 0)
                    {
                        resignButton.setVisibility(settings.hideResignButton ? View.GONE : View.VISIBLE);
                        // The cast truncates: a baseCellSize of 40 with a buttonHeight of 1.5
                        // gives a height of 60 pixels.
                        buttonBar.getLayoutParams().height = (int) (baseCellSize * settings.buttonHeight);
                        buttonBar.requestLayout();
                    }
                    if ((settings.changeFlags & 0x800) != 0)
                    {
                        applyWindowSettings();
                    }
                    settings.changeFlags = 0;
                }
                // Conditions for a game that holds nothing but its handicap setup: no parent, no
                // child and at most 2 nodes in the tree. A changed size or handicap, or changed
                // rules or time, then restarts it.
                if (currentGame.isHandicapOnly() && currentGame.current.parent == null && currentGame.current.child == null && currentGame.tree.nodeCount <= 2)
                {
                    if (settings.boardWidth != currentGame.width || settings.boardHeight != currentGame.height || settings.handicap != currentGame.handicap || gameChanged)
                    {
                        /* the game has not really started yet: restart it with the changed parameters */
                        startNewGame();
                    }
                }
                // A new engine choice or player setting takes effect by connecting again when the
                // current engine no longer fits.
                if (isEngineSlotFree() && isIdle())
                {
                    new MainActivity.ConnectEngineTask(this, settings.engines.get(settings.currentEngine)).execute();
                }
                break;

            case 2:
                /* the file manager should have returned an openable file in returnIntent. */
                if (resultCode == Activity.RESULT_OK)
                {
                    // The picked file is loaded through loadUri together with the intent's scheme.
                    Uri uri = returnIntent.getData();
                    String s = returnIntent.getScheme();
                    loadUri(uri, s);
                }
                break;

            case 4:
                /* Coming back from the info screen: komi, rules and clock follow the edited root properties. */
                if (resultCode == Activity.RESULT_OK)
                {
                    // The info screen edits the root properties. Komi follows KM only when it
                    // parses (NaN means none), rules follow RU or fall back to the settings, and
                    // the clock is rebuilt from the root.
                    SgfDocument.GameNode root = currentGame.current.node.getDisplayNode();
                    float km = root.properties.getReal(SgfDocument.PropertyType.KM);
                    if (!Float.isNaN(km))
                        currentGame.komi = km;
                    currentGame.rules = root.hasProperty(SgfDocument.PropertyType.RU) ? app.board.Ruleset.fromNode(root) : settings.ruleSet;
                    currentGame.tc = app.board.TimeControl.fromNode(root);
                    infoBar.postInvalidate();
                    refreshUi();
                }
                break;

            case 5:
                if (resultCode == Activity.RESULT_OK)
                {
                    startNewGame();
                }
                else if (resignButtonMode == -1)
                {
                    // Cancelled after the resign button opened the screen: the button goes back to
                    // offering a new game.
                    resignButtonMode = 1;
                }
                break;

            case 6:
                if (resultCode == Activity.RESULT_OK)
                {
                    /* A new file was selected */
                    Uri uri = returnIntent.getData();
                    if (uri == null)
                        break;
                    // The chosen folder becomes the default SGF folder and, if a text field asked
                    // for it, that field's text.
                    settings.sgfDir = uri.getPath();
                    if (activeEdit == null)
                        break;

                    try
                    {
                        activeEdit.setText(settings.sgfDir);
                    }
                    catch (Exception e)
                    {
                        String error = "Exception:" + e.getMessage();
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    // On cancel an empty field gets the external storage path, so it is not left
                    // blank.
                    if (activeEdit == null)
                        break;

                    try
                    {
                        String text = activeEdit.getText().toString();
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
                    // Other result codes keep activeEdit for a later result.
                    break;
                }
                activeEdit = null;
                break;

            case 7:
                /* the file manager should have returned an openable file in returnIntent. */
                if (resultCode != Activity.RESULT_OK)
                    return;

                Uri logUri = returnIntent.getData();
                if (logUri == null)
                    return;

                // The folder is added to the search paths, and the result list is cleared to
                // empty.
                String engineLogPath = logUri.getPath();
                ensureSearchResults();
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

                    // Only a URI that resolves to an existing local file can be searched;
                    // otherwise a not-found message is logged and nothing changes.
                    String path = app.board.FileUtils.getPathFromUri(this.getApplicationContext(), uri);
                    File file = null;
                    if (path != null)
                    {
                        file = new File(path);
                        if (!file.exists())
                            file = null;
                    }
                    if (file != null)
                    {
                        String foundInfo = "Local path found:" + path;
                        ensureSearchResults();
                        searchResults.paths.add(file.getAbsolutePath());
                    }
                    else
                    {
                        appendResourceMessage(R.string.FileNotFound, LogBuilder.create(" : ").append(uri.getPath()).append("'\n").toString());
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
                        // A cancel 800 ms after starting the chooser is under 1500 ms, so the game
                        // is shared as text instead; a cancel after 3 s is left alone.
                        shareText();
                    }
                }

                break;
        }
    }

    // Back, in order of priority: stop an auto-repeat, leave a special board mode, offer to
    // disconnect a busy engine, then close the game. A game that holds only handicap setup at its
    // end, or has no autosave stream and an unmodified root, closes at once; a changed one asks
    // first.
    @Override
    public void onBackPressed()
    {
        if (pressedView != null)
        {
            pressedView = null;
            return;
        }
        if (leaveViewMode(true))
            refreshUi();
        else if (releasePressedView())
            confirmDisconnect();
        else if ((currentGame.isHandicapOnly() && currentGame.isAtEnd()) || (currentGame.saveStream == null && !currentGame.tree.getOrCreateRoot().isModified()))
        {
            // Returns true only when there is no earlier game; then the activity itself goes back.
            if (returnToPreviousGame())
            {
                super.onBackPressed();
            }
        }
        else
        {
            // The question says close when a previous game will reappear, and exit when the
            // history is empty.
            String text = resources.getString(gameHistory.size() > 0 ? R.string.askClose : R.string.askExit);
            new AlertDialog.Builder(MainActivity.this)
                    .setMessage(text)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // The game is resigned and the activity finished only if
                            // dispatchReturnToPreviousGame allows it.
                            if (dispatchReturnToPreviousGame(MainActivity.this))
                            {
                                // resignGame handles an unfinished engine game before the activity
                                // goes; onStop is called directly before finish().
                                resignGame();
                                onStop();
                                finish();
                            }
                        }
                    })
                    .setNegativeButton(android.R.string.no, null).show();
        }
    }

	// Builds the whole screen and starts the first game. The order matters: resources, instance
	// and settings come first because the locale, window and layout choices read them, and the
	// window settings set the screen metrics used to size panels. The views and listeners follow,
	// then the engine install, and then the game from an intent, autosave recovery or a new game.
	// Last come the clipboard, ads and tips.
	@Override
	@SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
	public void onCreate(Bundle savedInstanceState)
	{
		// autoPlay stays false until the end of creation; onResume, which runs afterwards,
		// connects an engine only once it is true.
		autoPlay = false;
		exitedNormally = false;
		paused = false;
		super.onCreate(savedInstanceState);
		// Creation stops here when shouldShowAds() returns true, before any board view exists.
		if ( shouldShowAds() ) return;
		resources = getResources();
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appTitle = resources.getString(R.string.app_name) + ":" + pInfo.versionName;
			String apString = "AP_STRING=" + appTitle;
		} catch (PackageManager.NameNotFoundException e) {
			// Without package info the title falls back to a fixed name with a question mark for
			// the version, which the version comparison below still uses.
			LogBuilder.start("NameNotFoundException:").append(e.getMessage()).toString();
			appTitle = "GridMaster Free:?";
		}

		LogBuilder.start("staticMain=").append(instance).append(" -> ").append(this).toString();
		// instance must point here before applyLocale, which reads instance.settings.
		instance = this;

		currentGame = null;
		gameHistory = new ArrayList<Game>();
		popupMenu = null;
		inProgress = false;
		checkColorMismatch = false;
		hasEngineMark = false;
		boardUpdatePending = false;
		cacheCleanupEnabled = false;
		storageDir = null;
		Context context = getApplicationContext();
		// Storage fallback order: shared external storage, then the app-specific external dir
		// (only if mounted), then internal files; storageDir stays null only if all three are null.
		File file = Environment.getExternalStorageDirectory();
		if ( file == null || ! file.exists() || ! file.isDirectory()) {
			String state = Environment.getExternalStorageState();
			if ( state.equals(Environment.MEDIA_MOUNTED)   )
				file = context.getExternalFilesDir(null);	// emulated external "SD-card"
		}
		if ( file == null || ! file.exists() || ! file.isDirectory()) {
			file = context.getFilesDir();
		}
		if ( file != null ) {
			storageDir = file.toString();
		}

		settings = new Settings(this);
		// The language is applied before setContentView, so the layouts inflate with the chosen
		// locale's strings.
		applyLocale(this);

		String runCountText = "runCount=" + settings.runCount;
		String tipNrText = "tipNr=" + settings.tipNr;

		// Runs before the layout is chosen, so screenWidth and screenHeight are known when the
		// panels are sized below.
		applyWindowSettings();
		// Orientation selector 2 selects the side-by-side layouts, and buttonsAboveBar chooses
		// between the two button placements, giving four layouts.
		boolean reverseOrient = ((settings.screenOrient & 3) == 2);
		setContentView(settings.buttonsAboveBar
				? reverseOrient ? R.layout.activity_main_horizontal_bup : R.layout.activity_main_bup
				: reverseOrient ? R.layout.activity_main_horizontal : R.layout.activity_main);

		ViewConfiguration vc = ViewConfiguration.get(getBaseContext());
		// The device's gesture thresholds replace the field defaults.
		pagingTouchSlop = vc.getScaledPagingTouchSlop();
		touchSlop = vc.getScaledTouchSlop();
		minFlingVelocity = vc.getScaledMinimumFlingVelocity();

		// Board setup

		boardView = new BoardView(getBaseContext());
		// The main board handles touches; it gets the activity and the settings before it is added
		// to the top layout.
		boardView.setMainActivity(this);
		boardView.applySettings(settings);
		boardView.setViewMode( ClickMode.NORMAL );
		boardLayout = findViewById(R.id.linearLayoutTop);
		boardLayout.setGravity(Gravity.START | Gravity.TOP);
		boardLayout.addView(boardView);
		if (reverseOrient) {
			overlayView = new BoardView(getBaseContext());
			// The second board only draws; in the side-by-side layout it fills the right column.
			overlayView.setRenderOnly();
			overlayView.setMainActivity(this);
			overlayView.applySettings(settings);
			overlayView.setViewMode( ClickMode.NORMAL );
			LinearLayout rightLayout = findViewById(R.id.linearLayoutTopRight);
			rightLayout.setGravity(Gravity.START | Gravity.TOP);
			rightLayout.addView(overlayView);
		  } else {
			overlayView = null;
		}

		// Bottom Panel setup - left column

		scrollView = findViewById(R.id.scroll_id);
		if (reverseOrient) {
			// The saved panel width is clamped between 10% and 90% of the screen width, and a
			// missing width gives half the screen. Example: screenWidth 1000 with a saved 50 gives
			// 100; a saved 0 gives 500.
			int w = settings.lastBarWidth;
			if (w > 0) {
				int w1 = (int) (screenWidth * 0.1F), w2 = (int) (screenWidth * 0.9F);
				if (w < w1) w = w1; else if (w > w2) w = w2;
			} else
				w = screenWidth / 2;
			boardLayout.getLayoutParams().width = w;
			boardLayout.requestLayout();
			int h = settings.lastSvHeight;
			// The saved scroll height is applied only when it is positive and below screenHeight;
			// otherwise the layout height stays.
			if (h > 0 && h < screenHeight) {
				scrollView.getLayoutParams().height = settings.lastSvHeight;
				scrollView.requestLayout();
			}
		}

		// Comment log: messages, node comments and annotations are appended here by displayMessage
		// and printComment.
		statusText = new TextView(this);
		statusText.setTextSize(settings.fontSize);
		statusText.setTextColor(Color.BLACK);
		statusText.setTypeface(Typeface.create(resources.getStringArray(R.array.fontArray)[settings.font],
																							settings.fontType));
		statusText.setBackgroundColor(0xfff0f0f0);
		statusText.setGravity(Gravity.TOP);
		statusText.setPadding(8, 8, 8, 8);
		// Links are on by default; the check further down may turn them off.
		statusText.setAutoLinkMask(Linkify.ALL);
		statusText.setLinksClickable(true);
		commentsLinksEnabled = true;
		// Debug log for engine traffic and internal messages, in monospace.
		debugView = new TextView(getBaseContext());
		debugView.setTextSize(settings.fontSize);
		debugView.setTextColor(0xffa0a0a0);
		debugView.setTypeface(Typeface.MONOSPACE);
		debugView.setBackgroundColor(0xfff0f0f0);

		LayoutInflater inflater = (LayoutInflater) getBaseContext().
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Tools tab: the edit radio buttons with their spinners, the label field and the lock
		// symbol.
		toolsView = inflater.inflate(R.layout.tools_layout, scrollView, false);
		toolsView.setBackgroundColor(0xfff0f0f0);
		setupRadioButton = toolsView.findViewById(R.id.toolsRadioButtonSetup);
		labelRadioButton = toolsView.findViewById(R.id.toolsRadioButtonLabel);
		markRadioButton = toolsView.findViewById(R.id.toolsRadioButtonMark);
		playRadioButton = toolsView.findViewById(R.id.toolsRadioButtonPlay);
		// Play is the starting tool, matching the board's normal mode.
		playRadioButton.setChecked(true);

		lockSymbolView = toolsView.findViewById(R.id.lockSymbolTextView);
		lockSymbolView.setText("\uD83D\uDD13");	// open padlock
		lockSymbolView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Game game_ = currentGame;
				// Tapping the lock flips isNewGame. False means locked, and passButtonPressed then
				// asks before adding a move.
				game_.isNewGame = ! game_.isNewGame;
				updateLockSymbol();
			}
		});

		isScoring = false;
		editSpinner = toolsView.findViewById(R.id.setupSpinner);
		// This listener also fires when the same entry is picked again, so re-choosing the current
		// tool arms the board again.
		editSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onToolsRadioButtonClicked(editSpinner);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		markSpinner = toolsView.findViewById(R.id.markSpinner);
		markSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onToolsRadioButtonClicked(markSpinner);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// one listener shared by the tree, rating, misc and search spinners
		AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				handleSpinnerSelection(parent, position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		editTreeSpinner = toolsView.findViewById(R.id.editTreeSpinner);
		// The tree, rating, misc and search spinners share one listener, and
		// handleSpinnerSelection tells them apart by the spinner passed in.
		editTreeSpinner.setOnItemSelectedListener(spinnerListener);

		rateMoveSpinner = toolsView.findViewById(R.id.rateMoveSpinner);
		rateMoveSpinner.setOnItemSelectedListener(spinnerListener);

		rateStateSpinner = toolsView.findViewById(R.id.rateStateSpinner);
		rateStateSpinner.setOnItemSelectedListener(spinnerListener);

		miscSpinner = toolsView.findViewById(R.id.miscSpinner);
		miscSpinner.setOnItemSelectedListener(spinnerListener);

		labelField = toolsView.findViewById(R.id.labelField);
		labelField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each text change re-arms the label tool with the new text, so the next tap
				// places the edited label.
				onToolsRadioButtonClicked(labelField);
			}
		});
		incLblChkBox = toolsView.findViewById(R.id.incLblChkBox);

		// Bottom Panel setup - right column

		searchView = inflater.inflate(R.layout.search_layout, scrollView, false);
		searchView.setBackgroundColor(0xfff0f0f0);
		searchDataSpinner = searchView.findViewById(R.id.searchDataSpinner);
		searchDataSpinner.setOnItemSelectedListener(spinnerListener);
		((CheckBox)searchView.findViewById(R.id.autoSearchChkBox)).setChecked(settings.autoSearch);
		((CheckBox)searchView.findViewById(R.id.autoSearchChkBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The auto-search choice is saved immediately.
				settings.autoSearch = isChecked;
				settings.save();
			}
		});

		// Bottom Panel setup

		infoBar =
			 findViewById(R.id.infoBar);
		// Tabs are added in a fixed order: comments, tools, then search and debug only when
		// enabled; the first one is selected.
		infoBar.setMainActivity(this);
		infoBar.setContainer(scrollView);
		infoBar.addItem(resources.getString(R.string.comments), statusText, View.FOCUS_UP);
		infoBar.addItem(resources.getString(R.string.tools), toolsView, View.FOCUS_UP);
		if (settings.search) {
			infoBar.addItem(resources.getString(R.string.search), searchView, View.FOCUS_UP);
		}
		if (settings.showDebugTab) {
			infoBar.addItem(resources.getString(R.string.debug), debugView, View.FOCUS_DOWN);
		}
		infoBar.moveSelection(0);
		// The info bar is one sixteenth of the longer screen side: on a 1920 by 1080 screen, 120
		// pixels.
		infoBar.getLayoutParams().height = Math.max(screenWidth, screenHeight) / 16;
		infoBar.requestLayout();
		buttonBar = findViewById(R.id.bottomButtons);
		// The layout height is kept in baseCellSize before scaling: 100 with a buttonHeight of 1.2
		// gives a 120-pixel bar.
		baseCellSize = buttonBar.getLayoutParams().height;
		buttonBar.getLayoutParams().height = (int)(baseCellSize * settings.buttonHeight);
		buttonBar.requestLayout();
		upButton = findViewById(R.id.upButton);
		downButton = findViewById(R.id.downButton);
		passButton = findViewById(R.id.passButton);
		fwdButton = findViewById(R.id.fwdButton);
		bckButton = findViewById(R.id.bckButton);
		resignButton = findViewById(R.id.resignButton);
		// The resign button is hidden entirely when the settings ask for it.
		resignButton.setVisibility(settings.hideResignButton ? View.GONE : View.VISIBLE);

		// set gesture detectors
		final GestureDetector gd = new GestureDetector(this,
			new PanelGestureListener());
		// Touches on the comment panel go first to the pinch-to-zoom handler, then to the gesture
		// detector for double tap, fling and long press, and otherwise count as a click.
		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			@SuppressWarnings("SimplifiableIfStatement")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (dispatchTouch(MainActivity.this, v, event)) return true;

				if (gd.onTouchEvent(event)) return true;

				v.performClick();
				return false;
			}
		};
		gesturesEnabled = true;
		scrollView.setOnTouchListener(touchListener);
		statusText.setOnTouchListener(touchListener);

		// infoBar, buttons
		final InfoBarTouchListener infoBarListener = new InfoBarTouchListener();
		// One listener serves the info bar, where it handles resizing drags, and the four
		// navigation buttons, where it handles stepping drags.
		infoBar.setOnTouchListener(infoBarListener);
		fwdButton.setOnTouchListener(infoBarListener);
		bckButton.setOnTouchListener(infoBarListener);
		upButton.setOnTouchListener(infoBarListener);
		downButton.setOnTouchListener(infoBarListener);

		// buttons
		final RepeatButtonListener repeatButtonListener = new RepeatButtonListener();
		// Long presses on the navigation buttons start auto-repeat.
		fwdButton.setOnLongClickListener(repeatButtonListener);
		bckButton.setOnLongClickListener(repeatButtonListener);
		upButton.setOnLongClickListener(repeatButtonListener);
		downButton.setOnLongClickListener(repeatButtonListener);
		// Other Initialization

		try {
			// Setting the text goes through auto-linking; a failure whose message mentions webview
			// turns linking off for this session.
			statusText.setText(null);
		} catch (Exception e) {
			String message = e.getMessage();
			logDebug(message + "\n");
			if (message != null && message.toLowerCase().contains("webview")) {
				statusText.setAutoLinkMask(0);
				statusText.setLinksClickable(false);
				commentsLinksEnabled = false;
			}
		}

		if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
			try {
				// From Android N, putting a file: URI into an intent can throw. The hidden
				// StrictMode method is called by reflection so file URIs built with Uri.fromFile
				// can still be handed to other apps; a failure is only logged.
				StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
			} catch (Exception e) {
				logDebug("Caught exception " + e.getMessage() + "\n");
			}
		}
		// install the engines if the settings were missing or the version changed
		boolean installEngines = settings.engines.size() == 0;
		// analysisParams holds the title of the last version that ran. Any difference means a
		// first run, which clears doNotInstallAgain, recomputes the ads choice and, on API 15 and
		// later, allows reinstalling the engines.
		String appParams = settings.analysisParams;
		if (appParams == null || ! appParams.equals(appTitle)) {   //with version info
			settings.analysisParams = appTitle;
			settings.doNotInstallAgain = false;
			settings.showAds  = canShowAds();
			settings.save();
			installEngines |= Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
		}
		// Installing runs when there are no engines or the version changed, unless the user chose
		// not to be asked again after a failure.
		if ( installEngines  &  ! settings.doNotInstallAgain ) {
			EngineInstallTask engineInstaller = new EngineInstallTask();
			engineInstaller.execute();
		}
		// Create or load the game
		pendingIntent = null;
		// A file opened from another app is loaded at once, locked when settings.openFilesLocked
		// is set; when no file can be resolved, the intent is kept in pendingIntent.
		Intent intent = getIntent();
		String action = intent.getAction();
		if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_EDIT) ||
				action.equals(Intent.ACTION_PICK) || action.equals(Intent.ACTION_SEND))) {
			FileUtils.requestReadStoragePermission(this);
			try {
				sgfFile = app.board.FileUtils.resolveIntentFile(this, intent);
				if ( sgfFile != null ) {
					currentGame = new Game(sgfFile);
					currentGame.isNewGame = ! settings.openFilesLocked;
					settings.computerPlayer = 2;
				} else {
					pendingIntent = intent;
				}
			} catch (IOException e) {
				// A load failure shows the debug log text and the error, and the only button
				// closes the activity.
				new AlertDialog.Builder(this).
					setTitle(R.string.FailedToLoad).
						setMessage(debugView.getText().toString() +
							e.getMessage()).
							setCancelable(false).
							setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int whichButton) {
										finish();
									}
								}
							).show();
			}
		}
		// Autosave file

		File autosaveFolder = context.getFilesDir();
		// The autosave files live in internal storage, or in storageDir when there is none. The
		// .asv file receives the moves of a new game, and the .sgf one is what the recover menu
		// item reads.
		String path = autosaveFolder != null ? autosaveFolder.toString() :
			storageDir;
		exportFile = new File(path, "gridmaster_autosave_game.asv");
		tempFile = new File(path, "gridmaster_autosave_game.sgf");
		// Recovery is tried only when nothing else was loaded and the autosave file is larger than
		// 64 bytes.
		if (currentGame == null && exportFile.exists() && exportFile.length() > 64) {
			// recover the autosaved game
			try {
				currentGame = new Game(exportFile);
				// When autosaveCleanTree accepts the recovered tree, its file is reopened in
				// append mode so further moves extend it; otherwise the recovered game is dropped.
				if (currentGame.autosaveCleanTree()) {
					Game game = currentGame;
					File saveFile = exportFile;
					// reopen the autosave file for appending
					if (game.saveStream == null) {
						game.pendingCloses = 0;
						try {
							game.file = saveFile;
							game.saveStream = new FileOutputStream(saveFile, true);
						} catch (FileNotFoundException e) {
							showResourceMessage(R.string.FailedToReopenAutosaveFile);
						}
					}
					// A recovered game is unlocked.
					currentGame.isNewGame = true;
					showResourceMessage(R.string.RecoveredAutosaveGame);
				} else {
					currentGame = null;
				}
			} catch (IOException e) {
				showResourceMessage(R.string.OpenAutosaveGameFailed);
			}
		}
		// Either way onGameLoaded runs: startNewGame calls it after the engine connects, or at
		// once without an engine.
		if (currentGame == null) {
			startNewGame();
		  } else {
			onGameLoaded();
		}
		applyKeepScreenOn();
		// The clipboard is read at start, so an SGF text copied in another app is ready to paste.
		clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		selectedTab = 0;
		clipboardPending = false;
		pasteSgfFromClipboard();
		// Ads are shown when enabled. Otherwise every sixteenth run (runCount 16, 32, ...) checks
		// again whether they may be shown, but only while the game holds nothing but handicap
		// setup.
		if ( settings.showAds ) {
			showAds();
		} else if ((settings.runCount & 0xF) == 0) {	// every 16 runs
			if ( currentGame.isHandicapOnly() ) {
				settings.showAds  = canShowAds();
				settings.save();
			}
		}
		// Tips appear when enabled, and also on runs whose count is 8 modulo 16, such as 8, 24 and
		// 40, even when turned off.
		if ( settings.showTips || (settings.runCount & 0xF) == 8 ) {
			showTipDialog();
		}
		autoPlay = true;
	}

	//----- Activity life cycle

	@Override
	public void onDestroy() {
		// the engine process belongs to this activity and ends with it, and so do the sound players
		detachEngine();
		// onCreate may return before it makes the board views
		if (boardView != null)
			boardView.soundPlayer.release();
		if (overlayView != null)
			overlayView.soundPlayer.release();
		// Another activity may already have replaced instance, so only this activity's own entry
		// is cleared.
		if (instance == this) {
			instance = null;
		}
		paused = true;
		// The external cache is deleted only when enabled, and only when its path contains both
		// checked substrings.
		if (cacheCleanupEnabled) {
			File externalCacheDir = getExternalCacheDir();
			if (externalCacheDir != null) {
				String path = externalCacheDir.getPath();
				if (path.contains("evmera") && path.contains("cache")) {
					app.board.FileUtils.deleteRecursively(externalCacheDir);
				}
			}
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		// Leaving the screen ends any auto-repeat.
		pressedView = null;
		String data;
		// An in-app copy is put on the system clipboard only now, when leaving, as SGF text in the
		// document's charset; the platform charset is used if that name is unknown. Texts shorter
		// than 4 characters are not copied, and clipboard refusals are only logged.
		if (clipboard != null  &&  clipboardPending) {
			clipboardPending = false;
			SgfDocument.GameNode node = clipboardSource;
			if (node != null) {
				byte[] bytes = SgfDocument.nodeToBytes(node.outerDocument(), node);
				try {
					data = new String(bytes, node.outerDocument().charsetName);
				} catch (UnsupportedEncodingException e) {
					LogBuilder.start("UnsupportedEncodingException:").append(e.getMessage()).toString();
					data = new String(bytes);
				}
				if ( data.length() >= 4 ) {
					try {
						clipboard.setPrimaryClip(ClipData.newPlainText("text", data));
					} catch (SecurityException | IllegalStateException e) {
						LogBuilder.start("SecurityException:").append(e.getMessage()).toString();
					}
				}
			}
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// instance is set again, since another activity may have taken it while this one was
		// hidden.
		instance = this;
		applyLocale(this);
		// connect to the default engine automatically
		if ( autoPlay && isEngineSlotFree() && isIdle() ) {
			Settings s = settings;
			ConnectEngineTask cet = new ConnectEngineTask(
					this, s.engines.get(s.currentEngine));
			// The callback clears boardUpdatePending after starting the clock, so a board update
			// waiting for the engine happens once.
			cet.onConnected = new Callable<Object>() {
				@Override
				public Object call() {
					if (boardUpdatePending) {
						startClock();
						boardUpdatePending = false;
					}
					return null;
				}
			};
			cet.execute();
		}
	}

	//--------- Search & Reposition


	public void onSearchButtonClicked(View view) {
		// Starts a background scan of the search paths for the current position. A null view comes
		// from internal calls, which do not mark the search as requested by the user.
		FileUtils.requestReadStoragePermission(this);
		ensureSearchResults();
		if ( view != null ) searchResults.requested = true;
		SearchResults controller = searchResults;
		Game game = currentGame;
		// start a new scan only if none is running
		if ((controller.thread == null || !controller.thread.isAlive()) && controller.lock.tryLock()) {
			// tryLock followed by unlock only checks that no other thread holds the search lock. A
			// new FileScanThread starts only when no scan thread is alive and the lock is free.
			controller.lock.unlock();
			controller.thread = new FileScanThread(controller, game);
			controller.thread.start();
		}
	}
	// In full screen the immersive flags are set again each time the window regains focus.
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if ( hasFocus && settings.fullScreen && decorView != null  &&
				Build.VERSION.SDK_INT >= 19) {
			decorView.setSystemUiVisibility( // Set the content to appear under the system bars so that the
				// content doesn't resize when the system bars hide and show.
				View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					// Hide nav bar
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					// Hide status bar
					| View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
	}

	// Plays a pass for the side to move. In a special board mode the button reads Done, and
	// leaving with cancel false makes a score final. A busy engine blocks the press, and a locked
	// game allows only a pass that already exists in the record.
	public void passButtonPressed(View v)
	{
		if(leaveViewMode(false))
			return;
		if(releasePressedView())
			return;
		// In a locked game the pass is allowed only when the current node already has a pass child
		// for the side to move; otherwise the user is asked to unlock.
		if(!currentGame.isNewGame && !currentGame.current.node.hasChildMatching(new Move(-1, -1, currentGame.current.toPlay)))
		{
			promptUnlockTree();
			return;
		}
		Game.GameNode cn = currentGame.current;
		// Recorded before passing, since the pass itself may add a child.
		boolean hadBranch = (cn.child != null);
		currentGame.pass(currentGame.current.toPlay, null);
		if(engine != null)
		{
			// If the engine refuses the pass it is taken back, keeping the board and the engine in
			// step.
			if(!engine.playMove(currentGame.current.move))
			{
				currentGame.undoStep();
				return;
			}
			// A pass sets anomalyFlags bits only after the first pass off an existing branch in an
			// engine game. Bit 1 is set when hasEngineMark is set, and bit 2 as described below.
			if(hadBranch && checkColorMismatch)
			{
				if(hasEngineMark)
					anomalyFlags |= 1;
				// the passing side is the same as the side of the engine
				if((cn.toPlay == blackStone) == (playerColor == 'B'))
					anomalyFlags |= 2;
			}
		}
		refreshUi();
		// A pass that ends the game moves straight into scoring.
		if(currentGame.isOver())
			scorePosition();
	}

	// Returns false only when an engine is attached to this activity and its current game, runs
	// the configuration of the selected engine entry, and is still alive. Any other state needs a
	// new connection, so callers connect only when this is true.
	public final boolean isIdle()
	{
		if (engine != null)
		{
			EngineEntry entry = settings.engines.get(settings.currentEngine);

			boolean isAlive = false;
			if(engine.activity == this && engine.game == currentGame
			&& entry != null && entry.sameAs(engine.config) && engine.isEngineAlive())
				isAlive = true;
			if(isAlive)
				return false;
		}
		return true;
	}

	/** Refresh the UI, the board and the navigation buttons
	 */
	public void refreshUi()
	{
		// Any redraw stops a running auto-repeat.
		pressedView = null;
		// clear cache
		boardView.lastDrawn = null;
		boardView.postInvalidate();
		if(overlayView != null)
			overlayView.postInvalidate();
		// previous and next step through the siblings of the current node
		int xCount = currentGame.current.node.getSiblingCount();
		if(xCount > 1)
		{
			upButton.setVisibility(View.VISIBLE);
			downButton.setVisibility(View.VISIBLE);
			int myIndex = currentGame.current.node.getIndexInParent();
			// Dimmed buttons use 0x30000000, a mostly transparent black. Example: with three
			// siblings and the current one first, the up button is dimmed and the down button
			// black.
			upButton.setTextColor(myIndex > 0 ? Color.BLACK : 0x30000000);
			downButton.setTextColor(myIndex < xCount - 1 ? Color.BLACK : 0x30000000);
		}
		else
		{
			upButton.setTextColor(0x30000000);
			downButton.setTextColor(0x30000000);
		}
		// Forward is active when the current position has a next move, and back when it has a
		// parent.
		if(currentGame.current.hasNext())
		{
			fwdButton.setTextColor(Color.BLACK);
		}
		else
			fwdButton.setTextColor(0x30000000);
		if(currentGame.current.parent != null)
			bckButton.setTextColor(Color.BLACK);
		else
			bckButton.setTextColor(0x30000000);
		Game.GameNode current = currentGame.current;
		// The rest runs only when the shown node changed since the last refresh, so messages and
		// results are not printed twice.
		if(shownNode != current)
		{
			// A lone root with no children yet receives the default properties from
			// settings.sgfDefs.
			if(current.parent == null)
			{
				if(current.child == null)
				{
					SgfDocument.GameNode rootNode = current.node;
					if(rootNode != null)
						rootNode.addProperties(settings.sgfDefs, true, 807);
				}
			}
			infoBar.postInvalidate();
			if(boardView.getViewMode() == ClickMode.NORMAL)
			{
				setSearchStatus("");
				Move move = currentGame.current.move;
				// A move that was not placed on the board and is not missing gets its description
				// printed.
				if(move != null && !move.isPlaced() && !currentGame.current.move.isMissing())
					printComment(currentGame.current.move.describe() + "\n");
				// the node has properties that judge the move or the position
				if((currentGame.current.node.properties.flags & 4) != 0)
				{
					ArrayList properties = currentGame.current.node.properties;
					Resources rc = MainActivity.resources;
					StringBuilder sb = new StringBuilder();
					if(rc != null)
					{
						// The case numbers are PropertyType ordinals of the annotation properties,
						// and a number above 1 selects the stronger wording. The Value property
						// prints its first value instead of a fixed sentence.
						for (SgfDocument.Property p : (ArrayList<SgfDocument.Property>) properties)
						{
							if((p.type.flags & 4) == 0)
								continue;
							int id = 0;
							switch(p.type.ordinal())
							{
								case 3:
									if(p.getNumber() > 1)
										id = R.string.ThePlayedMoveIsVeryBad;
									else
										id = R.string.ThePlayedMoveIsBad;
									break;
								case 4:
									id = R.string.ThePlayedMoveIsDoubtful;
									break;
								case 5:
									id = R.string.ThePlayedMoveIsInteresting;
									break;
								case 10:
									if(p.getNumber() > 1)
										id = R.string.ThePlayedMoveIsVeryGood;
									else
										id = R.string.ThePlayedMoveIsGood;
									break;
								case 21:
									if(p.getNumber() > 1)
										id = R.string.ThePositionIsJoseki;
									else
										id = R.string.ThePositionIsEven;
									break;
								case 23:
									if(p.getNumber() > 1)
										id = R.string.ThePositionIsVeryGoodForBlack;
									else
										id = R.string.ThePositionIsGoodForBlack;
									break;
								case 24:
									if(p.getNumber() > 1)
										id = R.string.ThePositionIsVeryGoodForWhite;
									else
										id = R.string.ThePositionIsGoodForWhite;
									break;
								case 25:
									if(p.getNumber() > 1)
										id = R.string.ThePositionIsVeryHot;
									else
										id = R.string.ThePositionIsHot;
									break;
								case 34:
									if(p.getNumber() > 1)
										id = R.string.ThePositionIsVeryUnclear;
									else
										id = R.string.ThePositionIsUnclear;
									break;
								case 35:
									sb.append(rc.getString(R.string.Value)).append(" = ").append(p.values.get(0)).append("\n");
									continue;
							}
							if(id == 0)
								continue;
							sb.append(rc.getString(id));
							sb.append("\n");
						}
					}
					else
					{
						// no resources available, use the English texts
						for (SgfDocument.Property p : (ArrayList<SgfDocument.Property>) properties)
						{
							if((p.type.flags & 4) == 0)
								continue;
							switch(p.type.ordinal())
							{
								case 23:
								case 24:
									sb.append("The position is ");
									if(p.getNumber() > 1)
										sb.append("very ");
									sb.append("good for ");
									sb.append(p.type == SgfDocument.PropertyType.GB?"Black\n":"White\n");
									break;
								case 35:
									sb.append("Value = ").append(p.values.get(0)).append("\n");
									break;
								case 34:
									sb.append("The position is ");
									if(p.getNumber() > 1)
										sb.append("very ");
									sb.append("unclear\n");
									break;
								case 3:
									sb.append("The played move is ");
									if(p.getNumber() > 1)
										sb.append("very ");
									sb.append("bad\n");
									break;
								case 4:
									sb.append("The played move is doubtful.\n");
									break;
								case 5:
									sb.append("The played move is interesting.\n");
									break;
								case 10:
									sb.append("The played move is ");
									if(p.getNumber() > 1)
										sb.append("very ");
									sb.append("good\n");
									break;
								case 25:
									sb.append("This node is a ");
									if(p.getNumber() > 1)
										sb.append("critical ");
									sb.append("hotspot\n");
									break;
								case 21:
									sb.append("The position is even");
									if(p.getNumber() > 1)
										sb.append(", this is a main\tvariation of this joseki/opening");
									sb.append("\n");
									break;
							}
						}
					}
					printComment(sb.toString());
				}
				// show the comment of the node
				if((currentGame.current.node.properties.flags & 1) != 0)
					displayMessage(currentGame.current.node.properties.getText(SgfDocument.PropertyType.C) + "\n");
				// switch back to the play mode
				if(!playRadioButton.isChecked())
					onToolsRadioButtonClicked(null);
			}
			// The result text is rebuilt for each node: the diagram name from FG when its value
			// has bit 2 clear or bit 0x8000 set, then the node name from N joined with a colon.
			// Example: FG name Dia 1 and N joseki give Dia 1 : joseki.
			currentGame.result = null;
			if(currentGame.current.node.properties.hasProperty(SgfDocument.PropertyType.FG))
			{
				SgfDocument.NumberValue number = currentGame.current.node.properties.getNumber(SgfDocument.PropertyType.FG, 0);
				if(number != null && ((number.value & (1 << 1)) == 0 || (number.value & 0x8000) != 0))
				{
					String t2 = currentGame.current.node.properties.getCompositePart(SgfDocument.PropertyType.FG, 1);
					if(t2 != null && t2.length() > 0)
						currentGame.result = t2;
				}
			}
			if(currentGame.current.node.properties.hasProperty(SgfDocument.PropertyType.N))
			{
				String strResult = currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.N);
				if(strResult != null && strResult.length() > 0)
				{
					if(currentGame.result != null)
						currentGame.result += " : " + strResult;
					else
						currentGame.result = strResult;
				}
			}
			// Resign button state. In an unlocked game still in play, at the tip of the line a
			// placed move with at most one pass before it allows resigning, while two passes offer
			// a new game. Ended, timed-out or locked games offer a new game and report their
			// result.
			if(!currentGame.timeoutFired && !currentGame.isOver() && currentGame.isNewGame)
			{
				Game.GameNode node = currentGame.current;
				if(node.child == null && node.move != null)
				{
					// A node whose SGF node has children outside the current line offers a new
					// game.
					if(node.node.children.size() <= 0)
					{
						if(currentGame.current.consecutivePasses <= 1)
						{
							if(currentGame.current.move.isPlaced())
								updateResignButton(0);
						}
						else
							updateResignButton(1);
					}
					else
						updateResignButton(1);
				}
				else
				{
					Game.GameNode child = currentGame.current.child;
					// At a node followed by an ending pass, and with no RE in the root, resigning
					// is offered again.
					if(child != null && child.isEnded() && currentGame.current.child.move.isPass()
						&& !currentGame.current.node.getDisplayNode().properties.hasProperty(SgfDocument.PropertyType.RE))
						updateResignButton(0);
				}
			}
			else
			{
				updateResignButton(1);
				reportGameResult();
			}
			// With the search panel shown, the cached result for this node is looked up by the
			// node's identity hash.
			if(isSearchPanelShown())
			{
				SearchResults helper = searchResults;
				SearchResults.CacheEntry result = helper.cache.get(System.identityHashCode(helper.activity.currentGame.current.node));
				boolean searchRestarted = false;
				// No cached result: when auto search is on and the move just played carries a
				// label in the parent's cached result, a new search starts and shows its own
				// result later.
				if(result == null)
				{
					// a move found among the results of the parent node starts a new search
					MainActivity activity = helper.activity;
					if(activity.settings.autoSearch)
					{
						Game.GameNode node = activity.currentGame.current;
						if(node != null && node.parent != null && node.parent.node != null)
						{
							SgfDocument.GameNode parentNode = node.parent.node;
							SearchResults.CacheEntry parentResult = helper.cache.get(System.identityHashCode(parentNode));
							if(parentResult != null && parentNode.properties.findLabel(parentResult.points, node.move.column, node.move.row) != null)
							{
								activity.onSearchButtonClicked(null);
								searchRestarted = true;
							}
						}
					}
				}
				// Otherwise the cached result, possibly null, is shown.
				if(!searchRestarted)
					helper.showResult(result);
			}
			// Marks this node as handled for the check at the top.
			shownNode = currentGame.current;
		}
	}

	/** Check whether an engine can be connected; otherwise detach a running engine
	 */
	public final boolean isEngineSlotFree()
	{
		// True when the settings want an engine (computerPlayer not 2 and a valid engine index)
		// and no connection attempt holds the ConnectEngineTask lock. The lock is probed by
		// acquiring and releasing it at once.
		if (settings.computerPlayer != 2
			&& settings.currentEngine >= 0 && settings.currentEngine < settings.engines.size())
		{
			boolean busy;
			if (ConnectEngineTask.lock.tryAcquire())
			{
				ConnectEngineTask.lock.release();
				busy = false;
			}
			else
				busy = true;
			if (!busy)
				return true;
		}
		// Every false answer also detaches a live engine, including when a connection attempt is
		// still running.
		if(engine != null && engine.isEngineAlive())
			detachEngine();
		return false;
	}

	// Starts a game from the settings. An unfinished engine game is resigned and its file closed,
	// and the new game gets a fresh autosave file. With an engine wanted, the new game becomes
	// current only when the engine has connected, inside ConnectEngineTask.complete; the callback
	// then names the players and may ask for the first move.
	public final void startNewGame()
	{
		leaveViewMode(true);
		sgfFile = null;
		if(currentGame != null)
		{
			resignGame();
			currentGame.closeFile();
		}
		checkColorMismatch = false;
		hasEngineMark = false;
		// The anomaly record starts empty for each game.
		anomalyFlags = 0;
		sendEvent("game", "size", settings.boardWidth + "x" + settings.boardHeight, null);
		// create a new game and set the output file
		Game game = new Game(settings.boardWidth, settings.boardHeight, settings.komi, settings.timeSystem, settings.handicap, settings.ruleSet);
		// The new game writes its moves to exportFile, replacing the old content, in the
		// platform's default charset.
		File saveFile = exportFile;
		if(game.saveStream != null)
			game.closeFile();
		game.currentDepth = -1;
		game.writtenDepth = -1;
		game.pendingCloses = 0;
		try
		{
			game.file = saveFile;
			game.saveStream = new FileOutputStream(saveFile);
			game.tree.setCharset(Charset.defaultCharset());
			game.syncAutoSave();
		}
		catch (FileNotFoundException e)
		{
			showResourceMessage(R.string.FailedToOpenAutosaveFile);
		}
		// Only when there is no game at all is the new game made current here; otherwise the old
		// game stays on screen until the engine path or the else branch replaces it.
		if(currentGame == null)
			currentGame = game;
		// connect to the engine first if one is used
		if (isEngineSlotFree())
		{
			// The task carries the new game, and complete() makes it current.
			ConnectEngineTask startNewGame = new ConnectEngineTask(this, settings.engines.get(settings.currentEngine));
			startNewGame.game = game;
			startNewGame.onConnected = new Callable<Object>()
			{
				@Override
				public Object call()
				{
					if(engine != null)
					{
						String nameStart = engine.engineName + " (" + engine.engineVersion;
						// Example: engine X version 1.0 at level 5 is named X (1.0, level 5); a
						// negative level leaves out the level part.
						String name = (engine.level >= 0 ? nameStart + ", level " + engine.level : nameStart) + ")";
						if(settings.computerPlayer < 2)
						{
							currentGame.setPlayerName(settings.computerPlayer, name);
							// playerColor records the engine's colour as a letter.
							playerColor = settings.computerPlayer == getColorBlack()? 'B': 'W';
							if(engine != null && engine.engineName != null)
							{
								sendEvent("game", "engine", engine.engineName, (long)engine.level);
								checkColorMismatch = true;
								animationSpeed = 0.5f;

								engineDescription = engine.engineName;
								if(engine.level >= 0)
									engineDescription += " (lvl " + engine.level + ")";
								// Example: the engine on white, 19 by 19, no handicap and komi 6.5
								// give W 19x19 h0 k6.5. The time control ordinal is added after t
								// when its flags have bit 1 or 2 set.
								gameDescription = playerColor + " " + currentGame.height + "x" + currentGame.width + " h" + currentGame.handicap + " k" + currentGame.komi;
								if((currentGame.tc.flags & 3) != 0)
									gameDescription += " t" + currentGame.tc.ordinal();
							}
							else
							{
								checkColorMismatch = false;
							}
							// the engine is to move
							if (currentGame.current.toPlay == settings.computerPlayer)
							{
								startClock();
								engine.sendGenmove();
							}
						}
						else
							playerColor = ' ';
					}
					// Player names and onGameLoaded run in both branches, after the game is
					// current.
					applyPlayerNames();
					onGameLoaded();
					return null;
				}
			};
			startNewGame.execute();
		}
		else
		{
			currentGame = game;
			applyPlayerNames();
			onGameLoaded();
		}
	}

	/** Load the file behind an uri, or go to the given branch and move when it is the current file
	 * \param uri for the file
	 * \param scheme for uri
	 * \param branchId branch to go to
	 * \param moveNr move to go to
	 */
	public void loadFromUri(Uri uri, String scheme, final int branchId, int moveNr)
	{
		String msg = "uri=" + uri + " scheme=" + scheme;
		try
		{
			// A file that cannot be resolved ends the call without a message.
			sgfFile = app.board.FileUtils.resolveFile(this, uri, scheme);
			if(sgfFile == null)
				return;
			// When the file is the one already open, the call only moves to the requested branch
			// and move.
			if(sgfFile.equals(currentGame.tree.file))
			{
				currentGame.goToGameMove(branchId, moveNr);
				refreshUi();
			}
			else
			{
				Game game = new Game(sgfFile);
				// switch to the proper branch or move for the file
				if(branchId > 0 || moveNr > 0)
					game.goToGameMove(branchId, moveNr);
				// openFilesLocked is passed on, so the game opens locked when that setting is on.
				setCurrentGame(game, settings.openFilesLocked);
			}
		}
		catch (IOException e)
		{
			logDebug(resources.getString(R.string.FailedToLoad) + uri + "\n");
			AlertDialog.Builder bb = new AlertDialog.Builder(this)
			.setTitle(R.string.FailedToLoad)
			.setMessage(e.getMessage())
			.setCancelable(false);
			DialogInterface.OnClickListener okClickListener;
			int positiveAction;
			// offer a zip file to another app
			if(pendingIntent != null && sgfFile != null && sgfFile.getName().toLowerCase().contains("zip"))
			{
				// A failing zip from another app is copied to a unique name in Downloads where
				// possible, and the dialog offers opening it in another app. Both of those buttons
				// then close the activity through onBackPressed.
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
				try
				{
					sgfFile = app.board.FileUtils.copyFile(sgfFile, app.board.FileUtils.uniqueFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sgfFile.getName()));
				}
				catch (IOException dx)
				{
					// the file is offered from where it is
				}
				bb.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						onBackPressed();	// close activity
					}
				});
				positiveAction = R.string.askOtherApp;
				okClickListener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setDataAndType(Uri.fromFile(sgfFile), "application/zip");
						startActivitySafely(intent);
						onBackPressed();	// close activity
					}
				};
			}
			else
			{
				positiveAction = android.R.string.ok;
				okClickListener = null;
			}
			bb.setPositiveButton(positiveAction, okClickListener);
			bb.show();
		}
	}

    // Handles a selection in one of the toolbar spinners and resets that spinner afterwards.
    public final void handleSpinnerSelection(AdapterView spinner, int position) {
        // Entry 0 of each spinner does nothing, and each branch returns the spinner to it
        // afterwards, so picking the same action twice in a row still fires.
        AlertDialog.Builder ad;

        if (spinner == editTreeSpinner) {
            if (position > 0) {
                SgfDocument.GameNode gnTemp, gnCurr;
                Game.GameNode posCurr;
                switch (position) {
                    case 1:
                        // Tree edits act on the SGF node behind the current position; order
                        // changes show after refreshUi.
                        currentGame.current.node.moveAncestorsToFront();
                        refreshUi();
                        break;
                    case 2: //move to front
                        currentGame.current.node.moveToFront();
                        refreshUi();
                        break;
                    case 3: //move left
                        gnCurr = currentGame.current.node;
                        gnTemp = gnCurr.parent;
                        int x;
                        // Swaps with the left sibling: children a, b, c with b current become b,
                        // a, c. A first child stays put.
                        if (gnTemp != null && (x = gnTemp.children.indexOf(gnCurr)) > 0) {
                            gnTemp.children.set(x, gnTemp.children.get(x - 1));
                            gnTemp.children.set(x - 1, gnCurr);
                        }
                        refreshUi();
                        break;
                    case 4: //move right
                        gnCurr = currentGame.current.node;
                        gnTemp = gnCurr.parent;
                        // Swaps with the right sibling; a last child stays put.
                        if (gnTemp != null && (x = gnTemp.children.indexOf(gnCurr)) < gnCurr.parent.children.size() - 1) {
                            gnTemp.children.set(x, gnTemp.children.get(x + 1));
                            gnTemp.children.set(x + 1, gnCurr);
                        }
                        refreshUi();
                        break;
                    case 5: //select
                        currentGame.current.node.makeCurrent();
                        break;
                    case 6: //delete
                        posCurr = currentGame.current;
                        // Delete removes the node from both the SGF tree and the game line.
                        posCurr.node.makeCurrent();
                        posCurr.node.detach();
                        posCurr.detach();

                        // A stale engine is set up again before its next scoring request.
                        if (engine != null) {
                            // mark the engine's position as out of date
                            engine.stale = true;
                        }

                        refreshUi();
                        break;
                    case 7: //paste
                        // The clipboard is read again first, so a text copied elsewhere is
                        // offered.
                        pasteSgfFromClipboard();
                        SgfDocument.GameNode node = currentGame.current.node.switchToSelected();

                        if (node != null && node != currentGame.current.node) {
                            // Items are the pasted node's property names, followed by four
                            // combined choices, plus one for a new root when the current position
                            // has no parent. Example: 3 properties below the root give 7 items
                            // with item 6, attach subtree, preselected; at the root, 8 items with
                            // item 7 preselected.
                            int length = node.properties.size();
                            // a node without parent also offers attaching as new root
                            int cn = currentGame.current.parent != null ? 4 : 5;
                            CharSequence[] items = new CharSequence[length + cn];

                            final int[] toSave = {0};    // must be final

                            for (int xx = 0; xx < length; ++xx) {
                                items[xx] = node.properties.get(xx).type.name();
                            }

                            items[length] = resources.getString(R.string.AllProps);
                            items[length + 1] = resources.getString(R.string.AllPlusChildNodes);
                            items[length + 2] = resources.getString(R.string.AttachNode);
                            items[length + 3] = resources.getString(R.string.AttachSubtree);

                            if (cn > 4) {
                                toSave[0] = length + 4;
                                items[length + 4] = resources.getString(R.string.AttachNewRoot);
                            } else {

                                //default mode: attach the subtree
                                toSave[0] = length + 3;
                            }

                            ad = new AlertDialog.Builder(this);
                            ad.setTitle(R.string.PasteOptions);

                            ad.setSingleChoiceItems(items, toSave[0], new SelectionClickListener(this, toSave))
                                    .setPositiveButton(android.R.string.ok, new ModeChoiceClickListener(this, toSave, length, node))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .create().show();
                        }
                        break;

                    case 8: //cut off current line
                        // Both cut actions ask before removing anything; the listeners do the
                        // cutting.
                        ad = new AlertDialog.Builder(this)
                                .setMessage(resources.getString(R.string.askSideVarDel));
                        ad.setPositiveButton(android.R.string.yes, new ClearClickListener(this))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                        break;
                    case 9: //cut off line after current position
                        ad = new AlertDialog.Builder(this)
                                .setMessage(resources.getString(R.string.askMoveVarDel));
                        ad.setPositiveButton(android.R.string.yes, new NewBoardClickListener(this))
                                .setNegativeButton(android.R.string.no, null)
                                .show();
                        break;
                }
                editTreeSpinner.setSelection(0);
            }
        } else if (spinner == rateMoveSpinner) {
            if (position > 0) {
                // Move ratings exclude each other: all four are removed before the chosen one is
                // set.
                currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.BM);
                currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.DO);
                currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.IT);
                currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.TE);

                switch (position) {
                    case 1:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.TE, "2");
                        break;
                    case 2:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.TE, "1");
                        break;
                    case 3:
                        currentGame.current.node.properties.addProperty(SgfDocument.PropertyType.IT);
                        break;
                    case 4:
                        currentGame.current.node.properties.addProperty(SgfDocument.PropertyType.DO);
                        break;
                    case 5:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.BM, "1");
                        break;
                    case 6:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.BM, "2");
                        break;
                };
                rateMoveSpinner.setSelection(0);
            }
        } else if (spinner == rateStateSpinner) {
            if (position > 0) {
                // Entries 1 to 8 are position judgements that exclude each other; hotspot and
                // value entries are set alongside them.
                if (position < 9) {
                    currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.DM);
                    currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.GB);
                    currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.GW);
                    currentGame.current.node.properties.removeProperty(SgfDocument.PropertyType.UC);
                }
                switch (position) {
                    case 1:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.GB, "2");
                        break;
                    case 2:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.GB, "1");
                        break;
                    case 3:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.DM, "1");
                        break;
                    case 4:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.DM, "2");
                        break;
                    case 5:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.GW, "1");
                        break;
                    case 6:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.GW, "2");
                        break;
                    case 7:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.UC, "1");
                        break;
                    case 8:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.UC, "2");
                        break;
                    case 9:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.HO, "1");
                        break;
                    case 10:
                        currentGame.current.node.properties.setValue(SgfDocument.PropertyType.HO, "2");
                        break;
                    case 11:
                        final EditText editText = new EditText(this);

                        // The value dialog starts empty when V is absent (NaN).
                        float val = currentGame.current.node.properties.getReal(SgfDocument.PropertyType.V);

                        editText.setText(Float.isNaN(val) ? "" : Float.toString(val));
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                        ad = new AlertDialog.Builder(this)
                                .setTitle(R.string.EditValue)
                                .setView(editText);

                        ad.setPositiveButton(android.R.string.ok, new ValueInputListener(this, editText))
                                .setNegativeButton(android.R.string.cancel,
                                        new EditValueCancelListener(this, editText))
                                .show();
                        break;
                }
                rateStateSpinner.setSelection(0);
            }
        } else if (spinner == miscSpinner) {
            if (position > 0) {
                switch (position) {
                    case 1:     //delete properties
                        // Lists the node's own properties, then the inherited ones with a suffix;
                        // the listener gets both counts to tell them apart. Example: 2 own and 1
                        // inherited give 3 items, the third marked as inherited.
                        int length = currentGame.current.node.properties.size();
                        int length2 = currentGame.current.properties != null ? currentGame.current.properties.size() : 0;
                        int all = length + length2;
                        CharSequence[] items = new CharSequence[all];
                        boolean[] dels = new boolean[all];
                        int xx = 0;

                        for (; xx < length; ++xx) {
                            items[xx] = currentGame.current.node.properties.get(xx).type.name();
                            dels[xx] = false;
                        }

                        String strInh = resources.getString(R.string.inhProp);

                        for (int xxx = 0; xxx < length2; ++xxx) {
                            items[xx] = currentGame.current.properties.get(xxx).type.name() + strInh;
                            dels[xx++] = false;
                        }

                        ad = new AlertDialog.Builder(this);
                        ad.setTitle(R.string.ClearProps);
                        ad.setMultiChoiceItems(items, dels, new MultiChoiceListener(this, dels));
                        ad.setPositiveButton(android.R.string.ok,
                                new DeleteSelectedListener(this, length, dels, length2));
                        ad.setNegativeButton(android.R.string.cancel, null);
                        ad.create().show();
                        break;
                    case 2:     //edit markup
                        final EditText editText = new EditText(this);
                        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        editText.setText(currentGame.current.node.toText());
                        ad = new AlertDialog.Builder(this)
                                .setTitle(R.string.EditRaw)
                                .setView(editText);

                        ad.setPositiveButton(android.R.string.ok, new EditRawListener(this, editText))
                                .setNegativeButton(android.R.string.cancel, new EditRawCancelListener(this, editText))
                                .show();
                        break;
                    case 3:     //figure settings
                        // a negative value marks a bit that is shown checked when set
                        final int[] values = {1, 2, 4, 0x100, 0x200, -0x8000};
                        // A positive mask is shown checked when its bit is clear in FG, and
                        // -0x8000 is checked when bit 0x8000 is set. Example: FG value 2 checks
                        // every item except the second and the last. Without FG the defaults apply
                        // and a new value 0 is edited.
                        boolean[] figureBits = {true, true, true, true, true, false};
                        final SgfDocument.NumberValue figValue;
                        SgfDocument.NumberValue fig = currentGame.current.node.properties.getNumberValue(SgfDocument.PropertyType.FG);

                        if (fig != null) {
                            for (xx = 0; xx < values.length; ++xx) {
                                if (values[xx] >= 0) {
                                    figureBits[xx] = (fig.value & values[xx]) == 0;
                                } else {
                                    figureBits[xx] = (fig.value & -values[xx]) != 0;
                                }
                            }

                            figValue = fig;
                        } else
                            figValue = new SgfDocument.NumberValue(0);

                        String figName = currentGame.current.node.properties.getCompositePart(SgfDocument.PropertyType.FG, 1);

                        if (figName == null) figName = "";

                        final EditText editT = new EditText(this);

                        editT.setInputType(InputType.TYPE_CLASS_TEXT);

                        if (figName.length() <= 0)
                            editT.setHint(R.string.DiagramName);
                        else
                            editT.setText(figName);

                        AlertDialog.Builder bld = new AlertDialog.Builder(this);

                        bld.setTitle(R.string.EditFigSet);
                        bld.setView(editT);
                        bld.setMultiChoiceItems(R.array.figureBits, figureBits,
                                new FlagChoiceListener(this, values, figValue));
                        bld.setPositiveButton(android.R.string.ok,
                                new TextDialogListener(this, figValue, editT))
                                .setNegativeButton(android.R.string.cancel, null)
                                .create().show();
                        break;
                    case 4:     //N
                        showEditDialog(SgfDocument.PropertyType.N, R.string.EditN);
                        break;
                    case 5:     //numbering
                        SgfDocument.NumberValue fig2 = null;
                        ad = new AlertDialog.Builder(this);
                        LayoutInflater inflater = LayoutInflater.from(this);
                        View layout2 = inflater.inflate(R.layout.numbering, null);
                        final MySpinner spinner3 = layout2.findViewById(R.id.pmSpinner);
                        fig2 = currentGame.current.getProperty(SgfDocument.PropertyType.PM);

                        // A PM value of 0, 1 or 2 selects spinner entry 1 to 3; other values keep
                        // the spinner's first entry.
                        if (fig2 != null && fig2.value >= 0 && fig2.value < 3)
                            spinner3.setSelection(fig2.value + 1);

                        final CheckBox checkBox3 = layout2.findViewById(R.id.rememberPMCheckBox);
                        final EditText editText2 = layout2.findViewById(R.id.mnValue);
                        // The move number hint is the current depth, and an MN property fills the
                        // field.
                        editText2.setHint(String.valueOf(currentGame.current.depth));

                        if (currentGame.current.node.hasProperty(SgfDocument.PropertyType.MN))
                            editText2.setText(String.valueOf(currentGame.current.node.properties.getInt(SgfDocument.PropertyType.MN)));

                        ad.setTitle(R.string.MoveNumbers)
                                .setInverseBackgroundForced(true)
                                .setView(layout2)
                                .setPositiveButton(android.R.string.ok,
                                        new MoveNumbersListener(this, spinner3, fig2, checkBox3, editText2))
                                .setNegativeButton(android.R.string.cancel, new HideKeyboardListener(this, editText2))
                                .show();
                        break;
                    case 6:     //variation style
                        ad = new AlertDialog.Builder(this);
                        LayoutInflater inflater2 = LayoutInflater.from(this);
                        View layout3 = inflater2.inflate(R.layout.varstyle, null);
                        final MySpinner spinner4 = layout3.findViewById(R.id.stSpinner);

                        int toShow;
                        int st;

                        st = currentGame.tree.getBoardStyle();

                        // Styles 0 to 2 map to entries 1 to 3 and higher styles keep their number,
                        // then the result is masked to two bits: style 2 gives 3, style 3 gives 3,
                        // style 5 gives 1.
                        if (st < 3)
                            toShow = st + 1;
                        else
                            toShow = st;

                        //switch spinner position to the next logical one
                        spinner4.setSelection(toShow & 3);

                        final int style = st;
                        final CheckBox checkBox2 = layout3.findViewById(R.id.rememberSTCheckBox);

                        ad.setTitle(R.string.MarkupStyle)
                                .setInverseBackgroundForced(true)
                                .setView(layout3)
                                .setPositiveButton(android.R.string.ok,
                                        new StyleDialogClickListener(this, spinner4, style, checkBox2))
                                .setNegativeButton(android.R.string.cancel, null)
                                .show();
                        break;

                    case 7:     //time left
                        ad = new AlertDialog.Builder(this);
                        LayoutInflater inflater3 = LayoutInflater.from(this);
                        View layout4 = inflater3.inflate(R.layout.time_left_edit, null);

                        final EditText input = layout4.findViewById(R.id.blEditField);
                        final EditText input2 = layout4.findViewById(R.id.wlEditField);

                        input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        input2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);

                        String bl, wl, ob, ow;

                        // An absent property shows as an empty field. The strings read here are
                        // also handed to TimeLeftListener next to their fields, so it
                        // gets the values from before editing.
                        bl = currentGame.current.node.hasProperty(SgfDocument.PropertyType.BL) ? currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.BL) : "";
                        wl = currentGame.current.node.hasProperty(SgfDocument.PropertyType.WL) ? currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.WL) : "";
                        input.setText(bl);
                        input2.setText(wl);

                        final EditText input3 = layout4.findViewById(R.id.obEditField);
                        final EditText input4 = layout4.findViewById(R.id.owEditField);

                        input3.setInputType(InputType.TYPE_CLASS_NUMBER);
                        input4.setInputType(InputType.TYPE_CLASS_NUMBER);

                        ob = currentGame.current.node.hasProperty(SgfDocument.PropertyType.OB) ? currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.OB) : "";
                        ow = currentGame.current.node.hasProperty(SgfDocument.PropertyType.OW) ? currentGame.current.node.properties.getCleanText(SgfDocument.PropertyType.OW) : "";
                        input3.setText(ob);
                        input4.setText(ow);

                        //set hints for byo-yomi counters
                        if ((currentGame.tc.flags & 2) != 0) {
                            // Byo-yomi counters get a hint when bit 2 of the time control flags is
                            // set: periods when bit 4 is set too, stones otherwise.
                            int stringResource = R.string.stones;

                            if ((currentGame.tc.flags & 4) != 0) //replace with periods
                                stringResource = R.string.periods;
                            input3.setHint(stringResource);
                            input4.setHint(stringResource);
                        }
                        ad.setTitle(R.string.EditTimeleft)
                                .setInverseBackgroundForced(true)
                                .setView(layout4)
                                .setPositiveButton(android.R.string.ok,
                                        new TimeLeftListener(this, input, bl, input2, wl, input3, ob, input4, ow))
                                .setNegativeButton(android.R.string.cancel, new HideKeyboardListener(this, input))
                                .show();
                        break;
                }

                miscSpinner.setSelection(0);
            }
        } else if (spinner == searchDataSpinner) {
            // Position 0 is the resting entry: the reset below selects it again.
            if (position <= 0)
                return;

            String message = "searchDataSpinner pressed, pos=" + position;

            switch (position) {
                case 1:                     //select database
                    LayoutInflater inflater = LayoutInflater.from(this);
                    View view = inflater.inflate(R.layout.database_selector, null);
                    final MySpinner spinner3 = view.findViewById(R.id.databaseSpinner);
                    // Databases are files in the cache folder named gsd_ plus a name plus .bin,
                    // and the name in between is listed: gsd_pro.bin lists pro. The current
                    // database is preselected, or the first entry when it is not found.
                    final File dir = getCacheDir();
                    final ArrayList<String> files = new ArrayList<>();
                    File[] fs = dir.listFiles();

                    if (fs != null) for (File f : fs) {
                        if (f.isFile()) {
                            String nm = f.getName();

                            if (nm.startsWith("gsd_") && nm.endsWith(".bin"))
                                files.add(nm.substring(4, nm.length() - 4));
                        }
                    }

                    ArrayList<String> list = new ArrayList<>();
                    String db = settings.searchDb;
                    int i = 0, p = 0;

                    for (; i < files.size(); ++i) {
                        String s = files.get(i);

                        if (db.equals(s)) p = i;
                        list.add(s);
                    }

                    //fill spinner using the latest database names
                    i = android.R.layout.simple_spinner_item;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(this, i, list);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    spinner3.setAdapter(adapter);
                    spinner3.setSelection(p);

                    ad = new AlertDialog.Builder(this);
                    ad.setView(view)
                            .setInverseBackgroundForced(true)
                            .setPositiveButton(android.R.string.ok, new FileDbSelectListener(this, spinner3, p, list))
                            .setNeutralButton(R.string.add, new AddSearchDbListener(this))
                            .setNegativeButton(R.string.del, new DeleteFileListener(this, spinner3, list))
                            .show();
                    break;
                case 2:                     //select files
                    FileUtils.requestReadStoragePermission(this);
                    // File picks come back as request 8, folder picks as request 7.
                    FileUtils.pickFiles(this, 8, settings.sgfDir, new String[]{".sgf", ".zip"});
                    break;
                case 3:                     //select folder
                    FileUtils.requestReadStoragePermission(this);
                    // The folder picker starts at the last search path, or at storageDir when
                    // there is none.
                    String path = storageDir;

                    if (searchResults != null && searchResults.paths.size() > 0) {
                        path = searchResults.paths.get(searchResults.paths.size() - 1);
                    }

                    FileUtils.pickFolder(this, 7, path);
                    break;
                case 4:     //remove paths
                    ensureSearchResults();
                    // Shows a check list of the search paths for removal; with no paths nothing
                    // opens.
                    int pathsToDelete = searchResults.paths.size();

                    if (pathsToDelete > 0) {
                        CharSequence[] items = new CharSequence[pathsToDelete];
                        boolean[] dels = new boolean[pathsToDelete];
                        int xx = 0;

                        for (; xx < pathsToDelete; ++xx) {
                            items[xx] = searchResults.paths.get(xx);
                            dels[xx] = false;
                        }

                        ad = new AlertDialog.Builder(this);
                        ad.setTitle(R.string.RemovePaths);
                        ad.setMultiChoiceItems(items, dels, new CheckStateListener(this, dels));
                        ad.setPositiveButton(android.R.string.ok, new RemoveSelectedClickListener(this, pathsToDelete, dels));
                        ad.setNegativeButton(android.R.string.cancel, null);
                        ad.create().show();
                    }
                    break;
                case 5:
                    ensureSearchResults();

                    //delete the database file and rebuild it
                    SearchResults sr = searchResults;

                    // The database is deleted and rebuilt only when no scan holds the lock. A scan
                    // is requested either way, and onSearchButtonClicked starts it only if the
                    // lock is free.
                    if (sr.lock.tryLock()) {
                        if (sr.file.exists()) sr.file.delete();
                        sr.rebuild();
                        sr.lock.unlock();
                    }

                    onSearchButtonClicked(null);
                    break;
            }

            searchDataSpinner.setSelection(0);
        }
    }




// Scores the position and prints the breakdown. Without the dialog it only prompts to mark dead
// stones and shows the totals. With it, a final score (more than one consecutive pass) is compared
// with the engine's own count when one is attached, and an agreed final score is written into the
// record.
public void showScore(boolean showDialog) {
    setSearchStatus("");
    boolean isFinalScore = (currentGame.current.consecutivePasses > 1);
    if (!showDialog) showResourceMessage(isFinalScore ? R.string.selectDeadToScore : R.string.selectDeadToEstimate);
    boolean hasTerritory = ((1 & currentGame.rules.code) == 0 || !isFinalScore); //area scoring, unless the rules ask for territory scoring of a final score
    float rslt;
    if (hasTerritory) {
        // Area scoring counts the territory sets, and black's handicap is subtracted. Example:
        // black 185, white 176, komi 7.5 and no handicap give 1.5.
        currentGame.totals[Game.BLACK_INDEX] = currentGame.territory[Game.BLACK_INDEX]==null? 0 :  currentGame.territory[Game.BLACK_INDEX].cardinality();
        currentGame.totals[Game.WHITE_INDEX] = currentGame.territory[Game.WHITE_INDEX]==null? 0 :  currentGame.territory[Game.WHITE_INDEX].cardinality();
        rslt = (currentGame.totals[Game.BLACK_INDEX] - currentGame.totals[Game.WHITE_INDEX] - currentGame.komi);
        rslt -= currentGame.handicap;
    } else {
        //territory scoring: territory plus prisoners
        currentGame.counts[Game.BLACK_INDEX] = currentGame.current.captured[Game.WHITE_INDEX];
        // Each side's count starts from an entry of the node's captured array and adds the dead
        // stones inside its score region; the region size is added in the result. Example: black
        // region 40 with count 7 against white region 35 with count 3 and komi 6.5 gives 47 - 38 -
        // 6.5 = 2.5.
        currentGame.counts[Game.WHITE_INDEX] = currentGame.current.captured[Game.BLACK_INDEX];
        if (currentGame.scoreBoards[Game.BLACK_INDEX]!=null) {
            currentGame.counts[Game.BLACK_INDEX] += currentGame.scoreBoards[Game.BLACK_INDEX].intersectionCount(currentGame.deadStones);
        }
        if (currentGame.scoreBoards[Game.WHITE_INDEX]!=null) {
            currentGame.counts[Game.WHITE_INDEX] += currentGame.scoreBoards[Game.WHITE_INDEX].intersectionCount(currentGame.deadStones);
        }
        currentGame.scores[Game.BLACK_INDEX] =  currentGame.scoreBoards[Game.BLACK_INDEX]==null? 0 :  currentGame.scoreBoards[Game.BLACK_INDEX].cardinality();
        currentGame.scores[Game.WHITE_INDEX] =  currentGame.scoreBoards[Game.WHITE_INDEX]==null? 0 :  currentGame.scoreBoards[Game.WHITE_INDEX].cardinality();
        rslt = (currentGame.scores[Game.BLACK_INDEX] + currentGame.counts[Game.BLACK_INDEX] - currentGame.scores[Game.WHITE_INDEX] - currentGame.counts[Game.WHITE_INDEX]);
        rslt -= currentGame.komi;
    }
    //compare the outcome with the engine's claim, if there is any
    float eval;
    // Differences within 0.01 of zero count as a draw.
    int result = ( rslt > 0.01 )? blackStone : ((rslt < -0.01 )? colorWhite : colorEmpty);
    String claim = null;
    eval = rslt;
    int engineEstimate = result;

    if (showDialog && isFinalScore) {
        // The engine is asked only when bit 2 of settings.flags is clear, and a stale engine is
        // first set up with its game.
        if(engine != null && ((settings.flags & 2) == 0) ) {
            if (engine.stale) engine.setupGame(engine.game);
            if (engine.supportedCommands.contains( "final_score")) {
                claim = engine.sendQuery("final_score", engine.maxWaitMs); //ask the GTP engine to score
            } else {
                //the standard command to score a game final_score is not supported
                appendResourceMessage(R.string.MissingGtpCommand, ": final_score\n");
                claim = "cannot score";
            }
            // The engine's claim is read from its first letter: B or W name a winner, and 0, J, T
            // or D a draw. Any other letter, such as the c of the fallback text, leaves the
            // estimate equal to the own result, which counts as agreement.
            if ((claim != null) && (claim.length() > 0)) {
                if (claim.charAt(0) == 'B' || claim.charAt(0) == 'b') {
                    engineEstimate = blackStone;
                } else if (claim.charAt(0) == 'W' || claim.charAt(0) == 'w') {
                    engineEstimate = colorWhite;
                } else if (claim.charAt(0) == '0' || claim.charAt(0) == 'J' || claim.charAt(0) == 'j'
                        || claim.charAt(0) == 'T' || claim.charAt(0) == 't' || claim.charAt(0) == 'D' || claim.charAt(0) == 'd'
                ) {
                    engineEstimate = colorEmpty;
                }
            }
        }
    }
    String msg;
    // Example: 1.5 gives B+1.5 and -2.5 gives W+2.5.
    if(result == engineEstimate) {
        String result_str = "";
        float komi = currentGame.komi;
        if (result == blackStone) {
            result_str = "B+"+eval;
        } else if(result == colorWhite) {
            result_str = "W+"+(-eval);
        } else {
            result_str = "Draw" ;
        }
        final String points = resources.getString(R.string.points),
            territoryName = resources.getString(R.string.territory),
            captureName = resources.getString(R.string.prisoners),
            blackName = resources.getString(R.string.Black),
            whiteName = resources.getString(R.string.White),
            areaUnitName = resources.getString(R.string.area),
            komiName = resources.getString(R.string.komi),
            wins_string = resources.getString(R.string.wins),
            ahead_string = resources.getString(R.string.ahead),
            equal_string = resources.getString(R.string.Equal),
            jigo_string = resources.getString(R.string.Jigo),
            handicapName = resources.getString(R.string.handicap);
        //first display the areas used for scoring
        if (hasTerritory) {
            // The area breakdown subtracts the handicap from black's total only when there is one,
            // and adds komi to white's total.
            msg = (blackName+" "+points+": "+currentGame.totals[blackStone] +" " +areaUnitName)
            + ((currentGame.handicap>0)? (" - "+currentGame.handicap+" " + handicapName +" = "+(currentGame.totals[blackStone]-currentGame.handicap)) :"")
            + "\n" + whiteName+" "+points+": "+currentGame.totals[colorWhite]+" " +areaUnitName +" + " + komi+ " "+komiName
            + " = " + (currentGame.totals[colorWhite] + komi)+"\n";
        } else {
            msg = (blackName+" "+points+": "+currentGame.scores[blackStone] + " "+territoryName+" + "+currentGame.counts[blackStone]+" "+captureName+" = "+(currentGame.scores[blackStone] + currentGame.counts[blackStone]))
                    + "\n" + whiteName+" "+points+": "+currentGame.scores[colorWhite]+" "+territoryName+" + "+currentGame.counts[colorWhite]+" "+captureName+" + " + komi+" "+komiName
                    + " = " + (currentGame.scores[colorWhite] + currentGame.counts[colorWhite] + komi)+"\n" 
            ;
        }
        if (showDialog) {
            String msg3 = msg + " => " + ((!isFinalScore)? (
                ((result == blackStone)?(blackName +" "+ahead_string) : ((result == colorWhite)? (whiteName+" "+ahead_string): (equal_string))))
                :  ( ((result == blackStone)? (blackName+" "+wins_string) : ((result == colorWhite)? (whiteName+" "+wins_string) : jigo_string)))
            ) + " ("+result_str+")\n";
            // An estimate under territory rules gets a warning appended.
            if ( (!isFinalScore) && ((currentGame.rules.code & 1) != 0) ) {
                msg3 = msg3 + "\n" + resources.getString(R.string.japRulesWarning);
            }
            msg = msg3 ;
            if (isFinalScore) { 
                //store the numerical results in the game record
                currentGame.current.node.properties.appendValue(PropertyType.C, msg);
                // A final score is appended to the node comment and stored as the result, and the
                // score regions replace TB and TW on the node, all before the result report.
                currentGame.applyResult(result_str);
                currentGame.current.node.properties.removeProperty(PropertyType.TB);
                currentGame.current.node.properties.removeProperty(PropertyType.TW);
                if (currentGame.scoreBoards[Game.BLACK_INDEX] != null) {
                    currentGame.scoreBoards[Game.BLACK_INDEX].spread( PropertyType.TB, currentGame.current.node.properties);
                }
                if (currentGame.scoreBoards[Game.WHITE_INDEX] != null) {
                    currentGame.scoreBoards[Game.WHITE_INDEX].spread( PropertyType.TW, currentGame.current.node.properties);
                }
                reportGameResult();
            }
        }
   } else {
        // Disagreement needs an engine, since without one the estimate always equals the result.
        msg = (resources.getString(R.string.scoreDisagreed)+ engine.engineName +" "+ resources.getString(R.string.claims)+" "+claim+"\n");
    }
    displayMessage(msg);
}//showScore





/**
 * Applies the edit tool propKind at the selected board point, or between selectStart and
 * selectEnd for AR, LN, DD and VW. All branches except LB clear the selection afterwards.
 */
public void applyEditPoint(final PropertyType propKind) {
    // Setup stones: when the current node's properties carry flag 0x100, a new child node is made
    // and entered first, and an error is shown if that node carries the flag too.
    if( (propKind==PropertyType.AB) || (propKind==PropertyType.AW) || (propKind==PropertyType.AE)) {
        GameNode newSubTree = currentGame.current.node,
            newNode;
        if ((newSubTree.properties.flags & 0x100) != 0) {
            // add the setup stones in a new child node
            newNode = newSubTree.outerDocument().new GameNode(newSubTree);
            newSubTree.children.add(newNode);
            currentGame.navigateTo(newNode);
            if ((currentGame.current.node.properties.flags & 0x100) != 0) {
                showResourceMessage(R.string.ErrNewStateWithProps);
            }
        }
        currentGame.setStone(boardView.selectStart[0], boardView.selectStart[1], (propKind == PropertyType.AB? blackStone : (propKind == PropertyType.AW ? colorWhite: colorEmpty )), true);
        // Setting selectStart[0] to -1 clears the selection for the next tap.
        boardView.selectStart[0] = -1;
        return ;
    }
    if ((propKind == PropertyType.CR) || (propKind == PropertyType.MA) || (propKind == PropertyType.SQ)
            || (propKind == PropertyType.TR) || (propKind == PropertyType.SL)
            || (propKind == PropertyType.TB) || (propKind == PropertyType.TW) ) {
        PropertyList pl = currentGame.current.node.properties;
        int x = boardView.selectStart[0], y = boardView.selectStart[1];
        SgfDocument document = currentGame.tree;
        Game game = document.board;
        if (game != null) {
            // Board coordinates become SGF points: columns beyond the width and rows beyond the
            // height become -1, and rows are counted from the other edge when the document is
            // flipped. Example: with height 19, flipped, row 0 becomes 18.
            if (x >= game.width) {
                x = -1;
            }
            int height = document.board.height;
            if (y >= height) {
                y = -1;
            } else if (document.flipped) {
                y = height - 1 - y; //rows counted from the other edge
            }
        }
        String newValue = document.toSgfPoint(x, y, false);
        boolean newPropCreated = true;
        // Markup toggles. A point already in the property is removed, and the property is dropped
        // when empty; a new point is added, after the old one is cleared for single-value
        // properties. With no property of this kind, a new one is created.
        for (Property prop : pl) {
            if (prop.type == propKind) {
                newPropCreated = false;
                if (prop.containsValue(newValue)) {
                    for (int i = 0; i < prop.values.size(); i++) {
                        if (newValue.equals(prop.values.get(i))) {
                            prop.values.remove(i);
                        }
                    }
                    if (prop.values.size() == 0) {
                        pl.removeProperty(propKind);
                    }
                } else {
                    if ((propKind.flags & 0xc000000) == 0) {//This property can take only one argument
                        prop.values.clear();
                    }
                    prop.addValue( newValue);
                }
                break;
            }
        }
        if (newPropCreated) {
            pl.add(document.new Property(propKind, newValue));
        }
        boardView.selectStart[0] = -1;
    } else if   (propKind == PropertyType.LB) {
        // Labels are stored as point:text, with the text escaped.
        String secondLabel = labelField.getText().toString();
        PropertyList pl = currentGame.current.node.properties;
        int x = boardView.selectStart[0], y = boardView.selectStart[1];
        // Without a board the row is used as it is; with a board, a row beyond the height becomes
        // -1.
        int row = -1;
        SgfDocument document = currentGame.tree;
        Game game = document.board;
        if (game != null) {
            if (x >= game.width) {
                x = -1;
            }
            int height = document.board.height;
            if (y < height) {
                if (document.flipped) {
                    row = height - 1 - y;
                } else {
                    row = y;
                }
            }
        } else {
            row = y;
        }
        pl.setValue(propKind,
            document.toSgfPoint( x, row, false) 
             +":"+SgfDocument.escapeValue(secondLabel) 
            );
        // With auto-increment on, the field advances to the next label: A to B, Z to a, z to 1 and
        // 9 to 10. Longer text that decodes as an integer goes up by one, so 10 becomes 11 and
        // 0x1F becomes 32. Other text is kept.
        if (incLblChkBox.isChecked()) {
            //reset the next value to ++ value of previous one
            if (secondLabel.length() == 1) {
                char lastChar = secondLabel.charAt( 0);
                if((lastChar >= 'A' && lastChar < 'Z') ||(lastChar >= 'a' && lastChar < 'z') || (lastChar >= '0' && lastChar < '9') ) {
                    lastChar++;
                    secondLabel =  String.valueOf(lastChar);
                } else if (lastChar == 'Z') {
                    secondLabel = "a";
                } else if (lastChar == 'z') {
                    secondLabel = "1";
                } else if (lastChar == '9') {
                    secondLabel = "10";
                }
            } else {
                try {
                    secondLabel = Integer.toString(Integer.decode( secondLabel)+1);
                } catch (NumberFormatException ne) {
                    //not a valid Integer: reuse the old label
                    new StringBuilder("NumberFormatException:").append(ne.getMessage()).toString();
                }//try
            }
            labelField.setText(secondLabel);
        }
        // The label tool stays armed with the next label.
        boardView.beginSelection(1, propKind, secondLabel);
    } else if(   (propKind == PropertyType.AR) 
        || (propKind == PropertyType.LN)
        || (propKind == PropertyType.DD)
        || (propKind == PropertyType.VW) 
    ) {
        PropertyList pl = currentGame.current.node.properties;
        int x = boardView.selectStart[0], y = boardView.selectStart[1];
        int toX = boardView.selectEnd[0], toY = boardView.selectEnd[1];
        SgfDocument document = currentGame.tree;
        String newValue;
        // A tap without dragging stores a single point; a drag stores start:end, with both points
        // converted.
        if ((toX == x) && (toY == y)) {
            Game game = document.board;
            if (game != null) {
                if (x >= game.width) {
                    x = -1;
                }
                int height = document.board.height;
                if (y >= height) {
                    y = -1;
                } else if (document.flipped) {
                    y = height - 1 - y;
                }
            }
            newValue = document.toSgfPoint( x, y, false);
        } else {
            Game game = document.board;
            if (game != null) {
                if (x >= game.width) {
                    x = -1;
                }
                int height = document.board.height;
                if (y >= height) {
                    y = -1;
                } else if (document.flipped) {
                    y = height - 1 - y;
                }
            }
            String start = document.toSgfPoint( x, y, false) +":";
            Game otherGame = document.board;
            if (otherGame != null) {
                if (toX >= otherGame.width) {
                    toX = -1;
                }
                int height = document.board.height;
                if (toY >= height) {
                    toY = -1;
                } else if (document.flipped) {
                    toY = height - 1 - toY;
                }
            }
            newValue = start + document.toSgfPoint( toX, toY, false);
        }
        pl.setValue(propKind, newValue);
        boardView.selectStart[0] = -1;
        // DD and VW on the node replace any inherited value, so the inherited entry is removed.
        if ( (propKind == PropertyType.DD) || (propKind == PropertyType.VW) ) {
            PropertyList parent = currentGame.current.properties;
            if (parent != null) {
                parent.removeProperty(propKind);
            }
        }
    }
}//applyEditPoint(PropertyType propKind)



/**
 * Lets the user edit the value of the specified property of the current node.
 *
 * @param propKind The type of the property
 * @param titleStringId The resource ID of a string to be presented to the user in the editor dialog
 *
 */
public final void showEditDialog(final PropertyType propKind, int titleStringId)  {
    // The title is looked up even for the NULL type, which then returns without a dialog.
    final String title = resources.getString(titleStringId);
    if(propKind == PropertyType.NULL) {
        return ;
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    final EditText input = new EditText(this);
    final int flags = propKind.flags;
    // Flag 0x200000 marks multi-line text, edited with its escapes in monospace at the comment
    // size; flag 0x100000 marks one-line text; other types take a decimal number.
    if ((flags & 0x200000) != 0) {
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setText( currentGame.current.node.properties.getText( propKind));
        input.setTextSize( settings.fontSize); //comment size
        input.setTypeface(Typeface.MONOSPACE);
    } else {
        input.setInputType( ((flags & 0x100000) != 0)?
            InputType.TYPE_CLASS_TEXT : (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL));
        input.setText( currentGame.current.node.properties.getCleanText( propKind)); //usualy a short text string
    }
    builder.setTitle(title)
            .setView(input)
            .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard(MainActivity.this, input);
                    if ((flags & 0x200000) != 0) {
                        currentGame.current.node.properties.setEscapedValue( propKind, input.getText().toString()); 
                    } else {
                        currentGame.current.node.properties.setValue( propKind, input.getText().toString());
                    }
                    // After the value is stored, currentGame.undo() runs before the refresh.
                    currentGame.undo();
                    refreshUi();
                }
            }).setNegativeButton( android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    hideKeyboard(MainActivity.this, input);
                }
            })
            .show();
}//showEditDialog(final PropertyType propKind)


/**
 * Moves a stone from (x, y) to (toX, toY).
 * If (x, y) is the last move of the current position, that move is changed
 * in place and the engine is brought up to date;
 * otherwise the stones are edited on the board.
 */
public void playMove(int x, int y, int toX, int toY, int player) {
    // Only the last move itself is edited in place: its B or W point is changed, then the position
    // goes back one step and forward again into the same variation.
    Move move = currentGame.current.move;
    if (move != null && move.column==x && move.row==y) {
        PropertyType moveKind = (player==blackStone)? PropertyType.B : PropertyType.W;
        if (currentGame.current.node.hasProperty(moveKind) ) {
            currentGame.current.node.properties.setPoint(moveKind, toX, toY);
            // The variation index is taken before undoing, so the edited node is entered again.
            int vPos = currentGame.current.indexInParent();
            if (!currentGame.undoStep()) {
                 return ;
            } else if (engine != null) {
                engine.sendUndo();
                if ((currentGame.current.toPlay == blackStone) == (playerColor == 'B')) {
                    anomalyFlags |= 4; //take back a move of the engine's player
                }
            }
            // The forward link is cleared so goToVariation follows vPos from the parent.
            currentGame.current.child = null;
            if (currentGame.goToVariation( vPos)) {
                if (engine != null) {
                    engine.playMove(currentGame.copyMove());
                }
            }
        }
    } else {
        // Any other stone is moved as a board edit: emptied at the source and set at the target.
        currentGame.setStone(x,y, colorEmpty,true);
        currentGame.setStone(toX,toY, player, true);
    }
}



static public int getColorBlack() {
    return blackStone;
}

/**
 * Sets the language chosen in the settings for the running code: redefines Locale.default.
 * 
 * @param activity The calling activity's context
 */
static public void applyLocale(Activity activity) {
    String lang = null;
    // Only a non-empty locale from the settings changes anything; it becomes the default Locale
    // and is written into the configuration of the resources.
    if (instance != null && instance.settings != null && ((lang = instance.settings.locale) != null)  && (lang.length()>0) ) {
         new StringBuilder("locale = ").append(instance.settings.locale).toString();
         Locale locale = new Locale(instance.settings.locale);
         Locale.setDefault(locale);
         Resources resources = activity.getBaseContext().getResources();
         Configuration config = new Configuration( resources.getConfiguration());
         // Before API 17 the configuration's locale field is set directly; later versions use
         // setLocale.
         if (Build.VERSION.SDK_INT < 17) {
             config.locale = locale;
         } else {
             config.setLocale(locale);
         }
         resources.updateConfiguration(config, resources.getDisplayMetrics());
     }
 }//applyLocale


// Static entry points that forward to the activity's methods.
public static void dispatchItemClick(MainActivity activity, AdapterView view, View itemView, int position, long id) {
    activity.handleSpinnerSelection(view, position);
}

public static boolean dispatchReturnToPreviousGame(MainActivity activity) {
    return activity.returnToPreviousGame();
}

public static boolean dispatchNavigation(MainActivity activity, int position) {
    // The menu action's own result is ignored; the item always counts as handled.
    activity.handleMenuItem(position);
    return true;
}

public static boolean dispatchTouch(MainActivity activity, View view, MotionEvent event) {
    return activity.handleTouch(view, event);
}

public static void postRebuildLayout(MainActivity activity) {
    activity.adjustLayoutHeights();
}

/**
 * Appends the resource string followed by the given text to the log.
 */
public static void appendResourceMessage(int stringId, String suffix) {
    if (resources != null) {
        appendLog(resources.getString(stringId) + suffix);
    }
}

/**
 * Appends the text to the message log in black; may be called from any thread.
 */
public static void appendLog(final String text) {
    // The instance is read once, so the message goes to the activity current at call time; the
    // text is posted to the main looper.
    final MainActivity activity = instance;
    if (activity != null) {
        new Handler(Looper.getMainLooper()).post(new Runnable() { public void run() {
            activity.displayMessage(text);
        }});
    }
}

public static void showToast(final int stringId) {
    // Shown on the UI thread of the current activity; nothing happens when there is none.
    final MainActivity activity = instance;
    if (activity != null) {
        activity.runOnUiThread(new Runnable() { public void run() {
            Toast.makeText(activity, stringId, Toast.LENGTH_SHORT).show();
        }});
    }
}

public static void showNextTip(MainActivity activity) {
    activity.showTipDialog();
}

public static void postExportDialog(MainActivity activity) {
    activity.showExportDialog();
}

public static void postUpdateControls(MainActivity activity) {
    activity.refreshUi();
}

public static void postSaveGame(MainActivity activity) {
    activity.saveGame();
}

public static void postLoadGame(MainActivity activity) {
    activity.onGameLoaded();
}

/**
 * Appends the resource string to the log as a line of its own.
 */
public static void showResourceMessage(int stringId) {
    Resources resources = MainActivity.resources;
    if (resources != null) {
        String string = resources.getString(stringId);
        // A line break is added only when missing.
        appendLog(!string.endsWith("\n") ? string + "\n" : string);
    }
}

    public static void logDebugLine(String text)
    {
        // Null text is dropped, and a missing line break is added.
        if (text != null) {
            if (!text.endsWith("\n")) {
                text = text + "\n";
            }
			MainActivity.logDebug(text);
		}
	}

    public static void logDebug(String toAppend)
    {
        // Debug text is appended in red on the UI thread. Trimming and auto-scrolling wait until
        // no finger is down, and the view scrolls to the end only while the debug tab is selected.
        if (toAppend == null) {
			return;
		}
        String stampPrefix = "dbgprint(\"" + toAppend + "\")";

        if (MainActivity.instance != null) {
            final SpannableString stampText = new SpannableString(toAppend);
            stampText.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, stampText.length(), 0);
            MainActivity.instance.runOnUiThread(new Runnable() { public void run() {
				MainActivity.instance.debugView.append(stampText);
                if (MainActivity.instance.touchReleased) {
					MainActivity.instance.trimLog(MainActivity.instance.debugView);
                    View selectedView = MainActivity.instance.infoBar.getSelectedView();
                    if (selectedView == MainActivity.instance.debugView) {
						MainActivity.instance.scrollView.fullScroll(View.FOCUS_DOWN);
					}
				}
			}});
		}
	}

	/** GTP log in the debug tab: commands sent in blue, replies in black (both when gtpIo is on). */
	public void logBlueText(String text)
	{
		if (settings.gtpIo)
			logGtpText(text, 0xFF0000FF);
	}

	public void logBlackText(String text)
	{
		if (settings.gtpIo)
			logGtpText(text, 0xFF000000);
	}

	/** The engine's error output, forwarded when gtpEr is on. */
	public void logText(String text)
	{
		logGtpText(text, 0xFF008000);
	}

	// Appends coloured text to the debug log on the UI thread, with the same trim and scroll rules
	// as logDebug.
	public final void logGtpText(String text, int color)
	{
		final SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(color), 0, span.length(), 0);
		runOnUiThread(new Runnable() { public void run() {
			appendLog(debugView, span);
			if (touchReleased) {
				trimLog(debugView);
				if (infoBar.getSelectedView() == debugView)
					scrollView.fullScroll(View.FOCUS_DOWN);
			}
		}});
	}

	public static void postReconnectEngine(MainActivity activity)
	{
		activity.reconnectEngine();
	}

	public static void requestGameInfoRefresh(MainActivity activity)
	{
		activity.refreshUi();
	}

	public static void openSearchNameDialog(MainActivity activity)
	{
		activity.showSearchNameDialog();
	}

    public final void showSaveDialog()
	{
        // Save dialog with folder and file name fields; a new game gets a free default name first.
        // An existing file is replaced only after confirmation, and the pick button opens a folder
        // picker that fills the folder field through activeEdit.
        FileUtils.requestWriteStoragePermission(this);
        chooseDefaultSgfFile();
        LayoutInflater inflater = LayoutInflater.from(this);
        View content = inflater.inflate(R.layout.save_dialog, null);
        final EditText fileNameField = (EditText) content.findViewById(R.id.fileName);
        final EditText sgfDirField = (EditText) content.findViewById(R.id.sgfDir);
        Button pickButton = (Button) content.findViewById(R.id.pickButton);

        sgfDirField.setText(settings.sgfDir);
        fileNameField.setText(sgfFile.getName());
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.SaveGame).setView(content).setInverseBackgroundForced(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
                // The file is rebuilt from both fields when OK is pressed.
                sgfFile = new File(sgfDirField.getText().toString(), fileNameField.getText().toString());
                if (sgfFile.exists()) {
					String message = MainActivity.resources.getString(R.string.askReplaceExistingFile);
                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(MainActivity.this);
					confirmBuilder.setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
                            MainActivity.postSaveGame(MainActivity.this);
                        }
					}).setNegativeButton(android.R.string.no, null).show();
                } else {
					saveGame();
				}
			}
        }).setNegativeButton(android.R.string.cancel, null);
        final AlertDialog dialog = builder.create();
        pickButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				onEditFocused(sgfDirField);
			}
		});
		dialog.show();
    }

	// A layout height of 0 means the panel is collapsed.
	public boolean isScrollViewCollapsed() { return scrollView != null && this.scrollView.getLayoutParams().height == 0; }

	/**
	 * True only with results loaded, search enabled and the search view showing.
	 */
	public boolean isSearchPanelShown() { return searchResults != null && this.settings.search && infoBar.getSelectedView() == searchView; }

	public final void showSearchNameDialog()
	{
		final EditText nameField = new EditText(this);
		// Renaming the search database saves the name and drops searchResults, so the next search
		// opens the new database.
		nameField.setText(settings.searchDb);
		nameField.setInputType(InputType.TYPE_CLASS_TEXT);
        new AlertDialog.Builder(this).setTitle(R.string.Name).setView(nameField).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				settings.searchDb = nameField.getText().toString();
                settings.save();
				searchResults = null;

				MainActivity.hideKeyboard(MainActivity.this, nameField);
			}
		}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				MainActivity.hideKeyboard(MainActivity.this, nameField);
			}
		}).show();
	}

	public final void chooseDefaultSgfFile()
	{
        // Set the default file path if no default exists
        if (sgfFile != null) {
			return;
		}
		// Tries the base name, then adds -1, -2 and so on until no file exists: with name.sgf and
		// name-1.sgf taken, name-2.sgf is chosen.
		int suffix = 0;
        String baseName = defaultFileName();
        File filePath = new File(settings.sgfDir, baseName + ".sgf");

        while (true) {
			this.sgfFile = filePath;
			if (!this.sgfFile.exists()) {
				break;
			}
			filePath = new File(settings.sgfDir, baseName + "-" + (++suffix) + ".sgf");
		}
	}

	// In any board mode other than normal the pass button reads Done; pressing it leaves the mode,
	// and a score then becomes final.
	public final void updatePassButton() { this.passButton.setText(boardView.getViewMode() == ClickMode.NORMAL ? R.string.Pass : R.string.Done); }

	/** Mode 0 makes the resign button resign, mode 1 makes it start a new game.
	 */
	public final void updateResignButton(int mode)
	{
		resignButtonMode = mode;
		resignButton.setText(mode == 1 ? R.string.New : R.string.Resign);
	}

	/** Arms the board for the tool chosen in the tools tab: the checked radio button with its
	 * spinner entry or label text. A null view goes back to play.
	 */
	public void onToolsRadioButtonClicked(View view)
	{
		if (view == null) {
			playRadioButton.setChecked(true);
		} else if (view == editSpinner) {
			setupRadioButton.setChecked(true);
		} else if (view == markSpinner) {
			markRadioButton.setChecked(true);
		} else if (view == labelField) {
			labelRadioButton.setChecked(true);
		}
		// setupSpinner entries; the entry after the last one shifts stones
		final PropertyType[] setupTools = {PropertyType.AB, PropertyType.AW, PropertyType.AE};
		// markSpinner entries; the last four take a range
		final PropertyType[] markTools = {PropertyType.CR, PropertyType.MA, PropertyType.SQ, PropertyType.TR,
				PropertyType.SL, PropertyType.TB, PropertyType.TW, PropertyType.AR, PropertyType.LN, PropertyType.DD, PropertyType.VW};
		// Setup entries beyond AE put the board in stone-shifting mode.
		if (setupRadioButton.isChecked()) {
			int position = editSpinner.getSelectedItemPosition();
			if (position >= 0 && position < setupTools.length) {
				boardView.beginSelection(1, setupTools[position], null);
			} else {
				boardView.setViewMode(ClickMode.SHIFT);
			}
		} else if (markRadioButton.isChecked()) {
			// Example: entry 8 arms LN with selection kind 2, while entry 0 or no selection at all
			// arms CR with kind 1.
			int position = Math.max(0, markSpinner.getSelectedItemPosition());
			boardView.beginSelection(position >= 7 ? 2 : 1, markTools[position], null);
		} else if (labelRadioButton.isChecked()) {
			boardView.beginSelection(1, PropertyType.LB, labelField.getText().toString());
		} else {
			boardView.setViewMode(ClickMode.NORMAL);
		}
		updatePassButton();
		boardView.postInvalidate();
	}

	/** Asks whether the locked game may be changed; yes unlocks it.
	 */
	public void promptUnlockTree()
	{
		new AlertDialog.Builder(this).setMessage(R.string.askUnlock).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				currentGame.isNewGame = true;
				updateLockSymbol();
			}
		}).setNegativeButton(android.R.string.no, null).show();
	}

	/** Shows the state of the position search below its controls; callable from any thread.
	 */
	public void setSearchStatus(final String status)
	{
		runOnUiThread(new Runnable() { public void run() {
			((TextView) searchView.findViewById(R.id.searchStatus)).setText(status);
		}});
	}

	/** Takes an SGF text from the system clipboard as the node to paste, unless a node copied
	 * here is still waiting to go to the clipboard.
	 */
	public void pasteSgfFromClipboard()
	{
		// Text without an SGF start sequence (; is ignored, and parse failures are only logged.
		if (clipboard == null || clipboardPending || !clipboard.hasPrimaryClip()) {
			return;
		}
		ClipData clip = clipboard.getPrimaryClip();
		CharSequence text = clip != null && clip.getItemCount() > 0 ? clip.getItemAt(0).coerceToText(this) : null;
		if (text == null || text.toString().indexOf("(;") < 0) {
			return;
		}
		try {
			clipboardSource = new SgfDocument(text).getOrCreateRoot();
		} catch (IOException e) {
			logDebugLine(e.getMessage());
		}
	}

	/** File name without extension for a game that has none yet, from the current date and time.
	 */
	public String defaultFileName()
	{
		// The US locale keeps the digits of the name ASCII whatever the default locale is.
		return new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());
	}

	/** An engine game left before its end is resigned for the player and reported as unfinished.
	 */
	public void resignGame()
	{
		// The side opposite to playerColor is passed to resign(), and bit 64 marks the game as
		// unfinished in the report.
		if (checkColorMismatch && !currentGame.isOver()) {
			anomalyFlags |= 64;
			currentGame.resign(playerColor == 'B' ? colorWhite : blackStone);
			reportGameResult();
		}
	}

	/** Closes the current game and reopens the one before it. Returns true when there is none.
	 */
	public boolean returnToPreviousGame()
	{
		if (gameHistory.size() == 0) {
			return true;
		}
		// The current game's file is closed before the game is dropped.
		currentGame.closeFile();
		currentGame = gameHistory.remove(gameHistory.size() - 1);
		onGameLoaded();
		return false;
	}

	/** Asks for the image file (.png, .jpg or .webp) and writes the board into it.
	 */
	public void showExportDialog()
	{
		FileUtils.requestWriteStoragePermission(this);
		final EditText nameField = new EditText(this);
		nameField.setInputType(InputType.TYPE_CLASS_TEXT);
		nameField.setText(new File(settings.sgfDir != null ? settings.sgfDir : storageDir, defaultFileName() + ".png").getPath());
		new AlertDialog.Builder(this).setTitle(R.string.ExportBoard).setView(nameField).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				hideKeyboard(MainActivity.this, nameField);
				// The image is square, the larger of 512 pixels and the board view's larger side,
				// at quality 90.
				int size = Math.max(512, Math.max(boardView.getWidth(), boardView.getHeight()));
				saveBoardImage(new File(nameField.getText().toString()), size, size, 90, 1);
			}
		}).setNegativeButton(android.R.string.cancel, null).show();
	}

	/** Runs once per game when an engine is first attached to it.
	 */
	public void onEngineConnected()
	{
		infoBar.postInvalidate();
		refreshUi();
	}

	public final void applyPlayerNames()
	{
		// With computerPlayer 3 or more no names are set. Otherwise each index other than
		// computerPlayer gets its name from the settings, so with 2 both sides do.
		if (settings.computerPlayer >= 3) {
			return;
		}
		if (settings.computerPlayer != 0) {
			currentGame.setPlayerName(0, settings.playerNames[0]);
		}
		if (settings.computerPlayer != 1) {
			currentGame.setPlayerName(1, settings.playerNames[1]);
		}
	}

	public boolean releasePressedView()
	{
		// Always ends an auto-repeat. Returns true while the engine has pending work, which
		// callers take as a reason to ignore the input.
		pressedView = null;
        return engine != null && engine.hasPendingWork();
    }

	public void refreshScore()
	{
		updatePassButton();
		// Territory is recomputed before the estimate is printed.
		currentGame.updateTerritory(-1, -1);
		showScore(false);
		refreshUi();
	}

	public final void reportGameResult()
	{
		// Reports the outcome of an engine game once, only while checkColorMismatch is set and the
		// root has RE. The flag is cleared before the move count check, so games under 10 moves
		// are never reported.
		if (!checkColorMismatch || currentGame == null || currentGame.current == null || currentGame.current.node == null) {
			return;
		}
        SgfDocument.GameNode sourceNode = currentGame.current.node.getDisplayNode();
        if (sourceNode == null || !sourceNode.properties.hasProperty(SgfDocument.PropertyType.RE)) {
			return;
		}
		checkColorMismatch = false;
        if (currentGame.current.moveIndex() < 10) {
			return;
		}
        String resultValue = sourceNode.properties.getCleanText(SgfDocument.PropertyType.RE);
        // A one-character RE cannot be judged and is skipped.
        if (resultValue != null && resultValue.length() > 1) {
			String label;
            // A result like B+3.5 with playerColor B is labelled won with score 100, and a loss
            // scores 0; other results such as Draw are passed as they are, with score 50. Each
            // anomaly bit appends a word: bits 1 and 64 give won suspiciousUndo unfinishedGame.
            if (resultValue.charAt(1) == '+') {
                label = (resultValue.charAt(0) == playerColor) ? "won" : "lost";
            } else {
				label = resultValue;
			}
            if ((anomalyFlags & 1) != 0) {
				label = label + " suspiciousUndo";
			}
            if ((anomalyFlags & 2) != 0) {
				label = label + " playedWrongSide";
			}
            if ((anomalyFlags & 4) != 0) {
				label = label + " stoneShift";
			}
            if ((anomalyFlags & 8) != 0) {
				label = label + " sideSwitch";
			}
            if ((anomalyFlags & 16) != 0) {
				label = label + " inGameSetup";
			}
            if ((anomalyFlags & 32) != 0) {
				label = label + " customRootSetup";
			}
            if ((anomalyFlags & 64) != 0) {
				label = label + " unfinishedGame";
			}
            int score = 0;
			if (resultValue.charAt(1) == '+') {
                score = (resultValue.charAt(0) == playerColor) ? 100 : 0;
            } else {
				score = 50;
			}
			sendEvent(engineDescription, gameDescription, label, Long.valueOf(score));
        }
	}

    public final void updateLockSymbol()
	{
        lockSymbolView.setText(currentGame.isNewGame ? "  \uD83D\uDD13" : " \uD83D\uDD12 (" + resources.getString(R.string.locked) + ")");
    }

	public final void applyKeepScreenOn()
	{
		if (this.settings.keepScreenOn) {
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	public final void applyBrightness(float zoomLevel)
	{
        // Maps a level from 0 to 1 logarithmically onto a grey for the button bar and a scheme
        // index for the info bar. Example: level 1.0 gives a trigger of 51, index 256 and grey
        // 240; level 0.0 gives 6, index 116 and grey 108.
        float scaledZoom = 0.9f * zoomLevel + 0.1f;
        float triggerValue = 50.0f * scaledZoom + 1.0f;
        // logarithmic mapping of the level onto 0..256
        int sectionIndex = (int) Math.floor(Math.log(triggerValue) / Math.log(51.0) * 256.0);
        int bg = 240 * sectionIndex >> 8;
        // The bar colour changes only when the buttons sit below the bar.
        if (!settings.buttonsAboveBar) {
			this.buttonBar.setBackgroundColor(0xFF000000 | bg << 16 | bg << 8 | bg);
		}
		this.infoBar.applyColorScheme(sectionIndex);
        this.infoBar.postInvalidate();
    }

    public void printResourceLine(int resId)
	{
        Resources res = MainActivity.resources;
		if (res == null) {
			return;
		}
		String message = res.getString(resId);
        // A line break is added when missing.
        if (!message.endsWith("\n")) {
			message = message + "\n";
		}
		displayMessage(message);
	}

    public void printResourceError(int resId, String errorDetail)
	{
        Resources res = MainActivity.resources;
		if (res == null) {
			return;
		}
		// The resource text and the detail are printed in the comment style, with no line break
		// added.
		printComment(res.getString(resId) + errorDetail);
	}

    public void loadUri(Uri uri, String description)
	{
		loadFromUri(uri, description, 0, 0);
	}

	public final void updateMenuItems(Menu menu)
	{
        // Menu items follow the state. Upgrade shows while ads are on. New game shows without an
        // engine, or when autoReply matches the button offering a new game, and resign only with
        // autoReply while the button resigns. The score title depends on mode and passes, the
        // clock items on the 0x10 bit and the ticking state, and recover needs the root and a temp
        // file.
        menu.findItem(R.id.upgrade).setVisible(this.adsEnabled);
		Game cur = currentGame;
        boolean hasEntries = false;
        boolean gameRunning = !cur.timeoutFired && !cur.isOver();
        menu.findItem(R.id.new_game).setVisible(engine == null || settings.autoReply == (resignButtonMode == 1));
        menu.findItem(R.id.resign_game).setVisible(settings.autoReply && resignButtonMode == 0);
        menu.findItem(R.id.score_position).setTitle(isScoreView() ? R.string.ScoringDone : (currentGame.current.consecutivePasses > 1 ? R.string.ScorePosition : R.string.EstimateScore));
        MenuItem startClockItem = menu.findItem(R.id.start_clock);
        cur = currentGame;
        startClockItem.setVisible((cur.tc.flags & 0x10) == 0 && !cur.current.isTicking() && gameRunning);
        MenuItem stopClockItem = menu.findItem(R.id.stop_clock);
        cur = currentGame;
        stopClockItem.setVisible((cur.tc.flags & 0x10) == 0 && cur.current.isTicking());
        MenuItem recoverItem = menu.findItem(R.id.recover_last);
        if (currentGame.current.parent == null) {
            if (tempFile != null && tempFile.exists()) {
                hasEntries = true;
            }
        }
        recoverItem.setVisible(hasEntries);
    }

    public void onPanelSelected(View view)
	{
		leaveViewMode(true);
        if (isScrollViewCollapsed()) {
			this.adjustLayoutHeights();
		}
        if (view == this.boardLayout) {
			// Selecting the board takes focus away from the label field.
			this.labelField.setFocusableInTouchMode(false);
			this.labelField.setFocusable(false);
		}
		// && binds tighter than ||: redraw when moving onto the search view with search results
		// present, or whenever leaving the search view.
		if (this.lastFocus != view && this.searchResults != null && this.searchView != null && view == this.searchView || this.lastFocus == this.searchView) {
			this.boardView.postInvalidate();
		}
		this.lastFocus = view;
	}

	public void onEditFocused(EditText editText)
	{
		// The picked folder comes back as request 6 and is written into this field.
		this.activeEdit = editText;
		FileUtils.pickFolder(this, 6, editText.getText().toString());
	}

	public final void trimLog(TextView textView)
	{
        // A log over 4096 characters is cut to about its last 3481, starting at a line break when
        // one follows the cut point. Example: 5000 characters are cut at 1519, or at the next line
        // break, such as at 1530.
        int length = textView.length();
        if (length > 4096) {
			final int len = length;
            int targetLength = len - (int) 3481.6;
            int newlineIndex = textView.getText().toString().indexOf('\n', targetLength);
			int cutIndex = (newlineIndex >= 0) ? newlineIndex : targetLength;
			textView.setText(textView.getText().subSequence(cutIndex, len));
		}
	}

	public final void appendLog(TextView textView, final SpannableString spannableString)
	{
        // setText on an empty view, append otherwise.
        if (textView.getText().length() > 0) {
			textView.append(spannableString);
        } else {
			textView.setText(spannableString);
		}
	}

    public void setClipboardSource(SgfDocument.GameNode gameNode)
	{
		this.clipboardSource = gameNode;
        // The node reaches the system clipboard only in onPause.
        this.clipboardPending = true;
    }

	public final void setCurrentGame(Game pendingGame, boolean mergeFromCurrent)
	{
        Game toReplace = currentGame;
        if (toReplace != null) {
            Game.GameNode current = toReplace.current;
            // An untouched game, whose current node has no parent, no child and is not marked, is
            // closed; anything else goes onto gameHistory so back returns to it.
            if (current.parent == null && current.child == null && !current.isMarked()) {
				currentGame.closeFile();
            } else {
				gameHistory.add(currentGame);
			}
		}
		currentGame = pendingGame;
        // mergeFromCurrent true opens the game locked.
        currentGame.isNewGame = !mergeFromCurrent;
        int infoFlags = currentGame.current.propertyMask();
        // A negative mask is ignored; bit 2 switches on settings.isScoring.
        if (infoFlags >= 0 && (infoFlags & 2) != 0) {
			settings.isScoring = true;
		}
		onGameLoaded();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final void saveBoardImage(File file, int width, int height, int quality, int options)
	{
        // The format follows the extension, compared case-insensitively; other extensions are
        // logged and nothing is written.
        String name = file.getName().toLowerCase();
        Bitmap.CompressFormat format;
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
			format = Bitmap.CompressFormat.JPEG;
        } else if (name.endsWith(".png")) {
			format = Bitmap.CompressFormat.PNG;
        } else if (name.endsWith(".webp")) {
			format = Bitmap.CompressFormat.WEBP;
        } else {
			logDebug("Unknown image type");
            return;
        }
        Bitmap bitmap = boardView.renderToBitmap(width, height, options);
		// The stream closes even when compressing fails; the error dialog's button reopens the
		// export dialog.
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(format, quality, out);
        } catch (Exception ex) {
			logDebug(ex.getMessage());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.FailedToSave).setMessage(ex.getMessage()).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MainActivity.postExportDialog(MainActivity.this);
				}
			}).show();
		}
	}

    public void printComment(final String comment)
	{
        // Comments appear italic and blue in the comment log.
        if (comment == null) {
			return;
		}
        SpannableString text = new SpannableString(comment);
        text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, text.length(), 0);
        this.appendLog(this.statusText, text);
        if (text.length() > 0) {
            View selectedView = this.infoBar.getSelectedView();
            TextView statusText = this.statusText;
			if (selectedView != statusText) {
				this.infoBar.showView(statusText);
			}
			// The log scrolls to the top after a comment.
			this.scrollView.fullScroll(View.FOCUS_UP);
            if (this.isScrollViewCollapsed()) {
				this.adjustLayoutHeights();
			}
        }
    }

    public void showSearchResults(final ArrayList<String> resultStrings, final List<SearchResults.Entry> entries) {
        // convert inputs to non-null
		ArrayList<String> rows;
		// Null lists become empty ones, so the adapters always have data.
		if (resultStrings == null) {
			rows = new ArrayList<>(0);
        } else {
			rows = resultStrings;
		}
		List<SearchResults.Entry> resultEntries;
		if (entries == null) {
			resultEntries = new ArrayList<>(0);
        } else {
			resultEntries = entries;
		}

		this.runOnUiThread(new Runnable() { public void run() {
			ListView listView = (ListView) MainActivity.this.findViewById(R.id.listview);
			if (listView == null) {
				return;
			}
			// Rows use the comment font size.
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(MainActivity.instance, R.layout.search_list_item, rows) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
					View view = super.getView(position, convertView, parent);
					((TextView) view.findViewById(android.R.id.text1)).setTextSize((float)MainActivity.this.settings.fontSize);
					return view;
				}
			};
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int list_index, long id) {
					File file;
					int moveNumber;
					// convert from list position to SearchResults index
					int allIndex = 0;
					// A tapped row is mapped to the entry it stands for through the node's cached
					// bit set: the n-th set bit is the n-th row. Example: with bits 0 and 2 set,
					// row 1 is entry 2.
					boolean matched = false;
					SearchResults results = searchResults;
					{
						boolean locked = results.lock.tryLock();
						if (locked) {
							// convert from the list index to the index into entries
							int resultsIndex = 0;
							SearchResults.CacheEntry cacheEntry;
							int entryId = System.identityHashCode(results.activity.currentGame.current.node);
							cacheEntry = results.cache.get(entryId);
							if (cacheEntry != null) {
								byte[] flags = cacheEntry.bits;
								// one bit per entry; a zero byte skips the next eight entries
								for (; allIndex < results.entries.length; ++allIndex) {
									// After the shift, a zero value means no higher bit in this
									// byte is set, so the index jumps to the byte's last entry and
									// the loop moves on.
									int bit = (byte)(flags[allIndex>>3] >> (allIndex & 7));
									if ((bit & 1) != 0) {
										if (resultsIndex == list_index) {
											matched = true;
											break;
										}
										++resultsIndex;
									} else if (bit == 0) {
										allIndex |= 7;
									}
								}
							}
							results.lock.unlock();
						}
					}

					SearchResults results2 = MainActivity.this.searchResults;
					// While the lock is held elsewhere, or the current position has no cached result,
					// the entry shown in the tapped row is used.
					SearchResults.Entry entry = matched ? results2.entries[allIndex] : resultEntries.get(list_index);
					// The entry's move number goes in as branchId, and the current move index as
					// moveNr.
					file = results2.fileIndex.getFile(entry.file);
					moveNumber = entry.moveNumber;

					if (file != null) {
						String stampText = "position=" + list_index + ":" + file.toString() + " #" + moveNumber;
						MainActivity.this.loadFromUri(Uri.fromFile(file), "", moveNumber, MainActivity.this.currentGame.current.moveIndex());
					} else {
						String stampText = "search.getFileAtSelectedIndex(" + list_index + ") = null";
					}
				}
			});
			listView.setAdapter(adapter);
			listView = (ListView) MainActivity.this.findViewById(R.id.moveInfoList);
			listView.setAdapter(new SearchResults.EntryAdapter(instance, resultEntries));
			MainActivity.this.boardView.postInvalidate();
		}});
	}

	public final boolean startActivitySafely(Intent intent)
	{
        if (intent == null) {
			return false;
		}
		try {
			startActivity(intent);
			return true;
		} catch (Exception ex) {
			logDebugLine(ex.getMessage());
		}
		return false;
	}

    public final boolean startActivityForResultSafely(Intent intent, int requestCode)
	{
        // The time is recorded even for a null intent.
        this.lastActionTime = SystemClock.elapsedRealtime();
        if (intent == null) {
			return false;
		}
		try {
			startActivityForResult(intent, requestCode);
			return true;
		} catch (Exception ex) {
			logDebugLine(ex.getMessage());
		}
		return false;
	}

    public final boolean handleTouch(View v, MotionEvent event)
	{
        // Tracks whether a finger is down and implements pinch-to-zoom on the comment panel.
        // Example: fingers 200 pixels apart at the start and 300 now, with font size 12, give 18.
        int action = event.getActionMasked();
        boolean needsRender = false;
        if (action == MotionEvent.ACTION_DOWN) {
			this.touchReleased = false;
        } else if (action == MotionEvent.ACTION_UP) {
			this.touchReleased = true;
            this.pinchStartDistance = 0.0f;
            if (pinchFontSize > 0) {
				// The pinched size is written to settings only when the finger lifts;
				// pinchFontSize 0 means no pinch happened.
				this.settings.fontSize = pinchFontSize;
                pinchFontSize = 0;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
			int pointerCount = event.getPointerCount();
			if ((v == statusText || v == scrollView) && pointerCount == 2) {
				float dx = event.getX(1) - event.getX(0);
				float dy = event.getY(1) - event.getY(0);
				float dragDistance = (float) Math.sqrt(dy * dy + dx * dx);
                if (this.pinchStartDistance <= 0.0f) {
					this.pinchStartDistance = dragDistance;
                    this.pinchFontSize = 0;
                } else {
					this.pinchFontSize = (int) (settings.fontSize * dragDistance / this.pinchStartDistance);
					this.statusText.setTextSize(this.pinchFontSize);
					this.debugView.setTextSize(this.pinchFontSize);
				}
				return true;
			} else if (pointerCount > 1) {
				needsRender = true;
			}
        }
		return needsRender;
	}

    public void printResourceMessage(int resId, String suffix)
	{
        Resources res = MainActivity.resources;
		if (res == null) {
			return;
		}
		String text = res.getString(resId) + suffix;
		displayMessage(text);
	}

    public void askReconnectEngine(String reason)
    {
        int playerIndex;
        // Without an engine and with computerPlayer 2 nothing is asked; the dialog is also skipped
        // while one is already open.
        playerIndex = settings.computerPlayer == 2 ? 0 : 1;
        if (engine == null) {
			if (playerIndex == 0) {
				return;
			}
        }
        if (analysisPending) {
            return;
        }
        if (reason == null) {
			reason = resources.getString(R.string.askReconnectEngine);
        }
        analysisPending = true;
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(reason).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
                postReconnectEngine(MainActivity.this);
                analysisPending = false;
			}
		}).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i)
			{
				analysisPending = false;
			}
		}).setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface)
			{
				analysisPending = false;
			}
		});
		builder.show();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void optionsButtonPressed(View button) {
		if ( currentGame != null && ! releasePressedView() ) {
			// The popup is made once; its menu is rebuilt on each press so item visibility follows
			// the current state.
			if ( popupMenu == null ) {
				popupMenu = new PopupMenu(this, button);
				popupMenu.setOnMenuItemClickListener(
						new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								dispatchNavigation(MainActivity.this, item.getItemId());
								return true;
							}
						});
			}
			Menu menu = popupMenu.getMenu();
			menu.clear();
			MenuInflater mi = popupMenu.getMenuInflater();
			mi.inflate( R.menu.activity_main, menu );
			updateMenuItems( menu );
			// from now on, we will get the menu click through setOnMenuItemClickListener()
			popupMenu.show();
		}

	}

	public final void updateScreenMetrics() {
		DisplayMetrics m = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		wm.getDefaultDisplay().getMetrics(m);
		// screenHeight receives the display height in pixels.
		screenHeight = m.heightPixels;
		screenWidth   = m.widthPixels;
	}

	public final boolean isScoreView() {
		return boardView.getViewMode() == ClickMode.SCORE;
	}
	
	// In new-game mode, the button opens the new game screen and sets mode -1 until it returns.
	// Otherwise it resigns after confirmation: the side opposite the engine (1 ^ computerPlayer,
	// so engine 0 resigns 1), or the side to move without one. The first dialog button also opens
	// the new game screen.
	public void resignButtonPressed(View resignButton) {
		leaveViewMode(true); // score view?
		if ( releasePressedView() ) {
			// nothing to do
		} else if ( resignButtonMode == 1 ){
			resignButtonMode = -1; // reset
			Intent intent = new Intent(this, NewGameActivity.class);
			startActivityForResultSafely(intent, 5);
		} else {
			int p = settings.computerPlayer;
			final int resignColor;
			if (p < 2) {
					resignColor = 1 ^ p;
			} else if ( ! releasePressedView() ) {
					resignColor = currentGame.current.toPlay;
			} else {
				resignColor = -1;
			}
			if ( resignColor != -1 ) {
				new AlertDialog.Builder(this)
				.setMessage(resources.getString(R.string.askResign))
				.setPositiveButton(R.string.New,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int whichButton) {
						currentGame.resign( resignColor );
						GtpConnection eng = engine;
						if ( eng != null ) {
							eng.playMove(currentGame.current.move);
						}
						refreshUi();
						Intent intent = new Intent(MainActivity.instance, NewGameActivity.class);
						startActivityForResultSafely(intent, 5 );
					}
				})
				.setNeutralButton(android.R.string.yes,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int whichButton) {
						currentGame.resign( resignColor );
						GtpConnection eng = engine;
						if ( eng != null ) {
							eng.playMove(currentGame.current.move);
						}
						refreshUi();
					}
				})
				.setNegativeButton(android.R.string.no, null).show();
			}
		}
	}

	// Creates the search state on first use, with the configured database name.
	public final void ensureSearchResults() {
		if ( searchResults == null ) {
			FileUtils.requestReadStoragePermission(this);
			this.searchResults = new SearchResults( this, settings.searchDb );
		}
	}
	
	@SuppressLint("NewApi")
	public void adjustLayoutHeights() {
		// The side-by-side layout does not take part.
		if ( (settings.screenOrient & 3) == 2 ) {
			return;
		}
		ViewGroup.LayoutParams lp = buttonBar.getLayoutParams();
		// The button bar grows back to at least its scaled height.
		if ( lp.height < cellPixels ) {
			// A shrunk button bar is restored to full size and full brightness.
			lp.height = cellPixels;
			applyBrightness(1.0f);
			buttonBar.requestLayout();
		}

		lp = scrollView.getLayoutParams();
		// The panel grows by the board view's bottomY but never ends below minScrollHeight: 0 plus
		// 300 with a minimum of 400 gives 400.
		lp.height = Math.max(lp.height + boardView.bottomY, minScrollHeight);
		scrollView.requestLayout();
	}

	public void upButtonPressed( View v ) {
		leaveViewMode(true); // score view?
		if ( releasePressedView() ) {
		} else {
			switchVariation(-1);
			refreshUi();
		}
	}

	public void downButtonPressed( View v ) {
		leaveViewMode(true); // score view?
		if ( ! releasePressedView() ) {
			switchVariation(1);
			refreshUi();
		}
	}

	public void backButtonPressed( View v ) {
		leaveViewMode(true); // score view?
		if ( ! releasePressedView() ) {
			stepBack();
			refreshUi();
		}
	}

	/** Replaces the current move by its sibling dir steps away; the engine is kept in step.
	 */
	public boolean switchVariation(int dir) {
		// Example: with the current move second of three siblings, dir -1 gives index 0.
		// Out-of-range indexes and the root return false without changes.
		Game.GameNode node = currentGame.current;
		int index = node.indexInParent() + dir;
		if ( node.parent == null || index < 0 || index >= node.childCountOfParent() ) {
			return false;
		}
		// The engine undoes too, then the new sibling is replayed to it; if it refuses, the game
		// steps back to the parent and false is returned.
		currentGame.undoStep();
		GtpConnection eng = engine;
		if ( eng != null ) {
			eng.sendUndo();
		}
		currentGame.goToVariation(index);
		if ( eng != null && ! eng.playMove(currentGame.current.move) ) {
			currentGame.undoStep();
			return false;
		}
		return true;
	}

	/** Leaves score, select or shift mode; a score not left by cancel is taken as final.
	 * Returns false when the board was already in normal mode.
	 */
	public boolean leaveViewMode(boolean cancel) {
		ClickMode mode = boardView.getViewMode();
		if ( mode == ClickMode.NORMAL ) {
			return false;
		}
		if ( mode == ClickMode.SCORE && ! cancel ) {
			showScore(true);
		}
		onToolsRadioButtonClicked(null);
		return true;
	}

	public final boolean stepBack() {
		// hasEngineMark is set once an undo in an engine game leaves a chainLength() of 3 or more;
		// it feeds anomaly bit 1 on a later pass.
		if ( currentGame.undoStep() ) {
			GtpConnection eng = engine;
			if ( eng != null ) {
				eng.sendUndo();
				if ( checkColorMismatch && ! hasEngineMark ) {
					int ml = currentGame.current.chainLength();
					if ( ml >= 3  ) {
						hasEngineMark = true;
					}
				}
			}
			return true;
		} else {
			return false;
		}
	}

	public final boolean stepForward() {
		// Needs a following variation. Outside drags the pass sound plays when replaySound is on
		// and replayPause is above 100; a move the engine refuses is taken back and false is
		// returned.
		if ( currentGame.variationCount() > 0 ) {
			if ( currentGame.redo() ) {
				if ( focusedView == null && currentGame.current.move.isPass() ) {
					if ( settings.replaySound && settings.replayPause > 100 ) {
						boardView.soundPlayer.playSound();
					}
				}
				GtpConnection eng = engine;
				if ( eng != null && ! eng.playMove(currentGame.current.move) ) {
					currentGame.undoStep();
					return false;
				}
			}
			return true;
		}
		return false;
	}

	public final void reconnectEngine() {
		// The engine is detached first, so isEngineSlotFree only tests the lock and the settings;
		// a new connection starts when it allows.
		detachEngine();
		if ( isEngineSlotFree() ) {
			detachEngine();
			EngineEntry ee = settings.engines.get(settings.currentEngine);
			new ConnectEngineTask(this, ee).execute();
		}
	}

	/** Quits the attached engine and clears it. */
	public final void detachEngine() {
		GtpConnection current = engine;
		if ( current != null ) {
			// quit() runs while engine is still set, so a busy engine is not sent "quit" first.
			current.quit();
			engine = null;
		}
	}

	/** Asks whether to disconnect the busy engine; yes detaches it. */
	public final void confirmDisconnect() {
		new AlertDialog.Builder(this).setMessage(R.string.askDisconnectEngine)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						detachEngine();
						refreshUi();
					}
				}).setNegativeButton(android.R.string.no, null).show();
	}

	// Installs the bundled engine in the background. Before starting, entries of that engine are
	// renamed to .bck backups and nameless entries are dropped. The background step tries each
	// architecture and build variant until one installs, then removes the backups after success.
	// Afterwards the outcome is reported, and a successful install with the progress dialog still
	// up starts a new game against the engine.
	@SuppressLint("StaticFieldLeak")
	public class EngineInstallTask extends AsyncTask<Void,String,Boolean> {
		public final MainActivity activity = MainActivity.this;
		public long freeStorageMb;
		public AlertDialog progressDialog = null;
		public String installedFileName = null;

		@Override
		public void onProgressUpdate(String... progress) {
			final String first = "progress[0]=" + progress[0];
			for ( String p : progress) {
				if ( p != null && p.length() > 0 ) {
					logDebug(p);
				}
			}
		}

		@SuppressLint({"NewApi", "NewApi"})
		@Override
		public Boolean doInBackground(Void... dummy) {
			publishProgress( resources.getString(R.string.InstallingEngineInBackground) + "\n" );

			// Free space of the internal files folder is measured in bytes and kept in MiB for the
			// failure report; a failure gives -1.
			String sdCard = instance.getApplicationContext().getFilesDir().toString();
			StatFs stat2 = new StatFs(sdCard);
			long sz;
			try {
				if ( Build.VERSION.SDK_INT >= 18 ) {
					sz = stat2.getAvailableBytes();
				} else {
					sz = ((long) stat2.getAvailableBlocks()) * stat2.getBlockSize();
				}
			} catch ( RuntimeException e ) {
				final String s = "Caught RuntimeException:" + e.getMessage();
				sz = -1L;
			}
			// Shifting by 20 turns bytes into MiB: 536870912 bytes give 512.
			freeStorageMb = (sz >> 20);
			final String freeMsg = "freeStorageMb=" + freeStorageMb;

			String arch = System.getProperty("os.arch");
			final String[] sA = {"arm", "x86"};
			final String[] sB = {"ndk", "old"};
			int ia1 = 0;
			int ib = 0;
			// On x86 the x86 assets are tried first, and each architecture is tried with the ndk
			// variant before the old one, so x86 devices try x86_ndk, x86_old, arm_ndk, then
			// arm_old.
			if ( arch != null && arch.contains("86") ) {
				ia1 = 1;
			}
			boolean status = false;
			try {
				// try each architecture and build variant until one installs
				for ( int count = 0 ; ! status && count < sA.length; ++count ) {
					for ( int count2 = 0 ; ! status && count2 < sB.length; ++count2 ) {
						installedFileName = "stvlite_" + sA[(ia1 + count) % sA.length] + "_" + sB[(ib + count2) % sB.length];
						final String ss = "getFileFromAssets " + installedFileName ;
						File file = FileUtils.extractFileFromAssets( instance, installedFileName, "stvlite", "stvlite" );
						Uri uri = Uri.fromFile(file);
						status = EngineInstaller.installAndStart( instance, settings, uri, null, null );
						// A failed attempt forgets its asset name, so the report shows the one
						// that worked, or -- when none did.
						if ( ! status ) {
							installedFileName = null;
						}
					}
				}
			} catch (Exception e) {
				String s = "Exception: " + e.getMessage() + "\n";
				publishProgress( new String[]{s});
			} finally {
				// Clean-up after any outcome: no engines means failure, nameless entries are
				// removed and also mean failure, and after success the .bck backups are deleted.
				// currentEngine points to the last entry after success or when out of range.
				if ( settings.engines.isEmpty() ) {
					status = false;
				}
				for ( int q = settings.engines.size() - 1 ; q >= 0; --q ) {
					EngineEntry ee = settings.engines.get(q);
 					if ( ee.name == null ) {
						settings.engines.remove( q );
						status = false;
					} else if ( status && ee.path != null && ee.path.endsWith(".bck") ) {
						app.board.FileUtils.deletePath( ee.path );
						settings.engines.remove(q);
					}
				}
				if ( status || settings.currentEngine >= settings.engines.size() ) {
					settings.currentEngine = settings.engines.size() - 1;
				}

			}
			return status;
		}

		@Override
		public void onPostExecute(Boolean result) {
			String msg = "onPostExecute(" + result + ")";
			boolean dismissed = false;
			// dismissed is true only when this task closed its own dialog; a dialog cancelled by
			// the user leaves progressDialog null.
			if ( progressDialog != null ) {
				if ( instance != null ) {
					try {
						progressDialog.dismiss();
						dismissed = true;
					} catch ( IllegalArgumentException e ) {
						// removed from view hierarchy
					} finally {
						progressDialog = null;
					}
				}
			}
			String arch = System.getProperty("os.arch");
			String os = System.getProperty("os.name");
			String osVersion = System.getProperty("os.version");
			// shortOs keeps major.minor: 3.4.0-gd4d2a25 first becomes 3.4.0, then the full version
			// split on dots gives 3.4.
			String shortOs = osVersion;
			if ( shortOs != null ) {
				if ( shortOs.contains("-") ) {
					String[] sA = shortOs.split("-");
					if ( sA[0].contains(".")) { // e.g."3.4.0-gd4d2a25"
						shortOs = sA[0];
					}
				}
				if ( shortOs.contains(".") ) {
					String[] sA = osVersion.split("\\.");
					if ( sA.length > 2 ) {
						shortOs = sA[0] + "." + sA[1];
					}
				}
			}
			final String s1 = "os.arch=" + arch
					, s2 = "os.name=" + os
					, s3 = "os.version=" + osVersion
					, s4 = "shortVersion=" + shortOs ;
			long count = result ? 1 : 0;
			final String s5 = (result ? "success" : "fail") ;
			final String s6 = arch + " (" + os + " " + shortOs + ")";
			// Install statistics are sent with count 1 on success and 0 on failure.
			sendEvent("install", s5, s6, count);
			sendEvent("installDetails", "arch", arch, count);
			sendEvent("installDetails", "os", os + " " + osVersion, count);
			sendEvent("installDetails", "api", String.valueOf(Build.VERSION.SDK_INT), count);
			sendEvent("installDetails", "board", Build.BOARD, count);
			sendEvent("installDetails", "cpu", Build.CPU_ABI + " " + Build.CPU_ABI2, count);
			sendEvent("installDetails", "m&m", Build.MANUFACTURER + " " + Build.MODEL, count);
			sendEvent("installDetails", "file", installedFileName == null ? "--" : installedFileName, count);
			// With the activity gone, only the exit state is reported and a successful install
			// saved.
			if ( instance == null ) {
				sendEvent("installDetails", "exit", exitedNormally ? "normal" : "abnormal", count);
				if ( result ) {
					settings.save();
				}
			} else if ( result ) { // success
				showResourceMessage(R.string.EngineInstalledSuccessfully);
				// When the dialog was still up, the engine is given white if no engine side was
				// set, and a new game starts; otherwise an engine side without a connected engine
				// is set to the empty colour code.
				if ( ! dismissed || instance == null ) {
					if ( engine == null && settings.computerPlayer < 2 ) {
						settings.computerPlayer = colorEmpty;
					}
				} else {
					if ( settings.computerPlayer >= 2 ) {
						settings.computerPlayer = colorWhite;
					}
					startNewGame();
				}
				settings.save();			// save engine
				if ( instance != null ) {
					Toast toast = Toast.makeText( instance
							, R.string.EngineInstalledSuccessfully
							, Toast.LENGTH_SHORT);
					toast.show();
				}
			} else {
				// fail
				showResourceMessage(R.string.FailedToInstallEngine);
				LayoutInflater factory = LayoutInflater.from(instance);
				final View failedView = factory.inflate( R.layout.install_fail, null);
				final CheckBox notInstallCB = (CheckBox) failedView.findViewById(R.id.notAgainCheckBox);
				TextView infoTxt = (TextView) failedView.findViewById(R.id.detmsg);
				String msg2 =
						"Arch=" + arch + "\n" +
								"OS=" + os + " " + osVersion + "\n" +
								"API=" + Build.VERSION.SDK_INT + "\n" +
								"BOARD=" + Build.BOARD + "\n" +
								"BRAND=" + Build.BRAND + "\n" +
								"CPU_ABI=" + Build.CPU_ABI + "\n" +
								"CPU_ABI2=" + Build.CPU_ABI2 + "\n" +
								"MANUFACTURER=" + Build.MANUFACTURER + "\n" +
								"MODEL=" + Build.MODEL + "\n" +
								"Free storage=" + freeStorageMb + " MB"
						;
				infoTxt.setText("Device details:" + "\n" + msg2);
				logDebugLine(msg2);
				AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(instance);
				dialogBuilder
						.setView(failedView)
						.setInverseBackgroundForced(true)
						.setPositiveButton(android.R.string.ok, new DoNotInstallAgainListener(this, notInstallCB))
				;
				dialogBuilder.show();
			}

		}

		@Override
		public void onPreExecute() {
			// The progress dialog can be cancelled; that only clears the reference.
			AlertDialog.Builder bld = new AlertDialog.Builder(instance);
			bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					progressDialog = null;
				}})
					.setTitle(R.string.InstallingEngine)
					.setMessage(R.string.thisMayTakeAwhile);
			progressDialog = bld.show();

			// backup steenvreter
			boolean changed = false;
			// Entries of the bundled engine are moved to a .bck path and their entry updated, so a
			// failed install leaves the old engine listed; after success the backups are deleted.
			// Any change resets currentEngine to -1 and saves.
			if ( settings.engines.size() > 0 ) {
				for ( int q = settings.engines.size() - 1; q >= 0; --q ) {
					EngineEntry ee = settings.engines.get(q);
					if ( ee.name == null ) {
						final String removeMsg = "removing " + q;
						settings.engines.remove( q );
						changed = true;
					} else if ( ee.name.equals("Steenvreter lite") && ! ee.path.endsWith(".bck")) {
						final String backupMsg = "backing up " + q;
						final String path2 = ee.path + ".bck";
						final String path1 = ee.path;
						final File f1 = new File(path1);
						final File f2 = new File(path2);

						if ( f1.exists() && ! f2.exists() ) {
							if ( ! f1.renameTo(f2) ) {
								logDebugLine("Rename " + path1 + " --> " + path2 + " failed!");
							}
						}
						final EngineEntry e2;
						e2 = new EngineEntry(ee.name, ee.version, path2, ee.workDir, ee.arguments, ee.gtpInit, ee.minLevel, ee.maxLevel, ee.level, ee.profile);
						settings.engines.set(q, e2);
						changed = true;
					}
				}
			}
			if ( changed ) {
				settings.currentEngine = -1;
				settings.save();
			}
		}

	}

    /** Handles the double tap, fling and long press gestures on the scroll panel below the info bar.
     */
	public class PanelGestureListener extends GestureDetector.SimpleOnGestureListener  {
        /**
         * A double tap with a busy engine offers to disconnect. With an engine, or with
         * computerPlayer 2, the debug tab opens a GTP command prompt when logging is on and the
         * engine is alive, and the comment tab opens the comment editor. In any other case it
         * offers to reconnect.
         */
        @Override  // this one should be used for double clicks...
        public boolean onDoubleTapEvent (MotionEvent evt) {
            if ( evt.getAction()== MotionEvent.ACTION_UP ) {
                if ( releasePressedView() ) {
                    if ( null!=engine && engine.hasPendingWork() ) {
                        confirmDisconnect();
                        return true;
                    }
                }
                if (engine!=null || (settings.computerPlayer==2)) {
                    View viewSelected= infoBar.getSelectedView();
                    if (viewSelected==debugView) {
                        if ( (engine!=null) && (settings.gtpEr || settings.gtpIo) && engine.isEngineAlive() ) {

                            EditText edit = new EditText(MainActivity.this);
                            edit.setInputType( InputType.TYPE_CLASS_TEXT );

                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.EnterGtpCommand).setView(edit)
                                    .setPositiveButton(android.R.string.ok, new TextInputClickListener(MainActivity.this,edit))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    } else  if (viewSelected==statusText) {
                        MainActivity.this.showEditDialog( SgfDocument.PropertyType.C, R.string.EditComments);
                    }
                } else {
                    askReconnectEngine(null);
                }
                return true;
            } else {
                return false;
            }
        }
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            int dir= 0; // -1 = left, 0= nospecific, 1= right
            try {
                // The fling is rejected when it drifts more than touchSlop vertically. It must also
                // be faster than minFlingVelocity and longer than pagingTouchSlop horizontally.
                if (Math.abs(e1.getY() - e2.getY()) > touchSlop) {
                    return false;
                }

                if (Math.abs(velocityX) > minFlingVelocity) {
                    // Right to left selects the next tab, left to right the previous one.
                    if((e1.getX() - e2.getX()) > pagingTouchSlop) {// right to left swipe
                        dir= 1;
                    } else if((e2.getX() - e1.getX()) > pagingTouchSlop) {       // left to right swipe
                        dir= -1;
                    }
                }
                if (dir!=0) {
                    infoBar.moveSelection(dir);
                    return true;
                }
            } catch (Exception e) {
                // nothing
            }
            return false;
        }
        @Override
        public void onLongPress(MotionEvent evt) {
            // With a busy engine, a long press offers to disconnect first.
            if (releasePressedView()) {
                if (engine!=null && engine.hasPendingWork()) {
                    confirmDisconnect();
                    return;
                }
            }
            View viewSelected= infoBar.getSelectedView();
            // A long press on the engine log always asks to reconnect. On another view it does so
            // only when no engine is connected and computerPlayer is not 2.
            if (viewSelected!=debugView && (engine!=null || settings.computerPlayer==2)) {
                if (infoBar.getSelectedView()==statusText) {
                    MainActivity.this.showEditDialog( SgfDocument.PropertyType.C, R.string.EditComments);
                }
            } else {
                askReconnectEngine(null);
            }
        }
    }

    // Auto-repeat for the navigation buttons. A long press does one step and, when it worked,
    // schedules the next after replayPause milliseconds, with pendingRepeats counting scheduled
    // runs. A run that brings the count to 0 steps again with pressedView, so clearing pressedView
    // ends the chain; a run that finds more than one pending stops it.
    public class RepeatButtonListener implements View.OnLongClickListener
    {   public final AtomicInteger pendingRepeats= new AtomicInteger(0);
        public final Runnable repeatTask;
        public final void handleButtonPress(View b) {
            if (b != null) {
            boolean bRepeat= false;
                if (b==fwdButton) {
                    bRepeat= stepForward();
                } else if (b==bckButton){
                    bRepeat= stepBack();
                } else if (b==upButton) {
                    bRepeat= switchVariation(-1);
                } else if (b==downButton) {
                    bRepeat= switchVariation(1);
                } else {
                    return;
                }
                refreshUi();
                if (bRepeat) {
                    pressedView = b;
                    pendingRepeats.incrementAndGet();
                    b.postDelayed(repeatTask, settings.replayPause);
                }
            }
        }
        @Override public boolean onLongClick(View b) {
            // A long press while a repeat is pending stops it instead of starting another.
            if (null != pressedView || pendingRepeats.get()>0) {  // button is still held long after release?
                pressedView= null;
            } else {
                handleButtonPress(b);
            }
            return true;
        }
        public RepeatButtonListener() {
            pendingRepeats.set(0);
            repeatTask= new Runnable() {   @Override public void run() {
                if (pendingRepeats.get()>0) {
                    if ( pendingRepeats.decrementAndGet() <= 0) {
                        handleButtonPress(pressedView);
                    } else {
                        pressedView = null;
                    }
                }
            } };
        }
    }

	// Touch handling for the info bar and the navigation buttons. On the info bar a vertical drag
	// resizes the button bar or the comment panel, and in the side-by-side layout a horizontal
	// drag resizes the board column. On a navigation button a drag steps through moves in
	// proportion to its length. Other views get a click, and only a cut-off long click consumes an
	// event.
	public class InfoBarTouchListener implements View.OnTouchListener {
		@Override public boolean onTouch (View view, MotionEvent evt) {
			view.getLocationOnScreen(new int[]{0,0});
			int newGridWidth= -1; // don't change
			if (view==infoBar) {
				if (evt.getPointerCount()==1) {
					int i= evt.getActionMasked(); 	//MotionEvent::ACTION_DOWN  (0) or MotionEvent::ACTION_MOVE (2) or ACTION_UP (1)
					int x= Math.round(evt.getRawX());
					int y= Math.round(evt.getRawY());
					if (!isDragging) {
						isDragging= true;
						// With the free orientation selector 3, the screen size is read again
						// because the screen may have rotated.
						if ((settings.screenOrient&3)==3) {
                            updateScreenMetrics();
						}
                        scrollHeight= scrollView.getHeight();
                        boardMargins[0]= y;
                        boardMargins[1]=  0;
                        boardHeight=      buttonBar.getHeight();
                        cellPixels= (int)(baseCellSize*settings.buttonHeight);
                        resizeMode=0;
                        gridOffset=       boardLayout.getWidth();
                        boardMargins[2]=  x;
                        boardMargins[3]=  0;

                        // Upper limit for the scroll window: screenHeight minus the board cell
                        // area, the info bar and the topLayout y offset. For example, 1800 - 900 -
                        // 100 - 60 = 740.
                        maxScrollHeight= screenHeight- cellPixels - infoBar.getHeight();
                        int[] loc= new int[2];
                        boardLayout.getLocationOnScreen(loc);
                        if (loc[1]>0) {
                            maxScrollHeight-= loc[1];   // subtract y position of topLayout
                        }
                    } else {
                        int dy= y-boardMargins[0];
                        // The largest vertical distance seen so far. Once it reaches touchSlop,
                        // resizing stays on for the rest of the drag, even if the finger moves
                        // back.
                        boardMargins[1]= Math.max(boardMargins[1], Math.abs(dy));
                        int newScrollHeight= -1;	// don't change
                        if (boardMargins[1]>=touchSlop) {
                            // The mode is chosen once per drag: dragging down with the panel
                            // already closed shrinks the button bar, a full-size bar lets the
                            // panel resize, and a shrunk bar resizes the bar.
                            if (0==resizeMode) {
                                if (scrollHeight<=0 && dy>0) {
                                    resizeMode= 2;  // resize the board
                                } else if (boardHeight>=cellPixels) {
                                    resizeMode= 1;  // resize the scroll window only
                                }  else {
                                    resizeMode= 2;  // resize the board
                                }
                            }
                            if (2==resizeMode) {
                                // The bar height is clamped to 0..cellPixels and the brightness
                                // follows: 120 pixels dragged down by 30 give 90 and level 0.75.
                                int newBoardHeight= Math.max(0,Math.min(cellPixels,boardHeight-dy));
                                applyBrightness(newBoardHeight/(float)cellPixels);
                                ViewGroup.LayoutParams lp= buttonBar.getLayoutParams();
                                lp.height= newBoardHeight;
                                buttonBar.requestLayout();
                            } else {
                                // The panel height is clamped to 0..maxScrollHeight: 400 dragged
                                // up by 100 gives 500.
                                newScrollHeight= Math.max(0,Math.min(maxScrollHeight,scrollHeight-dy));
                                ViewGroup.LayoutParams lp= scrollView.getLayoutParams();
                                lp.height= newScrollHeight;
                                scrollView.requestLayout();
                            }
                        }
                        if ((settings.screenOrient&3)==2) {
                            // resize horizontally as well:
                            int dx= x-boardMargins[2];
                            boardMargins[3]= Math.max(boardMargins[3],Math.abs(dx));
                            if (boardMargins[3] >= touchSlop) {
                                // The board column follows the horizontal drag, and both sizes are
                                // saved, with -1 meaning unchanged.
                                newGridWidth= Math.max(0,gridOffset+dx);
                                ViewGroup.LayoutParams lp= boardLayout.getLayoutParams();
                                lp.width= newGridWidth;
                                boardLayout.requestLayout();
                            }
                            settings.saveLastSize(newGridWidth, newScrollHeight);
                        }
                    }
                    // Any event other than ACTION_UP or ACTION_CANCEL keeps the drag going. A
                    // multi-touch event ends it, and the next single-pointer event starts a fresh drag.
                    isDragging= (i==MotionEvent.ACTION_UP || i==MotionEvent.ACTION_CANCEL) ?  false : true;
                } else {
                    isDragging= false;
                }
			} else if (view!=fwdButton && view!=bckButton && view!=upButton && view!=downButton) {
                view.performClick();
            } else {
				if (boardView.getViewMode()!= ClickMode.NORMAL) {
                    return false;
                }
				if (evt.getPointerCount()==1) {
					int i= evt.getActionMasked();
					if (i==MotionEvent.ACTION_DOWN) {
                        if (leaveViewMode(true) || releasePressedView())
                        {   // cut long click signal (otherwise pressedView might be set)
                            dragStep= -1;
                            return true;    // consume event
                        }
                        // Start of a stepping drag: the reference point, counters and scale are
                        // reset.
                        touchDownPoint[0]= evt.getX();
                        touchDownPoint[1]= evt.getY();
                        dragStep= 0;
                        dragAccumulator= 0f;
                        lastDragVector[1]= lastDragVector[0]= 0f;
                        dragScale= 1f;
                        focusedView= view;
					} else if (i==MotionEvent.ACTION_MOVE) {
						if (focusedView ==view && dragStep>=0) {
                            float newX= evt.getX()-touchDownPoint[0];
                            float newY= evt.getY()-touchDownPoint[1];
                            double distance= Math.sqrt(newY*newY + newX*newX);
                            // Steps are distance over touchSlop, scaled by the acceleration. For
                            // example, 500 px with dragScale 1 gives 2 steps.
                            float newStep= (float)(distance/touchSlop)*dragScale;
                            if (Math.abs(newStep)>=1.0f) {
                                // A segment pointing against the last one counts backwards.
                                boolean isReversed= ((lastDragVector[1]*newY + lastDragVector[0]*newX) < 0);
                                if (isReversed) {
                                    newStep*=-1.0f;
                                }
                                // Example: accumulator 0 and a new step of 2.0 give target 2, so
                                // from dragStep 0 two steps are taken. Negative targets are
                                // ignored.
                                int dragMoveStep= (int)(dragAccumulator+newStep);
                                if (dragMoveStep>=0 && dragStep!=dragMoveStep ) {
                                    boolean isNotAtMovesLimit=false;
                                    if (dragStep<dragMoveStep) {
                                        do {
                                            if (view==fwdButton) {
                                                isNotAtMovesLimit= stepForward();
                                            } else if (view==bckButton){
                                                isNotAtMovesLimit= stepBack();
                                            } else if (view==upButton) {
                                                isNotAtMovesLimit= switchVariation(-1);
                                            } else if (view==downButton) {
                                                isNotAtMovesLimit= switchVariation(1);
                                            }
                                            if (!isNotAtMovesLimit) {
                                                break;
                                            }
                                            dragStep++;
                                        } while (dragStep < dragMoveStep);
                                    } else {
                                        // stepping in the opposite direction
                                        do {
                                            if (view==fwdButton) {
                                                isNotAtMovesLimit= stepBack();
                                            } else if (view==bckButton){
                                                isNotAtMovesLimit= stepForward();
                                            } else if (view==upButton) {
                                                isNotAtMovesLimit= switchVariation(1);
                                            } else if (view==downButton) {
                                                isNotAtMovesLimit= switchVariation(-1);
                                            }
                                            if (!isNotAtMovesLimit) {
                                                dragStep= -1;
                                                break;
                                            }
                                            dragStep--;
                                        } while (dragStep > dragMoveStep);
                                    }
                                    // Only a drag that moved something advances the reference
                                    // point, grows the scale by 10% up to magnitude 10, or flips
                                    // it after a reversal.
                                    if (isNotAtMovesLimit) {
                                        dragAccumulator+=newStep;
                                        touchDownPoint[0]= touchDownPoint[0] + newX;
                                        touchDownPoint[1]= touchDownPoint[1] + newY;
                                        lastDragVector[0]= newX;
                                        lastDragVector[1]= newY;
                                        if (isReversed) {
                                            dragScale= (dragScale>0f) ? (-1f) : 1f;
                                        } else if (Math.abs(dragScale)<10.0f) {
                                            dragScale*= 1.1;
                                        }
                                        pressedView= null;  // don't start repeating buttons
                                        boardView .postInvalidate();
                                        infoBar   .postInvalidate();
                                    }
                                }
                            }
                        }
                    } else if (i==MotionEvent.ACTION_UP) {
                        // A drag that stepped refreshes on release; without autoContinue the
                        // release also stops any auto-repeat.
                        if (focusedView ==view && dragStep>0) {
                            refreshUi();
                        }
                        if (!settings.autoContinue) {
                            pressedView= null;  // don't start repeating buttons
                        }
                        focusedView =null;
                    }
                } else {
                    pressedView= null;  // cut repeating buttons
                }
            }
            return false;	// allow remaining click functionalities to execute
		}
	}

    /** Connects the configured engine, reusing the running one when possible.
     */
    public static class ConnectEngineTask {
        /**
         * One permit shared by all tasks. It is held for the whole attempt, including the
         * background thread, and released after complete() runs; isEngineSlotFree and the progress
         * thread probe it.
         */
        public static final Semaphore lock = new Semaphore(1);
        public final MainActivity activity;
        public final EngineEntry config;
        public GtpConnection connection;
        public Game game;
        public String errorMessage;
        public Callable<Object> onConnected;
        public boolean runSynchronously;

        public void execute() {
            // A task started while another holds the permit does nothing.
            if (lock.tryAcquire()) {
                connection = null;
                errorMessage = null;
                try {
                    if (activity.engine != null) {
                        GtpConnection current = activity.engine;
                        boolean reused;
                        // A running engine is reused when it belongs to this activity, has the
                        // same configuration, and is alive and idle; it is handed the task's game
                        // and the handshake runs again on its existing pipe.
                        if (current.activity == activity && config != null && config.sameAs(current.config)
                                && current.isEngineAlive() && !current.hasPendingWork()) {
                            current.game = game;
                            ProcessPipe pipe = current.process;
                            reused = current.handshake(pipe.reader, pipe.writer, config);
                        } else {
                            reused = false;
                        }
                        if (reused) {
                            connection = activity.engine;
                            complete();
                            lock.release();
                            return;
                        }
                    }
                    // runSynchronously connects on the calling thread; otherwise a thread connects
                    // and finishes on the UI thread.
                    if (runSynchronously) {
                        connect();
                        complete();
                        lock.release();
                        return;
                    }
                    final long startTime = SystemClock.elapsedRealtime();
                    new Thread() {
                        @Override
                        public void run() {
                            ConnectEngineTask.this.connect();
                            final long elapsed = SystemClock.elapsedRealtime() - startTime;
                            ConnectEngineTask.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    LogBuilder.of("finish on ui thread, elapsed=").append(elapsed).toString();
                                    try {
                                        ConnectEngineTask.this.complete();
                                        // A connection that took over 2 s gets a toast, unless the
                                        // activity was destroyed.
                                        if (elapsed > 2000L && !ConnectEngineTask.this.activity.paused) {
                                            Toast.makeText(ConnectEngineTask.this.activity, R.string.engineConnected,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        MainActivity.logDebug("connectEngineTask error: " + e.getMessage() + "\n");
                                    } finally {
                                        ConnectEngineTask.lock.release();
                                    }
                                }
                            });
                        }
                    }.start();
                    // shows a progress message when connecting takes longer than a second
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                // After 1 s this second thread shows a connecting toast if the
                                // permit is still taken.
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {}
                            boolean stillConnecting;
                            // The lock is only probed, not taken, so a new attempt is never
                            // refused by the probe: a free permit means no connection is in
                            // progress. While it is held by any task, connecting counts as still
                            // in progress and the progress toast is shown.
                            if (ConnectEngineTask.lock.availablePermits() > 0) {
                                stillConnecting = false;
                            } else {
                                stillConnecting = true;
                            }
                            if (stillConnecting) {
                                MainActivity owner = ConnectEngineTask.this.activity;
                                if (!owner.paused) {
                                    owner.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(ConnectEngineTask.this.activity, R.string.connectingEngine,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                    }.start();
                } catch (Exception e) {
                    MainActivity.logDebug(LogBuilder.of("connectEngineTask error: ").append(e.getMessage()).append("\n").toString());
                    // Thrown before the lock was handed on, e.g. by complete() in the reuse or
                    // synchronous path: the lock is freed for the next attempt.
                    lock.release();
                }
            }
        }

        public void complete() {
            // Runs on the UI thread after connecting. A different new connection replaces the
            // attached one, and the task's game becomes current. On success the engine is
            // attached, bit 8 is set if the engine colour no longer matches playerColor,
            // onEngineConnected runs once per game, and onConnected is called, with its errors
            // only printed.
            GtpConnection current = activity.engine;
            if (current != null) {
                if (current != connection && connection != null) {
                    activity.detachEngine();
                }
            }
            if (activity.currentGame != game) {
                activity.currentGame = game;
            }
            if (connection != null) {
                activity.engine = connection;
                if (activity.checkColorMismatch
                        && (activity.settings.computerPlayer == MainActivity.getColorBlack()) != (activity.playerColor == 'B')) {
                    activity.anomalyFlags |= 8;
                }
                Game currentGame = activity.currentGame;
                if (!currentGame.engineAttached) {
                    currentGame.engineAttached = true;
                    activity.onEngineConnected();
                }
                if (onConnected != null) {
                    try {
                        onConnected.call();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (errorMessage != null) {
                    MainActivity.logDebug(errorMessage);
                }
                // A failed connection logs the error and shows a toast.
                MainActivity.showToast(R.string.ConnectProgramFailed);
            }
        }

        public ConnectEngineTask(MainActivity activity, EngineEntry config) {
            this.activity = activity;
            this.config = config;
            connection = null;
            // The game defaults to the one current when the task is made; startNewGame replaces it
            // with the new game.
            game = this.activity.currentGame;
            errorMessage = null;
            onConnected = null;
            runSynchronously = false;
        }

        public void connect() {
            try {
                // Any exception from starting the engine leaves connection null, with its message
                // stored.
                connection = new GtpConnection(config, activity, game);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                LogBuilder.of("connectEngineTask:doInBackground exception message: ").append(errorMessage).toString();
                connection = null;
            }
        }
    }
}
