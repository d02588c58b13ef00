/*
 * Handles one key input: bus messages enter ProcesKey, which drops input from a disabled source,
 * then, under the object's lock, sends the command to a pulse, press, long-press or release
 * handler that activates the mKort or mLang function set. Do maps GUI actions onto the same
 * activations. mPressed and mError are the shared state: the handlers, ProcesEthernetMessage and
 * SetError write them, and GetCCTOutputReport and GetEthernetReport read them. Each state change
 * ends in UpdateGUI, which for bistable local inputs also reports to every Centrale.
 */
package IxsaZa;

import Constants.Actions;
import Constants.BusGroups;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;
import VelleTec.TDSInputMessage;
import VelleTec.TDSOutputMessage;

import java.util.Enumeration;

public class Button extends TTDevice
{
    public byte FeedBackError = 0;
    /**
     * mKeyEnable gates messages from every group except RC, and mRemoteEnable gates RC messages.
     * mBistable switches between start/stop handling and long-press handling.
     */
    public boolean mKeyEnable, mRemoteEnable, mBistable, mInverted;
    /**
     * Set true by press and long press, false on release, and overwritten by
     * ProcesEthernetMessage. The reports read it.
     */
    public boolean mPressed;
    /**
     * Set by AddFncSet with type 'k'. Pulses use it, and so do bistable presses and releases. It
     * may be null, so every use checks it first.
     */
    public TTFncSet mKort;
    /**
     * Set by AddFncSet for any type other than 'k'. Long presses and releases use it. It may be
     * null.
     */
    public TTFncSet mLang;

    //Constructor
    public Button(byte cen, String dname, short dnbr, boolean key, boolean rem, boolean bis, boolean inv) {
        name = dname;
        adr = new TTAddress(cen, TTDevs.TPKEY, dnbr);
        mKeyEnable = key;
        mRemoteEnable = rem;
        mBistable = bis;
        mInverted = inv;
        mError = 0;
    }

    public boolean AddFncSet(TTFncSet fs, char type) {
        // A later call with the same type replaces the earlier set. Each call sets mError to -3
        // and returns true.
        if(type == 'k') mKort = fs;
        else mLang =fs;
        mError = -3;
        return true;
    }
    public void ChildChanged() {}

    public void ProcesKey(TDSInputMessage m)
    {
        // Logged before the enable checks, so messages from a disabled source are logged as well.
        TDSMain.cu.log.Log(LogNr.TDS, "D;" + adr.GetLogString() + ";" + m.command + ";" + m.group);
        // group 8 is a remote message, every other group a local key
        if( (!mRemoteEnable) && (m.group == BusGroups.RC) ) {
            // A disabled input still calls UpdateGUI with the received command, but no function
            // set runs.
            TDSMain.cu.log.Log(LogNr.Info, "Input " + name + ": disabled");
            UpdateGUI(m.command);
            return;
        }
        if( (!mKeyEnable) && (m.group != BusGroups.RC) ) {
            TDSMain.cu.log.Log(LogNr.Info, "Input " + name + ": disabled");
            UpdateGUI(m.command);
            return;
        }
        // The lock stops concurrent messages from interleaving mPressed updates and activations.
        // UpdateGUI runs after the lock is released.
        synchronized(this) {
            switch(m.command) {
                    case BusCommands.SwitchPulse:
                        ProcesPulse(m); 
                        break;
                    case BusCommands.SwitchPressed:
                        // Bistable inputs start mKort. Otherwise the press counts as a long press
                        // only if Globals.IsLongPress(true) returns true.
                        if(mBistable) ProcesPress(m);
                        else if(Globals.IsLongPress(true)) ProcesLongPress(m);
                        break;
                    case BusCommands.SwicthVeryLongPressed:
                        // Ignored for bistable inputs. Whether mLang starts on SwitchPressed or
                        // here depends on the Globals.IsLongPress flag.
                        if(!mBistable) if(Globals.IsLongPress(false)) ProcesLongPress(m);
                        break;
                    case BusCommands.SwitchReleased:
                        ProcesReleased(m);
                        break;
                    default:
                        TDSMain.cu.log.Log(LogNr.Warning, "Input " + name + ": wrong message=" + m.command);
                        // Returns without UpdateGUI, so the GUI is not told about unknown
                        // commands.
                        return;
            }
        }
        UpdateGUI(m.command);
    }

    //Server Business
    public boolean Do (int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
        // Matches the bus handlers, except that mPressed is not changed, the enable flags and
        // IsLongPress are not checked, and unknown actions return false.
        switch(act) {
            case Actions.GUI_PULSESWITCH:
                if(mKort != null) {
                    TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mKort.mOutp.adr.GetLogString());
                    mKort.Activate(SetCommands.Toggle);
                }
                break;
            case Actions.GUI_SwitchPressed:
                if(mBistable) {
                    if(mKort != null) {
                        TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mKort.mOutp.adr.GetLogString());
                        mKort.Activate(SetCommands.Start);
                    }
                    // A bistable press never reaches mLang.
                    break;
                }
                if(mLang != null) {
                    TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mLang.mOutp.adr.GetLogString());
                    mLang.Activate(SetCommands.Start);
                }
                break;
            case Actions.GUI_SwitchReleased:
                if(mKort != null && mBistable) {
                    TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mKort.mOutp.adr.GetLogString());
                    mKort.Activate(SetCommands.Stop);
                }
                if(mLang != null) {
                    TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mLang.mOutp.adr.GetLogString());
                    if(mBistable) mLang.Activate(SetCommands.Toggle);
                    else mLang.Activate(SetCommands.Stop);
                }
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Only toggles mKort. mPressed is left as it was.
     */
    protected void ProcesPulse(TDSInputMessage m) {
        if(mKort != null){
            TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" +mKort.mOutp.adr.GetLogString());
            mKort.Activate(SetCommands.Toggle);
        }
    }

    protected void ProcesPress(TDSInputMessage m) {
        // Set before the null check, so the pressed state is kept even when no set is attached.
        mPressed = true;
        if(mKort == null) return;
        if(mBistable) {
            TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" +mKort.mOutp.adr.GetLogString());
            mKort.Activate(SetCommands.Start);
        }
    }

    protected void ProcesLongPress(TDSInputMessage m) {
        mPressed = true;
        if(mLang != null) {
            TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" +mLang.mOutp.adr.GetLogString());
            mLang.Activate(SetCommands.Start);
        }
    }

    /**
     * On release a bistable input stops mKort and toggles mLang. A non-bistable input just stops
     * mLang.
     */
    protected void ProcesReleased(TDSInputMessage m) {
        mPressed = false;
        if(mKort != null && mBistable) {
            TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" +mKort.mOutp.adr.GetLogString());
            mKort.Activate(SetCommands.Stop);
        }
        if(mLang != null) {
            TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" +mLang.mOutp.adr.GetLogString());
            if(mBistable) mLang.Activate(SetCommands.Toggle);
            else mLang.Activate(SetCommands.Stop);
        }
    }

    protected void UpdateGUI(byte pulse) {
        UpdateCentralUnits();
        // After the centrales are notified, the GUI push happens only when a server manager exists
        // and has at least one connection.
        if(TDSMain.cu.mServerMan == null) return;
        if(TDSMain.cu.mServerMan.mConnections.size() > 0) {
            TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, pulse));
        }
    }

    /**
     * Builds 7 bytes: marker, centrale, TPKEY, device number high and low byte, mError, and state.
     * For example, number 0x0123 gives bytes 0x01 and 0x23. If info is -1, the state byte comes
     * from mPressed.
     */
    public byte[] GetCCTOutputReport(byte info) {
        byte[] mess = new byte[7];
        mess[0] = GuiConnection.CCTEOR;
        mess[1] = adr.centrale;
        mess[2] = TTDevs.TPKEY;
        mess[3] = (byte)((adr.number & 0xFF00)>>8);
        mess[4] = (byte) (adr.number & 0x00FF);
        mess[5] = mError; //Status updaten
        if(info == -1) {
            if(mPressed) {
                mess[6] = BusCommands.SwitchPressed;
            } else {
                mess[6] = BusCommands.SwitchReleased;
            }
        } else mess[6] = info;
        return mess;
    }

    public void UpdateParents(short Set) {
        // Only devices on this unit's own CPU are logged and queued. The state is logged unless
        // the UPDATE_ERROR bits are set in Set. The device is then pushed to the front of the
        // update queue.
        if(adr.centrale != TDSMain.cu.cpu) return;
        if((Set & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR)
                TDSMain.cu.log.Log(LogNr.TDS, "L;" + adr.GetLogString() +  ";" + toestand);
        TDSMain.cu.updateQueue.pushinfront(this);
    }

    protected void UpdateCentralUnits() {
        if (!this.mBistable) return; //Only update on Bistable inputs
        if(adr.centrale != TDSMain.cu.cpu) return;
        // Calls Report with this address on each Centrale in cu.centrales.
        for (Enumeration e = TDSMain.cu.centrales.elements() ; e.hasMoreElements() ;) {
            Centrale c = (Centrale)e.nextElement();
            c.Report(adr);
        }
    }

    public byte[] GetEthernetReport() {
        byte press = 0;
        if(mPressed) press = 1;
        // Uses the same two-byte layout that ProcesEthernetMessage reads: error, then 1 for
        // pressed or 0 for released.
        return new byte[] {mError, press};
    }
    
    public int ProcesEthernetMessage(byte[] buff, int start, byte report)  {
        // buff[start+1] holds the pressed flag, and any non-zero value means pressed. buff[start]
        // holds the error.
        if(buff[start + 1] == 0) mPressed = false;
        else mPressed = true;
        if(mError != buff[start]) mError = buff[start];
        // Returns the index just past the two bytes it consumed, so the caller can continue
        // parsing from there.
        return (start + 2);
    }

    public void SetError(byte err) {
        // Does nothing when the error is unchanged. Otherwise the GUI is refreshed with the
        // current pressed state as the command.
        if(mError == err)return;
        mError = err;
        if(mPressed) {
            UpdateGUI(BusCommands.SwitchPressed);
        } else {
            UpdateGUI(BusCommands.SwitchReleased);
        }
    }
}
