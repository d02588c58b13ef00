/*
 * Coordinates the start direction of one active motor across central units. While an address is
 * active, the first start/stop request fixes a direction that later requests follow. Every change
 * is announced to each central unit through MotorControl, and Update applies what the other units
 * announce.
 */
package IxsaZa;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;

/**
 * Description:  Class which checks if motor direction is allowed or not
 */
public class MotorController {

    /**
     * mDirection holds Unknown (3), 0 for down or -1 for up; SET is the announcement that a motor
     * became active.
     */
    private final byte Unknown = 3;
    private final byte SET = 1;
    TTAddress mActiveAdr = null;
    private byte mDirection = Unknown;

    //Register the active motor with all central units
    public void SetActiveLMD(TTAddress adr) {
        synchronized (this) {
            if (mActiveAdr == null) {
                mActiveAdr = adr;
                Enumeration e = TDSMain.cu.centrales.elements();
                while (e.hasMoreElements()) {
                    Centrale c = (Centrale) e.nextElement();
                    c.MotorControl(adr, SET);
                }
            }
        }
    }

    /**
     * Only the matching address resets the state, but Unknown is broadcast for the given address
     * whenever any motor is active.
     */
    public void ClearActiveLMD(TTAddress adr) {
        synchronized (this) {
            if (mActiveAdr == null) {
                return;
            }
            if (mActiveAdr.equals(adr)) {
                mActiveAdr = null;
                mDirection = Unknown;
            }
            Enumeration e = TDSMain.cu.centrales.elements();
            while (e.hasMoreElements()) {
                Centrale c = (Centrale) e.nextElement();
                c.MotorControl(adr, Unknown);
            }
        }
    }

    public synchronized void Update(TTAddress adr, byte option, byte mSender) {
        switch (option) {

            case 0:
            case -1:
                if (adr.equals(mActiveAdr)) {
                    mDirection = option;
                }
                break;
            case SET:
                // When two units claim, the claim wins if nothing is active or its sender number
                // is lower than this cpu, and the stored direction is reset.
                if ((mActiveAdr == null) || (mSender < TDSMain.cu.cpu))
                {
                    mActiveAdr = adr;
                    mDirection = Unknown;
                }
                break;
            default:
                mActiveAdr = null;
                mDirection = Unknown;
        }
    }

    /**
     * Without an active motor the previous direction is reversed. The first request otherwise
     * fixes it, so prevdir up stores 0 and returns down, and later calls return that stored
     * direction.
     */
    public synchronized boolean GetDirection(boolean prevdir) {
        if (mActiveAdr == null) {
            return (!prevdir);
        } else {
            if (mDirection == Unknown) {
                if (prevdir) {
                    mDirection = 0;
                } else {
                    mDirection = -1;
                }
                Enumeration e = TDSMain.cu.centrales.elements();
                while (e.hasMoreElements()) {
                    Centrale c = (Centrale) e.nextElement();
                    c.MotorControl(mActiveAdr, mDirection);
                }
                return (!prevdir);
            } else {
                if (mDirection == 0) {
                    return (false);
                }
                return (true);
            }
        }
    }
}
