/*
 * A timed function drives one output set (mFncSet). An on-type command in Do activates the set
 * with TimedOn or MotionOn, stores 0xFF or 0 in toestand and starts or restarts a timer thread.
 * run sleeps mDla seconds, then switches the set with TimedOff and clears the lock. A restart
 * interrupts the sleep with mReset set, so the full delay begins again. mStopTime instead ends the
 * thread without switching off, and ChildChanged copies the output's state and error back here.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

/**
 * Timed function class
 */
public class TimedFnc extends TTDevice implements Runnable {
    /**
     * At most one live timer thread; StartTimer reuses a running one by interrupting it rather
     * than starting a second.
     */
    Thread tmf; // timed system
    /**
     * Tells run to sleep the full delay again instead of switching off.
     */
    boolean mReset = false;
    /**
     * Tells run to end without switching the output off.
     */
    boolean mStopTime = false;
    TTFncSet mFncSet; // The set of switched devices
    /**
     * Delay in seconds, as slept by run (mDla * 1000 ms); 0 switches off almost at once.
     */
    int mDla;

    public TimedFnc(String dname, short dnbr) {
        name = dname;
        adr = new TTAddress((byte) 0, TTDevs.TIMED, dnbr);
        mError = 0;
    }

    /**
    * Add a fncset from this timedfnc to a Output
    @param fs The fncset to be added.
    @return Return if the set is added.
    */
    public boolean AddFncSet(TTFncSet fs) {
        mFncSet = fs;
        return true;
    }

    public void AddParent(TTDevice dev) {
        if (!parents.contains(dev)) {
            parents.add(dev);
        }
    }

    public void SetDla(int dla) {
        mDla = dla;
    }

    /**
     * When another cpu that is a known centrale holds the lock, the command is forwarded there and
     * the result is whether toestand already equals lvl. If the holder is not a known centrale,
     * LockThis is called and the command is handled here.
     */
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        if (mLock != 0 && mLock != TDSMain.cu.cpu) { // locked on aother cpu
            if (TDSMain.cu.centrales.containsKey(new Integer(mLock))) { // Locked by a central
                TDSMain.cu.log.Log(LogNr.TDS, "C;" + adr.GetLogString() + ";" + mLock);
                ((Centrale) TDSMain.cu.centrales.get(new Integer(mLock))).Do(adr, cmd, act, lvl, opt, data);
                if (toestand == lvl) {
                    return true;
                } else {
                    return false;
                }
            }
            LockThis();
        }
        synchronized (this) {
            if (mFncSet == null) {
                TDSMain.cu.log.Log(LogNr.Warning, "Timedfnc '" + name + "' has no output!");
                return false;
            }
            byte tempstate;
            switch (cmd) {
            case SetCommands.Toggle:
            case SetCommands.Start:
            case SetCommands.TimedOn:
            case SetCommands.MotionOn:
            case SetCommands.On:
                tempstate = toestand;
                boolean result = mFncSet.mOutp.IsState(mFncSet, false); //toestand of 'real' device

                TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mFncSet.mOutp.adr.GetLogString());
                // Act 0x05 selects TimedOn; any other act selects MotionOn.
                if (act == 0x05) {
                    result = mFncSet.Activate(SetCommands.TimedOn);
                } else {
                    result = mFncSet.Activate(SetCommands.MotionOn);
                }
                if (result) {
                    toestand = (byte) 0xFF;
                } else {
                    toestand = 0;
                }

                // The timer runs for act 0x05 or any command except Start. Start with another act,
                // e.g. 0x0C, stops a running timer and leaves the output as activated.
                if (act == 0x05 || cmd != SetCommands.Start) {
                    StartTimer();
                } else {
                    if (tmf != null && tmf.isAlive()) {
                        mStopTime = true;
                        tmf.interrupt();
                    }
                }

                // Parents are updated only when toestand actually changed.
                if (toestand != tempstate) {
                    UpdateParents(GenCons.UPDATE_STATE);
                }
                return result;
            case SetCommands.Stop:
                // Stop with act 0x0C starts the countdown unless a parent Button is still pressed;
                // other acts leave the timer alone. Stop returns true only while toestand is 0xFF.
                if (act == 0x0C) {
                    boolean start = true;

                    for (int i = 0; i < parents.size(); i++) {
                        if (parents.get(i) instanceof Button) {
                            if (((Button) parents.get(i)).mPressed) {
                                start = false;
                                break;
                            }
                        }
                    }

                    if (start) {
                        StartTimer();
                    }
                }
                if (toestand == (byte) 0xFF) {
                    return true;
                }
                break;
            default:
                return false;
            }
            return false;
        }
    }

    /**
     * Calls LockThis first. A live thread is told to restart and interrupted out of its sleep;
     * otherwise a new thread starts.
     */
    public void StartTimer() {
        LockThis();
        synchronized (this) {
            if (tmf != null && tmf.isAlive()) {
                mReset = true;
                tmf.interrupt();
            } else {
                tmf = null;
                tmf = new Thread(this, "TMD thread");
                tmf.start();
            }
        }
    }

    /**
     * Sleep exceptions are swallowed, so an interrupt only ends the sleep early and the flags
     * decide what follows. With neither flag set, the set is switched off, LockThis(0) is called
     * and the thread ends.
     */
    public void run() {
        try {
            while (true) {
                try {
                    Thread.sleep(mDla * 1000);
                } catch (Exception e) {}

                synchronized (this) {
                    if (!mReset && !mStopTime) {
                        TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mFncSet.mOutp.adr.GetLogString());
                        mFncSet.Activate(SetCommands.TimedOff);
                        LockThis((byte) 0);
                        return;
                    }
                    mReset = false;
                    Thread.interrupted(); // an interrupt that came while not sleeping is spent
                    // If both flags are set, stop wins and the thread ends without switching off.
                    if (mStopTime) {
                        mStopTime = false;
                        LockThis((byte) 0);
                        return;
                    }
                }

            }
        } catch (Exception e) {
            TDSMain.cu.log.Log(LogNr.Error, new
                               StringBuffer().append(
                                       "An Exception occured in the run method of ").append(
                                       getClass().getName()).append(": ").append(name).toString());
            e.printStackTrace();
        }
    }

    /**
     * toestand mirrors the output's state for this set. State and error changes are combined into
     * one update flag word, so parents get a single UpdateParents call.
     */
    public void ChildChanged() {
        synchronized (this) {
            byte tempstate = toestand;
            short toupdate = 0;
            if (mFncSet.mOutp.IsState(mFncSet, false)) {
                toestand = (byte) 0xFF;
            } else {
                toestand = 0;
            }
            if (tempstate != toestand) {
                toupdate |= GenCons.UPDATE_CHILDCHANGED;
            }
            if (mError != mFncSet.mOutp.mError) {
                mError = mFncSet.mOutp.mError;
                toupdate |= GenCons.UPDATE_ERROR;
            }
            if (toupdate != 0) {
                UpdateParents(toupdate);
            }
        }
    }

    /**
     * Waits up to 1.5 s for the timer thread to end and logs an error if it is still alive. run
     * sees mStopTime when it wakes from the interrupt.
     */
    public void Stop() {
        if (tmf != null && tmf.isAlive()) {
            mStopTime = true;
            try {
                tmf.interrupt();
                tmf.join(1500);
                if (tmf.isAlive()) {
                    TDSMain.cu.log.Log(LogNr.Error, "TMD Stop Can't stop: " + name);
                }
            } catch (Exception e) {
                TDSMain.cu.log.Log(LogNr.Warning, "Problem TMD Stop Can't stop: " + name);
            }
        }
    }

    /**
     * Ends any running timer before setting mLock to lockID.
     */
    protected void ForceReleaseLock(byte lockID) {
        Stop();
        mLock = lockID;
    }

}
