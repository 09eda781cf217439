package nl.evmera.gridmaster;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.board.BoardLoadTask;
import app.board.Game;
import app.board.Move;
import app.board.MoveValidator;
import app.board.ProcessPipe;
import app.board.Ruleset;
import app.board.TimeControl;

/** The GTP rules the engine jobs rest on: the handshake, reply parsing and the coordinate format. */
public class GtpRulesTest extends AppTest {
    static final String[] REQUIRED = {"protocol_version", "name", "version", "known_command", "list_commands", "quit",
        "boardsize", "clear_board", "komi", "play", "genmove"};

    /** The app with its bundled engine (gnugo) attached, as after the first start. */
    void startWithEngine() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0).edit().putBoolean("gtpIo", true).commit();
        start();
        EngineTest.until("the bundled engine is attached", () -> activity.engine != null);
    }

    @After
    public void stopEngine() throws InterruptedException {
        if (activity != null)
            activity.detachEngine();
        EngineTest.noEngineLeft();
    }

    /** An engine that speaks the given protocol version and lists the given commands, connected as the
     * installer probes one. */
    static MoveValidator scriptedEngine(String protocol, String... commands) throws Exception {
        File script = File.createTempFile("engine", ".sh");
        script.deleteOnExit();
        Files.write(script.toPath(), ("#!/bin/sh\n"
            + "while read -r cmd; do case \"$cmd\" in\n"
            + "protocol_version) printf '= " + protocol + "\\n\\n';;\n"
            + "list_commands) printf '= " + String.join("\\n", commands) + "\\n\\n';;\n"
            + "name) printf '= Scripted\\n\\n';;\n"
            + "version) printf '= 0.1 beta: built today\\n\\n';;\n"
            + "quit) printf '= \\n\\n'; exit 0;;\n"
            + "*) printf '= \\n\\n';;\n"
            + "esac; done\n").getBytes());
        script.setExecutable(true);
        return new MoveValidator(new ProcessPipe(script.getPath(), null), 0);
    }

    @Test
    public void handshakeNeedsProtocol2AndTheRequiredCommands() throws Exception {
        startWithEngine();
        MoveValidator gnugo = new MoveValidator(new ProcessPipe("/usr/games/gnugo --mode gtp", null), 0);
        assertFalse(gnugo.connectionLost);
        assertEquals("GNU Go", gnugo.engineName);
        assertEquals("3.8", gnugo.engineVersion);
        for (String command : REQUIRED)
            assertTrue(command, gnugo.supportedCommands.contains(command));
        gnugo.quit();
        MoveValidator complete = scriptedEngine("2", REQUIRED);
        assertFalse(complete.connectionLost);
        assertEquals("0.1 beta", complete.engineVersion); // a long version is cut at its first ": "
        complete.quit();
        MoveValidator old = scriptedEngine("1", REQUIRED);
        assertTrue(old.connectionLost);
        old.quit();
        MoveValidator lacking = scriptedEngine("2", java.util.Arrays.copyOf(REQUIRED, REQUIRED.length - 1));
        assertTrue(lacking.connectionLost);
        lacking.quit();
        idle();
        assertTrue(activity.statusText.getText().toString().contains(
            activity.getString(R.string.MissingGtpCommand) + ": genmove"));
    }

    @Test
    public void repliesAreParsed() throws Exception {
        startWithEngine();
        MoveValidator engine = activity.engine;
        EngineTest.until("the engine is idle", () -> !engine.hasPendingWork());
        // "?" is a failure: no text for the query, the reason after the sign
        MoveValidator.Command unknown = engine.new Command("no_such_command", 5000);
        engine.sendCommand(unknown);
        assertTrue(unknown.rejected);
        assertFalse(unknown.success);
        assertEquals("unknown command", unknown.getResponseText());
        assertNull(engine.sendQuery("no_such_command", 5000));
        // a reply of several lines is read up to the empty line that ends it: two dead groups, one a line
        Game game = new Game(9, 9, 6.5f, TimeControl.NONE, 0, Ruleset.CHINESE);
        String[] moves = {"C1", "E7", "C2", "E6", "C3", "E5", "B3", "D7", "A3", "F7", "G1", "D5", "G2", "F5", "G3", "E8",
            "H3", "B2", "J3", "H2"};
        for (int i = 0; i < moves.length; i++)
            assertTrue(game.playMove(new Move(moves[i], i % 2), null));
        assertTrue(engine.setupGame(game));
        BoardLoadTask dead = new BoardLoadTask(engine, "final_status_list dead", 5000);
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
