/*
 * Couples a light output with a fan output: switching on lights first and, when mSetting is
 * ON_AT_ON, starts the fan; switching off turns the light off, starts the fan with TimedOn and
 * runs a delay thread that sends TimedOff after mDla seconds. toestand is -1 while the light is on
 * and 0 while it is off. mFanBusy marks the run-on period; it is shared with other centrals
 * through UpdateCentralUnits and the Ethernet report and message, and is checked across every
 * FanFnc parent of the same fan output before the fan is switched off. Both function sets must be
 * added with AddFncSet before On and Off can act.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;

public class FanFnc extends TTDevice implements Runnable {
    
    /**
     * Values of mSetting; On starts the fan only for ON_AT_ON.
     */
    private static byte ON_AT_OFF = 0;
    private static byte ON_AT_ON = 1;
    
    Thread mFanFnc;
    
    TTFncSet mLight;
    TTFncSet mFan;
    
    /**
     * Set by StartTimer so a running thread sleeps a fresh full delay instead of finishing.
     */
    boolean mReset=false;
    /**
     * Set by Stop so the thread ends without switching the fan off.
     */
    boolean mStopTime=false;
    byte mSetting;
    /**
     * Run-on delay in seconds.
     */
    int mDla;
    
    boolean mFanBusy;
    
    public FanFnc( String dname,short dnbr) {
        mFanBusy=false;
        name=dname;
        adr=new TTAddress((byte)0,TTDevs.FAN,dnbr);
        mError = 0;
    }
    
    /**
     * Any type other than 'l' sets the fan; a repeated call replaces the earlier set.
     */
    public boolean AddFncSet(TTFncSet fs,char type) {
        if (type=='l') {
            mLight=fs;
        } else {
            mFan=fs;
        }
        return true;
    }
    
    public void SetSetting(int set) {
        mSetting=(byte)set;
    }
    
    public void SetDla(int dla) {
        mDla=dla;
    }
    
    protected boolean On(int cmd,byte act,byte lvl,byte opt , byte data[]) {
        synchronized (this) {
            if (mLight==null) {
                TDSMain.cu.log.Log(LogNr.Warning, "Fanfnc '" + name + "' has no output!");
                return false;
            }
            byte tempstate=toestand;
            
            TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + mLight.mOutp.adr.GetLogString());
            boolean result=mLight.Activate(SetCommands.On);
            if (result) { //first activate the light, then the fan
                // toestand becomes -1 before the fan check, so a missing fan leaves the state on
                // yet returns false.
                toestand=-1;
                if (mFan==null) {
                    TDSMain.cu.log.Log(LogNr.Warning, "Fanfnc '" + name + "' has no fan!");
                    return false;
                } else if (mSetting==ON_AT_ON) {
                    // Other centrals hear only the change from idle to busy.
                    if (mFanBusy==false) {
                        mFanBusy=true;
                        UpdateCentralUnits();
                    }
                    TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mFan.mOutp.adr.GetLogString());
                    mFan.Activate(SetCommands.On);
                }
            } else {
                toestand=0;
            }
            return result;
        }
    }
    
    protected boolean Off(int cmd,byte act,byte lvl,byte opt , byte data[]) {
        synchronized (this) {
            if (mLight==null) {
                TDSMain.cu.log.Log(LogNr.Warning, "Fanfnc '" + name + "' has no output!");
                return false;
            }
            TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + mLight.mOutp.adr.GetLogString());
            boolean result=mLight.Activate(SetCommands.Off);
            // The run-on starts whatever mSetting is; a failing light switch leaves toestand at
            // -1.
            if (result) {
                toestand=0;
                if (mFan==null) {
                    TDSMain.cu.log.Log(LogNr.Warning, "Fanfnc '" + name + "' has no fan!");
                    return false;                    
                } else {
                    if (mFanBusy==false) {
                        mFanBusy=true;
                        UpdateCentralUnits();
                    }
                    TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mFan.mOutp.adr.GetLogString());
                    mFan.Activate(SetCommands.TimedOn);
                    StartTimer();
                }
            } else {
                toestand=-1;
            }
            return result;
        }
    }
    
    protected boolean Toggle(byte act, byte lvl, byte opt , byte data[]) {
        synchronized (this) {
            // The cmd values passed here aren't read by On or Off.
            if (toestand==-1) {
                return Off(0, act, lvl, opt,data);
            } else {
                return On(255, act, lvl, opt,data);
            }
        }        
    }
    
    private void StartTimer() {
        LockThis();
        // mReset is set before the interrupt so the woken thread loops instead of ending.
        if (mFanFnc!=null && mFanFnc.isAlive()) {
            mReset=true;
            mFanFnc.interrupt(); //restart the runnable
        } else {
            mFanFnc=null;
            mFanFnc=new Thread(this,"FanFnc");
            mFanFnc.start();
        }
    }
    
    public void run() {
        try {
            while (true) {
                try {
                    // An interrupt only ends the sleep early; mStopTime and mReset decide what
                    // follows.
                    Thread.sleep(mDla*1000);
                } catch (Exception e) {}
                if (mStopTime==true) {
                    mStopTime=false;
                    LockThis((byte) 0);                    
                    return;
                }
                if (mReset==false) {
                    // mFanBusy is cleared before the scan, so this instance, if listed among the
                    // fan's parents, doesn't count itself.
                    mFanBusy=false;
                    UpdateCentralUnits();                    
                    boolean inControlByOtherFanFnc = false;
                    for ( int i=0; i < mFan.mOutp.parents.size(); i++) {
                        if (mFan.mOutp.parents.get(i) instanceof FanFnc) {
                            FanFnc TestFan=(FanFnc)mFan.mOutp.parents.get(i);
                            if (TestFan.FanInControl()==true) {
                                inControlByOtherFanFnc = true;
                                break;
                            }
                        }
                    }
                    if (! inControlByOtherFanFnc) {
                        TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mFan.mOutp.adr.GetLogString());
                        mFan.Activate(SetCommands.TimedOff);
                    }
                    LockThis((byte) 0);                    
                    return;
                }
                else
                {
                    // Reset: loop and sleep a full mDla again.
                    mReset=false;
                }
            }
        } catch ( Exception exc ) {
            TDSMain.cu.log.Log(LogNr.Error,"An Exception occured in the run method of " + this.getClass().getName() + ": " + name );
            exc.printStackTrace();
        }
    }
    
    public void Stop() {
        if (mFanFnc!=null && mFanFnc.isAlive()) {
            mStopTime=true;
            try {
                mFanFnc.interrupt();
                //give the Activity a chance to terminate
                mFanFnc.join(1500);
                // Waits at most 1.5 s; a thread still alive after that is only logged.
                if (mFanFnc.isAlive()) {
                    TDSMain.cu.log.Log(LogNr.Error, "FAN Stop Can't stop: " + name);
                }
            } catch (Exception e) {
                TDSMain.cu.log.Log(LogNr.Warning, "Problem FAN Stop Can't stop: " + name);
            }        
        }
    }
    
    public void ChildChanged() {
        synchronized (this) {
            // A fan that reports off during the run-on ends it and stops the delay thread.
            if (mFanBusy==true && mFan.mOutp.toestand==0) {
                mFanBusy=false;
                Stop();               
            }
            byte newtoestand;
            // toestand mirrors the light; a light going off clears mFanBusy, and parents get a
            // child-changed update.
            if (mLight.mOutp.IsState(mLight,false)) {
                newtoestand=-1;
            } else {
                newtoestand=0;
            }
            if (newtoestand!=toestand) {
                if (newtoestand==0) {
                    mFanBusy=false;
                }
                toestand=newtoestand;
                UpdateParents(GenCons.UPDATE_CHILDCHANGED);
            }
        }        
    }
    
    public boolean FanInControl() {
       synchronized (this) {
           return mFanBusy;
       }
    }
    
    protected void ForceReleaseLock(byte lockID) {        
        // The delay thread is stopped before the lock changes.
        Stop();
        mLock=lockID;
    }
    
    protected void UpdateCentralUnits() {
        // Only the central that holds the lock reports.
        if( mLock == TDSMain.cu.cpu ) {
            Enumeration e = TDSMain.cu.centrales.elements();
            while( e.hasMoreElements() ) {
                Centrale c = ( Centrale )e.nextElement();
                c.Report( adr );
            }
        }
    }
    
    public byte[] GetEthernetReport() {
        byte busy=0;
        if (mFanBusy) {
            busy=1;
        }
        byte []mess=new byte[1];
        mess[0]=busy;
        return mess;
    }
    
    public int ProcesEthernetMessage(byte buff[], int start, byte report) {
        synchronized (this) {
            // One byte: zero means idle, anything else busy; returns the offset after it.
            if (buff[start]==0) {
                mFanBusy=false;
            } else {
                mFanBusy=true;
            }
        }
        return ++start;
    }

}
