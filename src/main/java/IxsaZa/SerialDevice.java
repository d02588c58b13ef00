/*
 * Switches a device on the OTHERSERIALDEV address type by sending AudioFunction bus messages, and
 * keeps the last action sent as toestand. Do calls UpdateParents only when toestand changed.
 * IsState compares a function set's action with toestand.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import VelleTec.BusCommands;

import java.util.Enumeration;

public class SerialDevice 
		extends TTDevice
{
	public byte mParam = 0;
	public SerialDevice(byte cen, String  dname, short dnbr, byte param)
	{
		name = dname;
		adr =new TTAddress(cen,TTDevs.OTHERSERIALDEV,dnbr);		
		mParam = param;
		mError = 0;
		toestand = -1;
	}
	public boolean Do(int cmd,byte act,byte lvl,byte opt,byte[] data)
	{
		byte oldstate = toestand;
		switch (cmd)
		{
			case 1: // hard ON 
			case 2: // hard OFF
			case 5: // ON
			case 7: // OFF
			case 0xFF: // COLLECTIVE ON
				// The second payload byte is 0xC0 plus mParam minus one, so mParam 1 gives 0xC0
				// and mParam 3 gives 0xC2.
				SendMsg(BusCommands.AudioFunction, (byte) 0, new byte[]{(byte)0xFF,
								(byte)(0xC0 + mParam - 1),
									act});
				toestand = act;
				break;
			default:
		}
		if (oldstate != toestand)
			UpdateParents(GenCons.UPDATE_STATE);
		return true;
	}
	public boolean IsState(TTFncSet fs,boolean frombutton)
	{
		if (fs.mAct == toestand)
			return true;
		return false;
	}
	/**
	 * Reports this address to every known centrale, but only when the device belongs to this
	 * unit's cpu.
	 */
	protected void UpdateCentralUnits() // Device doet zelf zn update
	{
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
}
