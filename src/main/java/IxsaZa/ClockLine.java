/*
 * A dated entry that carries a list number, a repeat count and interval, and the function set it
 * drives. compareTo and Compare order entries by date and also accept a bare Date, so an entry can
 * be compared directly against a time. Recalculate moves the date one repeat step forward or back,
 * and toString writes the entry as one semicolon-separated line.
 */
package IxsaZa;

import Constants.LogNr;

import Main.TDSMain;
import Main.UByte;

import TTTimezone.Calendar;
import TTTimezone.Date;
import TTTimezone.GregorianCalendar;

public class ClockLine implements Comparable{
    Date mDate;
    /**
     * mRepInt picks the step unit from the Clock.RP_ constants. mRepCount is the number of units
     * per step.
     */
    byte mLijst, mRepCount, mRepInt;
    TTFncSet mFncSet;

    //Constructor
    public ClockLine(Date d, byte lijst, byte repC, byte repI, TTFncSet fs) {
        mDate = d;
        mLijst = lijst;
        mRepCount = repC;
        mRepInt = repI;
        mFncSet = fs;
    }

    public int Compare(Object o) {
        if (o instanceof ClockLine) {
            Date dd = ((ClockLine)o).mDate;
            return mDate.compareTo(dd);
        } else if (o instanceof Date) {
            Date dd = (Date)o;
            return mDate.compareTo(dd);
        }
        // Any other object type compares as less.
        return -1;
    }
    
    public int compareTo(Object o) {
        if (o instanceof ClockLine) {
            return mDate.compareTo(((ClockLine)o).mDate);
        } else if (o instanceof Date) {
            return mDate.compareTo(o);
        }
        return -1;
    }

    /**
     * Returns false and leaves mDate unchanged for RP_ONCE. Otherwise it moves mDate by mRepCount
     * units, backwards when positive is false, and returns true.
     */
    public boolean Recalculate(boolean positive) {
        int f = 1;
        if (!positive) f = -1;
        GregorianCalendar cal = new GregorianCalendar();
        GregorianCalendar prvcal = new GregorianCalendar();
        cal.setTime(mDate);
        int newdaylight;
        int daylighthours;
        switch (mRepInt) {
            case Clock.RP_ONCE: //No repeat
                return false;
            case Clock.RP_MIN: //minutes
                cal.add(Calendar.MINUTE, (mRepCount*f));
                break;
            case Clock.RP_HOUR: //hours
                cal.add(Calendar.HOUR_OF_DAY, (mRepCount*f));
                break;
            case Clock.RP_DAY: //days
                cal.add(Calendar.DATE, (mRepCount*f));
                newdaylight = cal.get(Calendar.DST_OFFSET);
                prvcal.setTime(mDate);
                daylighthours = prvcal.get(Calendar.DST_OFFSET);
                // Shifts the result by the difference between the old and new DST offsets. For
                // example, an old offset of 3600000 and a new offset of 0 add 3600000 ms.
                if(daylighthours != newdaylight) cal.add(Calendar.MILLISECOND, (daylighthours - newdaylight));
                break;
            case Clock.RP_WEEK: //weeks
                prvcal.setTime(mDate);
                daylighthours = prvcal.get(Calendar.DST_OFFSET);
                cal.add(Calendar.WEEK_OF_YEAR, (mRepCount*f));
                newdaylight = cal.get(Calendar.DST_OFFSET);
                if(daylighthours != newdaylight) cal.add(Calendar.MILLISECOND, (daylighthours - newdaylight));
                break;
            case Clock.RP_MONTH: //months
                cal.add(Calendar.MONTH, (mRepCount*f));
                break;
            case Clock.RP_YEAR: //years
                // Years are stepped as months: a count of 2 adds 24 months.
                cal.add(Calendar.MONTH, (12*mRepCount*f));
                break;
            default:
                // Any unknown interval steps exactly one day, whatever mRepCount is, with the same
                // DST correction.
                prvcal.setTime(mDate);
                daylighthours = prvcal.get(Calendar.DST_OFFSET);
                cal.add(Calendar.DATE, (1*f));
                newdaylight = cal.get(Calendar.DST_OFFSET);
                if(daylighthours != newdaylight) cal.add(Calendar.MILLISECOND, (daylighthours - newdaylight));
                break;
        }
        mDate = cal.getTime();
        return true;
    }

    /**
     * Fields in order: date, list, repeat count, interval, fnc, centrale, number, act, lvl and
     * opt. Bytes are printed unsigned, and opt is 0 unless the set is an OptFncSet.
     */
    public String toString() {
        String temp = "";
        try {
            temp = mDate.SimpleDateFormat();
        } catch (Exception e) {
            // If formatting fails, the date part stays empty but the rest of the line is still
            // built.
            TDSMain.cu.log.Log(LogNr.Error, "Can not convert " + mDate);
        }
        try {
            return temp + ";" + mLijst + ";" + mRepCount + ";" + mRepInt + ";" +
                UByte.ByteToShort(mFncSet.mOutp.adr.fnc) + ";" + mFncSet.mOutp.adr.centrale + ";" +
                mFncSet.mOutp.adr.number + ";" + UByte.ByteToShort(mFncSet.mAct) + ";" + UByte.ByteToShort(mFncSet.mLvl) +";"
                + ((mFncSet instanceof OptFncSet) ? UByte.ByteToShort(((OptFncSet) mFncSet).mOpt) : 0);
        } catch( Exception e) {
            // A missing function set or output is caught here, and an empty string is returned.
            TDSMain.cu.log.Log(LogNr.Warning, "Clockline has no output: " + temp);
        }
        return "";
    }
}
