package nl.evmera.gridmaster;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.util.LogBuilder;

import app.files.util.PermissionHelper;

import app.board.AdActivity;
import app.board.BoardView;
import app.board.FileScanThread;
import app.board.FileUtils;
import app.board.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import app.board.SearchController;
import app.board.SgfDocument;
import app.board.ViewMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

@SuppressWarnings({"WeakerAccess", "unused"})
public class MainActivity extends AdActivity  {

	public static String appTitle;
	public static MainActivity instance;
	public static Resources resources;

	public ArrayList<Game> gameHistory;
	public Game currentGame = null;
	public PopupMenu popupMenu = null;
	public boolean isScoring;
	public boolean checkColorMismatch = false,
			hasEngineMark = false;
	public boolean inProgress = false;

	public BoardView boardView;
	public BoardView overlayView;
	public int selectedIndex = -1;
	public int minWidth = 120;
	public int maxWidth = 250;
	public int defaultWidth = 200;
	public int baseCellSize = -1;	// original height of the bottom buttons row
	public boolean autoPlay = false;

	public boolean exitedNormally = false;
	public boolean paused = false;

	@Override
	@SuppressLint({"WrongConstant", "ClickableViewAccessibility"})
	public void onCreate(Bundle savedInstanceState)
	{
		// These flags are reset before super.onCreate so that an early return still leaves them
		// false; onResume only auto-connects an engine once autoPlay is set at the very end.
		autoPlay = false;
		exitedNormally = false;
		paused = false;
		super.onCreate(savedInstanceState);
		// When ads must be shown first, onCreate stops right after super.onCreate, so every field
		// below keeps its default and must not be relied on in that case.
		if ( shouldShowAds() ) return;
		resources = getResources();
		PackageInfo pInfo = null;
		try {
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appTitle = resources.getString(R.string.app_name) + ":" + pInfo.versionName;
			String apString = "AP_STRING=" + appTitle;
		} catch (PackageManager.NameNotFoundException e) {
			LogBuilder.start("NameNotFoundException:").append(e.getMessage()).toString();
			appTitle = "GridMaster Free:?";
		}

		LogBuilder.start("staticMain=").append(instance).append(" -> ").append(this).toString();
		// The previous instance is logged before being replaced; onDestroy clears the static only
		// if it still points to itself, so an older activity being destroyed late leaves a newer
		// one registered.
		instance = this;

		currentGame = null;
		gameHistory = new ArrayList<Game>();
		popupMenu = null;
		inProgress = false;
		checkColorMismatch = false;
		hasEngineMark = false;
		boardUpdatePending = false;
		cacheCleanupEnabled = false;
		fileName = null;
		Context context = getApplicationContext();
		// Storage fallback order: shared external storage, then the app-specific external dir
		// (only if mounted), then internal files; fileName stays null only if all three are null.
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
			fileName = file.toString();
		}

		settings = new GameSettings(this);
		applyLocale(this);

		String runCountText = "runCount=" + settings.runCount;
		String tipNrText = "tipNr=" + settings.tipNr;

		applyWindowSettings();
		// Only the low two bits select the orientation; for example screenOrient 6 gives 6 & 3 =
		// 2, the reversed horizontal layout.
		boolean reverseOrient = ((settings.screenOrient & 3) == 2);
		setContentView(settings.buttonsAboveBar
				? reverseOrient ? R.layout.activity_main_horizontal_bup : R.layout.activity_main_bup
				: reverseOrient ? R.layout.activity_main_horizontal : R.layout.activity_main);

		// The width defaults above are replaced with the device-scaled ViewConfiguration values.
		ViewConfiguration vc = ViewConfiguration.get(getBaseContext());
		minWidth = vc.getScaledPagingTouchSlop();
		maxWidth = vc.getScaledTouchSlop();
		defaultWidth = vc.getScaledMinimumFlingVelocity();

		// Board setup

		boardView = new BoardView(getBaseContext());
		boardView.setMainActivity(this);
		boardView.applySettings(settings);
		boardView.setViewMode( ViewMode.NORMAL );
		boardLayout = findViewById(R.id.linearLayoutTop);
		boardLayout.setGravity(Gravity.START | Gravity.TOP);
		boardLayout.addView(boardView);
		if (reverseOrient) {
			overlayView = new BoardView(getBaseContext());
			overlayView.lockView();
			overlayView.setMainActivity(this);
			overlayView.applySettings(settings);
			overlayView.setViewMode( ViewMode.NORMAL );
			LinearLayout rightLayout = findViewById(R.id.linearLayoutTopRight);
			rightLayout.setGravity(Gravity.START | Gravity.TOP);
			rightLayout.addView(overlayView);
		  } else {
			overlayView = null;
		}

		// Bottom Panel setup - left column

		scrollView = findViewById(R.id.scroll_id);
		if (reverseOrient) {
			// A saved bar width is clamped to 10%..90% of screenWidth; with screenWidth 1000, 50
			// becomes 100 and 950 becomes 900. Without a saved width the board takes half.
			int w = settings.lastBarWidth;
			if (w > 0) {
				int w1 = (int) (screenWidth * 0.1F), w2 = (int) (screenWidth * 0.9F);
				if (w < w1) w = w1; else if (w > w2) w = w2;
			} else
				w = screenWidth / 2;
			boardLayout.getLayoutParams().width = w;
			boardLayout.requestLayout();
			int h = settings.lastSvHeight;
			// The saved scroll height is applied only when it is positive and below selectedIndex;
			// otherwise the layout height stays.
			if (h > 0 && h < selectedIndex) {
				scrollView.getLayoutParams().height = settings.lastSvHeight;
				scrollView.requestLayout();
			}
		}

		statusText = new TextView(this);
		statusText.setTextSize(settings.fontSize);
		statusText.setTextColor(Color.BLACK);
		// settings.font indexes fontArray and must be within its length.
		statusText.setTypeface(Typeface.create(resources.getStringArray(R.array.fontArray)[settings.font],
																							settings.fontType));
		statusText.setBackgroundColor(0xfff0f0f0);
		statusText.setGravity(Gravity.TOP);
		statusText.setPadding(8, 8, 8, 8);
		statusText.setAutoLinkMask(Linkify.ALL);
		statusText.setLinksClickable(true);
		commentsLinksEnabled = true;
		debugView = new TextView(getBaseContext());
		debugView.setTextSize(settings.fontSize);
		debugView.setTextColor(0xffa0a0a0);
		debugView.setTypeface(Typeface.MONOSPACE);
		debugView.setBackgroundColor(0xfff0f0f0);

		LayoutInflater inflater = (LayoutInflater) getBaseContext().
			getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		toolsView = inflater.inflate(R.layout.tools_layout, scrollView, false);
		toolsView.setBackgroundColor(0xfff0f0f0);
		setupRadioButton = toolsView.findViewById(R.id.toolsRadioButtonSetup);
		labelRadioButton = toolsView.findViewById(R.id.toolsRadioButtonLabel);
		markRadioButton = toolsView.findViewById(R.id.toolsRadioButtonMark);
		playRadioButton = toolsView.findViewById(R.id.toolsRadioButtonPlay);
		playRadioButton.setChecked(true);

		lockSymbolView = toolsView.findViewById(R.id.lockSymbolTextView);
		lockSymbolView.setText("\uD83D\uDD13");	// open padlock
		lockSymbolView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggling isNewGame flips the lock state; currentGame must be non-null whenever
				// the tools tab can be clicked.
				Game game_ = currentGame;
				game_.isNewGame = ! game_.isNewGame;
				toggleLockSymbol();
			}
		});

		isScoring = false;
		editSpinner = (MySpinner)toolsView.findViewById(R.id.setupSpinner);
		// This listener also fires when the same item is chosen again, so reselecting reapplies
		// the tool.
		editSpinner.setOnItemSelectedEvenIfUnchangedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				onToolsRadioButtonClicked(editSpinner);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		markSpinner = (MySpinner)toolsView.findViewById(R.id.markSpinner);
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
				onSpinnerItemSelected(parent, position);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		};
		editTreeSpinner = (Spinner)toolsView.findViewById(R.id.editTreeSpinner);
		editTreeSpinner.setOnItemSelectedListener(spinnerListener);

		handicapSpinner = (Spinner)toolsView.findViewById(R.id.rateMoveSpinner);
		handicapSpinner.setOnItemSelectedListener(spinnerListener);

		rateStateSpinner = (Spinner)toolsView.findViewById(R.id.rateStateSpinner);
		rateStateSpinner.setOnItemSelectedListener(spinnerListener);

		editSpinner2 = (Spinner)toolsView.findViewById(R.id.miscSpinner);
		editSpinner2.setOnItemSelectedListener(spinnerListener);

		labelField = (EditText)toolsView.findViewById(R.id.labelField);
		labelField.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				onToolsRadioButtonClicked(labelField);
			}
		});
		incLblChkBox = (CheckBox)toolsView.findViewById(R.id.incLblChkBox);

		// Bottom Panel setup - right column

		commentView = inflater.inflate(R.layout.search_layout, scrollView, false);
		commentView.setBackgroundColor(0xfff0f0f0);
		gridSpinner = (Spinner)commentView.findViewById(R.id.searchDataSpinner);
		gridSpinner.setOnItemSelectedListener(spinnerListener);
		((CheckBox)commentView.findViewById(R.id.autoSearchChkBox)).setChecked(settings.autoSearch);

		// Bottom Panel setup

		infoBar =
			 findViewById(R.id.infoBar);
		infoBar.setMainActivity(this);
		infoBar.setContainer(scrollView);
		infoBar.addItem(resources.getString(R.string.comments), statusText, View.FOCUS_UP);
		infoBar.addItem(resources.getString(R.string.tools), toolsView, View.FOCUS_UP);
		if (settings.search) {
			infoBar.addItem(resources.getString(R.string.search), commentView, View.FOCUS_UP);
		}
		if (settings.showDebugTab) {
			infoBar.addItem(resources.getString(R.string.debug), debugView, View.FOCUS_DOWN);
		}
		infoBar.moveSelection(0);
		// The info bar is a sixteenth of the larger value; with screenWidth 1080 it is 67 px high.
		infoBar.getLayoutParams().height = Math.max(screenWidth, selectedIndex) / 16;
		infoBar.requestLayout();
		boardLayout2 = findViewById(R.id.bottomButtons);
		// The layout height is captured before scaling so that the factor applies to the original
		// size, e.g. 48 * 1.5 = 72; later rescaling must start from baseCellSize.
		baseCellSize = boardLayout2.getLayoutParams().height;
		boardLayout2.getLayoutParams().height = (int)(baseCellSize * settings.buttonHeight);
		boardLayout2.requestLayout();
		upButton = findViewById(R.id.upButton);
		downButton = findViewById(R.id.downButton);
		passButton = findViewById(R.id.passButton);
		fwdButton = findViewById(R.id.fwdButton);
		bckButton = findViewById(R.id.bckButton);
		resignButton = findViewById(R.id.resignButton);
		resignButton.setVisibility(settings.hideResignButton ? View.GONE : View.VISIBLE);

		// set gesture detectors
		final GestureDetector gd = new GestureDetector(this,
			new GridGestureListener());
		final View.OnTouchListener touchListener = new View.OnTouchListener() {
			@SuppressWarnings("SimplifiableIfStatement")
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Board handling gets the event first, then gestures; otherwise performClick runs
				// and false is returned so the scroll view still scrolls.
				if (onTouchBoard(MainActivity.this, v, event)) return true;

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
		infoBar.setOnTouchListener(infoBarListener);
		fwdButton.setOnTouchListener(infoBarListener);
		bckButton.setOnTouchListener(infoBarListener);
		upButton.setOnTouchListener(infoBarListener);
		downButton.setOnTouchListener(infoBarListener);

		// buttons
		final RepeatButtonListener repeatButtonListener = new RepeatButtonListener();
		fwdButton.setOnLongClickListener(repeatButtonListener);
		bckButton.setOnLongClickListener(repeatButtonListener);
		upButton.setOnLongClickListener(repeatButtonListener);
		downButton.setOnLongClickListener(repeatButtonListener);
		// Other Initialization

		try {
			// This call probes the link handling; if the exception mentions a webview,
			// auto-linking in comments is switched off.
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
				StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
			} catch (Exception e) {
				logDebug("Caught exception " + e.getMessage() + "\n");
			}
		}
		// install the engines if the settings were missing or the version changed
		boolean installEngines = settings.engines.size() == 0;
		String appParams = settings.analysisParams;
		if (appParams == null || ! appParams.equals(appTitle)) {   //with version info
			settings.analysisParams = appTitle;
			settings.doNotInstallAgain = false;
			settings.showAds  = canShowAds();
			settings.save();
			installEngines |= Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
		}
		// Bitwise & evaluates both sides; doNotInstallAgain blocks installing until the next
		// version change resets it.
		if ( installEngines  &  ! settings.doNotInstallAgain ) {
			EngineInstallTask engineInstaller = new EngineInstallTask();
			engineInstaller.execute();
		}
		// Create or load the game
		pendingIntent = null;
		Intent intent = getIntent();
		String action = intent.getAction();
		// A game opened from an intent replaces the autosave; an intent whose file cannot be
		// resolved yet is kept in pendingIntent.
		if (action != null && (action.equals(Intent.ACTION_VIEW) || action.equals(Intent.ACTION_EDIT) ||
				action.equals(Intent.ACTION_PICK) || action.equals(Intent.ACTION_SEND))) {
			PermissionHelper.requestReadStoragePermission(this);
			try {
				sgfFile = FileUtils.resolveIntentFile(this, intent);
				if ( sgfFile != null ) {
					currentGame = new Game(sgfFile);
					// isNewGame false means the game opens locked.
					currentGame.isNewGame = ! settings.openFilesLocked;
					settings.computerPlayer = 2;
				} else {
					pendingIntent = intent;
				}
			} catch (IOException e) {
				// The dialog cannot be cancelled and its OK button finishes the activity, because
				// no game was loaded.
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
		String path = autosaveFolder != null ? autosaveFolder.toString() :
			fileName;
		exportFile = new File(path, "gridmaster_autosave_game.asv");
		tempFile = new File(path, "gridmaster_autosave_game.sgf");
		// Autosave is recovered only when no intent game was loaded and the file is over 64 bytes;
		// smaller files are ignored.
		if (currentGame == null && exportFile.exists() && exportFile.length() > 64) {
			// recover the autosaved game
			try {
				currentGame = new Game(exportFile);
				if (currentGame.discardAutoSave()) {
					Game game = currentGame;
					File saveFile = exportFile;
					// reopen the autosave file for appending
					if (game.autosaveStream == null) {
						game.autosaveCount = 0;
						try {
							game.autosaveFile = saveFile;
							// Append mode keeps the recovered moves, and further autosaves extend
							// the same file.
							game.autosaveStream = new FileOutputStream(saveFile, true);
						} catch (FileNotFoundException e) {
							showResourceMessage2(R.string.FailedToReopenAutosaveFile);
						}
					}
					currentGame.isNewGame = true;
					showResourceMessage2(R.string.RecoveredAutosaveGame);
				} else {
					// When discardAutoSave returns false the recovered game is dropped and a new
					// game is started below.
					currentGame = null;
				}
			} catch (IOException e) {
				showResourceMessage2(R.string.OpenAutosaveGameFailed);
			}
		}
		if (currentGame == null) {
			startNewGame();
		  } else {
			onGameLoaded();
		}
		updateKeepScreenOn();
		int sdkInt = Build.VERSION.SDK_INT;
		clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
		selectedTab = 0;
		clipboardPending = false;
		pasteSgfFromClipboard();
		if ( settings.showAds ) {
			showAds();
		} else if ((settings.runCount & 0xF) == 0) {	// every 16 runs
			if ( currentGame.isHandicapOnly() ) {
				settings.showAds  = canShowAds();
				settings.save();
			}
		}
		// Offset by 8 from the ad check, so tips also appear on runs 8, 24, 40 even when showTips
		// is off.
		if ( settings.showTips || (settings.runCount & 0xF) == 8 ) {
			showTipDialog();
		}
		// Set last so that onResume connects the engine only after a complete onCreate.
		autoPlay = true;
	}

	public String fileName;
	public String analysisParams;
	public String gameDescription;
	public File sgfFile = null,		// If the Game was read from file, its File
		exportFile = null, 	// File for autosave/recovery
		tempFile = null;
	public Intent pendingIntent = null;
	public InfoBar infoBar;
	public LinearLayout boardLayout;
	public LinearLayout boardLayout2;
	public ScrollView scrollView;
	public TextView statusText;			// Comments
	public TextView debugView;
	public TextView lockSymbolView;
	public EditText commandInput = null;
	public View toolsView,
			commentView;
	public MySpinner markSpinner;
	public MySpinner editSpinner;
	public Spinner editTreeSpinner;
	public Spinner handicapSpinner;
	public Spinner rateStateSpinner;
	public Spinner editSpinner2;
	public Spinner gridSpinner;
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

	public int screenWidth = -1;

	public int movesPerHour = 0;
	public boolean cacheCleanupEnabled = false;
	public char playerColor;
	public boolean boardUpdatePending = false;	// if true, update the board once the engine is connected
	public boolean commentsLinksEnabled;
	public volatile float ratio = 0.5F;
	public boolean gesturesEnabled = true;

	public GameSettings settings;
	public GtpConnection engine = null;

	//----- Activity life cycle

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		paused = true;
		if (cacheCleanupEnabled) {
			File externalCacheDir = getExternalCacheDir();
			if (externalCacheDir != null) {
				String path = externalCacheDir.getPath();
				// Both substrings must appear in the path before anything is deleted recursively,
				// so an unexpected cache location is left alone.
				if (path.contains("evmera") && path.contains("cache")) {
					FileUtils.deleteRecursively(externalCacheDir);
				}
			}
		}
		super.onDestroy();
	}

	@Override
	public void onPause() {
		pressedView = null;
		String data;
		// The clipboard is written here rather than on copy; the pending node is serialized once,
		// then the flag is cleared.
		if (clipboard != null  &&  clipboardPending) {
			clipboardPending = false;
			SgfDocument.GameNode node = clipboardSource;
			if (node != null) {
				byte[] bytes = SgfDocument.serializeNode(node.document, node);
				try {
					data = new String(bytes, node.document.charsetName);
				} catch (UnsupportedEncodingException e) {
					LogBuilder.start("UnsupportedEncodingException:").append(e.getMessage()).toString();
					// Falls back to the platform default charset when the document charset is
					// unknown.
					data = new String(bytes);
				}
				// Results shorter than 4 characters are not copied.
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
		instance = this;
		applyLocale(this);
		// connect to the default engine automatically
		if ( autoPlay && isEngineSlotFree() && isIdle() ) {
			GameSettings s = settings;
			ConnectEngineTask cet = new ConnectEngineTask(
					this, s.engines.get(s.currentEngine));
			cet.onReady = new Callable<Object>() {
				@Override
				public Object call() {
					if (boardUpdatePending) {
						updateBoardView();
						boardUpdatePending = false;
					}
					return null;
				}
			};
			cet.connect();
		}
	}

	//--------- Search & Reposition


	public void onSearchButtonClicked(View view) {
		PermissionHelper.requestReadStoragePermission(this);
		ensureEngineHelper();
		// Only a real button click marks the search as requested; calls with a null view just
		// start a scan.
		if ( view != null ) searchController.requested = true;
		SearchController controller = searchController;
		Game game = currentGame;
		// start a new scan only if none is running
		if (controller.lock.tryLock()) {
			controller.lock.unlock();
			controller.thread = new FileScanThread(controller, game);
			controller.thread.start();
		}
	}

	public int defaultZoom = 100;


	//----- Paste from Clipboard
	public int selectedTab = 0;
	public boolean clipboardPending = false;	//clipboard needs to be updated in onPause()
	public SgfDocument.GameNode clipboardSource = null;	//source node to copy to the clipboard on onPause()
	public ClipboardManager clipboard = null;
	public View pressedView = null;

	public View decorView = null;
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Immersive mode is reapplied on every focus gain, since the system can clear these flags
		// while focus is away; the flags need API 19.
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


	public SearchController searchController = null;

}
