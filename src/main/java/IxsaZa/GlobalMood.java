package IxsaZa;

import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

public class GlobalMood extends GMD 
{
   public GlobalMood(String dname, short dnbr, byte cen)
   {
	   super(dname,dnbr,cen);
   }
   	
    public boolean AddFncSet(TTFncSet fs)
    {
    	// Local outputs with fnc 1 or 2 go to the program at number + 1000 (same fnc, this unit),
    	// which also becomes their parent. False tells the caller this mood keeps no copy. Outputs
    	// of another unit are refused.
    	if ((fs.mOutp.adr.fnc == TTDevs.REL) || (fs.mOutp.adr.fnc == TTDevs.DIM)) 
    	{
    		if (fs.mOutp.adr.centrale != TDSMain.cu.cpu) return false;
    		
    		//Should change to a Program
    		try
    		{
    			GMD gm = (GMD)TDSMain.cu.devices.get(new TTAddress(TDSMain.cu.cpu, adr.fnc, (short)(adr.number + 1000)));
    			gm.AddFncSet(fs);
    			fs.mOutp.AddParent(gm);
    			return false;
    		}
    		catch(Exception e){}
    		
    		//Program does not exist yet, so we Save it as a scenario
    	}
   	
    	// Reached when no such program exists, because a failed lookup or cast ends in the empty
    	// catch. The output is then kept here as a scenario step.
    	mActions.add(fs);
    	return true;
    }
	   
    //@param cmd: opdracht 0/6 = uit, 1/2 = Toggle, 5/7/255 = schakelen.
    //@param lvl: Niewe Niveau: 0 is Uit.
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
    {
    	// Commands always run locally and are never forwarded to another central unit.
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

    	// Parents hear only of real state changes.
    	if (tempstate != toestand) UpdateParents(GenCons.UPDATE_STATE);
    	return result;
    }
      
   protected void UpdateCentralUnits()
   { 
	   //Globalmemory and Global states ==> no other Central Units
	   return;
   }
 
}
