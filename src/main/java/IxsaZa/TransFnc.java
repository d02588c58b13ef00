package IxsaZa;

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
        adr = new TTAddress((byte) 0, (byte) 0x0B, dnbr);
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
                TDSMain.cu.log.Log(1, new StringBuffer().append("Transfnc '").append(name).append("' has no output!").toString());
                return false;
            }
            byte tempstate = toestand;
            switch (cmd) {
            case 0x02:
                TDSMain.cu.log.Log(5, new StringBuffer().append("A;").append(adr.GetLogString()).append(";").append(mFncSet.mOutp.adr.GetLogString()).toString());
                if (mFncSet.Activate(0xff)) {
                    toestand = (byte) 0xFF;
                }
                break;
            case 0x03:
                TDSMain.cu.log.Log(5, new StringBuffer().append("A;").append(adr.GetLogString()).append(";").append(mFncSet.mOutp.adr.GetLogString()).toString());
                if (mFncSet.Activate((byte) 0)) {
                    toestand = 0;
                }
                break;
            default:
                return (false);
            }
            if (tempstate != toestand) {
                UpdateParents((short) 1);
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
                toupdate |= 512;
            }
            if (mError != mFncSet.mOutp.mError) {
                mError = mFncSet.mOutp.mError;
                toupdate |= 0x100;
            }
            if (toupdate != 0) {
                UpdateParents(toupdate);
            }
        }
    }
}
