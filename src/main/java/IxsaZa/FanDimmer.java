/*
 * Drives a fan through a dimmer output, turning commands and button actions into a target speed in
 * percent held in toestand. Do hands the command to the owning central when the address belongs
 * elsewhere. Otherwise, under the object lock, it picks the new level, encodes ramp direction and
 * speed into LastFade and computes TargetTime. It then sends a bus message, and queues backup and
 * parent updates when the level changed. With analog control the up and down actions start a
 * manual ramp on the bus, while with a fixed number of speeds they step through getHigherSpeed and
 * getLowerSpeed; GetMsgData reads the same LastFade and TargetTime to report an estimated current
 * level while a fade runs.
 */
package IxsaZa;

import Constants.Actions;
import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;
import VelleTec.TDSUpdateQueue;

public class FanDimmer extends Dimmer {

    /**
     * Value of mDimSetting that selects a continuous manual ramp instead of fixed speed steps.
     */
    private final byte ANALOG_CONTROL = 1;
    byte mDimSetting; // 1 = analog control, otherwise the number of fixed speeds
    /**
     * Floor for running speeds: the first fixed step, the end point of a manual ramp down, and the
     * threshold below which a restored level counts as off.
     */
    byte mMinimum = 40; // lowest level the fan is set to when running

    public FanDimmer(byte cen, String dname, short dnbr, byte index, byte setting) {
        super(cen, dname, dnbr, index);
        mDimSetting = setting;
        // Field initialisers run after super returns, so mMinimum is already 40 here; a restored
        // level of 1 to 39, e.g. 20, is reset to off.
        if ((toestand > 0) && toestand < mMinimum)
            toestand = 0;
    }

    public boolean Do(int cmd, byte act, byte lvl, byte option, byte data[]) {
        // The address belongs to another central: the command is logged and forwarded, and true is
        // returned without touching local state.
        if (adr.centrale != TDSMain.cu.cpu) {
            TDSMain.cu.log.Log(LogNr.TDS,"C;" + adr.GetLogString() + ";" + adr.centrale);
            Centrale cc = ( Centrale ) TDSMain.cu.centrales.get(new Integer(adr.centrale));
            cc.Do(adr,cmd,act,lvl,option,data);
            return true;
        }

        byte buscmd=BusCommands.DimmerSet;
        byte tempstate;
        // Read before the lock and compared after it to decide on backup and notifications.
        byte oldstate=toestand;
        synchronized ( this ) {            
            // Cleared on every call; only the analog DIMUPDOWN branch sets it to 4.
            loops = 0;
            mInvalid = true;
            tempstate=toestand;
            switch (cmd) {
            case SetCommands.Off:
                Fnc=LEVEL;
                tempstate=0;
                break;
            // Same level change as Off; TimedOff differs only in the flash-mode check after the
            // switch.
            case SetCommands.TimedOff:
                Fnc=LEVEL;
                tempstate=0;
                break;
            case SetCommands.Toggle:
            case SetCommands.Start:
                Fnc=LEVEL;
                switch (act) {
                case Actions.DIM:
                case Actions.TOGGLE: // toggle
                    // On goes to off, off returns to lastLvl, which this class never sets below
                    // 10.
                    if (toestand > 0) {
                        tempstate=0;
                    } else {
                        tempstate = lastLvl;
                    }
                    break;
                case Actions.DIMDOWN: // slower
                    // Already off: returns true with nothing sent and mTimed left as it was.
                    if (toestand==0) {
                        return true;
                    }
                    // With analog control tempstate becomes the ramp end point, used for LastFade
                    // and TargetTime, while the bus gets a manual command instead of a level.
                    if (mDimSetting == ANALOG_CONTROL) {
                        Fnc=MANUALDOWN;
                        tempstate=mMinimum;
                        buscmd=BusCommands.DimManual;
                        break;
                    }
                    tempstate=getLowerSpeed();
                    break;
                case Actions.DIMUP: // faster
                    if (toestand == 100) {
                        return true;
                    }                    
                    if (mDimSetting == ANALOG_CONTROL) {
                        Fnc=MANUALUP;
                        tempstate=100;
                        buscmd=BusCommands.DimManual;
                        break;
                    }
                    tempstate=getHigherSpeed();
                    break;
                case Actions.DIMUPDOWN:
                    if (mDimSetting == ANALOG_CONTROL) {
                        loops=4;
                        // && binds tighter than ||, so the ramp goes down when the last change was
                        // upward (bit 0x80, see LastFade below) and the fan runs, or when it is at
                        // 100; otherwise it goes up, so repeated presses alternate direction.
                        if (((LastFade&0x80)!=0)&&toestand != 0 || toestand==100) {
                            Fnc=MANUALDOWN;
                            tempstate=mMinimum;
                            buscmd=BusCommands.DimManual;
                        } else {
                            Fnc=MANUALUP;
                            tempstate=100;
                            buscmd=BusCommands.DimManual;
                        }
                    } else {
                        // Fixed speeds cycle upward and wrap to off after 100.
                        tempstate=getHigherSpeed();
                    }
                    break;
                case Actions.DIMLVL:
                    tempstate=lvl; //setlevel
                    break;
                case Actions.DIMLVLLAST:
                    tempstate=lastLvl;
                    break;
                case Actions.DIMLVLLAST100:
                    // E.g. lastLvl 60: at 60 or above goes to 100, below 60 returns to 60.
                    if (toestand >= lastLvl) {
                        tempstate=100;
                    } else {
                        tempstate=lastLvl;
                    }
                    break;
                case Actions.DIMLVLOFF:
                    if (toestand > 0) {
                        tempstate=0;
                    } else {
                        tempstate=lvl;
                    }
                }
                break;
            case SetCommands.Stop:
                // Only a manual ramp can be stopped; tempstate stays equal to toestand, so no
                // level change is recorded and no parents are updated. Other actions return false.
                switch (act) {
                case Actions.DIMUPDOWN:
                case Actions.DIMUP:
                case Actions.DIMDOWN:
                    Fnc=MANUALSTOP;
                    buscmd=BusCommands.DimManual;
                    break;
                default:
                    return false;
                }
                break;                
            case SetCommands.MotionOn:
            case SetCommands.TimedOn: // wake up with timeout support
            case SetCommands.On:
                Fnc=LEVEL;
                // lvl is a signed byte, so anything outside 0..100, including what would read as
                // 128..255 unsigned, turns the fan on at 100.
                if (( lvl >= 0) && ( lvl <= 100)) {
                    tempstate=lvl; //setlevel
                } else {
                    tempstate=100; //setlevel 100 indien er geen waarde is opgegeven
                }
                break; 
            // VeryLong is refused; a command not listed here leaves tempstate at toestand and
            // still sends a DimmerSet below.
            case SetCommands.VeryLong:
                return false;
            }
            // Once a non-timed command has the fan running, a TimedOff is refused and a MotionOn
            // is accepted without effect, both before toestand or mTimed change and before
            // anything is sent.
            if( (toestand != 0) && (mTimed == false) ) {
                // don't succumb to telegram after button // Flash mode
                if ( ( cmd == SetCommands.TimedOff ) ) {
                    return false;
                }
                if ( cmd == SetCommands.MotionOn ) {
                    return true;
                }
            }
            if( (cmd == SetCommands.TimedOn) || (cmd == SetCommands.MotionOn) ) {
                mTimed = true; // disable this as soon as a button is pressed
            } else {
                mTimed = false;
            }
            if (toestand != tempstate) {
                // -64 is 0xC0 and marks an upward change, 64 is 0x40 and marks a downward one;
                // both carry 0x40, which GetMsgData reads as a fade in progress, and the low five
                // bits index RampSpeeds100steps.
                if( tempstate > toestand ) {
                    LastFade=-64;
                } else {
                    LastFade=64;
                }
                if(buscmd != BusCommands.DimmerSet) {
                    // Manual ramps use speed index 16: e.g. 0xC0 | 0x10 masked with 0x1f gives 16.
                    LastFade|=0x10;
                } else {
                    if( tempstate > 0 ) {
                        // E.g. option 0x32 fades on with speed 2 and fades off with speed 3.
                        LastFade|=(byte)(option & 0x0f); //to get fading speed from bit0,1,2,3
                        if (tempstate > 10) { // keep at least 10 as last level
                            lastLvl=tempstate;
                        } else {
                            lastLvl=10;
                        }
                    } else { //we switch off and want to fade
                        LastFade|=(byte)(( option & 0xf0)>>4); //to get fading speed from bit 7,6,5,4
                    }
                }
                // div is the distance in percent; TargetTime adds div times the ramp entry, which
                // GetMsgData treats as milliseconds per percent, e.g. 40 to 100 at 50 gives 3000
                // ms.
                long div=0;
                if( (tempstate) > toestand ) {
                    div=(tempstate)-toestand;
                } else {
                    div=toestand-(tempstate);
                }
                TargetTime=System.currentTimeMillis() + ( div * Globals.RampSpeeds100steps [ ( LastFade & 0x1f ) ] );
            }
            // toestand stores the target, not the momentary output, even while a fade runs.
            toestand=tempstate;
        }
        if( buscmd == BusCommands.DimmerSet ) {
            SendMsg( buscmd,( byte )0 );
        } else {
            SendMsg( buscmd,mIndex );
        }
        // Backup and notifications happen only when the target changed; a manual ramp queues the
        // device in TDSUpdateQueue instead of updating parents.
        if( ( toestand != oldstate ) ) {
            TDSBackupQueue.push(this);
            if( buscmd != BusCommands.DimManual ) {
                UpdateParents(GenCons.UPDATE_STATE);
            } else {
                TDSUpdateQueue.push(this);
            }
        }
        return true;
    }

    public byte GetTdsTargetLvl() {//returns target level to be saved in buttons
        // Read unsigned so PercTo255 is indexed only with 0..100; anything higher is logged and -1
        // returned.
        int targetlevel = UByte.ByteToShort(toestand);
        if (targetlevel > 100) {
            TDSMain.cu.log.Log(LogNr.Error,"Target Level dimmer >100, target = " + toestand);
            return -1;
        } else {
            return ((byte)PercTo255[toestand]);
        }
    }

    public boolean IsState(TTFncSet fs,boolean FromButton) {
        // While the device has a central error it counts as being in any state.
        if (mError == Errors.ERROR_DEV_CENTRAL) {
            return true;
        }
        synchronized( this ) {
            // For these actions from a button any running speed counts as on; the ramp actions
            // below count as on regardless of FromButton, and all other actions need an exact
            // level match.
            if( ( ( fs.mAct == Actions.DIM) || ( fs.mAct == Actions.DIMLVLLAST) || ( fs.mAct == Actions.DIMLVLLAST100)) && FromButton ) {
                if( toestand > 0 ) {
                    return true;
                }
                return false;
            } else if( ( fs.mAct == Actions.DIMUPDOWN )
                    || ( fs.mAct == Actions.DIMDOWN )
                    || ( fs.mAct == Actions.DIMUP) ) {
                if( toestand > 0 ) {
                    return true;
                }
                return false;
            } else {
                if( fs.mLvl == toestand ) {
                    return true;
                }
                return false;
            }
        }
    }

    public void SetState(int Lvl) {
        synchronized ( this ) {
            // Converts a 0..255 level to percent with rounding, e.g. 128 gives 12928/255 = 50 and
            // 255 gives 100.
            Lvl=(Lvl*100+128)/255;
            toestand=(byte)Lvl;
            if( toestand > 0 ) {
                if (toestand > 10) {
                    lastLvl=toestand;
                } else {
                    lastLvl=10;
                }
            }
            // Clearing bit 0x40 means GetMsgData estimates no running fade.
            LastFade&=0x80; // keep only the direction bit
        }
        TDSBackupQueue.push(this);
        UpdateParents(GenCons.UPDATE_STATE);
    }

    public byte[] GetMsgData( byte cmd,byte info ) {
        if( cmd == BusCommands.ExtReport ) {
            byte[] mess;
            // A level above 100 read unsigned is clamped in toestand itself before the report is
            // built.
            int tLvl=UByte.ByteToShort(toestand);
            if (tLvl>100) {
                toestand=100;
            }
            mess = new byte[ 5 ];
            mess[ 0 ] = adr.fnc;
            // Byte 1 ORs the central number shifted four bits left with the high byte of the
            // device number; byte 2 holds its low byte.
            mess[ 1 ] = ( byte )( ( adr.centrale << 4 ) | ( ( adr.number & 0xff00 ) >> 8 ) );
            mess[ 2 ] = ( byte )( adr.number & 0xff );
            mess[ 3 ] = mError;
            mess[ 4 ] = toestand;
            return mess;
        } else if( cmd == BusCommands.DispReport ) {
            byte[] mess;
            int tLvl=UByte.ByteToShort(toestand);
            if (tLvl>100) {
                toestand=100;
            }
            long TimeToGo=0;
            // Only when bit 0x40 is set and TargetTime lies ahead is an estimated current level
            // added, giving the 8-byte form.
            if( (LastFade & 0x40) == 64 ) { // fade still running
                TimeToGo=TargetTime - System.currentTimeMillis();
            }
            if( TimeToGo > 0 ) {
                int RampTime100Millisec=Globals.RampSpeeds100steps[LastFade & 0x1f];
                // PercChanged is the percent still to go, e.g. 1000 ms left at 50 ms per percent
                // gives 20; an upward fade to 100 then reports 80, a downward one to 40 reports
                // 60, clamped to 0..100.
                float PercMilisec=1/(float)RampTime100Millisec;
                int PercChanged = (int) (PercMilisec*TimeToGo);
                int Current=0;
                if( ( LastFade & 0x80 ) == 128 ) {
                    Current=toestand - PercChanged;
                } else {
                    Current=toestand + PercChanged;
                }
                if (Current > 100) {
                    Current=100;
                }
                if (Current < 0) {
                    Current=0;
                }
                mess=new byte[8];
                mess[ 0 ] = adr.fnc;
                mess[ 1 ] = ( byte )( ( adr.centrale << 4 ) | ( ( adr.number & 0xff00 ) >> 8 ) );
                mess[ 2 ] = ( byte )( adr.number & 0xff );
                mess[ 3 ] = mError;
                mess[ 4 ] = toestand; 
                mess[ 5 ] = (byte)Current;
                // The ramp entry goes out high byte first.
                mess[ 6 ] = (byte)(RampTime100Millisec >> 8);
                mess[ 7 ] = (byte)(RampTime100Millisec & 0xFF);
            } else {
                mess = new byte[ 5 ];
                mess[ 0 ] = adr.fnc;
                mess[ 1 ] = ( byte )( ( adr.centrale << 4 ) | ( ( adr.number & 0xff00 ) >> 8 ) );
                mess[ 2 ] = ( byte )( adr.number & 0xff );
                mess[ 3 ] = mError;
                mess[ 4 ] = toestand;
            }
            return mess;
        } else {
            // Plain report: function, device number minus one and the level scaled through
            // PercTo255.
            byte mess[] = new byte[3];
            mess[0] = adr.fnc;
            mess[1] = (byte)( adr.number - 1 );
            int tLvl=UByte.ByteToShort(toestand);
            if (tLvl>100) {
                toestand=100;
            }
            mess[2]=(byte)PercTo255[toestand];
            return mess;
        }
    }

    /**
     * Seven bytes: marker, central, function, device number high then low byte, error and the
     * level from GetPercTargetLvl.
     */
    public byte[] GetCCTOutputReport(byte info) {
        byte[] mess = new byte[7];
        mess[0]=GuiConnection.CCTEOR;
        mess[1]=adr.centrale;
        mess[2]=adr.fnc;
        mess[3]=(byte)((adr.number&0xFF00)>>8);
        mess[4]=(byte)(adr.number&0xFF);
        mess[5]=mError;
        mess[6]=GetPercTargetLvl();
        return mess;
    }

    /**
     * Steps run from lastLvl, not toestand, and wrap from 100 to off; from off they start at
     * mMinimum. Must not be called with mDimSetting 1, since the divisor would be zero. With 4
     * speeds, stap = 60/3 = 20, giving 40, 60, 80, 100, then 0.
     */
    public byte getHigherSpeed() {
        if (toestand == 0)
            return mMinimum;
        if (lastLvl == 100)
            return 0;
        int stap = ((100-mMinimum) / (mDimSetting - 1));
        int retval = lastLvl + stap;
        // With 8 speeds stap is 60/7 = 8 by integer division, so steps run 40, 48, ... 96 and the
        // next one is clamped to 100.
        if(retval>100)
            retval = 100;
        return (byte)retval;
    }

    /**
     * Steps down from lastLvl; any result under mMinimum becomes off, so with 4 speeds 60 gives 40
     * and 40 gives 0. Do reaches it only when mDimSetting is not 1.
     */
    public byte getLowerSpeed() {
        if (lastLvl <= mMinimum)
            return 0;
        int stap = ((100-mMinimum) / (mDimSetting - 1));
        int retval = lastLvl - stap;
        if(retval<mMinimum)
            retval = 0;
        return (byte)retval;
    }
}
