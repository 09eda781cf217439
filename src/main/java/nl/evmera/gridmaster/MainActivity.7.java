package nl.evmera.gridmaster;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.support.storage.helper.StorageAccess;

import app.board.SgfDocument;
import app.board.ClickMode;
import app.board.AdActivity;
import app.board.BoardView;
import app.board.core.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import app.board.core.SearchResults;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AdActivity
{
	public static MainActivity instance;
	public static Resources resources;

    /**
     * Ensures the text ends with a newline before it goes to the debug log.
     */
    public static void logDebugLine(String text)
    {
        if (text != null) {
            if (!text.endsWith("\n")) {
                text = text + "\n";
            }
			MainActivity.logDebug(text);
		}
	}

    public static void logDebug(String toAppend)
    {
        if (toAppend == null) {
			return;
		}
        String stampPrefix = "dbgprint(\"" + toAppend + "\")";

        if (MainActivity.instance != null) {
            final SpannableString stampText = new SpannableString(toAppend);
            stampText.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, stampText.length(), 0);
            MainActivity.instance.runOnUiThread(new Runnable() { public void run() {
				MainActivity.instance.debugView.append(stampText);
                // The log is trimmed and scrolled only when no touch is in progress; appending
                // always happens.
                if (MainActivity.instance.showCoordinates) {
					MainActivity.instance.trimLog(MainActivity.instance.debugView);
                    View selectedView = MainActivity.instance.infoBar.getSelectedView();
                    if (selectedView == MainActivity.instance.debugView) {
						MainActivity.instance.scrollView.fullScroll(View.FOCUS_DOWN);
					}
				}
			}});
		}
	}

	public Button passButton;
	public Button backButton;
	public Button forwardButton;
	public Button undoButton;
	public Button menuButton;
	public InfoBar infoBar;
	public GameSettings settings;
	public ArrayList<Game> gameHistory;
	public View boardLayout;
	public View commentView;
	public Spinner boardSizeSpinner;
	public Spinner handicapSpinner;
	public Spinner komiSpinner;
	public Spinner colorSpinner;
	public Spinner levelSpinner;
	public EditText commandInput;
	public long lastActionTime;
	public LinearLayout boardLayout2;
	public ScrollView scrollView;
	public char playerColor;
	public TextView statusText;
	public String pendingText2;
	public boolean landscape;
	public String gameDescription;
	public TextView debugView;
	public TextView lockSymbolView;
	public BoardView boardView;
	public boolean exitedNormally = false;
    public boolean paused = false;
    public File sgfFile = null;
    public File tempFile = null;
	public int selectedIndex = -1;
    public Game currentGame = null;
    public SgfDocument.GameNode clipboardSource = null;
    public GtpConnection engine = null;
    public Game.Position callbackListener = null;
    public int baseCellSize = -1;
	public EditText activeEdit = null;
	public boolean checkColorMismatch = false;
    public int anomalyFlags = 0;
    public boolean analysisPending = false;
    public boolean showCoordinates = true;
    public float dragOffset = 0.0F;
    public int lastMoveCount = 0;
    public int maxScroll = 0;
	public View pressedView = null;
	public View lastFocus = null;
	public boolean clipboardPending = false;
	public SearchResults searchResults = null;

	public static void refreshGameState(MainActivity activity)
	{
		activity.reconnectEngine();
	}

	public static void requestGameInfoRefresh(MainActivity activity)
	{
		activity.refreshGameInfo();
	}

	public static void openSearchNameDialog(MainActivity activity)
	{
		activity.showSearchNameDialog();
	}

    public final void showSaveDialog()
	{
        StorageAccess.requestWriteStoragePermission(this);
        // Must run before sgfFile.getName() below, since it fills sgfFile when it is still null.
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
                // The typed folder and name replace sgfFile before the existence check, so the
                // overwrite prompt sees the new path.
                sgfFile = new File(sgfDirField.getText().toString(), fileNameField.getText().toString());
                if (sgfFile.exists()) {
					String message = MainActivity.resources.getString(R.string.askReplaceExistingFile);
                    AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(MainActivity.this);
					confirmBuilder.setMessage(message).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
                            MainActivity.saveAfterConfirm(MainActivity.this);
                        }
					}).setNegativeButton(android.R.string.no, null).show();
                } else {
					saveGameToFile();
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

	public boolean isScrollViewCollapsed() { return scrollView != null && this.scrollView.getLayoutParams().height == 0; }

	/**
	 * True only with results loaded, search enabled and the comment view showing.
	 */
	public boolean isSearchPanelShown() { return searchResults != null && this.settings.search && infoBar.getSelectedView() == commentView; }

	public final void showSearchNameDialog()
	{
		final EditText nameField = new EditText(this);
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
		int suffix = 0;
        String baseName = defaultFileName();
        File filePath = new File(settings.sgfDir, baseName + ".sgf");

        // Tries name.sgf, then name-1.sgf, name-2.sgf and so on until a path does not exist.
        while (true) {
			this.sgfFile = filePath;
			if (!this.sgfFile.exists()) {
				break;
			}
			filePath = new File(settings.sgfDir, baseName + "-" + (++suffix) + ".sgf");
		}
	}

	public final void updatePassButton() { this.passButton.setText(boardView.getViewMode() == ClickMode.NORMAL ? R.string.Pass : R.string.Done); }

	public final void applyPlayerNames()
	{
		if (settings.computerPlayer >= 3) {
			return;
		}
		// The side whose index equals computerPlayer keeps its name; values of 3 and above leave
		// both names untouched.
		if (settings.computerPlayer != 0) {
			currentGame.setPlayerName(0, settings.playerNames[0]);
		}
		if (settings.computerPlayer != 1) {
			currentGame.setPlayerName(1, settings.playerNames[1]);
		}
	}

	public boolean releasePressedView()
	{
		// Reports whether the engine still has pending work after clearing the pressed view.
		pressedView = null;
        return engine != null && engine.hasPendingWork();
    }

	public void resetViewMode()
	{
		updatePassButton();
		currentGame.updateTerritory(-1, -1);
		showScore(false);
		refreshUi();
	}

	public final void reportGameResult()
	{
		if (!checkColorMismatch || currentGame == null || currentGame.current == null || currentGame.current.node == null) {
			return;
		}
        SgfDocument.GameNode sourceNode = currentGame.current.node.getDisplayNode();
        if (sourceNode == null || !sourceNode.properties.hasProperty(SgfDocument.PropertyType.RE)) {
			return;
		}
		// Cleared before the move check, so a result on a game shorter than 10 moves is never
		// reported afterwards.
		checkColorMismatch = false;
        if (currentGame.current.moveIndex() < 10) {
			return;
		}
        String resultValue = sourceNode.properties.getValue(SgfDocument.PropertyType.RE);
        if (resultValue != null && resultValue.length() > 1) {
			String label;
            // RE values like "B+R" put the winner in char 0; anything else, such as a draw, is
            // passed through as the label.
            if (resultValue.charAt(1) == '+') {
                label = (resultValue.charAt(0) == playerColor) ? "won" : "lost";
            } else {
				label = resultValue;
			}
            // Each anomaly bit appends its own tag, so several tags can follow the result label.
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
                // 100 for a win by playerColor, 0 for a loss, 50 for any result without '+'.
                score = (resultValue.charAt(0) == playerColor) ? 100 : 0;
            } else {
				score = 50;
			}
			sendEvent2(pendingText2, gameDescription, label, Long.valueOf(score));
        }
	}

    public final void updateLockSymbol()
	{
        // New games show the open glyph without the locked label.
        lockSymbolView.setText(currentGame.isNewGame ? "  \uD83D\uDD13" : " \uD83D\uDD12 (" + resources.getString(R.string.locked) + ")");
    }

	public final void applyKeepScreenOn()
	{
		if (this.settings.keepScreenOn) {
			// 128 is WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON.
			this.getWindow().addFlags(128);
		} else {
			this.getWindow().clearFlags(128);
		}
	}

	public final void applyBrightness(float zoomLevel)
	{
        // zoomLevel 0..1 is lifted to 0.1..1.0, so triggerValue runs 6..51 and the log ratio runs
        // about 0.456..1.
        float scaledZoom = 0.9f * zoomLevel + 0.1f;
        float triggerValue = 50.0f * scaledZoom + 1.0f;
        // logarithmic mapping of the level onto 0..256
        int sectionIndex = (int) Math.floor(Math.log(triggerValue) / Math.log(51.0) * 256.0);
        // Scales sectionIndex onto a 0..240 gray. Example: zoom 0 gives sectionIndex 116 and bg
        // 108; zoom 1 gives 256 and bg 240.
        int bg = 240 * sectionIndex >> 8;
        if (!settings.buttonsAboveBar) {
			this.boardLayout2.setBackgroundColor(0xFF000000 | bg << 16 | bg << 8 | bg);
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
        if (!message.endsWith("\n")) {
			message = message + "\n";
		}
		printMessage(message);
	}

    public void printResourceError(int resId, String errorDetail)
	{
        Resources res = MainActivity.resources;
		if (res == null) {
			return;
		}
		printError(res.getString(resId) + errorDetail);
	}

    public void loadUri(Uri uri, String description)
	{
		loadFromUri(uri, description, 0, 0);
	}

	public final void updateMenuItems(Menu menu)
	{
        menu.findItem(R.id.upgrade).setVisible(this.adsEnabled);
		// Re-reads currentGame before each clock item.
		Game cur = currentGame;
        boolean hasEntries = false;
        boolean gameRunning = !cur.timeoutFired && !cur.isOver();
        menu.findItem(R.id.new_game).setVisible(engine == null || settings.engineGame == (maxScroll == 1));
        menu.findItem(R.id.resign_game).setVisible(settings.engineGame && maxScroll == 0);
        menu.findItem(R.id.score_position).setTitle(isScoreView() ? R.string.ScoringDone : (currentGame.current.consecutivePasses > 1 ? R.string.ScorePosition : R.string.EstimateScore));
        MenuItem startClockItem = menu.findItem(R.id.start_clock);
        cur = currentGame;
        // Clock flag 0x10 hides both clock items; start is offered only while stopped and the game
        // still runs.
        startClockItem.setVisible((cur.clock.flags & 0x10) == 0 && !cur.current.isTicking() && gameRunning);
        MenuItem stopClockItem = menu.findItem(R.id.stop_clock);
        cur = currentGame;
        stopClockItem.setVisible((cur.clock.flags & 0x10) == 0 && cur.current.isTicking());
        MenuItem recoverItem = menu.findItem(R.id.recover_last);
        // Recover is offered only at the root position and only when the temp file exists.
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
			this.commandInput.setFocusableInTouchMode(false);
			this.commandInput.setFocusable(false);
		}
		// && binds tighter than ||: redraw when moving onto the comment view with search results
		// present, or whenever leaving the comment view.
		if (this.lastFocus != view && this.searchResults != null && this.commentView != null && view == this.commentView || this.lastFocus == this.commentView) {
			this.boardView.postInvalidate();
		}
		this.lastFocus = view;
	}

	public void onEditFocused(EditText editText)
	{
		this.activeEdit = editText;
		StorageAccess.pickFolder(this, 6, editText.getText().toString());
	}

	public final void trimLog(TextView textView)
	{
        int length = textView.length();
        if (length > 4096) {
			final int len = length;
            // Trims only past 4096 chars and keeps about the last 3481 (85% of 4096). Example:
            // length 5000 gives targetLength 1519; the cut moves forward to the next '\n', which
            // stays as the first kept char.
            int targetLength = len - (int) 3481.6;
            int newlineIndex = textView.getText().toString().indexOf(10, targetLength);
			int cutIndex = (newlineIndex >= 0) ? newlineIndex : targetLength;
			textView.setText(textView.getText().subSequence(cutIndex, len));
		}
	}

	public final void appendLog(TextView textView, final SpannableString spannableString)
	{
        if (textView.getText().length() > 0) {
			textView.append(spannableString);
        } else {
			textView.setText(spannableString);
		}
	}

    public void setClipboardSource(SgfDocument.GameNode gameNode)
	{
		this.clipboardSource = gameNode;
        this.clipboardPending = true;
    }

	public final void setCurrentGame(Game pendingGame, boolean mergeFromCurrent)
	{
        Game toReplace = currentGame;
        if (toReplace != null) {
            Game.Position current = toReplace.current;
            // A game that is only an unmarked root is closed instead of kept in gameHistory.
            if (current.parent == null && current.child == null && !current.isMarked()) {
				currentGame.closeFile();
            } else {
				gameHistory.add(currentGame);
			}
		}
		currentGame = pendingGame;
        // A game merged from the current one is not treated as new, which shows it as locked in
        // updateLockSymbol.
        currentGame.isNewGame = !mergeFromCurrent;
        int infoFlags = currentGame.info.getFlags();
        // A negative flags value is excluded before bit 2 turns scoring on.
        if (infoFlags >= 0 && (infoFlags & 2) != 0) {
			settings.isScoring = true;
		}
		onGameLoaded();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public final void saveBoardImage(File file, int width, int height, int quality, int options)
	{
        String name = file.getName().toLowerCase();
        Bitmap.CompressFormat format;
        // The format comes from the lower-cased extension; any other extension writes no file.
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
		try {
			bitmap.compress(format, quality, new FileOutputStream(file));
        } catch (Exception ex) {
			logDebug(ex.getMessage());
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.FailedToSave).setMessage(ex.getMessage()).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					MainActivity.refreshPanel(MainActivity.this);
				}
			}).show();
		}
	}

    public void printComment(final String comment)
	{
        if (comment == null) {
			return;
		}
        SpannableString text = new SpannableString(comment);
        // 2 is Typeface.ITALIC and 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
        text.setSpan(new StyleSpan(2), 0, text.length(), 33);
        text.setSpan(new ForegroundColorSpan(0xFF0000FF), 0, text.length(), 0);
        this.appendLog(this.statusText, text);
        if (text.length() > 0) {
            View selectedView = this.infoBar.getSelectedView();
            TextView statusText = this.statusText;
			if (selectedView != statusText) {
				this.infoBar.showView(statusText);
			}
			// 33 is View.FOCUS_UP, so the log scrolls to the top after a comment.
			this.scrollView.fullScroll(33);
            if (this.isScrollViewCollapsed()) {
				this.adjustLayoutHeights();
			}
        }
    }

    public void showSearchResults(final ArrayList<String> resultStrings, final List<SearchResults.Entry> entries) {
        // convert inputs to non-null
		ArrayList<String> rows;
		// Null inputs become empty lists so both list adapters always get a list.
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
			// The list view may be absent in the current layout; then nothing is shown.
			if (listView == null) {
				return;
			}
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
									// The byte is sign-extended and shifted right by the bit
									// position, so bit 0 is this entry's flag and a zero result
									// means no higher bit in the byte is set either. Example: byte
									// 0b00000101 at allIndex 3 gives 0, so allIndex jumps to 7 and
									// then to 8.
									int bit = (byte)(flags[allIndex>>3] >> (allIndex & 7));
									if ((bit & 1) != 0) {
										if (resultsIndex == list_index) {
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
					file = results2.fileIndex.fileAt(results2.entries[allIndex].file);
					moveNumber = MainActivity.this.searchResults.entries[allIndex].moveNumber;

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
        // The time is recorded even when the intent is null and nothing starts.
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
        int action = event.getActionMasked();
        boolean needsRender = false;
        if (action == MotionEvent.ACTION_DOWN) {
			// While a finger is down, logDebug appends without trimming or auto-scrolling the log.
			this.showCoordinates = false;
        } else if (action == MotionEvent.ACTION_UP) {
			this.showCoordinates = true;
            this.dragOffset = 0.0f;
            if (lastMoveCount > 0) {
				// The pinched size is written to settings only when the finger lifts;
				// lastMoveCount 0 means no pinch happened.
				this.settings.fontSize = lastMoveCount;
                lastMoveCount = 0;
            }
        } else if (action == MotionEvent.ACTION_MOVE) {
			int pointerCount = event.getPointerCount();
			v.toString();
			if ((v == statusText || v == scrollView) && pointerCount == 2) {
				float dx = event.getX(1) - event.getX(0);
				float dy = event.getY(1) - event.getY(0);
				float dragDistance = (float) Math.sqrt(dy * dy + dx * dx);
                if (this.dragOffset <= 0.0f) {
					this.dragOffset = dragDistance;
                    this.lastMoveCount = 0;
                } else {
					// Font size follows the ratio of the current finger distance to the distance
					// at the start of the pinch. Example: size 14, start 200px, now 300px gives
					// 21.
					this.lastMoveCount = (int) (settings.fontSize * dragDistance / this.dragOffset);
					this.statusText.setTextSize((float)this.lastMoveCount);
					this.debugView.setTextSize((float)this.lastMoveCount);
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
		printMessage(text);
	}

    public void askReconnectEngine(String reason)
    {
        int playerIndex;
        playerIndex = settings.computerPlayer == 2 ? 0 : 1;
        // With no engine and computerPlayer 2, nothing is asked.
        if (engine == null) {
			if (playerIndex == 0) {
				return;
			}
        }
        // Only one reconnect dialog at a time; yes, no and cancel each clear the flag.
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
                refreshGameState(MainActivity.this);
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
}
