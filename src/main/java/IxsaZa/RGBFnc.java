package IxsaZa;

import Constants.Actions;
import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.Centrale;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.awt.Color;

public class RGBFnc extends TTDevice
{
	OptFncSet mRood;
	OptFncSet mGroen;
	OptFncSet mBlauw;
	byte mLastRval;		//laatste ingestelde rode waarde
	byte mLastGval;		//laatste ingestelde groene waarde
	byte mLastBval;		//laatste ingestelde blauwe waarde
	byte mLastRpreset;	//laatste preset van kleur rood (waarden van 0-100)
	byte mLastGpreset;	//idem groen
	byte mLastBpreset;	//idem blauw
	
	/**
	 * constructor, maakt een nieuwe RGB functie
	 * @param dname naam van de functie
	 * @param dnbr nummer van de functie
	 * @param cen centrale waartoe de functie behoort
	 */
	public RGBFnc(String dname, short dnbr, byte cen)
	{
		mLastRval = 0;
		mLastGval = 0;
		mLastBval = 0;
		// Presets start at 100, so DimToggle on a fresh function turns all three channels fully
		// on.
		mLastRpreset = 100;
		mLastGpreset = 100;
		mLastBpreset = 100;
		name = dname;
		adr = new TTAddress(cen, TTDevs.RGB, dnbr);	
		
		mError = 0;
	}
	
	/**
	 * Voegt een functieset toe aan deze device
	 * @param fs De toe te voegen functieset
	 * @param type 'r', 'g' of 'b': of dit de rode, groene of blauwe set is
	 * @return return succes
	 */
	public boolean AddFncSet(TTFncSet fs, char type)
	{
		// The set is cast to OptFncSet, so any other set type throws here. All three colours must
		// be added before On, Off or GetMsgData run.
		if(type =='r')
			mRood = (OptFncSet)fs;
		else if(type == 'g')
			mGroen = (OptFncSet)fs;
		else if(type == 'b')
			mBlauw = (OptFncSet)fs;
		else
		{
			TDSMain.cu.log.Log(LogNr.Error, "Could not add functionset to RGB function, type = "+type+", RGB function = "+this.name);
			return false;
		}
		return true;
	}
	
	/**
	 * voert dit device uit
	 * @param cmd het opgevraagde commando
	 * @param act de type actie
	 * @param opt de opties van het commando
	 * @param data aanvullende data (rgb waarden)
	 * @return true--succes, false--falen
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		if(adr.centrale != TDSMain.cu.cpu)	//functie hoort bij een andere centrale, stuur door
		{
			TDSMain.cu.log.Log(LogNr.TDS,"C;"+adr.GetLogString()+";"+adr.centrale);
			((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do( adr,  cmd, act, lvl, opt, data);
			// A forwarded command reports success whatever the other centrale does with it.
			return true;
		}
			
		//haal eventueel de oude status
		byte rlast = mLastRval;
		byte glast = mLastGval;
		byte blast = mLastBval;
		boolean result = false;
		switch(cmd)
		{
		case SetCommands.TimedOn:
		case SetCommands.MotionOn:
		case SetCommands.On:
			{
				// A zero level on an on-command is treated as off, and cmd 0 is passed to the
				// outputs.
				if(lvl != 0)
					result = On(cmd, act, lvl, opt, data);
				else
					result = Off(SetCommands.Off, act, lvl, opt, data);
				break;
			}
		case SetCommands.Off:
		case SetCommands.TimedOff:
			{
				result = Off(cmd, act, lvl, opt, data);
				break;
			}
		case SetCommands.Toggle:
		case SetCommands.Start:
			{
				result = Toggle(act, lvl, opt, data);
				break;
			}
		case SetCommands.Stop: //fall through
		case SetCommands.VeryLong:
			{

				return false;
			}
		default:
			{
				TDSMain.cu.log.Log(LogNr.Error, "Device "+name+"Wrong command: "+cmd);
				return false;
			}
		}
		// Parents are only told when a command actually changed a stored channel value.
		if(rlast != mLastRval || glast != mLastGval || blast != mLastBval)
			UpdateParents(GenCons.UPDATE_STATE);
		
		return result; 
	}
			
	/**
	 * Zet dit device toe
	 * @param act de subcmd
	 * @param data de toe te passen data
	 * @return true--succes, false--falen
	 */
	protected boolean On(int cmd, byte act, byte chanlvl, byte optns, byte[] data)
	{
		boolean on = true;
		byte r;
		byte g;
		byte b;
		byte fade = 0;
		switch(act)
		{
		case Actions.DIM:	//fall through
		case Actions.DIMSTEP:
			{
				r = 0;
				g = 0;
				b = 0;
				// Act 2 carries dim values that are converted to percentages. Act 17 carries
				// percentages and uses them as they are.
				if(act == Actions.DIM)				//dimwaarden, omzetten naar percentages
				{
					try
					{
						r = (byte)Dimmer.ConvertDimValToPerc(data[0]);
						g = (byte)Dimmer.ConvertDimValToPerc(data[1]);
						b = (byte)Dimmer.ConvertDimValToPerc(data[2]);
					}
					catch(ArrayIndexOutOfBoundsException e)
					{
						TDSMain.cu.log.Log(LogNr.Error, "Error in RGB On function, data not correct");
						return false;
					}
					catch(NullPointerException ee)
					{
						TDSMain.cu.log.Log(LogNr.Error, "Error in RGB On function, no data present");
						return false;
					}
					// Presets are only taken from dim-value input (act 2). Act 17 calls, such as
					// the dim steps, leave the stored ratios untouched.
					SaveLastPreset(r,g,b);
				}
				else	//al percentages
				{
					r = data[0];
					g = data[1];
					b = data[2];
				}
				
				//fading: hoge nibble bij uitzetten, lage nibble bij aanzetten
				if(r<=0 && g<=0 && b<=0)
					fade = (byte) ((optns & 0xf0)>>4);
				else 
					fade  = (byte) (optns & 0x0f);
				//end of fading
				//------calculate fading time-----------
				//cal difference
				int r_dif = mLastRval - r;
				// Each channel's fade is sized by its own absolute change. A channel that does not
				// move keeps fade 0.
				if(r_dif <0)
					r_dif = r_dif * -1;
					
				int g_dif = mLastGval - g;
				if(g_dif <0)
					g_dif = g_dif * -1;
				
				int b_dif = mLastBval - b;
				if(b_dif <0)
					b_dif = b_dif * -1;
				
				//bewaren
				mLastBval = b;
				// Stored values are updated before the outputs answer, so a failing output still
				// leaves the new colour as the recorded state.
				mLastGval = g;
				mLastRval = r;
				
				//calculate c.q. build new fading byte
				int fr = 0;
				int fg = 0;
				int fb = 0;
				if(r_dif != 0)	//mini optimalistion
					fr = CalculateFade(fade,r_dif);
				if(g_dif != 0)
					fg = CalculateFade(fade,g_dif);
				if(b_dif != 0)
					fb = CalculateFade(fade,b_dif);
				
				synchronized(this)	//dit mag niet in anderen oproepen!!! (verklaring zie comment in OptFncSet)
				{
					// All three channels are driven even when one fails. The result is false if
					// any of them fails.
					if(!mRood.mOutp.Do(cmd, Actions.DIM, r, (byte)fr))
						on = false;
					if(!mGroen.mOutp.Do(cmd, Actions.DIM, g,(byte)fg))
						on = false;
					if(!mBlauw.mOutp.Do(cmd, Actions.DIM, b, (byte)fb))
						on = false;
				}
				return on;
			}
		default:
			// Any act other than 2 or 17 is refused without touching the outputs.
			return false;
		}
	}
	
	/**
	 * zet dit device uit
	 * @param act de subcmd
	 * @param data de toe te passen data
	 * @return true--succes, false--falen
	 */
	protected boolean Off(int cmd, byte act, byte lvl,byte optns, byte[] data)
	{
		// Every channel is driven even if an earlier one fails. Each output gets the command's own
		// act, level and options unchanged.
		boolean of = true;
		synchronized(this) //dit mag niet in anderen oproepen!!! (verklaring zie comment in OptFncSet)
		{
			//always turn it off (errors)
			mLastBval = 0;
			mLastGval = 0;
			mLastRval = 0;
			
			if(!mRood.mOutp.Do(cmd, act, lvl, optns))
				of = false;
			if(!mGroen.mOutp.Do(cmd, act, lvl, optns))
				of = false;
			if(!mBlauw.mOutp.Do(cmd, act, lvl, optns))
				of = false;
		}
		return of;
	}
	
	/**
	 * Zet de gevraagde kleur aan als die nog niet actief is, anders uit
	 * @param act de subcommando
	 * @param lvl het niveau
	 * @param opt de opties
	 * @param data de gevraagde rgb waarden
	 * @return true--succes, false--mislukt
	 */
	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data) //moet synchronized zijn
	{
		// On and Off lock the same monitor again. Java locks are reentrant, so holding it here
		// keeps the compare and the switch as one step. A null or short data array throws here,
		// before On or Off is reached.
		synchronized(this)
		{
			//als de gevraagde kleur niet de huidige is, zet deze aan, anders uit
			if(Dimmer.ConvertDimValToPerc(data[0]) != mLastRval
				|| Dimmer.ConvertDimValToPerc(data[1]) != mLastGval
				|| Dimmer.ConvertDimValToPerc(data[2]) != mLastBval)
				return On(255, act, lvl, opt, data);
			return Off(0, act, lvl, opt, data);
		}
	}
	
	/**
	 * Returns one fade code for a channel, with the same value in both nibbles. The requested time
	 * is scaled to a full 100-step swing and rounded down to the nearest table entry. Example:
	 * fade 3 (3 s) over a change of 50 gives 3*100/50 = 6 s. The largest entry not above 6 is 4 s
	 * at index 4, so the result is 0x44. Results under 0.5 s stay at index 0.
	 */
	private int CalculateFade(int fade , int diff)
	{
		int colorFade = 0;
		double[] fadeToSeconds = {0.5, 1,2,3,4,7,10,15,30,60,120,300,600,900,1800,3600};
		
		// fade comes from a 4-bit nibble, so it always indexes inside the 16-entry table.
		double secondfade = fadeToSeconds[fade];
		secondfade = (secondfade*100) / diff;
		
		for(int i = 0 ;i <fadeToSeconds.length;i++)
		{
			if(fadeToSeconds[i]<=secondfade)
				colorFade = i;
			else
				break;
		}
		
		if(colorFade>15)
			colorFade = 15;
		
		//zelfde fadewaarde in beide nibbles
		colorFade = (colorFade << 4) | colorFade;
		return colorFade;
	}
	
	/**
	 * Keeps the colour ratio used by DimStepUp, DimStepDown and DimToggle. The highest channel
	 * becomes 100 and the others a percentage of it, e.g. r=40, g=20, b=10 gives 100, 50, 25. An
	 * all-zero colour resets every preset to 100.
	 */
	private void SaveLastPreset(byte r, byte g, byte b)
	{
		//programatorpresets
		//zoek het hoogste getal en trek alles los daarvan hier door
		double max = b;		//begin met aan te nemen dat blauw de hoogste is
		if(r >= g && r >= b)	
			max = r;
		else if(g >= r && g >= b)
			max = g;
		
		if(max == 0) //laatste preset krijgt altijd 100 als maximum
		{
			mLastBpreset = 100;
			mLastGpreset = 100;
			mLastRpreset = 100;
			return;
		}
		
		
		//bereken presets, zorg dat hoogste getal op 100 uitkomt en zet de rest er een redelijke naar om
		if(r != max)
			r = (byte)Math.round((float)(r *100.0 / max));
		else r = 100;
		if(g != max)
			g = (byte)Math.round((float)(g *100.0 / max));
		else g = 100;
		if(b != max)
			b = (byte)Math.round((float)(b *100.0 / max));
		else b = 100;
		//update de presets
		mLastRpreset = r;
		mLastGpreset = g;
		mLastBpreset = b;
	}
	
	/**
	 * verhoogt de oplichting met 1 stap
	 */
	public void DimStepUp()
	{
		//bepaal welke kleur het maximumpreset is
		int Rnew;
		int Gnew;
		int Bnew;
		// The first channel whose preset is 100 leads; blue leads if none has 100. The leading
		// channel moves up 10 points, capped at 100, and the others follow their preset ratio.
		// Example: presets R 100, G 50, B 0 with red at 40 give 50, 25, 0.
		if(mLastRpreset == 100)		//als kleur 1 preset 100 heeft, herbereken dan de andere twee
		{
			if(mLastRval == 100) //al op maximum
				return;
			double rood = mLastRval + 10;
			if(rood > 100)
				rood = 100;
			//rood is de max, herbereken met de oude verhoudingen
			Gnew = (int)Math.round((rood*mLastGpreset/100.0));
			Bnew = (int)Math.round((rood*mLastBpreset/100.0));
			Rnew = (int)rood;
		}
		else if(mLastGpreset == 100) //als kleur 2 preset 100 heeft, herbereken dan kleur 1 en 3
		{
			if(mLastGval == 100) //al op maximum
				return;
			double groen = mLastGval + 10;
			if(groen > 100)
				groen = 100;
			//groen is de max, herbereken dus rood en blauw met de oude verhoudingen
			Rnew = (int)Math.round((groen*mLastRpreset/100.0));
			Bnew = (int)Math.round((groen*mLastBpreset/100.0));
			Gnew = (int)groen;
		}
		else			//anders kom uit kleur3
		{
			if(mLastBval == 100) //al op maximum
				return;
			double blauw = mLastBval + 10;
			if(blauw > 100)
				blauw = 100;
			//blauw is de max, herbereken kleur 1 en 2 met de oude verhoudingen
			Rnew = (int)Math.round((blauw*mLastRpreset/100.0));
			Gnew = (int)Math.round((blauw*mLastGpreset/100.0));
			Bnew = (int)blauw;
		}
		
		//voer nieuwe rgb waarden aan
		this.Do(SetCommands.On, Actions.DIMSTEP, (byte)0xff, (byte)0x31, new byte[]{(byte)Rnew,(byte)Gnew,(byte)Bnew});
	}
	
	/**
	 * verlaagt de oplichting met 1 stap
	 */
	public void DimStepDown()
	{
		//bepaal welke kleur het maximumpreset is
		int Rnew;
		int Gnew;
		int Bnew;
		// Mirrors DimStepUp, but the leading channel drops 10 points and never goes below 0.
		if(mLastRpreset == 100)		//als kleur 1 preset 100 heeft, herbereken dan de andere twee
		{
			if(mLastRval == 0) //already at 0
				return;
			double rood = mLastRval - 10;
			if(rood < 0)
				rood = 0;
			//rood is de max, herbereken met de oude verhoudingen
			Gnew = (int)Math.round((rood*mLastGpreset/100.0));
			Bnew = (int)Math.round((rood*mLastBpreset/100.0));
			Rnew = (int)rood;
		}
		else if(mLastGpreset == 100) //als kleur 2 preset 100 heeft, herbereken dan kleur 1 en 3
		{
			if(mLastGval == 0) //already at 0
				return;
			double groen = mLastGval - 10;
			if(groen < 0)
				groen = 0;
			//groen is de max, herbereken dus rood en blauw met de oude verhoudingen
			Rnew = (int)Math.round((groen*mLastRpreset/100.0));
			Bnew = (int)Math.round((groen*mLastBpreset/100.0));
			Gnew = (int)groen;
		}
		else			//anders kom uit kleur3
		{
			if(mLastBval == 0) //already at 0
				return;
			double blauw = mLastBval - 10;
			if(blauw < 0)
				blauw = 0;
			//blauw is de max, herbereken kleur 1 en 2 met de oude verhoudingen
			Rnew = (int)Math.round((blauw*mLastRpreset/100.0));
			Gnew = (int)Math.round((blauw*mLastGpreset/100.0));
			Bnew = (int)blauw;
		}
		
		//voer nieuwe rgb waarden aan
		this.Do(SetCommands.On, Actions.DIMSTEP, (byte)0xff, (byte)0x31, new byte[]{(byte)Rnew,(byte)Gnew,(byte)Bnew});
	}
	
	/**
	 * dim de leds aan en uit
	 */
	public void DimToggle()//moet synchronized zijn
	{
		synchronized(this)
		{
			//haal eventueel de oude status
			byte rlast = mLastRval;
			byte glast = mLastGval;
			byte blast = mLastBval;
			//als er een kleur aan is, zet uit, anders aan op de laatste preset
			if((mLastRval != 0) || (mLastGval != 0) || (mLastBval != 0))
				Off(0, (byte)2, (byte)0 , (byte)0x31, new byte[]{0,0,0});
			else
				On(255, (byte)17, (byte)100 , (byte)0x31, new byte[]{mLastRpreset,mLastGpreset,mLastBpreset});				
			
			// Do is bypassed, so the change check that Do normally makes is repeated here.
			if(rlast != mLastRval || glast != mLastGval || blast != mLastBval)
				UpdateParents(GenCons.UPDATE_STATE);
		}
	}
	
	/**
	 * nextcolor dim de aangestuurde rgb led naar de volgende kleur in de lijst van globals.mColors
	 */
	public void NextColor()
	{
		if(Globals.mColors.length == 0)
			return;
		
		int index = -1;
		//lees array uit en zoek de rgb string
		int lengte = 0;
		// Only the leading run of non-null entries counts as the colour list.
		while(lengte < Globals.mColors.length && Globals.mColors[lengte] != null)
			lengte++;
		
		// The last entry is never matched. When it is active, or nothing matches, index stays -1
		// and the first colour is chosen, which wraps the list.
		for(int i =0;i<lengte-1;i++) //-1 want we kunnen niet 1 verder als de laatste index
		{
			Color c = Globals.mColors[i];
			if(c == null)
				break;
			
			if(this.IsState(new ExtFncSet(this,Actions.DIM, (byte)0 , (byte)0x0, new byte[]{(byte)c.getRed(),(byte)c.getGreen(),(byte)c.getBlue()}),false))
			{
				index = i;
				break;
			}
		}
		//zet de volgende kleur aan (geen actieve kleur: de eerste in de lijst)
		Color c = Globals.mColors[index+1];
		// Colour components are sent with act 2, so On treats them as dim values and converts
		// them.
		this.Do(SetCommands.On, Actions.DIM, (byte)0xff, (byte)0x31, new byte[]{(byte)(c.getRed()),(byte)(c.getGreen()),(byte)(c.getBlue())});
	}
	
	/**
	 * prevcolor Dim de aangestuurde rgb led 1 kleur terug in de lijst van globals.mColors
	 */
	public void PrevColor()
	{
		if(Globals.mColors.length == 0)
			return;
		
		//lees array uit en zoek de rgb string
		int lengte = 0;
		while(lengte < Globals.mColors.length && Globals.mColors[lengte] != null)
			lengte++;
		int index = lengte;
		
		// Entry 0 is never matched. When it is active, or nothing matches, index stays at lengte
		// and the last colour is chosen.
		for(int i =lengte-1;i>=1;i--) //begin bij laatste item, en eindig bij 1, 1 opzij voor 1 terug te kunnen
		{
			Color c = Globals.mColors[i];
			if(c == null)
				break;
			
			if(this.IsState(new ExtFncSet(this,Actions.DIM, (byte)0 , (byte)0x0, new byte[]{(byte)c.getRed(),(byte)c.getGreen(),(byte)c.getBlue()}),false))
			{
				index = i;
				break;
			}
		}
		//zet de vorige kleur aan (geen actieve kleur: de laatste in de lijst)
		Color c = Globals.mColors[index-1];
		this.Do(SetCommands.On, Actions.DIM, (byte)0xff, (byte)0x31, new byte[]{(byte)(c.getRed()),(byte)(c.getGreen()),(byte)(c.getBlue())});
	}
	
	/**
	 * ChildChanged berekent de boel opnieuw en update dan de parents
	 */
	public void ChildChanged()
	{
		synchronized(this)
		{
			try
			{
				boolean changed = false;
				byte error = 0;
				// Only channels whose output moved contribute their error.
				if(mLastRval != mRood.mOutp.toestand) 	//als het kanaal een andere waarde heeft, neem die over
				{
					changed = true;
					mLastRval = mRood.mOutp.toestand;
					error = mRood.mOutp.mError;
				}
				if(mLastGval != mGroen.mOutp.toestand)
				{
					changed = true;
					mLastGval = mGroen.mOutp.toestand;
					if(error == 0)
						error = mGroen.mOutp.mError;
					else if(mGroen.mOutp.mError != 0 && mGroen.mOutp.mError != error)
						error = 2; //different errors==error
				}
				if(mLastBval != mBlauw.mOutp.toestand)
				{
					changed = true;
					mLastBval = mBlauw.mOutp.toestand;
					if(error == 0)
						error = mBlauw.mOutp.mError;
					else if(mBlauw.mOutp.mError != 0 && mBlauw.mOutp.mError != error)
						error = 2; //different errors=error
				}
				//als een verschillende waarde is vastgesteld, bewaar deze dan, zorg dat er later een update van alles komt
				short toupdate = 0;
				if(changed)
				{
					// Values changed from outside become the new preset ratio.
					SaveLastPreset(mLastRval, mLastGval, mLastBval);	//bewaar als de laatste preset
					// 0x200 flags a value change and 0x100 an error change. UpdateParents skips
					// its status log for both.
					toupdate = GenCons.UPDATE_CHILDCHANGED; 
				}
				if(error != mError) 	//update error
				{
					mError = error;
					toupdate = (short)(0x100 | toupdate);
				}
				if(toupdate != 0)
					UpdateParents(toupdate);
			}
			catch(Exception e)
			{
				TDSMain.cu.log.Log(LogNr.Error, "Error in RGB function ChildChanged");
			}
		}
	}
	
	/**
	 * Geeft de statusberichtdata van dit device
	 * @param cmd het gevraagde commando
	 * @param info de info die bij het veranderen meegestuurd moet worden
	 * @return de berichtdata, null bij een ander commando
	 */
	public byte[] GetMsgData(byte cmd, byte info)
	{
		if(cmd != BusCommands.ExtReport && cmd != BusCommands.DispReport)
			return null; //other commands are not implemented
		
		byte[] mess = new byte[5]; 			//functie, adres hoog, adres laag, error, status
			
		// Byte 1 packs the centrale in the high nibble and the top of the number in the low
		// nibble. Example: centrale 2 and number 0x123 give 0x21, 0x23.
		mess[0] = adr.fnc;						//alle commando's hebben fnc byte
		
		//--- address
		mess[1] = (byte)((adr.centrale << 4)|((adr.number & 0xff00)>> 8));
		mess[2] = (byte) (adr.number & 0xff);
		//--- end address
			
		//ERROR
		mess[3] = mError;
		
		// Status reads the outputs' own states, not the stored values: 0 when all are off, -1
		// otherwise.
		if(mRood.mOutp.toestand == 0x0 && mGroen.mOutp.toestand == 0x0 && mBlauw.mOutp.toestand == 0x0)
			mess[4] = 0;
		else
			mess[4] = -1;		
		
		return mess;
	}	
	
	/**
	 * Controleert op basis van controlfncset of dit device wel is zoals gecontroleerd wordt
	 * @param forcefs controlefncset waarmee wordt gecontroleerd
	 * @param FromButton niet gebruikt
	 * @return true--juist, false--onjuist
	 */
	public boolean IsState(TTFncSet forcefs, boolean FromButton)
	{
		// Error 3 makes every check pass.
		if(mError == Errors.ERROR_DEV_CENTRAL)
			return true;
		synchronized(this)
		{
			// These acts only test whether the device is on; colour is not compared.
			if(forcefs.mAct == Actions.DIMUPDOWN || forcefs.mAct == Actions.DIMDOWN || forcefs.mAct == Actions.DIMUP)
			{
				if(toestand > 0)
					return true;
				return false;
			}
			else if(forcefs instanceof ExtFncSet)	//only possibility of rgb
			{
				ExtFncSet fs = (ExtFncSet)forcefs;				
				// The data holds dim values, compared after conversion with the stored
				// percentages. Short or missing data counts as a mismatch.
				try
				{ 
					if(Dimmer.ConvertDimValToPerc(fs.mData[0]) != mLastRval)
						return false;
					if(Dimmer.ConvertDimValToPerc(fs.mData[1]) != mLastGval)
						return false;
					if(Dimmer.ConvertDimValToPerc(fs.mData[2]) != mLastBval)
						return false;
					
					return true;
				}
				catch(Exception e)
				{
					return false;
				}
			}
		}
		return false;
	}
	
	/**
	 * Maakt een output report met de huidige rgb waarden (in 255)
	 * @param func niet gebruikt
	 * @return het bericht
	 */
	public byte[] GetCCTOutputReport(byte func)
	{					
		byte[] mess = new byte[9]; 			//berichtsoort, centrale, functie, celhoog, celookoog, status, R, G, B(in 255)
		mess[0] = GuiConnection.CCTEOR;	//berichtsoort
		mess[1] = adr.centrale;					//centrale
		mess[2] = adr.fnc;						//alle commando's hebben fnc byte
		mess[3] = (byte)((adr.number & 0xff00) >> 8); //het address van dit object. 
		mess[4] = (byte)(adr.number & 0xff);

		// The stored percentages are used as indexes into PercTo255, so they must stay within that
		// table.
		mess[5] = mError; //error
		
		//rood
		mess[6] = (byte)Dimmer.PercTo255[mLastRval];
		
		//groen
		mess[7] = (byte)Dimmer.PercTo255[mLastGval];
		
		//blauw
		mess[8] = (byte)Dimmer.PercTo255[mLastBval];
		
		return mess;
	}
	
	/**
	 * Update de parents van dit device, en vertel dat deze moeten updaten
	 */
	public void UpdateParents(short Set)
	{
		//alleen loggen bij een gewone statuswijziging
		if((Set & GenCons.UPDATE_CHILDCHANGED) != GenCons.UPDATE_CHILDCHANGED && (Set & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET && (Set & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR)
		{
			TDSMain.cu.log.Log(LogNr.TDS,"S;"+adr.GetLogString()+";"+mLastRval+";"+mLastGval+";"+mLastBval);
		}
		
		//ga door met bijwerken
		UpdateCentralUnits();
		// Server clients are only pushed to when at least one connection exists.
		if(TDSMain.cu.mServerMan != null && TDSMain.cu.mServerMan.mConnections.size() > 0)
			TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,this,(byte)0));
		TDSUpdateQueue updateQueue = TDSMain.cu.updateQueue;
		updateQueue.push(this);
	}
}
