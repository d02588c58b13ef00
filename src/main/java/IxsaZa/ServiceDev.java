/*
 * Runs a no-action timer: a background thread activates the function set mOutp once mDelay
 * milliseconds have passed since mLastReset, then restarts the count. toestand is -1 while the
 * timer is enabled and 0 while it is disabled. Both toestand and mLastReset are restored from
 * TDSMain.cu.mBackUp at construction and pushed back when they change. Do restarts the count on
 * SERVICE_RESET, and on SERVICE_CONTROL it enables or disables the timer, starting or stopping the
 * thread. The thread reads mOutp and mDelay, so both should be set before Start.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;
import Main.UByte;

public class ServiceDev extends TTDevice implements Runnable 
{
	public TTFncSet mOutp;
	private long mDelay;
	public long mLastReset;
	private Thread mThread;
	boolean mNeedToStop = false;
	/**
	 * Fifteen minutes in milliseconds: 1000 * 60 * 15 = 900,000.
	 */
	private long KWARTIER = 1000*60*15;
	public ServiceDev()
	{
		name = "Service device";
		adr = new TTAddress(TDSMain.cu.cpu,TTDevs.SERVICE,(short)0);
		byte[] temp = TDSMain.cu.mBackUp.get(adr);
		mError = 0;
		if (temp != null)
		{
			toestand = temp[0];
			// The backup holds toestand in byte 0 and mLastReset as eight big-endian bytes after
			// it, so bytes 1 to 8 of 0,0,0,0,0,0,1,0 give 256.
			mLastReset = UByte.ByteToLong(temp[1]) << 56 |
				UByte.ByteToLong(temp[2]) << 48 |
				UByte.ByteToLong(temp[3]) << 40 |
				UByte.ByteToLong(temp[4]) << 32 |
				UByte.ByteToLong(temp[5]) << 24 |
				UByte.ByteToLong(temp[6]) << 16 |
				UByte.ByteToLong(temp[7]) << 8 |
				UByte.ByteToLong(temp[8]); 
		}
		else
		{
			toestand = 0;
			mLastReset = System.currentTimeMillis();
		}
	}
	public void SetDelay(int kwartieren)
	{
		// The delay is given in quarters, so 4 gives 3,600,000 ms.
		mDelay = kwartieren * KWARTIER;
	}
	public void Start()
	{
		if (mOutp != null)
		{
			// The thread starts only while the timer is enabled (toestand -1) and an output
			// exists.
			if (toestand != -1)
				return;
			mThread = new Thread(this,"No action timer");
	        mThread.start();
		}
	}
	public void Stop()
	{
		if (mThread != null)
		{
			if (mThread.isAlive())
			{
				try
				{
					// The flag is set before the interrupt so that the loop exits once its sleep
					// is cut short, and join waits at most five seconds.
					mNeedToStop = true;
					mThread.interrupt();
					mThread.join(5000);
				}
				catch (Exception e)
				{
				}
		    }
		}
	}
	public void run()
    {
		mNeedToStop = false;
		while (!mNeedToStop)
		{
            long i = System.currentTimeMillis();
            if (i - mLastReset >= mDelay)
            {
        		if (i - mLastReset < KWARTIER * 144000)
        		{
					TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" +
							mOutp.mOutp.adr.GetLogString());
					mOutp.Activate(SetCommands.On);
					// Resetting to now starts the next period, and the backup push keeps it across
					// restarts.
					mLastReset = i;
					TDSMain.cu.mBackUp.push(this);
        		}
            }
            else
            {
            	// Sleeps a full quarter while more than one quarter remains, otherwise just the
            	// remainder. With a one-hour delay and 50 minutes elapsed, it sleeps 600,000 ms.
            	if (i - mLastReset + KWARTIER < mDelay) // more than one quarter left
            	{
            		try
            		{
            			Thread.sleep(KWARTIER);
            		}
            		catch(Exception e)
            		{
            		}
            	}
            	else
            	{
            		try
            		{
            			Thread.sleep(mDelay - (i - mLastReset));
            		}
            		catch(Exception e)
            		{
            		}
            	}
            }
		}
    }
	public boolean Do(int cmd,byte act,byte lvl,byte opt,byte[] data)
	{
		byte tempstate = toestand;
		// Any reset command except 6 restarts the count. Here the new time is pushed to the backup
		// only when the timer is enabled, because toestand does not change.
		if (act == Actions.SERVICE_RESET)
		{
			switch (cmd)
			{
				case 6: // absolute
					break;
				default:
					mLastReset = System.currentTimeMillis();
					if (toestand == -1)
						TDSMain.cu.mBackUp.push(this);
			}
		}
		else if (act == Actions.SERVICE_CONTROL)
		{
			switch (cmd)
			{
				case 1: // hard ON 
				case 2: // hard OFF
					// Commands 1 and 2 both toggle between enabled and disabled.
					if (toestand == 0)
						toestand = -1;
					else
						toestand = 0;
					break;
				case 0:
					toestand = 0;
					break;
				case 5: // ON
				case 7: // OFF
				case 0xFF: // COLLECTIVE ON
					// A non-zero level enables the timer and zero disables it.
					if (lvl != 0)
						toestand = -1;
					else
						toestand = 0;
					break;
				case 6: // stop 
					toestand = 0;
					break;
				case 3: // Tijdinput
				case 9: // Tijdinput
					return false;
				default:
					TDSMain.cu.log.Log(LogNr.Error,"Device " + name + "Wrong command: " + cmd);
					return false;
			}
		}
		// On a change, disabling stops the thread. Enabling restarts the count before Start so
		// that a full delay passes before the first activation.
		if (tempstate != toestand)
		{
			if (toestand == 0)
				Stop();
			else
			{
				mLastReset = System.currentTimeMillis();
				Start();
			}
			TDSMain.cu.mBackUp.push(this);
			UpdateParents(GenCons.UPDATE_STATE);
		}
		return true;
	}
	public void UpdateParents(short Set)
	{
		// The state line is logged only when Set carries none of the state, ethernet or error
		// flags, but the device is queued for update on every call.
		if ((Set & GenCons.UPDATE_STATE) != GenCons.UPDATE_STATE 
				&& (Set & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET
				&& (Set & GenCons.UPDATE_ERROR) != GenCons.UPDATE_ERROR)
						TDSMain.cu.log.Log(LogNr.TDS,"S;" + adr.GetLogString() + ";" +
								toestand);
		TDSMain.cu.updateQueue.push(this);
	}
	public boolean IsState(TTFncSet fs,boolean FromButton)
	{
		// A reset function set always counts as matching; otherwise the set's level must equal
		// toestand.
		if (fs.mAct== Actions.SERVICE_RESET)
			return true;
		if (fs.mLvl == toestand)
			return true;
		return false;
	}
}
