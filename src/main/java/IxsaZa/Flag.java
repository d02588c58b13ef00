package IxsaZa;

import Main.TDSMain;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.TDSBackupQueue;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.Enumeration;

public class Flag extends TTDevice {
    
    boolean mTimed=true;
    
    public Flag(String dname,short dnbr,byte cen) {
        name=dname;
        adr=new TTAddress((byte)0,(byte)15,dnbr);
        mLock=cen;
        // Only the owning centrale restores the saved state (its first byte) and takes the lock.
        if( cen == TDSMain.cu.cpu ) {
            mError = 0;
            byte []temp=TDSMain.cu.mBackUp.get(adr);
            if( temp != null ) {
                toestand=temp[0];
            }
            this.LockThis();
        }
    }
    
    public boolean Do(int cmd,byte act,byte lvl,byte opt,byte data[]) {
        if( mLock != TDSMain.cu.cpu ) {
            TDSMain.cu.log.Log(5,"C;" + adr.GetLogString() + ";" + mLock);
            Centrale cc=( Centrale )TDSMain.cu.centrales.get( new Integer( mLock ) );
            if( cc != null ) {
                cc.Do( adr,cmd,act,lvl,opt,data );
                return true;
            } else {
                TDSMain.cu.log.Log(1,"Wrong lock in Flag " + name);
                mLock=TDSMain.cu.cpu;
            }
        }
        synchronized ( this ) {
            // Commands not listed below (for example 5, 7 or 255) set the state to lvl.
            byte tempstate=lvl;
            switch ( cmd ) { //command
            case 0:
                tempstate=0;
                break;
            case 1:
            case 2:
                if (toestand==-1) {
                    tempstate=0;
                } else
                {
                    tempstate=-1;
                }
                // act -1 and act 0 override the toggle result.
                if (act==-1) {
                    tempstate=-1; //force ON
                }
                if (act==0) {
                    tempstate=0; //force Off
                }
                break;
            case 6:
                tempstate=0;
                break;
            case 3:
            case 9:
                return false;
            }

            // While on and not started by a timed command, cmd 6 is refused and cmd 7 ignored,
            // matching the dimmer's handling.
            if( (toestand == -1) && (mTimed == false) ) {
                // don't succumb to telegram after button // Flash mode
                if ( ( cmd == 6 ) ) {
                    return false;
                }
                if ( cmd == 7 ) {
                    return true;
                }
            }
            
            if( (cmd == 5) || (cmd == 7) ) {
                mTimed = true; // disable this as soon as a button is pressed
            } else {
                mTimed = false;
            }

            if (toestand != tempstate) {
                toestand=tempstate;
                TDSBackupQueue.push(this);
                UpdateParents((short) 1);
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
        // Sets with bit 0x80 or 0x100 are only logged. Only plain state updates are reported to
        // the other centrales.
        if( ( Set & 0x80 ) == 128 ){
            TDSMain.cu.log.Log(5,"K;" + adr.GetLogString() + ";" + toestand);
        } else if(( Set & 0x100 ) == 256 ){
            TDSMain.cu.log.Log(5,"E;" + adr.GetLogString() + ";" + mError);
        } else {
            TDSMain.cu.log.Log(5,"S;" + adr.GetLogString() + ";" + toestand);
            UpdateCentralUnits();
        }
        if(( TDSMain.cu.mServerMan!=null))
        {
            if(( TDSMain.cu.mServerMan.mConnections.size()>0))
            {
                TDSMain.cu.mServerMan.push( new TDSOutputMessage( ( byte )-15,this, ( byte )0 ) );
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
                        // A screen gets the update when it lists this device, or for fnc 54.
                        // New-protocol screens get message -14, others get 0.
                        if( scr.DevicesToUpdate.contains( this ) || (adr.fnc==54)) {                        
                            TDSOutputMessage omsg;
                            if(scr.mNewProtocol)
                            {
                                omsg=new TDSOutputMessage( ( byte )-14,this,(byte)1 );
                            } else {
                                omsg=new TDSOutputMessage( ( byte )0,this,(byte)1 );
                            }
                            TDSMain.cu.busses[ busadrserv ].send( omsg );
                        }
                    } else{
                        TDSMain.cu.log.Log(2,"Servus interface no screen found");
                    }
                } else{
                    TDSMain.cu.log.Log(2,"Servus interface not found");
                }
            } else{
                TDSMain.cu.log.Log(2,"Interface not defined as Servus");
            }
        }
        // The update queue is always pushed, whatever Set was.
        TDSUpdateQueue.push(this);

    }
    
    public boolean IsState(TTFncSet fs,boolean FromButton) {
        // Error state 3 makes every state check match.
        if (mError == 3) {
            return true;
        }
        if ( fs.mLvl == toestand ) {
            return true;
        }
        return false;
    }
}
