/*
 * Keeps an on/off flag, -1 or 0, owned by the central in mLock. The owner restores the value from
 * backup when the flag is built; Do on any other central forwards the command to the owner, or
 * takes ownership when the owner is unknown. Each change is backed up and broadcast by
 * UpdateParents to the log, other centrals, GUI connections, Servus screens and the update queue.
 */
package IxsaZa;

import Constants.Actions;
import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.Enumeration;

public class Flag extends TTDevice {
    
    /**
     * Starts true, so a TimedOff before any button command is not refused.
     */
    boolean mTimed=true;
    
    public Flag(String dname,short dnbr,byte cen) {
        name=dname;
        adr=new TTAddress((byte)0,TTDevs.FLAG,dnbr);
        mLock=cen;
        if( cen == TDSMain.cu.cpu ) {
            mError = 0;
            // Only the first backup byte is used.
            byte []temp=TDSMain.cu.mBackUp.get(adr);
            if( temp != null ) {
                toestand=temp[0];
            }
            this.LockThis();
        }
    }
    
    public boolean Do(int cmd,byte act,byte lvl,byte opt,byte data[]) {
        if( mLock != TDSMain.cu.cpu ) {
            TDSMain.cu.log.Log(LogNr.TDS,"C;" + adr.GetLogString() + ";" + mLock);
            Centrale cc=( Centrale )TDSMain.cu.centrales.get( new Integer( mLock ) );
            if( cc != null ) {
                cc.Do( adr,cmd,act,lvl,opt,data );
                return true;
            } else {
                TDSMain.cu.log.Log(LogNr.Warning,"Wrong lock in Flag " + name);
                // The unknown owner is replaced by this central and the command then runs locally.
                mLock=TDSMain.cu.cpu;
            }
        }
        synchronized ( this ) {
            // Commands not matched below, such as On, TimedOn and MotionOn, set the flag to lvl as
            // given.
            byte tempstate=lvl;
            switch ( cmd ) { //command
            case SetCommands.Off:
                tempstate=0;
                break;
            case SetCommands.Toggle:
            case SetCommands.Start:
                if (toestand==-1) {
                    tempstate=0;
                } else
                {
                    tempstate=-1;
                }
                // act ON or OFF overrides the toggle result.
                if (act==Actions.ON) {
                    tempstate=-1; //force ON
                }
                if (act==Actions.OFF) {
                    tempstate=0; //force Off
                }
                break;
            case SetCommands.TimedOff:
                tempstate=0;
                break;
            case SetCommands.Stop:
            case SetCommands.VeryLong:
                return false;
            }

            // Same rule as in the dimmer: after a non-timed switch-on, TimedOff is refused and
            // MotionOn is ignored, before anything changes.
            if( (toestand == -1) && (mTimed == false) ) {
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

            // true is returned whether or not the value changed.
            if (toestand != tempstate) {
                toestand=tempstate;
                TDSBackupQueue.push(this);
                UpdateParents(GenCons.UPDATE_STATE);
                return true;
            }
            return true;
        }
    }
    
    protected void UpdateCentralUnits() {
        if( mLock == TDSMain.cu.cpu ) {
            Enumeration e = TDSMain.cu.centrales.elements();
            while( e.hasMoreElements() ) {
                Centrale c = ( Centrale )e.nextElement();
                c.Report( adr );
            }
        }
    }
    
    public void UpdateParents(short Set) {
        // Ethernet and error updates are only logged; only plain updates also reach the other
        // centrals.
        if( ( Set & GenCons.UPDATE_ETHERNET ) == GenCons.UPDATE_ETHERNET ){
            TDSMain.cu.log.Log(LogNr.TDS,"K;" + adr.GetLogString() + ";" + toestand);
        } else if(( Set & GenCons.UPDATE_ERROR ) == GenCons.UPDATE_ERROR ){
            TDSMain.cu.log.Log(LogNr.TDS,"E;" + adr.GetLogString() + ";" + mError);
        } else {
            TDSMain.cu.log.Log(LogNr.TDS,"S;" + adr.GetLogString() + ";" + toestand);
            UpdateCentralUnits();
        }
        if(( TDSMain.cu.mServerMan!=null))
        {
            // The GUI message is queued only when at least one connection exists.
            if(( TDSMain.cu.mServerMan.mConnections.size()>0))
            {
                TDSMain.cu.mServerMan.push( new TDSOutputMessage( BusCommands.GuiCommand,this, ( byte )0 ) );
            }
        }
        
        for( int i=0; i<TDSMain.cu.Servussen.size(); i++ )
        {
            BusAddress servaddr=(BusAddress)TDSMain.cu.Servussen.get(i);
            if( servaddr != null ) {
                Interface serv = (Interface)TDSMain.cu.interfaces.get(servaddr);
                if( serv != null ) {
                    int busadrserv=serv.GetAddress().bus;
                    Screen scr=serv.mScreen;
                    if( scr != null ) {
                        // A screen gets the report if it lists this device or the address function
                        // is TPDISP; newer-protocol screens get ExtReport, others Report.
                        if( scr.DevicesToUpdate.contains( this ) || (adr.fnc==TTDevs.TPDISP)) {                        
                            TDSOutputMessage omsg;
                            if(scr.mNewProtocol)
                            {
                                omsg=new TDSOutputMessage( BusCommands.ExtReport,this,(byte)1 );
                            } else {
                                omsg=new TDSOutputMessage( BusCommands.Report,this,(byte)1 );
                            }
                            TDSMain.cu.busses[ busadrserv ].send( omsg );
                        }
                    } else{
                        TDSMain.cu.log.Log(LogNr.Error,"Servus interface no screen found");
                    }
                } else{
                    TDSMain.cu.log.Log(LogNr.Error,"Servus interface not found");
                }
            } else{
                TDSMain.cu.log.Log(LogNr.Error,"Interface not defined as Servus");
            }
        }
        // The device is queued for update on every call, whatever Set holds.
        TDSUpdateQueue.push(this);

    }
    
    public boolean IsState(TTFncSet fs,boolean FromButton) {
        if (mError == Errors.ERROR_DEV_CENTRAL) {
            return true;
        }
        // An exact match with the set's level; a central error above counts as a match too.
        if ( fs.mLvl == toestand ) {
            return true;
        }
        return false;
    }
}
