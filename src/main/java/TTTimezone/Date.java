package TTTimezone;

/**
 * A moment of the centrale's clock, in milliseconds since 1970.
 */
public class Date implements Comparable {

    public long time;

    public Date() {
        this(System.currentTimeMillis());
    }

    public Date(long time) {
        this.time = time;
    }

    public int compareTo(Object o) {
        long other = ((Date) o).time;
        return (time < other) ? -1 : ((time == other) ? 0 : 1);
    }

    /**
     * The clocks.ini form, dd/MM/yyyy HH:mm:ss, in the zone that readFile parses it with.
     */
    public String SimpleDateFormat() {
        return new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new java.util.Date(time));
    }

    /**
     * As java.util.Date writes it, in the centrale's zone.
     */
    public String toString() {
        java.text.SimpleDateFormat f = new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", java.util.Locale.US);
        f.setTimeZone(TimeZone.getDefault().mZone);
        return f.format(new java.util.Date(time));
    }
}
