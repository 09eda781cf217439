/*
 * Checks the GTP layer the engine jobs depend on by driving GtpConnection against scripted engines
 * and against the app's own engine. The handshake test starts three scripts that differ only in
 * protocol answer and command list, and expects only the complete one to stay connected. The reply
 * test reads a rejected command and a multi-line dead-stone reply after a game setup. The
 * coordinate test round-trips every point of a 19x19 board through Move.format and the Move
 * parser.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;

import org.junit.Test;

import app.board.DeadStonesCommand;
import app.board.Game;
import app.board.Move;
import app.board.GtpConnection;
import app.board.ProcessPipe;
import app.board.Ruleset;
import app.board.TimeControl;

/** The GTP rules the engine jobs rest on: the handshake, reply parsing and the coordinate format. */
public class GtpRulesTest extends AppTest {
    /** A scripted engine, connected as the installer probes one. */
    static GtpConnection scriptedEngine(String protocol, String... commands) throws Exception {
        // Each call starts its own engine process from the script path, so every connection made
        // here is quit before the next check.
        return new GtpConnection(new ProcessPipe(engineScript(protocol, commands).getPath(), null), 0);
    }

    @Test
    public void handshakeNeedsProtocol2AndTheRequiredCommands() throws Exception {
        // (gnugo's handshake is every engine job's)
        start();
        GtpConnection complete = scriptedEngine("2", REQUIRED);
        assertFalse(complete.connectionLost);
        assertEquals("0.1 beta", complete.engineVersion); // a long version is cut at its first ": "
        complete.quit();
        GtpConnection old = scriptedEngine("1", REQUIRED);
        assertTrue(old.connectionLost);
        old.quit();
        // Dropping the last entry leaves the list one short, and the status check below expects
        // that entry to be genmove, so genmove has to stay last in REQUIRED.
        GtpConnection lacking = scriptedEngine("2", java.util.Arrays.copyOf(REQUIRED, REQUIRED.length - 1));
        assertTrue(lacking.connectionLost);
        lacking.quit();
        // Lets the queued status update reach the text view before it is read.
        idle();
        assertTrue(activity.statusText.getText().toString().contains(
            activity.getString(R.string.MissingGtpCommand) + ": genmove"));
    }

    @Test
    public void repliesAreParsed() throws Exception {
        startWithEngine();
        GtpConnection engine = activity.engine;
        // Waits for the startup traffic to drain so the commands below are not queued behind it.
        until("the engine is idle", () -> !engine.hasPendingWork());
        // "?" is a failure: no text for the query, the reason after the sign
        GtpConnection.Command unknown = engine.new Command("no_such_command", 5000);
        // Through sendCommand the flags and the reason stay readable; sendQuery with the same
        // command gives only null.
        engine.sendCommand(unknown);
        assertTrue(unknown.rejected);
        assertFalse(unknown.success);
        assertEquals("unknown command", unknown.getResponseText());
        assertNull(engine.sendQuery("no_such_command", 5000));
        // a reply of several lines is read up to the empty line that ends it: two dead groups, one a line
        Game game = new Game(9, 9, 6.5f, TimeControl.NONE, 0, Ruleset.CHINESE);
        // Moves alternate Black (0) and White (1): Black fences both lower corners with A3-C3 down
        // to C1 and G3-J3 down to G1, and White's B2 and H2 sit alone inside those fences.
        String[] moves = {"C1", "E7", "C2", "E6", "C3", "E5", "B3", "D7", "A3", "F7", "G1", "D5", "G2", "F5", "G3", "E8",
            "H3", "B2", "J3", "H2"};
        for (int i = 0; i < moves.length; i++)
            assertTrue(game.playMove(new Move(moves[i], i % 2), null));
        // The position has to reach the engine before final_status_list can judge it.
        assertTrue(engine.setupGame(game));
        DeadStonesCommand dead = new DeadStonesCommand(engine, "final_status_list dead", 5000);
        engine.sendCommand(dead);
        idle();
        assertEquals("B2\nH2", dead.getResponseText());
        assertTrue(game.isDeadStone(1, 1));
        assertTrue(game.isDeadStone(7, 1));
        assertFalse(game.isDeadStone(2, 0));
    }

    @Test
    public void coordinatesSkipIAndCountRowsFromOne() {
        assertEquals("b J10", Move.format(8, 9, 0));
        assertEquals("w H8", new Move(7, 7, 1).toString());
        assertEquals("T19", Move.format(18, 18, -1));
        for (int x = 0; x < 19; x++)
            for (int y = 0; y < 19; y++) {
                // Round-tripping all 361 points shows parsing and formatting agree, including the
                // columns past the skipped I.
                Move m = new Move(Move.format(x, y, -1), 0);
                assertEquals(x, m.column);
                assertEquals(y, m.row);
            }
        assertTrue(new Move("pass", 0).isPass());
        assertTrue(new Move("resign", 0).isResign());
        // gnugo's answer to genmove when it passes is upper case; it is played as a pass (below)
        // on the board: the letter is the column from the left, the number the row from the bottom
        Game game = new Game(19, 19, 6.5f, TimeControl.NONE, 0, Ruleset.CHINESE);
        assertTrue(game.playMove(new Move("J10", 0), null));
        assertEquals(0, game.colorAt(8, 9));
        assertTrue(game.playMove(new Move("PASS", 1), null));
        assertTrue(game.current.move.isPass());
        assertEquals("w pass", game.current.move.toString());
    }
}
