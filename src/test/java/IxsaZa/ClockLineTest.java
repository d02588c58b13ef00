/*
 * Exercises ClockLine.Recalculate on a relay line: daily steps across summer-time changes, each
 * repeat interval, a one-time line, and the clocks.ini round trip through UnitRig.load.
 * SimpleDateFormat both parses and prints in the JVM's default zone, so the expected values are
 * local wall-clock times.
 */
package IxsaZa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Main.TDSMain;
import Main.UnitRig;

import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClockLineTest {

    static final String LOCAL = "I;101;Relays;1;1;2\n+;0;1;1;Light;\n\nI;251;Dimmers;1;1;3\n+;0;2;1;Dimmer;0\n\n";

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.load(LOCAL, "K;1;28/03/2026 07:00:00;0;1;3;1;1;1;5;-1;0\n", "");
    }

    private static ClockLine line(String date) throws Exception {
        TTFncSet fs = new TTFncSet((TTDevice) TDSMain.cu.devices.get(new TTAddress((byte) 1, (byte) 1, (short) 1)), (byte) 5, (byte) -1);
        // Parsed in the same default zone that mDate.SimpleDateFormat() formats in, so a line
        // built at 07:00 prints 07:00.
        long ms = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date).getTime();
        return new ClockLine(new TTTimezone.Date(ms), (byte) 0, (byte) 1, (byte) 3, fs);
    }

    @Test
    public void dailyLineKeepsItsHourAcrossSummerTimeChanges() throws Exception {
        ClockLine spring = line("28/03/2026 07:00:00");
        spring.Recalculate(true);
        // A plain 24 hours would print 08:00 here and 06:00 in the autumn case, so Recalculate has
        // to keep the local hour.
        assertEquals("29/03/2026 07:00:00", spring.mDate.SimpleDateFormat());
        ClockLine autumn = line("24/10/2026 07:00:00");
        autumn.Recalculate(true);
        assertEquals("25/10/2026 07:00:00", autumn.mDate.SimpleDateFormat());
        // With false, Recalculate steps back one period, from the autumn result to its start.
        autumn.Recalculate(false);
        assertEquals("24/10/2026 07:00:00", autumn.mDate.SimpleDateFormat());
    }

    @Test
    public void repeatIntervals() throws Exception {
        String[][] cases = {
            // interval, count, from, to
            {"1", "15", "15/01/2026 07:00:00", "15/01/2026 07:15:00"},
            {"2", "2", "15/01/2026 07:00:00", "15/01/2026 09:00:00"},
            {"4", "1", "20/10/2026 07:00:00", "27/10/2026 07:00:00"},
            {"5", "1", "15/01/2026 07:00:00", "15/02/2026 07:00:00"},
            {"8", "1", "15/01/2026 07:00:00", "15/01/2027 07:00:00"},
            {"6", "5", "15/01/2026 07:00:00", "16/01/2026 07:00:00"},
        };
        for (String[] c : cases) {
            ClockLine l = line(c[2]);
            // One Recalculate(true) moves the date by count steps of the interval. c[0] is the
            // assertion message, so a failure names its row.
            l.mRepInt = Byte.parseByte(c[0]);
            l.mRepCount = Byte.parseByte(c[1]);
            assertTrue(l.Recalculate(true));
            assertEquals(c[0], c[3], l.mDate.SimpleDateFormat());
        }
        ClockLine once = line("15/01/2026 07:00:00");
        once.mRepInt = Clock.RP_ONCE;
        // A one-time line has no next time: Recalculate returns false and leaves the date as it
        // was.
        assertFalse(once.Recalculate(true));
        assertEquals("15/01/2026 07:00:00", once.mDate.SimpleDateFormat());
    }

    @Test
    public void clocksIniLinesAreReadBackUnchanged() throws Exception {
        UnitRig.load(LOCAL, "K;1;28/03/2026 07:00:00;0;1;3;1;1;1;5;-1;0\nK;1;28/03/2026 07:05:00;0;1;3;2;1;1;40;60;35\n", "");
        // readFile moved the March lines past both changes up to today, still at 07:00 and 07:05
        String relay = TDSMain.cu.mClock.mList.get(0).toString();
        String dimmer = TDSMain.cu.mClock.mList.get(1).toString();
        // substring(11) drops the date and its space. The -1 level comes back as 255, its unsigned
        // byte.
        assertEquals("07:00:00;0;1;3;1;1;1;5;255;0", relay.substring(11));
        assertEquals("07:05:00;0;1;3;2;1;1;40;60;35", dimmer.substring(11));
        UnitRig.load(LOCAL, "K;1;" + relay + "\nK;1;" + dimmer + "\n", "");
        // Text written by toString loads back to the same text.
        assertEquals(relay, TDSMain.cu.mClock.mList.get(0).toString());
        assertEquals(dimmer, TDSMain.cu.mClock.mList.get(1).toString());
    }
}
