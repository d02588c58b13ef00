/*
 * Loads a layout with a function and an interface of kinds the centrale does not know, one key,
 * one relay and an empty key interface at address 150. It then checks the frames the centrale
 * writes to its interfaces and how it takes raw input. Frames are found with UnitRig.await from a
 * mark, raw input is fed with UnitRig.input, and log lines are searched with UnitRig.logged.
 */
package ZendaTor;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import IxsaZa.TTDevice;

import Main.TDSMain;
import Main.UnitRig;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the centrale watches its interfaces: probes, ready reports, send errors and input it
 * rejects.
 */
public class InterfaceTest {

    /**
     * Length of output.txt before the load, used as the mark from which the probe sent after the
     * load is searched.
     */
    static long loaded;

    @BeforeClass
    public static void load() throws Exception {
        loaded = new File("output.txt").length();
        // a function and an Ethernet interface of kinds it does not know are passed over
        UnitRig.load("F;77;1;Unknown\n\nI;46;Unknown;1;5;9\n\n"
                + "I;2;Keys;1;1;1\n+;0;52;1;Key" + KEY + "-;k;1;1;1;1;-1;0;0\n\n"
                + "I;101;Relays;1;1;2\n+;0;1;1;Light\n\nI;2;Keys 150;1;1;150\n\n", "", "");
    }

    @Test
    public void searcherProbesAnInterfaceAfterTheLoad() throws Exception {
        // the first interface of its list gets the probe with its LED bytes
        byte[] probe = UnitRig.await(loaded, 2, 4);
        // When address 2 got no command-4 frame, the probe is looked for on address 1.
        if (probe == null) {
            probe = UnitRig.await(loaded, 1, 4);
        }
        assertNotNull(probe);
        assertTrue(probe.length == 7);
    }

    @Test
    public void readyReportReprogramsTheInterface() throws Exception {
        long mark = UnitRig.mark();
        // A ready report from address 2 must be answered with a command-16 frame that programs the
        // interface again.
        UnitRig.input(255, 2, 5, 0);
        assertNotNull(UnitRig.await(mark, 2, 16));
    }

    @Test
    public void sendErrorIsLoggedAndReachesTheDevicesUntilTheInterfaceAnswers() throws Exception {
        TTDevice relay = UnitRig.device(1, 1, 1);
        // Error 111 on a send to address 2 is put on the relay behind it and logged.
        UnitRig.input(2, 111, 16);
        UnitRig.waitFor(() -> relay.mError == 111, 8000);
        assertTrue(UnitRig.logged("BUS 1: Send errornr 111 to 2"));
        long mark = UnitRig.mark();
        // The interface answering clears the relay's error and is programmed again with command
        // 16.
        UnitRig.input(255, 2, 13, 0);
        UnitRig.waitFor(() -> relay.mError == 0, 8000);
        assertNotNull(UnitRig.await(mark, 2, 16));
    }

    @Test
    public void stateRegistersOfAnInterfaceAbove127AreKept() throws Exception {
        // Address 150 is above 127, and the two bytes after 3 and 0 must be stored as its state
        // registers.
        UnitRig.input(255, 150, 28, 3, 0, 7, 8);
        UnitRig.waitFor(() -> TDSMain.cu.busses[1].listener.mAdresInfo[150].mStateRegisters != null, 8000);
        assertArrayEquals(new byte[]{7, 8}, TDSMain.cu.busses[1].listener.mAdresInfo[150].mStateRegisters);
    }

    @Test
    public void linesGivenTogetherAreAllRead() throws Exception {
        TTDevice relay = UnitRig.device(1, 1, 1);
        int before = relay.toestand;
        Thread.sleep(1100);
        // one write with two frames: key 1 of address 1 and a key of the unknown address 10
        try (FileOutputStream f = new FileOutputStream("input.txt", true)) {
            f.write("255,1,1,1,1\n255,10,1,1,1\n".getBytes());
        }
        // The relay toggles from its earlier state, showing the first frame was read, and the log
        // line below shows the second was read too.
        UnitRig.state(relay, before == 0 ? -1 : 0);
        assertTrue(UnitRig.logged("Interface not defined in nbt: 10 (bus = 1)"));
    }

    @Test
    public void unknownAddressAndKeyWithoutButtonAreOnlyLogged() throws Exception {
        // Address 9 has no interface in the layout, so its frame is only logged.
        UnitRig.input(255, 9, 1, 1, 1);
        assertTrue(UnitRig.logged("Interface not defined in nbt: 9 (bus = 1)"));
        // Index 4 on interface 1 has no button line, so the press leaves only an L;B log line.
        UnitRig.key(1, 5);
        assertTrue(UnitRig.logged("L;B;1,1,1;5;1;0"));
    }
}
