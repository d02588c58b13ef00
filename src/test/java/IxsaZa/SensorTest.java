/*
 * Loads keys on interface 1, seven sensors on interface 11 and six relays. It then feeds sensor
 * values through UnitRig.input and checks the relays with UnitRig.state. celsius() goes through (c
 * + 273) * 10, so levels such as 2930 read as 20.0 degrees. All the tests share one loaded
 * centrale, so several of them end with the Day preset and a mild value, leaving the relays off.
 */
package IxsaZa;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Main.TDSMain;
import Main.UnitRig;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sensors of interface 11 as local.ini and sensors.ini set them up, their values given as
 * the interface reports them (command 15, pulse totals 27) and their outputs on interface 2.
 */
public class SensorTest {

    /**
     * The first S line belongs to the Living sensor. Its 2930 is the day level, 2880 the night
     * target and 3030 the night cooling target that the tests expect.
     */
    static final String SENSORS = "S;4097;2930;25;2880;3030\nS;4098;60;50\nS;4099;100;80\nS;4100;500;400\nS;4101;10;10\nS;4102;10;10\nS;4103;2930;25;2880;3030\n";
    /**
     * Keys 1, 2 and 4 send commands to the Living sensor at 1,20,1, and key 3 is a contact line to
     * it. Living heats with relay 1 and cools with relay 2. The other sensors switch one relay
     * each, except Gas and Airco.
     */
    static final String LOCAL = "I;2;Keys;1;1;1\n"
            + "+;0;52;1;Night" + KEY + "-;k;20;1;1;25;0;0;0\n"
            + "+;1;52;2;Day" + KEY + "-;k;20;1;1;26;0;0;0\n"
            + "+;2;52;3;Window;true;true;true;false;0;0;false\n-;k;20;1;1;92;0;0;0\n"
            + "+;3;52;4;Warmer" + KEY + "-;k;20;1;1;71;1;0;0\n\n"
            + "I;31;Sensors;1;1;11\n"
            + "+;0;20;1;Living;1\no;1;1;0\n-;h;1;1;1;5;-1;0;0\n-;c;1;1;2;5;-1;0;0\n"
            + "+;1;20;2;Bathroom;2\n-;h;1;1;3;5;-1;0;0\n"
            + "+;2;20;3;Garden;3\n-;h;1;1;4;5;-1;0;0\n"
            + "+;3;20;4;Tank;7\no;1;0;l;0;100\n-;h;1;1;5;5;-1;0;0\n"
            + "+;4;20;5;Water;8\no;1;0;l;l/h;false;1;1\n-;h;1;1;6;5;-1;0;0\n"
            + "+;5;20;6;Gas;9\no;1;0;m3;m3/h;false;1;1\n"
            + "+;6;20;7;Airco;101\no;1;1;0\n\n"
            + "I;101;Relays;1;1;2\n+;0;1;1;Heat\n+;1;1;2;Cool\n+;2;1;3;Humidifier\n+;3;1;4;Garden light\n+;4;1;5;Pump\n+;5;1;6;Valve\n\n";

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.load(LOCAL, "", SENSORS);
    }

    static TTDevice relay(int n) {
        return UnitRig.device(1, 1, n);
    }

    /** A value of the sensor at the index, as one byte (command 15, short form). */
    static void value(int index, int value) throws Exception {
        UnitRig.input(255, 11, 15, 2, index, value);
    }

    static int celsius(double c) {
        // Rounds to tenths, then /5 gives half-degree steps, then 466 is subtracted: celsius(20) =
        // 2930/5 - 466 = 120, and celsius(27) = 3000/5 - 466 = 134.
        return (int) Math.round((c + 273) * 10) / 5 - 466;
    }

    @Test
    public void thermostatHeatsAndCoolsAroundItsDayTarget() throws Exception {
        TempSensor s = (TempSensor) UnitRig.device(1, 20, 1);
        UnitRig.key(1, 2);
        // Day target 20.0: 21 degrees keeps the heat off and 18 turns it on.
        value(0, celsius(21));
        UnitRig.state(relay(1), 0);
        value(0, celsius(18));
        UnitRig.state(relay(1), -1);
        // Two degrees over the target switches heating off and cooling on; 20.5 (byte 121) ends
        // the cooling.
        value(0, celsius(22));
        UnitRig.state(relay(1), 0);
        UnitRig.state(relay(2), -1);
        assertTrue(s.mCooling);
        value(0, celsius(20.5));
        UnitRig.state(relay(2), 0);
    }

    @Test
    public void nightPresetAndOpenWindowLowerTheTarget() throws Exception {
        TempSensor s = (TempSensor) UnitRig.device(1, 20, 1);
        UnitRig.key(1, 2);
        value(0, celsius(21));
        UnitRig.state(relay(1), 0);
        value(0, celsius(17));
        UnitRig.state(relay(1), -1);
        UnitRig.key(1, 1);
        // Night lowers the target to 2880, which is 15.0 degrees, so 17 degrees no longer needs
        // heat.
        UnitRig.waitFor(() -> s.mPrevTarget == 2880, 8000);
        UnitRig.state(relay(1), 0);
        UnitRig.key(1, 2);
        UnitRig.state(relay(1), -1);
        // the window contact opens: frost protection only
        UnitRig.input(255, 1, 2, 1, 3);
        UnitRig.state(relay(1), 0);
        assertTrue(s.mProtection);
        // Command 3 for the same key releases the contact; normal control returns and the heat
        // comes back at 17 degrees.
        UnitRig.input(255, 1, 3, 1, 3);
        UnitRig.state(relay(1), -1);
        value(0, celsius(21));
        UnitRig.state(relay(1), 0);
    }

    @Test
    public void targetsAndDirectionSetOnTheThermostat() throws Exception {
        TempSensor s = (TempSensor) UnitRig.device(1, 20, 1);
        // cooling at night: one step up from the night cooling target is one step
        UnitRig.key(1, 1);
        value(0, celsius(31));
        UnitRig.state(relay(2), -1);
        UnitRig.waitFor(() -> s.mPrevTarget == 3030, 8000);
        // Raises the cooling target by one half-degree step, 5, from 3030 to 3035.
        s.Do(1, (byte) 21, (byte) 0);
        assertEquals(3035, s.mPrevTarget);
        // the interface sets a target of 27.0 (a byte above 127)
        UnitRig.input(255, 11, 22, 2, 0, celsius(27));
        // celsius(27) is 134, which is a negative Java byte; reaching 3000 shows the value is read
        // unsigned.
        UnitRig.waitFor(() -> s.mORTarget == 3000, 8000);
        // a fixed direction command puts the direction back to automatic
        byte speed = s.mSpeedMode;
        s.Do(5, (byte) 3, (byte) 0);
        s.Do(0, (byte) 3, (byte) 0);
        // -1 is the automatic direction. The speed mode is still what it was before both calls.
        assertEquals(-1, s.mDirection);
        assertEquals(speed, s.mSpeedMode);
        UnitRig.key(1, 2);
        value(0, celsius(21));
        UnitRig.state(relay(2), 0);
    }

    @Test
    public void aircoZoneAsksFullSpeedWhenMuchTooWarm() throws Exception {
        TempSensor airco = (TempSensor) UnitRig.device(1, 20, 7);
        // day, cooling, automatic speed; then 10 degrees above the target
        airco.Do(5, (byte) 26, (byte) 0);
        airco.Do(5, (byte) 96, (byte) 0);
        airco.Do(5, (byte) 89, (byte) 0);
        value(6, celsius(30));
        UnitRig.waitFor(() -> airco.mPrevAction == (byte) 0xC0, 8000);
    }

    @Test
    public void pwmSwitchesTheHeatOffWithinItsCycle() throws Exception {
        // the G line's heating cycle of one minute; with AnalogDelta 60, on for 5 s at the target
        Main.Globals.Verwarming = 1;
        try {
            UnitRig.key(1, 2);
            value(0, celsius(21));
            UnitRig.state(relay(1), 0);
            value(0, celsius(20));
            UnitRig.state(relay(1), -1);
            long on = System.currentTimeMillis();
            // The relay has to go off within the 12 s wait but not within the first 3 s.
            UnitRig.waitFor(() -> relay(1).toestand == 0, 12000);
            assertTrue(System.currentTimeMillis() - on > 3000);
        } finally {
            Main.Globals.Verwarming = 0;
            UnitRig.key(1, 2);
        }
    }

    @Test
    public void humidityLightAndAnalogSwitchWithTheirHysteresis() throws Exception {
        value(1, 50);
        UnitRig.state(relay(3), -1);
        value(1, 62);
        // 62 lies between the two switch points, so the humidifier stays on.
        Thread.sleep(1500);
        assertEquals(-1, relay(3).toestand);
        value(1, 70);
        UnitRig.state(relay(3), 0);
        value(2, 90);
        UnitRig.state(relay(4), -1);
        value(2, 110);
        UnitRig.state(relay(4), 0);
        // analog: two bytes per sensor of the mask, 14 bits, shown in 10
        UnitRig.input(255, 11, 15, 3, 0x08, 0x06, 0x40);
        UnitRig.state(relay(5), -1);
        // Mask 0x08 selects index 3, Tank. The pair 0x0640 = 1600 turned the pump on; 0x0960 =
        // 2400 turns it off and leaves niveau at 600.
        UnitRig.input(255, 11, 15, 3, 0x08, 0x09, 0x60);
        UnitRig.state(relay(5), 0);
        assertEquals(600, ((Sensor) UnitRig.device(1, 20, 4)).niveau);
    }

    @Test
    public void pulseTotalsAddUpPerQuarterHourOfTheDay() throws Exception {
        PulseSensor water = (PulseSensor) UnitRig.device(1, 20, 5);
        try {
            UnitRig.clock("2026-12-18 02:29:00");
            // Command 27 with mask 0x10 (index 4, Water) reports 5 pulses. The next report of 7
            // adds to make 12 rather than replacing it.
            UnitRig.input(255, 11, 27, 3, 0x10, 0, 5);
            UnitRig.waitFor(() -> water.mTotal == 5, 8000);
            assertEquals(0, relay(6).toestand);
            UnitRig.clock("2026-12-18 14:29:00");
            UnitRig.input(255, 11, 27, 3, 0x10, 0, 7);
            UnitRig.waitFor(() -> water.mTotal != 5, 8000);
            assertEquals(12, water.mTotal);
            UnitRig.state(relay(6), -1);
            assertTrue(UnitRig.logged("L;Q;1,20,5;7"));
        } finally {
            // Releases the pinned rig clock even when an assertion fails.
            UnitRig.clock(null);
        }
    }

    @Test
    public void valueForAnIndexWithoutSensorIsLogged() throws Exception {
        // Only indexes 0 to 6 have sensors, so index 7 just produces the log line.
        value(7, 50);
        assertTrue(UnitRig.logged("Process input no sensor defined for interface 1.11"));
    }

    @Test
    public void changedSettingsAreWrittenToSensorsIniAndReadBack() throws Exception {
        TempSensor s = (TempSensor) UnitRig.device(1, 20, 1);
        UnitRig.key(1, 4);
        // Key 4 raises mDay by one step of 5 and flags the settings for saving.
        UnitRig.waitFor(() -> s.mDay == 2935, 8000);
        assertTrue(Clock.mSaveSettings);
        TDSMain.cu.mSettingWriter.Write(null);
        UnitRig.waitFor(() -> new String(Files.readAllBytes(Paths.get("sensors.ini"))).contains("S;4097;2935;25;2880;3030"), 8000);
        // The sensors text is null, so the 2935 checked next can only come from the file that
        // Write produced.
        UnitRig.load(LOCAL, "", null);
        assertEquals(2935, ((TempSensor) UnitRig.device(1, 20, 1)).mDay);
        UnitRig.load(LOCAL, "", SENSORS);
    }
}
