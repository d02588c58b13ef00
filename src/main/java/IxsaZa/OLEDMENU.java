/*
 * Runs a menu on an OLED display for choosing a sensor and adjusting its setpoints. mMenuPreset is
 * the state shared by Do and GetMsgData: Do either moves it between the day, night and standby
 * presets, or steps the active sensor's setpoint for the current preset. Do also switches the LCD
 * to another controllable sensor or back to page 0. After each change, UpdateSens asks the LCD to
 * send display reports 11 (sensor name and texts) and 120 (setpoints), the two info values
 * GetMsgData encodes.
 */
package IxsaZa;

import Constants.Actions;
import Constants.LogNr;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;

import VelleTec.BusCommands;
import VelleTec.TDSUpdateQueue;

public class OLEDMENU extends TTDevice
{
	//Menu
	private byte  mMenuPreset;

	private LCD mLcd;

	// constructor
	public OLEDMENU(LCD lcd)
	{
		//Link to the LCD
		mLcd = lcd;
		
		// The menu always starts on the day preset. Reset returns to it.
		mMenuPreset = Actions.TEMPDAG;	

		mError  = 0;
		toestand = (byte)0xFF;	

		name = "OLED menu";
		adr = new TTAddress(TDSMain.cu.cpu, TTDevs.LCD, (short)0); 
	}

	/** Overridden method. Handles a menu action.
	 * 
	 * @param cmd command code.
	 * @param act TDS command code.
	 * @param lvl TDS level,
	 * @param opt TDS option,
	 * @param data full message (originated from client). Context use only.
	 * @return always true.
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		byte tempap = mMenuPreset;

		byte updownval = 0;

		switch (act)	
		{
		// Cycles forward from day to night, then to standby, then back to day. Standby is only
		// reached when the active sensor is a TempSensor; otherwise night goes straight back to
		// day.
		case 112 :
		{
			if (mMenuPreset == Actions.TEMPDAG)	
			{
				mMenuPreset = Actions.TEMPNACHT;			
			}
			else if (mMenuPreset == Actions.TEMPNACHT && mLcd.mActSens instanceof TempSensor)	
			{
				mMenuPreset = Actions.TEMPSTANDBY;			
			}
			else
			{	
				mMenuPreset = Actions.TEMPDAG;			
			}
			UpdateSens(true);
			break;
		}		

		// Cycles backward: day goes to standby (TempSensor only, else to night), night goes to
		// day, and standby goes to night.
		case 113 :	
		{
			if (mMenuPreset == Actions.TEMPDAG && mLcd.mActSens instanceof TempSensor)	
			{
				mMenuPreset = Actions.TEMPSTANDBY;			
			}
			else if (mMenuPreset == Actions.TEMPNACHT)	
			{
				mMenuPreset = Actions.TEMPDAG;			
			}
			else
			{	
				mMenuPreset = Actions.TEMPNACHT;			
			}
			UpdateSens(true);
			break;
		}		

		// Falls through into case 114, so 115 passes -1 and 114 passes 0 as the level for the
		// sensor's Do.
		case 115 :
			updownval = -1;
			
		case 114 :	
		{
			if (mMenuPreset == Actions.TEMPDAG)
				mLcd.mActSens.Do(cmd, (byte)71, updownval);
			else	if (mMenuPreset == Actions.TEMPSTANDBY)
			{
				// In standby the level is swapped, so 114 sends -1 and 115 sends 0. The other
				// presets pass it unchanged.
				if (updownval == 0)
					updownval = -1;
				else 
					updownval = 0;
				mLcd.mActSens.Do(cmd, (byte)73, updownval);
			}
			else
			    mLcd.mActSens.Do(cmd, (byte)72, updownval);
			  
			// Only the setpoint report is resent, because the sensor and its texts have not
			// changed.
			UpdateSens(false);
			break;
		}

		// Falls through into case 116 with -1, as 115 does into 114. Here standby keeps the level
		// unswapped, and night uses 123 instead of 72.
		case 117:	
		{
			updownval = -1;
			
		}
		case 116:	
		{
			if (mMenuPreset == Actions.TEMPDAG)
				mLcd.mActSens.Do(cmd, (byte)71, updownval);		
			else if (mMenuPreset == Actions.TEMPSTANDBY)
			    mLcd.mActSens.Do(cmd, (byte)73, updownval);
			else
				mLcd.mActSens.Do(cmd, (byte)123, updownval);		 
			
			 UpdateSens(false);
			 break;
		}		
		
		case 118:	
		{
			// Determine the next sensor that is controllable from the menu
			mLcd.setActiveSensor(NextMenuSensor());

			// Back to the menu home page
			Reset();
			
			break;
		}
		
		case 119:	
		{
			//Back to main page
			mLcd.SetPage((byte)0,false);
			
			break;
		}
		}

		return true;
	}

	public byte[] GetMsgData(byte cmd, byte info)
	{
		// 0x87 is the only command answered. Any other command, or an info value other than 11 or
		// 120, logs a warning and returns null.
		if (cmd == (byte)0x87)
		{
			byte mess[] = null;
			if (info == (byte)11)  // sensor name and texts
			{
				String text1 = mLcd.mActSens.getSensNameUni16();
				String text2 = "";
				String text3 = "";
				if (mLcd.mActSens.hasHeating() && mLcd.mActSens instanceof TempSensor)	text2 = "At Heating";
				if (mLcd.mActSens.hasCooling())	text3 = "At Cooling";		

				// Layout: command, two address bytes and a scale/type byte, then three strings.
				// Each string is written as 2-byte characters followed by a 2-byte zero
				// terminator.
				mess = new byte[(text1.length()+text2.length()+text3.length())*2 + 13+6];
				
				// Set the command
				mess[0] = (byte)20;

				// Set the address and name
				mess[1] = (byte)(adr.centrale << 4 | (adr.number & 0xFF00) >> 8);
				mess[2] = (byte)(adr.number & 0xFF);
				
				if (mLcd.mActSens instanceof TempSensor)	mess[3] = Globals.TempScale;
				else mess[3] = mLcd.mActSens.mType;
				
				//name of sensor
				int len = 4;
				for (int i = 0;i < text1.length();i++ )
				{
					char tempc = text1.charAt(i);
					// Each character is stored low byte first. For example, 'A' (0x0041) becomes
					// 0x41 then 0x00.
					mess[len + 2*i]     = (byte)(tempc & 0xFF);
					mess[len + 2*i + 1] = (byte)((tempc & 0xFF00)>>8);
				}
				len = len + text1.length()*2; 

				mess[len]   = (byte)(0);
				mess[len+1] = (byte)(0);
				len = len + 2;

				for (int i = 0;i < text2.length();i++ )
				{
					char tempc = text2.charAt(i);
					mess[len + 2*i]     = (byte)(tempc & 0xFF);
					mess[len + 2*i + 1] = (byte)((tempc & 0xFF00)>>8);
				}
				len = len + text2.length()*2; 
				mess[len]   = (byte)(0);
				mess[len+1] = (byte)(0);
				len = len + 2;

				for (int i = 0;i < text3.length();i++ )
				{
					char tempc = text3.charAt(i);
					mess[len + 2*i]     = (byte)(tempc & 0xFF);
					mess[len + 2*i + 1] = (byte)((tempc & 0xFF00)>>8);
				}
				len = len + text3.length()*2; 
				mess[len]   = (byte)(0);
				mess[len+1] = (byte)(0);
				len = len + 2;

				return mess;
			}
			
			else if (info == (byte)120)  // setpoint data
			{
				int heat =0;
				int cool =0;
				byte ClTrg=0;
				byte HtTrg=0;
				byte Htopt=0;
				byte Clopt=0;

				// HtTrg and ClTrg are 20 when the sensor has that function. Htopt or Clopt set to
				// 1 marks the function as absent, in which case the value stays 0.
				if (mLcd.mActSens.hasHeating())	
				{
					HtTrg=(byte)20;
					// Standby heating is day minus the standby offset, and standby cooling is day
					// plus DeltaHeatCool plus the offset. For example, with day 200, standby 30
					// and delta 20, heat is 170 and cool is 250.
					if (mMenuPreset == Actions.TEMPDAG)				heat=mLcd.mActSens.mDay;
					else if (mMenuPreset == Actions.TEMPSTANDBY)		heat=mLcd.mActSens.mDay - mLcd.mActSens.mStandby ;
					else if (mMenuPreset == Actions.TEMPNACHT)		heat=mLcd.mActSens.mNight;
				}
			
				else	
					Htopt=(byte)1;

				if (mLcd.mActSens.hasCooling())	
				{
					ClTrg=(byte)20;

					if (mMenuPreset == Actions.TEMPDAG)				cool=mLcd.mActSens.mDay + Globals.DeltaHeatCool;
					else if (mMenuPreset == Actions.TEMPSTANDBY)		cool=mLcd.mActSens.mDay + Globals.DeltaHeatCool + mLcd.mActSens.mStandby;
					else if (mMenuPreset == Actions.TEMPNACHT)		cool=mLcd.mActSens.mNightCool;
				}
				else	
					Clopt=(byte)1;


				// A sensor known by the OLED gets each value as a 16-bit number, high byte first.
				// Otherwise each value is sent as text from getLvlString.
				if (mLcd.mActSens.isKnownByOLED())
				{
					mess = new byte[12];
					mess[0] = (byte)64;
					mess[1] = 0;
					mess[2] = 0;
					mess[3] = mMenuPreset;   
					mess[4] = HtTrg;   
					mess[5] = Htopt;   
					mess[6] = (byte)(heat >> 8);   
					mess[7] = (byte)heat;   

					mess[8] = ClTrg;   
					mess[9] = Clopt;   
					mess[10] = (byte)(cool >> 8);   
					mess[11] = (byte)cool;   
				}
				else  
				{
					String StrHeat = "";
					String StrCool = "";
										
					if (HtTrg != 0)	
					{	StrHeat = mLcd.mActSens.getLvlString((short)heat);	
						// A trigger of -1 tells the display that a text value follows instead of a
						// number.
						HtTrg =-1; }
					if (ClTrg != 0) { StrCool = mLcd.mActSens.getLvlString((short)cool);	
						ClTrg=-1;}

					// The 12 fixed bytes are the 6-byte header, two terminators and the two
					// cooling flag bytes.
					mess = new byte[StrHeat.length()*2 + StrCool.length()*2 + 12];
					mess[0] = (byte)64;
					mess[1] = 0;
					mess[2] = 0;
					mess[3] = mMenuPreset;   
					mess[4] = HtTrg;   
					mess[5] = Htopt;   

					int len = 6;
					for (int i = 0;i < StrHeat.length();i++ )
					{
						char tempc = StrHeat.charAt(i);
						mess[len + 2*i]     = (byte)(tempc & 0xFF);
						mess[len + 2*i + 1] = (byte)((tempc & 0xFF00)>>8);
					}
					len = len + StrHeat.length()*2; 
					mess[len]   = (byte)(0);
					mess[len+1] = (byte)(0);

					mess[len+2] = ClTrg;   
					mess[len+3] = Clopt;   
					len = len + 4;

					for (int i = 0;i < StrCool.length();i++ )
					{
						char tempc = StrCool.charAt(i);
						mess[len + 2*i]     = (byte)(tempc & 0xFF);
						mess[len + 2*i + 1] = (byte)((tempc & 0xFF00)>>8);
					}
					len = len + StrCool.length()*2; 
					mess[len]   = (byte)(0);
					mess[len+1] = (byte)(0);
				}
				return mess;
			}
			else
			{
				TDSMain.cu.log.Log(LogNr.Warning, "No disp data available Command " + cmd + "in Sensor");
				return null;
			}
		}

		TDSMain.cu.log.Log(LogNr.Warning, "No data available Command " + cmd + "in Sensor");
		return null;
	}

	/** 
	 * Reset the sensor OLED to the menu home page
	 */
	public void Reset ()
	{
		mMenuPreset = Actions.TEMPDAG;	
		UpdateSens(true);
	}

	
	/** 
	 * Update the Menu
	 */
	public void UpdateSens (boolean All)
	{
		// All also resends report 11, which is needed when the preset or sensor changes the
		// heading texts.
		if(All)	mLcd.SendMsg(BusCommands.DispReport, (byte)11);
		mLcd.SendMsg(BusCommands.DispReport, (byte)120);
	}

	public void UpdateParents (short Set)
	{
		// Only queues this menu; it sends no bus reports of its own.
		TDSUpdateQueue.push(this);
	}

	//Menu
	protected Sensor NextMenuSensor()
	{
		synchronized (this)
		{
			// The search starts after the active sensor and wraps to index 0 after the last entry.
			// It checks at most size entries and returns the first one IsGestuurd accepts.
			int index  = mLcd.mSensList.indexOf(mLcd.mActSens);
			int maxlus = mLcd.mSensList.size();

			do  // at most one pass over the list
			{
				maxlus--; 
				Sensor sens;

				if (index == mLcd.mSensList.size()-1)  // last sensor in list so continue from begin
				{	
					index =0;	
				}
				else
				{
					index++;
				}
				sens = (Sensor)mLcd.mSensList.get(index);

				if (sens.IsGestuurd()){ return sens; }

			}
			while(maxlus>0);

			// When no sensor qualifies, a full pass brings the index back to the active sensor,
			// which is returned. With an empty list, get(0) throws IndexOutOfBoundsException.
			return (Sensor)mLcd.mSensList.get(index);
		}
	}
}
