/*
 * Talks to a Go engine over the Go Text Protocol through a process's streams. sendCommand numbers
 * each command with the dispatched counter, stores it in a 32-slot ring and, unless its timeout is
 * 0, polls until readResponses raises received past that number. readResponses matches replies to
 * commands by order and posts successes and '?' replies to the UI thread, counted in
 * pendingUiCalls. setupGame, playMove and sendGenmove keep the engine's board in step with the
 * Game, and stale forces a full resync after any mismatch. A constructor must run initialize
 * before handshake.
 */
package app.board;

import android.annotation.SuppressLint;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.board.Game.GameNode;
import nl.evmera.gridmaster.MainActivity;
import nl.evmera.gridmaster.R;

public class GtpConnection
{
	/**
	 * Compared with a node's toPlay byte to choose "b" or "w" in genmove and time_left.
	 */
	public static final int blackOrdinal = Stone.BLACK.ordinal();

	public EngineEntry					config;
	public ProcessPipe					process;
	/**
	 * received counts answered or abandoned commands and dispatched counts sent ones. Their
	 * difference is the number of outstanding replies, and the shown increments of received never
	 * take it past dispatched.
	 */
	public AtomicInteger				received;
	/**
	 * Raised in sendRaw before the command is stored in its slot.
	 */
	public AtomicInteger				dispatched;
	/**
	 * Number of posted UI tasks that have not finished yet. readResponses raises it before
	 * posting, and FailureTask lowers it after onFailure.
	 */
	public AtomicInteger				pendingUiCalls;
	public volatile boolean				reading;
	/**
	 * When set, sendCommand interrupts the reader thread after queuing a command, and shutdown
	 * interrupts it before joining.
	 */
	public volatile boolean				interruptible;
	public volatile Thread				readerThread;

	public OutputStream					writer;
	public BufferedReader				reader;

	public HashSet<String>				supportedCommands	= null;
	public final MainActivity			activity;
	public Game							game;
	/**
	 * Ring of 32 commands indexed by sequence number & 31, created anew in initialize.
	 */
	public Command[]					commandQueue;

	/** Key for the token encoder. */
	public final int[]					keyWords			= new int[] { 0, 0, 0, 0 };
	public TokenEncoder					encoder				= null;

	/**
	 * Wait in ms given to commands made without a timeout. -1 means no limit, and it also seeds
	 * the hang check in forwardEngineOutput.
	 */
	public int							maxWaitMs;

	/**
	 * Set by ReplayCommand.onFailure. setupGame clears it before the replay and tests it
	 * afterwards.
	 */
	public boolean						joinFailed;
	/**
	 * Set when the engine's board may differ from the game. The next playMove or sendGenmove then
	 * calls setupGame, which clears it.
	 */
	public boolean						stale				= false;
	/**
	 * Wait for the handshake queries and for gm-winrate.
	 */
	public int							startupTimeoutMs;
	/**
	 * Wait for the quit command.
	 */
	public int							pollIntervalMs;

	/** True when the engine process is running and the command loop is active. */
	public volatile boolean				running				= false;
	/** Set when the connection to the engine is lost. */
	public boolean						connectionLost		= false;
	public String						engineName;
	public String						engineVersion;

	/**
	 * The level sent during handshake. It is -1 when no descriptor was given or the descriptor's
	 * level lies outside its range.
	 */
	public int							level				= -1;
	/** Serializes access to the stop command so we don't double call stop. */
	public final Lock					stopLock			= new ReentrantLock();
	/** Serializes access to the command queue in @ref sendCommand. */
	public final Lock					queueLock			= new ReentrantLock();

	/** When set, a generated move is applied no earlier than 250 ms after the genmove request. */
	public boolean						capSpeed			= false;
	/** The current position that was sent to the engine with a genmove command. */
	public volatile GameNode			currentNode			= null;
	/** The current board at which the genmove was requested. */
	public volatile SgfDocument.GameNode	currentSgfNode		= null;

	/**
	 * A place holder for any command in the command queue.
	 *
	 * Every command is added to the queue at the slot given by its dispatch
	 * number. This allows us to associate a given GTP command response with
	 * the command that was sent.
	 */
	public class Command
	{
		/** The command that is to be sent to the engine. */
		public final String		command;
		/** The sequence number linking the command questions with answers; -1 when not used. */
		public final int		sequenceId;
		/** Set to -1 means no timeout checking, 0 does not wait for response, otherwise milliseconds of maximal wait. */
		public int				timeoutMs;
		/** The full response of the engine. */
		public String			response;
		/** Set when the engine answered with '='. */
		public boolean			success;
		/** Set when the engine answered with '?'. */
		public boolean			rejected;
		/** The elapsed time in milliseconds when this command was created. */
		public final long		sentAt;

		/**
		 * Used by most commands, which then wait up to maxWaitMs in sendCommand.
		 */
		public Command(final String com)
		{
			sequenceId = -1;
			command = com;
			// The default wait is read from maxWaitMs at creation, so a command keeps the value
			// current at that time.
			timeoutMs = maxWaitMs;
			response = null;
			success = false;
			rejected = false;
			sentAt = SystemClock.elapsedRealtime();
		}

		/**
		 * Used where the caller picks the wait, such as 0 for genmove or startupTimeoutMs for
		 * handshake queries.
		 */
		public Command(final String com, final int timeoutMs)
		{
			sequenceId = -1;
			command = com;
			this.timeoutMs = timeoutMs;
			response = null;
			success = false;
			rejected = false;
			sentAt = SystemClock.elapsedRealtime();
		}

		/**
		 * The base failure handling only logs; subclasses add state changes such as stale or
		 * joinFailed.
		 */
		public void onFailure()
		{
			logMessage(formatFailure(this));
		}

		/**
		 * The base success handling does nothing. Synchronous callers such as sendQuery read
		 * success and response directly instead.
		 */
		public void onResponse()
		{}

		public String getResponseText()
		{
			// Skips the status sign and any whitespace or control characters, so "= C3" gives
			// "C3". response must be non-null here.
			int i = 0;
			while (i < response.length() && (response.charAt(i) == '=' || response.charAt(i) == '?' || response.charAt(i) <= 32))
			{
				++i;
			}

			// A numeric id after the sign is stripped only when it matches sequenceId. On a
			// mismatch the message is shown and the digits stay in the returned text.
			if (sequenceId != -1)
			{
				int j = i;
				while (j < response.length() && response.charAt(j) >= '0' && response.charAt(j) <= '9')
				{
					++j;
				}

				if (j > i)
				{
					final int r = Integer.decode(response.substring(i, j)).intValue();
					if (sequenceId == r)
					{
						// skip the whitespace behind the response identifier if present
						i = j;
						while (i < response.length() && response.charAt(i) <= 32)
						{
							++i;
						}
					}
					else
					{
						showMessage(R.string.NonMatchingResponseId, " (sent:" + sequenceId + " received:" + r + ")\n");
					}
				}
			}

			return response.substring(i);
		}
	}

	/**
	 * As a reaction to the move genmove command. This causes the computer move
	 * played to be added to the current node.
	 */
	public class GenMoveCommand extends Command
	{
		/**
		 * sendGenmove passes 0, so sendCommand returns at once and the move is played only in
		 * onResponse.
		 */
		public GenMoveCommand(final String com, final int timeoutMs)
		{
			super(com, timeoutMs);
		}

		@Override
		public void onResponse()
		{
			// These are identity checks. If the user moved to another node or board after the
			// genmove was sent, the reply belongs to an old position, and the engine is marked
			// stale for a full resync.
			if (currentNode != game.current || currentSgfNode != game.current.node)
			{
				showError(R.string.UnexpectedStateChange);
				if (activity != null)
					activity.sendEvent("bug", "gtp", "unexpected_state_change", null);
				stale = true;
			}
			else
			{
				if (capSpeed)
				{
					// Pads the reply to at least 250 ms after the command was created. A reply
					// after 100 ms waits another 150 ms; one after 300 ms is applied at once.
					final long delta = (250L - (SystemClock.elapsedRealtime() - sentAt));
					if (delta > 0)
						try
						{
							Thread.sleep(delta);
						}
						catch (final InterruptedException e)
						{
							/* missing out on delay */
						}
				}

				// getResponseText drops the '=' and whitespace, so the Move is built from the
				// vertex alone, such as "Q16", for the colour to move at the current node.
				final Move m = new Move(getResponseText(), game.current.toPlay);
				// When the game refuses the engine's move, the game stays unchanged and a message
				// with the move is shown instead.
				if (game.playMove(m, null))
				{
					if (activity != null)
					{
						activity.boardView.soundPlayer.playSound();
						// A pass that ends the game goes to scoring instead of a plain refresh.
						if (game.current.move.isPass() && game.isOver())
							activity.scorePosition();
						else
							activity.refreshUi();
					}
					// 3: the engine plays both colours
					if (activity != null && activity.settings.computerPlayer == 3 && activity.settings.autoReply && game.isAtEnd() && !game.isOver())
						sendGenmove();
				}
				else
				{
					showMessage(R.string.Rejected, ":" + m + "\n");
					if (activity != null)
						activity.sendEvent("bug", "gtp", engineName + engineVersion + "_genmove_rejected", null);
				}
			}
		}
	}

	/** Marks the engine as out of sync when the undo fails. */
	public class UndoCommand extends Command
	{
		/**
		 * Uses the default wait, so sendUndo blocks up to maxWaitMs for the reply.
		 */
		public UndoCommand(final String com)
		{
			super(com);
		}

		@Override
		public void onFailure()
		{
			// Marking stale makes the next playMove or sendGenmove rebuild the engine's board with
			// setupGame instead of relying on the failed undo.
			stale = true;
			logMessage(formatFailure(this));
		}
	}

	/** Response handling for play commands. Reports a rejected valid move to the user. */
	public class PlayCommand extends Command
	{
		/**
		 * Kept so onFailure can tell a rejected valid move, which is reported, from an invalid
		 * one, which is only logged.
		 */
		final Move	move;

		public PlayCommand(final String com, final Move move)
		{
			super(com);
			this.move = move;
		}

		@Override
		public void onFailure()
		{
			logMessage(formatFailure(this));
			// getResponseText needs a non-null response, which holds when onFailure runs from the
			// FailureTask posted for a '?' reply.
			if (move.isValid())
			{
				if (activity != null)
					showMessage(R.string.OpponentDidNotAcceptMove, " '" + move + "'\n");
				if (activity != null)
					showMessage(R.string.Response, ": " + getResponseText() + "\n");
				if (activity != null)
					activity.sendEvent("bug", "gtp", engineName + engineVersion + "_play_rejected", null);
			}
		}
	}

	/** Marks the join as failed when a play command of the join handshake fails. */
	public class ReplayCommand extends Command
	{
		/**
		 * Runs for each replayed stone or move in setupGame. Its onFailure is reached through the
		 * FailureTask posted for a '?' reply.
		 */
		public ReplayCommand(final String com)
		{
			super(com);
		}

		@Override
		public void onFailure()
		{
			joinFailed = true;
		}
	}

	// -----------------------------------------------------------------------------------------------

	/** Reads all the responses from the attached streams. */
	public static void readResponses(final GtpConnection parent) throws IOException
	{
		// Loops only while replies are outstanding. It returns once every dispatched command is
		// answered or the next slot is still empty.
		while (parent.received.get() < parent.dispatched.get())
		{
			Command cmd;
			// This is the same 32-slot ring as in sendCommand. Responses arrive in send order, so
			// the oldest unanswered sequence number picks the slot.
			final int cmdIndex = parent.received.get() & 0x1f;

			parent.queueLock.lock();
			cmd = parent.commandQueue[cmdIndex];
			parent.queueLock.unlock();

			// dispatched is raised in sendRaw before sendCommand stores the command, so the slot
			// can still be empty. Stop here rather than read a response with nowhere to put it.
			if (cmd == null)
				break;

			// forward the engine's error output before the response is read
			if (parent.activity != null && parent.activity.settings.gtpEr)
			{
				try
				{
					parent.forwardEngineOutput();
				}
				catch (final InterruptedException e)
				{
					/* early logging abort */
				}
			}

			do
			{
				// readLine blocks until the engine writes a line. A null means the stream has
				// ended, and if it comes first the response stays null.
				final String line = parent.reader.readLine();
				if (line == null)
					break;

				if (parent.activity != null)
					parent.activity.logBlackText(line + "\n");
				// The first line is always kept, even when empty. Later lines are joined with
				// newlines until an empty line or the end of the stream.
				if (cmd.response == null)
					cmd.response = line;
				else if (line.length() > 0)
					cmd.response += "\n" + line;
				else
					break; // an empty line ends the response
			}
			while (true);

			// A null response still counts as answered below, so the waiter sees neither success
			// nor rejected.
			if (cmd.response != null)
			{
				if (cmd.response.startsWith("="))
				{
					cmd.success = true;
					// With no activity, no task is posted, so onResponse and onFailure never run
					// and callers rely on the success and rejected flags alone.
					if (parent.activity != null)
					{
						parent.pendingUiCalls.getAndIncrement();
						// Counted before posting, so hasPendingWork stays true while the task is
						// queued on the UI thread.
						parent.activity.runOnUiThread(new ResponseTask(parent, cmd));
					}
				}
				else if (cmd.response.startsWith("?"))
				{
					cmd.rejected = true;
					if (parent.activity != null)
					{
						parent.pendingUiCalls.getAndIncrement();
						parent.activity.runOnUiThread(new FailureTask(parent, cmd));
					}
				}
				else
				{
					// A reply starting with neither '=' nor '?' is only logged, so the command
					// gets neither flag and sendQuery returns null for it.
					parent.logMessage("gtp received unknown response\n"
									+ " command:" + cmd.command + " response:" + cmd.response + "\n");
				}
			}
			else
			{
				parent.logMessage("Engine failed to provide a response\n");
			}

			// Raising received releases any sendCommand waiting on this sequence number, so it
			// must come after the response and flags are set.
			parent.received.getAndIncrement();
		}
	}

	/**
	 * The link is marked lost and quit runs before the waiters are released. quit may still send
	 * the quit command and wait up to pollIntervalMs.
	 */
	public static void abort(final GtpConnection parent)
	{
		parent.connectionLost = true;
		parent.quit();

		// Counts every outstanding command as answered, so waits in sendCommand end and
		// hasPendingWork turns false.
		while (parent.received.get() < parent.dispatched.get())
			parent.received.incrementAndGet();
	}

	// -----------------------------------------------------------------------------------------------

	/**
	 * Request a move from the computer.
	 *
	 * This calls what would normally be "genmove b" or "genmove w". The result is
	 * handled by @c GenMoveCommand.
	 */
	public void sendGenmove()
	{
		// When the current node's clock is running, time_left is sent first, so the engine knows
		// its time before it is asked to move.
		if (game.current.isTicking())
			sendTimeLeft(game.current);

		// These record the position the request belongs to, and GenMoveCommand.onResponse compares
		// against them by identity.
		currentNode = game.current;
		currentSgfNode = currentNode.node;
		// The count before any setup lets the check below tell whether setupGame sent commands of
		// its own.
		final int sent = dispatched.get();

		// the engine must be set up again for this node; the mark goes first, since setupGame
		// ends in checkEngineTurn, which may call this method again
		if ((game.current.flags & 0x40) != 0)
		{
			game.current.flags &= ~0x40;
			setupGame(game);
			// With checkColorMismatch set, 0x020 records a setup at the root and 0x010 one further
			// down the game.
			if (activity != null && activity.checkColorMismatch)
				activity.anomalyFlags |= (game.current.parent == null ? 0x020 : 0x010);
		}

		// resynchronize the engine if it is out of sync
		if (stale)
			setupGame(game);

		// a setup whose checkEngineTurn already asked for this move sends no second genmove
		if (dispatched.get() != sent && commandQueue[(dispatched.get() - 1) & commandQueue.length - 1] instanceof GenMoveCommand)
			return;

		// A timeout of 0 makes sendCommand return without waiting; the move is applied later in
		// GenMoveCommand.onResponse.
		sendCommand(new GenMoveCommand("genmove " + (game.current.toPlay == blackOrdinal ? "b" : "w") + "\n", 0));
	}

	/** Shutdown procedure of the OutputStream and reader thread. */
	public final void shutdown()
	{
		// Does nothing unless running. running is cleared at once, so forwardEngineOutput stops at
		// its next check and isEngineAlive reports false from now on.
		if (!running)
			return;

		running = false;

		// The streams are closed before joining, so a reader blocked on them can return. The
		// running check makes a second call do nothing.
		try
		{
			writer.close();
		}
		catch (final IOException e1)
		{
			// Ignore
		}

		try
		{
			reader.close();
		}
		catch (final IOException e1)
		{
			// Ignore
		}

		reading = false;

		// The field is read into a local and cleared before the join.
		final Thread thread = readerThread;
		readerThread = null;

		if (thread != null)
		{
			// Without an interrupt, the reader thread can only end once the closed streams end its
			// blocking read.
			if (interruptible)
				thread.interrupt();

			try
			{
				thread.join();
			}
			catch (final InterruptedException e)
			{
				// Ignore
			}
		}
	}

	public boolean hasPendingWork()
	{
		// True while a UI task is posted or any command is unanswered.
		return pendingUiCalls.get() > 0 || (dispatched.get() - received.get()) > 0;
	}

	/** Returns true if the underlying engine process is still alive. */
	public boolean isEngineAlive()
	{
		// A connection that is not running counts as dead, even when its process still exists.
		if (!running || process == null)
			return false;
		// quit sets process.process to null after destroying it, so a connection that has quit
		// reports dead here.
		final Process proc = process.process;
		if (proc == null)
			return false;
		try
		{
			// exitValue throws IllegalThreadStateException while the process runs, so this tests
			// liveness without blocking.
			proc.exitValue();
			return false; // process has terminated cannot be alive
		}
		catch (final IllegalThreadStateException e)
		{
			return true; // process is still running
		}
	}

	/**
	 * Directs the stderr stream of the engine to the user while waiting for a
	 * response. Asks the user to reconnect when the engine died or seems to hang.
	 */
	@SuppressLint("NewApi")
	public final void forwardEngineOutput() throws IOException, InterruptedException
	{
		// The poll interval starts at 16 ms and grows by an eighth on each idle pass (16, 18, 20,
		// 22, 24, 27, ...) up to 100 ms. After output it halves, but never below 10 ms.
		int interval = 2 * 8;
		// Counts the estimated ms since the last stderr output once polling has reached 100 ms,
		// and resets to 0 whenever output arrives.
		int runtime = 0;
		// Starts at maxWaitMs and triples after each hang prompt. A value of 0 or below turns the
		// hang check off.
		int wait = maxWaitMs;

		StringBuilder sb = new StringBuilder();

		for (;;)
		{
			if (process.errorStream.available() > 0)
			{
				do
				{
					// Each byte is cast straight to a char, so stderr is shown byte for byte
					// rather than decoded as UTF-8.
					final int c = process.errorStream.read();
					if (c == -1)
						break;
					sb.append((char) c);
				}
				while (process.errorStream.available() > 0);

				final String output = sb.toString();

				if (activity != null)
					activity.logText(output);

				sb.setLength(0);
				interval = Math.max(10, interval / 2);
				runtime = 0;
			}
			else
			{
				interval += interval / 8;
				if (interval > 100)
				{
					interval = 100;

					// check if the engine process is still alive
					if (received.get() < dispatched.get() && activity != null)
					{
						// Liveness and hang checks run only while replies are outstanding and an
						// activity can ask the user.
						if (!isEngineAlive())
						{
							connectionLost = true;
							if (running)
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										activity.askReconnectEngine("Lost connection, reconnect engine?");
									}
								});
							// Leaves the loop without waiting for a reply line. readResponses then
							// goes on to read from the stream.
							break;
						}

						// check if the engine may be hanging (is very slow)
						if (wait > 0 && game != null)
						{
							// runtime only grows once polling has reached 100 ms, so each idle
							// pass adds about 100 ms.
							runtime += 100;
							// the allowed wait lies between wait and 10 * wait
							int maximum = (int) (50.0f * game.current.timeLeft(game.current.toPlay));
							// With wait at 15000, a timeLeft of 30 gives 1500, which is raised to
							// 15000. A timeLeft of 600 gives 30000, which lies within the range
							// and stays.
							if (maximum < wait)
								maximum = wait;
							else if (maximum > 10 * wait)
								maximum = 10 * wait;

							if (runtime > maximum)
							{
								// Tripling the limit spaces out further prompts. runtime is kept,
								// so the next prompt comes once it passes the new limit.
								wait *= 3;
								activity.runOnUiThread(new Runnable()
								{
									@Override
									public void run()
									{
										activity.askReconnectEngine("Engine may be hanging, would you like to reconnect?");
									}
								});
							}
						}
					}
				}
			}

			// Returns as soon as a response line is ready to read, or once the connection has been
			// shut down.
			if (!running || reader.ready())
				return;
			Thread.sleep(interval);
		}
	}

	/**
	 * Request an undo.
	 *
	 * Ensure we never send an undo which the engine may subsequently reject.
	 */
	public void sendUndo()
	{
		// A stale engine will be set up again from scratch anyway, so no undo is sent.
		if (stale)
			return;

		// Only the current node's child is looked at when deciding whether to send the undo.
		final GameNode child = game.current.child;

		// the engine does not support the raw undo, so the engine is set up again later
		if (!supportedCommands.contains("undo"))
		{
			// Without undo, the engine is marked stale, so the next move or genmove sets it up
			// from scratch.
			stale = true;
			showMessage(R.string.MissingGtpCommand, ": undo\n");
			return;
		}

		// An undo is sent only for an unmarked child with a valid move. A marked child or an
		// invalid move sends nothing.
		if (child != null && !child.isMarked())
		{
			if (child.move.isValid())
				sendCommand(new UndoCommand("undo"));
			return;
		}

		// A missing child or a marked one reaches this event.
		if (activity != null)
			activity.sendEvent("bug", "gtp", "undo_without_child", null);
	}

	/**
	 * Requests the win rate.
	 * Must have the specific support of the gm-winrate command.
	 */
	public void queryWinrate()
	{
		if (activity == null || !supportedCommands.contains("gm-winrate"))
			return;

		// onFailure is emptied, so a failed query reports nothing. The wait is startupTimeoutMs.
		final Command cmd = new Command("gm-winrate", startupTimeoutMs)
		{
			@Override
			public void onFailure()
			{}
		};

		// Blocks up to startupTimeoutMs. A timeout or a '?' leaves success false and nothing is
		// stored.
		sendCommand(cmd);
		if (cmd.success)
		{
			try
			{
				final float win = Float.valueOf(cmd.getResponseText());
				// Only values from 0 to 1 are stored.
				if (win >= 0.0 && win <= 1.0)
				{
					activity.animationSpeed = win;
				}
			}
			catch (final NumberFormatException e)
			{
				showError(R.string.FailedToParseFloat);
			}
		}
	}

	/**
	 * @Brief Sends a quit command to the engine.
	 *
	 * Afterwards the engine process is destroyed and the streams are shut down.
	 */
	public void quit()
	{
		// tryLock lets a concurrent quit return at once instead of waiting and stopping a second
		// time.
		if (stopLock.tryLock())
		{
			try
			{
				if (running)
				{
					// quit is sent only while running and when cancelEngineRequest returns false;
					// it waits at most pollIntervalMs.
					if (activity != null && !activity.releasePressedView())
						sendCommand(new Command("quit", pollIntervalMs));
				}

				if (process != null)
				{
					final Process proc = process.process;
					if (proc != null)
					{
						// destroy runs after the quit command has been answered or timed out, so
						// an engine that ignores quit still ends.
						proc.destroy();
						process.process = null;
					}
				}

				// Even when running was already false, the process is destroyed above; shutdown
				// itself then returns at once.
				shutdown();
			}
			finally
			{
				stopLock.unlock();
			}
		}
	}

	// -----------------------------------------------------------------------------------------------

	public final void initialize(final int encoding)
	{
		connectionLost = false;
		// The counters and the queue are all replaced, so sequence numbers restart at 0 and no
		// earlier command can be matched to a new reply.
		dispatched = new AtomicInteger(0);
		received = new AtomicInteger(0);
		pendingUiCalls = new AtomicInteger(0);
		supportedCommands = new HashSet<String>();
		// Only encoding 1 turns on the token encoder; any other value sends commands as plain
		// bytes.
		encoder = (encoding == 1) ? new TokenEncoder(keyWords) : null;

		readerThread = null;
		interruptible = false;
		reading = false;

		// set up the command queue
		commandQueue = new Command[32];
		commandQueue[0] = null;

		// ensure blocking reads and writes never hang this thread really long (or forever)
		switch (activity.settings.timeoutOption)
		{
		case 2:
			// With option 2 every wait is -1, so sendCommand waits without limit and the hang
			// check in forwardEngineOutput is off.
			startupTimeoutMs = pollIntervalMs = maxWaitMs = -1;
			break;

		case 1:
			// Option 1 allows ten times the default waits, with the same poll interval.
			maxWaitMs = 150000;
			startupTimeoutMs = 50000;
			pollIntervalMs = 1000;
			break;

		default:
			maxWaitMs = 15000;
			startupTimeoutMs = 5000;
			pollIntervalMs = 1000;
			break;
		}

		// The 250 ms move padding applies only with capSpeed set and time system flags of at least
		// 8.
		capSpeed = activity.settings.capSpeed && activity.settings.timeSystem.flags >= 8;

		// start the thread that reads the responses of the engine
		readerThread = new CommandReaderThread(this);
		readerThread.start();
	}

	/**
	 * Performs the handshake with the Engine to verify it is able to talk GTP.
	 * @param responseReader
	 * @param commandWriter
	 * @return true if the engine speaks GTP 2, supports the required commands and the game could be set up.
	 */
	public final boolean handshake(final BufferedReader responseReader, final OutputStream commandWriter, final EngineEntry descriptor)
	{
		writer = commandWriter;
		reader = responseReader;
		// running is set before the first query because sendCommand writes nothing unless
		// isEngineAlive, which needs running.
		running = true;

		// A timeout or a '?' reply gives null here and ends the handshake.
		final String vstring = sendQuery("protocol_version", startupTimeoutMs);
		if (vstring == null)
		{
			showError(R.string.FailedToProvideProtocolVersion);
			return false;
		}

		try
		{
			// Versions below 2.0 fail; versions above 2.0 only warn.
			final float ver = Float.valueOf(vstring).floatValue();
			if (ver < 2.0)
			{
				showError(R.string.UnsupportedProtocolVersion);
				return false;
			}
			else if (ver > 2.0)
				showError(R.string.WarningUnknownProtocolVersion);
		}
		catch (final NumberFormatException e)
		{
			showError(R.string.FailedToDecodeProtocolVersion);
			return false;
		}

		// list all the supported commands
		final String commands = sendQuery("list_commands", startupTimeoutMs) + '\n';

		// separate into tokens
		for (int prev = -1, i = 0; i < commands.length(); ++i)
		{
			// Any character up to 32 separates names, and runs of separators add no empty entries.
			if (commands.charAt(i) <= 32)
			{
				if (i > prev + 1)
					supportedCommands.add(commands.substring(prev + 1, i));
				prev = i;
			}
		}

		// Every engine must list these eleven commands. The first missing one is reported and the
		// handshake fails.
		final String[] required = { "protocol_version", "name", "version", "known_command",
									"list_commands", "quit", "boardsize", "clear_board",
									"komi", "play", "genmove" };
		for (String com : required)
			if (!supportedCommands.contains(com))
			{
				showMessage(R.string.MissingGtpCommand, ": " + com + "\n");
				return false;
			}

		// Either may be null when the query fails. Both are later joined into event names as they
		// are.
		engineName = sendQuery("name", startupTimeoutMs);
		engineVersion = sendQuery("version", startupTimeoutMs);
		// cut long version strings at the first ": "
		if (engineVersion != null && engineVersion.length() > 10)
		{
			// Only strings longer than 10 characters are cut, and the search starts at index 5.
			// For example, "2.0.4 rev: 77" becomes "2.0.4 rev".
			final int sep = engineVersion.indexOf(": ", 5);
			if (sep > 0)
				engineVersion = engineVersion.substring(0, sep);
		}

		if (descriptor != null)
		{
			// send the configured start-up commands line by line
			if (descriptor.gtpInit != null && descriptor.gtpInit.length() > 0)
			{
				// Splits on \r and \n, so "a\r\nb" sends "a" and "b". The scan starts at index 1,
				// so a break at index 0 stays at the front of the first piece.
				int prev = 0;
				for (int i = 1; i < descriptor.gtpInit.length(); ++i)
				{
					final char c = descriptor.gtpInit.charAt(i);
					// Empty pieces, such as the one between \r and \n, are skipped by the length
					// check.
					if (c < 32 && (c == '\n' || c == '\r'))
					{
						if (i > prev)
							sendCommand(new Command(descriptor.gtpInit.substring(prev, i)));
						prev = i + 1;
					}
				}

				// Text after the last line break is sent as the final command.
				if (prev < descriptor.gtpInit.length())
					sendCommand(new Command(descriptor.gtpInit.substring(prev)));
			}

			// use the configured level if it lies within the allowed range
			if (descriptor.maxLevel > descriptor.minLevel && descriptor.level >= descriptor.minLevel && descriptor.level <= descriptor.maxLevel)
			{
				// gm-level is preferred over level. With neither command, level is still recorded
				// but nothing is sent.
				level = descriptor.level;
				if (supportedCommands.contains("gm-level"))
					sendCommand(new Command("gm-level " + level));
				else if (supportedCommands.contains("level"))
					sendCommand(new Command("level " + level));
			}
			else
				level = -1;
		}

		// A connection without a game is done once the engine has passed the checks above.
		if (game == null)
			return true;
		if (setupGame(game))
		{
			// Clearing flag 0x40 on success stops sendGenmove and playMove from setting the engine
			// up again for this node.
			game.current.flags &= ~0x40;
			return true;
		}

		return false;
	}

	// -----------------------------------------------------------------------------------------------

	/**
	 * Sends a string to the engine.
	 *
	 * @param cmd The GTP command to be dispatched on the connection queue.
	 * @return The sequence identifier of the command added to the queue
	 */
	public final int sendRaw(String cmd)
	{
		// The counter is taken before writing, so every command gets its own number even when the
		// write throws.
		final int seq = dispatched.getAndIncrement();

		if (activity != null)
			activity.logBlueText(cmd + "\n");

		try
		{
			// Only the command is encoded; the newline is written as plain bytes.
			writer.write(encoder == null ? cmd.getBytes() : encoder.encode(cmd));
			writer.write("\n".getBytes());
			// The line is flushed at once, so the engine sees the command without waiting for more
			// output.
			writer.flush();
		}
		catch (final IOException e)
		{
			logMessage("gtp caught IOException:" + e.getMessage());
			// A failed write still returns seq and counts as dispatched, so the caller still waits
			// for a reply until its timeout or the engine's death.
			connectionLost = true;
		}

		return seq;
	}

	/** Lets the engine move when it is its turn, or tells the engine that the game is over. */
	public final void checkEngineTurn()
	{
		final Move n = game.current.move;
		// Waits until every queued command is answered, so the engine is never asked to move on
		// top of unfinished commands.
		if (n == null || dispatched.get() - received.get() != 0) // everything in the commandQueue processed?
			return;

		// Only a stone or a pass gives the engine a turn. A resignation or column -4 instead sends
		// kgs-game_over when the engine supports it.
		if (n.isPlaced() || n.isPass())
		{
			if (!game.isOver() && activity != null && activity.settings.autoReply)
			{
				// Colours are 0 and 1, so the engine plays the colour opposite the last move.
				final int engineColor = n.color ^ 1;
				// 3: the engine plays both colours
				if (engineColor == activity.settings.computerPlayer || activity.settings.computerPlayer == 3)
					sendGenmove(); // asynchronous call
			}
		}
		else if ((n.isResign() || n.column == -4) && supportedCommands.contains("kgs-game_over"))
		{
			sendCommand(new Command("kgs-game_over"));
		}
	}

	/**
	 * Synchronously sends a command to the engine and waits for its response.
	 *
	 * @return String response by Engine that was directly received
	 */
	public final String sendQuery(final String query, final int wait)
	{
		final Command command = new Command(query, wait);
		sendCommand(command);
		// A rejected, unanswered or timed-out query gives null. success is read right after the
		// wait, so a reply that arrives later is ignored here.
		return command.success ? command.getResponseText() : null;
	}

	public final void sendCommand(final Command command)
	{
		// Nothing is written once the process has exited; the command then has neither success nor
		// rejected set.
		if (!isEngineAlive())
		{
			showError(R.string.EngineDisconnected);
			connectionLost = true;
			return;
		}

		final int sequenceId;

		// Holding the lock across the write and the store keeps the slot order identical to the
		// order in which the engine receives commands.
		queueLock.lock();
		try
		{
			// sendRaw raises dispatched, so the sequence number is fixed before the command is
			// stored.
			sequenceId = sendRaw(command.command);
			// With received at 10, sequence 41 takes the last free slot (41 & 31 = 9, and command
			// 9 is already answered), so it waits without limit.
			if (received.get() + 32 - 1 <= sequenceId) // queue full: wait without limit, so no later command takes an unanswered slot
				command.timeoutMs = -1;

			// The mask keeps the low bits of the sequence number, so with 32 slots sequence 33
			// lands in slot 1. The queue length must stay a power of two and match the 0x1f mask
			// in readResponses.
			final int idx = sequenceId & commandQueue.length - 1;
			commandQueue[idx] = command;
		}
		finally
		{
			queueLock.unlock();
		}

		// Wakes the reader thread, when it may be interrupted, so it notices the new command.
		if (interruptible)
			readerThread.interrupt();

		// With timeout 0 the caller gets control back at once. The result then arrives only
		// through onResponse or onFailure.
		if (command.timeoutMs == 0)
			return;

		// wait until the response arrived, the timeout passed or the engine died
		int runtime = 0;
		// runtime counts only sleep time, so the real wait can be longer than timeoutMs. A
		// negative timeout waits until the response arrives or the engine dies.
		while (received.get() <= sequenceId && isEngineAlive())
		{
			if (command.timeoutMs >= 0 && runtime >= command.timeoutMs)
				break;

			try
			{
				// Polls every 20 ms instead of blocking, so the death of the engine is noticed
				// between polls.
				Thread.sleep(20);
				runtime += 20;
			}
			catch (final InterruptedException e)
			{
				// An interrupt ends the wait early and leaves the command's flags as they are.
				break;
			}
		}
	}

	// -----------------------------------------------------------------------------------------------

	/** Enqueues the command to send the active time to the engine (if support exists). */
	public final void sendTimeLeft(final GameNode node)
	{
		if (supportedCommands.contains("time_left"))
		{
			// The int cast truncates, so black with 95.7 left in main time sends "time_left b 95
			// 0". In overtime the last value is node.periods for the side to move.
			final byte toNow = node.toPlay;

			if (node.hasPendingTime())
				sendCommand(new Command("time_left " + (toNow == blackOrdinal ? "b " : "w ") + ((int) (node.timeLeft[toNow])) + " 0"));
			else if (node.isInOvertime())
				sendCommand(new Command("time_left " + (toNow == blackOrdinal ? "b " : "w ") + ((int) (node.timeLeft[toNow])) + " " + node.periods[toNow]));
		}
		else if (node.hasPendingTime() || node.isInOvertime())
		{
			// Without the command, a message appears only when there is time to report.
			showMessage(R.string.MissingGtpCommand, ": time_left\n");
		}
	}

	/**
	 * Complete setup and initialization at the start of a new game or a computer match.
	 *
	 * The setup call should be invoked once at the creation of the new game
	 * and whenever a complete restart of the internal engine state is required.
	 *
	 * @param g The game to use for the setup of the game engine.
	 * @return true if successful
	 */
	public final boolean setupGame(final Game g)
	{
		// stale is cleared first, so the commands below are sent as a fresh setup.
		stale = false;
		// The game reference is replaced before anything is sent, so the commands below and
		// checkEngineTurn work on g.
		game = g;

		// board size
		final Command boardsize = new Command(g.width == g.height ? "boardsize " + g.width : "boardsize " + g.width + 'x' + g.height);
		// A 19 by 13 board sends "boardsize 19x13", and a square one just "boardsize 19".
		sendCommand(boardsize);
		// A failed boardsize ends setup with stale already cleared. Only an explicit '?' shows an
		// error, and a timeout is silent.
		if (!boardsize.success)
		{
			if (boardsize.rejected)
				showError(R.string.EngineRejectedBoardsize);
			return false;
		}

		// The replies to clear_board and komi are not checked.
		sendCommand(new Command("clear_board"));

		// komi and rules
		sendCommand(new Command("komi " + g.komi));
		if (supportedCommands.contains("kgs-rules"))
		{
			if (g.rules == Ruleset.CHINESE)
			{
				// sendText does not wait, so the result of kgs-rules is never checked.
				sendText("kgs-rules chinese");
			}
			else if (g.rules == Ruleset.JAPANESE)
			{
				sendText("kgs-rules japanese");
			}
		}

		// collect the stones and moves to play
		final ArrayList<Move> list = new ArrayList<Move>();

		int fixed = 0;
		g.handicapStones = null;
		// Setup starts from the node findMarkedAncestor returns: its stored boards give the stones
		// to place, then moves are replayed from there down to current.
		GameNode node = g.current.findMarkedAncestor();
		// Handicap stones are split off only when setup starts from the root with at least two
		// handicap stones.
		if (node.parent == null && g.handicap >= 2)
			fixed = g.handicap;

		if (node.isMarked() || fixed > 0)
		{
			// Colour index 1 is scanned before index 0. The first `fixed` stones of
			// Game.BLACK_INDEX met in column order go to the handicap list; all other stones are
			// replayed as plays.
			for (int i = 1; i >= 0; --i)
			{
				for (int j = 0; j < g.width; ++j)
				{
					// Each colour board holds one long per column, and a zero word lets the column
					// be skipped whole.
					long fld = node.boards[i].bits[j];
					if (fld == 0)
						continue; // column j does not contain any stones of color i

					for (int k = 0; k < g.height; ++k)
					{
						// Bit k of a column word is row k. For example, a word of 5 (binary 101)
						// holds stones on rows 0 and 2.
						if ((fld & 1L) == 1L)
						{
							if (i == Game.BLACK_INDEX && fixed > 0)
							{
								// generate list of handicap stones
								g.handicapStones = (g.handicapStones == null) ? Move.format(j, k, -1) : (g.handicapStones + ' ' + Move.format(j, k, -1));
								--fixed;
							}
							else
							{
								list.add(new Move(j, k, i));
							}
						}
						fld >>= 1;
					}
				}
			}
		}

		// Walks child links from the start node towards current, so the moves follow the board
		// stones in play order.
		while (node != g.current)
		{
			node = node.child;
			// If current does not lie on the child chain, the walk ends at the chain's last node.
			if (node == null)
				break;

			final Move m = node.move;
			// Columns below -1 are skipped; column -1 and board moves are replayed.
			if (m == null || m.column < -1)
				continue;

			list.add(m);
		}

		// send the list of handicap stones, if required
		if (g.handicapStones != null)
		{
			// set_free_handicap sends all handicap vertices in one command. Otherwise each is
			// played as a black stone after a message.
			if (supportedCommands.contains("set_free_handicap"))
			{
				sendCommand(new Command("set_free_handicap " + g.handicapStones));
			}
			else
			{
				showMessage(R.string.MissingGtpCommand, ": set_free_handicap\n");

				// send handicap stones one at a time
				final String[] stones = g.handicapStones.split(" ");
				for (String s : stones)
					sendCommand(new Command("play b " + s));
			}
		}

		// replay the stones and moves; any rejected play command fails the join
		joinFailed = false;
		// Each play waits up to maxWaitMs before the next one is sent.
		for (Move m : list)
			sendCommand(new ReplayCommand("play " + m));

		if (joinFailed)
		{
			showError(R.string.FailedToJoinGame);
			return false;
		}

		// time settings
		int filter = activity.settings.computerPlayer & 1;

		// computerPlayer & 1 picks index 0 or 1 of the time-control arrays; for example,
		// computerPlayer 3 gives 1.
		String command = null;
		// The ordinal selects the time system. Ordinals 3 and 4 send settings only when index 2
		// holds a non-zero value, and any other ordinal sends nothing.
		switch (g.tc.ordinal())
		{
		case 0:
			// Ordinal 0 sends the main time only, with zero byo-yomi time and stones.
			command = "time_settings " + Math.round(g.tc.seconds[filter]) + " 0 0";
			break;

		case 1:
			// Ordinal 1 sends seconds as main time, periods as byo-yomi time and stones as the
			// stone count.
			command = "time_settings " + Math.round(g.tc.seconds[filter]) + ' ' + Math.round(g.tc.periods[filter]) + ' ' + Math.round(g.tc.stones[filter]);
			break;

		case 2:
			if (!supportedCommands.contains("kgs-time_settings"))
			{
				showMessage(R.string.MissingGtpCommand, ": kgs-time_settings\n");
				// Without the kgs-time_settings command, the stone count is sent as 1.
				command = "time_settings " + Math.round(g.tc.seconds[filter]) + ' ' + Math.round(g.tc.periods[filter]) + " 1";
			}
			else
			{
				command = "kgs-time_settings byoyomi " + Math.round(g.tc.seconds[filter]) + ' ' + Math.round(g.tc.periods[filter]) + ' ' + Math.round(g.tc.stones[filter]);
			}
			break;

		case 3:
		case 4:
			// these use the settings at index 2
			if (g.tc.seconds[2] > 0 || g.tc.periods[2] > 0 || g.tc.stones[2] > 0)
			{
				filter = 2;
				command = "time_settings " + Math.round(g.tc.seconds[filter]) + ' ' + Math.round(g.tc.periods[filter]) + ' ' + Math.round(g.tc.stones[filter]);
			}
			break;
		}
		if (command != null)
			sendCommand(new Command(command));

		// Setup ends by giving the engine its turn when one is due, which can send a genmove from
		// inside the setup that sendGenmove itself started.
		checkEngineTurn();
		return true;
	}

	/** Sends a command to play a move to the engine and handles responses. */
	public boolean playMove(final Move m)
	{
		// A parent marked 0x40 means the engine must be rebuilt at the position before this move.
		// undoStep and redo move the game there and back around setupGame.
		if (game.current.parent != null && (game.current.parent.flags & 0x40) != 0)
		{
			// set up the engine at the previous node, then return to the current node
			game.undoStep();
			final boolean bSetup = setupGame(game);
			if (activity != null && activity.checkColorMismatch)
				activity.anomalyFlags |= (game.current.parent == null ? 0x020 : 0x010);
			game.redo();
			// The redo happens even when setup fails, so the game is back at the current node
			// before false is returned.
			if (!bSetup)
				return false;
		}

		// A stale engine is not sent the move. setupGame replays the whole line including it, but
		// only at the end of a game still in play.
		if (stale)
		{
			// the engine is out of sync, set it up again
			if (game.isAtEnd() && !game.isOver() && !setupGame(game))
			{
				// setupGame cleared stale on entry, so it is set again and the next call tries the
				// setup once more.
				stale = true;
				return false;
			}
		}
		else
		{
			// PlayCommand uses the default wait, so the engine's verdict is normally known before
			// the checks below.
			final Command command = new PlayCommand("play " + m, m);
			sendCommand(command);
			if (command.rejected)
			{
				// A rejected move fails only when it is valid; a rejected invalid move is ignored.
				if (m.isValid())
					return false;
			}
			else if (!command.success)
			{
				// no answer to the play command, a full sync is needed for this engine
				stale = true;
			}
		}

		// Only after a successful sync at the tip of the game does the engine hear the clock and
		// get its turn.
		if (!stale && game.isAtEnd())
		{
			final GameNode top = game.current;
			// Identity check: time_left and the engine's turn follow only when the move just
			// played is the current tip.
			if (top.move == m)
			{
				// time_left is taken from the parent, the node before the move just played.
				sendTimeLeft(top.parent);
				checkEngineTurn();
			}
		}

		return true;
	}

	/** @return true if the engine accepted the level. */
	public boolean trySetLevel(final int level)
	{
		if (supportedCommands.contains("gm-level"))
		{
			final Command command = new Command("gm-level " + level);
			sendCommand(command);
			// Returns false on a '?', a timeout or a missing gm-level command, and the level field
			// is left unchanged.
			return command.success;
		}

		return false;
	}

	/** Sends a text line to the engine without waiting for the response. */
	public void sendText(final String text)
	{
		// null or empty text sends nothing. With timeout 0, nothing waits and the result is never
		// checked.
		if (text != null && text.length() > 0)
			sendCommand(new Command(text, 0));
	}

	public final void showError(final int resId)
	{
		MainActivity.showResourceMessage(resId);
	}

	public final void showMessage(final int resId, final String text)
	{
		MainActivity.appendResourceMessage(resId, text);
	}

	public final void logMessage(final String text)
	{
		MainActivity.logDebug(text);
	}

	/** Formats the command and the response of a failed command. */
	public final String formatFailure(final Command command)
	{
		// For example: "gtp failed\n >> play b C3\n << ? illegal move\n".
		String text = "gtp failed\n";
		if (command != null)
		{
			if (command.command != null)
				text = "gtp failed\n" + " >> " + command.command + "\n";
			if (command.response != null)
				text = text + " << " + command.response + "\n";
		}
		return text;
	}

	// -----------------------------------------------------------------------------------------------

	/**
	 * Starts the engine described by the entry and connects to it.
	 * @param entry The parameters to start the engine with.
	 */
	public GtpConnection(final EngineEntry entry, final MainActivity context, final Game game) throws IOException
	{
		this.config = entry;
		activity = context;
		this.game = game;
		// The command line is the path and the argument string joined by one space, even when
		// arguments is empty.
		process = new ProcessPipe(entry.path + ' ' + entry.arguments, entry.workDir);

		// initialize must run before handshake, because it creates the counters, the command set
		// and the reader thread that handshake relies on.
		initialize(entry.profile);
		// On a failed handshake the connection is marked lost and shut down, but the object is
		// still returned to the caller.
		final boolean result = handshake(process.reader, process.writer, entry);

		if (!result)
		{
			connectionLost = true;
			shutdown();
		}

		// Logs the part of the path after the last "/files/", so "/a/files/engines/x" yields
		// "engines/x". The event is also sent for failed starts.
		final String[] parts = entry.path.split("/files/");
		context.sendEvent("gtpCom", parts[parts.length - 1], entry.arguments, Long.valueOf(result ? 1 : 0));
	}

	/** Connects to the engine behind the given process pipe. */
	public GtpConnection(final ProcessPipe socket, final int encoding)
	{
		// initialize reads activity.settings, so MainActivity.instance must already be set.
		activity = MainActivity.instance;
		// With no game, handshake returns right after the engine checks and never calls setupGame.
		game = null;
		process = socket;

		initialize(encoding);
		// Doubles the wait and uses it for all three timeouts, so by default all become 30000 ms.
		// The -1 of timeout option 2 becomes -2, which still means no limit.
		maxWaitMs *= 2;
		pollIntervalMs = startupTimeoutMs = maxWaitMs;

		// A failed handshake here only marks the connection lost, without the shutdown that the
		// other constructor performs.
		if (!handshake(socket.reader, socket.writer, null))
			connectionLost = true;
	}
}
