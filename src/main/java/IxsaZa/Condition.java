/*
 * Combines up to five function-set tests into one boolean state. Each added TTFncSet is paired by
 * index with a logic byte and a comparison code. ChildChanged folds the tests from left to right
 * and stores the result in toestand, -1 for true and 0 for false. It merges the outputs' error
 * codes into mError and notifies parents only when something changed.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import java.util.Vector;

public class Condition extends TTDevice {
     Vector mActions = new Vector();
     /**
      * Five slots only: AddFncSet refuses a sixth action, and AddLogic and AddCondition fail beyond five.
      */
     byte mLogics[] = new byte[5];
     byte mCons[] = new byte[5];
    
     static final byte GELIJK = 0x00;
     static final byte GROTER = 0x01;
     static final byte KLEINER = 0x02;
     static final byte GROTER_G = 0x03;
     static final byte KLEINER_G = 0x04; 

    public Condition(String dname, short dnbr) {
        name = dname;
        adr = new TTAddress((byte) 0, TTDevs.COND, dnbr);
        mError = 0;
    }

    public boolean AddFncSet(TTFncSet fs) {
        if (mActions.size() >= mLogics.length) return false;
        mActions.add(fs);
        return true;
    }

    public void AddLogic(int logic, int index) {
        // index must be 0 to 4, otherwise an ArrayIndexOutOfBoundsException is thrown. The value
        // is cut down to a byte.
        mLogics[index] = (byte)logic;
    }

    public void AddCondition(int cond, int index) {
        mCons[index] = (byte)cond;
    }
    
    public int GetFncCount() {
        return mActions.size();
    }

    public void ChildChanged() {
        synchronized(this) {
            byte tempstate = toestand;
            // Starting true for AND and false for OR makes the first step return the first test's
            // own value. For example, logics [1,0] with tests true,false give true&&true, then
            // true||false, which is true.
            boolean result = mActions.size() > 0 && mLogics[0] != 0;
            byte error = 0;
            for(int i = 0; i < mActions.size(); i++) {
                // logic 0 is OR, anything else AND
                if(mLogics[i] == 0) result = result || this.EvaluateCon(i);
                else result = result && this.EvaluateCon(i);
                byte deverr = ((TTFncSet)mActions.get(i)).mOutp.mError;
                // The first non-zero error is kept, and a different non-zero error later makes it
                // 2. For example, 5,5 gives 5 and 5,7 gives 2.
                if(deverr != error && deverr != 0)  {
                    // several different errors are reported as 2
                    if(error == 0) error = deverr;
                    else error = 2;
                }
            }
            if(result) toestand = -1;
            else toestand = 0;
            short toupdate = 0;
            if(toestand != tempstate) {
                toupdate = GenCons.UPDATE_CHILDCHANGED;
            }
            if(error != mError) {
                mError = error;
                toupdate |= GenCons.UPDATE_ERROR;
            }
            // Parents are told only about what changed: the state, the error, or both.
            if(toupdate != 0) UpdateParents(toupdate);
        }
    }

    //Private functions
    private boolean EvaluateCon(int i) {
        TTFncSet fs = (TTFncSet)mActions.get(i);
        // The stored comparison code is passed to the output device, which decides whether this
        // set's test holds.
        return fs.mOutp.getCondition(fs, mCons[i]);
    }
}
