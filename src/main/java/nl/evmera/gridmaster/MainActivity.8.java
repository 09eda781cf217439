package nl.evmera.gridmaster;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.board.AdActivity;
import app.board.BoardView;
import app.board.DoNotInstallAgainListener;
import app.board.EngineInstaller;
import app.board.FileUtils;
import app.board.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import app.board.SearchResults;
import app.board.Stone;
import app.board.StorageEntry;
import app.board.ViewMode;
import app.util.StorageHelper;

import java.io.File;

public class MainActivity extends AdActivity {

	public static final int colorWhite = Stone.WHITE.ordinal();
	public static final int colorEmpty = Stone.EMPTY.ordinal();

	public static MainActivity instance;
	public static Resources resources;
	public boolean exitedNormally = false;
	public boolean paused = false;
	public File sgfFile = null;
	public File exportFile = null;
	public int selectedIndex = -1;
	public int screenWidth = -1;

	public Game currentGame = null;

	public GtpConnection engine = null;
	public Game.GameNode callbackListener = null;

	public BoardView boardView;
	public Button prevButton;
	public Button nextButton;
	public TextView statusText;
	public TextView infoText;
	public PopupMenu popupMenu = null;

	public TextView lockSymbolView;
	
	public RadioButton freeRadio;
	public RadioButton editRadio;

	public boolean commentsLinksEnabled = false;

	public GameSettings settings;
	public int cellPixels;

	public boolean checkColorMismatch = false;
	public boolean hasEngineMark = false;

	public ScrollView scrollView;
	public LinearLayout boardLayout2;
	public int counter = 0;

	public String pendingText2 = null;
	public BoardView overlayView;

	public Spinner spinner;

	public boolean analysisPending = false;

	public int minScrollHeight = -1;
	public View focusedView = null;
	public SearchResults searchResults = null;

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void optionsButtonPressed(View button) {
		// A tap that cancels a pending engine request does not open the menu.
		if ( currentGame != null && ! cancelEngineRequest() ) {
			if ( popupMenu == null ) {
				popupMenu = new PopupMenu(this, button);
				popupMenu.setOnMenuItemClickListener(
						new PopupMenu.OnMenuItemClickListener() {
							@Override
							public boolean onMenuItemClick(MenuItem item) {
								handleOption(MainActivity.this, item.getItemId());
								return true;
							}
						});
			}
			Menu menu = popupMenu.getMenu();
			// The same PopupMenu is reused, so old items are cleared before inflating to avoid
			// duplicates.
			menu.clear();
			MenuInflater mi = popupMenu.getMenuInflater();
			mi.inflate( R.menu.activity_main, menu );
			updateMenu( menu );
			// from now on, we will get the menu click through setOnMenuItemClickListener()
			popupMenu.show();
		}

	}

	public final void updateScreenMetrics() {
		DisplayMetrics m = new DisplayMetrics();
		WindowManager wm = getWindowManager();
		wm.getDefaultDisplay().getMetrics(m);
		// selectedIndex receives the display height in pixels.
		selectedIndex = m.heightPixels;
		screenWidth   = m.widthPixels;
		final String msg = "screenWidth=" + screenWidth + " screenHeight=" +  selectedIndex;
	}

	public final boolean isScoreView() {
		return boardView.getViewMode() == ViewMode.SCORE;
	}
	
	public int maxScroll = 0;
	
	public void resignButtonPressed(View resignButton) {
		leaveViewMode(true); // score view?
		if ( cancelEngineRequest() ) {
			// nothing to do
		} else if ( maxScroll == 1 ){
			maxScroll = -1; // reset
			Intent intent = new Intent(this, NewGameActivity.class);
			startIntentForResult(intent, 5);
		} else {
			int p = settings.computerPlayer;
			final int resignColor;
			// A player value below 2 resigns the other color: 0 gives 1, 1 gives 0.
			if (p < 2) {
					resignColor = 1 ^ p;
			} else if ( ! cancelEngineRequest() ) {
					resignColor = currentGame.current.toPlay;
			} else {
				resignColor = -1;
			}
			// -1 means the engine request was cancelled, so no dialog is shown.
			if ( resignColor != -1 ) {
				new AlertDialog.Builder(this)
				.setMessage(resources.getString(R.string.askResign))
				.setPositiveButton(R.string.New,
						new DialogInterface.OnClickListener() {
					public void onClick(
							DialogInterface dialog, int whichButton) {
						// The engine is sent the resign move so its position matches the game.
						currentGame.resign( resignColor );
						GtpConnection eng = engine;
						if ( eng != null ) {
							eng.playMove(currentGame.current.move);
						}
						refreshUi();
						Intent intent = new Intent(MainActivity.instance, NewGameActivity.class);
						// Unlike the neutral button, this one also opens the new game screen.
						startIntentForResult(intent, 5 );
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

	public final void ensureEngineHelper() {
		// Created once; later calls reuse the existing instance.
		if ( searchResults == null ) {
			StorageHelper.requestReadStoragePermission(this);
			this.searchResults = new SearchResults( this, settings.searchDb );
		}
	}
	
	@SuppressLint("NewApi")
	public void adjustLayoutHeights() {
		// Layouts whose low two orientation bits equal 2 are left unresized.
		if ( (settings.screenOrient & 3) == 2 ) {
			return;
		}
		ViewGroup.LayoutParams lp = boardLayout2.getLayoutParams();
		// The board layout grows to at least one cell's height.
		if ( lp.height < cellPixels ) {
			lp.height = cellPixels;
			applyZoom(1.0f);
			boardLayout2.requestLayout();
		}

		lp = scrollView.getLayoutParams();
		// The scroll view grows by the board's bottom offset but never below minScrollHeight.
		lp.height = Math.max(lp.height + boardView.bottomY, minScrollHeight);
		scrollView.requestLayout();
	}

	public void upButtonPressed( View v ) {
		leaveViewMode(true); // score view?
		if ( cancelEngineRequest() ) {
		} else {
			switchVariation(-1);
			refreshUi();
		}
	}

	public final boolean tryAdvance() {
		// The engine is told to undo as well, so both stay on the same position.
		if ( currentGame.undoStep() ) {
			GtpConnection eng = engine;
			if ( eng != null ) {
				eng.sendUndo();
				if ( checkColorMismatch && ! hasEngineMark ) {
					int ml = currentGame.current.chainLength();
					// hasEngineMark is only ever set here, once the chain length reaches 3.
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

	public final boolean canContinue() {
		if ( currentGame.getVariationCount() > 0 ) {
			if ( currentGame.redo() ) {
				if ( focusedView == null && currentGame.current.move.isPass() ) {
					if ( settings.replaySound && settings.replayPause > 100 ) {
						boardView.boardController.update();
					}
				}
				GtpConnection eng = engine;
				// If the engine rejects the move, the local redo is undone so game and engine stay
				// aligned.
				if ( eng != null && ! eng.playMove(currentGame.current.move) ) {
					currentGame.undoStep();
					return false;
				}
			}
			// Returns true whenever variations exist, even if redo itself did nothing.
			return true;
		}
		return false;
	}

	public final void launchPrompt() {
		detachEngine();
		// detachEngine runs before the check and again before connecting to the selected engine
		// entry.
		if ( isEngineSlotFree() ) {
			detachEngine();
			StorageEntry ee = settings.engines.get(settings.currentEngine);
			new ConnectEngineTask(this, ee).connect();
		}
	}

	@SuppressLint("StaticFieldLeak")
	public class EngineInstallTask extends AsyncTask<Void,String,Boolean> {
		public long freeStorageMb;
		public AlertDialog progressDialog = null;
		public String installedFileName = null;

		@Override
		public void onProgressUpdate(String... progress) {
			final String first = "progress[0]=" + progress[0];
			for ( String p : progress) {
				// Null and empty progress strings are not logged.
				if ( p != null && p.length() > 0 ) {
					logDebug(p);
				}
			}
		}

		@SuppressLint({"NewApi", "NewApi"})
		@Override
		public Boolean doInBackground(Void... dummy) {
			publishProgress( resources.getString(R.string.InstallingEngineInBackground) + "\n" );

			String sdCard = instance.getApplicationContext().getFilesDir().toString();
			StatFs stat2 = new StatFs(sdCard);
			long sz;
			try {
				if ( Build.VERSION.SDK_INT >= 18 ) {
					sz = stat2.getAvailableBytes();
				} else {
					// Casts to long before multiplying so the product cannot overflow int.
					sz = ((long) stat2.getAvailableBlocks()) * stat2.getBlockSize();
				}
			} catch ( RuntimeException e ) {
				final String s = "Caught RuntimeException:" + e.getMessage();
				sz = -1L;
			}
			// Converts bytes to whole megabytes, so 52428800 bytes gives 50; a failed query leaves
			// -1, which the shift keeps as -1.
			freeStorageMb = (sz >> 20);
			final String freeMsg = "freeStorageMb=" + freeStorageMb;

			String arch = System.getProperty("os.arch");
			final String[] sA = {"arm", "x86"};
			final String[] sB = {"ndk", "old"};
			int ia1 = 0;
			int ib = 0;
			if ( arch != null && arch.contains("86") ) {
				ia1 = 1;
			}
			boolean status = false;
			try {
				// try each architecture and build variant until one installs
				for ( int count = 0 ; ! status && count < sA.length; ++count ) {
					for ( int count2 = 0 ; ! status && count2 < sB.length; ++count2 ) {
						// Candidates rotate from the detected architecture, so an x86 device tries
						// stvlite_x86_ndk, stvlite_x86_old, stvlite_arm_ndk, then stvlite_arm_old,
						// and the loops stop at the first install that succeeds.
						installedFileName = "stvlite_" + sA[(ia1 + count) % sA.length] + "_" + sB[(ib + count2) % sB.length];
						final String ss = "getFileFromAssets " + installedFileName ;
						File file = StorageHelper.extractFileFromAssets( instance, installedFileName, "stvlite", "stvlite" );
						Uri uri = Uri.fromFile(file);
						status = EngineInstaller.installAndStart( instance, settings, uri, null, null );
						if ( ! status ) {
							installedFileName = null;
						}
					}
				}
			} catch (Exception e) {
				String s = "Exception: " + e.getMessage() + "\n";
				publishProgress( new String[]{s});
			} finally {
				// An empty engine list counts as failure even if the install call reported
				// success.
				if ( settings.engines.isEmpty() ) {
					status = false;
				}
				// Walks backwards so removing an entry does not shift the indices still to be
				// visited. On success the .bck entry made in onPreExecute is deleted along with
				// its file.
				for ( int q = settings.engines.size() - 1 ; q >= 0; --q ) {
					StorageEntry ee = settings.engines.get(q);
 					if ( ee.title == null ) {
						settings.engines.remove( q );
						status = false;
					} else if ( status && ee.path != null && ee.path.endsWith(".bck") ) {
						FileUtils.deletePath( ee.path );
						settings.engines.remove(q);
					}
				}
				// On success the last entry is selected; an index past the end is pulled back to
				// the last entry, which is -1 for an empty list.
				if ( status || settings.currentEngine >= settings.engines.size() ) {
					settings.currentEngine = settings.engines.size() - 1;
				}

			}
			return status;
		}

		@Override
		public void onPostExecute(Boolean result) {
			String msg = "onPostExecute(" + result + ")";
			boolean p2 = false;
			// Dismiss can throw IllegalArgumentException once the dialog's window is gone; the
			// reference is cleared in every case.
			if ( progressDialog != null ) {
				if ( instance != null ) {
					try {
						progressDialog.dismiss();
						p2 = true;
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
			String shortOs = osVersion;
			if ( shortOs != null ) {
				if ( shortOs.contains("-") ) {
					String[] sA = shortOs.split("-");
					if ( sA[0].contains(".")) { // e.g."3.4.0-gd4d2a25"
						shortOs = sA[0];
					}
				}
				if ( shortOs.contains(".") ) {
					// Splits the full osVersion, not shortOs, so "3.4.0-gd4d2a25" becomes "3",
					// "4", "0-gd4d2a25" and gives "3.4". The dot is escaped because split takes a
					// regular expression.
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
			// Events carry 1 for a successful install and 0 for a failed one.
			long count = result ? 1 : 0;
			final String s5 = (result ? "success" : "fail") ;
			final String s6 = arch + " (" + os + " " + shortOs + ")";
			sendEvent("install", s5, s6, count);
			sendEvent("installDetails", "arch", arch, count);
			sendEvent("installDetails", "os", os + " " + osVersion, count);
			sendEvent("installDetails", "api", String.valueOf(Build.VERSION.SDK_INT), count);
			sendEvent("installDetails", "board", Build.BOARD, count);
			sendEvent("installDetails", "cpu", Build.CPU_ABI + " " + Build.CPU_ABI2, count);
			sendEvent("installDetails", "m&m", Build.MANUFACTURER + " " + Build.MODEL, count);
			sendEvent("installDetails", "file", installedFileName == null ? "--" : installedFileName, count);
			// With no live activity no dialog can be shown, so only the exit state is recorded and
			// settings saved.
			if ( instance == null ) {
				sendEvent("installDetails", "exit", exitedNormally ? "normal" : "abnormal", count);
				if ( result ) {
					settings.save();
				}
			} else if ( result ) { // success
				showResourceMessage2(R.string.EngineInstalledSuccessfully);
				// A new game starts only if the progress dialog was actually dismissed here.
				if ( ! p2 || instance == null ) {
					if ( engine == null && settings.computerPlayer < 2 ) {
						settings.computerPlayer = colorEmpty;
					}
				} else {
					// A computerPlayer of 2 or more is replaced with colorWhite before the new
					// game starts.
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
				showResourceMessage2(R.string.FailedToInstallEngine);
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
				logLine(msg2);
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
			AlertDialog.Builder bld = new AlertDialog.Builder(instance);
			bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Clearing the reference makes onPostExecute skip the dismiss.
					progressDialog = null;
				}})
					.setTitle(R.string.InstallingEngine)
					.setMessage(R.string.thisMayTakeAwhile);
			progressDialog = bld.show();

			// backup steenvreter
			boolean changed = false;
			if ( settings.engines.size() > 0 ) {
				// Backwards so removals keep earlier indices valid.
				for ( int q = settings.engines.size() - 1; q >= 0; --q ) {
					StorageEntry ee = settings.engines.get(q);
					if ( ee.title == null ) {
						final String removeMsg = "removing " + q;
						settings.engines.remove( q );
						changed = true;
					} else if ( ee.title.equals("Steenvreter lite") && ! ee.path.endsWith(".bck")) {
						final String backupMsg = "backing up " + q;
						final String path2 = ee.path + ".bck";
						final String path1 = ee.path;
						final File f1 = new File(path1);
						final File f2 = new File(path2);

						// Renames only when the original exists and no backup does yet, so a
						// second run does not overwrite an earlier backup.
						if ( f1.exists() && ! f2.exists() ) {
							if ( ! f1.renameTo(f2) ) {
								logLine("Rename " + path1 + " --> " + path2 + " failed!");
							}
						}
						final StorageEntry e2;
						// The entry is rebuilt to point at the .bck path, which makes the cleanup
						// in doInBackground delete it after a successful install.
						e2 = new StorageEntry(ee.title, ee.dir, path2, ee.root, ee.extra, ee.label, ee.width, ee.height, ee.flags, ee.index);
						settings.engines.set(q, e2);
						changed = true;
					}
				}
			}
			if ( changed ) {
				// The selection is reset because the entries it could point to may have been
				// removed or replaced.
				settings.currentEngine = -1;
				settings.save();
			}
		}

	}

}
