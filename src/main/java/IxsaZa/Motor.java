/*
 * Drives a bus motor whose whole state is the two flags mOn and mUp. Do turns a set command plus
 * action into new flags, derives the bus function Fnc and run time looptijd, backs up the state
 * and sends MotorSet on the bus. It then reports to the central units, and only when a flag
 * changed also to GUIs and servus screens through UpdateParents. Commands for a motor owned by
 * another central unit are forwarded there, and peers exchange the flags through GetEthernetReport
 * and ProcesEthernetMessage. For start/stop actions the shared MotorController chooses the
 * direction, so motors started while one is active follow its direction.
 */
package IxsaZa;

import Constants.Actions;
import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.util.Enumeration;

/**
 * Description:  Motor device
 */


public class Motor extends TTDevice {
    /**
     * Function codes placed in Fnc and, for up and down, in the CCT report; the PLS codes are
     * pulse moves.
     */
    public static final byte MTR_DONE      =0;
    public static final byte MTR_UP        =1;
    public static final byte MTR_DOWN      =2;
    public static final byte MTR_PLSUP     =5;
    public static final byte MTR_PLSDOWN   =6;
    public static final byte MTR_STOP      =3;


    public boolean mOn=false;
    public boolean mUp=true;
    public byte mIndex;
    private short mRuntime;//time without potentiometer in tenth of seconds
    public short looptijd;//time with potentiometer in tenth of seconds
    public byte mPulsetime;//in tenth of a second
    /**
     * Function code sent with MotorSet, recalculated by Do and Initialize from the flags and the
     * level.
     */
    public byte Fnc = 0; //in hex verstuurd


    public Motor(byte cen,String dname,short dnbr,byte pt,short rt,byte index)
    {
	super();
	name=dname;
	adr = new TTAddress(cen,TTDevs.BUSMOTOR,dnbr);
	mPulsetime=pt;
	mRuntime=rt;
	mIndex=index;
	// The backup is only read on the local central unit outside PC debug mode: byte 0 equal to 1
	// restores on and byte 1 equal to 0 restores down, otherwise the defaults off and up remain.
	if((adr.centrale == TDSMain.cu.cpu)&&(!TDSMain.cu.PCDebug))
	{
	    byte[]temp = TDSMain.cu.mBackUp.get(adr);
	    if(temp!=null)
	    {
		if(temp[0]==1) mOn=true;
		if(temp[1]==0) mUp=false;
	    }
	}
    }

    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
	// A motor of another central unit is only forwarded there, and true is returned without
	// checking the outcome.
	if(adr.centrale!=TDSMain.cu.cpu)
	{
	    TDSMain.cu.log.Log(LogNr.TDS,"C;"+adr.GetLogString()+";"+adr.centrale);
	    ((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr,cmd,act,lvl,opt,data);
	    return(true);
	}
	synchronized(this)
	{
	    boolean prvOn=mOn;
	    boolean prvUp=mUp;
	    // Level 0 turns any command into Off at full level; for MTRUPDOWN that means running down
	    // for the whole run time rather than stopping.
	    if(lvl==0)
	    {
		cmd=SetCommands.Off;
		lvl=100;
	    }
	    switch(cmd)
	    {
	    case SetCommands.Off: //$FALL-THROUGH$
	    case SetCommands.Stop: //$FALL-THROUGH$
	    case SetCommands.TimedOff:
		// Off stops every start/stop style action, whereas MTRUPDOWN treats off as the down
		// direction and keeps the motor running.
		switch(act)
		{
		case Actions.MTRSTARTSTOP:
		case Actions.MTRUPSTOP:
		case Actions.MTRDOWNSTOP:
		case Actions.MTRCONT_UPSTOP:
		case Actions.MTRCONT_DOWNSTOP:
		case Actions.MTRCONT_STARTSTOP:
		    mOn = false;
		    break;

		case Actions.MTRUPDOWN:
		    mUp = false;
		    mOn = true;
		    break;

		default:break;
		}
		break;
	    case SetCommands.Toggle:
		switch(act)
		{
		// A running motor stops; a stopped one starts in the opposite direction to its last run.
		case Actions.MTRSTARTSTOP:
		case Actions.MTRCONT_STARTSTOP:
                    if(mOn)
                    {
                        mOn = false;
                    }
                    else
                    {
                        mUp = ! mUp;
                        mOn = true;
                    }
                    break;

		// Up and down buttons stop a motor that already runs their way, reverse one running the
		// other way, and start a stopped one their way.
		case Actions.MTRUPSTOP://up
		case Actions.MTRCONT_UPSTOP:
			if(mOn)
			{
			    if(mUp)
			    {
				mOn=false;
			    }
			    else
			    {
				mUp=true;
			    }
			}
			else
			{
			    mUp=true;
			    mOn=true;
			}
			break;

		case Actions.MTRDOWNSTOP://down
		case Actions.MTRCONT_DOWNSTOP:
			if(mOn)
			{
			    if(mUp)
			    {
				mUp=false;
			    }
			    else
			    {
				mOn=false;
			    }
			}
			else
			{
			    mUp=false;
			    mOn=true;
			}
		    break;

		case Actions.MTRUPDOWN:
		    mUp = !mUp;
		    mOn = true;
		    break;

		default:break;
		}
		break;
	    case SetCommands.Start: //$FALL-THROUGH$
	    case SetCommands.TimedOn: //$FALL-THROUGH$
	    case SetCommands.MotionOn: //$FALL-THROUGH$
	    case SetCommands.On:
		switch(act)
		{
		case Actions.MTRSTARTSTOP:
		case Actions.MTRCONT_STARTSTOP:
		    // The controller reverses the last direction, or returns the direction fixed for the
		    // active motor shared between central units.
		    mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
		    break;

		case Actions.MTRUPSTOP://up
		case Actions.MTRCONT_UPSTOP:
		case Actions.MTRUPDOWN:
		    mUp=true;
		    break;

		case Actions.MTRDOWNSTOP://down
		case Actions.MTRCONT_DOWNSTOP:
		    mUp=false;
		    break;

		default:break;
		}
		mOn=true;
		break;

	    case SetCommands.VeryLong:
                return false;

	    default:
                break;
	    }
	    // Fnc follows the final flags, so a command that changed nothing still sends the current
	    // function again.
	    if(!mOn)
	    {
		Fnc = MTR_STOP;
	    }
	    else
	    {
		if(mError == Errors.ERROR_DEV_OVERHEAT)
		{
		    mError = 0; //I'm not sure if this is correct, but if you send a command to a device that has an error you probably think it is repaired....
		}
		byte templvl = lvl;
		// Levels outside 0..100 count as full; looptijd scales the run time, so mRuntime 300 (30
		// s) at level 50 gives 150.
		if(templvl > 100 || templvl < 0)
		{
		    templvl = 100;
		}
		looptijd = (short)(mRuntime * templvl / 100F);
		if(mUp)
		{
		    // A motor with a pulse time makes a pulse move for levels up to 20 or for Start, and a
		    // full move otherwise.
		    if((mPulsetime != 0)&&((templvl <= 20)||(cmd == SetCommands.Start)))
		    {
			Fnc = MTR_PLSUP;
		    }
		    else
		    {
			Fnc = MTR_UP;
		    }
		}
		else
		{
		    if((mPulsetime != 0)&&((templvl <= 20)||(cmd == SetCommands.Start)))
		    {
			Fnc = MTR_PLSDOWN;
		    }
		    else
		    {
			Fnc = MTR_DOWN;
		    }
		}
	    }
	    // Backup, bus command and central reports always follow, but parents are only updated when
	    // a flag changed, so repeated identical commands do not refresh GUIs or screens.
	    TDSMain.cu.mBackUp.push(this);
	    SendMsg(BusCommands.MotorSet, mIndex);
	    UpdateCentralUnits();
	    if((mOn!=prvOn)||(mUp!=prvUp))
	    {
		UpdateParents(GenCons.UPDATE_STATE);
	    }
	    return(true);
	}
    }

    /**
     * Clears the on flag without sending any bus command; UPDATE_OFF also reports to the central
     * units, and the backup is pushed even when nothing changed.
     */
    public void setOff()
    {
	synchronized(this)
	{
	    if(mOn)
	    {
		mOn = false;
		UpdateParents(GenCons.UPDATE_OFF);
	    }
	}
	TDSMain.cu.mBackUp.push(this);
    }

    public boolean IsState(TTFncSet fs, boolean FromButton)
    {
	// With a central-unit error every condition counts as met.
	if(mError==Errors.ERROR_DEV_CENTRAL) return(true);
	synchronized(this)
	{
	    boolean blvl=false;
	    // A nonzero level means the condition expects true: on for start/stop, running up or
	    // running down for those actions, and up for MTRUPDOWN; unlisted actions give false.
	    if(fs.mLvl!=0)
	    {
		blvl=true;
	    }
	    switch (fs.mAct)
	    {
	    case Actions.MTRSTARTSTOP: //$FALL-THROUGH$
	    case Actions.MTRCONT_STARTSTOP: //on
		if(mOn==blvl){return(true);}
		break;
	    case Actions.MTRUPSTOP: //$FALL-THROUGH$
	    case Actions.MTRCONT_UPSTOP: //up
		if((mOn&&mUp)==blvl){return(true);}
		break;
	    case Actions.MTRDOWNSTOP: //$FALL-THROUGH$
	    case Actions.MTRCONT_DOWNSTOP: //down
		if((mOn&&!mUp)==blvl){return(true);}
		break;
	    case Actions.MTRUPDOWN: //direction
		if(mUp==blvl){return(true);}
		break;
	    }
	    return(false);
	}
    }

    public void Initialize()
    {
	// On the local central unit a motor backed up as running is restarted for its full run time in
	// its stored direction; pulse moves are not used here.
	if(TDSMain.cu.cpu == adr.centrale)
	{
	    if(mOn)
	    {
		looptijd = mRuntime;
		if(mUp)
		{
		    Fnc = MTR_UP;
		}
		else
		{
		    Fnc = MTR_DOWN;
		}
		SendMsg(BusCommands.MotorSet, mIndex);
	    }
	    UpdateParents(GenCons.UPDATE_STATE);
	}
    }

    public byte [] GetMsgData(byte cmd, byte info)
    {

	// Extended and display reports put centrale into the high nibble of byte 1 and the high byte
	// of the number into the low nibble, so centrale 2 with number 0x0105 gives 0x21 and 0x05;
	// flags are sent as -1 or 0.
	if((cmd == BusCommands.ExtReport)||(cmd == BusCommands.DispReport))
	{
	    byte[] mess = new byte[6];
	    mess[0] = adr.fnc;
	    mess[1] = (byte)((adr.centrale << 4) |((adr.number & 0XFF00) >> 8));
	    mess[2] = (byte)(adr.number & 0XFF);
	    mess[3] = mError;
	    if(mUp)
	    {
		mess[4] = -1;
	    }
	    else
	    {
		mess[4] = 0;
	    }
	    if(mOn)
	    {
		mess[5] = -1;
	    }
	    else
	    {
		mess[5] = 0;
	    }
	    return(mess);
	}
	// A status report answers for the action in info: the on flag for MTRSTARTSTOP and the
	// direction for anything else, with only the low byte of the number; other commands get null.
	if(cmd == BusCommands.Report)//getstatus
	{
	    byte[] mess = new byte[3];
	    mess[0]=info;
	    mess[1]=(byte)adr.number;
	    if(info == Actions.MTRSTARTSTOP)
	    {
		if(mOn)  mess[2] = -1;
		else mess[2]=0;
	    }
	    else
	    {
		if(mUp)  mess[2] = -1;
		else mess[2]=0;
	    }
	    return(mess);
	}
	TDSMain.cu.log.Log(LogNr.Warning,"No data available Command "+cmd+"in Motor");//Should send an error message here, but no solution for now
	return(null);
    }

    public byte[] GetCCTOutputReport(byte info)
    {
	// Eight bytes: marker, address, error, then MTR_UP or MTR_DOWN and the on flag as -1 or 0.
	byte mess[] = new byte[8];
	mess[0] = GuiConnection.CCTEOR;
	mess[1] = adr.centrale;
	// The function byte is always MTRFNC here, not adr.fnc.
	mess[2] = TTDevs.MTRFNC;
	mess[3] = (byte)((adr.number & 0XFF00) >> 8);
	mess[4] = (byte)(adr.number & 0XFF);
	mess[5] = mError;
	if(mUp)
	{
	    mess[6] = MTR_UP;
	}
	else
	{
	    mess[6] = MTR_DOWN;
	}
	if(mOn)
	{
	    mess[7] = -1;
	}
	else
	{
	    mess[7] = 0;
	}
	return(mess);
    }

    public void UpdateParents(short b)
    {
	// A value with the UPDATE_STATE bit only logs, because Do reports to the central units itself;
	// otherwise logging and central reports only happen for UPDATE_OFF without the ethernet or
	// error bits.
	if((b&GenCons.UPDATE_STATE)==GenCons.UPDATE_STATE)
	{//only for MP on/off signal (ncb only)
	    TDSMain.cu.log.Log(LogNr.TDS,"S;"+adr.GetLogString()+";"+GetLogBool(mOn)+";"+GetLogBool(mUp));
	}
	else
	{
	    if(((b & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET) && ((b & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR))
	    {
		if((b & GenCons.UPDATE_OFF)==GenCons.UPDATE_OFF)
		{//for both Motors and CCTUnit (hacker!)
		    TDSMain.cu.log.Log(LogNr.TDS,"S;" + adr.GetLogString() + ";" + GetLogBool(mOn) + ";" + GetLogBool(mUp));
		    UpdateCentralUnits();
		}
	    }
	}
	if(TDSMain.cu.mServerMan != null)
	{
	    if(TDSMain.cu.mServerMan.mConnections.size() > 0)
	    {
		TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, (byte)0));
	    }
	}

	// Listed servus screens get one ExtReport with the new protocol, or with the old one two
	// Report messages, direction first and then the on flag, matching the info values GetMsgData
	// answers.
	for (int i = 0; i < TDSMain.cu.Servussen.size(); i++)
	{
	    BusAddress servaddr = (BusAddress) TDSMain.cu.Servussen.get(i);

	    if (servaddr != null)
	    {
		Interface serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
		if(serv !=null)
		{
		    int busadrserv = serv.GetAddress().bus;
		    Screen scr = serv.mScreen;
		    if (scr != null)
		    {
			if (scr.DevicesToUpdate.contains(this))
			{
			    if(scr.mNewProtocol)
			    {
				TDSOutputMessage omsg1 = new TDSOutputMessage(BusCommands.ExtReport, this, (byte) 0);
				TDSMain.cu.busses[busadrserv].send(omsg1);
			    } else
			    {
				TDSOutputMessage omsg1 = new TDSOutputMessage(BusCommands.Report, this, Actions.MTRUPDOWN);
				TDSMain.cu.busses[busadrserv].send(omsg1);
				TDSOutputMessage omsg2 = new TDSOutputMessage(BusCommands.Report, this, Actions.MTRSTARTSTOP);
				TDSMain.cu.busses[busadrserv].send(omsg2);
			    }
			}
		    } else
		    {
			TDSMain.cu.log.Log(LogNr.Error, "Servus interface no screen found");
		    }
		} else
		{
		    TDSMain.cu.log.Log(LogNr.Error, "Servus interface not found");
		}
	    } else
	    {
		TDSMain.cu.log.Log(LogNr.Error, "Interface not defined as Servus");
	    }
	}
	TDSMain.cu.updateQueue.push(this);
    }

    public byte[] GetEthernetReport()
    {
	// Three bytes, error then direction (1 for up) then power (1 for on), read back in the same
	// order by ProcesEthernetMessage.
	byte buf[] =  new byte[3];
	byte dir = 0;
	if(mUp)
	{
	    dir = 1;
	}
	byte pow = 0;
	if(mOn)
	{
	    pow = 1;
	}
	buf[0] = mError;
	buf[1] = dir;
	buf[2] = pow;
	return buf;

    }

    public int ProcesEthernetMessage(byte[] buff, int start, byte report)
    {
	boolean up = mUp;
	boolean on = mOn;
	// Flag 128 marks a changed flag and 256 a changed error; UpdateParents only runs when one is
	// set, and the return skips the three consumed bytes.
	short toupdate =  0;
	if(buff[start + 1] == 0)
	{
	    mUp = false;
	}
	else
	{
	    mUp = true;
	}
	if(buff[start + 2] == 0)
	{
	    mOn = false;
	}
	else
	{
	    mOn = true;
	}
	if(((up != mUp) || (on != mOn)))
	{
	    toupdate = (short)128;
	}
	if(mError != buff[start])
	{
	    mError = buff[start];
	    toupdate |= (short)256;
	}
	if(toupdate != 0)
	{
	    UpdateParents(toupdate);
	}
	return(start + 3);
    }

    protected void UpdateCentralUnits()
    {
	// Only the owning central unit reports this motor to the others.
	if(adr.centrale == TDSMain.cu.cpu)
	{
	    Enumeration e = TDSMain.cu.centrales.elements();
	    while(e.hasMoreElements())
	    {
		Centrale c = (Centrale)e.nextElement();
		c.Report(adr);
	    }
	}
    }

    /**
     * Unlike IsState only the plain MTRSTARTSTOP and MTRUPDOWN actions are checked; con is not
     * used and any other action gives false.
     */
    public boolean getCondition(TTFncSet fs, byte con)
    {
	boolean blvl = false;
	if(fs.mLvl != 0)
	{
	    blvl = true;
	}
	if(fs.mAct == Actions.MTRSTARTSTOP)
	{
	    if(mOn == blvl)
	    {
		return(true);
	    }
	}
	else
	{
	    if(fs.mAct == Actions.MTRUPDOWN)
	    {//UP/DOWN
		if(mUp == blvl)
		{
		    return(true);
		}
	    }
	}
	return(false);
    }
}
