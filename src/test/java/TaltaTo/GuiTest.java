package TaltaTo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import Main.TDSMain;
import Main.UnitRig;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The two GUI servers as a client meets them without a licence, and a GUI connection behind the
 * sign-on (as ServerManager.AddSocket registers one when it holds a licence).
 */
public class GuiTest {

    @BeforeClass
    public static void load() throws Exception {
        UnitRig.load("I;101;Relays;1;1;2\n+;0;1;1;Light\n\nI;20;Display;1;1;130\n+;0;30;386;Lcd\n\n", "", "");
    }

    /** A GUI frame: STX, length, command and data, checksum over all before it. */
    static byte[] frame(int... cmdAndData) {
        byte[] f = new byte[cmdAndData.length + 3];
        f[0] = 2;
        f[1] = (byte) (cmdAndData.length + 2);
        for (int i = 0; i < cmdAndData.length; i++) {
            f[2 + i] = (byte) cmdAndData[i];
        }
        for (int i = 0; i < f.length - 1; i++) {
            f[f.length - 1] += f[i];
        }
        return f;
    }

    @Test
    public void openPortClosesAClientWithoutLicence() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 55957)) {
            s.setSoTimeout(5000);
            assertEquals(-1, s.getInputStream().read());
        }
    }

    @Test
    public void signOnWithAWrongSignatureIsRefused() throws Exception {
        try (Socket s = new Socket("127.0.0.1", 55956)) {
            s.setSoTimeout(8000);
            InputStream in = s.getInputStream();
            byte[] random = in.readNBytes(8);
            assertEquals("end of stream", 8, random.length);
            assertEquals(2, random[0]);
            assertEquals(13, random[2]);
            byte exor = (byte) (random[3] ^ random[4] ^ random[5] ^ random[6]);
            String lic = "TDS15100/full/" + TDSMain.cu.mSerieNummer + "/0/1;"
                    + java.util.Base64.getEncoder().encodeToString(new byte[128]) + ";0";
            byte[] signOn = new byte[lic.length() + 4];
            signOn[0] = 2;
            signOn[1] = (byte) (signOn.length - 1);
            signOn[2] = (byte) (13 ^ exor);
            for (int i = 0; i < lic.length(); i++) {
                signOn[3 + i] = (byte) (lic.charAt(i) ^ exor);
            }
            s.getOutputStream().write(signOn);
            assertEquals(10, in.read());
            assertEquals(-1, in.read());
        }
        assertTrue(UnitRig.logged("Unvalid data for connection from"));
    }

    @Test
    public void framesBehindTheSignOnGetStateAndSetARelay() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
             Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
            client.setSoTimeout(8000);
            GuiConnection gc = new GuiConnection(server.accept(), TDSMain.cu.mServerMan, false);
            // what AddSocket does once CheckOutLicentie granted TDS15132
            gc.start();
            gc.mLicType = "TDS15132";
            Method add = ServerManager.class.getDeclaredMethod("AddSocketToList", GuiConnection.class);
            add.setAccessible(true);
            add.invoke(TDSMain.cu.mServerMan, gc);
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            UnitRig.device(1, 1, 1).Do(0, (byte) 0, (byte) 0);
            // a frame with a wrong checksum is dropped without an answer
            byte[] bad = frame(6, 1, 1, 0, 1);
            bad[bad.length - 1]++;
            out.write(bad);
            // get state: acknowledged with LF, answered with the relay's report (16, cen, fnc,
            // number, error, state)
            out.write(frame(6, 1, 1, 0, 1));
            assertEquals(10, in.read());
            byte[] report = in.readNBytes(10);
            assertArrayEquals(frame(16, 1, 1, 0, 1, UnitRig.device(1, 1, 1).mError, 0), report);
            // set: the relay switches and its bus frame goes out
            long mark = UnitRig.mark();
            out.write(frame(7, 1, 1, 0, 1, -1));
            assertEquals(10, in.read());
            UnitRig.state(UnitRig.device(1, 1, 1), -1);
            byte[] bus = UnitRig.await(mark, 2, 16);
            assertNotNull(bus);
            assertEquals(1, UnitRig.data(bus)[0] & 1);
            assertTrue(UnitRig.logged("Checksum not correct!"));
            // interface info without active search for bus 2, which has none here: error -1
            out.write(frame(5, 1, 2, 3, 0));
            assertEquals(10, in.read());
            assertArrayEquals(frame(5, 1, 2, 3, -1, 0, 0, 0), in.readNBytes(11));
            // a display message for the LCD at address 130 of bus 1
            int[] msg = new int[39];
            msg[0] = 4;
            msg[1] = 1;
            msg[2] = 1;
            msg[3] = 130;
            msg[4] = 1;
            msg[5] = 1;
            for (int i = 0; i < 32; i++) {
                msg[6 + i] = i < 5 ? "Hello".charAt(i) : ' ';
            }
            long shown = UnitRig.mark();
            out.write(frame(msg));
            assertEquals(10, in.read());
            UnitRig.waitFor(() -> UnitRig.frames(shown).stream().anyMatch(
                    f -> (f[0] & 0xFF) == 130 && new String(f, java.nio.charset.StandardCharsets.ISO_8859_1).contains("Hello")), 8000);
            gc.Close();
        }
    }
}
