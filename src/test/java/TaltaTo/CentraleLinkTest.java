package TaltaTo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import IxsaZa.TTDevice;
import Main.TDSMain;
import Main.UnitRig;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Centrale 1 with config.ini's M line for centrale 2 at 127.0.0.2; the test is centrale 2 on a
 * socket from that address to port 55958. A key on 1 switches a relay of 2, 1 keeps 2's states.
 */
public class CentraleLinkTest {

    static final String KEY = ";true;true;false;false;0;0;true\n";

    Socket link;
    boolean answerAlives = true;

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.LINKS = "M 2 02:00:00:00:00:02 100000002 127.0.0.2 55958\n";
        UnitRig.load("I;2;Keys;1;1;4\n+;0;52;1;Remote" + KEY + "-;k;1;2;1;1;-1;0;0\n\n"
                + "I;101;Relays;1;1;2\n+;0;1;1;Local\n\n"
                + "I;101;Relays 2;2;1;2\n+;0;1;1;Remote\n\n", "", "");
    }

    @AfterClass
    public static void unload() {
        // a reload reads config.ini's M lines into the table without emptying it
        UnitRig.LINKS = "";
        TDSMain.cu.centrales.clear();
    }

    /** Connects as centrale 2 until the manager lists this socket (its connector may be trying too). */
    @Before
    public void connect() throws Exception {
        long end = System.nanoTime() + 30000000000L;
        while (true) {
            Socket s = new Socket();
            s.bind(new InetSocketAddress("127.0.0.2", 0));
            s.connect(new InetSocketAddress("127.0.0.1", 55958));
            s.setSoTimeout(1000);
            try {
                UnitRig.waitFor(() -> {
                    CentraleConnection cc = (CentraleConnection) TDSMain.cu.mCentraleMan.mConnections.get(2);
                    return cc != null && cc.mClient.getPort() == s.getLocalPort();
                }, 3000);
                link = s;
                return;
            } catch (AssertionError e) {
                s.close();
                if (System.nanoTime() > end) {
                    throw e;
                }
            }
        }
    }

    @After
    public void close() throws Exception {
        link.close();
    }

    void send(int... bytes) throws Exception {
        byte[] b = new byte[bytes.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) bytes[i];
        }
        link.getOutputStream().write(b);
        link.getOutputStream().flush();
    }

    /**
     * Reads frames (STX, type, length high and low, from, to ...) until one equals the bytes;
     * answers alive requests on the way unless told not to. Null at the end of the link.
     */
    byte[] next(long ms, int... expected) throws Exception {
        byte[] want = new byte[expected.length];
        for (int i = 0; i < want.length; i++) {
            want[i] = (byte) expected[i];
        }
        InputStream in = link.getInputStream();
        long end = System.nanoTime() + ms * 1000000;
        while (System.nanoTime() < end) {
            byte[] head = new byte[4];
            try {
                if (in.readNBytes(head, 0, 1) < 1) {
                    return null;
                }
            } catch (SocketTimeoutException e) {
                continue;
            }
            assertEquals(3, in.readNBytes(head, 1, 3));
            byte[] f = Arrays.copyOf(head, ((head[2] & 0xFF) << 8) + (head[3] & 0xFF));
            assertEquals(f.length - 4, in.readNBytes(f, 4, f.length - 4));
            if (answerAlives && f[1] == CentraleManager.IPALIVE && f[5] > 0) {
                send(2, 4, 0, 7, 2, -1, 0);
            }
            if (Arrays.equals(f, want)) {
                return f;
            }
        }
        throw new AssertionError("no frame " + Arrays.toString(want));
    }

    @Test
    public void keyForRelayOfCentrale2GoesOutAsASetFrame() throws Exception {
        UnitRig.key(4, 1);
        // set: relay 1 (fnc 1, number 0001), command 1 (toggle), act 1, level ff, option 0
        assertNotNull(next(8000, 2, 1, 0, 14, 1, 2, 1, 0, 1, 1, 1, 0xff, 0, 0));
    }

    @Test
    public void setFromCentrale2SwitchesTheLocalRelayAndItsStateIsReported() throws Exception {
        TTDevice relay = UnitRig.device(1, 1, 1);
        if (relay.toestand != 0) {
            relay.Do(0, (byte) 0, (byte) 0);
            next(8000, 2, 2, 0, 14, 1, 2, 1, 1, 0, 1, 0, 0, 0, 0);
        }
        // for centrale 3: not taken
        send(2, 1, 0, 14, 2, 3, 1, 0, 1, 5, 1, 0xff, 0, 0);
        assertTrue(UnitRig.logged("The Destination adres (3) is not this central unit (1)"));
        assertEquals(0, relay.toestand);
        long mark = UnitRig.mark();
        send(2, 1, 0, 14, 2, 1, 1, 0, 1, 5, 1, 0xff, 0, 0);
        assertNotNull(UnitRig.await(mark, 2, 16));
        UnitRig.state(relay, -1);
        // report: fnc 1, one device from 0001, error 0, state ff, end of the fnc
        assertNotNull(next(8000, 2, 2, 0, 14, 1, 2, 1, 1, 0, 1, 0, 0xff, 0, 0));
        assertTrue(UnitRig.logged("A;2,0,0;1,1,1"));
    }

    @Test
    public void reportOfCentrale2InTwoPiecesSetsItsRelayAndSkipsAnUnknownOne() throws Exception {
        TTDevice remote = UnitRig.device(2, 1, 1);
        send(2, 2, 0, 14, 2, 1, 1, 1, 0, 1, 0, 0, 0, 0);
        UnitRig.state(remote, 0);
        long mark = UnitRig.mark();
        // relay 99 (not known here) then relay 1 on, the frame cut after its eighth byte
        send(2, 2, 0, 19, 2, 1, 1, 1, 0);
        Thread.sleep(300);
        send(99, 0, 0, 1, 0, 1, 0, 0xff, 0, 0);
        UnitRig.state(remote, -1);
        assertEquals(0, remote.mError);
        assertTrue(UnitRig.logged("Received report for unknown device: cen = 2, fnc = 1, ld = 99"));
        // the key that switches it shows its state
        byte[] led = UnitRig.await(mark, 4, 4);
        assertNotNull(led);
        assertEquals(1, UnitRig.data(led)[0]);
    }

    @Test
    public void statesGoToTheLinkedCentraleEveryRound() throws Exception {
        // the clock's lock, sent with the states when the link starts and at each later round
        int[] lock = {2, 3, 0, 11, 1, 2, 14, 0, 0, 1, 0};
        assertNotNull(next(8000, lock));
        assertNotNull(next(30000, lock));
        assertNotNull(next(30000, lock));
    }

    @Test
    public void linkFromAnAddressOfNoCentraleIsClosed() throws Exception {
        try (Socket s = new Socket()) {
            s.bind(new InetSocketAddress("127.0.0.3", 0));
            s.connect(new InetSocketAddress("127.0.0.1", 55958));
            s.setSoTimeout(8000);
            assertEquals(-1, s.getInputStream().read());
        }
        assertTrue(UnitRig.logged("A central unit connection was made from a device that is not in the central unit list"));
    }

    @Test
    public void aliveIsAnsweredAndALinkThatStopsAnsweringIsClosed() throws Exception {
        // first in a frame of 1600 bytes, more than one read takes
        int[] big = new int[1600];
        System.arraycopy(new int[]{2, 4, 0x06, 0x40, 2, 1, 0}, 0, big, 0, 7);
        send(big);
        assertNotNull(next(8000, 2, 4, 0, 7, 1, -2, 0));
        send(2, 4, 0, 7, 2, 1, 0);
        // the answer goes to -1: no answer to it is asked
        assertNotNull(next(8000, 2, 4, 0, 7, 1, -2, 0));
        answerAlives = false;
        assertEquals(null, next(40000, 0));
        assertTrue(UnitRig.logged("No 'Alive' received from central unit 2"));
        // the connection's thread closes the socket, then the devices of 2 get error 3
        UnitRig.waitFor(() -> UnitRig.device(2, 1, 1).mError == 3, 5000);
    }
}
