/*
 * Function set with an extra option byte that Activate passes to the output's Do.
 */
package IxsaZa;

public class OptFncSet extends TTFncSet {
	public byte mOpt;

	public OptFncSet(TTDevice o, byte act, byte lvl, byte opt) {
		super(o, act, lvl);
		mOpt = opt;
	}
	
	public boolean Activate(int command) {
		return mOutp.Do(command, mAct, mLvl, mOpt);
	}
	
}
