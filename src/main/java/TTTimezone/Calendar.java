/*
 * Wraps a java.util.GregorianCalendar kept in the zone that TimeZone.getDefault() returns, and
 * that zone depends on Globals.AutoZomerTijd. Every access goes through cal(). When the flag has
 * changed since the last access, cal() moves the wrapped calendar to the new zone and keeps the
 * same instant. add steps days and weeks by fixed multiples of DAY in milliseconds rather than by
 * calendar fields, so a one-hour clock change shifts the local hour. Equality and hashing use only
 * the instant.
 */
package TTTimezone;

import Main.Globals;

/**
 * Calendar of the centrale's clock, in the zone of TimeZone.getDefault(). The field numbers are
 * java.util.Calendar's. Steps of days and weeks are whole periods of 24 hours; the callers
 * correct for a summer-time change themselves.
 */
public abstract class Calendar {

    public static final int YEAR = java.util.Calendar.YEAR;
    public static final int MONTH = java.util.Calendar.MONTH;
    public static final int WEEK_OF_YEAR = java.util.Calendar.WEEK_OF_YEAR;
    public static final int WEEK_OF_MONTH = java.util.Calendar.WEEK_OF_MONTH;
    public static final int DATE = java.util.Calendar.DATE;
    public static final int DAY_OF_MONTH = java.util.Calendar.DAY_OF_MONTH;
    public static final int DAY_OF_YEAR = java.util.Calendar.DAY_OF_YEAR;
    public static final int DAY_OF_WEEK = java.util.Calendar.DAY_OF_WEEK;
    public static final int HOUR = java.util.Calendar.HOUR;
    public static final int HOUR_OF_DAY = java.util.Calendar.HOUR_OF_DAY;
    public static final int MINUTE = java.util.Calendar.MINUTE;
    public static final int SECOND = java.util.Calendar.SECOND;
    public static final int MILLISECOND = java.util.Calendar.MILLISECOND;
    public static final int DST_OFFSET = java.util.Calendar.DST_OFFSET;
    public static final int MONDAY = java.util.Calendar.MONDAY;

    /**
     * One day is 86,400,000 ms. add multiplies it, so in a zone whose clock jumps an hour forward
     * overnight, 07:00 plus one DATE reads 08:00.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    protected java.util.GregorianCalendar mCal;
    /**
     * The value of Globals.AutoZomerTijd that mCal's zone was last chosen for.
     */
    private boolean mSummerTime;

    protected Calendar() {
        mSummerTime = Globals.AutoZomerTijd;
        mCal = new java.util.GregorianCalendar(TimeZone.getDefault().mZone);
    }

    public static Calendar getInstance() {
        return new GregorianCalendar();
    }

    /**
     * Follows a change of Globals.AutoZomerTijd made after this calendar was created.
     */
    protected java.util.GregorianCalendar cal() {
        if (mSummerTime != Globals.AutoZomerTijd) {
            // The instant is read before the zone changes, so pending set() fields resolve in the
            // old zone and the moment is what carries over.
            long ms = mCal.getTimeInMillis();
            mSummerTime = Globals.AutoZomerTijd;
            mCal.setTimeZone(TimeZone.getDefault().mZone);
            mCal.setTimeInMillis(ms);
        }
        return mCal;
    }

    public int get(int field) {
        return cal().get(field);
    }

    public void set(int field, int value) {
        cal().set(field, value);
    }

    public void add(int field, int amount) {
        switch (field) {
            case DATE:
            case DAY_OF_YEAR:
            case DAY_OF_WEEK:
                setTimeInMillis(getTimeInMillis() + amount * DAY);
                break;
            case WEEK_OF_YEAR:
            case WEEK_OF_MONTH:
                setTimeInMillis(getTimeInMillis() + amount * 7 * DAY);
                break;
            default:
                cal().add(field, amount);
                break;
        }
    }

    public long getTimeInMillis() {
        return cal().getTimeInMillis();
    }

    public void setTimeInMillis(long millis) {
        cal().setTimeInMillis(millis);
    }

    public Date getTime() {
        return new Date(getTimeInMillis());
    }

    public void setTime(Date date) {
        setTimeInMillis(date.time);
    }

    public void setFirstDayOfWeek(int value) {
        cal().setFirstDayOfWeek(value);
    }

    public TimeZone getTimeZone() {
        // Called only to bring mCal in line with the flag; the zone returned is built fresh.
        cal();
        return TimeZone.getDefault();
    }

    public boolean equals(Object o) {
        return (o instanceof Calendar) && (((Calendar) o).getTimeInMillis() == getTimeInMillis());
    }

    public int hashCode() {
        // Folds the upper and lower 32 bits of the instant, so calendars that equals calls equal
        // hash alike.
        long ms = getTimeInMillis();
        return (int) (ms ^ (ms >>> 32));
    }
}
