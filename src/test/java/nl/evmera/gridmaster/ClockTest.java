/*
 * Checks the game clock through the model alone. Each test configures one of the shared
 * TimeControl constants with set and builds a 9x9 game whose clock runs for Black. It moves the
 * Robolectric clock with pass, then calls tick or plays moves before reading timeLeft, periods,
 * the OB property or the root's RE result. Index 0 of every per-side array is Black and index 1 is
 * White, as the W+Time result for Black's timeout shows.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import app.board.Game;
import app.board.Move;
import app.board.Ruleset;
import app.board.SgfDocument.PropertyType;
import app.board.TimeControl;

/** The clock's rules through the model: time systems in TM/OT, byo-yomi periods, Canadian stones, loss on time. */
public class ClockTest extends AppTest {

    @Before
    public void app() throws Exception {
        // the results' comments come from the app's resources
        start();
    }

    /**
     * Writes the same main time, period and count for both sides into the constant itself.
     * fromNode hands back that same instance, so these values outlive the test, and every test
     * sets them before use. Clearing dual marks the two sides' times as equal.
     */
    private static TimeControl set(TimeControl tc, int main, int period, int count) {
        for (int i = 0; i < 2; i++) {
            tc.seconds[i] = main;
            tc.periods[i] = period;
            tc.stones[i] = count;
        }
        tc.dual = false;
        return tc;
    }

    private static Game game(TimeControl tc) {
        Game game = new Game(9, 9, 7.5f, tc, 0, Ruleset.CHINESE);
        // Starts Black's clock, so any time passed afterwards is charged to Black, the first to
        // move.
        game.current.updateClock();
        return game;
    }

    private static void pass(long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    private static String result(Game game) {
        // RE of the first game's root; it stays null while the game is undecided.
        return game.tree.collection.children.get(0).properties.getCleanText(PropertyType.RE);
    }

    @Test
    public void timeSystemsInTheRecord() throws Exception {
        // what a new game writes, the record reads back
        Game byoYomi = new Game(9, 9, 7.5f, set(TimeControl.JAPANESE, 600, 30, 5), 0, Ruleset.CHINESE);
        assertEquals("5x30 byo-yomi", byoYomi.current.node.properties.getCleanText(PropertyType.OT));
        set(TimeControl.JAPANESE, 0, 0, 0);
        TimeControl read = TimeControl.fromNode(byoYomi.current.node);
        assertSame(TimeControl.JAPANESE, read);
        assertEquals(600f, read.seconds[1], 0f);
        assertEquals(30f, read.periods[1], 0f);
        assertEquals(5, read.stones[1]);

        Game canadian = new Game(9, 9, 7.5f, set(TimeControl.CANADIAN, 0, 600, 25), 0, Ruleset.CHINESE);
        assertEquals("25/600 Canadian", canadian.current.node.properties.getCleanText(PropertyType.OT));
        assertSame(TimeControl.CANADIAN, TimeControl.fromNode(canadian.current.node));
        assertSame(TimeControl.ABSOLUTE, TimeControl.fromNode(new Game(9, 9, 7.5f, set(TimeControl.ABSOLUTE, 300, 0, 0), 0, Ruleset.CHINESE).current.node));
        assertSame(TimeControl.STOPWATCH, TimeControl.fromNode(new Game(9, 9, 7.5f, TimeControl.STOPWATCH, 0, Ruleset.CHINESE).current.node));
        assertSame(TimeControl.NONE, TimeControl.fromNode(new Game(9, 9, 7.5f, TimeControl.NONE, 0, Ruleset.CHINESE).current.node));
        // a record with unequal times, one for each side
        Game unequal = new Game("(;GM[1]SZ[19]TM[600:300]OT[25/600:20/300])".getBytes());
        assertSame(TimeControl.CANADIAN, unequal.tc);
        // With two values per property, the second one is White's: 300 seconds and 20 stones, and
        // dual is set.
        assertEquals(300f, unequal.tc.seconds[1], 0);
        assertEquals(20, unequal.tc.stones[1]);
        assertTrue(unequal.tc.dual);
        assertFalse(TimeControl.fromNode(canadian.current.node).dual);
        // one overtime spec, or one main time, holds for both sides
        assertEquals(25, new Game("(;GM[1]SZ[19]TM[600:300]OT[25/600])".getBytes()).tc.stones[1]);
        assertEquals(600f, new Game("(;GM[1]SZ[19]TM[600]OT[25/600:20/300])".getBytes()).tc.seconds[1], 0);
    }

    @Test
    public void byoYomiPeriods() {
        Game game = game(set(TimeControl.JAPANESE, 10, 30, 3));
        // main time runs out: the rest is taken from the first period
        pass(15000);
        game.current.tick();
        // The 10 seconds of main time go first and the other 5 come out of the first period: 30 -
        // 5 = 25, and the count still shows 3 periods.
        assertEquals(25f, game.current.timeLeft[0], 0.01f);
        assertEquals(3, game.current.periods[0]);
        // timeLeft(0) is the whole remaining allowance: 25 in the current period plus two unused
        // 30-second periods, 85 in all.
        assertEquals(25f + 2 * 30f, game.current.timeLeft(0), 0.01f);
        // a move in time gives the period back whole, and records what was left
        game.playMove(new Move(2, 2, 0), null);
        assertEquals(30f, game.current.timeLeft[0], 0.01f);
        assertEquals("3", game.current.node.properties.getCleanText(PropertyType.OB));
        game.playMove(new Move(6, 6, 1), null);
        // a move that takes longer spends whole periods
        pass(65000);
        game.current.tick();
        // Black's clock restarts from a full 30. 65 seconds use up two whole periods (60) and 5 of
        // the third, leaving 25 seconds and one period.
        assertEquals(25f, game.current.timeLeft[0], 0.01f);
        assertEquals(1, game.current.periods[0]);
        assertNull(result(game));
        // beyond the last period: Black loses on time
        pass(26000);
        game.current.tick();
        assertTrue(game.timeoutFired);
        assertEquals("W+Time", result(game));
    }

    @Test
    public void canadianStones() {
        Game game = game(set(TimeControl.CANADIAN, 5, 20, 2));
        pass(6000);
        game.current.tick();
        // The 5 seconds of main time go, and 1 of the 20 in the period: 19 left.
        assertEquals(19f, game.current.timeLeft[0], 0.01f);
        // each move counts a stone off; the last stone of the period starts a new one
        game.playMove(new Move(2, 2, 0), null);
        // In Canadian time, periods counts the stones still to play in the period: 2 becomes 1,
        // and no time is given back.
        assertEquals(1, game.current.periods[0]);
        assertEquals(19f, game.current.timeLeft[0], 0.01f);
        game.playMove(new Move(6, 6, 1), null);
        pass(4000);
        // The 4 seconds run on Black's clock after White's move, so 19 - 4 = 15. This is the
        // period's second stone, so a new period starts with 2 stones and 20 seconds.
        game.playMove(new Move(2, 6, 0), null);
        assertEquals(2, game.current.periods[0]);
        assertEquals(20f, game.current.timeLeft[0], 0.01f);
        // White, still in main time, runs out of its 5 seconds and of its first period
        pass(26000);
        game.current.tick();
        assertEquals("B+Time", result(game));
    }

    @Test
    public void stopwatchNeverRunsOut() {
        Game game = game(TimeControl.STOPWATCH);
        pass(3600000);
        game.current.tick();
        assertFalse(game.timeoutFired);
        assertTrue(Float.isInfinite(game.current.timeLeft(0)));
    }
}
