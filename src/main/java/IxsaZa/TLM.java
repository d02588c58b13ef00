/*
 * Runs a timed sequence of function sets on its own thread: On locks the device, sets toestand to
 * -1 and starts run, which for each set sleeps the matching delay in seconds and then sends On to
 * that set, optionally repeating the whole list. AddFncSet and AddDla are meant to be called in
 * pairs so that delay i belongs to set i. A second On while running sets mReset and interrupts the
 * sleep so the sequence restarts from the first set. Off and Stop clear toestand, interrupt the
 * thread and wait up to 1.5 s for it. The sequence thread and callers share toestand and mReset
 * under the device's monitor.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.util.Enumeration;
import java.util.Vector;

public class TLM extends TTDevice implements Runnable
{
	//=========================================================================
	boolean mRepeat;
	/**
	 * Set by an On that arrives while running; the run loop clears it and restarts at the first
	 * set without activating the set it was waiting on.
	 */
	boolean mReset = false;
	//=========================================================================
	Vector mActions = new Vector();//functionsets
	Vector mDelays = new Vector();//Integers
	/**
	 * Thread executing run; a new one is created on each fresh start.
	 */
	Thread tlmThread;
	//=========================================================================
	public TLM(String dname, short nr, boolean repeat)
	{
		name = dname;
		adr = new TTAddress((byte)0x0,TTDevs.TLM,nr);
		mRepeat = repeat;
		toestand = 0;
		mError = 0;
	}
	//=========================================================================
	public boolean AddFncSet(TTFncSet fs)
	{
		mActions.add(fs);
		return true;
	}
	//=========================================================================
	public void AddDla(int dla)
	{
		mDelays.add(new Integer(dla));
	}
	//=========================================================================
	protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		synchronized(this)
		{
			// Already running: request a restart instead of starting a second thread. The
			// interrupt is skipped when On comes from the sequence thread itself, since it would
			// set that thread's own interrupt flag and cut its next sleep.
			if (toestand == -1)
			{
				mReset = true;
				if (tlmThread!=null && tlmThread.isAlive() && tlmThread != Thread.currentThread())
				{
					tlmThread.interrupt();
				}	
				
				return true;
			}
			// A lock held by another central's id blocks the start.
			if (mLock!=0 && mLock!=TDSMain.cu.cpu){return false;}
			LockThis();
			toestand = -1;		
			tlmThread=null;
			tlmThread = new Thread(this, "TLM thread");
			tlmThread.start();
			return true;
		}
	}
	//=========================================================================
	protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data)
	{
		
		// Nothing is running, so the Off commands to all sets are not sent again.
		if (toestand==0) return true; 
		toestand=0;
		// Joining from the sequence thread would wait on itself, hence the thread check; the join
		// is bounded to 1500 ms and a thread still alive afterwards is only logged.
		if (tlmThread!=null && tlmThread.isAlive() && Thread.currentThread() != tlmThread)
		{
			try
			{
				tlmThread.interrupt();
				tlmThread.join(1500);
				if (tlmThread.isAlive())
				{TDSMain.cu.log.Log(LogNr.Error,"TLM Off Can't stop: " + name);}
			}
			catch (Exception e)
			{
				TDSMain.cu.log.Log(LogNr.Warning,"Problem TLM Off Can't stop: " + name);
			}	
		}
		synchronized(this)
		{
			TTFncSet fs;
			for (int i=0;i<mActions.size();i++)
			{
				fs = (TTFncSet)mActions.elementAt(i);
				if (fs!=null)
				{
					TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs.mOutp.adr.GetLogString());//log sub cmd
					fs.Activate(SetCommands.Off);
				}
			}
		}
		return true;
	}
	//=========================================================================
	protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data)
	{
		boolean tempstate=false;
		synchronized(this)
		{
			if (toestand==0) tempstate=true;
			// Starts when idle or when act is (byte)255, otherwise stops; an explicit Actions.OFF
			// overrides both because it is tested last.
			if (act==(byte)255) tempstate=true;
			if (act==Actions.OFF) tempstate=false;
		}
		if (tempstate)
		{
			return On(255,act,lvl,opt,data);
		} 
		else 
		{
			return Off(0,act,lvl,opt,data);
		}
	}
	//=========================================================================
	public void run()
	{
		
		try
		{
			int i=0;
			boolean cont=true;
			while (cont)
			{
				i=0;
				int slaaptijd=0;
				while (i<mActions.size() && cont)
				{					
					synchronized(this)
					{
						if (toestand!=-1) {cont=false; break;}
					}
					try 
					{
						// Delay i belongs to set i and is stored in seconds, so 5 becomes a 5000
						// ms sleep. An interrupt from On or Off ends up in the empty catch, and
						// the state check below decides what happens next.
						int st = ((Integer)mDelays.get(i)).intValue()*1000;//Time in s!
						if (st>0) 
						{
							slaaptijd+=st;
							Thread.sleep(st);
						}			
					} catch (Exception e) {}
					synchronized(this)
					{
						if (toestand==-1)
						{
							// A restart request skips the current set; i becomes -1 so the i++
							// below resumes at set 0.
							if (mReset==false)
							{
								TTFncSet fs2 = (TTFncSet)mActions.elementAt(i);
								if (fs2!=null)
								{
									TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fs2.mOutp.adr.GetLogString());//log sub cmd
									fs2.Activate(SetCommands.On);
								}
							}
							if (mReset == true)
							{
								mReset = false;
								i=-1;	
								// slaaptijd totals the milliseconds slept in this pass; if every
								// delay is 0 a restart or repeat would loop without pause, so a
								// 500 ms sleep is inserted.
								if (slaaptijd==0)
								{
									DoSafeTySleep();
								}
							}
						}
						else 
						{
							cont=false;
						}
					}
					i++;
				}
				if (cont)
				{
					// A non-repeating sequence ends after one full pass.
					if (mRepeat==false) {break;};
					if (slaaptijd==0)
					{
						DoSafeTySleep();
					}
				}
			}
			// Reached after a full non-repeating pass or once toestand left -1; the state change
			// is reported and the lock is released by setting it to 0.
			toestand = 0;
			UpdateParents(GenCons.UPDATE_STATE);   
			LockThis((byte)0);
		}
		catch (Exception e) 
		{
			TDSMain.cu.log.Log(LogNr.Error,"An Exception occured in the run method of "+this.getClass().getName() + ": " + name);
			e.printStackTrace();
		}
	}
	//=========================================================================
	private void DoSafeTySleep()
	{
		TDSMain.cu.log.Log(LogNr.Warning,"TLM restarting without sleep, sleeping for 0.5s");
		try
		{
			Thread.sleep(500);
		}
		catch (InterruptedException e){};
	}
	//=========================================================================
	public boolean IsState(TTFncSet fs, boolean FromButton)
	{
		synchronized(this)
		{
			// While another central holds the lock, the shared toestand answers: a set with
			// nonzero level matches when running, level 0 when idle; otherwise the liveness of the
			// local thread decides.
			if (mLock!=TDSMain.cu.cpu && mLock != 0)
			{
				if (fs.mLvl != (byte)0)
				{
					return (toestand != 0);
				}
				else
				{
					return (toestand==0);
				}
			}
			else
			{
				if (fs.mLvl==(byte)0)
				{
					if (tlmThread==null || tlmThread.isAlive()==false)
					{
						return true;
					}
				}
				else
				{
					if (tlmThread!=null && tlmThread.isAlive()==true)
					{
						return true;
					}
				}
			}
			return false;
		}
	}
	//=========================================================================
	public void Stop()
	{
		if (tlmThread!=null && tlmThread.isAlive())
		{
			toestand=0;
			try
			{
				tlmThread.interrupt();
				tlmThread.join(1500);
				if (tlmThread.isAlive())
				{
					TDSMain.cu.log.Log(LogNr.Error,"TLM Stop Can't stop: " + name);
				}
			}
			catch (Exception e)
			{
				TDSMain.cu.log.Log(LogNr.Warning,"Problem TLM Stop Can't stop: " + name);
			}	
		}
	}
	//=========================================================================
	protected void ForceReleaseLock(byte lockID)
	{
		// Stops the local sequence, then hands the lock to lockID; SetLock calls this when a lower
		// id takes over from this unit.
		Stop();
		mLock = lockID;
	}
	//=========================================================================
	protected void UpdateCentralUnits()
	{
		// Only the unit that holds the lock reports this address to every central.
		if (mLock==TDSMain.cu.cpu)
		{
			Enumeration e = TDSMain.cu.centrales.elements();
			Centrale c;
			while (e.hasMoreElements())
			{
				c = (Centrale)e.nextElement();
				c.Report(adr);
			}
		}
	}
//=========================================================================
}
