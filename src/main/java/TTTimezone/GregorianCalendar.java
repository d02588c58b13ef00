/*
 * A concrete Calendar whose five-field constructor sets a local minute.
 */
package TTTimezone;

/**
 * The centrale's Gregorian calendar; see Calendar.
 */
public class GregorianCalendar extends Calendar {

    public GregorianCalendar() {
        super();
    }

    public GregorianCalendar(int year, int month, int dayOfMonth, int hourOfDay, int minute) {
        super();
        // Cleared first, so the seconds and milliseconds end at zero.
        mCal.clear();
        mCal.set(year, month, dayOfMonth, hourOfDay, minute, 0);
    }
}
