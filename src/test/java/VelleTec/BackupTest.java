/*
 * Checks what comes back from the backup records and what the logger writes out. It uses one
 * layout with a key on interface 1 bound to function 54 (the alarm), a relay on interface 2 and a
 * dimmer on interface 3. Every test works on the TDSMain.cu loaded in the @BeforeClass, so states,
 * counters and records left by one test are seen by the next. Backup pushes, log saves and panel
 * output land later, so the checks poll with UnitRig.waitFor instead of asserting at once.
 */
package VelleTec;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import IxsaZa.Clock;
import IxsaZa.TTAddress;
import IxsaZa.TTDevice;

import Main.TDSMain;
import Main.UnitRig;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * What the centrale keeps in its backup RAM (the /dev/backupram stand-in) and its logger writes
 * out.
 */
public class BackupTest {

    /**
     * The key line names kind 54, first field 0 and number 1, the triple the first test reaches as
     * UnitRig.device(0, 54, 1) and the one the F;54 line defines.
     */
    static final String LOCAL = "I;2;Keys;1;1;1\n+;0;52;1;Alarm" + KEY + "-;k;54;0;1;5;-1;0;0\n\n"
            + "I;101;Relays;1;1;2\n+;0;1;1;Light\n\n"
            + "I;251;Dimmers;1;1;3\n+;0;2;1;Dimmer;0\n\n"
            + "F;54;1;Burglar;1;1\no;Burglar;Garage;0;1\n\n";

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.load(LOCAL, "", "");
    }

    @Test
    public void statesAlarmAndRegimeComeBackAfterAReload() throws Exception {
        UnitRig.device(1, 1, 1).Do(255, (byte) 0, (byte) -1);
        UnitRig.device(1, 2, 1).Do(255, (byte) 0, (byte) 40);
        TTDevice alarm = UnitRig.device(0, 54, 1);
        // A press toggles the alarm, so the key is pressed only when it is off; whatever an
        // earlier run left, the alarm then ends at -1.
        if (alarm.toestand == 0) {
            UnitRig.key(1, 1);
        }
        UnitRig.state(alarm, -1);
        Clock clock = TDSMain.cu.mClock;
        clock.Do(255, (byte) Clock.RG_WKEND, (byte) -1);
        // Gives the new states a second to reach the backup before the reload reads them.
        Thread.sleep(1000);
        // The regime is changed in memory only, so the check below passes only if the reload takes
        // RG_WKEND back from the backup.
        clock.mActReg = Clock.RG_AUTO;
        UnitRig.load(LOCAL, "", "");
        assertEquals(-1, UnitRig.device(1, 1, 1).toestand);
        assertEquals(40, UnitRig.device(1, 2, 1).toestand);
        assertEquals(-1, UnitRig.device(0, 54, 1).toestand);
        assertEquals(Clock.RG_WKEND, clock.mActReg);
        clock.Do(0, (byte) 1, (byte) 0);
    }

    @Test
    public void serviceRecordSurvivesTheFirstRestartAfterTheLayoutIsBuilt() throws Exception {
        // this JVM's start built the layout on a blank backup RAM; the next start reads it back
        TDSMain.cu.mService.mLastReset = 0x0102030405060708L;
        TDSBackupQueue.push(TDSMain.cu.mService);
        TTAddress adr = TDSMain.cu.mService.GetAddress();
        // The record is the state byte followed by mLastReset's eight bytes, most significant
        // first, so 0x0102030405060708 becomes 1 to 8.
        byte[] expected = {TDSMain.cu.mService.toestand, 1, 2, 3, 4, 5, 6, 7, 8};
        // The push is queued, so this polls the live backup for up to 8 s until the record
        // matches.
        UnitRig.waitFor(() -> java.util.Arrays.equals(expected, TDSMain.cu.mBackUp.get(adr)), 8000);
        // A fresh queue reads the stored records as the next start would, without the state held
        // by the running one.
        TDSBackupQueue nextStart = new TDSBackupQueue();
        assertArrayEquals(expected, nextStart.get(adr));
    }

    @Test
    public void logLinesGoThroughTheBackupRamToTheDaysLogFileAndItsCopy() throws Exception {
        // The nano time makes the line unique, so text left by an earlier run cannot satisfy the
        // checks.
        String text = "backup test line " + System.nanoTime();
        // a line logged while a save runs waits in the logger until a later line, and a save that
        // starts before the line is in the backup RAM leaves it for the next save
        UnitRig.waitFor(() -> TDSMain.cu.log.mythread == null || !TDSMain.cu.log.mythread.isAlive(), 10000);
        TDSMain.cu.log.Log(4, text);
        UnitRig.waitFor(() -> inBackup(text), 8000);
        TDSMain.cu.log.SaveLogNow();
        UnitRig.waitFor(() -> copyOf(text) != null, 10000);
        File copy = copyOf(text);
        // The copy's name must begin with the log date that LogDate gives for the current time.
        assertTrue(copy.getName().startsWith(TDSMain.cu.log.LogDate(System.currentTimeMillis())));
        // A file whose path is /temp/log with the copy's name appended must exist as well.
        assertTrue(new File("/temp/log" + copy.getName()).exists());
    }

    /**
     * Log records sit at addresses of this cpu with group -1 and numbers 1 up to getLogCnt; slots
     * that come back null are passed over.
     */
    static boolean inBackup(String text) {
        for (int c = 1; c <= TDSMain.cu.mBackUp.getLogCnt(); c++) {
            byte[] rec = TDSMain.cu.mBackUp.get(new TTAddress(TDSMain.cu.cpu, (byte) -1, (short) c));
            if (rec != null && new String(rec).contains(text)) {
                return true;
            }
        }
        return false;
    }

    static File copyOf(String text) throws Exception {
        // listFiles gives null while the folder is missing, so the loop then runs over an empty
        // array and the wait polls again instead of throwing.
        File[] copies = new File("/data/log/httpgui/templog").listFiles();
        for (File f : copies == null ? new File[0] : copies) {
            if (new String(Files.readAllBytes(f.toPath())).contains(text)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void tenthErrorSwitchesTheErrorLedOn() throws Exception {
        // panel.out lies in the folder of the file that FAKETIME_TIMESTAMP_FILE names; its length
        // now marks where this test's output starts, so older 3T1 text does not count.
        File panel = new File(new File(System.getenv("FAKETIME_TIMESTAMP_FILE")).getParentFile(), "panel.out");
        long before = panel.length();
        TDSMain.cu.log.mErrorCnt = 0;
        // Ten level-2 lines starting from a zero count reach the tenth error, which must put 3T1
        // on the panel.
        for (int i = 0; i < 10; i++) {
            TDSMain.cu.log.Log(2, "test error " + i);
        }
        UnitRig.waitFor(() -> new String(Files.readAllBytes(panel.toPath())).substring((int) before).contains("3T1"), 8000);
        TDSMain.cu.log.mErrorCnt = 0;
        TDSMain.cu.mIOCommands.mBeep = true;
    }

    @Test
    public void panelCommandAfterStrayCharactersIsTaken() throws Exception {
        File panel = new File(new File(System.getenv("FAKETIME_TIMESTAMP_FILE")).getParentFile(), "panel.in");
        TDSMain.cu.log.mErrorCnt = 5;
        // A stray line goes first; the 3PB line after it must still be taken, which the count
        // dropping from 5 to 0 shows.
        UnitRig.write(panel.getPath(), "x\n".getBytes());
        UnitRig.write(panel.getPath(), "3PB\n".getBytes());
        UnitRig.waitFor(() -> TDSMain.cu.log.mErrorCnt == 0, 8000);
    }
}
