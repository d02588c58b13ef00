/*
 * Base for every device. Do checks the lock, dispatches a set command to On, Off or Toggle, which
 * subclasses override, and reports any change of toestand through UpdateParents. UpdateParents
 * passes a change on to central units, connected GUI servers, screens on servus interfaces and the
 * update queue. Outgoing bus messages go through the interface that AddParent keeps at index 0 of
 * parents, while device parents follow it. Locking between central units runs through mLock:
 * LockThis announces a lock to every Centrale, SetLock lets the lower id win, and ForceReleaseLock
 * lets subclasses stop their work when they lose the lock.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;
import Main.TTObject;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.ArrayList;
import java.util.Enumeration;

public abstract class TTDevice extends TTObject
	{
	/**
	 * 0 means unlocked, otherwise the id of the central unit that owns the device; -1 marks a
	 * forced release in progress, during which LockThis does nothing.
	 */
	public byte mLock= 0;
	//=========================================================================
	TTAddress adr;
	public String name = "";
	//=========================================================================
	// GEEN EIGENSCHAPPEN WIJZIGEN AUB!
	//=========================================================================
	//=========================================================================
	public byte toestand = 3;
	public byte mError=-3;
	//first element is the parent.
	public ArrayList parents = new ArrayList();//interfaces/devices
	//=========================================================================
	public final boolean Do(int cmd, byte act, byte lvl)
		{
		return Do(cmd,act,lvl,(byte)0);
		}
	//=========================================================================
	public final boolean Do(int cmd, byte act, byte lvl, byte opt)
		{
		return Do(cmd,act,lvl,opt,null);
		}
	//=========================================================================
// object :  activeringscommando's
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
		{
		boolean result=false;
		
		// Runs locally when the device is unlocked, locked by this unit, or locked by an id with
		// no known Centrale; otherwise the command is forwarded to the locking Centrale.
		if (mLock==0 || mLock == TDSMain.cu.cpu || !TDSMain.cu.centrales.containsKey(new Integer(mLock))) 
		{
			
			// Snapshot so that parents are updated only when the handler actually changed
			// toestand.
			byte tempstate=toestand;
			switch(cmd)
				{
				case SetCommands.Off:
				case SetCommands.TimedOff:
					result=Off(cmd,act,lvl,opt,data); break;
				case SetCommands.Toggle:
				case SetCommands.Start:
					result=Toggle(act,lvl,opt,data); break;
				// Stop and VeryLong are refused and skip the parent update.
				case SetCommands.Stop: return false;
				case SetCommands.TimedOn:
				case SetCommands.MotionOn:
				case SetCommands.On: 
					// An On-type command with level 0 is handled as Off, for example On with lvl 0
					// ends up in Off(SetCommands.Off, ...).
					if (lvl!=(byte)0) {result=On(cmd,act,lvl,opt,data);}
					else{result=Off(SetCommands.Off,act,lvl,opt,data);} 
					break;
				case SetCommands.VeryLong: return false;
				default:
					TDSMain.cu.log.Log(LogNr.Error,"Device " + name + "Wrong command: " + cmd);
					return false;
				}
			if (tempstate != toestand)
			{
				UpdateParents(GenCons.UPDATE_STATE);
			}
		}
		else
		{
			// For a forwarded command the result is only whether the local toestand already equals
			// the requested level.
			TDSMain.cu.log.Log(LogNr.TDS,"C;" + adr.GetLogString() + ";" + mLock);//logging sub cmd
			((Centrale)TDSMain.cu.centrales.get(new Integer(mLock))).Do(adr,cmd,act,lvl,opt,data);
			// als we iets doen -> resultaat = gelijk aan lvl
			 result = (toestand == lvl);
		}
		
		return result;
		}
	//=========================================================================
	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
		{
		TDSMain.cu.log.Log(LogNr.Warning,"'On' is not implemented: " + this.getClass() +" " +this.adr.number);
		return false;
		}
	//=========================================================================
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data)
		{
		TDSMain.cu.log.Log(LogNr.Warning,"'Off' is not implemented " + this.getClass() +" " +this.adr.number);
		return false;
		}
	//=========================================================================
	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data)
		{
		TDSMain.cu.log.Log(LogNr.Warning,"'Toggle' is not implemented " + this.getClass() +" " +this.adr.number);
		return false;
		}
	//=========================================================================
	public boolean AddFncSet(TTFncSet fs,char type)
		{
		return AddFncSet(fs) ;
		}
	//=========================================================================
	public boolean AddFncSet(TTFncSet fs)
		{
	return false;
		}
	//=========================================================================
	//=========================================================================
	public void AddParent(Interface intf)
		{
		// Interfaces always go to index 0, pushing earlier entries back, because the SendMsg
		// methods use index 0.
		if (parents.size()==0)
			parents.add(intf);
		else
			parents.add(0,intf);
		} 
	//=========================================================================
	public void AddParent(TTDevice dev)
		{
		// Plain buttons never become parents, and an FbButton only when it sits on this unit.
		if ((dev instanceof Button) && !(dev instanceof FbButton))
		{
			return;
		}
		
		if ((dev instanceof FbButton) && dev.adr.centrale !=TDSMain.cu.cpu)
		{
			return;
		}
		
		// LMD devices may be added more than once, others only once; an FbButton goes right after
		// the interface at index 1.
		if ((dev instanceof LMD )|| (parents.contains(dev) == false))
		{
			if ((dev instanceof FbButton) && parents.size()>0){
				parents.add(1/*2nd position*/,dev);	
			}
			else {
				parents.add(dev);
			}
		}
		} 
	//=========================================================================
	public void RemoveParent(Object ob)
		{
		parents.remove(ob);
		}
	//=========================================================================
	public void SendMsg(byte cmd, byte info)
		{
		SendMsg(cmd,info,false);
		}
	//=========================================================================
	public void SendMsg(byte cmd, byte info, boolean addend)
		{
		// Sends through the interface at index 0; with no parents the message is dropped.
		if (parents.size()>0)
			{
			Interface intf = (Interface)parents.get(0);;
			if (intf != null)
				intf.SendMsg(cmd,info,addend);
			}
		}
	//=========================================================================
	public void SendMsg(byte cmd, TTDevice dev, byte infob)
		{
		SendMsg(cmd,dev,infob,false);
		}
	//=========================================================================
	public void SendMsg(byte cmd, TTDevice dev, byte infob, boolean addend)
		{
		if (parents.size()>0)
			{
			Interface intf = (Interface)parents.get(0);
			if (intf != null)
				intf.SendMsg(cmd,dev,infob,addend);
			}
		}

	
	//=========================================================================
	public void SendMsg(byte cmd, byte info, byte[] data)
		{
		SendMsg(cmd,info,data,false);
		}
	//=========================================================================
	public void SendMsg(byte cmd, byte info, byte[] data, boolean addend)
		{
		if (parents.size()>0)
			{
			Interface intf = (Interface)parents.get(0);
			if (intf != null)
				intf.SendMsg(cmd,info,data,addend);
			}
		}

	//=========================================================================
	public byte[] GetMsgData(byte cmd, byte info)
		{
		byte[] mess;
		// Extended reports are 5 bytes: fnc, the high byte of number with centrale shifted into
		// the upper nibble, the low byte of number, error and state. With centrale 2 and number
		// 291, byte 1 is 0x21 and byte 2 is 0x23.
		if (cmd == BusCommands.ExtReport || cmd == BusCommands.DispReport)
			{
			mess = new byte[5];
			mess[0]=adr.fnc;
			byte idvalue=(byte)adr.number;
			idvalue = (byte) (idvalue & 255); //toevoegingd van de (byte) voor de and functie, anders een int resultaat, en int !=byte
			byte num = (byte)((adr.number & 65280) >> 8); //toevoegingd van de (byte) voor de and functie, anders een int resultaat, en int !=byte
			num = (byte) (num | (adr.centrale << 4));
			mess[1]=num;
			mess[2]=idvalue;
			mess[3]=(byte) mError;
			mess[4]=toestand;
			}
		else 
			if (cmd==BusCommands.Report)
			{
				// The plain report has no central field and carries only the low byte of number.
				mess =new byte[3];
				mess[0]=adr.fnc;
				mess[1]=(byte)adr.number;
				mess[2]=toestand;
			}
			else
			{
				TDSMain.cu.log.Log(LogNr.Warning,"Only reports are alowed for: " + name);
				return null;
			}
		return mess;
		}
		
//=========================================================================
	public byte[] GetCCTOutputReport(byte info)
		{
		byte[] mess;
			mess = new byte[7];
			// Seven bytes: marker, centrale, fnc, number with the high byte first in bytes 3 and
			// 4, error, state.
			mess[0]=GuiConnection.CCTEOR;
			mess[1]=adr.centrale;
			mess[2]=adr.fnc;
			byte idvalue=(byte)(adr.number >> 8);
			
			byte num = (byte)(adr.number & 255); //toevoegingd van de (byte) voor de and functie, anders een int resultaat, en int !=byte
			mess[3]=idvalue;
			mess[4]=num;
			mess[5]=(byte) mError;
			mess[6]=toestand;
			
		return mess;
		}
		
	//=========================================================================
	public byte[] GetEthernetReport()
		{
		// Two bytes, error then state, the layout ProcesEthernetMessage reads back.
		byte[] mess=new byte[2];
		mess[0]=mError;
		mess[1]=toestand;
		return mess;
		}
		
	//=========================================================================
	public int ProcesEthernetMessage(byte[] buff, int start, byte report)
		{
		short toupdate=0;
		// Reads state at start+1 and error at start, collecting update flags so parents are
		// notified once; returns the offset just past the two bytes.
		if (toestand!=buff[start+1])
		{
			toestand=buff[start+1];
			toupdate=GenCons.UPDATE_ETHERNET;
		}
		if (mError!=buff[start])
		{
			mError=buff[start];
			toupdate|=GenCons.UPDATE_ERROR;
		}
		if (toupdate!=0)
		{
			UpdateParents(toupdate);
		}
		return start +2;
		}
	//=========================================================================
	public boolean getCondition (TTFncSet fs,byte con)
		{
		// True when the set's level and toestand agree on zero versus nonzero, so level 5 with
		// toestand -1 matches.
		boolean blvl=false;
		if (fs.mLvl!=(byte)0)
		{
			blvl=true;
		}
		boolean btst =false;
		if (toestand!=(byte)0)
		{
			btst=true;
		}
		synchronized(this)
			{
			if (btst==blvl) return true;
			return false;
			}
		}
	//=========================================================================
	public TTAddress GetAddress()
		{
		return adr;
		}
	//=========================================================================
	//called when the state(toestand) is changed
	public void UpdateParents(short Set)
		{
		// FbButton and Clock never report to central units.
		if (this.getClass() != FbButton.class && this.getClass() != Clock.class) 
		{
			// Central units hear only about state, error and child changes; other flags reach just
			// the GUI, the screens and the queue.
			boolean updateC=false;
			if ((Set & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE) 
			{
				TDSMain.cu.log.Log(LogNr.TDS,"S;" + adr.GetLogString() + ";" + toestand);//log the state
				updateC=true;
			}
			if ((Set & GenCons.UPDATE_ERROR) == GenCons.UPDATE_ERROR) {updateC=true;}
			if ((Set & GenCons.UPDATE_CHILDCHANGED) == GenCons.UPDATE_CHILDCHANGED) {updateC=true;}
			if (updateC)
			{
				UpdateCentralUnits();
			}
		}
		// GUI servers get a push only while at least one connection is open.
		if (TDSMain.cu.mServerMan!=null && TDSMain.cu.mServerMan.mConnections.size()>0)
		{
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,this,(byte)0));
		}
		int i=0;
		// Each servus address is looked up as an interface, and its screen gets a report if it
		// lists this device or if this device is a TPDISP message.
		for (i=0;i< TDSMain.cu.Servussen.size();i++)
		{
			
			BusAddress servaddr =(BusAddress) TDSMain.cu.Servussen.get(i);
			if (servaddr != null ) {
				Interface serv =(Interface) TDSMain.cu.interfaces.get(servaddr);
				if (serv!=null)
				{
					int busadrserv=serv.GetAddress().bus;
					Screen scr = serv.mScreen;
					
					if (scr != null){
						if ((scr.DevicesToUpdate.contains(this) ) || adr.fnc==TTDevs.TPDISP){
							
							// fnc 54 is cast to Message. A non-alarm skips this screen.
							if (adr.fnc==TTDevs.TPDISP)
							{
								// only alarm messages are reported to the screen
								if ( !(((Message)this).mMessageType==Message.ALARM))
								{
									// continue skips only this screen; the loop goes on with the
									// next servus.
									continue;
								}
							}
							TDSOutputMessage omsg;	
							// The screen's protocol flag picks ExtReport with address data or the
							// shorter Report.
							if (scr.mNewProtocol) {
								omsg = new TDSOutputMessage(BusCommands.ExtReport,this,(byte)1); // new protocol with addr
							}
							else {
								omsg = new TDSOutputMessage(BusCommands.Report,this,(byte)1); // old protocol without addr
							}
							
							TDSMain.cu.busses[busadrserv].send(omsg);
						}				
					}
					
					else {
						TDSMain.cu.log.Log(LogNr.Error,"Servus interface no screen found" );
					}
				}
				else{TDSMain.cu.log.Log(LogNr.Error,"Servus interface not found");}
			}
			else{TDSMain.cu.log.Log(LogNr.Error,"Interface not defined as Servus");}
		}	
		TDSUpdateQueue.push(this);
		}
	//=========================================================================
	protected void UpdateCentralUnits()
		{
		//Overide this for devices that have cpu devices as childs
		}
	//=========================================================================
		protected void LockThis() 
		{
			LockThis (TDSMain.cu.cpu);
		};
		protected void LockThis(byte lock) 
	{
		// Announces the new owner to every Centrale unless it already owns the device or a forced
		// release (-1) is under way.
		if (lock==mLock) return;
		if (mLock!=-1)
		{
			mLock = lock;
			Enumeration e = TDSMain.cu.centrales.elements();
			Centrale c;
			while (e.hasMoreElements())
			{
				c = (Centrale)e.nextElement();
				c.Lock(adr,mLock);
			}
		}
	};
	//=========================================================================
	public void SetLock(byte lockID)
		{
		// An unlocked device takes any id and id 0 always unlocks. A lower id takes over, and when
		// this unit was the owner, mLock first becomes -1 and ForceReleaseLock runs. A higher or
		// equal id keeps the owner, which announces itself again if it is this unit. Example:
		// owner 3 is this cpu and lockID is 2, so mLock goes to -1, then TLM stops its thread and
		// stores 2.
		if (mLock==0)
		{
			mLock=lockID;
			return;
		}
		if (lockID==0)
		{
			mLock=lockID;
			return;
		}
		if (lockID < mLock)
		{
			if (mLock==TDSMain.cu.cpu)
			{
				mLock=-1;
				ForceReleaseLock(lockID);
			}
			else
			{
				mLock=lockID;
			}
			return;
		}
		if (mLock==TDSMain.cu.cpu){LockThis();}
		}
	//=========================================================================
	protected void ForceReleaseLock(byte lockID)
		{
			TDSMain.cu.log.Log(LogNr.Critical,"ForceReleaseLock called on a TTDevice that has no " +
					"implementation for this function " + "adr = " + adr.centrale + ", " + adr.fnc + ", " + adr.number);
		}
	//=========================================================================
	public void ChildChanged()
	{
		//do this in a subclass
	}
	//=========================================================================
	public boolean IsState(TTFncSet  fs,boolean FromButton)
		{
			// Compares the level with toestand exactly, unlike getCondition's zero-versus-nonzero
			// test.
			if (fs.mLvl == toestand){return true;} else {return false;}
		} 
	//=========================================================================
	public boolean equals(Object o)
		{
		// Devices are equal when their addresses are, regardless of name or state;
		// parents.contains in AddParent relies on this.
		if (o==null || !(o instanceof TTDevice)) return false;
		
		TTDevice d = (TTDevice)o;
		return adr.equals(d.adr);
		}
	//=========================================================================
	public void Initialize()
		{
		UpdateParents(GenCons.UPDATE_STATE);
		}
	//=========================================================================
	public void Stop()
		{
		}
	public String toString()
		{
		// Falls back to the address when the name is blank.
		if (name.trim().equals("")) return adr.toString();
		return name;
		}	
	//=========================================================================
	public void SetError(byte err) 
	{
			// A repeated error is ignored, so parents are notified only on a change.
			if (mError==err) return;
			mError=err;
			UpdateParents(GenCons.UPDATE_ERROR);
	};
	//=========================================================================
	public String GetLogBool (boolean b)
	{
		// true is logged as -1 and false as 0.
		if (b) return "-1";
		return "0";
	}

//=========================================================================
	}
