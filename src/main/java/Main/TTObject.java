package Main;

/**
 * Common base of devices and interfaces. TDSUpdateQueue links queued objects through QNxt and
 * QPrv; QPrv null means the object is not queued (or is the first one).
 */
public class TTObject {
    public TTObject QNxt = null;
    public TTObject QPrv = null;

    /**
     * Display text for a line. Objects without display text give an empty line.
     */
    public String getLine(byte index) {
        return "";
    }

    public byte LineCount() {
        return 0;
    }
}
