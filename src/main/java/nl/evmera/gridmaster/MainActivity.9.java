package nl.evmera.gridmaster;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import app.board.AdActivity;
import app.board.BoardView;
import app.board.ClickMode;
import app.board.EngineDescriptor;
import app.board.Game;
import app.board.GameSettings;
import app.board.GtpConnection;
import app.board.ProcessPipe;
import app.board.Sgf;
import app.board.TextInputClickListener;
import app.common.text.util.LogBuilder;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends AdActivity  {
	public static MainActivity instance= null;
	public static Resources resources= null;
    public Button button;
    public Button firstButton;
    public Button backButton;
    public Button prevButton;
    public Button nextButton;
	public ScrollView scrollView;
	public int scrollHeight;
	public int maxScrollHeight;

    public LinearLayout topLayout;
    public int gridOffset;				// topLayout width when dragging started
    public BoardView boardView;
	public InfoBar infoBar;

	public TextView statusText;
    public LinearLayout boardLayout2;
	public TextView lockSymbolView;
    public Spinner editSpinner1;
    public Spinner editSpinner2;
    public EditText commandInput;
	public boolean started= false;
	public boolean paused= false;
	public boolean isScoring;
	public TextView debugView;
	public boolean commentsLinksEnabled;
	public File sgfFile= null;
	public String gameDescription;
	public int selectedIndex= -1;

    public Game currentGame= null;
    public GtpConnection engine= null;
    public Game.GameNode callbackListener= null;
    public GameSettings settings;
    public int minWidth = 120;                // have to slide at least a little bit to acknowledge swipe action.
    public int maxWidth = 250;
    public int defaultWidth = 200;           // pixels per second
    public int baseCellSize = -1;

	public boolean autoPlay= false;
	public char playerColor;
	public String pendingText2;
	public boolean checkColorMismatch= false;
	public int stateFlags= 0;
	public int lastMoveCount=0;

	public boolean isDragging= false;
	public final int[]  boardMargins= {0,0,0,0};   // start y, max vertical movement; start x, max horizontal movement
	public final float[] touchDownPoint= {0f,0f};
	public final float[] lastDragVector= {0f,0f};
	public float dragScale= 1f;
	public float dragAccumulator= 0f;
	public int dragStep;
	public int boardHeight;  // height before dragging started
	public int cellPixels;
	public View focusedView =null;
	/**
	 * Chosen once per drag, on the first move past the maxWidth dead zone, and kept until the drag
	 * ends.
	 */
	public int resizeMode= 0;  // 0 => to be decided; 1 resizing scrollHeight; 2 resizing the board

    public View pressedView= null;

    /** Handles the double tap, fling and long press gestures on the info bar.
     */
	public class GridGestureListener extends GestureDetector.SimpleOnGestureListener  {
        @Override  // this one should be used for double clicks...
        public boolean onDoubleTapEvent (MotionEvent evt) {
            // Acts only when the second tap is released. Returns false for the other events in the
            // double tap.
            if ( evt.getAction()== MotionEvent.ACTION_UP ) {
                // If an engine request was cancelled while work is still pending, the user must
                // confirm the disconnect and nothing else happens.
                if ( cancelEngineRequest() ) {
                    if ( null!=engine && engine.hasPendingWork() ) {
                        confirmDisconnect();
                        return true;
                    }
                }
                if (engine!=null || (settings.computerPlayer==2)) {
                    View viewSelected= infoBar.getSelectedView();
                    if (viewSelected==lockSymbolView) {
                        if ( (engine!=null) && (settings.gtpEr || settings.gtpAllowed) && engine.isEngineAlive() ) {

                            EditText edit = new EditText(MainActivity.this);
                            edit.setInputType( InputType.TYPE_CLASS_TEXT );

                            new AlertDialog.Builder(MainActivity.this)
                                    .setTitle(R.string.EnterGtpCommand).setView(edit)
                                    .setPositiveButton(android.R.string.ok, new TextInputClickListener(MainActivity.this,edit))
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .show();
                        }
                    } else  if (viewSelected==statusText) {
                        MainActivity.this.showEditDialog( Sgf.MoveType.C, R.string.EditComments);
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
                // The fling is rejected when it drifts more than maxWidth (250 px) vertically. It
                // must also be faster than defaultWidth (200 px/s) and longer than minWidth (120
                // px) horizontally.
                if (Math.abs(e1.getY() - e2.getY()) > maxWidth) {
                    return false;
                }

                if (Math.abs(velocityX) > defaultWidth) {
                    // A right-to-left swipe moves the selection forward (+1).
                    if((e1.getX() - e2.getX()) > minWidth) {// right to left swipe
                        dir= 1;
                    } else if((e2.getX() - e1.getX()) > minWidth) {       // left to right swipe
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
            if (cancelEngineRequest()) {
                if (engine!=null && engine.hasPendingWork()) {
                    confirmDisconnect();
                    return;
                }
            }
            View viewSelected= infoBar.getSelectedView();
            // A long press on the lock symbol always asks to reconnect. On another view it does so
            // only when no engine is connected and computerPlayer is not 2.
            if (viewSelected!=lockSymbolView && (engine!=null || settings.computerPlayer==2)) {
                if (infoBar.getSelectedView()==statusText) {
                    MainActivity.this.showEditDialog( Sgf.MoveType.C, R.string.EditComments);
                }
            } else {
                askReconnectEngine(null);
            }
        }
    }

    public class RepeatButtonListener implements View.OnLongClickListener
    {   public final AtomicInteger pendingRepeats= new AtomicInteger(0);
        public final Runnable repeatTask;
        public final void handleButtonPress(View b) {
            if (b != null) {
            boolean bRepeat= false;
                if (b==firstButton) {
                    bRepeat= canContinue();
                } else if (b==backButton){
                    bRepeat= tryAdvance();
                } else if (b==prevButton) {
                    bRepeat= switchVariation(-1);
                } else if (b==nextButton) {
                    bRepeat= switchVariation(1);
                } else {
                    return;
                }
                refreshUi();
                if (bRepeat) {
                    pressedView = b;
                    // Counts scheduled repeats. Only the last pending one presses again, so
                    // overlapping posts cannot start parallel repeat chains.
                    pendingRepeats.incrementAndGet();
                    // The button repeats after replayPause for as long as the action reports it
                    // can go on.
                    b.postDelayed(repeatTask, settings.replayPause);
                }
            }
        }
        @Override public boolean onLongClick(View b) {
            // A long click while a repeat is running or pending stops it. Clearing pressedView
            // makes the next scheduled run press a null view, which does nothing.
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
						if ((settings.screenOrient&3)==3) {
                            updateScreenMetrics();
						}
                        scrollHeight= scrollView.getHeight();
                        boardMargins[0]= y;
                        boardMargins[1]=  0;
                        boardHeight=      boardLayout2.getHeight();
                        cellPixels= (int)(baseCellSize*settings.buttonHeight);
                        resizeMode=0;
                        gridOffset=       topLayout.getWidth();
                        boardMargins[2]=  x;
                        boardMargins[3]=  0;

                        // Upper limit for the scroll window: selectedIndex minus the board cell
                        // area, the info bar and the topLayout y offset. For example, 1800 - 900 -
                        // 100 - 60 = 740.
                        maxScrollHeight= selectedIndex- cellPixels - infoBar.getHeight();
                        int[] loc= new int[2];
                        topLayout.getLocationOnScreen(loc);
                        if (loc[1]>0) {
                            maxScrollHeight-= loc[1];   // subtract y position of topLayout
                        }
                    } else {
                        int dy= y-boardMargins[0];
                        // The largest vertical distance seen so far. Once it reaches maxWidth (250
                        // px), resizing stays on for the rest of the drag, even if the finger
                        // moves back.
                        boardMargins[1]= Math.max(boardMargins[1], Math.abs(dy));
                        int newScrollHeight= -1;	// don't change
                        if (boardMargins[1]>=maxWidth) {
                            if (0==resizeMode) {
                                // The scroll window is already closed and the finger moves down,
                                // so only the board can change. Otherwise a full-height board
                                // means the scroll window is resized.
                                if (scrollHeight<=0 && dy>0) {
                                    resizeMode= 2;  // resize the board
                                } else if (boardHeight>=cellPixels) {
                                    resizeMode= 1;  // resize the scroll window only
                                }  else {
                                    resizeMode= 2;  // resize the board
                                }
                            }
                            if (2==resizeMode) {
                                // dy is measured from the touch-down point, not from the previous
                                // event, so the height follows the finger. For example, cellPixels
                                // 900, boardHeight 900, dy 300 gives a height of 600 and a zoom of
                                // 0.667.
                                int newBoardHeight= Math.max(0,Math.min(cellPixels,boardHeight-dy));
                                applyZoom(newBoardHeight/(float)cellPixels);
                                ViewGroup.LayoutParams lp= boardLayout2.getLayoutParams();
                                lp.height= newBoardHeight;
                                boardLayout2.requestLayout();
                            } else {
                                // Dragging up (negative dy) enlarges the scroll window, limited to
                                // 0..maxScrollHeight.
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
                            if (boardMargins[3] >= maxWidth) {
                                newGridWidth= Math.max(0,gridOffset+dx);
                                ViewGroup.LayoutParams lp= topLayout.getLayoutParams();
                                lp.width= newGridWidth;
                                topLayout.requestLayout();
                            }
                            // -1 for either size means that dimension is left unchanged. This is
                            // saved on every move event in this orientation.
                            settings.saveLastSize(newGridWidth, newScrollHeight);
                        }
                    }
                    // Any event other than ACTION_UP keeps the drag going. A multi-touch event
                    // ends it, and the next single-pointer event starts a fresh drag.
                    isDragging= (i==1/*MotionEvent.ACTION_UP*/) ?  false : true;
                } else {
                    isDragging= false;
                }
			} else if (view!=firstButton && view!=backButton && view!=prevButton && view!=nextButton) {
                view.performClick();
            } else {
				// The navigation buttons step by dragging only in NORMAL click mode.
				if (boardView.getViewMode()!= ClickMode.NORMAL) {
                    return false;
                }
				if (evt.getPointerCount()==1) {
					int i= evt.getActionMasked();
					if (i==MotionEvent.ACTION_DOWN) {
                        // When the press only leaves a view mode or cancels an engine request,
                        // dragStep -1 disables stepping for the whole gesture. Consuming the event
                        // cuts the long click.
                        if (leaveViewMode(true) || cancelEngineRequest())
                        {   // cut long click signal (otherwise pressedView might be set)
                            dragStep= -1;
                            return true;    // consume event
                        }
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
                            // Steps are distance over maxWidth, scaled by the acceleration. For
                            // example, 500 px with dragScale 1 gives 2 steps.
                            float newStep= (float)(distance/maxWidth)*dragScale;
                            if (Math.abs(newStep)>=1.0f) {
                                // A negative dot product with the last applied movement means the
                                // finger turned back, so the step counts backwards.
                                boolean isReversed= ((lastDragVector[1]*newY + lastDragVector[0]*newX) < 0);
                                if (isReversed) {
                                    newStep*=-1.0f;
                                }
                                // Steps are applied until dragStep reaches the accumulated total.
                                // A target below zero is ignored.
                                int dragMoveStep= (int)(dragAccumulator+newStep);
                                if (dragMoveStep>=0 && dragStep!=dragMoveStep ) {
                                    boolean isNotAtMovesLimit=false;
                                    if (dragStep<dragMoveStep) {
                                        do {
                                            if (view==firstButton) {
                                                isNotAtMovesLimit= canContinue();
                                            } else if (view==backButton){
                                                isNotAtMovesLimit= tryAdvance();
                                            } else if (view==prevButton) {
                                                isNotAtMovesLimit= switchVariation(-1);
                                            } else if (view==nextButton) {
                                                isNotAtMovesLimit= switchVariation(1);
                                            }
                                            // At the limit the loop stops, and the accumulator and
                                            // reference point stay unchanged.
                                            if (!isNotAtMovesLimit) {
                                                break;
                                            }
                                            dragStep++;
                                        } while (dragStep < dragMoveStep);
                                    } else {
                                        // stepping in the opposite direction
                                        do {
                                            // Stepping back uses each button's opposite action.
                                            if (view==firstButton) {
                                                isNotAtMovesLimit= tryAdvance();
                                            } else if (view==backButton){
                                                isNotAtMovesLimit= canContinue();
                                            } else if (view==prevButton) {
                                                isNotAtMovesLimit= switchVariation(1);
                                            } else if (view==nextButton) {
                                                isNotAtMovesLimit= switchVariation(-1);
                                            }
                                            if (!isNotAtMovesLimit) {
                                                // Hitting the limit while stepping back disables
                                                // stepping until the next ACTION_DOWN.
                                                dragStep= -1;
                                                break;
                                            }
                                            dragStep--;
                                        } while (dragStep > dragMoveStep);
                                    }
                                    if (isNotAtMovesLimit) {
                                        dragAccumulator+=newStep;
                                        // The reference point moves to the current position, so
                                        // the next distance is measured from where the last step
                                        // was applied.
                                        touchDownPoint[0]= touchDownPoint[0] + newX;
                                        touchDownPoint[1]= touchDownPoint[1] + newY;
                                        lastDragVector[0]= newX;
                                        lastDragVector[1]= newY;
                                        if (isReversed) {
                                            // On reversal the acceleration restarts at magnitude 1
                                            // with its sign flipped. Otherwise it grows 10% per
                                            // applied step until its magnitude reaches 10.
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
                        // The UI is refreshed at release only after a net forward drag.
                        if (focusedView ==view && dragStep>0) {
                            refreshUi();
                        }
                        // With autoContinue, pressedView survives the release so the long-click
                        // repeat can continue.
                        if (!settings.autoContinue) {
                            pressedView= null;  // don't start repeating buttons
                        }
                        focusedView =null;
                    }
                } else {
                    pressedView= null;  // cut repeating buttons
                }
            }
            // Returning false lets the click and long-click listeners still fire.
            return false;	// allow remaining click functionalities to execute
		}
	}

    /** Connects the configured engine, reusing the running one when possible.
     */
    public static class ConnectEngineTask {
        /**
         * Shared by all tasks, so only one connection attempt runs at a time. A call to execute()
         * made while the lock is held does nothing and gives no callback.
         */
        public static final Semaphore lock = new Semaphore(1);
        public final MainActivity activity;
        public final EngineDescriptor config;
        public GtpConnection connection;
        public Game game;
        public String errorMessage;
        public Callable<Void> onConnected;
        public boolean runSynchronously;

        public void execute() {
            if (lock.tryAcquire()) {
                connection = null;
                errorMessage = null;
                try {
                    if (activity.engine != null) {
                        GtpConnection current = activity.engine;
                        boolean reused;
                        // The running engine is reused only if this activity owns it, the
                        // descriptor matches, the process is alive and no work is pending. It is
                        // reconnected over its existing pipe instead of starting a new process.
                        if (current.owner == activity && config != null && config.matches(current.config)
                                && current.isEngineAlive() && !current.hasPendingWork()) {
                            current.game = game;
                            ProcessPipe pipe = current.pipe;
                            reused = current.reconnect(pipe.input, pipe.output, config);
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
                    int sdkVersion = Build.VERSION.SDK_INT;
                    runSynchronously = runSynchronously | false;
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
                                        // The success toast is shown only for slow connections
                                        // (over 2000 ms), and only while the activity is not
                                        // paused.
                                        if (elapsed > 2000L && !ConnectEngineTask.this.activity.paused) {
                                            Toast.makeText(ConnectEngineTask.this.activity, R.string.engineConnected,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    } catch (Exception e) {
                                        MainActivity.logMessage("connectEngineTask error: " + e.getMessage() + "\n");
                                    } finally {
                                        // The lock is released on the UI thread only after
                                        // complete() has run, so a new attempt cannot start before
                                        // the engine and game fields are set.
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
                                Thread.sleep(1000L);
                            } catch (InterruptedException e) {}
                            boolean stillConnecting;
                            // The lock is only probed: if it can be taken, no connection is in
                            // progress, so it is handed back at once. While it is held by any
                            // task, connecting counts as still in progress and the progress toast
                            // is shown.
                            if (ConnectEngineTask.lock.tryAcquire()) {
                                ConnectEngineTask.lock.release();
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
                    MainActivity.logMessage(LogBuilder.of("connectEngineTask error: ").append(e.getMessage()).append("\n").toString());
                }
            }
        }

        public void complete() {
            GtpConnection current = activity.engine;
            if (current != null) {
                // A new connection replaces a different running engine, so the old one is
                // disconnected first. If the connection failed, the current engine is kept.
                if (current != connection && connection != null) {
                    MainActivity.disconnectEngine(activity);
                }
            }
            // This restores the game captured when the task was built, even if the activity
            // switched games while connecting.
            if (activity.currentGame != game) {
                activity.currentGame = game;
            }
            if (connection != null) {
                activity.engine = connection;
                if (activity.checkColorMismatch
                        && (activity.settings.computerPlayer == MainActivity.blackEngineMode()) != (activity.playerColor == 'B')) {
                    activity.stateFlags |= 8;
                }
                Game currentGame = activity.currentGame;
                // engineAttached makes onEngineConnected run once per game, however many times the
                // engine is reconnected.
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
                    MainActivity.logMessage(errorMessage);
                }
                MainActivity.showToast(R.string.ConnectProgramFailed);
            }
        }

        public ConnectEngineTask(MainActivity activity, EngineDescriptor config) {
            this.activity = activity;
            this.config = config;
            connection = null;
            // The game is captured now. connect() and complete() use this game, not whatever is
            // current later.
            game = this.activity.currentGame;
            errorMessage = null;
            onConnected = null;
            runSynchronously = false;
        }

        public void connect() {
            try {
                // Any exception leaves connection null and keeps its message, so complete() logs
                // it and shows the failure toast.
                connection = new GtpConnection(config, activity, game);
            } catch (Exception e) {
                errorMessage = e.getMessage();
                LogBuilder.of("connectEngineTask:doInBackground exception message: ").append(errorMessage).toString();
                connection = null;
            }
        }
    }

}
