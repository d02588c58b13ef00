/*
 * Function set that also carries a data array, passed with action, level and option to mOutp's Do
 * when activated.
 */
package IxsaZa;

public class ExtFncSet extends OptFncSet
{
	public byte[]      mData;
	
	
	public ExtFncSet(TTDevice o, byte act, byte lvl, byte opt, byte[] data)
	{
		super(o, act, lvl, opt);
		mData = data;
	} // ExtFncSet


	public boolean Activate(int command)
	{
		return mOutp.Do(command, mAct, mLvl, mOpt, mData);
	} // Activate
} // ExtFncSet
