package nl.evmera.gridmaster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.board.AdActivity;
import app.board.BoardView;
import app.board.ClickMode;
import app.board.FileUtils;
import app.board.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import app.board.Move;
import app.board.SearchHelper;
import app.board.SgfDocument;
import app.board.Stone;
import app.board.StorageEntry;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.concurrent.Callable;

public class MainActivity extends AdActivity
{
	public static final int blackStone = Stone.BLACK.ordinal();

	public boolean exitedNormally = false;

	public GameSettings settings;
	public ArrayList<Game> gameHistory;
	public BoardView boardView;
	public BoardView overlayView;
	public InfoBar infoBar;
	public View boardLayout;
	public TextView statusText;
	public TextView debugView;
	public ScrollView scrollView;

	public Button passButton;
	public Button backButton;
	public Button nextButton;
	public Button prevButton;
	public Button firstButton;
	public TextView lockSymbolView;

	public RadioButton playRadioButton;
	public RadioButton freeRadio;
	public RadioButton blackRadio;
	public RadioButton editRadio;

	public MySpinner editSpinner;
	public MySpinner markSpinner;
	public Spinner editTreeSpinner;
	public Spinner optionSpinner;

	public LinearLayout topLayout;
	public boolean paused = false;
	public boolean started;

	public String pendingText2;
	public char playerColor;
	public String gameDescription;

	public File sgfFile = null;
	/** File that the moves of a new game are written to **/
	public File autosaveFile = null;
	public File tempFile = null;
	public Intent pendingIntent = null;
	public int selectedIndex = -1;
	public int screenWidth = -1;

	public Game currentGame = null;

	public static MainActivity instance;

	public GtpConnection engine = null;
	/** Node that was shown by the last refresh **/
	public Game.GameNode callbackListener = null;
	public int minWidth = 120;
	public int defaultZoom = 100;
	public int boardOffset = 0;
	/** Is an engine playing one side of the new game? **/
	public boolean checkColorMismatch = false;
	public boolean hasEngineMark = false;
	public int passFlags = 0;
	public static Resources resources;

	public volatile float animationSpeed = 0.5f;

	public boolean isScoring;
	public boolean analysisPending = false;
	public View pressedView = null;
	public SearchHelper searchResults = null;

	public void passButtonPressed(View v)
	{
		if(leaveViewMode(false))
			return;
		if(cancelEngineRequest())
			return;
		// A loaded game may only be passed along an existing pass branch. Adding a new pass node
		// to it first needs the tree unlocked.
		if(!currentGame.isNewGame && !currentGame.current.node.hasChildMatching(new Move(-1, -1, currentGame.current.toPlay)))
		{
			promptUnlockTree();
			return;
		}
		Game.GameNode cn = currentGame.current;
		// Taken before playPass, because playPass moves current on to the new pass node. cn keeps
		// the node where the pass was made.
		boolean hadBranch = (cn.child != null);
		currentGame.playPass((int) currentGame.current.toPlay, (SgfDocument.Node) null);
		if(engine != null)
		{
			// If the engine rejects the pass, the pass is taken back, so the board and the engine
			// stay on the same position.
			if(!engine.playMove(currentGame.current.move))
			{
				currentGame.undoStep();
				return;
			}
			// passFlags only collects bits after the first pass off an existing branch in an
			// engine game. Bit 1 is set when hasEngineMark is set, and bit 2 as described below.
			if(hadBranch && checkColorMismatch)
			{
				if(hasEngineMark)
					passFlags |= 1;
				// the passing side is the same as the side of the engine
				if((cn.toPlay == blackStone) == (playerColor == 'B'))
					passFlags |= 2;
			}
		}
		refreshUi();
		if(currentGame.isOver())
			scorePosition();
	}

	/**
	 * Returns false only when a live engine is bound to this activity and to the current game,
	 * with the config of the selected engine entry. Every other case counts as idle, including no
	 * engine.
	 */
	public final boolean isIdle()
	{
		if (engine != null)
		{
			StorageEntry entry = settings.engines.get(settings.currentEngine);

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
		pressedView = null;
		// clear cache
		boardView.lastDrawn = null;
		boardView.postInvalidate();
		if(overlayView != null)
			overlayView.postInvalidate();
		// previous and next step through the siblings of the current node
		int xCount = currentGame.current.node.getSiblingCount();
		// With a single sibling, both buttons are greyed. 0x30000000 is black at alpha 0x30.
		if(xCount > 1)
		{
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
			int myIndex = currentGame.current.node.getIndexInParent();
			// For example, with 3 siblings at index 0, prev is greyed and next is black. At index
			// 2 it is the other way round.
			prevButton.setTextColor(myIndex > 0 ? Color.BLACK : 0x30000000);
			nextButton.setTextColor(myIndex < xCount - 1 ? Color.BLACK : 0x30000000);
		}
		else
		{
			prevButton.setTextColor(0x30000000);
			nextButton.setTextColor(0x30000000);
		}
		if(currentGame.current.hasNext())
		{
			firstButton.setTextColor(Color.BLACK);
		}
		else
			firstButton.setTextColor(0x30000000);
		if(currentGame.current.parent != null)
			backButton.setTextColor(Color.BLACK);
		else
			backButton.setTextColor(0x30000000);
		Game.GameNode current = currentGame.current;
		// The rest runs only when the shown node has changed since the last refresh. Redrawing the
		// same node therefore does not log its annotations or comment again.
		if(callbackListener != current)
		{
			if(current.parent == null)
			{
				// A lone root node gets the default properties from the settings.
				if(current.child == null)
				{
					SgfDocument.Node rootNode = current.node;
					if(rootNode != null)
						rootNode.addProperties(settings.sgfDefs, true, 807);
				}
			}
			infoBar.postInvalidate();
			if(boardView.getViewMode() == ClickMode.NORMAL)
			{
				clearSearchStatus();
				Move move = currentGame.current.move;
				if(move != null && !move.isPlaced() && !currentGame.current.move.isMissing())
					logError(currentGame.current.move.describe() + "\n");
				// the node has properties that judge the move or the position
				if((currentGame.current.node.properties.flags & 4) != 0)
				{
					ArrayList properties = currentGame.current.node.properties;
					Resources rc = MainActivity.resources;
					StringBuilder sb = new StringBuilder();
					if(rc != null)
					{
						for (SgfDocument.Property p : (ArrayList<SgfDocument.Property>) properties)
						{
							if((p.type.typeFlags & 4) == 0)
								continue;
							int id = 0;
							// The cases depend on the ordinals of SgfDocument.PropertyType.
							// Reordering that enum changes which text is shown. A number above 1
							// gives the emphasized ("very") text.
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
									// continue skips the id check below, because this text is
									// built here.
									sb.append(rc.getString(R.string.Value)).append(" = ").append(p.values.get(0)).append("\n");
									continue;
							}
							// Property types with no case here add nothing.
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
							if((p.type.typeFlags & 4) == 0)
								continue;
							switch(p.type.ordinal())
							{
								case 23:
								case 24:
									sb.append("The position is ");
									if(p.getNumber() > 1)
										sb.append("very ");
									sb.append("good for ");
									// Ordinal 23 is taken to be GB. Every other type reaching this
									// line is reported as White.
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
					logError(sb.toString());
				}
				// show the comment of the node
				if((currentGame.current.node.properties.flags & 1) != 0)
					showMessage(currentGame.current.node.properties.getText(SgfDocument.PropertyType.C) + "\n");
				// switch back to the play mode
				if(!playRadioButton.isChecked())
					onToolsRadioButtonClicked(null);
			}
			// The result text is rebuilt for every new node from FG and N. A node with neither
			// clears it.
			currentGame.result = null;
			if(currentGame.current.node.properties.hasProperty(SgfDocument.PropertyType.FG))
			{
				SgfDocument.NumberValue number = currentGame.current.node.properties.getNumber(SgfDocument.PropertyType.FG, 0);
				// The FG text part is used when bit 1 of its number is clear or bit 0x8000 is set.
				// For example, 0 and 0x8002 qualify, while 2 does not.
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
					// With both present this gives "<FG text> : <N text>".
					if(currentGame.result != null)
						currentGame.result += " : " + strResult;
					else
						currentGame.result = strResult;
				}
			}
			// The resign button is only managed while a new game is still running. A finished,
			// loaded or timed-out game disables it and reports the result.
			if(!currentGame.timeoutFired && !currentGame.isOver() && currentGame.isNewGame)
			{
				Game.GameNode node = currentGame.current;
				if(node.child == null && node.move != null)
				{
					if(node.node.children.size() <= 0)
					{
						// After a single pass or none, the button changes only if the last move
						// placed a stone. Two passes or more disable it.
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
					// Stepping back from a pass that ended the game, with no RE yet, re-enables
					// the button.
					if(child != null && child.isEnded() && currentGame.current.child.move.isPass()
						&& !currentGame.current.node.getDisplayNode().properties.hasProperty(SgfDocument.PropertyType.RE))
						updateResignButton(0);
				}
			}
			else
			{
				updateResignButton(1);
				reportResult();
			}
			if(isSearchActive())
			{
				SearchHelper helper = searchResults;
				// Search results are keyed by the identity hash of the SGF node, not by its
				// contents.
				SearchHelper.Result result = helper.resultsByNode.get(System.identityHashCode(helper.activity.currentGame.current.node));
				boolean searchRestarted = false;
				if(result == null)
				{
					// a move found among the results of the parent node starts a new search
					MainActivity activity = helper.activity;
					if(activity.settings.autoSearch)
					{
						Game.GameNode node = activity.currentGame.current;
						if(node != null && node.parent != null && node.parent.node != null)
						{
							SgfDocument.Node parentNode = node.parent.node;
							SearchHelper.Result parentResult = helper.resultsByNode.get(System.identityHashCode(parentNode));
							// If the move was among the points found for the parent, a new search
							// is started instead of showing a missing result.
							if(parentResult != null && parentNode.properties.findMatch(parentResult.points, node.move.x, node.move.y) != null)
							{
								activity.onSearchButtonClicked(null);
								searchRestarted = true;
							}
						}
					}
				}
				if(!searchRestarted)
					helper.showResult(result);
			}
			// Marks this node as handled, for the check above.
			callbackListener = currentGame.current;
		}
	}

	/** Check whether an engine can be connected; otherwise detach a running engine
	 */
	public final boolean isEngineSlotFree()
	{
		// A computerPlayer of 2 or an out-of-range engine index never reports a free slot.
		if (settings.computerPlayer != 2
			&& settings.currentEngine >= 0 && settings.currentEngine < settings.engines.size())
		{
			boolean busy;
			// The lock is only probed and released at once. A connect in progress makes the slot
			// busy.
			if (ConnectEngineTask.engineLock.tryAcquire())
			{
				ConnectEngineTask.engineLock.release();
				busy = false;
			}
			else
				busy = true;
			if (!busy)
				return true;
		}
		// Whenever false is returned, a live engine is detached.
		if(engine != null && engine.isEngineAlive())
			detachEngine();
		return false;
	}

	public final void startNewGame()
	{
		leaveViewMode(true);
		sgfFile = null;
		if(currentGame != null)
		{
			// The previous game is resigned and its file closed before it is replaced.
			resignGame();
			currentGame.closeFile();
		}
		checkColorMismatch = false;
		hasEngineMark = false;
		passFlags = 0;
		sendEvent2("game", "size", settings.boardWidth + "x" + settings.boardHeight, null);
		// create a new game and set the output file
		Game game = new Game(settings.boardWidth, settings.boardHeight, settings.komi, settings.timeSystem, settings.handicap, settings.ruleSet);
		File saveFile = autosaveFile;
		if(game.output != null)
			game.closeFile();
		// -1 and 0 mean nothing of the new game has been saved yet.
		game.savedMoveIndex = -1;
		game.savedNodeIndex = -1;
		game.savedCount = 0;
		try
		{
			game.autosaveFile = saveFile;
			// FileOutputStream truncates any earlier autosave file.
			game.output = new FileOutputStream(saveFile);
			// The charset must be set before the header is written.
			game.tree.setCharset(Charset.defaultCharset());
			game.writeHeader();
		}
		catch (FileNotFoundException e)
		{
			// The game still starts after this failure.
			showResourceMessage2(R.string.FailedToOpenAutosaveFile);
		}
		// Only the first game is made current here. An existing current game is replaced directly
		// only in the else branch.
		if(currentGame == null)
			currentGame = game;
		// connect to the engine first if one is used
		if (isEngineSlotFree())
		{
			ConnectEngineTask startNewGame = new ConnectEngineTask(this, settings.engines.get(settings.currentEngine));
			startNewGame.game = game;
			startNewGame.onReady = new Callable<Object>()
			{
				@Override
				public Object call()
				{
					if(engine != null)
					{
						String nameStart = engine.engineName + " (" + engine.engineVersion;
						// For example, engine "X" version "1.0" at level 3 gives "X (1.0, level
						// 3)". A negative level gives "X (1.0)".
						String name = (engine.level >= 0 ? nameStart + ", level " + engine.level : nameStart) + ")";
						if(settings.computerPlayer < 2)
						{
							currentGame.setPlayerName(settings.computerPlayer, name);
							// playerColor is the colour of the engine's side.
							playerColor = settings.computerPlayer == getColorBlack()? 'B': 'W';
							if(engine != null && engine.engineName != null)
							{
								sendEvent2("game", "engine", engine.engineName, (long)engine.level);
								checkColorMismatch = true;
								animationSpeed = 0.5f;

								pendingText2 = engine.engineName;
								if(engine.level >= 0)
									pendingText2 += " (lvl " + engine.level + ")";
								// The height comes before the width. A 19x19 game with black,
								// handicap 2 and komi 0.5 gives "B 19x19 h2 k0.5".
								gameDescription = playerColor + " " + currentGame.height + "x" + currentGame.width + " h" + currentGame.handicap + " k" + currentGame.komi;
								// The time part is added only when one of the two low clock flags
								// is set.
								if((currentGame.clock.flags & 3) != 0)
									gameDescription += " t" + currentGame.clock.ordinal();
							}
							else
							{
								checkColorMismatch = false;
							}
							// the engine is to move
							if (currentGame.current.toPlay == settings.computerPlayer)
							{
								updateBoardView();
								engine.sendGenmove();
							}
						}
						else
							playerColor = ' ';
					}
					syncHandicap();
					onGameLoaded();
					return null;
				}
			};
			startNewGame.connect();
		}
		else
		{
			currentGame = game;
			syncHandicap();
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
			sgfFile = FileUtils.resolveFile(this, uri, scheme);
			// An unresolvable uri is ignored without a message.
			if(sgfFile == null)
				return;
			// For the file already open, the game only moves to the branch and move, without
			// reloading.
			if(sgfFile.equals(currentGame.tree.file))
			{
				currentGame.navigateBranch(branchId, moveNr);
				refreshUi();
			}
			else
			{
				Game game = new Game(sgfFile);
				// switch to the proper branch or move for the file
				if(branchId > 0 || moveNr > 0)
					game.navigateBranch(branchId, moveNr);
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
				// The downloads folder must exist before the copy.
				Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
				try
				{
					sgfFile = FileUtils.copyFile(sgfFile, FileUtils.uniqueFile(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), sgfFile.getName()));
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
						// sgfFile is read at click time. It points to the copy when copying
						// succeeded.
						intent.setDataAndType(Uri.fromFile(sgfFile), "application/zip");
						startIntentSafely(intent);
						onBackPressed();	// close activity
					}
				};
			}
			else
			{
				// Any other load failure only shows the error with an OK button.
				positiveAction = android.R.string.ok;
				okClickListener = null;
			}
			bb.setPositiveButton(positiveAction, okClickListener);
			bb.show();
		}
	}
}
