/*
 * Holds an interface's two TDS bytes, its version, its last error code (defaulting to
 * Errors.UnKnowLastNOK) and its state registers, which stay null until assigned.
 */
package ZendaTor;

import Constants.Errors;

public class InterfInfo {

    public byte mTdsHigh = 0;
    public byte mTdsLow = 0;
    public byte mVersion = 0;
    public byte mLastError = Errors.UnKnowLastNOK;
    public byte[] mStateRegisters = null;

    public InterfInfo() {
    }

    public InterfInfo(byte h, byte l, byte v) {
        mTdsHigh = h;
        mTdsLow = l;
        mVersion = v;
    }
}
