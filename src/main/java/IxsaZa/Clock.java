/*
 * Keeps a single system-wide regime device: the active regime in mActReg plus a separate special
 * flag, changed through Do commands or incoming Ethernet reports and announced to screens, parent
 * devices, other centrales and the backup store. Start restores the saved regime and launches a
 * background thread that wakes once per minute and fires every due ClockLine from the sorted
 * mList. The same thread broadcasts the time on each new hour and triggers timed maintenance,
 * network time retrieval and settings writes. Stop raises NeedToStop, interrupts the thread and
 * clears the lists, so Start must run again before clocks fire.
 */
package IxsaZa;

import Constants.Actions;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import TTTimezone.Calendar;
import TTTimezone.GregorianCalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;

public class Clock extends TTDevice implements Runnable{

    //  actieregiem voor een klok
    public static final byte RP_ONCE     = 0x00;            //eenmalig tijdtip of timer
    public static final byte RP_MIN      = 0x01;            //elke x minuten
    public static final byte RP_HOUR     = 0x02;            //elk x uur
    public static final byte RP_DAY      = 0x03;            //elke x dagén
    public static final byte RP_WEEK     = 0x04;            //elke x weken
    public static final byte RP_MONTH    = 0x05;            //elke maand
    public static final byte RP_WORKD    = 0x06;            //elke week op werkdagen
    public static final byte RP_WKEND    = 0x07;            //elke week op weekends
    public static final byte RP_YEAR     = 0x08;            //elk jaar

//  klok-lijsten ( regiems in de klok )
    public static final byte LST_CONT    = 0x00;            // permanent
    /**
     * LST_WORKD, LST_WKEND and LST_SIMU share the values 1, 2 and 3 with RG_WORKD, RG_WKEND and
     * RG_SIM, and ActivateClockLine compares a line's list directly with mActReg, so these pairs
     * must keep equal values.
     */
    public static final byte LST_WORKD   = 0x01;            // alleen op werkdagen
    public static final byte LST_WKEND   = 0x02;            // alleen in weekend
    public static final byte LST_SIMU    = 0x03;            // alleen in simulatie regiem
    public static final byte LST_SPEC    = 0x04;            // special mode afhankelijk

//  active regiems
    public static final byte RG_AUTO     = 0x00;
    /**
     * Do's next and previous commands step through regimes 0 to 4 in numeric order and wrap
     * around; RG_CUST is not part of that cycle and is kept in mSpecial instead.
     */
    public static final byte RG_WORKD    = 0x01;
    public static final byte RG_WKEND    = 0x02;
    public static final byte RG_SIM      = 0x03;
    public static final byte RG_NONE     = 0x04;           // geen besturing
    public static final byte RG_CUST     = 0x05;           // special mode

    public static final byte CLK_SETTIME = 0;

    /**
     * Static and shared by all instances; the run thread clears it at every minute 17 after an
     * optional settings write.
     */
    public static boolean mSaveSettings = false;          //if true, settings will be saved on next possibility during run-time

    /**
     * Holds ClockLine entries kept sorted by SortClocks, so the run loop only needs to inspect
     * index 0 to find the next due line.
     */
    public ArrayList mList = new ArrayList();          //list of all clocks
    public boolean mSpecial    = false;                // true for alarm mode
    /**
     * Indexed the way IsWorkDay maps day numbers: index 0 for day number 2 up to index 6 for day
     * number 1.
     */
    public boolean[] mWorkDays = {true,true,true,true,true,false,false};  // 7 booleans for every workday -> true is work day
    /**
     * Polled by the run thread after each sleep so Stop can end the loop within about half a
     * second.
     */
    private boolean NeedToStop  = false;

    Thread klok = null;
    /**
     * Set at thread start and at minute 0, and cleared by UpdateParents after it has broadcast the
     * hourly time.
     */
    private boolean NewHour = false;

    /**
     * Current regime, one of the RG_ values, also mirrored into bus reports, Ethernet reports and
     * the backup store.
     */
    public byte mActReg = 0;

    /**
     * Used only for the daylight-time baseline that run compares against on each pass.
     */
    GregorianCalendar now;

    /**
     * Fixes the address to the REGIME type with number 0 and locks the device to centrale 1, so Do
     * on any other CPU forwards commands there.
     */
    public Clock() {
        adr = new TTAddress ( (byte) 0 , TTDevs.REGIME, (short) 0x0 );                    // create common serial server clock
        now = new GregorianCalendar();
        mLock  = 1;                                                                    // lock to first centrale
        mError = 0x0;                                                                  // error status from last action
    }

    //system on
    public void Start() {
        // Only CPU 1 restores state: byte 0 of the backup is the regime and byte 1 equal to 1
        // turns special mode on; without a backup the field defaults stay.
        if (TDSMain.cu.cpu == 1) {
            byte[] temp = TDSMain.cu.mBackUp.get(adr);
            if (temp!=null) {
                mActReg = temp[0];
                if (temp[1]==1)
                    mSpecial = true;
                else
                    mSpecial = false;
            }
        }

        NeedToStop = false;
        // A fresh thread is created on each Start because a finished Thread object cannot be
        // restarted.
        klok = new Thread(this,"klok");
        klok.start();
    }

    //system off
    public void Stop() {
        // Set before interrupting so the thread sees the flag when its sleep is cut short.
        NeedToStop  = true;
        if (klok!=null && klok.isAlive()) {
            try {
                klok.interrupt();
                // Waits at most one second; a thread still alive afterwards is only logged, not
                // forced.
                klok.join(1000);
                if (klok.isAlive())
                    TDSMain.cu.log.Log(LogNr.Error,"clock isn't stopped");
            } catch ( Exception e ) {
                TDSMain.cu.log.Log(LogNr.Error,"Unable to stop the clock");
            };
        }
        // Clearing the lines and parents means a later Start runs with no clocks until they are
        // loaded again.
        mList.clear();
        parents.clear();
    }

    /**
     * Returns true when the command was handled locally, even if nothing changed, and false when
     * it was forwarded or the command is not a regime command.
     */
    public boolean Do ( int cmd , byte act , byte lvl , byte opt , byte[] data )  {
        // first locked on own CPU?
        if ( (mLock) != TDSMain.cu.cpu ) {
            // Another CPU owns this device, so the command is logged and passed unchanged to the
            // owning centrale.
            TDSMain.cu.log.Log(LogNr.TDS,"C;" + adr.GetLogString() + ";" + adr.centrale );
            Centrale c = (Centrale) TDSMain.cu.centrales.get(new Integer(mLock));
            c.Do(adr, cmd , act , lvl , opt , data);
            return false;
        }
        // Old values are kept so that reports and the backup push happen only when something
        // actually changed.
        byte oldActReg = mActReg;
        boolean oldSpec = mSpecial;
        // func
        switch ( cmd ) {
            case SetCommands.Off:
            case SetCommands.Stop:
            case SetCommands.TimedOff:
                // Off-type commands: act RG_CUST clears special mode, while any other act except
                // RG_AUTO drops to RG_AUTO whatever the current regime; for example, SIM with act
                // WORKD becomes AUTO.
                if (( act != Actions.REGIME_NEXT ) && ( act != Actions.REGIME_PREV )) {
                    if ( act == RG_CUST )
                        mSpecial = false;
                    else if ( act != RG_AUTO )
                        mActReg = RG_AUTO;
                }
                break;
            case SetCommands.Toggle:
                // Cycle is AUTO, WORKD, WKEND, SIM, NONE, back to AUTO; any value not listed falls
                // to the default branch and becomes AUTO.
                if ( act == Actions.REGIME_NEXT ) {        // volgend regiem
                    switch (mActReg) {
                        case RG_AUTO:
                            mActReg = RG_WORKD;
                            break;
                        case RG_WORKD:
                            mActReg = RG_WKEND;
                            break;
                        case RG_WKEND:
                            mActReg = RG_SIM;
                            break;
                        case RG_SIM:
                            mActReg = RG_NONE;
                            break;
                        default:  // RG_NONE
                            mActReg = RG_AUTO;
                            break;
                    }
                }
                else if ( act == Actions.REGIME_PREV ) {   // vorig regiem
                    // Reverse cycle; AUTO wraps to NONE, and any unlisted value becomes SIM.
                    switch (mActReg) {
                        case RG_AUTO:
                            mActReg = RG_NONE;
                            break;
                        case RG_WORKD:
                            mActReg = RG_AUTO;
                            break;
                        case RG_WKEND:
                            mActReg = RG_WORKD;
                            break;
                        case RG_SIM:
                            mActReg = RG_WKEND;
                            break;
                        default:  // RG_NONE
                            mActReg = RG_SIM;
                            break;
                    }
                }
                else if ( act == RG_CUST ) {  // special mode => toggle
                    // Toggle flips special mode; for other acts, selecting the regime that is
                    // already active returns to AUTO, otherwise act becomes the regime, so WORKD
                    // toggled with WORKD gives AUTO and with SIM gives SIM.
                    if ( mSpecial )
                        mSpecial = false;
                    else
                        mSpecial = true;
                }
                else if ( act == mActReg )
                    mActReg = RG_AUTO;
                else
                    mActReg = act;
                break;
            case SetCommands.Start:
            case SetCommands.TimedOn:
            case SetCommands.MotionOn:
            case SetCommands.On:
                // On-type commands use the same next and previous cycles as Toggle but set the
                // target from the level instead of toggling.
                if ( act == Actions.REGIME_NEXT ) {        // volgend regiem
                    switch (mActReg) {
                        case RG_AUTO:
                            mActReg = RG_WORKD;
                            break;
                        case RG_WORKD:
                            mActReg = RG_WKEND;
                            break;
                        case RG_WKEND:
                            mActReg = RG_SIM;
                            break;
                        case RG_SIM:
                            mActReg = RG_NONE;
                            break;
                        default:  // RG_NONE
                            mActReg = RG_AUTO;
                            break;
                    }
                }
                else if ( act == Actions.REGIME_PREV ) {   // vorig regiem
                    switch (mActReg) {
                        case RG_AUTO:
                            mActReg = RG_NONE;
                            break;
                        case RG_WORKD:
                            mActReg = RG_AUTO;
                            break;
                        case RG_WKEND:
                            mActReg = RG_WORKD;
                            break;
                        case RG_SIM:
                            mActReg = RG_WKEND;
                            break;
                        default:  // RG_NONE
                            mActReg = RG_SIM;
                            break;
                    }
                }
                else if ( act == RG_CUST ) {  // special mode volgens niveau
                    // Level 0 turns special mode or a regime off (regime goes to AUTO); any
                    // nonzero level switches it on.
                    if ( lvl == 0 )
                        mSpecial = false;
                    else
                        mSpecial = true;
                }
                else if ( lvl == 0 )
                    mActReg = RG_AUTO;
                else
                    mActReg = act;
                break;
            default:
                return false;
        }
        // Reports carry the previous regime so old-protocol screens can clear that regime's
        // indicator before the new one is set.
        if (   ( oldActReg != mActReg) ||
               ( oldSpec   != mSpecial) ) {
            UpdateParentsWithRegime(oldActReg);
            TDSMain.cu.mBackUp.push(this);
        }
        return true;
    }

    /**
     * Any exception that escapes the loop ends the thread after logging; it is not restarted here.
     */
    public void run() {
        try{
            // Announces the current regime once at startup; old and new regime are the same here.
            UpdateParentsWithRegime(mActReg);
            NewHour = true;
            boolean cont = true;
            // Baseline for spotting daylight-saving changes between passes.
            boolean prvdate = now.getTimeZone().inDaylightTime(now.getTime());
            while ( true ) {

                if ( NeedToStop ) {
                    TDSMain.cu.log.Log(LogNr.Info,"Clock is stopped!");
                    return;
                }

                cont = true;
                Calendar date = GregorianCalendar.getInstance();
                date.setFirstDayOfWeek(Calendar.MONDAY);
                int sec = date.get(Calendar.SECOND);

                //slapen tot seconde 58
                if (sec<58) {
                    // Sleeps in one step until second 58, for example 28 seconds at second 30; an
                    // interrupt is swallowed and NeedToStop is checked straight after.
                    try {
                        Thread.currentThread().sleep(1000*(58-sec));
                    } catch ( Exception e ) {

                    };
                    if ( NeedToStop ) {
                        TDSMain.cu.log.Log(LogNr.Info,"Clock is stopped!");
                        return;
                    }

                }

                // wachten tot de nieuwe minuut begonnen is
                date = GregorianCalendar.getInstance();
                // Polls every 500 ms until seconds read below 10, i.e. the next minute has begun,
                // so each pass handles one minute; if that is already true the wait is skipped.
                sec = date.get(Calendar.SECOND);
                if (sec<10)
                    cont = false;
                while (cont ) {
                    try {
                        Thread.currentThread().sleep(500);
                    } catch ( Exception e ) {
                        TDSMain.cu.log.Log(LogNr.Warning,"Clock interrupted!");
                    }

                    if ( NeedToStop ) {
                        TDSMain.cu.log.Log(LogNr.Info,"Clock is stopped!");
                        return;
                    }
                    date = GregorianCalendar.getInstance();
                    sec = date.get(Calendar.SECOND);
                    if (sec<10)
                        cont = false;
                }

                // elk uur updaten alle scerren en avmbs
                if ( date.get(Calendar.MINUTE) == 0 )
                    NewHour = true;
                // Runs every minute, so LCDs showing this clock are refreshed each minute, while
                // the hourly broadcast happens only when NewHour is set.
                UpdateParents((short) date.get(Calendar.HOUR));

                //bij wissel zomer-/wintertijd de klok naar hwclock schrijven
                try {
                    // When the daylight-time state differs from the previous pass, the external
                    // save-to-hardware-clock script is launched; failures are logged and the loop
                    // continues.
                    boolean isdaylight = date.getTimeZone().inDaylightTime(date.getTime());
                    if ( isdaylight != prvdate ) {
                        TDSMain.cu.log.Log(LogNr.Info,"Clock is saved to hwclock");
                        Runtime.getRuntime().exec("/teletask/system/savetortc.sh");
                        Runtime.getRuntime().exec("/teletask/system/savetortc.sh");
                    }
                    prvdate = isdaylight;
                } catch ( Exception e) {
                    TDSMain.cu.log.Log(LogNr.Error,"Unable to save clock to hwclock: "+e.getMessage());
                }

                //elke minuut controleren of we een klok moeten uitvoeren
                ClockLine cLine = null;
                // Seconds are zeroed so the time is compared as the start of the current minute.
                date.set(Calendar.SECOND, 0);
                int count = 0;
                while (true) {
                    // Handles the head of the sorted list repeatedly until it is no longer due,
                    // the list is empty or 100 steps are used.
                    if ( mList.size() == 0 )
                        break;
                    cLine = (ClockLine) mList.get(0);
                    if ( cLine != null ) {
                        // Compare at or below zero is treated as due now or overdue.
                        if ( (cLine.Compare( date.getTime() )) <= 0 ) {
                            long verschil = (date.getTimeInMillis() - cLine.mDate.time);
                            // A gap of 59 seconds or more means the line belongs to an earlier
                            // minute, for example a line due three minutes ago differs by about
                            // 180000 ms, so it is moved forward without firing; a line due this
                            // minute differs by less than a second and fires.
                            if (verschil >= 59000) {
                                //geachterhaalde klok nog uit schuiven
                                while ( cLine.Compare( date.getTime()) < 0 ) {
                                    cLine.Recalculate( true );
                                    count++;
                                    // Bounds the catch-up loop so a line that never advances
                                    // cannot hang the clock thread.
                                    if (count>100)
                                        break;
                                }
                                SortClocks();
                            } else {
                                // Fires the line, then advances it; a false result from
                                // Recalculate removes the line, otherwise the list is re-sorted so
                                // index 0 is again the earliest line.
                                ActivateClockLine(cLine);
                                if (!cLine.Recalculate(true))
                                    mList.remove(cLine);
                                else
                                    SortClocks();
                                count++;
                            }
                            if ( count > 100 ) {
                                break;
                            }
                        } else
                            break;
                    } else
                        break;
                }
                // Hitting the limit leaves the remaining due lines for the next minute and logs it
                // as critical.
                if (count>100)
                    TDSMain.cu.log.Log(LogNr.Critical,"Stopped calculating clocks; to many iterations");

                //om 3.34 onderhoud, om 4.34 nettijd ophalen, elk uur om xx.17 instellingen wegschrijven
                if( ( date.get(Calendar.MINUTE) == 34 ) &&
                    ( date.get(Calendar.HOUR_OF_DAY ) == 3 ) ) {
                    // These checks run after the clock lines, once per minute, keyed on hour and
                    // minute: 3:34 maintenance, 4:34 network time.
                    TDSMain.cu.mSettingWriter.DoMaintenance();
                }else if( ( date.get(Calendar.MINUTE) == 34 ) &&
                    ( date.get(Calendar.HOUR_OF_DAY ) == 4 ) ) {
                    // Network time is fetched only when Globals.PcTime is false; a failure to
                    // launch the script is ignored.
                    if (!Globals.PcTime) {
                        try {
                            Runtime.getRuntime().exec("/teletask/system/setnettime.sh");
                        } catch ( Exception runex) {
                            // hij kon m niet uurtje zet
                        }
                    }
                } else if( date.get(Calendar.MINUTE) == 17 ) {
                    // om 4.17 schrijven we de klokken weg als we er hebben, anders
                    //  alleen als de klok is aangepast
                    if ( ( date.get(Calendar.HOUR_OF_DAY ) == 4 ) &&
                         ( mList.size() > 0 ) ) {
                        // At 4:17 with clocks present, every line is written in its string form;
                        // at other :17 minutes, or with an empty list, a write happens only if
                        // mSaveSettings was raised.
                        String[] klokken = new String[ mList.size() ];
                        for ( int i=0; i<mList.size(); i++ ) {
                            klokken[i] = mList.get(i).toString();
                        };
                        TDSMain.cu.mSettingWriter.Write( klokken );
                    } else if ( mSaveSettings ) {
                        TDSMain.cu.mSettingWriter.Write( null );
                    }
                    // Cleared at every :17 pass, including after the full 4:17 write.
                    mSaveSettings = false;
                }
            }
        } catch ( Exception e ) {
            // Logs the device name, then prints the stack trace; the thread ends here.
            TDSMain.cu.log.Log(LogNr.Error,"An Exception occured in the run method of "+getClass().getName()+": "+name);
            e.printStackTrace();
        }

    }

    /**
     * Full current time as the calendar's Date string.
     */
    public String FullDateTime() {
        Calendar date = GregorianCalendar.getInstance();
        return date.getTime().toString();
    }

    public String LogDateTime() {
        Calendar date = GregorianCalendar.getInstance();
        String min = "" + date.get(Calendar.MINUTE) + "";
        if (min.length()<2) {min = "0" + min;}
        String uur = date.get(Calendar.HOUR_OF_DAY) + "";
        if (uur.length()<2) {uur = "0" + uur;}
        String dag = date.get(Calendar.DAY_OF_MONTH) + "";
        if (dag.length()<2) {dag = "0" + dag;}
        String mon = (date.get(Calendar.MONTH) + 1) + "";
        if (mon.length()<2) {mon = "0" + mon;}
        String yr = date.get(Calendar.YEAR) + "";
        String sec = date.get(Calendar.SECOND) + "";
        if (sec.length()<2) {sec = "0" + sec;}
        // Minute, hour, day, month and second are padded to two digits, so minute 5 becomes 05;
        // month is MONTH plus one, and the year is not padded.
        String time = yr + "/" + mon + "/doip-" + dag + "_" + uur + "=" + min + "=" + sec;
        return time;
    }

    /**
     * Same date part as LogDateTime without the time part.
     */
    public String LogDate() {
        Calendar date = GregorianCalendar.getInstance();
        String dag = date.get(Calendar.DAY_OF_MONTH) + "";
        if (dag.length()<2) {dag = "0" + dag;}
        String mon = (date.get(Calendar.MONTH) + 1) + "";
        if (mon.length()<2) {mon = "0" + mon;}
        String yr = date.get(Calendar.YEAR) + "";
        String time = yr + "/" + mon + "/doip-" + dag;
        return time;
    }

    /**
     * Hour unpadded, minute padded, six trailing spaces, then left-padded to 16 characters: 9:05
     * gives 10 characters plus 6 leading spaces.
     */
    public String getTime() {
        Calendar date = GregorianCalendar.getInstance();
        String min = "" + date.get(Calendar.MINUTE) + "";
        if (min.length()<2) {min = "0" + min;}
        String time = date.get(Calendar.HOUR_OF_DAY) + ":" + min + "      ";
        while (time.length()<16) {
            time = " " + time;
        }
        return time;
    };

    public Calendar getDateTime() {
        return GregorianCalendar.getInstance();
    };

    /**
     * Day unpadded, month and two-digit year padded, four trailing spaces, then left-padded to 16:
     * day 7 and month 3 give 11 characters, so 5 leading spaces.
     */
    public String getDate() {
        Calendar date = GregorianCalendar.getInstance();
        int dag = date.get(Calendar.DAY_OF_MONTH);
        String month = (date.get(Calendar.MONTH)+1) + "";
        if (month.length()<2) {month = "0" + month;}
        String year    = (date.get(Calendar.YEAR) % 100) + "";
        if (year.length()<2) {year = "0" + year;}
        String datum   = dag + "/" +  month + "/" +  year + "    ";
        while (datum.length()<16) {
            datum = " " + datum;
        }
        return datum;
    };

    /**
     * RG_NONE and any other value without a letter show as a blank.
     */
    public String getRegimeChar() {
        switch (mActReg) {
            case RG_AUTO    :
                return "A";
            case RG_WORKD   :
                return "W";
            case RG_WKEND   :
                return "V";
            case RG_SIM     :
                return "S";
            default:
                return " "; //geen besturing
        }
    }

    /**
     * Any object that is a Clock compares equal regardless of address or state, so list membership
     * checks match any Clock instance.
     */
    public boolean equals(Object o) {
        if ( o instanceof Clock )
            return true;
        else
            return false;
    }

    /**
     * A ClassCastException from the sort is logged as a warning and the list keeps whatever order
     * it has.
     */
    public void SortClocks() {
        try {
            Collections.sort(mList);
        } catch (java.lang.ClassCastException cce) {
            TDSMain.cu.log.Log(LogNr.Warning,"Clock sorting problem");
        }
    }

    /**
     * DAY_OF_WEEK minus 2, wrapped by adding 7 when negative, turns day number 2 into index 0 and
     * day number 1 into index 6 of mWorkDays.
     */
    public boolean IsWorkDay() {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        int dow =  cal.get(Calendar.DAY_OF_WEEK) ;
        dow -= 2;
        if (dow<0) {
            dow += 7;
        }
        return mWorkDays[dow];
    }

    /**
     * Filters a due line against day type, regime and special mode, and only when every check
     * passes sends On to its function set.
     */
    public void ActivateClockLine(ClockLine cLine) {
        //kijken ofdat de klok geassocieerd is met alleen werkdagen of weekend dagen
        if ( (cLine.mLijst == Clock.LST_CONT) ||
             (cLine.mLijst == Clock.LST_SIMU) ||
             (cLine.mLijst == Clock.LST_SPEC) ) {
            // For permanent, simulation and special lists, repeat type RP_WORKD fires only on work
            // days and RP_WKEND only on non-work days.
            if (  (cLine.mRepInt == Clock.RP_WORKD) &&  // andere dag van week
                 (!IsWorkDay()) )
                return;
            if (  (cLine.mRepInt == Clock.RP_WKEND) && //weekend
                  (IsWorkDay()) )
                return;
        }
        //kijken ofdat andere regiemes mee mogen doen
        if ( (cLine.mLijst == Clock.LST_WORKD) ||
             (cLine.mLijst == Clock.LST_WKEND) ||
             (cLine.mLijst == Clock.LST_SIMU) ) {
            // A line whose list matches mActReg always passes this block, for example an LST_SIMU
            // line under RG_SIM.
            if (cLine.mLijst!=mActReg) {
                //alarm mode moeten we alleen bij init veranderen
                if (mActReg > Clock.RG_AUTO)
                    return;
                // Reached only in RG_AUTO: work-day lines need a work day, weekend lines need a
                // non-work day, and simulation lines never fire; LST_CONT lines are not checked
                // against the regime at all, so they also fire under RG_NONE.
                if (cLine.mLijst == Clock.LST_WORKD) {
                    if (!IsWorkDay()) {
                        return;
                    }
                } else if (cLine.mLijst == Clock.LST_WKEND) {
                    if (IsWorkDay()) {
                        return;
                    }
                } else if (cLine.mLijst == Clock.LST_SIMU) {
                    return;
                }
            }
        }
        //indien alleen als alarm mode actief is uitvoeren
        if ( ( cLine.mLijst == Clock.LST_SPEC ) && (!mSpecial ) )
            return;
        //uitvoeren van functieset
        TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + cLine.mFncSet.mOutp.adr.GetLogString() );
        // Special-list lines need special mode on; passing lines are logged with the output
        // address before activation.
        cLine.mFncSet.Activate(SetCommands.On);
    }

    // alle klokken bijwerken en vervolgens sorteren
    public void RecalClocks() {
        TDSMain.cu.log.Log(LogNr.Info,"Starting recalculating and sorting Clocks");
        // One counter is shared by all lines, so after 10000 steps in total the rest of the list
        // is left unadjusted and a critical message is logged.
        long count = 0;
        Calendar cal = Calendar.getInstance();
        for (int i=0; i<mList.size(); i++) {
            ClockLine cLine = (ClockLine) mList.get(i);
            // Lines ahead of the current time are stepped with Recalculate(false), except one-time
            // lines, which have no repeat to step.
            while ( (cLine.Compare(cal.getTime())>0) &&
                     (cLine.mRepInt != Clock.RP_ONCE) ) {
                cLine.Recalculate(false);
                count++;
                if ( count > 10000 )
                    break;
            }
            // Lines behind the current time are advanced; an overdue one-time line is removed and
            // the index moved back so the next line is not skipped.
            while ( (cLine.Compare(cal.getTime())<0) ) {
                if ( cLine.mRepInt == Clock.RP_ONCE ) {
                    mList.remove(i);
                    i--;
                    break;
                }
                cLine.Recalculate(true);
                count++;
                if ( count > 10000 ) {
                    break;
                }
            }
            count++;
            if ( count > 10000 ) {
                break;
            }
        }
        if ( count > 10000 )
            TDSMain.cu.log.Log(LogNr.Critical,"Recalculating Clocks NOT finished: Expecting problems in some clocklines");
        // Sorting once at the end restores the order the run loop relies on.
        SortClocks();
        TDSMain.cu.log.Log(LogNr.Info,"Finished Recalculating and sorting Clocks");
    }

    //bestuuringscommands voor klokken
    public byte[] GetMsgData(byte message, byte level) {
        // Returns null with a warning for any message and level combination not handled below.
        byte[] mess = null;
        if ( ( message == BusCommands.ExtReport ) ||
             ( message == BusCommands.DispReport ) ) {
            mess = new byte[5];
            mess[0] = TTDevs.REGIME;              //Clock
            mess[1] =  (byte) 0x0;               //devicenumber
            mess[2] =  level;                    //Level
            mess[3] =  mError;                   //error status
            // In extended and display reports, level 0 carries the regime, while any other level
            // carries the special flag as 0xff or 0x00.
            if ( level == 0x0 ) {
                mess[4] = mActReg;
            } else {
                if (mSpecial)  //clock
                    mess[4] = (byte) 0xff;
                else
                    mess[4] = 0x00;
            }
        } else if (message == BusCommands.Report) {
            mess = new byte[3];
            mess[0] = TTDevs.REGIME;
            mess[1] = level;
            // Plain Report answers per level: RG_CUST reports special mode, other levels report
            // 0xff only when they equal the active regime, so the old regime reports 0x00 after a
            // change.
            if (level == RG_CUST) {
                if (mSpecial)  //clock
                    mess[2] = (byte) 0xff;
                else
                    mess[2] = 0x00;
            } else if (level == mActReg)
                mess[2] = (byte) 0xff;
            else
                mess[2] = 0x00;
        } else if ( (message == BusCommands.FunctionSet) && (level == 0x0) ) {
            // Time broadcast: hour, minute, day, month plus one, then the year split into year /
            // 100 and year % 100, and a closing zero byte.
            mess = new byte[9];
            mess[0] = (byte) 0xFA;
            mess[1] = level;
            Calendar date = GregorianCalendar.getInstance();
            mess[2] = (byte) date.get(Calendar.HOUR_OF_DAY);
            mess[3] = (byte) date.get(Calendar.MINUTE);
            mess[4] = (byte) date.get(Calendar.DAY_OF_MONTH);
            mess[5] = (byte) (date.get(Calendar.MONTH)+1);
            mess[6] = (byte) (date.get(Calendar.YEAR) / 100);
            mess[7] = (byte) (date.get(Calendar.YEAR) % 100);
            mess[8] = 0x00;
        } else if ( (message == BusCommands.LCDString) && (level == 0x3) ) {
            // Same time layout as the FunctionSet message, without the leading marker byte.
            mess = new byte[8];
            mess[0] = level;
            Calendar date = GregorianCalendar.getInstance();
            mess[1] = (byte) date.get(Calendar.HOUR_OF_DAY);
            mess[2] = (byte) date.get(Calendar.MINUTE);
            mess[3] = (byte) date.get(Calendar.DAY_OF_MONTH);
            mess[4] = (byte) (date.get(Calendar.MONTH)+1);
            mess[5] = (byte) (date.get(Calendar.YEAR) / 100);
            mess[6] = (byte) (date.get(Calendar.YEAR) % 100);
            mess[7] = 0x00;
        } else {
            TDSMain.cu.log.Log(LogNr.Warning,"No data available Command " + message + "in Clock");
            return null;
        }

        return mess;
    }

    /**
     * True for an RG_CUST function set while special mode is on, or for any other action equal to
     * the active regime.
     */
    public boolean IsState(TTFncSet fs, boolean fb) {
        if (fs.mAct == RG_CUST) { //  aan
            if (mSpecial)  //clock = specialmode
                return true;
            else
                return false;
        }
        else if (fs.mAct == mActReg)
            return true;
        else
            return false;
    }

    /**
     * A nonzero level asks for the on-condition (state matches) and level 0 for the off-condition
     * (state differs); the check runs while holding this object's lock.
     */
    public boolean getCondition(TTFncSet fs, byte con) {
        boolean on = false;
        if (fs.mLvl!=0x0) {//aan
            on = true;
        }
        synchronized (this) {
            if (on) {
                //aan-conditie
                if (fs.mAct == RG_CUST) { //  aan
                    if (mSpecial)  //clock = specialmode
                        return true;
                } else {
                    if (fs.mAct == mActReg)
                        return true;
                }
            } else {
                //uit-conditie
                if (fs.mAct == RG_CUST) { //  uit
                    if (!mSpecial)  //clock = specialmode
                        return true;
                } else {
                    if (fs.mAct != mActReg)
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Pushes the new state everywhere it is shown: other centrales, GUI connections, servus
     * screens listing this device, and parent devices through the update queue.
     */
    private void UpdateParentsWithRegime(byte oldReg) {
        UpdateCentralUnits();
        // GUI clients are notified only when the server manager exists and has at least one
        // connection.
        if (( TDSMain.cu.mServerMan!=null ) && (TDSMain.cu.mServerMan.mConnections.size() > 0))
            TDSMain.cu.mServerMan.push( new TDSOutputMessage( BusCommands.GuiCommand , this , (byte)0 ) );

        for (int i = 0; i < TDSMain.cu.Servussen.size(); i++) {
            BusAddress servaddr = (BusAddress) (TDSMain.cu.Servussen.get(i));
            if (servaddr != null) {
                Interface serv = (Interface) (TDSMain.cu.interfaces.get(servaddr));
                if (serv != null) {
                    int busadrserv = serv.GetAddress().bus;
                    Screen scr = serv.mScreen;
                    if (scr != null) {
                        //als de servus dit buttondevice samen met het actuatordevice er achter laat zien
                        if (scr.DevicesToUpdate.contains(this)) {
                            // New-protocol screens get two extended reports, level 0 with the
                            // regime and RG_CUST with the special flag.
                            if (scr.mNewProtocol) {
                                TDSOutputMessage omsg1 = new TDSOutputMessage( BusCommands.ExtReport , this , (byte)0 );
                                TDSMain.cu.busses[busadrserv].send( omsg1 );
                                TDSOutputMessage omsg2 = new TDSOutputMessage( BusCommands.ExtReport , this , RG_CUST );
                                TDSMain.cu.busses[busadrserv].send( omsg2 );
                            } else {
                                // Old-protocol screens get the previous regime (0x00), the new
                                // regime (0xff) and the special state, for example WORKD to SIM
                                // sends level 1 off and level 3 on.
                                TDSOutputMessage omsg1 = new TDSOutputMessage( BusCommands.Report , this , oldReg );
                                TDSMain.cu.busses[busadrserv].send( omsg1 );
                                TDSOutputMessage omsg2 = new TDSOutputMessage( BusCommands.Report , this , mActReg );
                                TDSMain.cu.busses[busadrserv].send( omsg2 );
                                TDSOutputMessage omsg3 = new TDSOutputMessage( BusCommands.Report , this , RG_CUST );
                                TDSMain.cu.busses[busadrserv].send( omsg3 );
                            }
                        }
                    } else
                        TDSMain.cu.log.Log(LogNr.Error,"Servus interface no screen found");
                } else
                    TDSMain.cu.log.Log(LogNr.Error,"Servus interface not found");
            } else
                TDSMain.cu.log.Log(LogNr.Error,"Interface not defined as Servus");
        }

        // Plain buttons are skipped but FbButton is updated; an LCD is queued only if it displays
        // a Sensor, and every other parent is queued.
        for (int i = 0; i < parents.size(); i++) {
            TTDevice dev = (TTDevice) parents.get(i);
            if ( !(dev instanceof Button) ||
                  (dev instanceof FbButton) ) { // knoppen willen we niet updaten
                if ( dev instanceof LCD ) {
                    if ( ((LCD)dev).mActDev instanceof Sensor ) {
                        TDSMain.cu.updateQueue.pushDirect(dev);
                    }
                } else
                    TDSMain.cu.updateQueue.pushDirect(dev);
            }
        }
    }

    /**
     * The hourly part sends an LCD time string to every servus and a FunctionSet time message to
     * each bus from index 1 upward, then clears NewHour so it runs once per hour.
     */
    public void UpdateParents(short hour) {
        //pluscommando versturen als het nieuw uur is
        if (NewHour) {
            TDSMain.cu.log.Log(LogNr.TDS,"H;" + hour);
            for (int i = 0; i < TDSMain.cu.Servussen.size(); i++) {
                BusAddress servaddr = (BusAddress) (TDSMain.cu.Servussen.get(i));
                if (servaddr != null) {
                    Interface serv = (Interface) (TDSMain.cu.interfaces.get(servaddr));
                    if (serv != null)
                        serv.SendMsg(BusCommands.LCDString,(byte)0x3);
                }
            }
            TDSOutputMessage omsg = new TDSOutputMessage( BusCommands.FunctionSet , this , (byte)0x0 );
            for ( int i=1; i<TDSMain.cu.busses.length ; i++ ) {
                if ( TDSMain.cu.busses[i] != null )
                    TDSMain.cu.busses[i].send(omsg);
            }
            NewHour = false;
        }
        // LCDs whose displayed device is this clock are refreshed on every call, i.e. every
        // minute.
        for (int i = 0; i < parents.size(); i++) {
            TTDevice dev = (TTDevice) parents.get(i);
            if ( (dev instanceof LCD) && // ook de bijbehorende hmi-klokken willen we updaten
                 (((LCD)dev).mActDev == this) ) {
                TDSMain.cu.updateQueue.pushDirect(dev);
            }
        }
    }

    /**
     * Only the owning CPU reports its address to the other centrales, so forwarded copies do not
     * echo reports back.
     */
    protected void UpdateCentralUnits() {
        // updaten andere centrales
        if ( mLock == TDSMain.cu.cpu ) {
            Enumeration e = TDSMain.cu.centrales.elements();
            while (e.hasMoreElements()) {
                Centrale c = (Centrale) e.nextElement();
                c.Report( adr );
            }
        }
    }

    // report ingedeeld apparaat naar Ethernet
    public byte[] GetEthernetReport( ) {
        // Two bytes: the regime, then 1 for special mode or 0 otherwise, the layout
        // ProcesEthernetMessage reads.
        byte spec = 0x0;
        if ( mSpecial )
            spec = 0x1;
        byte[] levstatus = { mActReg , spec };
        return levstatus;
    }

    /**
     * Reads the regime at start and the special flag at start+1 (any nonzero value is on), then
     * announces the change.
     */
    public int ProcesEthernetMessage( byte[] buff , int start , byte report ) {
        byte oldreg = mActReg;
        mActReg = buff[start];
        if ( buff[start+1] == 0x0 )
            mSpecial = false;
        else
            mSpecial = true;
        UpdateParentsWithRegime(oldreg);
        // Returns the offset just past the two bytes consumed, so the caller can parse the next
        // device from the same buffer.
        return start + 2;
    }

    /**
     * Eight bytes: marker, centrale, function, device number high then low byte, error, regime and
     * special flag as 0xff or 0x00.
     */
    public byte[] GetCCTOutputReport( byte levtype) {
        byte[] output = new byte[8];
        output[0]= GuiConnection.CCTEOR;
        output[1] = adr.centrale;
        output[2] = adr.fnc;
        // Splits the 16-bit number big-endian, so 0x0102 gives 0x01 then 0x02.
        output[3] = (byte) ((adr.number & 0xFF00) >> 8);
        output[4] = (byte) (adr.number & 0x00FF);
        output[5] = mError;
        output[6] = mActReg;
        if ( mSpecial )
            output[7] = (byte) 0xff;
        else
            output[7] = 0x0;

        return output;
    }

}
