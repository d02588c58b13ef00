package IxsaZa;

import Constants.LogNr;

import Main.TDSMain;
import Main.UByte;

import TTTimezone.Date;
import TTTimezone.GregorianCalendar;

public class ClockLine implements Comparable{
    Date mDate;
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

    /**
     * Both comparisons accept a ClockLine or a Date. Any other object gives -1.
     */
    public int Compare(Object o) {
        if (o instanceof ClockLine) {
            Date dd = ((ClockLine)o).mDate;
            return mDate.compareTo(dd);
        } else if (o instanceof Date) {
            Date dd = (Date)o;
            return mDate.compareTo(dd);
        }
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

    // calendar fields: 2 month, 3 week of year, 5 day of month, 11 hour of day,
    // 12 minute, 14 millisecond, 16 DST offset
    public boolean Recalculate(boolean positive) {
        int f = 1;
        // A false argument steps the date backwards by the same interval.
        if (!positive) f = -1;
        GregorianCalendar cal = new GregorianCalendar();
        GregorianCalendar prvcal = new GregorianCalendar();
        cal.setTime(mDate);
        int newdaylight;
        int daylighthours;
        switch (mRepInt) {
            case 0: //No repeat
                // Leaves mDate unchanged and reports no repeat.
                return false;
            case 1: //minutes
                cal.add(12, (mRepCount*f));
                break;
            case 2: //hours
                cal.add(11, (mRepCount*f));
                break;
            case 3: //days
                cal.add(5, (mRepCount*f));
                newdaylight = cal.get(16);
                prvcal.setTime(mDate);
                daylighthours = prvcal.get(16);
                // Adds the difference between the DST offsets before and after the step. An offset
                // of 0 before and 3600000 after adds -3600000 ms.
                if(daylighthours != newdaylight) cal.add(14, (daylighthours - newdaylight));
                break;
            case 4: //weeks
                prvcal.setTime(mDate);
                daylighthours = prvcal.get(16);
                cal.add(3, (mRepCount*f));
                newdaylight = cal.get(16);
                if(daylighthours != newdaylight) cal.add(14, (daylighthours - newdaylight));
                break;
            case 5: //months
                // Month and year steps get no DST correction. Years are counted as 12 months each.
                cal.add(2, (mRepCount*f));
                break;
            case 8: //years
                cal.add(2, (12*mRepCount*f));
                break;
            // Any other interval, 6 and 7 included, steps exactly one day and ignores mRepCount.
            default:
                prvcal.setTime(mDate);
                daylighthours = prvcal.get(16);
                cal.add(5, (1*f));
                newdaylight = cal.get(16);
                if(daylighthours != newdaylight) cal.add(14, (daylighthours - newdaylight));
                break;
        }
        mDate = cal.getTime();
        return true;
    }

    public String toString() {
        String temp = "";
        // If formatting fails, the date field is left empty and the rest is still written.
        try {
            temp = mDate.SimpleDateFormat();
        } catch (Exception e) {
            TDSMain.cu.log.Log(LogNr.Error, "Can not convert " + mDate);
        }
        try {
            return temp + ";" + mLijst + ";" + mRepCount + ";" + mRepInt + ";" +
                UByte.ByteToShort(mFncSet.mOutp.adr.fnc) + ";" + mFncSet.mOutp.adr.centrale + ";" +
                mFncSet.mOutp.adr.number + ";" + UByte.ByteToShort(mFncSet.mAct) + ";" + UByte.ByteToShort(mFncSet.mLvl) +";"
                + ((mFncSet instanceof OptFncSet) ? UByte.ByteToShort(((OptFncSet) mFncSet).mOpt) : 0);
        } catch( Exception e) {
            // A missing function set or output ends in an empty string.
            TDSMain.cu.log.Log(LogNr.Warning, "Clockline has no output: " + temp);
        }
        return "";
    }
}
