/*
 * Switches a group of output function sets as one logical device. Do sends the command to On, Off
 * or Toggle. Each of these activates every set and then reads back whether every output reports
 * its state. toestand is -1 when all of them match and 0 otherwise. ChildChanged works out this
 * value again, along with a combined error, when an output reports a change. On every path through
 * Do, the motor controller marks this device as active during the call and clears it before
 * returning.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import java.util.Vector;

public class LMD extends TTDevice{
	Vector mActions = new Vector(1);
	boolean mToggle; // true = on/off, false = on only (keypress)

	public LMD(String dname,short dnbr,boolean toggle){
		super();
		name = dname;
		adr = new TTAddress((byte)0,TTDevs.LMD,dnbr);
		mToggle = toggle;
		mError = 0;
	}

	public boolean AddFncSet(TTFncSet fs){ 
		mActions.add(fs);		
		return true;
	}

	/**
	 * A command of On, TimedOn or MotionOn with level 0 is treated as Off. Stop and VeryLong do
	 * nothing and return false.
	 */
	public boolean Do(int reaction,byte action,byte level,byte nachts,byte[] data){
		TDSMain.cu.mMotorController.SetActiveLMD(adr);
		byte tempstate = toestand;
		boolean result = false;
		switch (reaction) {
		case SetCommands.Toggle: 
		case SetCommands.Start:{
			result = Toggle(action,level,nachts,data);
		}
		break;
		case SetCommands.Off:
		case SetCommands.TimedOff:
			result = Off(reaction,action,level,nachts,data);
			break;
		case SetCommands.TimedOn: 
		case SetCommands.MotionOn: 
		case SetCommands.On:{
			if (level != 0){
				result = On(reaction,action,level,nachts,data);
			} else {
				result = Off(SetCommands.Off,action,level,nachts,data);
			}
			break;
		}
		case SetCommands.Stop:
		case SetCommands.VeryLong: {
			TDSMain.cu.mMotorController.ClearActiveLMD(adr);
			return  false;
		}
		default: TDSMain.cu.log.Log(LogNr.Error,"Device " + name + "Wrong command: " + reaction);
		TDSMain.cu.mMotorController.ClearActiveLMD(adr);
		return false;
		}
		// In non-toggle mode the parents are updated on every command, even when toestand did not
		// change.
		if ((tempstate != toestand) || (!mToggle)){
			UpdateParents(GenCons.UPDATE_STATE);
		}	
		TDSMain.cu.mMotorController.ClearActiveLMD(adr);
		return result;
	}

	/**
	 * After activating all sets, one output that is not in state gives toestand 0 and a return of
	 * false. If all match, the result is -1 and true.
	 */
	protected boolean On(int levelreac,byte action,byte level,byte nachts,byte[] data){
		synchronized (this){
			// activate all actions
			for (int i = 0; i < mActions.size() ; i++){
				TTFncSet fs = (TTFncSet)mActions.elementAt(i);
				if (fs != null){
					TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());
					fs.Activate(levelreac);
				}
			}
			// check state
			byte tempst = -1;
			for (int i = 0 ; i < mActions.size() ; i++){
				TTFncSet temp = (TTFncSet)mActions.get(i);
				if (!temp.mOutp.IsState(temp,false)) {
					tempst = 0;
					break;
				} 
			}
			if (tempst == 0) {
				toestand = 0;
				return false;
			}
			toestand = -1;
			return true;
		}
	}

	protected boolean Off(int levelreac,byte action,byte level,byte nachts,byte[] data){
		synchronized (this){
			// Non-toggle devices (key-press style) ignore Off.
			if (!mToggle) return false;
			// activate all actions
			for (int i = 0; i < mActions.size() ; i++){
				TTFncSet fs = (TTFncSet)mActions.elementAt(i);
				if (fs != null){
					TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());
					fs.Activate(levelreac);
				}
			}
			// check state
			byte tempst = -1;
			for (int i = 0 ; i < mActions.size() ; i++){
				TTFncSet temp = (TTFncSet)mActions.get(i);
				if (!temp.mOutp.IsState(temp,false)) {
					tempst = 0;
					break;
				} 
			}
			// The return is the reverse of On: true when an output still differs (toestand 0).
			if (tempst == 0) {
				toestand = 0;
				return true;
			}
			toestand = -1;
			return false;
		}
	}

	protected boolean Toggle(byte action,byte level,byte nachts,byte[] data){
		synchronized (this){
			// A non-toggle device always goes to On with reaction 0xFF; a toggle device goes to On
			// only when toestand is 0.
			if ((toestand == 0) || (!mToggle)) return On(0xFF,action,level,nachts,data);
			else return Off(SetCommands.Off,action,level,nachts,data);
		}
	}

	public void ChildChanged(){ 
		// message from linked device
		synchronized (this){
			byte tempst = -1;
			byte error = 0;
			for (int i = 0; i < mActions.size() ; i++){
				TTFncSet temp = (TTFncSet)mActions.get(i);
				if (!temp.mOutp.IsState(temp,false)) {
					tempst = 0;
				} 

				byte deverr = temp.mOutp.mError;
				// Keeps the first nonzero output error. A second, different nonzero error sets 2,
				// and after that the scan stops once an output is also known to be out of state.
				if ((deverr != error) && (deverr != 0)){
					if (error == 0) error = deverr;
					// Multiple errors
					else {
						error = 2;
						if (tempst == 0) break; // error is set, niveau is set, no need to check rest
					}
				} 
			}
			// Flags are combined so that one UpdateParents call reports both a state change and an
			// error change.
			short toupdate = 0;
			if (tempst != toestand){
				toestand = tempst;
				toupdate = GenCons.UPDATE_CHILDCHANGED;
			}
			if (error != mError){
				toupdate |= GenCons.UPDATE_ERROR;
				mError = error;
			}

			if (toupdate != 0){
				UpdateParents(toupdate);
			}
		}
		return;
	}
}
