/*
 * Handles function-set and report-request messages that a screen sends, turning them into device
 * actions or report messages. FunctionSet and ReportRequest read the longer message format and
 * hand shorter messages to OldFunctionSet and OldReportRequest, setting mNewProtocol to match the
 * format last seen. Function sets look up a TTDevice in TDSMain.cu.devices, then either build a
 * TTFncSet variant and Activate it or call the device's Do with a command picked from the function
 * code. Report requests record the device in DevicesToUpdate and send its report on the bus of the
 * screen's first parent Interface.
 */
package IxsaZa;

import Constants.Actions;
import Constants.LogNr;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.util.Vector;

public class Screen
extends LCD
{
	/**
	 * Devices the screen asked reports for, in order of first request. Both report methods keep at
	 * most eight, dropping index 0 when a ninth is added, and a request whose byte 0 is zero
	 * empties the list. The initial capacity of 9 fits that momentary ninth entry.
	 */
	public Vector DevicesToUpdate = new Vector(9,1);
	/**
	 * Only name and adr are set here, and the address carries TTDevs.LCD as its function byte.
	 */
	public Screen(byte cen, String  dname, short dnbr)
	{
		name = dname;
		adr = new TTAddress(cen,TTDevs.LCD,dnbr);
	}
	/**
	 * New-protocol layout: byte 0 is the function, byte 1 holds the centrale in its high nibble
	 * and bits 8 to 11 of the device number in its low nibble, byte 2 is the number's low byte,
	 * byte 3 is the set command given to Activate, byte 4 is the action, and optional level and
	 * option bytes follow.
	 */
	public void FunctionSet(byte[] msgdata)
	{
		if (msgdata.length < 5)
		{
			OldFunctionSet(msgdata);
			return;
		}
		this.mNewProtocol = true;
		byte cen = (byte)((msgdata[1] & 0xF0) >> 4); 
		short nr = UByte.ByteToShort((byte)(msgdata[1] & 0xF)); 
		// Example: bytes 1 and 2 of 0x23 and 0x45 give cen 2 and nr 0x345, which is 837.
		nr = (short)((nr << 8) | UByte.ByteToShort(msgdata[2])); 
		TTDevice dev = null;
		// Function 0x36 targets no device. Action 3 advances the active device and redraws, and
		// action 10 hands the active device to ProcesMessageUpDown. Any other action leaves dev
		// null and is logged as not found.
		if (msgdata[0] == 0x36) // Server for centrale
		{
			if (msgdata[4] == 3) // KIES
			{
				setActiveDevice(getNextActDev(mActDev));
				this.UpdateAll(false,false);
				return;
			}
			else if (msgdata[4] == 10) // Pijl
			{
				this.ProcesMessageUpDown(mActDev,true);
				return;
			}
		}
		else if (msgdata[0] == 0x0E) // Clock
		{
			// Byte 2 is compared as a signed byte, so values from 0x80 up do not replace the
			// action.
			if (msgdata[2] > 4)
				msgdata[4] = msgdata[2];
			dev = TDSMain.cu.mClock;
		}
		else
			dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,msgdata[0],nr));
		if (dev == null)
		{
			// When no device exists at that address, function 0x67 falls back to the collective
			// motor function with the same centrale and number.
			if (msgdata[0] == 0x67)
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.MTRFNC,nr)); // collectieve motorfnc
		}
		if (dev != null)
		{
			TTFncSet f;
			// Six bytes is a plain set (five bytes one without a level, -1) and seven adds an
			// option byte. Longer messages pass every byte from index 7 on as extended data.
			if (msgdata.length <= 6)
				f = new TTFncSet(dev,msgdata[4],msgdata.length == 6 ? msgdata[5] : (byte)-1);
			else if (msgdata.length == 7)
				f = new OptFncSet(dev,msgdata[4],msgdata[5],msgdata[6]); 
			else
			{
				byte[] extdata = new byte[msgdata.length - 7]; 
				for (int i=0;i<extdata.length;i++)
					extdata[i] = msgdata[i+7];
				f = new ExtFncSet(dev,msgdata[4],msgdata[5],msgdata[6],extdata); 
			}
			// The log entry pairs this screen's address with the address of the output that the
			// function set will drive.
			TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + f.mOutp.adr.GetLogString());
			// Byte 3 is read unsigned, so 0xFF arrives as 255 rather than -1.
			f.Activate(UByte.ByteToShort(msgdata[3]));
		}
		else
		{
			TDSMain.cu.log.Log(LogNr.Error,"Screen.FunctionSet: Device not found cen = " 
					+ cen+", fnc = " +msgdata[0]+ ", nr = " + nr);
		}
	}
	/**
	 * A leading zero byte empties DevicesToUpdate. Otherwise the message is a run of three-byte
	 * entries laid out like bytes 0 to 2 of FunctionSet. The loop takes only whole entries, so a
	 * seven-byte message handles the entries at 0 and 3 and ignores byte 6.
	 */
	public void ReportRequest(byte[] msgdata) 
	{
		if (msgdata.length < 3)
		{
			OldReportRequest(msgdata);
			return;
		}
		this.mNewProtocol = true;
		if (msgdata[0] == (byte)0) // Update clear klaar
		{
			DevicesToUpdate.clear();
		}
		else 
		{
			byte fnc;
			byte cen;
			short nr;
			int i=0;
			while ( i + 2 < msgdata.length)
			{
				fnc = msgdata[i];
				cen = (byte)((msgdata[i+1] & 0xF0) >> 4); 
				nr = UByte.ByteToShort((byte)(msgdata[i+1] & 0xF)); 
				nr = (short)((nr << 8) | UByte.ByteToShort(msgdata[i+2])); 
				// The report setting is the function byte. For the clock, the device number cut to
				// its low eight bits is sent instead. Function 0x40 looks up a sensor but still
				// reports 0x40.
				byte setting = fnc;
				TTDevice dev = null;
				if (fnc == TTDevs.REGIME) // CLOCK
				{
					dev = TDSMain.cu.mClock;
					setting = (byte) nr;
				}
				else if (fnc == 0x40) //Leerboz
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.SENSOR,nr));
				else
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,fnc,nr));
				if (dev == null)
				{
					if (fnc == TTDevs.BUSMOTOR)
					{
						dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.MTRFNC,nr)); // collectieve motorfnc
						if (dev == null)
							TDSMain.cu.log.Log(LogNr.Error," MOTOR FNC not found ld = " + nr);
					}
				}
				if (dev != null)
				{
					// A repeated request for a listed device does not add it again, so the list
					// keeps the order of first request.
					if (!DevicesToUpdate.contains(dev))
						DevicesToUpdate.add(dev);
					if (DevicesToUpdate.size() > 8)
						DevicesToUpdate.remove(0);
					// Reports go out on the bus of the first parent. If there is none, the device
					// stays listed but no report is sent.
					if (parents.size() > 0)
					{
						Interface intf = (Interface)parents.get(0); 
						if (intf != null)
						{
							int busnr = intf.GetAddress().bus;
							TDSMain.cu.busses[busnr].send(
									new TDSOutputMessage(BusCommands.ExtReport,dev,setting));
						}
						else
							TDSMain.cu.log.Log(LogNr.Error,"No interface for update found: " + name);
					}	
					else
						TDSMain.cu.log.Log(LogNr.Error,"No interface for update available: " + name);
				}
				else
				{
					TDSMain.cu.log.Log(LogNr.Warning,"Servus Report, Unexpected device: cen = " + cen + ", fnc = " + fnc + ", ld = " + nr);
				}
				i += 3;
			}
		}
	}
	/**
	 * Legacy layout: byte 0 is a function code and byte 1 is the device number, with this unit's
	 * cpu as centrale. After the lookup, only three- and four-byte messages act. Four-byte
	 * messages pass bytes 2 and 3 as level and option, three-byte messages pass byte 2, and other
	 * lengths find the device and do nothing.
	 */
	public void OldFunctionSet(byte[] msgdata)
	{
		this.mNewProtocol = false;
		if (msgdata.length < 2)
			return;
		byte cen = TDSMain.cu.cpu;
		short ld = (short) msgdata[1];
		// Restores the unsigned value: byte 0xC8 reads as -56 and becomes 200.
		if (ld < 0)
			ld += 0x100;
		TTDevice dev;
		switch(msgdata[0])
		{
			case 1:
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,msgdata[0],ld));
				break;
			// Codes 6 and 55 both address a bus motor, falling back to the collective motor
			// function at the same number.
			case 6:
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.BUSMOTOR,ld));
				if (dev == null)
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.MTRFNC,ld));
				break;
			case 55:
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.BUSMOTOR,ld));
				if (dev == null)
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.MTRFNC,ld));
				break;
			case 2:
			case 0x12:
			case 0x13:
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.DIM,ld));
				break;
			case 21:
			case 22:
			case 24:
			case 25:
			case 26:
			case 27:
			case 0x58:
			case 0x5D:
			case (byte)0x1D:
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.SENSOR,ld));
				break;
			case (byte)0x20:
			case (byte)0x21:
			case (byte)0x22:
			case (byte)0x23:
			case (byte)0x24:
			case (byte)0x25:
			case (byte)0x26:
			case (byte)0x27:
			case (byte)0x28:
			case (byte)0x29:
			case (byte)0x2A:
			case (byte)0x2B:
			case (byte)0x2C:
			case (byte)0x2D:
			case (byte)0x2E:
			case (byte)0x2F:
			case (byte)0x30:
			case (byte)0x31:
			case (byte)0x47:
			case (byte)0x48:
			case (byte)0x49:
			case (byte)0x4A:
			case (byte)0x4B:
			case (byte)0x4C:
			case (byte)0x4D:
			case (byte)0x4E:
			case (byte)0x4F:
			case (byte)0x50:
			case (byte)0x51:
			case (byte)0x52:
			case (byte)0x53:
			case (byte)0x54:
			case (byte)0x55:
			case (byte)0x56:
			case (byte)0x57:
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.AUDZONE,ld));
				break;
			case TTDevs.REGIME: // CLOCK
				dev = TDSMain.cu.mClock;
				break;
			// Here byte 3 holds the sensor number instead of byte 1, so a device is found only
			// when the message has at least four bytes.
			case 30: //Screen
			case 31:
				if (msgdata.length > 3)
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.SENSOR,
							(short)msgdata[3]));
				else
					dev = null;
				break;
			case TTDevs.TPDISP: // Server for centrale
				if (msgdata[1] == (byte)0xFF) // Pijl omlaag
				{

					// Byte 1 of 0xFF steps to the next active device, but only when that device is
					// also a TPDISP device. The screen is first sent that device's report data,
					// then made to show it.
					TTDevice NxtMsg = getNextActDev(mActDev);
					if (NxtMsg == null)
						return;
					if (NxtMsg.adr.fnc != TTDevs.TPDISP)
						return;
					this.SendMsg(BusCommands.Report, 
							(byte)1,
							NxtMsg.GetMsgData(BusCommands.Report,(byte)1));
					setActiveDevice(NxtMsg);
					this.UpdateAll(false,false);
					return;
				}
				// Other TPDISP numbers are looked up with centrale 0, not this unit's cpu.
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0,TTDevs.TPDISP,ld));
				break;
			default:
				// Unlisted codes try this unit's cpu first, then centrale 0.
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,msgdata[0],ld));
				if (dev == null)
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0,msgdata[0],ld));
		}
		if (dev != null)
		{
			if (msgdata.length == 4)
			{
				switch(msgdata[0])
				{
					case 0x12:
					case 0x13:
						// A byte 2 of 0xFF selects command 2, and any other level selects command
						// 3.
						if (msgdata[2] == (byte)0xFF)
							dev.Do(2,msgdata[0],msgdata[2],msgdata[3]);
						else
							dev.Do(3,msgdata[0],msgdata[2],msgdata[3]);
						break;
					case 6:
						dev.Do(1,(byte)6,(byte)100);
						break;
					case 55: // motor enkel
						// A byte 2 of zero sends action 8 and anything else sends action 7, each
						// at level 100.
						if (msgdata[2] == 0)
							dev.Do(255,(byte)8,(byte)100);
						else
							dev.Do(255,(byte)7,(byte)100);
						break;
					case 21:
					case 22:
					case 24:
					case 25:
					case 26:
					case 27:
					case 0x58:
					case 0x5D:
					case (byte)0x1D:
						dev.Do(255,msgdata[0],msgdata[2],msgdata[3]);
						break;
					case TTDevs.REGIME: // CLOCK
						// The clock takes byte 1, the number byte, as its action.
						dev.Do(1,msgdata[1],(byte)0);
						break;
					case 30: //Screen set scherm
						// Byte 1 picks action 30, 31 or 104, with byte 2 as level. Any other byte
						// 1 does nothing.
						if (msgdata[1] == (byte)5)// CMD_MOVEHOME
						{
							dev.Do(1,(byte)30,(byte)msgdata[2]);
						}						
						else if (msgdata[1] == (byte)6)// Refresh_Home
						{
							dev.Do(1,(byte)31,(byte)msgdata[2]);
						}						
						else if (msgdata[1] == (byte)4) // Refresh
						{
							dev.Do(1,(byte)104,(byte)msgdata[2]);
						}						
						break;
					case (byte)0x20:
					case (byte)0x21:
					case (byte)0x22:
					case (byte)0x23:
					case (byte)0x24:
					case (byte)0x25:
					case (byte)0x26:
					case (byte)0x27:
					case (byte)0x28:
					case (byte)0x29:
					case (byte)0x2A:
					case (byte)0x2B:
					case (byte)0x2C:
					case (byte)0x2D:
					case (byte)0x2E:
					case (byte)0x2F:
					case (byte)0x30:
					case (byte)0x31:
					case (byte)0x47:
					case (byte)0x48:
					case (byte)0x49:
					case (byte)0x4A:
					case (byte)0x4B:
					case (byte)0x4C:
					case (byte)0x4D:
					case (byte)0x4E:
					case (byte)0x4F:
					case (byte)0x50:
					case (byte)0x51:
					case (byte)0x52:
					case (byte)0x53:
					case (byte)0x54:
					case (byte)0x55:
					case (byte)0x56:
					case (byte)0x57:
						dev.Do(255,msgdata[0],msgdata[2]);
						break;
					default:
						// A byte 3 equal to 3 becomes command 1 with action 3. Any other option is
						// sent with command 255.
						if (msgdata[3] == 3)
							dev.Do(1,(byte)3,msgdata[2]);
						else
							dev.Do(255,(byte)3,msgdata[2],msgdata[3]);
				}
			}
			else if (msgdata.length == 3)
			{
				switch (msgdata[0])
				{
					case 2: // lights
						// Any level other than 3 is converted to a percentage. It is sent with an
						// option that packs Globals.FadeOut in the high nibble and Globals.FadeIn
						// in the low one, so 2 and 5 give 0x25.
						if (msgdata[2] == 3)
							dev.Do(1,(byte)3,msgdata[2]);
						else
							dev.Do(255,(byte)-1,(byte)Dimmer.ConvertDimValToPerc(msgdata[2]),
									(byte)((Globals.FadeOut << 4) | Globals.FadeIn));
						break;
					case 6:
						dev.Do(1,(byte)6,(byte)100);
						break;
					case 55: // motor enkel
						if (msgdata[2] == 0)
							dev.Do(255,(byte)8,(byte)100);
						else
							dev.Do(255,(byte)7,(byte)100);
						break;
					case TTDevs.REGIME: // CLOCK
						dev.Do(1,msgdata[1],(byte)0);
						break;
					// Codes 18 and 19 are 0x12 and 0x13. As in the four-byte case, 0xFF (-1)
					// selects command 2 and other levels select command 3, with the same fade
					// option as code 2.
					case 18:
					case 19:
						if (msgdata[2] != -1)
							dev.Do(3,msgdata[0],(byte)Dimmer.ConvertDimValToPerc(msgdata[2]),
									(byte)((Globals.FadeOut << 4) | Globals.FadeIn));
						else
							dev.Do(2,msgdata[0],(byte)Dimmer.ConvertDimValToPerc(msgdata[2]),
									(byte)((Globals.FadeOut << 4) | Globals.FadeIn));
						break;
					case 21:
					case 22:
					case 24:
					case 25:
					case 26:
					case 27:
					case 0x58:
					case 0x5D:
					case (byte)0x1D:
						// Sensors get option 0 because the message has no fourth byte.
						dev.Do(255,msgdata[0],msgdata[2],(byte)0);
						break;
					case 30: //Screen set scherm
						if (msgdata[1] == (byte)5)// CMD_MOVEHOME
						{
							dev.Do(1,(byte)30,(byte)msgdata[2]);
						}						
						else if (msgdata[1] == (byte)6)// Refresh_Home
						{
							dev.Do(1,(byte)31,(byte)msgdata[2]);
						}						
						else if (msgdata[1] == (byte)4) // Refresh
						{
							dev.Do(1,(byte)104,(byte)msgdata[2]);
						}						
						break;
					case (byte)0x20:
					case (byte)0x21:
					case (byte)0x22:
					case (byte)0x23:
					case (byte)0x24:
					case (byte)0x25:
					case (byte)0x26:
					case (byte)0x27:
					case (byte)0x28:
					case (byte)0x29:
					case (byte)0x2A:
					case (byte)0x2B:
					case (byte)0x2C:
					case (byte)0x2D:
					case (byte)0x2E:
					case (byte)0x2F:
					case (byte)0x30:
					case (byte)0x31:
					case (byte)0x47:
					case (byte)0x48:
					case (byte)0x49:
					case (byte)0x4A:
					case (byte)0x4B:
					case (byte)0x4C:
					case (byte)0x4D:
					case (byte)0x4E:
					case (byte)0x4F:
					case (byte)0x50:
					case (byte)0x51:
					case (byte)0x52:
					case (byte)0x53:
					case (byte)0x54:
					case (byte)0x55:
					case (byte)0x56:
					case (byte)0x57:
						dev.Do(255,msgdata[0],msgdata[2]);
						break;
					case (byte)0x36: // Server for centrale
						// Function 0x36 switches the device off with zero action, level and option
						// and no extra data.
						dev.Off(255,(byte)0,(byte)0,(byte)0,null);
						break;
					default:
						dev.Do(1,(byte)3,msgdata[2]);
				}
			}
		}
		else
			TDSMain.cu.log.Log(LogNr.Warning,"Servus set: device does not exist: "
					+ msgdata[0] + " - " + ld);
	}
	/**
	 * Legacy report request: byte 0 is a function code and byte 1 the number, and lookups use this
	 * unit's cpu. A leading zero clears DevicesToUpdate, and a single non-zero byte does nothing.
	 */
	public void OldReportRequest(byte[] msgdata)
	{
		this.mNewProtocol = false;
		if (msgdata.length < 1)
			return;
		byte cen = TDSMain.cu.cpu;
		if (msgdata[0] == (byte)0) // Update clear klaar
		{
			DevicesToUpdate.clear();
		}
		else if (msgdata.length >= 2)
		{
			int fnc = msgdata[0];
			// Codes 55 and 6 map to the bus motor type, and codes 29, 88 and 27 map to the sensor
			// type.
			if (fnc == 55 || fnc == 6)
				fnc = TTDevs.BUSMOTOR;
			int nr = msgdata[1];
			if (fnc == 29
					|| fnc == 88
					|| fnc == 27)
				fnc = TTDevs.SENSOR;
			// Sensor and audio zone numbers arrive one lower than their device numbers, so a byte
			// 1 of 4 looks up number 5.
			if (fnc == TTDevs.SENSOR
					|| fnc == TTDevs.AUDZONE)
				nr = msgdata[1] + 1;
			// Example: byte 0x90 reads as -112 and becomes 144.
			if (nr < 0)
				nr += 0x100;
			TTDevice dev = null;
			if (fnc == TTDevs.REGIME)
			{
				dev = TDSMain.cu.mClock;
				// The clock's number is lowered by one. This matters only where nr is later sent
				// as the report setting.
				nr--;
			}
			else 
				dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,(byte)fnc,(short)nr));
			if (dev == null)
			{
				// Without a match, bus motors retry the collective motor function and other types
				// retry centrale 0.
				if (fnc == TTDevs.BUSMOTOR)
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen,TTDevs.MTRFNC,
							(short)nr));
				else //Try old address
					dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0,(byte)fnc,
							(short)nr));
			}
			if (dev != null)
			{
				if (!DevicesToUpdate.contains(dev))
					DevicesToUpdate.add(dev);
				if (DevicesToUpdate.size() > 8)
					DevicesToUpdate.remove(0);
				if (parents.size() > 0)
				{
					Interface intf = (Interface)parents.get(0); 
					if (intf != null)
					{
						int busnr = intf.GetAddress().bus;
						// A motor gets two reports, one for the up/down action and one for
						// start/stop.
						if (dev.GetAddress().fnc == TTDevs.BUSMOTOR)
						{
							TDSMain.cu.busses[busnr].send(
									new TDSOutputMessage(BusCommands.Report,dev,Actions.MTRUPDOWN));
							TDSMain.cu.busses[busnr].send(
									new TDSOutputMessage(BusCommands.Report,dev,Actions.MTRSTARTSTOP));
						}
						else if (dev.GetAddress().fnc == TTDevs.SENSOR)
						{
							// Sensors requested by code 29, 88 or 27 report that code. Any other
							// sensor reports settings 0x14, 0x15 and 0x40.
							if (msgdata[0] == 29
										|| msgdata[0] == 88
										|| msgdata[0] == 27)
							{
								TDSMain.cu.busses[busnr].send(
										new TDSOutputMessage(BusCommands.Report,dev,msgdata[0]));
							}
							else
							{
								TDSMain.cu.busses[busnr].send(
										new TDSOutputMessage(BusCommands.Report,dev,(byte)0x14));
								TDSMain.cu.busses[busnr].send(
										new TDSOutputMessage(BusCommands.Report,dev,(byte)0x15));
								TDSMain.cu.busses[busnr].send(
										new TDSOutputMessage(BusCommands.Report,dev,(byte)0x40));
							}
						}
						else
							TDSMain.cu.busses[busnr].send(
									new TDSOutputMessage(BusCommands.Report,dev,(byte)nr));
					}
				}
			}
			else
			{
				TDSMain.cu.log.Log(LogNr.Warning,"Servus Report, Unexpected device: fnc = " + fnc + ", ld = " + nr);
			}
		}
	}
	/**
	 * Does nothing, so error codes passed to a screen are dropped.
	 */
	public void SetError(byte err)
	{
	}
}
