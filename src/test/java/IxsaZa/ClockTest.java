/*
 * Loads one key interface and four relays, then drives the shared TDSMain.cu.mClock. The key tests
 * wait up to 8 s for each regime because key frames are handled asynchronously. Both tests end
 * with the regime back at RG_AUTO, so their order does not matter.
 */
package IxsaZa;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Main.TDSMain;
import Main.UnitRig;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Regimes set from keys on interface 1 (through the clock as readFile joins it), and which lists
 * of clock lines fire in which regime.
 */
public class ClockTest {

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.load("I;2;Keys clock;1;1;1\n"
                + "+;0;52;1;Next" + KEY + "-;k;14;0;0;121;0;0;0\n"
                + "+;1;52;2;Previous" + KEY + "-;k;14;0;0;122;0;0;0\n"
                + "+;2;52;3;Special" + KEY + "-;k;14;0;0;5;0;0;0\n"
                + "+;3;52;4;Workday" + KEY + "-;k;14;0;0;1;0;0;0\n\n"
                + "I;101;Relays;1;1;2\n+;0;1;1;Workday light\n+;1;1;2;Weekend light\n+;2;1;3;Simulation light\n+;3;1;4;Special light\n\n", "", "");
    }

    static ClockLine line(byte list, int relay) {
        TTFncSet fs = new TTFncSet(UnitRig.device(1, 1, relay), (byte) 5, (byte) -1);
        return new ClockLine(new TTTimezone.Date(), list, (byte) 1, Clock.RP_DAY, fs);
    }

    static void reset() {
        // Each relay is set to 0 so that afterwards -1 marks the relays whose line fired.
        for (int r = 1; r <= 4; r++) {
            UnitRig.device(1, 1, r).Do(0, (byte) 0, (byte) 0);
        }
    }

    @Test
    public void keysStepAndToggleTheRegimes() throws Exception {
        Clock clock = TDSMain.cu.mClock;
        // Value 1 sets RG_AUTO, the start state that the key sequence below depends on.
        clock.Do(0, (byte) 1, (byte) 0);
        assertEquals(Clock.RG_AUTO, clock.mActReg);
        // Key 1 steps the regime forward from auto to workday, then to weekend; key 2 steps it
        // back.
        UnitRig.key(1, 1);
        UnitRig.waitFor(() -> clock.mActReg == Clock.RG_WORKD, 8000);
        UnitRig.key(1, 1);
        UnitRig.waitFor(() -> clock.mActReg == Clock.RG_WKEND, 8000);
        UnitRig.key(1, 2);
        UnitRig.waitFor(() -> clock.mActReg == Clock.RG_WORKD, 8000);
        // selecting the active regime again goes back to auto
        UnitRig.key(1, 4);
        UnitRig.waitFor(() -> clock.mActReg == Clock.RG_AUTO, 8000);
        // Stepping back from auto gives RG_NONE.
        UnitRig.key(1, 2);
        UnitRig.waitFor(() -> clock.mActReg == Clock.RG_NONE, 8000);
        boolean special = clock.mSpecial;
        // Key 3 toggles mSpecial. The check compares against the value read before the key,
        // whatever that value was.
        UnitRig.key(1, 3);
        UnitRig.waitFor(() -> clock.mSpecial != special, 8000);
        // Restores auto, then sends the clock value 5, the same value that key 3's command line
        // carries.
        clock.Do(0, (byte) 1, (byte) 0);
        clock.Do(0, (byte) 5, (byte) 0);
    }

    @Test
    public void listsFireByRegime() throws Exception {
        Clock clock = TDSMain.cu.mClock;
        boolean[] days = clock.mWorkDays;
        try {
            // All seven days are workdays, so RG_AUTO picks the workday list on any weekday; the
            // original array is put back in finally.
            clock.mWorkDays = new boolean[]{true, true, true, true, true, true, true};
            clock.mActReg = Clock.RG_AUTO;
            clock.mSpecial = false;
            reset();
            for (int r = 1; r <= 4; r++) {
                // Line r is in list r and switches relay r, so a relay at -1 shows which list
                // fired.
                clock.ActivateClockLine(line((byte) r, r));
            }
            // auto on a workday: only the workday list
            assertEquals(-1, UnitRig.device(1, 1, 1).toestand);
            assertEquals(0, UnitRig.device(1, 1, 2).toestand);
            assertEquals(0, UnitRig.device(1, 1, 3).toestand);
            assertEquals(0, UnitRig.device(1, 1, 4).toestand);
            // Simulation with special on fires lists 3 and 4 but not list 1; relay 2 is not
            // checked in this round.
            clock.mActReg = Clock.RG_SIM;
            clock.mSpecial = true;
            reset();
            for (int r = 1; r <= 4; r++) {
                clock.ActivateClockLine(line((byte) r, r));
            }
            // simulation with special on: the simulation and special lists
            assertEquals(0, UnitRig.device(1, 1, 1).toestand);
            assertEquals(-1, UnitRig.device(1, 1, 3).toestand);
            assertEquals(-1, UnitRig.device(1, 1, 4).toestand);
        } finally {
            clock.mWorkDays = days;
            clock.mActReg = Clock.RG_AUTO;
            clock.mSpecial = false;
        }
    }
}
