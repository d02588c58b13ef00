package TTTimezone;

import Main.Globals;

import java.util.SimpleTimeZone;

/**
 * The centrale's zone: the machine's zone with its summer time when Globals.AutoZomerTijd is
 * set, otherwise that zone's standard time all year.
 */
public class TimeZone {

    java.util.TimeZone mZone;

    private TimeZone(java.util.TimeZone zone) {
        mZone = zone;
    }

    /**
     * Read at each call, since local.ini sets AutoZomerTijd after the clocks are made.
     */
    public static TimeZone getDefault() {
        java.util.TimeZone machine = java.util.TimeZone.getDefault();
        if (Globals.AutoZomerTijd) {
            return new TimeZone(machine);
        }
        return new TimeZone(new SimpleTimeZone(machine.getRawOffset(), machine.getID()));
    }

    public boolean inDaylightTime(Date d) {
        return mZone.inDaylightTime(new java.util.Date(d.time));
    }
}
