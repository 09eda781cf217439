/*
 * Tests Settings through the running activity. Values saved by one Settings are read back by a new
 * Settings(activity), and reset() restores defaults. copy(draft, old) moves a draft's edits onto
 * the live settings and records the changed groups as bits of changeFlags. The last test covers
 * TimeControl's typed times.
 */
package nl.evmera.gridmaster;

import static org.junit.Assert.*;

import org.junit.Test;

import app.board.Ruleset;
import app.board.Settings;
import app.board.EngineEntry;
import app.board.TimeControl;

/** The rules the settings and new-game screens rest on: settings kept across runs, change flags, typed times. */
public class SettingsRulesTest extends AppTest {

    @Test
    public void settingsAreKeptAcrossRunsAndResetKeepsTheEngines() {
        start();
        Settings s = activity.settings;
        // The count is read before the save; the next Settings(activity) is expected to hold one
        // more.
        int runs = s.runCount;
        s.dragOffset = 3;
        s.fontSize = 14;
        s.playerNames[0] = "Ann";
        s.sgfDir = "/sdcard/go";
        s.ruleSet = Ruleset.JAPANESE;
        // timeSystem is the CANADIAN constant itself, so these writes change that shared object,
        // and the read-back must give the same instance.
        s.timeSystem = TimeControl.CANADIAN;
        s.timeSystem.seconds[0] = 600;
        s.timeSystem.periods[0] = 300;
        s.timeSystem.stones[0] = 25;
        s.invertColors = true;                                     // inverted colours last one run
        s.engines.add(new EngineEntry("E", "1", "/e", "/w", "-x", "init", 1, 10, 4, 0));
        s.computerPlayer = 1;
        s.save();

        Settings next = new Settings(activity);
        assertEquals(runs + 1, next.runCount);
        assertEquals(3f, next.dragOffset, 0);
        assertEquals(14f, next.fontSize, 0);
        assertEquals("Ann", next.playerNames[0]);
        assertEquals("/sdcard/go", next.sgfDir);
        assertEquals(Ruleset.JAPANESE, next.ruleSet);
        assertSame(TimeControl.CANADIAN, next.timeSystem);
        assertEquals(600f, next.timeSystem.seconds[0], 0);
        assertEquals(25, next.timeSystem.stones[0]);
        assertFalse(next.invertColors);
        EngineEntry e = next.engines.get(next.engines.size() - 1);
        // engines may already hold entries, so the last entry of each list is compared.
        assertTrue(e.sameAs(s.engines.get(s.engines.size() - 1)));
        assertEquals(4, e.level);
        assertEquals(10, e.maxLevel);

        // Defaults: everything back, but the engines, the run count and the engine's side stay
        next.reset();
        assertEquals(5f, next.dragOffset, 0);
        assertEquals("", next.playerNames[0]);
        assertEquals(Ruleset.CHINESE, next.ruleSet);
        assertEquals(runs + 1, next.runCount);
        assertEquals(s.engines.size(), next.engines.size());
        assertEquals(1, next.computerPlayer);
        // 0x8 is the bit copy() raises for an added engine; reset leaves it clear because it keeps
        // the engines, yet it does raise 0x20.
        assertEquals(0, next.changeFlags & 0x8);
        assertNotEquals(0, next.changeFlags & 0x20);
    }

    @Test
    public void copyFlagsWhatChanged() {
        start();
        Settings old = activity.settings;
        Settings draft = new Settings(old);
        assertEquals(0, draft.changeFlags);
        old.copy(draft, old);
        assertEquals(0, old.changeFlags);

        draft.fontType = 2;                                        // font
        draft.lineSize = 2;                                        // board look
        draft.clockBeeps = !draft.clockBeeps;                      // sound, also a board re-apply
        draft.boardWidth = 13;                                     // rules or size
        draft.komi = 0.5f;
        draft.fullScreen = true;                                   // window
        draft.search = true;                                       // search tab
        old.copy(draft, old);
        // Each copy sets changeFlags afresh to the OR of one bit per changed group; the exact 0x10
        // and 0x8 later show that earlier bits are not carried over.
        assertEquals(0x1 | 0x40000 | 0x2000 | 0x20 | 0x40 | 0x800 | 0x1000000, old.changeFlags);
        assertEquals(13, old.boardWidth);
        assertEquals(-1, old.lastBarWidth);                        // the remembered sizes no longer fit

        // the clock is one shared constant: an edit of its times shows only through its 'changed' mark
        draft = new Settings(old);
        // draft shares this constant, so only the changed mark tells copy that the clock was
        // edited; copy raises 0x10 and clears the mark.
        old.timeSystem.changed = true;
        old.copy(draft, old);
        assertEquals(0x10, old.changeFlags);
        assertFalse(old.timeSystem.changed);
        draft.engines.add(new EngineEntry("F", "2", "/f", "/w", "", "", 0, 0, 0, 0));
        old.copy(draft, old);
        assertEquals(0x8, old.changeFlags);
    }

    @Test
    public void typedTimesAreParsed() {
        TimeControl tc = TimeControl.CANADIAN;
        // Three fields are hours, minutes and seconds: 1*3600 + 2*60 + 3 = 3723. Two fields are
        // minutes and seconds, so 10:00 is 600 and 1:30.5 is 90.5. Empty text gives 0.
        assertEquals(3723f, tc.parseClock("1:02:03"), 0);
        assertEquals(3723f, tc.parseClock("1h 2m 3s"), 0);
        assertEquals(600f, tc.parseClock("10:00"), 0);
        assertEquals(90.5f, tc.parseClock("1:30.5"), 0);
        assertEquals(0f, tc.parseClock(""), 0);
        // 500 is held to the upper bound 99; text that is not a number gives the last argument, 5.
        assertEquals(99, tc.parseBounded("500", 0, 99, 5));
        assertEquals(5, tc.parseBounded("abc", 0, 99, 5));
        // 3725.4 s is 1 h 2 min 5 s; the fraction is dropped and each field gets two digits.
        assertEquals("01:02:05", tc.formatTime(3725.4f));
    }
}
