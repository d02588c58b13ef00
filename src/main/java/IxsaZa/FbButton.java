/*
 * Feedback button that mirrors, as -1 or 0, the state of its short-press output, or of its
 * long-press output when there is no short one, and copies that output's error.
 */
package IxsaZa;

import Constants.GenCons;

public class FbButton extends Button {
    public FbButton( byte cen, String dname,short dnbr,boolean key,boolean rem,boolean bis,boolean inv ) {
        super( cen,dname,dnbr,key,rem,bis,inv );
        // 3 is neither value ChildChanged sets, so the first call always reports.
        toestand=3;
    }
    
    public void ChildChanged() {
        synchronized ( this ) {
            byte tempstate=0;
            byte error=0;
            if( mKort != null ) {
                if( mKort.mOutp.IsState( mKort, true ) ) {
                    tempstate=-1;
                }
                error=mKort.mOutp.mError;
            } else if( mLang != null ) {
                if( mLang.mOutp.IsState( mLang, true ) ) {
                    tempstate=-1;
                }
                error=mLang.mOutp.mError;
            }
            short toupdate=0;
            if( toestand != tempstate ) {
                toestand=tempstate;
                toupdate=GenCons.UPDATE_CHILDCHANGED;
            }
            if( error != FeedBackError ) {
                FeedBackError=error;
                toupdate|=GenCons.UPDATE_STATE;
            }
            // A state change and an error change go out as one update carrying both flags.
            if( toupdate != 0 ) {
                UpdateParents( toupdate );
            }
        }
    }
}
