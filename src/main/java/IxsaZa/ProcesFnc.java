/*
 * Ties a check function set to an output function set. While running, ChildChanged drives the
 * output On or Off from the check device's state, following mMode; On starts that tracking and Off
 * stops it. toestand is -1 while running and 0 when stopped. It is restored with the lock from the
 * backup store in the constructor and pushed back after each state change. AddFncSet must supply
 * both sets first: CheckProcesFunction logs a warning and On, Off and ChildChanged do nothing
 * until then. The tracking state is guarded by synchronizing on the instance.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import VelleTec.TDSBackupQueue;

import java.util.Enumeration;

public class ProcesFnc extends TTDevice {
	//control modes
	private final byte CONT_ONOFF			= 0x00;
	/**
	 * Drives On on a rising check and resyncs the output on; a falling check sends Off once, with
	 * no later resync.
	 */
	private final byte CONT_ON			= 0x01;
	/**
	 * Acts only on edges of the check state and never resyncs.
	 */
	private final byte ALL_EDGES		= 0x02;

	//off act mode
	private final byte OUTPUT_OFF		= 0x00;
	private final byte OUTPUT_UNCLP		= 0x01;

	//internals
	byte mMode;
	/**
	 * Chooses what Off does: OUTPUT_OFF switches the output off, and any other value leaves the
	 * output as it is.
	 */
	byte mOffAct;
	TTFncSet mCheck, mOutp;
	boolean mCheckOldState;
	/**
	 * 3 is neither 0 (off) nor -1 (on), so it stands for "no output state remembered".
	 */
	byte mOuptOldState = 3;
	byte mOldCheckError = -3;
	byte mOldOutpError = -3;
	/**
	 * While true, ChildChanged ignores every change, error updates included.
	 */
	public boolean mHalt = false;
	
	public ProcesFnc(String dname, short dnbr) {
		name = dname;
		adr = new TTAddress((byte)0, TTDevs.PROCES, dnbr);
		if(!TDSMain.cu.PCDebug) {
		}
		//restore state
		byte[] temp = TDSMain.cu.mBackUp.get(adr);
		// The backup record holds the state at index 0 and the lock owner at index 1.
		if(temp != null) {
			toestand = temp[0];
			LockThis(temp[1]);
		}
		mError = 0;
	}
	
	/**
	 * 'c' sets the check set; any other character sets the output set, replacing an earlier one.
	 */
	public boolean AddFncSet(TTFncSet fs, char type) {
		if(type == 'c')
			mCheck = fs;
		else
			mOutp = fs;
		return true;
	}
	
	public void SetMode(int m) {
		mMode = (byte)m;
	}
	
	public void SetOffAct(int a) {
		mOffAct = (byte)a;
	}
	
	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized(this) {
			//first check if check & output fncsets are set
			if(!CheckProcesFunction())
				return false;
			//starting up: don't be of any initial state yet!
			mOuptOldState = 3;
			// In ALL_EDGES, an On issued while already running (-1) leaves the output alone;
			// starting from any other state drives it to match the check.
			byte oldtoestand = toestand;
			toestand = -1;
			LockThis();
			// Baseline for the edge detection in ChildChanged.
			mCheckOldState = mCheck.mOutp.IsState(mCheck, false);
			//per mode
			switch(mMode) {
			case CONT_ONOFF:
				if(mCheckOldState) {
					TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
					mOutp.Activate(SetCommands.On);
				} else {
					TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
					mOutp.Activate(SetCommands.Off);
				}
				break;
			case CONT_ON:
				if(mCheckOldState) {
					TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
					mOutp.Activate(SetCommands.On);
				}
				break;
			case ALL_EDGES:
				//don't do anything if just started up
				if(mCheckOldState && (oldtoestand != -1)) {
					TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
					mOutp.Activate(SetCommands.On);
				} else if(oldtoestand != -1) {
					TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
					mOutp.Activate(SetCommands.Off);
				}
				break;
			}
			//save state
			TDSMain.cu.mBackUp.push(this);
			return true;
		}
	}
	
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data) {
		synchronized(this) {
			//first check if check & output fncsets are set
			if(!CheckProcesFunction())
				return false;
			// With state 0, ChildChanged stops driving the output.
			toestand = 0;
			UpdateCentralUnits();
			LockThis((byte)0);
			//decide what to do on off
			if(mOffAct == OUTPUT_OFF) {
				TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
				mOutp.Activate(SetCommands.Off);
			}
			//save state
			TDSMain.cu.mBackUp.push(this);
		}
		return true;
	}
	
	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data) {
		synchronized(this) {
			//active -> off, otherwise -> on
			if(toestand == -1) {
				return Off(0, act, lvl, opt, data);
			} else {
				return On(0xFF, act, lvl, opt, data);
			}
		}
	}
	
	/**
	 * Reageer op wijzingen in CheckFunctie
	 **/
	public void ChildChanged() {
		//halt
		if(mHalt)
			return;
		//first check if check & output fncsets are set
		if(!CheckProcesFunction())
			return;
		//check if error level changed
		byte error = mCheck.mOutp.mError;
		// The error level is mirrored from the check device and reported before the lock and state
		// checks, so it updates even while stopped.
		if(error != mError) {
			mError = error;
			UpdateParents(GenCons.UPDATE_ERROR);
		}
		//not locked: don't do anything
		if(mLock == -1)
			return;
		//locked by another controller: only take over the lock if that controller is unknown
		if(mLock != TDSMain.cu.cpu) {
			if(TDSMain.cu.centrales.containsKey(new Integer(mLock)))
				return;
			LockThis();
		}
		synchronized(this) {
			if((toestand == 0)) {
				return;
			}
			//new state
			boolean checkstate = mCheck.mOutp.IsState(mCheck, false);
			boolean os = mOutp.mOutp.IsState(mOutp, false);
			//sync
			byte outpstate = 0;
			if(os) outpstate = -1;

			//error state changed: forget the previous output state
			if((mOldCheckError != mCheck.mOutp.mError) || (mOldOutpError != mOutp.mOutp.mError)) {
				mOuptOldState = 3;
			}
			
			//per mode
			switch(mMode) {
			case CONT_ONOFF:
				if(checkstate) {
					//state change?
					if(checkstate != mCheckOldState) {
						// 3 marks that a command was just sent, so the next call does not read the
						// output's transition as a fresh change.
						outpstate = 3;
						TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
						mOutp.Activate(SetCommands.On);
					} else if(!os) {
						//sync
						TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
						mOutp.Activate(SetCommands.On);	//knop aan
					}
				} else {
					//state change?
					if(checkstate != mCheckOldState) {
						outpstate = 3;
						TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
						mOutp.Activate(SetCommands.Off);
					} else if(os && (mOuptOldState != outpstate)) {
						//sync
						TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
						mOutp.Activate(SetCommands.Off);		//knop uit
					}
				}
				break;

			case CONT_ON:
				if(checkstate) {
					//state change?
					if(checkstate != mCheckOldState) {
						outpstate = 3;
						TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
						mOutp.Activate(SetCommands.On);
					} else {
						//sync
						if(!mOutp.mOutp.IsState(mOutp, false)) {
							TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
							mOutp.Activate(SetCommands.On);
						}
					}
				} else {
					//state change?
					if(checkstate != mCheckOldState) {
						TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
						mOutp.Activate(SetCommands.Off);
					}
				}
				break;
			case ALL_EDGES:
				if(checkstate != mCheckOldState) {
					if(checkstate) {
						outpstate = 3;
						TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
						mOutp.Activate(SetCommands.On);
					} else {
						TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";" + mOutp.mOutp.adr.GetLogString());
						mOutp.Activate(SetCommands.Off);
					}
				}
				break;
			}
			// These saved values are the baseline for the next call's edge, drift and error
			// checks.
			mCheckOldState = checkstate;
			mOuptOldState = outpstate;
			mOldCheckError = mCheck.mOutp.mError;
			mOldOutpError = mOutp.mOutp.mError;
		}
	}
	
	/**
	 * Report this function to all known central units when the lock is held locally.
	 **/
	protected void UpdateCentralUnits() {
		// Only reports when this controller's cpu holds the lock.
		if(mLock == TDSMain.cu.cpu) {
			Enumeration e = TDSMain.cu.centrales.elements();
			while(e.hasMoreElements()) {
				Centrale c = (Centrale)e.nextElement();
				c.Report(adr);
			}
		}
	}
	
	/**
	 * Reads two bytes at start, the error level and then the state, and returns the index just
	 * past them (start 10 returns 12). Only a state change is pushed to the backup store.
	 */
	public int ProcesEthernetMessage(byte[] buff, int start, byte report) {
				short toupdate = 0;		//attribs
				if(toestand != buff[start+1]) {
					toestand = buff[start+1];
					toupdate |= GenCons.UPDATE_ETHERNET;
					//save state
					TDSMain.cu.mBackUp.push(this);
				}
				if(mError != buff[start]) {
					mError = buff[start];			
					toupdate |= GenCons.UPDATE_ERROR;
				}
				if(toupdate != 0)
					UpdateParents(toupdate);
				return (start + 2);
	}
	
	protected void ForceReleaseLock(byte lockID) {
		// Sets the lock owner directly, without reporting to other central units.
		mLock = lockID;
	}
	
	private boolean CheckProcesFunction() {
		//check if set
		if(mCheck == null) {
			TDSMain.cu.log.Log(LogNr.Warning, "PROCESS function " + name + " has no condition!");
			return false;
		}
		else if(mOutp == null) {
			TDSMain.cu.log.Log(LogNr.Warning, "PROCESS function " + name + " has no output!");
			return false;
		}
		return true;
	}

}
