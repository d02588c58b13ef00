package Main;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs the centrale as TDSMain does, in the test JVM's folder inside stubs/unit.sh, with bus 1 in
 * the program's own file mode: frames for the program are lines of input.txt, and what it sends
 * lands in output.txt.
 */
public class UnitRig {

    public static final String HEADER = "TTHIF\nrig.nbt\n3.2.88\n1\n1\n0\n";
    public static String G_LINE = "G;0;0;12;2;86;5;5;1;5;3;3;1;1;1;1;1;0;0;true;0;0;0;0;0;0;000000;0;true;0;false;127.0.0.1;2525;centrale@example.org;Centrale;true\n";

    /** The fields of a key's '+' line after its name: a plain key without feedback. */
    public static final String KEY = ";true;true;false;false;0;0;false\n";

    /** M lines for config.ini: the other centrales this one links to. */
    public static String LINKS = "";

    private static Thread main;

    /**
     * Writes the configuration (local.ini gets the header, the G line and the closing TTHIF) and
     * starts the centrale, or reloads it when it runs.
     */
    public static synchronized void load(String local, String clocks, String sensors) throws Exception {
        load(local, clocks, sensors, "");
    }

    /** As above, with the C lines of cards.ini. */
    public static synchronized void load(String local, String clocks, String sensors, String cards) throws Exception {
        write("config.ini", ("TTCIF\nC 1 0 0\n" + LINKS + "+ 1 AUTOBUS input.txt\n").getBytes());
        write("local.ini", utf16(HEADER + local + G_LINE + "TTHIF\n"));
        write("clocks.ini", ("TTHIF\n1\n" + clocks + "TTHIF\n").getBytes());
        if (sensors != null) {
            write("sensors.ini", ("TTHIF\n1\n" + sensors + "TTHIF\n").getBytes());
        }
        write("cards.ini", utf16("TTHIF\n1\n" + cards + "TTHIF\n"));
        if (main == null) {
            write("input.txt", new byte[0]);
            main = new Thread(() -> TDSMain.main(new String[0]), "TDSMain");
            main.setDaemon(true);
            main.start();
            waitFor(() -> TDSMain.cu != null && !TDSMain.cu.mStarting, 60000);
        } else {
            TDSMain.cu.setReloadNBT();
            waitFor(() -> !TDSMain.cu.mReloadNBT, 60000);
        }
        Thread.sleep(500);
    }

    /** The text in UTF-16LE with its byte-order mark and CR LF line ends, as local.ini and cards.ini are kept. */
    public static byte[] utf16(String text) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        b.write(new byte[]{(byte) 0xFF, (byte) 0xFE});
        b.write(text.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_16LE));
        return b.toByteArray();
    }

    public static void write(String name, byte[] data) throws Exception {
        try (FileOutputStream f = new FileOutputStream(name)) {
            f.write(data);
        }
    }

    private static long lastInput = 0;

    /**
     * Gives the program one frame from an interface, as the bus listener reads it. The listener
     * takes one line a poll (at least once a second), so lines are given a little over a second
     * apart.
     */
    public static synchronized void input(int... bytes) throws Exception {
        long wait = 1100 - (System.nanoTime() - lastInput) / 1000000;
        if (wait > 0) {
            Thread.sleep(wait);
        }
        StringBuilder s = new StringBuilder();
        for (int v : bytes) {
            s.append(s.length() == 0 ? "" : ",").append(v);
        }
        try (FileOutputStream f = new FileOutputStream("input.txt", true)) {
            f.write((s + "\n").getBytes());
        }
        lastInput = System.nanoTime();
    }

    /** A short press (command 1) of key 1..8 on the input interface at the address. */
    public static void key(int address, int key) throws Exception {
        input(255, address, 1, 1, key);
    }

    /** The device of this centrale (or of centrale 0 for functions) with the function and number. */
    public static IxsaZa.TTDevice device(int centrale, int fnc, int number) {
        return (IxsaZa.TTDevice) TDSMain.cu.devices.get(new IxsaZa.TTAddress((byte) centrale, (byte) fnc, (short) number));
    }

    /** Waits until the device's state is the value. */
    public static void state(IxsaZa.TTDevice dev, int value) throws Exception {
        waitFor(() -> dev.toestand == (byte) value, 8000);
    }

    /** Where the next frame to the bus will start, once the frames already queued are out. */
    public static long mark() throws Exception {
        long size = -1;
        while (size != new File("output.txt").length()) {
            size = new File("output.txt").length();
            Thread.sleep(300);
        }
        return size;
    }

    /** The frames written to the bus since the mark. */
    public static List<byte[]> frames(long mark) throws Exception {
        List<byte[]> out = new ArrayList<>();
        byte[] all = Files.readAllBytes(new File("output.txt").toPath());
        int i = (int) mark;
        while (i + 1 < all.length) {
            int n;
            if ((all[i + 1] & 0xFF) == 0xFF && i + 3 < all.length) {
                n = ((all[i + 2] & 0x1F) == 0x1F) ? ((all[i + 4] & 0xFF) * 256 + (all[i + 5] & 0xFF) + 7) : ((all[i + 3] & 0xFF) + 5);
            } else if ((all[i] & 0xFF) == 0xFE) {
                n = (all[i + 2] & 0xFF) + 5;
            } else {
                n = 2;
            }
            n = Math.min(n, all.length - i);
            byte[] f = new byte[n];
            System.arraycopy(all, i, f, 0, n);
            out.add(f);
            i += n;
        }
        return out;
    }

    /** Waits for a frame to the address with the command (short or long form) since the mark. */
    public static byte[] await(long mark, int address, int command) throws Exception {
        long end = System.nanoTime() + 8000000000L;
        while (System.nanoTime() < end) {
            for (byte[] f : frames(mark)) {
                if (f.length > 3 && (f[0] & 0xFF) == address && (f[1] & 0xFF) == 0xFF) {
                    int cmd = ((f[2] & 0x1F) == 0x1F) ? (f[3] & 0xFF) : (f[2] & 0x1F);
                    if (cmd == command) {
                        return f;
                    }
                }
            }
            Thread.sleep(100);
        }
        return null;
    }

    /** The data bytes of a short or long frame. */
    public static byte[] data(byte[] f) {
        boolean lng = (f[2] & 0x1F) == 0x1F;
        int start = lng ? 6 : 4;
        byte[] d = new byte[f.length - start - 1];
        System.arraycopy(f, start, d, 0, d.length);
        return d;
    }

    /** Waits until a log line holding the text is in the backup RAM or a saved log file. */
    public static boolean logged(String text) throws Exception {
        long end = System.nanoTime() + 8000000000L;
        while (System.nanoTime() < end) {
            if (logText().contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    /** The log lines in the saved files, in the backup RAM and still waiting in the logger. */
    public static String logText() throws Exception {
        StringBuilder s = new StringBuilder();
        java.lang.reflect.Field queue = IxsaZa.TTLogger.class.getDeclaredField("queuestrings");
        queue.setAccessible(true);
        synchronized (TDSMain.cu.log) {
            for (Object line : (java.util.Vector) queue.get(TDSMain.cu.log)) {
                s.append(line).append('\n');
            }
        }
        File[] saved = new File("/temp").listFiles((d, n) -> n.startsWith("log"));
        for (File f : saved == null ? new File[0] : saved) {
            s.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1));
        }
        try (RandomAccessFile ram = new RandomAccessFile("/dev/backupram", "r")) {
            ram.seek(80);
            int off = ram.readInt();
            ram.seek(off);
            int cnt = ram.readInt();
            byte[] rec = new byte[256];
            for (int n = 1; n <= cnt && n <= 1000; n++) {
                ram.seek(off + 256L * n);
                ram.readFully(rec);
                s.append(new String(rec, StandardCharsets.ISO_8859_1).trim()).append('\n');
            }
        }
        return s.toString();
    }

    /**
     * Sets the unit's clock (libfaketime's offset file, see stubs/unit.sh) to the local time
     * "yyyy-MM-dd HH:mm:ss"; null puts it back to the real time.
     */
    public static void clock(String time) throws Exception {
        File f = new File(System.getenv("FAKETIME_TIMESTAMP_FILE"));
        long offset = Long.parseLong(new String(Files.readAllBytes(f.toPath())).trim());
        long real = System.currentTimeMillis() / 1000 - offset;
        long target = time == null ? real : new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(time).getTime() / 1000;
        write(f.getPath(), String.format("%+d\n", target - real).getBytes());
        Thread.sleep(1500);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    public static void waitFor(Condition c, long ms) throws Exception {
        long end = System.nanoTime() + ms * 1000000;
        while (!c.met()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }
}
