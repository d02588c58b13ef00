package TelmeTia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import IxsaZa.TempSensor;

import Main.TDSMain;
import Main.UnitRig;

import VelleTec.TDSOutputMessage;

import ZendaTor.BusAddress;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The airco interfaces of bus 5 with their zones, each driver run behind the TDS15200 licence (as
 * AircoInterface.Start does when it holds one) against an HTTP server in the test that keeps the
 * units' state: Daikin zones 1 and 2, Mitsubishi group 5.
 */
public class AircoTest {

    static HttpServer daikin;
    static HttpServer mitsubishi;
    /** Daikin: zone to {temperature, target}; the zone count of the last set frame. */
    static final Map<Integer, float[]> zones = new HashMap<>();
    static volatile int setRecords = -1;
    static volatile int setZone0 = 0;
    /** Mitsubishi: group 5's set temperature; the HTTP status it answers with. */
    static volatile String setTemp = "22";
    static volatile int status = 200;

    @BeforeClass
    public static void start() throws Exception {
        zones.put(1, new float[]{21.5f, 22.0f});
        zones.put(2, new float[]{19.0f, 20.0f});
        daikin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        daikin.createContext("/", ex -> {
            ByteBuffer in = ByteBuffer.wrap(ex.getRequestBody().readAllBytes()).order(ByteOrder.LITTLE_ENDIAN);
            int command = in.getInt(4);
            ByteBuffer out;
            if (command == 70006) {
                // set frame: record count at 8, records of 24 bytes from 32, target float at 16
                setRecords = in.get(8);
                for (int r = 0; r < setRecords; r++) {
                    int zone = in.get(32 + 24 * r);
                    float target = in.getFloat(32 + 24 * r + 16);
                    if (zone == 0) {
                        setZone0++;
                    } else if (target >= 16 && target <= 32) {
                        zones.get(zone)[1] = target;
                    }
                }
                out = ByteBuffer.allocate(8 + 32).order(ByteOrder.LITTLE_ENDIAN);
                out.putInt(0, 40).putInt(4, 70007);
            } else {
                // status report: zone count at body 20, records of 32 bytes from body 24
                out = ByteBuffer.allocate(8 + 24 + 32 * zones.size()).order(ByteOrder.LITTLE_ENDIAN);
                out.putInt(0, out.capacity()).putInt(4, 70005).put(8 + 20, (byte) zones.size());
                int r = 8 + 24;
                for (Map.Entry<Integer, float[]> z : zones.entrySet()) {
                    out.put(r, z.getKey().byteValue()).put(r + 4, (byte) 1).put(r + 8, (byte) 1).put(r + 10, (byte) 2);
                    out.putFloat(r + 20, z.getValue()[0]).putFloat(r + 24, z.getValue()[1]);
                    r += 32;
                }
            }
            ex.sendResponseHeaders(200, out.capacity());
            ex.getResponseBody().write(out.array());
            ex.close();
        });
        daikin.start();
        mitsubishi = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mitsubishi.createContext("/servlet/MIMEReceiveServlet", ex -> {
            String xml = new String(ex.getRequestBody().readAllBytes(), "ASCII");
            String reply;
            if (xml.contains("<Command>setRequest</Command>")) {
                Matcher m = Pattern.compile("Group=\"5\"[^/]*SetTemp=\"(\\d+)\"").matcher(xml);
                if (m.find() && Integer.parseInt(m.group(1)) >= 17 && Integer.parseInt(m.group(1)) <= 28) {
                    setTemp = m.group(1);
                }
                reply = "<Packet><Command>setResponse</Command></Packet>";
            } else {
                reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet><Command>getResponse</Command><DatabaseManager>"
                        + "<Mnet Group=\"5\" Drive=\"ON\" Mode=\"HEAT\" SetTemp=\"" + setTemp + "\" InletTemp=\"21.5\" "
                        + "AirDirection=\"SWING\" FanSpeed=\"LOW\" ErrorSign=\"OFF\"/></DatabaseManager></Packet>";
            }
            byte[] body = reply.getBytes("ASCII");
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        mitsubishi.start();
        UnitRig.load("I;45;Daikin;1;5;1\no;127.0.0.1;" + daikin.getAddress().getPort() + "\n"
                + "+;0;20;1;Office;101\no;1;3\n+;1;20;2;Meeting;101\no;2;3\n\n"
                + "I;49;Mitsubishi;1;5;2\no;127.0.0.1;" + mitsubishi.getAddress().getPort() + "\n"
                + "+;0;20;3;Hall;101\no;5\n\n", "", "S;4097;2940;25;2880;3030\nS;4098;2940;25;2880;3030\nS;4099;2940;25;2880;3030\n");
    }

    @AfterClass
    public static void stop() {
        for (byte a = 1; a <= 2; a++) {
            ((AircoInterface) TDSMain.cu.interfaces.get(new BusAddress((byte) 5, a, (byte) 1))).mDriver.Stop();
        }
        daikin.stop(0);
        mitsubishi.stop(0);
    }

    /** What AircoInterface.Start does with a licence. */
    static AircoInterface behindTheLicence(int address, String name) throws Exception {
        assertTrue(UnitRig.logged("No valid License for Airco Interface: " + name));
        AircoInterface intf = (AircoInterface) TDSMain.cu.interfaces.get(new BusAddress((byte) 5, (byte) address, (byte) 1));
        intf.mDriver.SetSensors(intf.mSensorzones);
        intf.mDriver.Start();
        return intf;
    }

    @Test
    public void daikinZonesReachTheirSensorsAndASetpointReachesTheUnit() throws Exception {
        AircoInterface intf = behindTheLicence(1, "Daikin");
        TempSensor office = (TempSensor) UnitRig.device(1, 20, 1);
        UnitRig.waitFor(() -> office.niveau == 2945 && office.mPower, 15000);
        UnitRig.waitFor(() -> ((TempSensor) UnitRig.device(1, 20, 2)).niveau == 2920, 8000);
        // a set point changed on the unit reaches the sensor
        zones.get(1)[1] = 23.0f;
        UnitRig.waitFor(() -> office.mDisplayTarget == 2960, 15000);
        // one step up on the sensor reaches the unit
        office.Do(1, (byte) 21, (byte) 0);
        UnitRig.waitFor(() -> zones.get(1)[1] == 23.5f, 15000);
        assertEquals(1, setRecords);
        // a batch of a 22 for one zone and a 23 for another carries only the 22
        synchronized (intf.mDriver.inputQ) {
            intf.mDriver.inputQ.add(new TDSOutputMessage((byte) 22, UnitRig.device(1, 20, 2), (byte) 0));
            intf.mDriver.inputQ.add(new TDSOutputMessage((byte) 23, office, (byte) 0));
        }
        setRecords = -1;
        intf.mDriver.myThread.interrupt();
        UnitRig.waitFor(() -> setRecords != -1, 15000);
        assertEquals(1, setRecords);
        assertEquals(0, setZone0);
    }

    @Test
    public void mitsubishiGroupReachesItsSensorAndASetpointReachesTheUnit() throws Exception {
        AircoInterface intf = behindTheLicence(2, "Mitsubishi");
        TempSensor hall = (TempSensor) UnitRig.device(1, 20, 3);
        UnitRig.waitFor(() -> hall.niveau == 2945 && hall.mPower, 15000);
        setTemp = "24";
        UnitRig.waitFor(() -> hall.mDisplayTarget == 2970, 15000);
        // two steps up given while the driver is busy (held at its queue): the set it sends next
        // reaches the unit even when the interrupt cuts the wait for its reply
        synchronized (intf.mDriver.inputQ) {
            intf.mDriver.myThread.interrupt();
            UnitRig.waitFor(() -> intf.mDriver.myThread.getState() == Thread.State.BLOCKED, 8000);
            hall.Do(1, (byte) 21, (byte) 0);
            hall.Do(1, (byte) 21, (byte) 0);
        }
        UnitRig.waitFor(() -> setTemp.equals("25"), 15000);
        // an HTTP error from the unit marks the interface
        status = 500;
        UnitRig.waitFor(() -> intf.mError == 111, 15000);
        assertTrue(UnitRig.logged("Received HTTP Error code 500"));
        status = 200;
    }
}
