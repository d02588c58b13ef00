/*
 * Groups function sets into one device that switches them together as a scene or program.
 * AddFncSet fills mActions and refuses relay and dimmer outputs that belong to another central
 * unit. Do either forwards the command to the owning central unit or runs On, Off or Toggle
 * locally and then notifies parents. On activates every stored set and sets toestand to -1 only
 * when all of them succeed, otherwise to 0. ChildChanged rebuilds toestand and mError from the
 * outputs, and IsState compares a set's level with that toestand.
 */
package IxsaZa;

import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;
import java.util.Vector;

//Globale MoodDevice
//Dit device voert zowel scenario's als programma's uit.

public class GMD extends TTDevice 
{
   /**
    * Holds TTFncSet entries; On and ChildChanged read it while holding the object lock.
    */
   public Vector mActions = new Vector();
   
   public GMD(String dname, short dnbr, byte cen)
    {
	   name = dname;
	   adr = new TTAddress(cen, TTDevs.GMD, dnbr);
	   mError = 0;
    }
   	
   public boolean AddFncSet(TTFncSet fs)
   {
	   // Only REL and DIM outputs must be on the local CPU; a remote one is rejected and not
	   // stored, while other output types are accepted from any central unit.
	   if ((fs.mOutp.adr.fnc == TTDevs.REL) || (fs.mOutp.adr.fnc == TTDevs.DIM)) 
		if (fs.mOutp.adr.centrale != TDSMain.cu.cpu) return false;
	   	
	   mActions.add(fs);
	   return true;
   }
   
    //@param cmd: opdracht 0/6 = uit, 1/2 = Toggle, 5/7/255 = schakelen.
    //@param lvl: Niewe Niveau: 0 is Uit.
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
    	//Forward to the Control Unit that owns this device
    	if (adr.centrale != TDSMain.cu.cpu)
    	{
    		// A remote device is handled by its own central unit; here the command is only logged
    		// and passed along, and true is returned without knowing the outcome.
    		TDSMain.cu.log.Log(LogNr.TDS,"C;" + adr.GetLogString() + ";" + adr.centrale);
    		((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr, cmd, act, lvl, opt, data);
    		return true;
    	}

    	byte tempstate = toestand;
    	boolean result = false;
    	switch (cmd)
    	{
	    	//Off command, bereken de nieuwe toestand.
	    	case SetCommands.Off:
	    	case SetCommands.TimedOff:
	    		result = Off(cmd, act, lvl, opt, data);
	    		break;
	
	    	//Toggle, neem terugkoppeling in achter.
	    	case SetCommands.Toggle:
	    	case SetCommands.Start:
	    		result = Toggle(act, lvl, opt, data);
	    		break;
	    		
	    	case SetCommands.Stop:
	    		return false;
	    		
	    	case SetCommands.TimedOn:
	    	case SetCommands.MotionOn:
	    	// A level of 0 is treated as Off, so On with lvl 0 never activates the sets.
	    	case SetCommands.On: //Nieuwe Lvl
	    		if (lvl != 0)
	    			result = On(cmd, act, lvl, opt, data); //Commando aan zijn entriez geven
	    		else
	    			result = Off(SetCommands.Off, act, lvl, opt, data);
	    		break;
	
	    	case SetCommands.VeryLong:
	    		return false;
	    		
	    	default:
	    		TDSMain.cu.log.Log(LogNr.Error,"Device " + name + "Wrong command: " + cmd);
	    		return false;
    	}

    	// Reached for every handled command, whether or not toestand changed; Stop, VeryLong and
    	// unknown commands return earlier without notifying parents.
    	UpdateParents(GenCons.UPDATE_STATE);
    	return result;
    }
      
    protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
    	synchronized(this)
    	{
    		boolean on = true;
    		for (int i = 0; i < mActions.size(); i++)
    		{
    			TTFncSet fs = (TTFncSet)mActions.elementAt(i);
    			if (fs != null)
    			{
    				TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());
    				// Every set is still activated after a failure, so one failing output does not
    				// stop the others.
    				if (!fs.Activate(SetCommands.On)) 
    				{
    					on = false;
    				}	
    			}
    		}
    		if (on)
    		{
    			toestand = -1;
    			return true;
    		}
    		toestand = 0;
    		return false;
    	}
    }
 
    protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data)
    {
    	// Toggle always goes through On with 255, so it never switches the group off.
    	return On(255, act, lvl, opt, data);
    }

   public void ChildChanged()
   {
	   synchronized(this)
	   {
		   // Starts at -1 (all in state) and drops to 0 as soon as one output is not in the state
		   // its set asks for.
		   byte tempst = -1;
		   TTFncSet temp = null;
 
		   byte error = 0;
		   
		   for (int i = 0; i < mActions.size(); i++)
		   {
			   temp = (TTFncSet)mActions.get(i);
			   
			   if (temp.mOutp.IsState(temp, false) == false) tempst = 0;
			   
			   byte deverr = temp.mOutp.mError;
			   // The first non-zero output error is kept, and a second, different one gives 2.
			   // Example: errors 3 then 3 stay 3, while errors 3 then 5 give 2.
			   if (deverr != error && deverr != 0)
			   {
				   if (error == 0) error = deverr;
				   else 
				   {
					   error = 2;
					   // Once the mixed error and the off state are both known, later outputs
					   // cannot change either result.
					   if (tempst == 0) break;
				   }
			   }
		   }
	   
		   short toupdate = 0;
		   if (tempst != toestand) 
		   {
			   toestand = tempst;
			   toupdate = GenCons.UPDATE_CHILDCHANGED;
		   }
		   
		   if (error != mError)
		   {
			   mError = error;
			   toupdate |= GenCons.UPDATE_ERROR;
		   }

		   if (toupdate != 0) UpdateParents(toupdate);
	   }
   }
 
   /**
    * Only the owning unit reports this device's address to each known central unit.
    */
   protected void UpdateCentralUnits()
   { 
   	//Som Device needs to be in begin state only if it's from this Central Unit.
   	// The Centrale unit is synced by it self.
   	if (adr.centrale == TDSMain.cu.cpu)
   	{
		Enumeration e = TDSMain.cu.centrales.elements();
		while (e.hasMoreElements())
		{
			Centrale c = (Centrale)e.nextElement();
			c.Report(adr);
		}
   	}
   }
   
   public boolean IsState(TTFncSet fs, boolean FromButton)
   {
	   // A central-unit error makes every set count as being in state.
	   if (mError == Errors.ERROR_DEV_CENTRAL) return true;
	   
	   if (fs.mLvl == toestand) return true;
	   return false;
   }
}
