/*
 * Drives a buzzer addressed by central, function and number. On and Off either forward the command
 * to the Centrale that owns the address or, on this unit, send a BuzzerActivate bus message
 * carrying the level, or 0 for Off, through the first parent interface. IsState always answers
 * true, and SetError ignores the central-unit error.
 */
package IxsaZa;

import Constants.Errors;
import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import VelleTec.BusCommands;

public class TPBuzzer extends TTDevice
	{
	public TPBuzzer(byte cen, String name, short nr)
		{
		this.name = name;
		adr = new TTAddress (cen,TTDevs.TPBEEP,nr);
		mError = 0;
		// toestand starts at -1, and neither On nor Off changes it.
		toestand=-1;
		}
	//=========================================================================
	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
		{
		// Addresses on another central are forwarded unchanged to that Centrale, looked up by its
		// id.
		if (adr.centrale !=TDSMain.cu.cpu)
		{
			((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr,cmd,act,lvl,opt
			   ,data);
			return true;
		}
		SendMsg (BusCommands.BuzzerActivate,lvl);		
		return true;
		}
	//=========================================================================
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data)
		{
		if (adr.centrale !=TDSMain.cu.cpu)
		{
			((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr,cmd,act,lvl,opt
			   ,data);
			return true;
		}
		SendMsg (BusCommands.BuzzerActivate,(byte)0);
		return true;
		}
	//=========================================================================
	public boolean IsState(TTFncSet fs,boolean FromButton)
		{
			return true;
		}
		
	public void SetError(byte err) 
	{
			// The central-unit error is never stored or reported for the buzzer.
			if (mError==err || err == Errors.ERROR_DEV_CENTRAL) return;
			mError=err;
			UpdateParents(GenCons.UPDATE_ERROR);
	};
	//=========================================================================
	}
