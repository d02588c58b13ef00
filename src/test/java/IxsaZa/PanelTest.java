package IxsaZa;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Main.TDSMain;
import Main.UnitRig;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An LCD (interface 4) with its keys, a linked sensor and an alarm, a second LCD (interface 6)
 * with two sensors, and a card reader (interface 5) whose inputs switch relays on interface 2.
 */
public class PanelTest {

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.load("I;20;Display;1;1;4\n"
                + "+;0;52;1;Menu" + KEY + "-;k;30;1;260;11;0;0;0\n"
                + "+;1;52;2;Up" + KEY + "-;k;30;1;260;1;0;0;0\n"
                + "+;2;52;3;Down" + KEY + "-;k;30;1;260;2;0;0;0\n"
                + "+;3;52;4;Select" + KEY + "-;k;30;1;260;3;0;0;0\n"
                + "+;4;52;5;Alarm" + KEY + "-;k;54;0;1;5;-1;0;0\n"
                + "+;5;30;260;Lcd\no;l;4097\n\n"
                + "I;20;Display 2;1;1;6\n"
                + "+;0;52;20;Menu 2" + KEY + "-;k;30;1;261;11;0;0;0\n"
                + "+;1;52;21;Select 2" + KEY + "-;k;30;1;261;3;0;0;0\n"
                + "+;2;30;261;Lcd 2\no;l;4097\no;l;4098\n\n"
                + "I;31;Sensors;1;1;11\n+;0;20;1;Living;1\no;1;1;0\n"
                + "+;1;20;2;Hall;1\no;1;1;0\n-;h;1;1;3;5;-1;0;0\n\n"
                + "I;2;Reader;1;1;5\n"
                + "+;0;52;10;Door" + KEY + "-;l;1;1;1;1;-1;0;0\n"
                + "+;1;52;11;Garage" + KEY + "-;l;1;1;2;1;-1;0;0\n\n"
                + "I;2;Servus 1;1;1;7\n+;0;-41;263;Servus 1\n\nI;2;Servus 2;1;1;8\n+;0;-41;264;Servus 2\n\n"
                + "I;101;Relays;1;1;2\n+;0;1;1;Door lock\n+;1;1;2;Garage door\n+;2;1;3;Hall heating\n+;3;1;4;Screen light\n\n"
                + "F;54;1;Fire;1;1\no;Fire;Kitchen;4356;2\n\n", "",
                "S;4097;2930;25;2880;3030\n",
                "C;66051;-1;1;1;0;Any reader\nC;1193046;7;1;1;1;Other reader\n");
    }

    static LCD lcd() {
        return (LCD) UnitRig.device(1, 30, 260);
    }

    /** The text of an LCD line frame (command 15, info then 16 characters). */
    static String line(byte[] f) {
        byte[] d = UnitRig.data(f);
        return new String(Arrays.copyOfRange(d, 1, d.length), java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * The first text since mark on LCD line info that matches regex (a minute of the clock can
     * come in between), else the last text seen on that line.
     */
    static String lineText(long mark, int info, String regex) throws Exception {
        return lineText(4, mark, info, regex);
    }

    /** As above, for the LCD at the address. */
    static String lineText(int address, long mark, int info, String regex) throws Exception {
        String last = null;
        long end = System.nanoTime() + 8000000000L;
        while (System.nanoTime() < end) {
            for (byte[] f : UnitRig.frames(mark)) {
                if ((f[0] & 0xFF) == address && (f[2] & 0x1F) == 15 && UnitRig.data(f)[0] == info) {
                    last = line(f).trim();
                    if (last.matches(regex)) {
                        return last;
                    }
                }
            }
            Thread.sleep(100);
        }
        return last;
    }

    @Before
    public void home() throws Exception {
        // an alarm left on in the backup RAM (another test's message 54) comes back on at the load
        UnitRig.device(0, 54, 1).Do(0, (byte) 0, (byte) 0, (byte) 0, null);
        lcd().HideMenuStruct();
        UnitRig.waitFor(() -> lcd().mActDev == TDSMain.cu.mClock, 8000);
    }

    @Test
    public void clockLinesThenTheLinkedSensor() throws Exception {
        long mark = UnitRig.mark();
        lcd().UpdateAll(false, false);
        assertTrue(lineText(mark, 1, "\\d{1,2}:\\d\\d").matches("\\d{1,2}:\\d\\d"));
        assertTrue(lineText(mark, 2, "\\d{1,2}/\\d\\d/\\d\\d").matches("\\d{1,2}/\\d\\d/\\d\\d"));
        UnitRig.input(255, 11, 15, 2, 0, 120);
        UnitRig.waitFor(() -> ((Sensor) UnitRig.device(1, 20, 1)).niveau == 2930, 8000);
        mark = UnitRig.mark();
        UnitRig.key(4, 4);
        assertTrue(lineText(mark, 1, "Living.*").startsWith("Living"));
        assertTrue(lineText(mark, 2, ".*20\\.0.*").contains("20.0"));
        assertEquals(UnitRig.device(1, 20, 1), lcd().mActDev);
    }

    @Test
    public void alarmComesFirstWithItsBeeps() throws Exception {
        long mark = UnitRig.mark();
        UnitRig.key(4, 5);
        byte[] beep = UnitRig.await(mark, 4, 10);
        assertNotNull(beep);
        assertArrayEquals(new byte[]{2}, UnitRig.data(beep));
        assertEquals("Fire", lineText(mark, 1, "Fire"));
        assertEquals("Kitchen", lineText(mark, 2, "Kitchen"));
        assertTrue(lcd().mActDev instanceof Message);
        // the alarm key again switches the alarm off and the LCD goes back
        UnitRig.key(4, 5);
        UnitRig.waitFor(() -> !(lcd().mActDev instanceof Message), 8000);
    }

    @Test
    public void menuSetsTheRegimeAndASensorPreset() throws Exception {
        Clock clock = TDSMain.cu.mClock;
        clock.Do(0, (byte) 1, (byte) 0);
        long mark = UnitRig.mark();
        UnitRig.key(4, 1);
        assertEquals("\u007fSENSORS", lineText(mark, 1, "\u007fSENSORS"));
        UnitRig.key(4, 3);
        UnitRig.key(4, 4);
        // regime screen at AUTOMATIC; down to WORKDAY and select
        UnitRig.key(4, 3);
        UnitRig.key(4, 4);
        UnitRig.waitFor(() -> clock.mActReg == Clock.RG_WORKD, 8000);
        // sensors, the first sensor, its day level one step up
        TempSensor s = (TempSensor) UnitRig.device(1, 20, 1);
        short day = s.mDay;
        mark = UnitRig.mark();
        UnitRig.key(4, 2);
        UnitRig.key(4, 4);
        UnitRig.key(4, 4);
        UnitRig.key(4, 4);
        UnitRig.key(4, 2);
        UnitRig.waitFor(() -> s.mDay == day + 5, 8000);
        clock.Do(0, (byte) 1, (byte) 0);
    }

    @Test
    public void sensorListOpensAtTheFirstControlledSensor() throws Exception {
        // Living comes first in the list of LCD 2 but has no heating or cooling
        long mark = UnitRig.mark();
        UnitRig.key(6, 1);
        UnitRig.key(6, 2);
        assertEquals("\u007fHall", lineText(6, mark, 1, "\u007fHall"));
        ((LCD) UnitRig.device(1, 30, 261)).HideMenuStruct();
    }

    @Test
    public void servusScreensGetTheAlarmAndSwitchARelay() throws Exception {
        // the second screen of the list asks for the alarm (new protocol); the first does not
        int second = ((ZendaTor.BusAddress) TDSMain.cu.Servussen.get(1)).address;
        UnitRig.input(255, second, 0, 3, 54, 0, 1);
        long mark = UnitRig.mark();
        UnitRig.key(4, 5);
        // the new protocol's frame carries the message's address and its state, alarm on
        UnitRig.waitFor(() -> UnitRig.frames(mark).stream().anyMatch(f -> f[0] == 0 && (f[2] & 0x1F) == 0
                && Arrays.equals(UnitRig.data(f), new byte[]{54, 0, 1, 0, -1})), 8000);
        UnitRig.key(4, 5);
        // a function set of five bytes, without level: toggle relay 4
        TTDevice light = UnitRig.device(1, 1, 4);
        int before = light.toestand;
        UnitRig.input(255, second, 19, 5, 1, 0x10, 4, 1, 1);
        UnitRig.state(light, before == 0 ? -1 : 0);
    }

    @Test
    public void cardsMatchTheirReader() throws Exception {
        TTDevice door = UnitRig.device(1, 1, 1);
        TTDevice garage = UnitRig.device(1, 1, 2);
        int doorBefore = door.toestand;
        long mark = UnitRig.mark();
        // card 66051 (01 02 03) is known for any reader: accepted, its input 0 toggles the door
        UnitRig.input(255, 5, 15, 0x85, 0, 0, 1, 2, 3);
        byte[] reply = UnitRig.await(mark, 5, 15);
        assertNotNull(reply);
        assertArrayEquals(new byte[]{10, 1, 2, 3}, UnitRig.data(reply));
        UnitRig.state(door, doorBefore == 0 ? -1 : 0);
        // card 0x123456 is only known for reader 7: refused here
        int garageBefore = garage.toestand;
        mark = UnitRig.mark();
        UnitRig.input(255, 5, 15, 0x85, 0, 0, 0x12, 0x34, 0x56);
        reply = UnitRig.await(mark, 5, 15);
        assertNotNull(reply);
        assertEquals(11, UnitRig.data(reply)[0]);
        assertEquals(garageBefore, garage.toestand);
        assertTrue(UnitRig.logged("T;1193046;0;1,1,5"));
    }
}
