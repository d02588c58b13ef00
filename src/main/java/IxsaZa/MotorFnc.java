package IxsaZa;

import Constants.Actions;
import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSUpdateQueue;

import java.util.Enumeration;

/**
 * Class implementing a TwoTrack gates
 */
public class MotorFnc extends TTDevice implements Runnable
{
	//local vars
	boolean mTimed = false;
	
	// function sets referenced by this motorfunction
	// mDirection decides wether the gate must go up or down
	TTFncSet mDirection;
	// mPower enables or disables the power to the gate
	TTFncSet mPower;

	// Byte commands
	private final byte	MTR_DONE	= 0;
	private final byte	MTR_UP		= 1;
	private final byte	MTR_DOWN	= 2;
	private final byte	MTR_PLSUP 	= 5;
	private final byte	MTR_PLSDOWN = 6;
	private final byte	MTR_STOP	= 3;

	Thread mTimer = null;
	boolean mStop = false;
	
	/** Defines the power of the motor ON or OFF
	 * 
	 */
	public boolean mOn = false;

	/** Defines the direction of the motor
	 * 
	 */
	public boolean mUp = true;

	/**The required time for the motor to complete a task
	 * 
	 */
	private short mRuntime;

	/** Is set to the proposed lopptime and used in the creation of a timer for this event
	 * 
	 */
	public short looptijd;
	
	// active function
	public byte Fnc = 0;

	/**
	 * Constructor, save the data in the corresponding datamembers
	 * @param dname	The customer determined name 
	 * @param dnbr	The customer determined number of this device; This number must be unique
	 * within the device type 
	 * @param cen	The control unit this device belongs to
	 */
	public MotorFnc(String dname, short dnbr, byte cen)
	{
		name = dname;
		adr = new TTAddress(cen, TTDevs.MTRFNC, dnbr);
		mError = 0;
	}
	
	public boolean AddFncSet (TTFncSet fs, char type)
	{
		// Only 'd' selects the direction set; any other type replaces the power set.
		if (type == 'd')
			mDirection = fs;
		else
			mPower = fs;

		return true;
	}

	/** Set the run time for the motor to perform a task
	 * 
	 * @param dla The runtime for the motor
	 */
	public void SetDla(short dla)
	{
		mRuntime = dla;
	}

	/** Performs an operation on the gate.	
	 * 
	 * <br>If Motor Function is on this Control Unit perform the operation<br>
	 * 	else pass the request the the next Control Unit
	 * @param cmd	Command interpreted from the received message
	 * @param lvl	The value for the operation
	 * @param act	The operation to perform: open, close, toogle
	 * @param opt	Option
	 * @param data 	Unchanged Message to forward the message to Control Units
	 * @return	returns <code>true</code> if successful
	 */
	public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		if (adr.centrale != TDSMain.cu.cpu)
		{
			TDSMain.cu.log.Log(LogNr.TDS, "C;" + adr.GetLogString() + ";"+ adr.centrale);			
			Centrale c = (Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale));
			c.Do(adr, cmd, act, lvl, opt, data);
			return true;

		}

		// Command 9 is not handled by a motor function and leaves a running timer alone.
		if (cmd == SetCommands.VeryLong && lvl != 0) return false;

		// Stop a running timer
		if (mTimer != null && mTimer.isAlive())
		{
			// Tell the running timer to quit at its next check; it is cleared again below before a
			// new timer starts, so a replacement timer is not stopped by the same flag.
			mStop = true;
			mTimer.interrupt();

			try { mTimer.join(1000); } catch (Exception e) {}
			if (mTimer != null && mTimer.isAlive())
			{
				TDSMain.cu.log.Log(LogNr.Critical, "Unable to stop the Timer for MotorFnc " + name);
			}  ;
		}

		synchronized (this)
		{
			// remember current status, used for updating
			boolean prvOn = mOn;
			boolean prvUp = mUp;


			// Calculate the new state to be set
			// dicard any ongoing actions
			if (lvl ==0)			//Level 0: command 0 at full level
			{
				cmd = 0;
				lvl = 100;
			}

			mStop = false;

			switch (cmd)
			{
			case SetCommands.Off:
			case SetCommands.Stop:
			case SetCommands.TimedOff:
				switch (act)
				{
				case Actions.MTRSTARTSTOP:		
				case Actions.MTRUPSTOP:		
				case Actions.MTRDOWNSTOP:
				case Actions.MTRCONT_UPSTOP:
				case Actions.MTRCONT_DOWNSTOP:
				case Actions.MTRCONT_STARTSTOP:	
					mOn = false;
					break;

				case Actions.MTRUPDOWN:
					mUp = false;
					mOn = true;
					break;
				}
				break;

			case SetCommands.Toggle:		//Move UP
				switch (act)
				{ case Actions.MTRSTARTSTOP:		//Switch
				case Actions.MTRCONT_STARTSTOP:	
					// Toggle: a moving motor stops; an idle motor reverses its last direction and
					// starts.
					if(mOn)
					{
						mOn = false;
					}else
					{
						mUp = !mUp;
						mOn = true;
					}

					break;

				case Actions.MTRUPSTOP:		//Open
				case Actions.MTRCONT_UPSTOP:		
					// Open: moving up stops, moving down reverses to up and keeps running, idle
					// starts upward.
					if (mOn)
					{
						if (mUp)	//Already moving to the up position
						{
							mOn = false;
						}else
						{
							mUp = true;
						}
					}else			//Not yet moving
					{
						mUp = true;
						mOn = true;
					}

					break;

				case Actions.MTRDOWNSTOP:
				case Actions.MTRCONT_DOWNSTOP:		//Close
					// Close mirrors Open: moving down stops, moving up reverses, idle starts
					// downward.
					if(mOn)
					{
						if(mUp)
						{
							mUp = false;
						}
						else
						{
							mOn = false;
						}
					} 
					else
					{
						mUp = false;
						mOn = true;
					}

					break;

				case Actions.MTRUPDOWN:
				{
					mUp = !mUp;
					mOn = true;
					break;
				}
				}
				break;

			case SetCommands.Start:		//Move DOWN
			case SetCommands.TimedOn:
			case SetCommands.MotionOn:
			case SetCommands.On:
				switch (act)
				{ case Actions.MTRSTARTSTOP:		//Switch
				case Actions.MTRCONT_STARTSTOP:	
					mUp = TDSMain.cu.mMotorController.GetDirection(mUp);
					break;

				case Actions.MTRUPSTOP:		//Open
				case Actions.MTRCONT_UPSTOP:		
				case Actions.MTRUPDOWN:
					mUp = true;
					break;

				case Actions.MTRDOWNSTOP:
				case Actions.MTRCONT_DOWNSTOP:		//Close
					mUp = false;
					break;
				}
				// These commands always end with the motor on, whatever the act.
				mOn = true;
				break;

			// Command 9 returns before any output is touched and without updating parents.
			case SetCommands.VeryLong:		// not handled by a motor function
				return false;
			}

			// Execute the command and return

			if (!mOn)						// perform POWER off
			{
				TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";"+ mPower.mOutp.adr.GetLogString());					
				mPower.Activate(SetCommands.Off);
			}	
			else										// motor is moving perform power off after delay
			{
				// Out-of-range levels, including negative bytes, run for the full time.
				if (lvl > 100 || lvl < 0)
					lvl = 100;

				// Run time is scaled by the level percentage, e.g. mRuntime 30 and lvl 50 give 15;
				// run sleeps looptijd*1000 ms, so the unit is seconds.
				looptijd = (short)((float)mRuntime*lvl/100.0f);
				mTimer = new Thread(this, "MotFnc Timer");
				mTimer.setPriority(3);
				mTimer.start();
			}

			// Parents are only updated when power or direction actually changed; any unhandled cmd
			// keeps the state but, if the motor is on, still starts a new timer.
			if (mOn != prvOn || mUp != prvUp)
				UpdateParents(GenCons.UPDATE_STATE);

			return true;
		}
	}
	
	public void run()
	{
		try 
		{

			boolean Up;
			boolean On;

			// Copy the target state under the lock, so a later Do changing mUp or mOn cannot alter
			// the sequence this timer performs.
			synchronized (this)
			{
				Up = mUp;
				On = mOn;
			}

			byte powerstate = mPower.mOutp.toestand;

			do
			{
				// A power output at -1 is switched off first and rechecked every second until it
				// leaves -1; direction is only changed after that.
				if (powerstate == -1)			// switch the power off before changing direction
				{
					TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";"+ mPower.mOutp.adr.GetLogString());					
					mPower.Activate(SetCommands.Off);
					try { Thread.sleep(1000); } catch (Exception e) {}
					if (mStop)
					{
						mStop = false;
						return;
					}			
					powerstate = mPower.mOutp.toestand;
				}
			}
			while (powerstate == -1);

			if (Up)
			{
				TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";"+ mDirection.mOutp.adr.GetLogString());					
				mDirection.Activate(SetCommands.On);
			}
			else
			{
				TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";"+ mDirection.mOutp.adr.GetLogString());					
				mDirection.Activate(SetCommands.Off);
			}

			// Wait one second between setting the direction and applying power; a stop during this
			// wait leaves the power off.
			try { Thread.sleep(1000); } catch (Exception e) {}

			if (mStop)
			{
				mStop = false;
				return;
			}

			if (On)
			{
				TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";"+ mPower.mOutp.adr.GetLogString());					
				mPower.Activate(SetCommands.On);

				try { Thread.sleep(looptijd*1000); } catch (Exception e) {}

				if (mStop)
				{
					mStop = false;
					return;
				}

				TDSMain.cu.log.Log(LogNr.TDS, "A;" + adr.GetLogString() + ";"+ mPower.mOutp.adr.GetLogString());					
				mPower.Activate(SetCommands.Off);
			}
		}
		catch(Exception e)
		{
			TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + this.getClass().getName() + ": " + name);					
			e.printStackTrace();
		}
	}

	/** 
	 * Stop the timer of the object
	 */
	public void Stop()
	{
		if (mTimer != null && mTimer.isAlive())
		{
			mStop = true;
			try 
			{
				mTimer.interrupt();
				mTimer.join(1500);

				if (mTimer.isAlive())
					TDSMain.cu.log.Log(LogNr.Error, "MOTFNC Stop Can't stop: " + name);					
			}
			catch (Exception e)
			{
				TDSMain.cu.log.Log(LogNr.Warning, "Problem MOTFNC Stop Can't stop: " + name);					
			}
		}	
	}
	
	public void ChildChanged()
	{
		synchronized (this)
		{
			short toupdate = 0;
	
			boolean mOldOn = mOn;
			boolean mOldUp = mUp;
			if (mPower.mOutp.toestand == 0)
				mOn = false;
			else
				mOn = true;
	
			toestand = mPower.mOutp.toestand;
	
			if (mDirection.mOutp.toestand == 0)
				mUp = false;
			else
				mUp = true;
	
			// Error merge: the power output's error wins; the direction error is used when power
			// has none; two different non-zero errors give 2.
			byte error = 0;
			error = mPower.mOutp.mError;
			if (error == 0)
				error = mDirection.mOutp.mError;
			else if (mDirection.mOutp.mError != 0 && mDirection.mOutp.mError != error)
			{
				error = 2;
			}

			// Flag 512 lacks bit 1, so this update does not write the "S;" state log line.
			if (mOldUp != mUp || mOldOn != mOn)
				toupdate |= GenCons.UPDATE_CHILDCHANGED;
	
			if (error != mError)
			{
				mError = error;
				toupdate |= GenCons.UPDATE_ERROR;
			}
	
			if (toupdate != 0)
				UpdateParents(toupdate);
		}
	}

	public boolean IsState(TTFncSet fs, boolean FromButton)
	{
		// Error 3 makes every state check succeed.
		if (mError == Errors.ERROR_DEV_CENTRAL)
			return true;

		synchronized (this)
		{
			boolean blvl = false;
			if (fs.mLvl != 0)
				blvl = true;
	
			switch (fs.mAct)
			{
			case Actions.MTRSTARTSTOP:           
			case Actions.MTRCONT_STARTSTOP:                  return (mOn == blvl);
	
			case Actions.MTRUPSTOP:	        // Open
			case Actions.MTRCONT_UPSTOP:                   return ((mOn && mUp) == blvl);
	
			case Actions.MTRDOWNSTOP:
			case Actions.MTRCONT_DOWNSTOP: 	        // Close
	            return (mOn && !mUp) == blvl;
	
			case Actions.MTRUPDOWN:
				return (mUp == blvl);
			}
	
			return false;
		}
	}

	public byte[] GetCCTOutputReport(byte info)
	{
		byte[] mess = new byte[8];
		mess[0] = GuiConnection.CCTEOR;
		mess[1] = adr.centrale;
		mess[2] = TTDevs.MTRFNC;
		mess[3] = (byte)((adr.number & 0xFF00) >> 8);
		mess[4] = (byte)(adr.number & 0xFF);
		mess[5] = mError;
		
		if (mUp)
			mess[6] = Motor.MTR_UP;
		else 
			mess[6] = Motor.MTR_DOWN;
		
		if (mOn)
			mess[7] = (byte)255;
		else 
			mess[7] = (byte)0;

		return mess;
	}

	public void UpdateParents (short flags)
	{
		if ((flags & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE)
			TDSMain.cu.log.Log(LogNr.TDS, "S;" + adr.GetLogString() + ";" + GetLogBool(mOn) + ";" +  GetLogBool(mUp));

		// Update all control units
		UpdateCentralUnits();

		if (TDSMain.cu.mServerMan != null)
		{
			if (TDSMain.cu.mServerMan.mConnections.size() > 0)
			{
				TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, (byte)0));
			}
		}

		for (int i= 0; i < TDSMain.cu.Servussen.size(); i++)	
		{
			BusAddress servaddr = (BusAddress)TDSMain.cu.Servussen.get(i);
			if (servaddr == null)
				TDSMain.cu.log.Log(LogNr.Error, "Interface not defined as Servus");
			else
			{
				Interface serv = (Interface)TDSMain.cu.interfaces.get(servaddr);
				if (serv == null)
					TDSMain.cu.log.Log(LogNr.Error, "Servus interface not found");
				else
				{
					int busadrserv = serv.GetAddress().bus;

					Screen scr = serv.mScreen;
					if (scr == null)
						TDSMain.cu.log.Log(LogNr.Error, "Servus interface no screen found");
					else
					{
						if (scr.DevicesToUpdate.contains(this))
						{
							if (scr.mNewProtocol)
							{
								TDSOutputMessage omsg = new TDSOutputMessage (BusCommands.ExtReport, this, (byte)0);
								TDSMain.cu.busses[busadrserv].send(omsg);
							}
							else
							{
								// The old protocol gets two messages: info 55 (direction) then
								// info 6 (power), matching GetMsgData for command 0.
								TDSOutputMessage omsg = new TDSOutputMessage (BusCommands.Report, this, Actions.MTRUPDOWN);
								TDSMain.cu.busses[busadrserv].send(omsg);

								omsg = new TDSOutputMessage (BusCommands.Report, this, Actions.MTRSTARTSTOP);
								TDSMain.cu.busses[busadrserv].send(omsg);
							}
						}
					}
				}
			}
		}

		TDSUpdateQueue.push(this);
	}

	public byte[] GetMsgData(byte cmd, byte info)
	{
		if (cmd == BusCommands.ExtReport || cmd == BusCommands.DispReport)
		{
			byte mess[] = new byte[6];
			mess[0] = TTDevs.BUSMOTOR;
			// High nibble holds the control unit, low nibble the top of the number, e.g. centrale
			// 2 and number 0x0103 give 0x21, 0x03.
			mess[1] = (byte)(adr.centrale << 4 | (adr.number & 0xFF00) >> 8);
			mess[2] = (byte)(adr.number & 0xFF);
			mess[3] = mError;

			if (mUp)
				mess[4] = (byte)255;
			else
				mess[4] = (byte)0;
				
			if (mOn)
				mess[5] = (byte)255;
			else
				mess[5] = (byte)0;
				
			return mess;
		}

		// Command 0 answers one value: info 6 gives power, any other info gives direction; only
		// the low byte of the number is sent.
		if (cmd == BusCommands.Report)
		{
			byte[] mess = new byte[3];
			mess[0] = info;
			mess[1] = (byte)adr.number;

			if (info == Actions.MTRSTARTSTOP)
			{
				if (mOn)
					mess[2] = (byte)255;
				else
					mess[2] = (byte)0;
			}
			else
			{
				if (mUp)
					mess[2] = (byte)255;
				else
					mess[2] = (byte)0;
			}

			return mess;
		}

		TDSMain.cu.log.Log(LogNr.Warning, "No data available Command " + cmd + "in MotorFnc");
		return null;
	}
	
	public byte[] GetEthernetReport()
	{
		byte dir = 0;
		if (mUp)
			dir = 1;
		
		byte pow = 0;
		if (mOn)
			pow = 1;
		
		byte[] mess = new byte[3];
		mess[0] = mError;
		mess[1] = dir;
		mess[2] = pow;
		
		return mess;
	}
	
	/**
	 * Reads the layout GetEthernetReport writes: error, direction, power; returns the index just
	 * past these three bytes.
	 */
	public int ProcesEthernetMessage(byte[] buff, int index, byte ch)
	{
		boolean up = mUp;
		boolean on = mOn;
		
		short toupdate = 0;
				
		if (buff[index+1] == 0)
			mUp = false;
		else
			mUp = true;
		
		if (buff[index+2] == 0)
			mOn = false;
		else
			mOn = true;
		
		if (up != mUp || on != mOn)
			toupdate = GenCons.UPDATE_ETHERNET;
		
		if (mError != buff[index])
		{
			mError = buff[index];
			toupdate |= GenCons.UPDATE_ERROR;
		}
		
		if (toupdate != 0)
			UpdateParents(toupdate);

		return index+3;
	}

	public boolean getCondition(TTFncSet fs, byte con)
	{
		boolean blvl = false;
		if (fs.mLvl != 0)
			blvl = true;
	
		if (fs.mAct == 6)
		{
			if (mOn == blvl)
				return true;
		}
		else if (fs.mAct == 55)
		{
			if (mUp == blvl)
				return true;
		}
		
		return false;
	}

	/** Update the central units with the information of the child the object calling this method
	 * 
	 */	
	protected void UpdateCentralUnits()
	{
		// Only for devices of this control unit
		if (adr.centrale == TDSMain.cu.cpu)	
		{
			//find the centrale
			Enumeration e = TDSMain.cu.centrales.elements();
			while (e.hasMoreElements())
			{
				Centrale c = (Centrale)e.nextElement();
				c.Report(adr);
			}
		}
	}	
}
