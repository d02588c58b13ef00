package IxsaZa;

import static org.junit.Assert.assertEquals;

import Main.TDSMain;
import Main.UnitRig;

import java.text.SimpleDateFormat;

import org.junit.BeforeClass;
import org.junit.Test;

public class ClockLineTest {

    static final String LOCAL = "I;101;Relays;1;1;2\n+;0;1;1;Light;\n\n";

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.load(LOCAL, "K;1;28/03/2026 07:00:00;0;1;3;1;1;1;5;-1;0\n", "");
    }

    private static ClockLine line(String date) throws Exception {
        TTFncSet fs = new TTFncSet((TTDevice) TDSMain.cu.devices.get(new TTAddress((byte) 1, (byte) 1, (short) 1)), (byte) 5, (byte) -1);
        long ms = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(date).getTime();
        return new ClockLine(new TTTimezone.Date(ms), (byte) 0, (byte) 1, (byte) 3, fs);
    }

    @Test
    public void dailyLineKeepsItsHourAcrossSummerTimeChanges() throws Exception {
        ClockLine spring = line("28/03/2026 07:00:00");
        spring.Recalculate(true);
        assertEquals("29/03/2026 07:00:00", spring.mDate.SimpleDateFormat());
        ClockLine autumn = line("24/10/2026 07:00:00");
        autumn.Recalculate(true);
        assertEquals("25/10/2026 07:00:00", autumn.mDate.SimpleDateFormat());
        autumn.Recalculate(false);
        assertEquals("24/10/2026 07:00:00", autumn.mDate.SimpleDateFormat());
    }

    @Test
    public void clocksIniLineIsReadBackUnchanged() throws Exception {
        // readFile moved the March line past both changes up to today, still at 07:00
        String written = TDSMain.cu.mClock.mList.get(0).toString();
        assertEquals("07:00:00;0;1;3;1;1;1;5;255;0", written.substring(11));
        UnitRig.load(LOCAL, "K;1;" + written + "\n", "");
        assertEquals(written, TDSMain.cu.mClock.mList.get(0).toString());
    }
}
