package ZendaTor;

import static Main.UnitRig.KEY;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import IxsaZa.TTDevice;

import Main.UnitRig;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the centrale watches its interfaces: probes, ready reports, send errors and input it
 * rejects.
 */
public class InterfaceTest {

    static long loaded;

    @BeforeClass
    public static void load() throws Exception {
        loaded = new File("output.txt").length();
        UnitRig.load("I;2;Keys;1;1;1\n+;0;52;1;Key" + KEY + "-;k;1;1;1;1;-1;0;0\n\n"
                + "I;101;Relays;1;1;2\n+;0;1;1;Light\n\n", "", "");
    }

    @Test
    public void searcherProbesAnInterfaceAfterTheLoad() throws Exception {
        // the first interface of its list gets the probe with its LED bytes
        byte[] probe = UnitRig.await(loaded, 2, 4);
        if (probe == null) {
            probe = UnitRig.await(loaded, 1, 4);
        }
        assertNotNull(probe);
        assertTrue(probe.length == 7);
    }

    @Test
    public void readyReportReprogramsTheInterface() throws Exception {
        long mark = UnitRig.mark();
        UnitRig.input(255, 2, 5, 0);
        assertNotNull(UnitRig.await(mark, 2, 16));
    }

    @Test
    public void sendErrorIsLoggedAndReachesTheDevicesUntilTheInterfaceAnswers() throws Exception {
        TTDevice relay = UnitRig.device(1, 1, 1);
        UnitRig.input(2, 111, 16);
        UnitRig.waitFor(() -> relay.mError == 111, 8000);
        assertTrue(UnitRig.logged("BUS 1: Send errornr 111 to 2"));
        long mark = UnitRig.mark();
        UnitRig.input(255, 2, 13, 0);
        UnitRig.waitFor(() -> relay.mError == 0, 8000);
        assertNotNull(UnitRig.await(mark, 2, 16));
    }

    @Test
    public void unknownAddressAndKeyWithoutButtonAreOnlyLogged() throws Exception {
        UnitRig.input(255, 9, 1, 1, 1);
        assertTrue(UnitRig.logged("Interface not defined in nbt: 9 (bus = 1)"));
        UnitRig.key(1, 5);
        assertTrue(UnitRig.logged("L;B;1,1,1;5;1;0"));
    }
}
