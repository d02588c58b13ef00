/*
 * Acts as the device for a GUI client connection: it decodes the byte packets the client sends and
 * answers by pushing TDSOutputMessage objects onto the server manager queue. Each packet starts
 * with its length and a command byte. ProcessInput sends the two old-style commands to
 * ProcessOldInput and ignores keep-alives. It handles all other commands itself: writing display
 * text, reading one device, setting one device and reading a list of devices. Device lookups build
 * a TTAddress from central unit, function and device number, with the main clock standing in for
 * REGIME. Do only passes GUI_GOTO actions to connected clients.
 */
package IxsaZa;

import Constants.Actions;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;
import Main.UByte;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.InterfInfo;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSBus;
import VelleTec.TDSOutputMessage;

import java.util.ArrayList;

//Referentie interface, geen echte interface...

public class GuiDev extends TTDevice
{
    /**
     * Function bytes toggled by CCTLFN packets, stored as Byte objects without duplicates.
     */
    public ArrayList mLogs = new ArrayList();
    public ArrayList mAlarms = new ArrayList();
    /**
     * Set by the constructor; only consulted when a CCTSEL activation is logged.
     */
    private boolean mTeletask;
    public int mKey;
    public GuiConnection mGuiConnection = null;
    
  public GuiDev(String dname, short dnbr, boolean tt, int key)
  {
	  name = dname;
	  mKey = key;
	  mTeletask = tt;
	  adr = new TTAddress((byte)0, TTDevs.GUI, dnbr);
	  //Let op start toestand.
	  toestand = -1;
  }

  public void ProcessInput(byte[] data)
  {
  	// data[1] is the command byte, and data[0] holds the packet length.
  	switch (data[1])
  	{
  	case GuiConnection.CCTLFN:
  	case GuiConnection.CCTAIT:
		ProcessOldInput(data);
		return;
		
  	case GuiConnection.CCTKAL:
  		return;
  		
	default:  
	{
		//data: Length, CCTcmd, Centrale, Fnc, LdH, LdL, Lvl
	  	
	  	byte cctcmd = data[1];
	  	
	  	short ld = 0;
	
	  	byte fnc = data[3];
	  	
	  	// GUI motor numbers are mapped to BUSMOTOR; the lookups below fall back to an MTRFNC
	  	// address when no BUSMOTOR device exists.
	  	if (fnc == TTDevs.MTRFNC) fnc = TTDevs.BUSMOTOR;
	  	
	  	if (cctcmd == GuiConnection.CCTGEL || cctcmd == GuiConnection.CCTSEL)
		  	{
		  		int ldh = UByte.ByteToShort(data[4]);
		  		int ldl = UByte.ByteToShort(data[5]);
		  		// Big-endian device number built from two unsigned bytes. Example: data[4]=1 and
		  		// data[5]=44 give 256+44=300.
		  		ld = (short)((ldh << 8) | ldl);
		  	}
	  	
	  		byte cen;
	  		TTDevice actDev;
		  	switch (cctcmd)
		  	{
		  	case GuiConnection.CCTWRF:
		  	{
			//As of now, you have to send all are lines, it isn't possible to send part of the lines
			cen = data[2];
			
			int lengte = data[0]; //Total Length
			
			// The fixed part is 38 bytes: 3 header bytes, the message and ASCII flags, two 16-byte
			// lines and the beep count. On top of that come two bytes per target. Example: a
			// length of 42 gives n=2.
			int n = (lengte - 38)/2; //Number of Devices to send the Message to.
			
			// Rejects a negative count and a buffer shorter than the length claims, so the indexed
			// reads below stay in range.
			if (n < 0 || data.length < 2*n + 38)
			{
				TDSMain.cu.log.Log(LogNr.Error, "Error in Write Display Message, wrong length");
				return;
			}
			
			byte[] Busnrs = new byte[n];
			byte[] Adrs = new byte[n];
			for (int i = 0; i < n; i++)
			{
				// Targets arrive as all bus numbers first, then all addresses in the same order.
				Busnrs[i] = data[3 + i];
				Adrs[i] = data[3 + n + i];
			}
			
			byte mess = data[3 + 2*n]; //True is message, False is Alarm
			byte ascii =  data[3 + 2*n + 1]; //True is ASCII encoded text
			
			byte[] lijn1 = new byte[16];
			byte[] lijn2 = new byte[16];
			int start1 = 3 + 2*n + 2;
			int start2 = 3 + 2*n + 2 + 16;
			for (int i = 0; i < 16; i++)
			{
				lijn1[i] = data[start1 + i]; 
				lijn2[i] = data[start2 + i];
			}

			String line1;
			String line2;
			
			try
			{
				if (ascii > 0)
				{ 
					//We Received ASCII text
					line1 = "";
					line2 = "";
					for (int i = 0; i < 16; i++)
					{
						// One byte becomes one character.
						line1 = line1 + (char)(lijn1[i]);
						line2 = line2 + (char)(lijn2[i]);
					}
				}
				else
				{
					// Otherwise the 16 bytes are decoded as UTF-16, which yields about 8
					// characters per line.
					line1 = new String(lijn1, "UTF-16");
					line2 = new String(lijn2, "UTF-16");
				}
			
			}
			catch (Exception e)
			{
				// On a decoding failure both lines fall back to 16 spaces, so the message is still
				// sent.
				TDSMain.cu.log.Log(LogNr.Error, "Error in Write Display Message, wrong encoding");

				line1 = "                ";
				line2 = "                ";
			}
			
			// Last byte of the packet: 3 + 2n + 2 + 32 = 2n + 37.
			byte beeps = data[2*n + 37];
			
			boolean isMessage = false;
			if (mess > 0) isMessage = true;
			
			Message tempMess;
			if (isMessage) 
				tempMess = new Message("WriteDisplayMessage", TDSMain.cu.cpu, (short)0, Message.MESSAGE); 
			else
				tempMess = new Message("WriteDisplayMessage", TDSMain.cu.cpu, (short)0, Message.ALARM);
			
			tempMess.mBeeps = beeps;
			tempMess.mText1 = line1;
			tempMess.mText2 = line2;
			
			//Look up all the Devices
			for (int i = 0; i < Busnrs.length; i++)
			{ 
				try
				{
					// The device number has the bus in the high byte and the unsigned address in
					// the low byte. Example: bus 2 and address 5 give 517. An LCD with that number
					// is preferred over a Screen.
					if (TDSMain.cu.devices.containsKey(new TTAddress(cen, TTDevs.LCD, (short)((Busnrs[i] << 8) | (Adrs[i] & 0xFF)))))
					{
						tempMess.mLcds.add(TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.LCD, (short)((Busnrs[i] << 8) | (Adrs[i] & 0xFF)))));
					}
					else if (TDSMain.cu.devices.containsKey(new TTAddress(cen, TTDevs.Screen, (short)((Busnrs[i] << 8) | (Adrs[i] & 0xFF)))))
					{
						tempMess.mLcds.add(TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.Screen, (short)((Busnrs[i] << 8) | (Adrs[i] & 0xFF)))));													
					}
				}
				catch (Exception e){}
			}		
			// Sent once after the loop to whatever displays were found; unknown targets are
			// skipped without a log entry.
			tempMess.Do(255,(byte)0,(byte)-1);
	break;
		  	}
		  	
		  case GuiConnection.CCTGEL:
			 cen = data[2];
			 
			 // A get request must be exactly 7 bytes long.
			 if (data[0] != 7) return;
			 
    		 if (fnc == TTDevs.REGIME)
    			 actDev = TDSMain.cu.mClock;
    		 else
    			 actDev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen, fnc, ld));

    		 //CCT input data
    	     if (actDev == null && fnc == TTDevs.BUSMOTOR)
    	     {
    	    	 actDev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.MTRFNC, ld));
    	     }

			//Get Device
			if (actDev == null)
			{
				TDSMain.cu.log.Log(LogNr.Warning,"GUI GET Device not found fnc = " + fnc + ", nr = " + ld);
				return;
			}
			
			// Queues the found device for the server manager with the GuiCommand bus command.
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, actDev, (byte)-1));
			break;
				
		 case GuiConnection.CCTSEL:
		 {
			  cen = data[2];
			  actDev = null;
	  		
	  		  if (fnc == TTDevs.REGIME) //From GuiClock to main clock
	  		  {
	  			  actDev = TDSMain.cu.mClock;
	  		  }
	  		  else
	  		  {
	  			  actDev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen, fnc, ld));
	  			  if (actDev == null && fnc == TTDevs.BUSMOTOR)
	  			  {
	  				  actDev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.MTRFNC, ld));
	  			  }
	  		  }
	
	    	  if (actDev == null)
	    	  {
	    		  TDSMain.cu.log.Log(LogNr.Error,"CCTSEL: Device not found cen = " + cen + ", fnc = " + fnc + ", ld = " + ld);
	    		  return;
	    	  }
	
	    	  // data[6] is the requested setting, and its meaning depends on the function type
	    	  // handled below.
	    	  byte setting = data[6];
	
	    	  //Old and new receiving of the command
	    	  byte opt = 0;
	    	  byte act = 0;
	    	  byte lvl = 0;
	    	  // Defaults used when a setting is not recognised: Toggle with act and lvl both 0.
	    	  int cmd = SetCommands.Toggle;
	    	  byte[] extdata = null;
	    	  
	    	  switch (fnc)
	    	  {
	    	  case TTDevs.DIM:
	    		  // Values up to 100, including negative byte values, are a direct level. The
	    		  // value 103 toggles the dimmer, and any other value keeps the defaults.
	    		  if (setting <= 100)
	    		  {
	    			  act = Actions.DIMLVL;
	    			  lvl = setting;
	    			  cmd = SetCommands.On;
	    		  }
	    		  else
	    		  if (setting == 103)
	    		  {
	    			  act = Actions.DIM;
	    			  lvl = 100;
	    			  cmd = SetCommands.Toggle;
	    		  }
	    		  break;
	    		  
	    	  case TTDevs.TPKEY:
	    		  act = setting;
	    		  break;
	    		  
	    	  case TTDevs.AUDZONE:
	    		  cmd = SetCommands.On;
	    		  act = setting;
	    		  break;
	    		  
	    	  case TTDevs.REGIME:
    			  cmd = SetCommands.On;
    			  // For REGIME the device number carries the action and the setting carries the
    			  // level.
    			  act = (byte)ld;
    			  lvl = setting;
	    		  break;
	    		  
	    	  case TTDevs.SENSOR: 
	    		  switch (setting)
	    		  {
	    		  // -1 switches the temperature control on and 0 switches it off. The setpoint
	    		  // actions take their value from data[7].
	    		  case -1: 
    				  cmd = SetCommands.On; 
    				  act = Actions.TEMPONOFF;
	    			  break;
    				  
	    		  case 0: 
    				  cmd = SetCommands.Off;
    				  act = Actions.TEMPONOFF;
	    			  break;
	    			  
	    		  case Actions.TEMPSETNACHT:
	    		  case Actions.TEMPSETDAG:
	    		  case Actions.TEMPSETSTANDBY: 
    				  act = setting;
    				  cmd = SetCommands.On;
    				  lvl = data[7];
    				  break;
    				  
	    		  case Actions.TEMPONOFF:
    				  act = setting;
    				  cmd = SetCommands.Toggle;
    				  break;
    				  	    			  
	    		  default:	    			  
    				  act = setting;
    				  cmd = SetCommands.On;
	    		  }
	    		  break;
	
	    	  case TTDevs.BUSMOTOR:
	    		  switch (setting) //Beep or Message
	    		  {
	    		  // 1, 2 and 3 are short codes for up, down and stop, while the motor action codes
	    		  // themselves toggle. Any other value keeps the defaults, and the level is always
	    		  // set to 100 afterwards.
	    		  case 1: 
    				  cmd = SetCommands.On;
    				  act = Actions.MTRUPSTOP;
	    			  break;
    				  
	    		  case 2: 
    				  cmd = SetCommands.On;
    				  act = Actions.MTRDOWNSTOP;
	        		 break;
	    			  
	    		  case 3: 
    				  cmd = SetCommands.Off;
    				  act = Actions.MTRSTARTSTOP;
	    			  break;

	    		  case Actions.MTRSTARTSTOP: case Actions.MTRUPSTOP: case Actions.MTRDOWNSTOP: case Actions.MTRUPDOWN:	    			  
    				  cmd = SetCommands.Toggle;
    				  act = setting;
    		 		 break;
	    		 
	    		 default:
	    			 break;
	    		 }
	    		  lvl = 100;
	    		  break;
	    		  
	    	  case TTDevs.RGB:
	    		  cmd = SetCommands.On;
	    		  lvl = -1;
	    		  //Copy to same array
        		  extdata = new byte[3];
        		  act = setting;
        		  extdata[0] = data[7];
        		  extdata[1] = data[8];
        		  extdata[2] = data[9];
    		  break;
	    		  
	    	  default: 
	    		  switch (setting)
	    		  {
	    		  // For other types -1 switches fully on, 0 sends On with level 0, and any other
	    		  // value toggles.
	    		  case -1: cmd = SetCommands.On; lvl = -1; break;
	    		  case 0: cmd = SetCommands.On; lvl = 0; break;
	    				  
	    		  default:
	    			  cmd = SetCommands.Toggle;
	    			  act = Actions.TOGGLE;
	    		  }
	    		  break;
	    	  }
		
	  	  //Create new uitgang
	  	  TTFncSet f;
	  	  // A fresh function set wraps the target, so activation takes the same path as stored
	  	  // scene entries.
	  	  if (fnc == TTDevs.DIM) f = new OptFncSet(actDev, act, lvl, (byte)19);
	  	  else if (fnc == TTDevs.RGB)
	  	     f = new ExtFncSet(actDev, act, lvl, (byte)19, extdata);
	  	  else f = new TTFncSet(actDev, act, lvl);

	  	  if (mTeletask) TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + f.mOutp.adr.GetLogString());
	  	  else TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + f.mOutp.adr.GetLogString());
	  	  
	  	  f.Activate(cmd);
	  	  break;
		 }
		  	
		 //Get List of Devices & Push them to the Server.
		 case GuiConnection.CCTFGG:
			 cen = data[2];
			 
			 // Device numbers follow as two-byte pairs from index 4, and a trailing odd byte is
			 // ignored. Example: an 8-byte packet gives pairs at indexes 4 and 6.
			 for (int i = 4; i + 1 < data.length; i += 2)
			 {
				 ld = (short)((UByte.ByteToShort(data[i]) * 256) + UByte.ByteToShort(data[i+1]));
				 
				 if (fnc == TTDevs.REGIME)
		    		 actDev = TDSMain.cu.mClock;
		    	 else
		    		 actDev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen, fnc, ld));
		
				 //CCT input data
		    	 if (actDev == null && fnc == TTDevs.BUSMOTOR)
		    	 {
		    		actDev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen, TTDevs.MTRFNC, ld));
		    	 }
		
				//Get Device
				if (actDev == null)
				{
					// A missing device is logged with its raw bytes and skipped; the rest of the
					// list is still processed.
					TDSMain.cu.log.Log(LogNr.Warning,"GUI GET Device not found fnc = " + fnc + ", nr = " + ld + "         " + data[i] + " " + data[i+1]);
				}
				else TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, actDev, (byte)-1));
			 }
			 
			 break;
		  	} //End of Switch
	  }
  	} //Switch
  }
  
  	/** Handles the old style GUI commands.
  	 * 
  	 */
    private void ProcessOldInput(byte[] data) 
    {
  	 // Old-style packets address the local central unit.
  	 byte cen = TDSMain.cu.cpu;
  	 byte fnc = data[2];
  	 byte ld = data[3];
  	
  	 switch (data[1])
  	 {
      case GuiConnection.CCTLFN:
       // CCTLFN is 5 bytes: data[2] is the function, and data[3] is zero to remove it from mLogs
       // or non-zero to add it.
       if (data[0] != 5) return;
       
       if (data[3] == 0)
      	{
	      	 Byte b = new Byte(data[2]);
	      	 if (mLogs.contains(b)) mLogs.remove(b);
       	}
       	else
       	{
	      	 Byte b = new Byte(data[2]);
	      	 if (mLogs.contains(b) == false) mLogs.add(b);
       	}
       break;
       
      case GuiConnection.CCTAIT:
       {
      	 // CCTAIT is 6 or 7 bytes: central unit, bus number and address, plus, in the 7-byte form,
      	 // a flag whose value 0 asks only for stored info.
      	 if (data[0] != 6 && data[0] != 7) return;
	 	 byte centrale = data[2];
       	 byte busnr = data[3];
       	 byte adres = data[4];
       	 
       	 // The byte is signed, so bus numbers above 127 are rejected here along with out-of-range
       	 // ones.
       	 if (busnr < 0 || busnr >= TDSMain.cu.busses.length) return;
       	 
       	 boolean activesearch = true;
       	 if (data[0] == 7 && data[5] == 0) activesearch = false;
         
       	 
       	 //Bruteforce Active Search on ALL Bus(ses)
       	 if ((centrale == 0) && (adres == 0)) //Active Search
       	 {
           	// Bus 0 scans buses 1 to 4, any other bus scans only itself. For each present bus,
           	// addresses 1 to 199 are reported one by one.
           	centrale = TDSMain.cu.cpu;

           	int min = busnr;
           	int max = busnr;
           	if (busnr == 0)
           	{
           		min = 1;
           		max = 4;
           	}
           	
	   		for (int i = min; i <= max && i < TDSMain.cu.busses.length; i++)
	   		{
	   			 if (TDSMain.cu.busses[i] != null)
	   			 for (int j = 1; j < 200; j++)
	   			 {
	   				 InterfInfo ai = TDSMain.cu.busses[i].GetInterfInfo(j);
	   				 TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, ai, this, new byte[]{centrale, (byte)i, (byte)j}));
	   			 }
	   		}
	   		return;
       	 }
       	 
       	// A passive request reports the stored info without sending a search frame.
       	if (activesearch == false && TDSMain.cu.busses[busnr] != null)
       	{
       		InterfInfo ai = TDSMain.cu.busses[busnr].GetInterfInfo(UByte.ByteToShort(adres));
       		TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, ai, this, new byte[]{centrale, busnr, adres}));
       		return;
       	}
       	 
       	 //******START ACTIVE SEARCH****************************************
         
       	byte[] sndbfr = new byte[6];

       	// Search frame layout: address, 0xFF, 0x04, LED mask 0x01, LED status, then a checksum
       	// over the first five bytes.
       	sndbfr[0] = adres;
       	sndbfr[1] = (byte)0xFF;
       	sndbfr[2] = 0x04;
       	 
       	byte ledstatus = 0;
       	// Read as unsigned. Example: byte -56 reads as 200, so no LED lookup is done.
       	short adr = UByte.ByteToShort(adres);
        if ((adr < 100))
        {
        	try
        	{
        		// Any lookup failure leaves the LED status at 0.
        		Interface interf = (Interface)TDSMain.cu.interfaces.get(new BusAddress(busnr, adres, TDSMain.cu.cpu));
        		
        		if (interf != null)	ledstatus = interf.GetLedStatusByte();
        	}
        	catch (Exception e) {}
        	
        }
      	//Active Led Mask
        sndbfr[3] = 0x01; 
        sndbfr[4] = ledstatus;
        sndbfr[5] = TDSBus.ChSum(sndbfr, 5);
        //*******END ACTIVE SEARCH************************************
       	
       	if (TDSMain.cu.busses[busnr] != null)
       	{
       		// After the frame is sent, the info for that bus address is reported.
       		TDSMain.cu.busses[busnr].SearchInterface(sndbfr, true);
       		InterfInfo ai = null;
       		//HACK FOR TESTING
       		if (TDSMain.cu.PCDebug)
       		{
       			ai = new InterfInfo();
       			ai.mLastError = 111; //Test
       		}
       		else ai = TDSMain.cu.busses[busnr].GetInterfInfo(UByte.ByteToShort(adres));  
       		
    		TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, ai, this, new byte[]{centrale, busnr, adres}));
       	}
       	else
       	{
       		// A missing bus is reported with mLastError set to -1.
       		InterfInfo ai = new InterfInfo();
       		ai.mLastError = -1;
       		TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, ai, this, new byte[]{centrale, busnr, adres}));
       	}
       	
	break;
       }
  	  }
      
    }
   
   public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
   {
    	// Any action other than GUI_GOTO is accepted and ignored.
    	if (act != Actions.GUI_GOTO) return true;
    	switch (cmd)
    	{
    		case SetCommands.Toggle:
    		case SetCommands.Start:
    		case SetCommands.TimedOn:
    		case SetCommands.On:
    			// The message is only pushed when at least one client connection exists.
    			if (TDSMain.cu.mServerMan.mConnections.size() > 0)
    				TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, act, data));
    			break;
    		default:
    			return false;
    	}
    	
   		return true;
    }    

   /**
    * Empty, so changes to this device never propagate to parents.
    */
   public void UpdateParents(short set)
   {}

   public boolean IsState(TTFncSet fs, boolean FromButton)
   {
	   return true;
   }
}
