/*
 * Loads one layout that binds keys on interface 1 to relays, dimmers, a motor, a buzzer mood and a
 * serial device on other interfaces. Each test presses keys or calls Do directly, then checks both
 * the device state and the frame written to the interface. Frames written after UnitRig.mark are
 * taken with UnitRig.await by address and command, and their payload is read with UnitRig.data.
 * Tests share the loaded devices, so several first put a device in a known state.
 */
package ZendaTor;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import IxsaZa.Dimmer;
import IxsaZa.Motor;
import IxsaZa.TTDevice;

import Main.UnitRig;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Keys on interface 1 drive the outputs of the interfaces 2 (relays), 3 (dimmers), 5 (motors)
 * and 6 (buzzer, serial device), as local.ini joins them.
 */
public class OutputsTest {

    @BeforeClass
    public static void load() throws Exception {
        // The Fan dimmer's last field, 3, gives it three speeds. Dimmers 2 puts a single dimmer at
        // index 9 on address 4. Dimmer 40's key line carries 40 and option 34.
        UnitRig.load("I;2;Keys;1;1;1\n"
                + "+;0;52;1;Relay key" + KEY + "-;k;1;1;1;1;-1;0;0\n"
                + "+;1;52;2;Dimmer key" + KEY + "-;k;2;1;1;2;0;0;0\n"
                + "+;2;52;3;Fan faster" + KEY + "-;k;2;1;2;18;0;0;0\n"
                + "+;3;52;4;Motor up" + KEY + "-;k;103;1;1;7;100;0;0\n"
                + "+;4;52;5;Beep mood" + KEY + "-;k;8;0;1;1;-1;0;0\n"
                + "+;5;52;6;Serial" + KEY + "-;k;-127;1;1;3;0;0;0\n"
                + "+;6;52;7;Timed relay" + KEY + "-;k;1;1;2;1;-1;0;0\n"
                + "+;7;52;8;Dimmer 40" + KEY + "-;k;2;1;1;40;40;34;0\n\n"
                + "I;101;Relays;1;1;2\n+;0;1;1;Light\n+;1;1;2;Socket\n\n"
                + "I;251;Dimmers;1;1;3\n+;0;2;1;Dimmer;0\n+;1;2;2;Fan;3\n\n"
                + "I;251;Dimmers 2;1;1;4\n+;9;2;3;Dimmer 9;0\n\n"
                + "I;201;Motors;1;1;5\n+;0;103;1;Screen;3;300\n\n"
                + "I;2;Panel;1;1;6\n+;0;51;1;Buzzer\n+;1;-127;1;Serial\n\n"
                + "I;14;Audio;1;1;9\n+;0;31;1;Zone;0;1\no;259;true\n+;1;119;3;Tuner;0;0;0;false\n\n"
                + "F;8;1;Beep mood;false\n-;x;51;1;1;0;5;0;0\n\n", "", "");
    }

    @Test
    public void keyTogglesRelay() throws Exception {
        TTDevice relay = UnitRig.device(1, 1, 1);
        // The state before the press decides the expected bit and state, since an earlier test or
        // run may have left the relay on.
        int before = relay.toestand;
        long mark = UnitRig.mark();
        UnitRig.key(1, 1);
        byte[] f = UnitRig.await(mark, 2, 16);
        assertNotNull(f);
        // Bit 0 of the first data byte of the command-16 frame is relay index 0, and it must show
        // the new state.
        assertEquals(before == 0 ? 1 : 0, UnitRig.data(f)[0] & 1);
        UnitRig.state(relay, before == 0 ? -1 : 0);
    }

    @Test
    public void keyTogglesDimmerToLastLevelAndBack() throws Exception {
        Dimmer d = (Dimmer) UnitRig.device(1, 2, 1);
        // Command 0 switches the dimmer off first, so the press brings it to its last level, 100
        // here.
        d.Do(0, (byte) 0, (byte) 0);
        long mark = UnitRig.mark();
        UnitRig.key(1, 2);
        UnitRig.state(d, 100);
        byte[] f = UnitRig.await(mark, 3, 20);
        assertNotNull(f);
        // Index 0 and then 255, the byte value for 100 %.
        assertArrayEquals(new byte[]{0, (byte) 255}, UnitRig.data(f));
        UnitRig.key(1, 2);
        UnitRig.state(d, 0);
    }

    @Test
    public void dimmerLevelTakesTheOptionSpeed() throws Exception {
        Dimmer d = (Dimmer) UnitRig.device(1, 2, 1);
        d.Do(0, (byte) 0, (byte) 0);
        long mark = UnitRig.mark();
        UnitRig.key(1, 8);
        UnitRig.state(d, 40);
        byte[] f = UnitRig.await(mark, 3, 20);
        assertNotNull(f);
        // entry: index 0, speed 2 (low nibble of option 34) in the high nibble; 40 % is 102
        assertArrayEquals(new byte[]{0x20, 102}, UnitRig.data(f));
        // a ballast error report from the interface reaches the dimmer
        UnitRig.input(255, 3, 0x1F, 0x88, 0, 3, 3, 7, 9);
        UnitRig.waitFor(() -> d.mError == 7, 8000);
        // A second report for index 0 without the error brings mError back to 0.
        UnitRig.input(255, 3, 0x1F, 0x88, 0, 1, 0);
        UnitRig.waitFor(() -> d.mError == 0, 8000);
    }

    @Test
    public void fanDimmerGoesOneSpeedFaster() throws Exception {
        Dimmer fan = (Dimmer) UnitRig.device(1, 2, 2);
        // three speeds from the minimum 40: 40, 70, 100
        fan.Do(255, (byte) 0, (byte) 40);
        UnitRig.key(1, 3);
        UnitRig.state(fan, 70);
        UnitRig.key(1, 3);
        UnitRig.state(fan, 100);
        // off after full speed, faster starts it at the minimum
        fan.Do(0, (byte) 0, (byte) 0);
        UnitRig.key(1, 3);
        UnitRig.state(fan, 40);
    }

    @Test
    public void dimmerOfASecondGroupAloneOnItsInterfaceGetsItsLevel() throws Exception {
        Dimmer d = (Dimmer) UnitRig.device(1, 2, 3);
        long mark = UnitRig.mark();
        d.Do(255, (byte) 0, (byte) 40);
        byte[] f = UnitRig.await(mark, 4, 20);
        assertNotNull(f);
        // the header of group 1, then index 1 of that group and 40 %
        assertArrayEquals(new byte[]{0x18, 1, 102}, UnitRig.data(f));
    }

    @Test
    public void motorUpAndStopReport() throws Exception {
        Motor m = (Motor) UnitRig.device(1, 103, 1);
        long mark = UnitRig.mark();
        UnitRig.key(1, 4);
        // The key starts the motor upward, and the low nibble of the command-17 frame's first data
        // byte must be MTR_UP.
        UnitRig.waitFor(() -> m.mOn && m.mUp, 8000);
        byte[] f = UnitRig.await(mark, 5, 17);
        assertNotNull(f);
        assertEquals(Motor.MTR_UP, UnitRig.data(f)[0] & 0x0F);
        // the interface reports the motor stopped
        UnitRig.input(255, 5, 17, 1, 0);
        UnitRig.waitFor(() -> !m.mOn, 8000);
        // an overheat report switches it off with error 4
        UnitRig.key(1, 4);
        UnitRig.waitFor(() -> m.mOn, 8000);
        UnitRig.input(255, 5, 17, 1, 0x11);
        UnitRig.waitFor(() -> !m.mOn && m.mError == 4, 8000);
    }

    @Test
    public void buzzerAndSerialDeviceSendTheirFrames() throws Exception {
        long mark = UnitRig.mark();
        UnitRig.key(1, 5);
        // Key 5 runs the Beep mood, whose x line to the buzzer carries 5, and the command-10 frame
        // to address 6 holds just that 5.
        byte[] f = UnitRig.await(mark, 6, 10);
        assertNotNull(f);
        assertArrayEquals(new byte[]{5}, UnitRig.data(f));
        assertEquals("Buzzer", UnitRig.device(1, 51, 1).name);
        UnitRig.key(1, 6);
        // Key 6 sends value 3 to the serial device, which ends the command-14 frame after the
        // bytes 0xFF and 0xC1.
        f = UnitRig.await(mark, 6, 14);
        assertNotNull(f);
        assertArrayEquals(new byte[]{(byte) 0xFF, (byte) 0xC1, 3}, UnitRig.data(f));
    }

    /** The audio frames (command 14) to interface 9 since the mark. */
    static List<byte[]> audio(long mark) throws Exception {
        // Byte 0 is compared with the address and the low five bits of byte 2 with the command.
        return UnitRig.frames(mark).stream().filter(f -> (f[0] & 0xFF) == 9 && (f[2] & 0x1F) == 14).collect(Collectors.toList());
    }

    @Test
    public void audioZoneOnStyle14IsStartedBeforeItsInput() throws Exception {
        TTDevice zone = UnitRig.device(1, 31, 1);
        // Command 37 goes before the mark, so only frames caused by command 38 are looked at; they
        // must carry 36 first and then 38.
        zone.Do(255, (byte) 37, (byte) -1);
        long mark = UnitRig.mark();
        zone.Do(255, (byte) 38, (byte) -1);
        UnitRig.waitFor(() -> audio(mark).size() >= 2, 8000);
        List<byte[]> sent = audio(mark);
        assertEquals(36, UnitRig.data(sent.get(0))[0]);
        assertEquals(38, UnitRig.data(sent.get(1))[0]);
    }

    @Test
    public void relayOnByKeyIgnoresTimedOff() throws Exception {
        TTDevice relay = UnitRig.device(1, 1, 2);
        // Switched off first, so the key press is what switches it on.
        relay.Do(0, (byte) 0, (byte) 0);
        UnitRig.key(1, 7);
        UnitRig.state(relay, -1);
        // Command 7 with -1 is accepted, but the timed off, command 6, leaves a relay that a key
        // switched on alone.
        assertTrue(relay.Do(7, (byte) 0, (byte) -1));
        relay.Do(6, (byte) 0, (byte) 0);
        assertEquals(-1, relay.toestand);
        // on by a timed command, a timed off switches it off
        relay.Do(0, (byte) 0, (byte) 0);
        relay.Do(7, (byte) 0, (byte) -1);
        assertEquals(-1, relay.toestand);
        relay.Do(6, (byte) 0, (byte) 0);
        assertEquals(0, relay.toestand);
    }
}
