/*
 * Pairs a target device with the act and level to send it. Activate runs a command through the
 * device's Do with those values and returns false when there is no device.
 */
package IxsaZa;

public class TTFncSet
	{
	//=========================================================================
	public TTDevice mOutp;
	//=========================================================================
	public byte mAct;
	//=========================================================================
	public byte mLvl;
	//=========================================================================
	public TTFncSet(TTDevice o, byte act, byte lvl)
		{
		mOutp=o;
		mAct =act;
		mLvl=lvl;
		}
	public boolean Activate(int command)
		{
		if (mOutp != null)
			{
			return mOutp.Do(command,mAct,mLvl);
			}
		return false;
		};
		
	}
