package IxsaZa;

import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

/**
 * Transparent function class
 */
public class TransFnc extends TTDevice {
    TTFncSet mFncSet; // The set of devixes

    /**
    * Constructor for a TransFunc; a function which doesn't change the status of his
    * output but the status of his output enforces the status of this device
    */
    public TransFnc(String dname, short dnbr) {
        name = dname;
        adr = new TTAddress((byte) 0, TTDevs.TRANS, dnbr);
        mError = 0;
    }

    /**
    * Add a fncset from this fncset to a Output
    @param fs The fncset to be added.
    @return Return if the set is added.
    */
    public boolean AddFncSet(TTFncSet fs) {
        mFncSet = fs;
        return true;
    }

    /**
     * Command 0x02 switches the output on and 0x03 switches it off. The state changes only if
     * Activate succeeds, yet both commands return true. Any other command returns false.
     */
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        synchronized (this) {
            if (mFncSet == null) {
                TDSMain.cu.log.Log(LogNr.Warning, "Transfnc '" + name + "' has no output!");
                return false;
            }
            byte tempstate = toestand;
            switch (cmd) {
            case SetCommands.Start:
                TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mFncSet.mOutp.adr.GetLogString());
                if (mFncSet.Activate(SetCommands.On)) {
                    toestand = (byte) 0xFF;
                }
                break;
            case SetCommands.Stop:
                TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mFncSet.mOutp.adr.GetLogString());
                if (mFncSet.Activate(SetCommands.Off)) {
                    toestand = 0;
                }
                break;
            default:
                return (false);
            }
            if (tempstate != toestand) {
                UpdateParents(GenCons.UPDATE_STATE);
            }
            return true;
        }
    }

    /**
     * The state always follows the output, whatever Do set last.
     */
    public void ChildChanged() {
        byte tempstate;
        synchronized (this) {
            short toupdate = 0;
            tempstate = toestand;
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
}
