/*
 * Runs one of two function sets depending on a condition: state 0 of the condition set's output
 * picks the else set, and any other state picks the then set. On and Off pass their command to the
 * picked set. UpdateState then derives this device's own state from whether that set's output is
 * in state. ChildChanged repeats this when an output changes and copies the error of the condition
 * output.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.LogNr;
import Constants.TTDevs;

import Main.TDSMain;

public class IfElseFnc extends TTDevice 
{
  TTFncSet mCon;
  TTFncSet mThen;
  TTFncSet mElse;
  
  public IfElseFnc(String dname, short dnumber)
  {
	  name = dname;
	  adr = new TTAddress((byte)0, TTDevs.IFELSE, dnumber);
	  mError = 0;
  }
  
  public boolean AddFncSet(TTFncSet fs, char type)
  {
	  // 'i' sets the condition, 't' the then branch, and any other character the else branch; a
	  // later call replaces the earlier set.
	  if (type == 'i') mCon = fs;
	  else if (type == 't') mThen = fs;
	  else mElse = fs;
	  return true;
  }
  
  protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
  {
	  synchronized(this)
	  {
		  if (mCon == null)
		  {
	    	  TDSMain.cu.log.Log(LogNr.Warning,"IfElsefnc '" + name + "' has no condition!");
	    	  return false;
		  }
		  
		  TTFncSet fs;
		  // The branch is chosen from the condition output's state at the moment of the call.
		  if (mCon.mOutp.toestand == 0) fs = mElse;
		  else fs = mThen;
		  
		  if (fs != null)
		  {
			  TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());
			  fs.Activate(cmd);
		  }
		  // Returns true only when the chosen branch's output then reports being in state.
		  return UpdateState((byte)-1);
	  }
  }
    
  protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data)
  {
	  synchronized(this)
	  {
		  if (mCon == null)
		  {
			  TDSMain.cu.log.Log(LogNr.Warning,"IfElsefnc '" + name + "' has no condition!");
			  return false;
		  }
		  
		  TTFncSet fs;
		  if (mCon.mOutp.toestand == 0) fs = mElse;
		  else fs = mThen;
		  
		  if (fs != null)
		  {
			  TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());
			  fs.Activate(cmd);
		  }
		  return UpdateState((byte)0);
	  }
  }

  protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data)
  {
	  boolean tempstate = false;
	  synchronized(this)
	  {
		  // Toggle switches on when currently off, and an explicit ON or OFF action overrides
		  // that. Example: toestand -1 with act ON still calls On.
		  if (toestand == 0) tempstate = true;
		  if (act == Actions.ON) tempstate = true;
		  if (act == Actions.OFF) tempstate = false;
	  }

	  if (tempstate) return On(255, act, lvl, opt, data);
	  else return Off(0, act, lvl, opt, data);
  }

  //Expects to be Synced!   
  private boolean UpdateState(byte state)
  {
	  TTFncSet fs = null;
	  if (mCon.mOutp.toestand == 0)
	  {
		  fs = mElse;
		  // A missing branch falls back to the other one, so the state can still be read when only
		  // one branch is set.
		  if (fs == null) fs = mThen;
	  }
	  else
	  {
		  fs = mThen;
		  if (fs == null) fs = mElse;
	  }
	  if (fs == null) return false;
	  byte tempstate = 0;
	  if (fs.mOutp.IsState(fs, true)) tempstate = -1;	  
	  
  	  //State has changed
	  if (tempstate != toestand)
	  { 
	  		toestand = tempstate;
	  }
	  
	  // Tells the caller whether the new state equals the requested one.
	  if (toestand == state) return true;
	  
	  return false;
  }
  
  public void ChildChanged()
  {
  	  synchronized(this)
  	  {
  		  if (mCon == null) return;
  		  byte tempst = toestand;
  		  // Called with 0 only to refresh toestand; its return value is not used.
  		  UpdateState((byte)0);

  		  short toupdate = 0;
  		  if (tempst != toestand)
  		  {
  			  toupdate = GenCons.UPDATE_CHILDCHANGED;
  		  }

	  	  // The error comes only from the condition output, not from the branches.
	  	  byte error = mCon.mOutp.mError;
  		  if (error != mError)
  		  {
  			  mError = error;
  			  toupdate |= GenCons.UPDATE_ERROR;
  		  }

  		  if (toupdate != 0) UpdateParents(toupdate);
  	  }
  }
	   
}
