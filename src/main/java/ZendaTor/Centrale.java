/*
 * Holds one central unit's connection details and its outgoing work lists. Lock, MotorControl, Do,
 * Report and Update each add an entry to their own list under that list's lock, then notify the
 * central manager with this unit's number. getReportData later drains the report or update list
 * into a byte frame of device reports.
 */
package ZendaTor;

import Main.TDSMain;

import IxsaZa.TTAddress;
import IxsaZa.TTDevice;

import VelleTec.TaltaToMessage;
import VelleTec.TDSLockMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Centrale {


    public int mPortNr;
    public int mNr;
    public String mMacAdres, mIpAdres, mSerial;
    public ArrayList mDos, mReports, mLocks, mUpdates, mControls;
    public boolean mAlive;

    public Centrale(int nr, String mac, String serial, String ip, int port) {
        mNr = nr;
        mPortNr = port;
        mSerial = serial;
        mMacAdres = mac;
        mIpAdres = ip;
        mDos = new ArrayList();
        mReports = new ArrayList();
        mLocks = new ArrayList();
        mUpdates = new ArrayList();
        mControls = new ArrayList();
    }

    public void Lock(TTAddress adr, byte locktar) {
        synchronized (mLocks) {
            mLocks.add(new TDSLockMessage(adr, locktar));
        }
        TDSMain.cu.mCentraleMan.pushLock(mNr);
    }

    public void MotorControl(TTAddress adr, byte direction) {
        synchronized (mControls) {
            mControls.add(new TDSLockMessage(adr, direction));
        }
        TDSMain.cu.mCentraleMan.pushControl(mNr);
    }

    public void Do(TTAddress adr, int cmd, byte act, byte lvl, byte opt, byte[] data) {
        synchronized (mDos) {
            mDos.add(new TaltaToMessage(adr, cmd, act, lvl, opt, data));
        }
        TDSMain.cu.mCentraleMan.pushDo(mNr);
    }

    /**
     * Report and Update skip an address that is already queued, so repeated calls before a drain
     * leave one entry; Lock, MotorControl and Do queue every call.
     */
    public void Report(TTAddress adr) {
        synchronized (mReports) {
            if (!mReports.contains(adr)) {
                mReports.add(adr);
            }
        }
        TDSMain.cu.mCentraleMan.pushReport(mNr);
    }

    /**
     * A request clears mAlive and pushes the positive unit number; otherwise the negated number is
     * pushed, e.g. unit 3 gives -3.
     */
    public void SendAlive(boolean isRequest) {
        if (isRequest) {
            synchronized (this) {
                mAlive = false;
            }
            TDSMain.cu.mCentraleMan.pushAlive(mNr);
        } else {
            TDSMain.cu.mCentraleMan.pushAlive(-1 * mNr);
        }
    }

    public void Update(TTAddress adr) {
        synchronized (mUpdates) {
            if (!mUpdates.contains(adr)) {
                mUpdates.add(adr);
            }
        }
        TDSMain.cu.mCentraleMan.pushUpdate(mNr);
    }

    /**
     * Writes from offset 6, leaving the first six bytes to the caller, and returns the index after
     * the last byte written; an empty list returns 6. buff must be large enough for every queued
     * report.
     */
    public int getReportData(byte[] buff, boolean rep) {
        ArrayList adrs = null;
        if (rep) {
            adrs = mReports;
        } else {
            adrs = mUpdates;
        }
        int start = 6;
        synchronized (adrs) {
            // Each pass takes the first address's function code, moves every queued address with
            // that code into loads and writes one group: the code, one or more runs, then a 0
            // byte.
            while (adrs.size() > 0) {
                byte cen = ((TTAddress) adrs.get(0)).centrale;
                byte fnc = ((TTAddress) adrs.get(0)).fnc;
                List loads = new ArrayList();
                loads.add(new Integer(((TTAddress) adrs.get(0)).number));
                adrs.remove(0);
                for (int i = 0; i < adrs.size(); i++) {
                    TTAddress adr = (TTAddress) adrs.get(i);
                    if (adr.fnc == fnc) {
                        loads.add(new Integer(adr.number));
                        adrs.remove(i);
                        i--;
                    }
                }
                buff[start] = fnc;
                start++;
                Collections.sort(loads);
                // Sorted numbers are split into runs of consecutive values of at most 250 entries.
                // Each run writes its count and the high and low bytes of its first number, then
                // each device's Ethernet report. E.g. 3,4,5,9 give run 3,0,3 with three reports,
                // then run 1,0,9 with one.
                while (loads.size() > 0) {
                    int startld = ((Integer) (loads.get(0))).intValue();
                    int ld;
                    int lastld = startld;
                    int aantal = 1;
                    for (aantal = 1; aantal < loads.size(); aantal++) {
                        ld = ((Integer) (loads.get(aantal))).intValue();
                        if (aantal >= 250) {
                            break;
                        } else if ((ld - 1) != lastld) {
                            break;
                        } else {
                            lastld = ld;
                        }
                    }
                    buff[start] = (byte) aantal;
                    buff[start + 1] = (byte) ((startld & 0xff00) >> 8);
                    buff[start + 2] = (byte) (startld & 0xff);
                    start += 3;
                    for (int i = 0; i < aantal; i++) {
                        byte[] repdata = ((TTDevice) TDSMain.cu.devices.get(new TTAddress(cen, fnc, ((Integer) loads.get(0)).shortValue()))).GetEthernetReport();
                        loads.remove(0);
                        int j=0;
                        for (j = 0; j < repdata.length; j++) {
                            buff[start + j] = repdata[j];
                        }
                        start = start + j;
                    }

                }
                buff[start] = 0;
                start++;
            }
        }
        return start;
    }

}
