/*
 * Checks the board library directly after start(). SGF text is read into a Game, walked, played
 * on, saved and read again. Captures, ko and suicide are then played on a fresh 9x9 game, and a
 * Japanese-rules game is scored through the activity's score mode. Board points are (x, y) with y
 * counting up from the bottom, so on 9x9 the SGF point aa is colorAt(0, 8).
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import app.board.Game;
import app.board.Move;
import app.board.Ruleset;
import app.board.SgfDocument;
import app.board.SgfDocument.PropertyType;
import app.board.TimeControl;

/** The rules the main screen's jobs rest on: SGF reading and writing, captures and ko, scoring. */
public class RulesTest extends AppTest {
    /**
     * These are the colour indices used by colorAt, Move and the captured counts.
     */
    static final int B = Game.BLACK_INDEX, W = Game.WHITE_INDEX;

    @Test
    public void sgfParseAndWriteRoundTrip() throws Exception {
        start();
        File dir = dir();
        // After Java unescaping, the comment reads C[a \] b \\ c], and the SGF escapes then give a
        // ] b \ c.
        String text = "(;FF[4]CA[UTF-8]GM[1]SZ[9]KM[6.5]PB[Zo\u00eb]C[a \\] b \\\\ c]AB[aa][bb]LB[cc:x]XA[1]XB[1]"
            + "(;B[ee]N[main];W[ff]TR[ee](;B[gg])(;B[hh]C[line\ntwo]))(;B[cd]))";
        Game game = new Game(writeFile(dir, "in.sgf", text));
        // reading: escapes, charset, setup stones, labels, variations
        SgfDocument.PropertyList root = game.current.node.properties;
        assertEquals("a ] b \\ c", root.getText(PropertyType.C));
        assertEquals("Zo\u00eb", root.getCleanText(PropertyType.PB));
        assertEquals(B, game.colorAt(0, 8));
        assertEquals(B, game.colorAt(1, 7));
        assertEquals("x", root.getLabelText(2, 6));
        // goToGameMove(1, 99) reaches B[hh], at (7, 8-7) = (7,1), whose comment holds the newline.
        game.goToGameMove(1, 99);
        assertEquals("line\ntwo", game.current.node.properties.getText(PropertyType.C));
        assertEquals(B, game.colorAt(7, 1));
        // writing: a played move is added as a variation, and reading back gives the same tree
        game.goToGameMove(0, 1);
        // After B[ee], White at (5,5) becomes a new branch beside W[ff]; y 5 is SGF row 8-5 = 3,
        // which is d, so the move is written as W[fd].
        assertTrue(game.playMove(new Move(5, 5, W), null));
        File out = new File(dir, "out.sgf");
        game.tree.saveToFile(out);
        String written = new String(Files.readAllBytes(out.toPath()), "UTF-8");
        assertTrue(written, written.contains("(;W[fd])") && written.contains("XA[1]XB[1]"));
        assertEquals(game.tree.toSgfText(), new Game(out).tree.toSgfText());
        // a pasted node's unknown properties keep their values
        game.tree.current = new Game(writeFile(dir, "x.sgf", "(;XA[1]XB[1])")).tree.getOrCreateRoot();
        game.current.node.mergeFromCurrent(false);
        assertTrue(game.current.node.toText().contains("XA[1]XB[1]"));
        // a file without a game tree is refused
        try {
            new Game(writeFile(dir, "bad.sgf", "no game here"));
            fail();
        } catch (IOException expected) {
        }
        // an empty CA names no charset: the game loads
        assertEquals(B, new Game(writeFile(dir, "ca.sgf", "(;CA[]SZ[9]AB[aa])")).colorAt(0, 8));
        // without CA the file is Latin-1; a node never visited is saved in that charset too
        File latin = new File(dir, "latin.sgf");
        // The bytes are written in ISO-8859-1 with no CA property; saving and reading back must
        // keep é in the comment of a node that was never visited before the save.
        Files.write(latin.toPath(), "(;SZ[9];B[cc]C[caf\u00e9])".getBytes("ISO-8859-1"));
        new Game(latin).tree.saveToFile(out);
        game = new Game(out);
        game.goToGameMove(0, 1);
        assertEquals("caf\u00e9", game.current.node.properties.getText(PropertyType.C));
    }

    @Test
    public void capturesKoAndSuicide() throws Exception {
        start();
        Game g = new Game(9, 9, 6.5f, TimeControl.NONE, 0, Ruleset.CHINESE);
        // Moves alternate from Black. Black's (1,2), (2,1), (2,3) and White's (3,1), (3,3), (4,2)
        // leave White's last stone at (2,2), and then Black's capture at (3,2), with one liberty
        // each, which is a ko.
        int[][] moves = { {1, 2}, {3, 1}, {2, 1}, {3, 3}, {2, 3}, {4, 2}, {8, 8}, {2, 2} };
        for (int[] m : moves)
            assertTrue(g.playMove(new Move(m[0], m[1], g.current.toPlay), null));
        // Black takes the white stone at (2,2): a ko
        assertTrue(g.playMove(new Move(3, 2, B), null));
        assertEquals(2, g.colorAt(2, 2));
        // captured is indexed by the colour of the stones removed; here one White stone was
        // removed.
        assertEquals(1, g.current.captured[W]);
        // White may not take back at once
        assertFalse(g.playMove(new Move(2, 2, W), null));
        g.undoStep();
        assertEquals(B, g.colorAt(3, 2));
        // after an exchange elsewhere White may
        assertTrue(g.playMove(new Move(0, 8, W), null));
        assertTrue(g.playMove(new Move(1, 8, B), null));
        // W(0,8) and B(1,8) come between, so White may now retake, and captured[B] becomes 1.
        assertTrue(g.playMove(new Move(2, 2, W), null));
        assertEquals(2, g.colorAt(3, 2));
        assertEquals(1, g.current.captured[B]);
        // two stones on the edge are taken together
        int[][] edge = { {7, 0}, {8, 0}, {7, 1}, {8, 1}, {8, 2} };
        for (int[] m : edge)
            assertTrue(g.playMove(new Move(m[0], m[1], g.current.toPlay), null));
        assertEquals(2, g.colorAt(8, 0));
        assertEquals(2, g.colorAt(8, 1));
        assertEquals(3, g.current.captured[W]);
        // suicide is refused and the stone taken off
        assertTrue(g.playMove(new Move(0, 0, W), null));
        assertTrue(g.playMove(new Move(8, 1, B), null));
        // White at (8,0) would touch only Black's (7,0) and (8,1) and would take nothing, so the
        // move is refused.
        assertFalse(g.playMove(new Move(8, 0, W), null));
        assertEquals(2, g.colorAt(8, 0));
        // a move without a colour is played for the side to move
        assertTrue(g.playMove(new Move(4, 4, -1), null));
        assertEquals(B, g.colorAt(4, 4));
    }

    /** Area scoring, the default, is J6's. Here Black walls off columns a-d, White e-i; White's stone at b8 lies dead
     * in Black's area, and Black took one at a1. */
    @Test
    public void territoryScoringCountsPrisoners() throws Exception {
        start();
        StringBuilder moves = new StringBuilder();
        for (int r = 0; r < 9; r++)
            moves.append(";B[d").append((char) ('a' + r)).append("];W[e").append((char) ('a' + r)).append("]");
        // B[bi] takes W[ai], which is already touched by B[ah]; W[bb] stays on the board and is
        // marked dead later.
        moves.append(";B[];W[ai];B[ah];W[ii];B[bi];W[bb];B[];W[]");
        Game g = new Game(writeFile(dir(), "s.sgf", "(;SZ[9]KM[6.5]RU[Japanese]" + moves + ")"));
        activity.currentGame = g;
        g.goToGameMove(0, 99);
        activity.scorePosition();
        // Marks the stone at (1, 8-1) = (1,7), which is bb, as dead; leaving score mode then
        // writes RE.
        g.updateTerritory(1, 7);
        activity.leaveViewMode(false);
        idle();
        // Black 25 + 2 prisoners, White 35 + 6.5
        assertEquals("W+14.5", g.current.node.getDisplayNode().properties.getCleanText(PropertyType.RE));
    }
}
