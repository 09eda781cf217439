package nl.evmera.gridmaster;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.files.util.FileUtils;

import app.text.LogBuilder;

import app.board.AdActivity;
import app.board.BoardLoadTask;
import app.board.BoardView;
import app.board.ClickMode;
import app.board.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import app.board.SearchResults;
import app.board.SgfDocument;
import app.board.Stone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class MainActivity extends AdActivity {
  public static String appTitle;
  public static MainActivity instance;
  public static Resources resources;
  /**
   * Stone ordinals serve as colour codes, compared with computerColor and with engineColor in
   * onGameLoaded.
   */
  public static final int blackStone = Stone.BLACK.ordinal();
  public static final int colorWhite = Stone.WHITE.ordinal();
  public static final int colorEmpty = Stone.EMPTY.ordinal();

  public Button backButton;
  public Button firstButton;
  public Button passButton;
  public int boardHeight;
  public Button nextButton;
  public int boardWidth;
  public InfoBar infoBar;
  public GameSettings settings;
  public ArrayList<Game> gameHistory;
  public int commentHeight;
  public View boardLayout;
  public int buttonBarHeight;
  public View commentView;
  public int infoBarHeight;
  public MySpinner playerSpinner;
  public MySpinner levelSpinner;
  public int panelHeight;
  public Spinner sizeSpinner;
  public Spinner handicapSpinner;
  public Spinner komiSpinner;
  public Spinner rulesSpinner;
  public boolean layoutInitialized;
  public EditText commandInput;
  public CheckBox optionCheckBox;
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
  public BoardView boardView;
  public BoardView overlayView;
  public Button resignButton;
  public Button prevButton;
  public boolean exitedNormally = false;
  public boolean paused = false;
  public String fileName = null;
  public File sgfFile = null;
  public File exportFile = null;
  public File tempFile = null;
  public Intent pendingIntent = null;
  public int selectedIndex = -1;
  public int screenWidth = -1;
  public Game currentGame = null;
  public SgfDocument.GameNode clipboardSource = null;
  public GtpConnection engine = null;
  public Game.GameNode callbackListener = null;
  public int minWidth = 120;
  public int maxWidth = 250;
  public int defaultWidth = 200;
  public int baseCellSize = -1;
  public boolean autoPlay = false;
  public boolean pendingLayout = false;
  public boolean cacheCleanupEnabled = false;
  public PopupMenu popupMenu = null;
  public EditText activeEdit = null;
  public String pendingText = null;
  public int defaultZoom = 100;
  public int gridOffset = 0;
  public int boardOffset = 0;
  public boolean checkColorMismatch = false;
  public boolean hasEngineMark = false;
  public int moveCounter = 0;
  public volatile float animationSpeed = 0.5f;
  public boolean analysisPending = false;
  public boolean showCoordinates = true;
  public float dragOffset = 0f;
  public int lastMoveCount = 0;
  public int maxScroll = 0;
  public int minScrollHeight = -1;
  public boolean isDragging = false;
  public final int[] boardMargins = new int[]{0, 0, 0, 0};
  public final float[] touchDownPoint = new float[]{0f, 0f};
  public final float[] lastDragVector = new float[]{0f, 0f};
  public float dragScale = 1f;
  public float dragAccumulator = 0f;
  public View focusedView = null;
  public int resizeMode = 0;
  public View pressedView = null;
  public View lastFocus = null;
  public View topView = null;
  public ClipboardManager clipboard = null;
  public int dragStep = 0;
  public boolean clipboardPending = false;
  public View decorView = null;
  public SearchResults searchResults = null;

  public static void hideKeyboard(MainActivity activity, View view) {
    ((InputMethodManager) activity.getSystemService("input_method")).hideSoftInputFromWindow(view.getWindowToken(), 0);
  }

  public final void applyWindowSettings() {
    Window window = getWindow();
    WindowManager.LayoutParams attributes = window.getAttributes();
    if (settings.fullScreen) {
      // FLAG_FULLSCREEN; the else branch clears the same bit, since -1025 is ~1024.
      attributes.flags |= 1024;
      this.decorView = window.getDecorView();
      if (this.decorView != null && Build.VERSION.SDK_INT >= 19) {
        // Hides the status and navigation bars in sticky immersive mode, which needs API 19.
        this.decorView.setSystemUiVisibility(5894);
      }
    } else {
      attributes.flags &= -1025;
      this.decorView = null;
    }
    window.setAttributes(attributes);
    // Low two bits select the orientation, bit 4 selects the reversed variant.
    int orientation = settings.screenOrient;
    int i = orientation & 3;
    int i2 = Build.VERSION.SDK_INT;
    boolean z = (orientation & 4) == 4;
    if (i == 0) {
      // SCREEN_ORIENTATION_REVERSE_PORTRAIT (9) or PORTRAIT (1). Selector values 1 and 2 give
      // REVERSE_LANDSCAPE (8) or LANDSCAPE (0). Value 3 leaves the requested orientation
      // unchanged.
      setRequestedOrientation(z ? 9 : 1);
    } else if (i < 3) {
      setRequestedOrientation(z ? 8 : 0);
    }
    updateScreenMetrics();
  }

  public final void shareText() {
    if (shareRequested) {
      shareRequested = false;
      String sgfString = currentGame.tree.toSgfString();
      Intent intent = sgfString.length() == 0 ? null : new Intent("android.intent.action.SEND");
      if (intent != null) {
        intent.setType("text/plain");
        intent.putExtra("android.intent.extra.TEXT", sgfString);
      }
      startIntentSafely(Intent.createChooser(intent, resources.getString(R.string.Share)));
    }
  }

  public final void showTipDialog() {
    int length;
    try {
      View inflate = LayoutInflater.from(this).inflate(R.layout.tips, null);
      final TextView textView = (TextView) inflate.findViewById(R.id.tiptext);
      String[] stringArray = resources.getStringArray(R.array.tipArray);
      int i = settings.tipNr;
      // A stored index past the end wraps to the first tip. The stored value is always one past
      // the tip shown: with 5 tips, stored 5 shows tip 0 and stores 1.
      if (i >= stringArray.length) {
        i = 0;
      }
      length = i;
      settings.tipNr = length + 1;
      SharedPreferences.Editor edit = settings.prefs.edit().putInt("tipNr", settings.tipNr);
      int i2 = Build.VERSION.SDK_INT;
      // apply() writes the preference asynchronously.
      edit.apply();
      String str = stringArray[length];
      boolean contains = str.contains("http");
      textView.setText(str);
      if (contains) {
        // Linkify mask 15 is Linkify.ALL: web, email, phone and map links.
        textView.setAutoLinkMask(15);
        textView.setLinksClickable(true);
        Linkify.addLinks(textView, 15);
      }
      CheckBox checkBox = (CheckBox) inflate.findViewById(R.id.showTipsCheckBox);
      checkBox.setChecked(settings.showTips);
      checkBox.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          settings.showTips = ((CheckBox) view).isChecked();
          SharedPreferences.Editor edit = settings.prefs.edit().putBoolean("showTips", settings.showTips);
          int i = Build.VERSION.SDK_INT;
          edit.apply();
        }
      });
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setInverseBackgroundForced(true).setView(inflate).setNegativeButton(17039370, null).setNeutralButton(R.string.Previous, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          // The stored number already points past the tip on screen, so step back two.
          int length = settings.tipNr - 2;
          // Stepping back from the first tip wraps to the last. With 5 tips, showing tip 0 stores
          // 1, so 1 - 2 = -1 becomes 4.
          if (length < 0) {
            length = resources.getStringArray(R.array.tipArray).length - 1;
          }
          settings.tipNr = length;
          SharedPreferences.Editor edit = settings.prefs.edit().putInt("tipNr", length);
          int i2 = Build.VERSION.SDK_INT;
          edit.apply();
          showTipDialog();
        }
      }).setPositiveButton(R.string.Next, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
          showNextTip(MainActivity.this);
        }
      });
      builder.show();
    } catch (Exception e) {
      LogBuilder.start("Exception:").append(e.getMessage()).toString();
    }
  }

  public void updateBoardView() {
    // The timeout flag is cleared once both sides again have more than 1.0 left on the clock.
    if (currentGame.timeoutFired && currentGame.current.timeLeft[0] > 1.0f && currentGame.current.timeLeft[1] > 1.0f) {
      currentGame.timeoutFired = false;
    }
    // Clock bit 16 blocks restarting the clock. A clock that is already ticking is left alone.
    if (currentGame != null && (currentGame.clock.flags & 16) == 0) {
      if (!currentGame.current.isTicking()) {
        currentGame.current.updateClock();
        infoBar.postInvalidate();
      }
    }
  }

  public final void stopClock() {
    Game game = currentGame;
    // Clock bit 16 also blocks stopping. Stopping clears bit 2 of the node state.
    if (game != null && (game.clock.flags & 16) == 0) {
      Game.GameNode node = game.current;
      node.pauseClock();
      node.state &= ~2;
    }
  }

  public void scorePosition() {
    // Toggles scoring: leaving score view shows the score and returns to normal clicks.
    if (isScoreView()) {
      showScore(true);
      boardView.setViewMode(ClickMode.NORMAL);
      boardView.postInvalidate();
      updatePassButton();
    } else {
      boardView.setViewMode(ClickMode.SCORE);
      GtpConnection connection = engine;
      if (connection != null) {
        // A command marked for resending goes out again before the dead-stone query.
        if (connection.pendingResend) {
          connection.send(connection.lastCommand);
        }
        // Without final_status_list the engine cannot report dead stones, so the game is reset as
        // when no engine is attached.
        if (!connection.commands.contains("final_status_list")) {
          showMessage(R.string.MissingGtpCommand, ": final_status_list\n");
          MainActivity activity = connection.activity;
          if (activity != null) {
            activity.resetGame();
          }
        } else {
          connection.send(new BoardLoadTask(connection, "final_status_list dead", 0));
        }
      } else {
        resetGame();
      }
    }
  }

  public final void saveGame() {
    try {
      // On failure the user is offered a retry through retrySave.
      currentGame.tree.save(sgfFile);
    } catch (IOException e) {
      showResourceMessage(R.string.FailedToSaveGame);
      new AlertDialog.Builder(this).setTitle(R.string.FailedToSave)
          .setMessage(e.getMessage())
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
              retrySave(MainActivity.this);
            }
          }).show();
    }
  }

  public final boolean handleMenuItem(int itemId) {
    switch (itemId) {
      case R.id.export_board:
        showExportDialog();
        break;
      case R.id.load_game: {
        detachEngine();
        FileUtils.prepare(this);
        GameSettings gameSettings = settings;
        // Engine play is switched off before the file chooser opens. Only .sgf and .zip files are
        // offered.
        gameSettings.computerColor = 2;
        FileUtils.chooseFile(this, 2, gameSettings.lastDirectory, new String[]{".sgf", ".zip"});
        break;
      }
      case R.id.load_help:
        detachEngine();
        settings.computerColor = 2;
        try {
          Game game = new Game(FileUtils.openAsset(this, "help.sgf"));
          if (currentGame != null) {
            // The game being replaced is kept in gameHistory.
            gameHistory.add(currentGame);
          }
          currentGame = game;
          if (currentGame.tree.getGameType() == 2) {
            settings.gameActive = true;
          }
          leaveViewMode(true);
          refreshGameView();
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
        detachEngine();
        settings.computerColor = 2;
        // Recovery does nothing when the temporary file is absent.
        if (tempFile.exists()) {
          try {
            if (currentGame != null) {
              Game game = currentGame;
              FileOutputStream logStream = game.logStream;
              if (logStream != null) {
                // The current game's log is closed before the game is replaced. If close throws,
                // the log file is not deleted, but logStream is still cleared.
                try {
                  logStream.close();
                  game.logFile.delete();
                } catch (IOException ignored) {
                }
              }
              game.logStream = null;
            }
            currentGame = new Game(tempFile);
            currentGame.restoreState();
            // A recovered game counts as modified unless recoverUnmodified is set.
            currentGame.modified = !settings.recoverUnmodified;
            settings.computerColor = 2;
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
        // Lets shareText below act once if the file chooser cannot be started.
        shareRequested = true;
        File externalCacheDir = getExternalCacheDir();
        Intent intent = null;
        if (externalCacheDir != null) {
          String name = defaultFileName();
          // Adds ".sgf" unless the name already ends with it in any case: "game" becomes
          // "game.sgf", "Game.SGF" stays.
          String sgfName = !name.toLowerCase().endsWith(".sgf") ? LogBuilder.concat(name, ".sgf") : name;
          File file = new File(externalCacheDir, sgfName);
          boolean saved = true;
          try {
            currentGame.tree.save(file);
          } catch (IOException e) {
            LogBuilder.start("IOException").append(e.getMessage()).toString();
            // A partly written file is removed and intent stays null.
            file.delete();
            saved = false;
          }
          if (saved && file.exists()) {
            intent = new Intent("android.intent.action.SEND");
            intent.setType("application/x-go-sgf");
            Uri uri = null;
            // From API 24 a content Uri from the FileProvider is used. If that throws, or on older
            // releases, a plain file Uri is sent instead.
            if (Build.VERSION.SDK_INT >= 24) {
              try {
                Context applicationContext = getApplicationContext();
                uri = FileProvider.getUriForFile(applicationContext,
                    applicationContext.getPackageName() + ".fileprovider", file);
              } catch (Exception e) {
                logLine(e.getMessage());
              }
            }
            if (uri == null) {
              uri = Uri.fromFile(file);
            }
            // FLAG_GRANT_READ_URI_PERMISSION, so the receiving app can read the shared file.
            intent.addFlags(1);
            intent.putExtra("android.intent.extra.STREAM", uri);
          }
        }
        // Fall back to sharing the game as plain text when no chooser could be started.
        if (!startActivityForResultSafely(Intent.createChooser(intent, resources.getString(R.string.Share)), 9)) {
          shareText();
        }
        break;
      }
      case R.id.start_clock:
        updateBoardView();
        updateResignButton(0);
        break;
      case R.id.stop_clock:
        stopClock();
        break;
      case R.id.upgrade: {
        // Ads are switched off before the store page is opened.
        adsEnabled = false;
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(resources.getString(R.string.market_link_pro)));
        startIntentSafely(intent);
        break;
      }
      default:
        break;
    }
    // Every item, known or not, counts as handled.
    return true;
  }

  public void displayMessage(String message) {
    // Null or empty messages are ignored.
    if (message != null && message.length() != 0) {
      SpannableString string = new SpannableString(message);
      // Opaque black (0xFF000000) over the whole message.
      ForegroundColorSpan span = new ForegroundColorSpan(-16777216);
      string.setSpan(span, 0, string.length(), 0);
      showSpannedText(statusText, string);
      // The comment view, when showing, is not replaced by the status text.
      if (infoBar.getActiveView() != statusText && infoBar.getActiveView() != commentView) {
        infoBar.showView(statusText);
      }
      // Links are added only in normal click mode, for messages longer than 10 characters, and
      // when linkifyMessages is set.
      if (boardView.getViewMode() == ClickMode.NORMAL && message.length() > 10 && linkifyMessages) {
        Linkify.addLinks(statusText, 15);
      }
      // FOCUS_UP: scrolls to the top so the start of the message is visible.
      scrollView.fullScroll(33);
      if (isBoardHidden()) {
        adjustLayoutHeights();
      }
    }
  }

  public void forwardButtonPressed(View view) {
    leaveViewMode(true);
    // A press that cancels a pending engine request does nothing else.
    if (cancelEngineRequest()) {
      return;
    }
    if (canContinue()) {
      refreshUi();
    } else if (engine != null) {
      int color = settings.computerColor;
      // The engine is asked for a move when computerColor is 3 or equals the side to play.
      if (color == 3 || currentGame.current.toPlay == color) {
        updateBoardView();
        engine.genMove();
      }
    }
  }

  public final void onGameLoaded() {
    Game game = currentGame;
    if (game.justLoaded) {
      // Look for a known engine among the player names of an unfinished game.
      int engineColor = colorEmpty;
      SgfDocument.GameNode root = game.current.sgf.root();
      int engineIndex;
      detect:
      {
        // Engines are looked for only when the root has no result (RE missing or empty).
        if (!root.hasProperty(SgfDocument.PropertyType.RE) || root.properties.getString(SgfDocument.PropertyType.RE).length() == 0) {
          String black = root.properties.getString(SgfDocument.PropertyType.PB);
          String white = root.properties.getString(SgfDocument.PropertyType.PW);
          // Engines are tried in list order and, for each one, Black's name before White's, so the
          // first substring match wins.
          for (engineIndex = 0; engineIndex < settings.engines.size(); engineIndex++) {
            String engineName = settings.engines.get(engineIndex).name;
            if (black != null && black.contains(engineName)) {
              engineColor = blackStone;
              // The labelled break skips the reset below, so engineIndex stays at the matching
              // engine only when a name was found; otherwise it ends as -1.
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
        // The engine takes over only at the last node of the tree, and not while the same engine
        // is already waiting for this colour.
        if (loaded.isAtNode(loaded.tree.lastNode()) && (settings.computerColor != engineColor || engine == null || !engine.isWaiting())) {
          GameSettings gameSettings = settings;
          gameSettings.computerColor = engineColor;
          gameSettings.engineIndex = engineIndex;
          gameSettings.gameActive = true;
          currentGame.modified = true;
          checkColorMismatch = false;
          if (isEngineSlotFree() && isIdle()) {
            new ConnectEngineTask(this, settings.engines.get(settings.engineIndex)).connect();
          }
        }
      } else {
        // With no engine player found, engine play is turned off and any running engine is
        // detached.
        settings.computerColor = 2;
        detachEngine();
      }
    }
    currentGame.onLoaded();
    refreshGameView();
    boardView.setViewMode(ClickMode.NORMAL);
    refreshUi();
    // Unless the orientation bits equal 2, the scroll view collapses to height 0; a positive
    // former height is kept in minScrollHeight first.
    if ((settings.screenOrient & 3) != 2) {
      ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
      int height = layoutParams.height;
      if (height > 0) {
        minScrollHeight = height;
      }
      layoutParams.height = 0;
      scrollView.requestLayout();
    }
    updateResignButton(1);
  }
}
