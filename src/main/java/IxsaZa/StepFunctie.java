/*
 * Steps through an ordered list of function sets, one per On command: each On activates the next
 * set and keeps the position in mIndex, while Off sends the Off command to every set and rewinds
 * to the start. AddFncSet fills the list and counts mSteps, so sets must be added before On or
 * ChildChanged run. When the list wraps and mIncludeOFF is set, the wrap becomes an Off instead of
 * a new step. ChildChanged checks the most recently activated set and drops the device back to off
 * when that set's output no longer matches it. Stepping, turning off and checking are all
 * synchronized on the device.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import java.util.Vector;

public class StepFunctie extends TTDevice
{ 
	//=========================================================================
	byte mIndex=0;
	/**
	 * Number of sets added; mIndex is the index of the set the next On will activate and stays
	 * between 0 and mSteps.
	 */
	byte mSteps=0;

	boolean mIncludeOFF = false;

	//=========================================================================
	Vector mActions = new Vector();//functionsets
	//=========================================================================
	public StepFunctie(String dname, short nr, boolean off)
	{
		name = dname;
		adr = new TTAddress((byte)0x0,TTDevs.STEP,nr);
		mIncludeOFF = off;
		mError=0;
	}
	//=========================================================================
	public boolean AddFncSet(TTFncSet fs)
	{
		mActions.add(fs);
		mSteps++;
		return true;
	}
	//=========================================================================
	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized(this)
		{
			TTFncSet fs;
			boolean on=true;
			// Wrap once every set has been used: with 3 sets, the fourth On resets mIndex to 0
			// and, when mIncludeOFF is set, turns everything off instead of activating set 0.
			if (mIndex>=mSteps)
			{
				mIndex=0;
				if (mIncludeOFF)
				{
					Off(SetCommands.Off,act,lvl,opt,data);
					if (toestand==0){return true;} else {return false;}
				}
			}
			fs = (TTFncSet)mActions.elementAt(mIndex);
			mIndex++;
			if (fs!=null)
			{
				TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());//log sub cmd
				on = fs.Activate(cmd);
			}
			// Any step counts as on; Do compares toestand before and after to decide whether
			// parents hear of the change.
			toestand=-1;
			return true;
		}
	}
	//=========================================================================
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized(this)
		{
			TTFncSet fs;
			boolean off=true;
			for (int i=0;i<mActions.size();i++)
			{
				fs = (TTFncSet)mActions.elementAt(i);
				if (fs!=null)
				{
					TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());//log sub cmd
					if (fs.Activate(cmd)==false) 
					{
						off=false;
					}
				}
			}
			mIndex=0;
			toestand = 0;
		}
		return true;
	}
	//=========================================================================
	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized(this)
		{
			if (act==Actions.OFF)
			{
				return Off(SetCommands.Off,act,lvl,opt,data);
			}
			else
			{
				return On(SetCommands.On,act,lvl,opt,data);
			}
		}
	}
	//=========================================================================
	public void ChildChanged()
	{
		synchronized(this)
		{
			if (toestand==0) return;
			TTFncSet temp;
			if (mIndex!=0) 
			{
				// mIndex points one past the last activated set, so the set before it is the one
				// to check; at 0 the last set in the list is used.
				temp = (TTFncSet)mActions.get(mIndex-1);
			}
			else
			{
				temp = (TTFncSet)mActions.get(mSteps-1);
			}
			// Once the checked set's output no longer matches it, the sequence rewinds and parents
			// are told a child changed.
			if (temp.mOutp.IsState(temp,false)==false) 
			{
				toestand = 0x0;
				mIndex=0;
				UpdateParents(GenCons.UPDATE_CHILDCHANGED);
			}
		}
	}
//=========================================================================
}
