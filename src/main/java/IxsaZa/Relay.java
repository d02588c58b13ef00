package IxsaZa;

import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;

import java.util.Enumeration;

public class Relay extends TTDevice
{
	//deze is nodig om te kijken of de relais zijn geupdate
	public byte vorigetoestand;
	boolean mTimed; //of de laatste aansturing getimed was
	
	/**
	 * Maakt een relais device aan
	 * @param cen centrale waartoe het relais behoort
	 * @param relName de naam die het relais krijgt
	 * @param relNbr het nummer dat dit relais krijgt
	 */
	public Relay(byte cen, String relName, short relNbr)
	{
		mTimed = true;
		// Starts at 3, so the first NotUpdated call reports a change unless the state is also 3.
		vorigetoestand = 3;
		name = relName;
		adr = new TTAddress(cen, TTDevs.REL, relNbr);
		// Only relays of this centrale restore their state from the backup; Do pushes every change
		// there.
		if(adr.centrale == TDSMain.cu.cpu)
		{
			byte[] temp = TDSMain.cu.mBackUp.get(adr);	//zet initieel op berekende waarde vanuit bewaarde status
			if(temp != null)
				toestand = temp[0];
		}
	}
	
	/**
	 * controleer zelf op verschillen sinds de vorige controle
	 * @return aantal aanpassingen-updates die verstuurd moeten worden
	 */
	public int NotUpdated()
	{
		synchronized(this)
		{
			if(vorigetoestand != toestand)
			{
				vorigetoestand = toestand;
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Do zet de relais
	 * @param cmd
	 * @param act
	 * @param lvl
	 * @param optns
	 * @param data
	 * @return
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte optns, byte[] data)
	{
		if(adr.centrale != TDSMain.cu.cpu)	//relais hoort bij een andere centrale, stuur door
		{
			TDSMain.cu.log.Log(LogNr.TDS,"C;"+adr.GetLogString()+";"+adr.centrale);
			((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do( adr,  cmd, act, lvl, optns, data);
			// A forwarded command reports success whatever the other centrale does with it.
			return true;
		}
		
		byte tempstate = lvl;
		synchronized(this)
		{
			switch(cmd)
			{
			case SetCommands.Off:
			case SetCommands.TimedOff:
				tempstate = 0;
				break;
			case SetCommands.Toggle:
			case SetCommands.Start:
				// Toggle flips between 0 (off) and -1 (on). Act -1 or 0 forces on or off instead.
				if(toestand == -1)
					tempstate = 0;
				else
					tempstate = -1;
				if(act == -1)
					tempstate = -1;
				if(act == 0)
					tempstate = 0;
				break;
			case SetCommands.Stop:
			case SetCommands.VeryLong:
				return false;
			// Other commands, such as 5 and 7, take lvl as the new state.
			default:
				break;
			}
			
			// While the relay is on without a timer, cmd 6 is refused and cmd 7 is accepted
			// without any change.
			if(toestand == -1 && !mTimed) //nog hele tijd timen
			{
				if(SetCommands.TimedOff == cmd)
					return false;
				else if(SetCommands.MotionOn == cmd)	//zolang als dit is gegeven
					return true;
			}
			if(cmd == SetCommands.TimedOn || cmd == SetCommands.MotionOn)
				mTimed = true;
			else 
				mTimed = false;
			// Messages, parent updates and the backup only follow a real change.
			if(toestand != tempstate)
			{
				toestand = tempstate;
				
				SendMsg(BusCommands.RelaySet, (byte)0);
				
				UpdateParents(GenCons.UPDATE_STATE);
				TDSBackupQueue.push(this);
				return true; //update backup
			}
			return true;
		}
	}
	
	public void Initialize()
	{
		// Sends the restored state out without a change check.
		if(TDSMain.cu.cpu == adr.centrale) //only initialize if this is our own centrale
		{
			//stuur theoretische waarde
			SendMsg(BusCommands.RelaySet, (byte)0);
			//stuur theoretische waarde naar parents
			UpdateParents(GenCons.UPDATE_STATE);
		}
	}
	
	public byte[] GetCCTOutputReport(byte func)	
	{					
		byte[] mess = new byte[7]; 			//berichtsoort, centrale, functie, celhoog, celookoog, error, status
		
		mess[0] = GuiConnection.CCTEOR;	//berichtsoort
		mess[1] = adr.centrale;					//centrale
		mess[2] = adr.fnc;						//alle commando's hebben fnc byte
		mess[3] = (byte)((adr.number & 0xff00) >> 8); //het address van dit object.
		mess[4] = (byte)(adr.number & 0xff);
		
		mess[5] = mError; //error
		
		mess[6] = toestand; 	//status
		return mess;
	}
	
	public byte[] GetMsgData(byte cmd, byte info)
	{
		if(cmd == BusCommands.ExtReport || cmd == BusCommands.DispReport)
		{
			byte[] mess = new byte[5]; 			//functie, adres hoog, adres laag, error, status
			
			mess[0] = adr.fnc;						//alle commando's hebben fnc byte
			
			//--- address
			mess[1] = (byte)((adr.centrale << 4)|((adr.number & 0xff00)>> 8));
			mess[2] = (byte) (adr.number & 0xff);
			//--- end address
			
			//ERROR
			mess[3] = mError;
		
			mess[4] = toestand;
	
			return mess;
		}
		if(cmd == BusCommands.Report)
		{
			// Command 0 sends number - 1 as a one-byte address, so relay 1 goes out as 0.
			byte[] mess = new byte[3]; 			//functie, nummer, status
			
			mess[0] = adr.fnc;						//alle commando's hebben fnc byte
			
			//nummer - 1 als adres
			mess[1] = (byte)(adr.number-1);
			
			mess[2] = toestand;
			
			return mess;
		}
		
		TDSMain.cu.log.Log(LogNr.Warning, "No data available Command "+cmd+"in Relais");
		return null; //onbekend commando
	}
	
	protected void UpdateCentralUnits()
	{
		// Only the owning centrale reports, and it reports to every centrale in the list.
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
	
	public boolean IsState(TTFncSet fs, boolean FromButton)
	{
		//bij error 3 altijd true
		if(mError == Errors.ERROR_DEV_CENTRAL)
			return true;
		// Matches only on the exact level, so a check against -1 passes only while the relay is
		// on.
		if(fs.mLvl == toestand)//state === lvl
			return true;
		return false;
	}
}
