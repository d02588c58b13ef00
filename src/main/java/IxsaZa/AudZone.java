/*
 * Models one audio zone that listens to one of up to eight sources, and keeps the zone's state in
 * toestand, the last real source in lastsource and the reported volume in volume. Do forwards
 * commands for zones owned by another central. Otherwise it turns the requested action into a zone
 * state, a commando style and a preset, sends an AudioFunction bus message and tells the chosen
 * AudSource through ControlSource or AddZone. SetAudioSource then records the new state, updates
 * the UI and backup, and moves the zone from the old source's listeners to the new one's. The
 * remaining methods answer state checks and build report byte arrays from that state.
 */
package IxsaZa;

import Constants.Actions;
import Constants.Audio;
import Constants.Errors;
import Constants.GenCons;
import Constants.Interfaces;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;

import java.util.Enumeration;
import java.util.Iterator;

public class AudZone extends TTDevice
{
	boolean mTimed = true;
	byte mKind;
	/**
	 * Sent as the second byte of every AudioFunction message; during an all-off, zones sharing
	 * this value are skipped.
	 */
	public byte mParam;
	/**
	 * Indexed by input number minus one; a null slot means no source on that input, and source
	 * stepping skips such slots.
	 */
	public AudSource[] mInputs = new AudSource[8];
	
	/**
	 * The most recent state that mapped to an input from 1 to 8; used to resume on AUDIOON and to
	 * name the source while the zone is off.
	 */
	byte lastsource;
	/**
	 * -1 means no volume is known; set by SetZoneInfo, reset on AUDIOOFF and reported in the
	 * report arrays.
	 */
	byte volume = -1;
	
	public AudZone(byte cen, String dname, short dnbr, byte kind, byte param)
	{
		name = dname;
		adr = new TTAddress(cen, TTDevs.AUDZONE, dnbr);
		mKind = kind;
		mParam = param;
		
		toestand = Actions.AUDIOOFF;

		if (adr.centrale == TDSMain.cu.cpu) //only retrieve when main central
		{
		// The first byte of the backup record is the stored state; lastsource copies it even when
		// it was off, and AUDIOON then falls back to input 1.
		byte[] temp = TDSMain.cu.mBackUp.get(adr);
		if (temp != null)
		{
			toestand = temp[0];
			lastsource = toestand;
		}
		}
	}
	
	/**
	 * Any state that is not a source, including AUDIOON and AUDIOOFF, gives 0; callers subtract
	 * one from a non-zero result to index mInputs.
	 */
	public byte ToestandToInput(byte toest)
	{
		switch (toest)
		{
		case Actions.AUDIOSRC1_FM: return 1; //a
		case Actions.AUDIOSRC2_CD: return 2; //b
		case Actions.AUDIOSRC3_HDD: return 3; //c
		case Actions.AUDIOSRC4_MP3: return 4; //d
		case Actions.AUDIOSRC5_DVD: return 5; //e
		case Actions.AUDIOSRC6_VID: return 6; //f
		case Actions.AUDIOSRC7_SAT: return 7; //g
		case Actions.AUDIOSRC8_AUX: return 8; //h
		default: return 0; //off
		}
	}
	
	/**
	 * Numbers outside 1 to 8 give the FM source rather than off, so this never yields an off
	 * state.
	 */
	public byte InputToToestand(byte inp)
	{
		switch (inp)
		{
		case 1: return Actions.AUDIOSRC1_FM;
		case 2: return Actions.AUDIOSRC2_CD;
		case 3: return Actions.AUDIOSRC3_HDD;
		case 4: return Actions.AUDIOSRC4_MP3;
		case 5: return Actions.AUDIOSRC5_DVD;
		case 6: return Actions.AUDIOSRC6_VID;
		case 7: return Actions.AUDIOSRC7_SAT;
		case 8: return Actions.AUDIOSRC8_AUX;
		default: return Actions.AUDIOSRC1_FM; //for all the others select a...
		}
	}

	/**
	 * Returns true on every path; the bool reports nothing about success.
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		// The empty branch lets locally owned zones fall through to the processing below.
		if (adr.centrale == TDSMain.cu.cpu) //perform commands
		{
		} else
		{ //zone belongs to another central, pass the command on
			TDSMain.cu.log.Log(LogNr.TDS, "C;" + adr.GetLogString() + ";" + adr.centrale);
			((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr, cmd, act, lvl, opt, data);
			return true;
		}
		
		// A Stop (key release) matters only to the volume keys; for every other action it is
		// ignored.
		if (cmd == SetCommands.Stop)
		{
			if (!( (act == Actions.AUDIOVOL_DOWN) || (act == Actions.AUDIOVOL_UP) ))
				return true;
		}
		
		// commando 1 is start, 2 toggle and 3 reset; it and preset go out as the third and fourth
		// bytes of the bus message.
		byte preset = 0, commando = 1; //commando can be tapped, held etc
		byte CurrentInput;
		
		//translate the requested action into a zone state
		switch (act)
		{
		case Actions.AUDIOSRC_UP: //next available input
			CurrentInput = ToestandToInput(toestand);
			if (CurrentInput == 0)
				CurrentInput = ToestandToInput(lastsource);
			// Nine steps let a full cycle return to the start input when it is the only one
			// present, e.g. from 3 with only input 3 filled the loop wraps 4..8,1,2 and stops on
			// 3; from 3 with only input 6 it stops on 6.
			for (int i = 0; i < 9; i++)
			{
				CurrentInput++;
				if (CurrentInput > 8)
					CurrentInput = 1;
				if (mInputs[CurrentInput-1] != null)
					break;
			}
			act = InputToToestand(CurrentInput);
			break;
		// Mirror of source-up, wrapping below 1 to 8, e.g. from input 1 with input 8 filled it
		// lands on 8.
		case Actions.AUDIOSRC_DOWN: //previous available input
			CurrentInput = ToestandToInput(toestand);
			if (CurrentInput == 0)
				CurrentInput = ToestandToInput(lastsource);
			for (int i = 0; i < 9; i++)
			{
				CurrentInput--;
				if (CurrentInput < 1)
					CurrentInput = 8;
				if (mInputs[CurrentInput-1] != null)
					break;
			}
			act = InputToToestand(CurrentInput);
			break;
		case Actions.AUDIOVOL_UP:
		case Actions.AUDIOVOL_DOWN:
			// The first switch picks the commando for press or release; the second turns Off and
			// TimedOff into a plain AUDIOOFF.
			switch (cmd)
			{
			case SetCommands.Start: //TOGGLE
				commando = 2;
				break;
			case SetCommands.Stop: //RESET / ALL OFF
				commando = 3;
				break;
			}
			switch (cmd)
			{
			case SetCommands.Off:
			case SetCommands.TimedOff:
				act = Actions.AUDIOOFF; //make into OFF
				break;
			}
			break;
		case Actions.AUDIOSWITCH:
			if (toestand != Actions.AUDIOOFF)
				act = Actions.AUDIOOFF;
			else
				act = Actions.AUDIOON;
			break;
		// Long-press source codes select that source with toggle style, so reselecting the playing
		// source leads to SRC_PREV below.
		case Actions.AUDIOLSRC5:
			act = Actions.AUDIOSRC5_DVD;
			commando = 2;
			break;
		case Actions.AUDIOSRC1_FM: case Actions.AUDIOSRC2_CD: case Actions.AUDIOSRC3_HDD: case Actions.AUDIOSRC4_MP3: case Actions.AUDIOSRC5_DVD: case Actions.AUDIOSRC6_VID: case Actions.AUDIOSRC7_SAT: case Actions.AUDIOSRC8_AUX:
			switch (cmd)
			{
			case SetCommands.Off:
			case SetCommands.TimedOff:
				act = Actions.AUDIOOFF; //make into OFF
				break;
			}
			break;
		case Actions.AUDIOLSRC4:
			act = Actions.AUDIOSRC4_MP3;
			commando = 2;
			break;
		case Actions.AUDIOKEY: //preset
			preset = lvl;
			break;
		case Actions.AUDIOLSRC1:
			act = Actions.AUDIOSRC1_FM;
			commando = 2;
			break;
		case Actions.AUDIOLSRC2:
			act = Actions.AUDIOSRC2_CD;
			commando = 2;
			break;
		case Actions.AUDIOLSRC3:
			act = Actions.AUDIOSRC3_HDD;
			commando = 2;
			break;
		case Actions.AUDIOLSRC6:
			act = Actions.AUDIOSRC6_VID;
			commando = 2;
			break;
		case Actions.AUDIOLSRC7:
			act = Actions.AUDIOSRC7_SAT;
			commando = 2;
			break;
		case Actions.AUDIOLSRC8:
			commando = 2;
			act = Actions.AUDIOSRC8_AUX;
			break;
		// Keeps the playing source as act with start style, so the act == toestand check below
		// sends SRC_PLAYNEXT; ignored while on or off.
		case Actions.AUDIONEXT:
			if ((toestand == Actions.AUDIOON) || (toestand == Actions.AUDIOOFF))
				return true;
			act = toestand;
			break;
		// Same as AUDIONEXT but toggle style, which below sends SRC_PREV.
		case Actions.AUDIOPREV:
			if ((toestand == Actions.AUDIOON) || (toestand == Actions.AUDIOOFF))
				return true;
			act = toestand;
			commando = 2;
			break;
		}
		
		// AUDIOON resolves to an actual source: lastsource if it names an input, otherwise FM, and
		// always start style.
		if (act == Actions.AUDIOON) //START
		{ 
			if (commando == 3)
				return true; //nothing to do
			
			if (toestand != Actions.AUDIOOFF) //if not off then this was the audio START
				lastsource = toestand;
			if (ToestandToInput(lastsource) > 0)
				act = lastsource;
			else
				act = Actions.AUDIOSRC1_FM; //if lastsource was off then assume A
			commando = 1;
		}
		
		
		// Assumes AUDIOKEY0..AUDIOKEY9 are consecutive, e.g. AUDIOKEY0+4 becomes AUDIOKEY with
		// preset 4.
		if (act >= Actions.AUDIOKEY0 && act <= Actions.AUDIOKEY9)
		{
			preset = (byte) (act - Actions.AUDIOKEY0);
			act = Actions.AUDIOKEY;
		}
		
		if (act == Actions.AUDIOLOFF)//all off
		{
			// The zone itself is switched off on the bus with toggle style before the other zones.
			SendMsg(BusCommands.AudioFunction, (byte) 0, new byte[]{Actions.AUDIOOFF, mParam, (byte)2, preset});
			Iterator e = TDSMain.cu.AudZones.iterator();
			while (e.hasNext()) 
			{
				AudZone az = (AudZone)e.next();
				if (az.mParam != mParam) //turn all OTHER audzones off
				{
					TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + az.adr.GetLogString());
					az.Do(SetCommands.On, Actions.AUDIOOFF, (byte)255); 
				}
			}
		} else
		{
			switch (act)
			{
			// Extra codes go straight to the playing source and return without a state change,
			// e.g. AUDIOEXTRA3 gives SRC_EXTRA1+2.
			case Actions.AUDIOEXTRA1: //extra source codes, passed on to the current source
			case Actions.AUDIOEXTRA2:
			case Actions.AUDIOEXTRA3:
			case Actions.AUDIOEXTRA4:
			case Actions.AUDIOEXTRA5:
			case Actions.AUDIOEXTRA6:
			case Actions.AUDIOEXTRA7:
			case Actions.AUDIOEXTRA8:
			case Actions.AUDIOEXTRA9:
			case Actions.AUDIOEXTRA10:
				CurrentInput = ToestandToInput(toestand);
				if ((CurrentInput > 0) && (mInputs[CurrentInput-1] != null))
				{
					preset = (byte)(act - Actions.AUDIOEXTRA1);
					AudSource Src = mInputs[CurrentInput-1];
					Src.ControlSource((byte)(Audio.SRC_EXTRA1 + preset), this);
				}
				else TDSMain.cu.log.Log(LogNr.Error, "AudioZone, trying to send EXTRA code to none existing source");
				return true;
			// A source is selected; when its input is empty the break lets the generic message
			// below go out.
			case Actions.AUDIOSRC1_FM: //A standard input selected
			case Actions.AUDIOSRC2_CD:
			case Actions.AUDIOSRC3_HDD:
			case Actions.AUDIOSRC4_MP3:
			case Actions.AUDIOSRC5_DVD:
			case Actions.AUDIOSRC6_VID:
			case Actions.AUDIOSRC7_SAT:
			case Actions.AUDIOSRC8_AUX:
				CurrentInput = ToestandToInput(act);
				if ((CurrentInput > 0) && (mInputs[CurrentInput-1] != null))
				{
					AudSource Src = mInputs[CurrentInput-1];
					
					// For zone-controlled sources only the listener is registered; the break falls
					// through to the generic message and SetAudioSource.
					if (Src.mZoneControlled)
					{ //Signal the source about who wants to listen in
						Src.AddZone(this);
						break;
					}
					// Reselecting the playing source only steps the source and leaves the zone
					// state and bus untouched.
					if (act == toestand)
					{
						//Tell active device
						if (commando == 2) //Toggle
							Src.ControlSource(Audio.SRC_PREV, this);
						else 	if (commando == 1) //Start
							Src.ControlSource(Audio.SRC_PLAYNEXT, this);
						return true;
					}
					// Requires the first parent to be an Interface; an MRX zone coming from off
					// needs an explicit ON message before the source message.
					if ((((Interface)parents.get(0)).style == Interfaces.MRX) && (toestand == Actions.AUDIOOFF))
						SendMsg(BusCommands.AudioFunction, (byte) 0, new byte[]{Actions.AUDIOON, mParam, (byte)1, 0});//send start first
					SendMsg(BusCommands.AudioFunction, (byte) 0, new byte[]{(byte)act, mParam, commando, preset});
					Src.ControlSource(Audio.SRC_PLAY, this);
					SetAudioSource(act);
					return true;
				}
				break;
			// A preset goes to a source that is not zone-controlled; otherwise it falls through
			// and travels in the bus message's fourth byte.
			case Actions.AUDIOKEY: //preset
				CurrentInput = ToestandToInput(toestand);
				if ((CurrentInput > 0) && (mInputs[CurrentInput-1] != null))
				{
					AudSource Src = mInputs[CurrentInput-1];
					if (!Src.mZoneControlled)
					{
						Src.ControlSource((byte)(Audio.SRC_PRESET0 + preset), this);
						return true;
					}
				}
				break;
			}
						
			if (act == Actions.AUDIOOFF)
				volume = -1;
			// Repeats the MRX start-first rule for the source selections that reach this generic
			// path.
			if ((((Interface)parents.get(0)).style == Interfaces.MRX) && (toestand == Actions.AUDIOOFF))
			{
				switch (act)
				{
				case Actions.AUDIOSRC1_FM: case Actions.AUDIOSRC2_CD: case Actions.AUDIOSRC3_HDD: case Actions.AUDIOSRC4_MP3: case Actions.AUDIOSRC5_DVD: case Actions.AUDIOSRC6_VID: case Actions.AUDIOSRC7_SAT: case Actions.AUDIOSRC8_AUX://off to input
					SendMsg(BusCommands.AudioFunction, (byte) 0, new byte[]{Actions.AUDIOON, mParam, (byte)1, 0});//send start first
					break;
				}
			}
			
			SendMsg(BusCommands.AudioFunction, (byte) 0, new byte[]{(byte)act, mParam, commando, preset});
		}
		
		// Non-state actions such as volume or presets leave toestand unchanged here.
		SetAudioSource(act);
				
		return true;
	}

	/**
	 * Only on, off and the eight sources count as states; anything else keeps the old state. On a
	 * change it updates lastsource, the UI and the backup queue, then removes the zone from the
	 * old source before adding it to the new one.
	 */
	public void SetAudioSource(byte act)
	{
		byte oldState = toestand;
		switch (act)
		{
		case Actions.AUDIOON: case Actions.AUDIOOFF: case Actions.AUDIOSRC1_FM: case Actions.AUDIOSRC2_CD: case Actions.AUDIOSRC3_HDD: case Actions.AUDIOSRC4_MP3: case Actions.AUDIOSRC5_DVD: case Actions.AUDIOSRC6_VID: case Actions.AUDIOSRC7_SAT: case Actions.AUDIOSRC8_AUX: break;
		default:
			act = oldState; break;
		}
		if (oldState != act)
		{
			toestand = act;
			if (ToestandToInput(toestand) > 0)
				lastsource = toestand;
			UpdateParents(GenCons.UPDATE_STATE); //update UI
			
			TDSBackupQueue.push(this);
			
			//Remove self from old source
			byte Input = ToestandToInput(oldState);
			if ((Input > 0) && (mInputs[Input-1] != null))
			{
				AudSource Scr = mInputs[Input-1];
				Scr.RemoveZone(this);
			}
			
			//Notify new source: new listener
			Input = ToestandToInput(toestand);
			if ((Input > 0) && (mInputs[Input-1] != null))
			{
				AudSource Scr = mInputs[Input-1];
				Scr.AddZone(this);
			}
		}
	}
	
	/**
	 * Only a second byte of 100 (volume) is handled; a volume byte above 100 becomes -1, and a
	 * short array throws an exception that is caught and printed.
	 */
	public void SetZoneInfo(byte[] msgdata)
	{
		try
		{
			if (msgdata[1] == 100) //Volume
			{
				int oldvol = volume;
				if (msgdata[2] <= 100) volume = msgdata[2]; else //translate high numbers to NO VOLUME
					volume = -1;
				if (oldvol != volume)
				UpdateParents(GenCons.UPDATE_STATE); //update UI
			}
		} catch (Exception e)
		{e.printStackTrace();}
	}
	
	/**
	 * A central error makes every check true. Momentary keys are true only when fb is false,
	 * all-off is true only while off, and on or switch is true whenever the zone is not off.
	 */
	public boolean IsState(TTFncSet fs, boolean fb)
	{
		if (mError == Errors.ERROR_DEV_CENTRAL)
			return true;
		
		switch (fs.mAct)
		{
		case Actions.AUDIOKEY0: case Actions.AUDIOKEY1: case Actions.AUDIOKEY2: case Actions.AUDIOKEY3: case Actions.AUDIOKEY4: case Actions.AUDIOKEY5: case Actions.AUDIOKEY6: case Actions.AUDIOKEY7: case Actions.AUDIOKEY8: case Actions.AUDIOKEY9:
		case Actions.AUDIOLSRC5:
		case Actions.AUDIOLSRC3:
		case Actions.AUDIOLSRC4:
		case Actions.AUDIOLSRC1:
		case Actions.AUDIOLSRC2:
		case Actions.AUDIOLSRC6: case Actions.AUDIOLSRC7: case Actions.AUDIOLSRC8:
		case Actions.AUDIOMUTE:
		case Actions.AUDIONEXT: case Actions.AUDIOPREV:
		case Actions.AUDIOVOL_UP:
		case Actions.AUDIOVOL_DOWN:
			if (fb)
				return false;
			return true;
		case Actions.AUDIOLOFF:
			if ((toestand != Actions.AUDIOOFF) && (toestand != Actions.AUDIOLOFF))
				return false;
			return true;
		default:
			if (fs.mAct == toestand) //the audio source
			{
				return true;
			} 
			if ((fs.mAct == Actions.AUDIOON) || (fs.mAct == Actions.AUDIOSWITCH))
			{
				if (toestand == Actions.AUDIOOFF)
					return false;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Layout is 8 header bytes, a line count of 3, then each UTF-8 text preceded by its length
	 * byte, e.g. an 8-byte name and two empty lines give 20 bytes. An encoding failure leaves all
	 * three texts empty.
	 */
	public byte[] GetCCTOutputReport(byte info)
	{
		byte[] mess;
		byte[] text1;
		byte[] text2;
		byte[] text3;
		try {
		text1 = getSourceName8Fix().getBytes("UTF-8");
		text2 = getSourceLineUni100(1).getBytes("UTF-8");
		text3 = getSourceLineUni100(2).getBytes("UTF-8");
		} catch (Exception e) {
			text1 = new byte[0];
			text2 = new byte[0];
			text3 = new byte[0];
		}
		byte linecount = 3;
		// 8 header bytes plus the count byte plus three length bytes make the fixed 12.
		mess = new byte[8/*MES*/+linecount/*TEXT*/+1+text1.length+text2.length+text3.length];
		
		mess[0] = GuiConnection.CCTEOR;
		mess[1] = adr.centrale;
		mess[2] = adr.fnc;
		mess[3] = (byte)((adr.number&0xFF00) >> 8);
		mess[4] = (byte)(adr.number&0xFF);
		mess[5] = mError;
		mess[6] = toestand;
		mess[7] = volume;
		
		mess[8] = linecount;
		mess[9] = (byte)text1.length;
		System.arraycopy(text1, 0, mess, 10, text1.length);
		int ptr = 10+text1.length;
		mess[ptr] = (byte)text2.length;
		System.arraycopy(text2, 0, mess, ptr+1, text2.length);
		ptr += 1+text2.length;
		mess[ptr] = (byte)text3.length;
		System.arraycopy(text3, 0, mess, ptr+1, text3.length);

		return mess;
	}
	
	public byte[] GetMsgData(byte cmd, byte info)
	{
		byte[] mess = null;
		if (cmd == BusCommands.DispReport)
		{
			if (info == 36)
			{
				String text = "";
				text = getZoneNameUni16();
				// The zone name as UTF-16 little-endian after a 4-byte header.
				mess = new byte[text.length() * 2 + 4];
				mess[0] = 36;
				// Packs the central into the high nibble and the high part of the number into the
				// low nibble.
				mess[1] = (byte)((adr.centrale << 4) | ((adr.number&0xFF00) >> 8));
				mess[2] = (byte)(adr.number&0xFF);
				mess[3] = 0x00;
				for (int i = 0; i < text.length(); i++)
				{
					char tempc = text.charAt(i);
					mess[4+2*i] = (byte)(tempc&0xFF);
					mess[4+2*i+1] = (byte)((tempc&0xFF00) >> 8);
				}
			} else
			{
			String text1;
			String text2;
			String text3;
			text1 = getSourceName8Fix(); 
			text2 = getSourceLineUni100(1);
			text3 = getSourceLineUni100(2);

			mess = new byte[(text1.length() + text2.length() + text3.length()) * 2 + 4*2];
			mess[0] = adr.fnc;
			mess[1] = (byte)((adr.centrale << 4) | ((adr.number&0xFF00) >> 8));
			mess[2] = (byte)(adr.number&0xFF);
			mess[3] = mError;
			mess[4] = toestand;
			mess[5] = volume;

			// getSourceName8Fix always returns exactly 8 chars, so these fill bytes 6 to 21.
			for (int i = 0; i < 8; i++) //8
			{
				char tempc = text1.charAt(i);
				mess[6+2*i] = (byte)(tempc&0xFF);
				mess[6+2*i+1] = (byte)((tempc&0xFF00) >> 8);
			}
			
			for (int i = 0; i < text2.length(); i++)
			{
				char tempc = text2.charAt(i);
				mess[22+2*i] = (byte)(tempc&0xFF);
				mess[22+2*i+1] = (byte)((tempc&0xFF00) >> 8);
			}
			int len = 22+text2.length()*2;
			mess[len] = 0x00;
			mess[len+1] = 0x00;
			len += 2;
			for (int i = 0; i < text3.length(); i++)
			{
				char tempc = text3.charAt(i);
				mess[len+2*i] = (byte)(tempc&0xFF);
				mess[len+2*i+1] = (byte)((tempc&0xFF00) >> 8);
			}
			}
			
			return mess;
		}
		if (cmd == BusCommands.ExtReport)
		{
			mess = new byte[5];
			mess[0] = (byte)adr.fnc;
			mess[1] = (byte)((adr.centrale << 4) | ((adr.number&0xFF00) >> 8));
			mess[2] = (byte)(adr.number&0xFF);
			mess[3] = mError;
			mess[4] = toestand;
			return mess;
		}
		if (cmd == 0x00)
		{
			mess = new byte[3];
			mess[0] = (byte)adr.fnc;
			// This short form carries the device number minus one.
			mess[1] = (byte)(adr.number-1);
			mess[2] = toestand;
			return mess;
		}
		// Any other command is logged and answered with null.
		TDSMain.cu.log.Log(LogNr.Warning, "No data available Command " + cmd + "in AudZone");
		return null;
	}
	
	protected void UpdateCentralUnits()
	{
		// Only the owning central reports the address to every central in its table.
		if (adr.centrale == TDSMain.cu.cpu)
		{
			Enumeration e = TDSMain.cu.centrales.elements();
			while(e.hasMoreElements())
			{
				Centrale c = (Centrale)e.nextElement();
				c.Report(adr);
			}
		}
	}
	
	public void Initialize()
	{
		if (TDSMain.cu.cpu == adr.centrale)
		{
			UpdateParents(GenCons.UPDATE_STATE);
		}
	}
	
	/**
	 * A non-zero mLvl makes the condition true when the state equals mAct; a zero mLvl inverts it.
	 */
	public boolean getCondition(TTFncSet fs, byte con)
	{
		boolean fsLvl = false;
		if (fs.mLvl != 0)
			fsLvl = true;
		
		boolean ActCheck = false;
		if (toestand == fs.mAct)
			ActCheck = true;
		
		synchronized (this)
		{
			if (fsLvl)
				return ActCheck;
			else return !ActCheck;
		}
	}
	
	public String getZoneNameUni16()
	{
		String line = name;
		if (line.length() > 16)
			line = line.substring(0, 16);
		
		return line;
	}
	
	/**
	 * While off it falls back to lastsource, so an off zone still shows its last source; a filled
	 * input gives that source's name, otherwise a fixed label. The result is cut or padded to 8,
	 * e.g. "VIDEO" becomes "VIDEO" plus three spaces.
	 */
	public String getSourceName8Fix()
	{
		String line = "";
		byte Input;
		
		Input = ToestandToInput(toestand);
		if (Input == 0) //all others should have lastsource
			Input = ToestandToInput(lastsource);
		if ((Input > 0) && (mInputs[Input-1] != null))
		{
			AudSource Scr = mInputs[Input-1];
			line = Scr.name;
		} else if (Input == 0)
		{
			line = "OFF";
		} else if (Input == 1)
		{
			line = "TUNER";
		} else if (Input == 2)
		{
			line = "CD";
		} else if (Input == 3)
		{
			line = "HDD";
		} else if (Input == 4)
		{
			line = "MP3";
		} else if (Input == 5)
		{
			line = "DVD";
		} else if (Input == 6)
		{
			line = "VIDEO";
		} else if (Input == 7)
		{
			line = "SAT";
		} else
		{
			line = "AUX";
		} 		
		if (line.length() > 8)
			line = line.substring(0, 8);
		while (line.length() < 8)
			line = line + " ";
		return line;
	}
	
	/**
	 * Uses only the playing source, not lastsource, so an off zone or an empty input gives an
	 * empty line.
	 */
	public String getSourceLineUni100(int linenr)
	{
		String line = "";
		byte Input = ToestandToInput(toestand);
		if ((Input > 0) && (mInputs[Input-1] != null))
		{
			AudSource Scr = mInputs[Input-1];
			line = Scr.getLine(linenr);
		}		
		if (line.length() > 100)
			line = line.substring(0, 100);
		return line;
	}
}
