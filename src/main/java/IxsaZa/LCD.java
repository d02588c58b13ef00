/*
 * Drives a bus text display that shows one "active device" at a time: the newest alarm message, a
 * linked sensor, the shared clock or the menu. Button and remote actions arrive in Do, which
 * either passes them to the active device, active sensor or active audio zone, or moves to another
 * device or page. Moving between devices goes through setActiveDevice, which relinks this display
 * as a parent. UpdateAll then restarts the timeout thread, sends LED status and redraws the text.
 * GetMsgData builds the byte payloads for the LCDString, DispData, PageSet and 0x87 commands. The
 * counter thread (run) waits and then returns the display to its first device, or on an Oled shows
 * alarms, the clock and finally switches the page off. Alarm list, active device, active sensor
 * and audio zone are shared with that thread and mostly guarded by synchronized(this).
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.LogNr;
import Constants.TTDevs;
import Constants.gb2312Convertor;

import Main.TDSMain;

import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSUpdateQueue;

import java.util.ArrayList;

/**
 * Many methods test for the Oled and Screen subclasses, so paging, wrap-around, timeouts and alarm
 * reporting depend on the runtime class.
 */
public class LCD extends TTDevice implements Runnable{

	/**
	 * Pages 0 to 3 hold buttons; SetPage clears the active device for any page below
	 * PAGENR_MESSAGES, and page 4 is forced while alarms are shown.
	 */
	public static final byte PAGENR_MESSAGES = 4;
	public static final byte PAGENR_SENSSETUP = 5;
	public static final byte PAGENR_KEYBOARD = 6;
	public static final byte PAGENR_OTHER = 7;
	
	/**
	 * Timeout thread running run(); StartTimeOut stops the old one first and only starts a new one
	 * once the old one is no longer alive.
	 */
	Thread mCounter;
	
	/**
	 * Cycled by actions 0x65/0x67 within 0..mPageCount-1, and set to switch number / 8 by
	 * CheckPageWithInput.
	 */
	public byte mPageNr = 0;
	public byte mPageCount;
	/**
	 * When true, getFirstActDev never starts on a sensor; it falls back to the clock, or to null
	 * on an Oled.
	 */
	public boolean mShowClock = true;
	/**
	 * List order is the cycling order used by getNextActDev and NextSensor.
	 */
	public ArrayList mSensList = new ArrayList(); //list with sensors linked for displaying
	public ArrayList mAudList = new ArrayList(); //list with audio zones linked for displaying
	
	/**
	 * Minutes until an Oled page is switched off: with 15, run waits 2 minutes, then 13 more on
	 * the clock, then sleeps; 0 means the page is never switched off.
	 */
	public byte mOledOffTime = 15;
	/**
	 * When true, SetPage puts the first parent Interface's LEDs into night mode on sleep and back
	 * out otherwise.
	 */
	public boolean mFBLedsOffWithDisplay = false;
	
	/**
	 * Only ALARM messages are kept, newest at index 0 because addAlarm inserts at the front.
	 */
	public ArrayList mAlarms = new ArrayList(); //list with alarms
	
	public TTDevice mActDev;					//one of alarm, sens(list), Clock or LCDMENU
	TTDevice mMenuStruct;						//menu structure if we are on the LCD
	
	/**
	 * Target of the sensor action codes and of IsState; independent of mActDev and chosen per page
	 * by SetPage or by actions 0x35/0x36.
	 */
	public Sensor mActSens;
	public AudZone mActAud;
	
	/**
	 * Last text returned by getLine for a message or sensor; clock and menu lines are not cached.
	 */
	private String mLine1 = "";
	private String mLine2 = "";
	
	public boolean mNewProtocol = false;	//set to true to use command 0x19
	
	/**
	 * mMenuStruct stays null with this constructor.
	 */
	public LCD ()
	{
		this.mError = 0;
	}
	
	/**
	 * Links this display as a parent of the shared clock and creates an LCDMENU bound to it.
	 */
	public LCD(byte cen, java.lang.String dname, short dnbr) 
	{
		name = dname;	
		adr = new TTAddress((byte)cen,TTDevs.LCD, dnbr);
        TDSMain.cu.mClock.AddParent(this);
		this.mError = 0;
		mMenuStruct = new LCDMENU(this);
	
	}

	
	/**
	 * The parent link to the old device is dropped unless it is the clock, which the constructor
	 * linked once. Only sensors and the menu get a new link. On an Oled the page then follows the
	 * device kind: page 0 when nothing is shown past the button pages, page 4 for a message, and
	 * page 5 for the Oled menu. The page change runs outside the lock.
	 */
	protected void setActiveDevice(TTDevice dev)
	{
		synchronized (this)
		{
			if (mActDev!=null && (!(mActDev instanceof Clock)))  //clock has multiple parents, remove only if on top level (was always added, no prob to remove...)
				mActDev.RemoveParent(this);
			
			mActDev = dev;
			
			if (mActDev!=null && (mActDev instanceof Sensor || mActDev == mMenuStruct))
				mActDev.AddParent(this);
		
		}
		
		if (this instanceof Oled)
		{
			if (mActDev == null)
				{if (this.mPageNr > 3)  SetPage((byte)0, false);}
			else if (mActDev instanceof Message)
			{
				if (this.mPageNr != 4)  SetPage((byte)PAGENR_MESSAGES, false);
			}
			else if (mActDev instanceof OLEDMENU)
			{
				if (this.mPageNr != 5)  SetPage((byte)PAGENR_SENSSETUP, false);
			}
		}

	}

	
	
	/**
	 * A true argument leaves any running timer untouched. run relies on this through
	 * UpdateAll(true, ...), so the counter thread never interrupts or joins itself. On a non-Oled
	 * display the timer only runs while the display is away from its first device. Once back on
	 * that device, the timer is just stopped.
	 */
	private void StartTimeOut(boolean fromtimeout)
	{
		if (fromtimeout)
			return;
				
		if ((this instanceof Oled) || mActDev != getFirstActDev())
		{
			Stop();
			
			synchronized (this)
			{
				// Stop gives up after about 11 joins of 300 ms, so the old thread can still be
				// alive here; then no new timer is started.
				if (mCounter!=null && mCounter.isAlive()) 
					TDSMain.cu.log.Log(LogNr.Error, "can't start counter thread on LCD (is still running)" + name);
		          else
		          {
		        	  mCounter = new Thread(this, "LCD Counter");
		        	  mCounter.setPriority(Thread.MIN_PRIORITY);
		        	  mCounter.start(); 
		          }
			}
		
		}
		else	Stop();
	}
	
	
	/**
	 * Index 1 selects the first line and any other index the second. Messages give their two
	 * texts, sensors their name and value, the clock time and date. The menu receives the index as
	 * an int, so values such as 15 reach it. With no active device or any other kind, it returns
	 * "".
	 */
	public String getLine(byte index)
	{
		synchronized (this)
		{
			if (mActDev != null)
			{
				if (mActDev instanceof Message)
				{
					Message m = (Message)mActDev;
					if (index == (byte)1)
					{
						mLine1 = m.mText1;
						return mLine1;
					}
					else
					{
						mLine2 = m.mText2;
						return mLine2;
					}
				}
				else if (mActDev instanceof Sensor)
				{
					Sensor sens = (Sensor)mActDev;
					if (index == (byte)1)
					{
						mLine1 = sens.getSensName16();
						return mLine1;
					}
					else
					{
						mLine2 = sens.getSensVal16();
						return mLine2;
					}
				}
				else if (mActDev instanceof Clock)
				{
					if (index == (byte)1)
						return ((Clock)mActDev).getTime();
					else
						return ((Clock)mActDev).getDate();
				}
				else if (mActDev instanceof LCDMENU)
				{
					return ((LCDMENU)mMenuStruct).getLine((int) index);
				}
				
			}
			return "";
		}
	}
	
	/**
	 * Takes the first candidate from getNextActDev(null), which is the first alarm or, on a
	 * non-Oled, the first sensor. A sensor is rejected while mShowClock is true. Example: no
	 * alarms, two sensors and mShowClock true give the clock on an LCD, or null on an Oled.
	 */
	protected TTDevice getFirstActDev()
	{
		TTDevice dev = getNextActDev(null);
		if (dev != null  && (!(dev instanceof Sensor) || !mShowClock)) 
			return dev;
		
		if (this instanceof Oled)  //for oled we don't return the clock here
			return null;
		else
			return TDSMain.cu.mClock;
	}
	
	
	/**
	 * Alarms take priority over sensors, and sensors are never offered on an Oled. A currentDev
	 * not in a list has index -1 and yields that list's first entry. After the last alarm an LCD
	 * wraps to the first while an Oled gets null, so alarms [A,B] with current B give A or null.
	 * If the alarm lookup throws, a warning is logged and the sensor list is tried.
	 */
	protected TTDevice getNextActDev(TTDevice currentDev)
	{
		synchronized (this)
		{
			if (mAlarms.size() >0)
			{
				try
				{
					int index = mAlarms.indexOf(currentDev);
					if (index == mAlarms.size()-1)
						if (this instanceof Oled) //for oled we don't wrap around to the first message
							return null;
						else
							return (Message)mAlarms.get(0);
					else
						return (Message)mAlarms.get(index +1);
				}
				catch(Exception e) {TDSMain.cu.log.Log(LogNr.Warning,"LCD Problem next alarm");}	
			}
			if (!(this instanceof Oled) && mSensList.size() >0)
			{
				int index = mSensList.indexOf(currentDev);
				if (index == -1)
					return (Sensor)mSensList.get(0);
				else if (index == mSensList.size()-1)
					return (Sensor)mSensList.get(0);
				else
					return (Sensor)mSensList.get(index +1);
			}
			
			return null;
		}
	}
	
		
	/**
	 * Non-alarm messages are shown but not stored. A repeated alarm is moved to the front rather
	 * than added twice. Screen displays also report the alarm on the bus before it is shown with a
	 * beep.
	 */
	public void addAlarm(Message dev)
	{
		synchronized (this)
		{
			if (dev.mMessageType == Message.ALARM)
			{
				int index = mAlarms.indexOf(dev);
				if (index !=-1) { mAlarms.remove(index);}
				mAlarms.add(0,dev);   //add to first position
			}
		}
		if (dev.mMessageType == Message.ALARM)
			if (this.getClass() == Screen.class)
				SendMsg(BusCommands.Report,(byte)1, dev.GetMsgData(BusCommands.Report,(byte)1));
		
		setActiveDevice(dev);
		UpdateAll(false, true);
	}
	
	/**
	 * Passing false removes the alarm without calling its Do. The display only moves on if this
	 * alarm was the one shown.
	 */
	public void removeAlarm(Message dev)
	{
		synchronized (this)
		{
			if ((dev instanceof Message) && (((Message)dev).mMessageType == Message.ALARM))
				if (mAlarms.contains(dev))
					ProcesMessageUpDown(dev,false);
		}
		UpdateLCD(false);
		UpdateParents(GenCons.UPDATE_STATE);
	}
	
	
	protected void UpdateLCD(boolean beep)
	{
		if (this.mNewProtocol)
		{
			SendMsg(BusCommands.DispData,(byte)0);
			if (mActDev != null && mActDev instanceof Message)
				for (byte i=1; i<= ((Message)mActDev).LineCount(); i++)
					SendMsg(BusCommands.DispData,i);
		}
		else
		{
			if (mActDev == null)
				return;
			
			// A buzzer frame is sent only when the caller asks to beep and a message is shown, as
			// addAlarm and ProcesMessageUpDown do.
			if ((mActDev instanceof Message) && (beep))	 //beep only for new Messages/Alarms 
			SendMsg(BusCommands.BuzzerActivate,((Message)(mActDev)).mBeeps);
		
			if ((mActDev instanceof Message) || (this.getClass() != Screen.class))
			{
				SendMsg(BusCommands.LCDString,(byte)1);
				SendMsg(BusCommands.LCDString,(byte)2);
				if (mActDev == mMenuStruct)
				{
					if (((LCDMENU)mMenuStruct).mMenuState == 7)
					SendMsg(BusCommands.LCDString,(byte)15);	
				}
				
			}
		}
	}
	
	/**
	 * Remote codes 36, 37 and 38 become the page actions 0x65 (previous), 0x66 (page 0) and 0x67
	 * (next) in Do; any other code is ignored.
	 */
	public void HandleRemote(int ActSw)
	{
		switch (ActSw)
		{
			case 37:
				this.Do(0xff,(byte)102,(byte)0,(byte)0,null);   //HAB
				break;
			case 38:
				this.Do(0xff,(byte)103,(byte)0,(byte)0,null);   //next
				break;
			case 36:
				this.Do(0xff,(byte)101,(byte)0,(byte)0,null);   //Prev
				break;	
		}
	}
	
	/**
	 * Paths that return early skip the timer restart at the end; all other paths restart or stop
	 * it through StartTimeOut(false). The result is the delegated device's answer, or true when
	 * this method switched or acknowledged a message.
	 */
	public boolean Do(int cmd,byte act,byte lvl,byte opt,byte[] data)
	{
		boolean retval = false;  //will be used when an operation might launch a screen switch
		
		
		switch (act)
		{
			// On a message, the message is acknowledged or skipped. On a sensor, its default up
			// action 21 runs only while the sensor is powered. On the menu, the action is passed
			// through unchanged.
			case 1: //On all home window 
				if (mActDev == null)
					return false;
				else if (mActDev instanceof Message)
				{
					ProcesMessageUpDown(mActDev,true);  //removes alarm or goes on to the next device for a message
					return true;
				}
				else if (mActDev instanceof Sensor)
					{
					Sensor tempsens = (Sensor)mActDev;
					if (tempsens.mPower)
						retval = mActDev.Do(cmd,(byte)21,lvl); //execute default Hi/Up action
					}
				else if (mActDev == mMenuStruct)
					mMenuStruct.Do(cmd,act,lvl,opt,data);
				break;
			case 2: //On all home window 
				if (mActDev == null)
					return false;
				if (mActDev instanceof Message)
				{
					ProcesMessageUpDown(mActDev,true);
					return true;
				}
				else if (mActDev instanceof Sensor)
					{
					Sensor tempsens = (Sensor)mActDev;
					if (tempsens.mPower)
						retval = mActDev.Do(cmd,(byte)22,lvl);  //execute default Lo/Down action
					}
				else if (mActDev == mMenuStruct)
					mMenuStruct.Do(cmd,act,lvl,opt,data);
				break;	
			// The menu can switch the active device while handling the action, so mActDev is
			// checked again afterwards and a resulting sensor gets action 26. Outside the menu,
			// this action steps to the next alarm or sensor.
			case 3: //Go to other function
				if (mActDev != null && mActDev == mMenuStruct)
				{
					mMenuStruct.Do(cmd,act,lvl,opt,data);
					if (mActDev instanceof Sensor)	//active device may have changed in the menu
						retval = mActDev.Do(cmd, (byte)26,lvl);
				}
				else
					{
						setActiveDevice(getNextActDev(mActDev));
						UpdateAll(false, false);
						return true;
					}
				break;
			// Actions 4 to 9 map to fixed sensor action codes and are ignored unless the shown
			// device is a sensor.
			case 4: //on Sensor
				if (mActDev != null && mActDev instanceof Sensor)
					retval = mActDev.Do(cmd, (byte)104,lvl);
				break;
			case 5: //on Sensor
				if (mActDev != null && mActDev instanceof Sensor)
					retval = mActDev.Do(cmd, (byte)30,lvl);
				break;
			case 6: //on Sensor
				if (mActDev != null && mActDev instanceof Sensor)
					retval = mActDev.Do(cmd, (byte)31,lvl);
				break;	
			case 7: //on Sensor
				if (mActDev != null && mActDev instanceof Sensor)
					retval = mActDev.Do(cmd, (byte)26,lvl);
				break;
			case 8: //On all home window 
				if (mActDev != null && mActDev instanceof Sensor)
					retval = mActDev.Do(cmd, (byte)25,lvl);
				break;
			case 9:
				if (mActDev != null && mActDev instanceof Sensor)
					retval = mActDev.Do(cmd, (byte)93,lvl); //execute toggle cool <-> heat
				break;	
			case 0x0b:    //open the menu structure, or pass on when already in it
				if (mActDev != null && mActDev instanceof LCDMENU)
				{
					mActDev.Do(cmd, act, lvl,opt,data);
					break;
				}
				else
				{
					// The menu is reset after becoming active so UpdateAll draws its first state.
					setActiveDevice(mMenuStruct);
					((LCDMENU)mMenuStruct).Reset();
					UpdateAll(false, false);
					return true;
				}
			// Audio actions are passed unchanged to the page's audio zone; with no zone the method
			// returns false without touching the timer.
			case 0x0c: //on Audio Zone
			case 0x0d:
			case 0x20:
			case 0x21:
			case 0x22:
			case 0x4d:
			case 0x4e:
			case 0x4f:
			case 0x50:  
			case 0x51:
			case 0x52:
			case 0x53:
			case 0x54:
			case 0x55:
			case 0x56:
			case 0x57:
			case 0x58:
			case 0x59:
				if (mActAud == null)
					return false;
				else
					{
						retval = mActAud.Do(cmd, act,lvl);
						break;
					}
			// 0x11 steps backwards through the audio zones (reverse true) and 0x10 forwards.
			case 0x11:
				setActiveAudio(NextAudio(true));
				UpdateAll(true, false);
				break;
			case 0x10:  
				setActiveAudio(NextAudio(false));
				UpdateAll(true, false);
				break;	
				
			// Acknowledges only a shown message; on anything else nothing happens and the timer is
			// not restarted.
			case 0x6e: 
				if (mActDev != null && mActDev instanceof Message)
				{
					ProcesMessageUpDown(mActDev,true);
					return true;
				}
				else
					return false;
			// These go to mActSens, the sensor tied to the current page, not to the device on the
			// text lines.
			case 0x15: //on Sensor
			case 0x16:
			case 0x1e:
			case 0x1f:
			case 0x32: 
			case 0x34:
			case 0x37:
			case 0x40: 
			case 0x68:
				
				if (mActSens == null)
					return false;
				else
				{
					retval = mActSens.Do(cmd, act,lvl);
					break;
				}
				
			// 0x36 steps backwards through the sensors and 0x35 forwards.
			case 0x36: 
				setActiveSensor(NextSensor(true));
				UpdateAll(true, false);
				break;	
			case 0x35: 
				setActiveSensor(NextSensor(false));
				UpdateAll(true, false);
				break;	
				
							
			case 0x65: //change page
				this.mPageNr--;
				// Stepping below page 0 wraps to the last page: with mPageCount 4, page 0 becomes
				// 3.
				if (this.mPageNr <0) this.mPageNr = (byte)(mPageCount -1);
				if (this.mPageNr >=mPageCount) this.mPageNr = (byte)0;
				SetPage(mPageNr,false); 
				UpdateAll(true, false);
				break;
			case 0x66: //change page
				SetPage((byte)0,false);
				UpdateAll(true, false);
				break;
			case 0x67: //change page
				this.mPageNr++;
				// With mPageCount 4, page 3 goes to 4 and wraps to 0; SetPage may still force page
				// 4 while alarms are shown.
				if (this.mPageNr >=mPageCount) this.mPageNr = (byte)0;
				SetPage(mPageNr,false); 
				UpdateAll(true, false);
				break;
			
			case 0x78: //OLED go to setup menu
				if (this instanceof Oled)
				{
					((OLEDMENU)mMenuStruct).Reset();  //Reset for return to first menu item
					setActiveDevice(mMenuStruct);
					UpdateAll(false, false);
					return true;
				}
				break;		
			case 0x6F: //next X (default channel x)
				setActiveDevice(getNextActDev(mActDev));
				UpdateAll(false, false);
				break;	
			case 0x70: //menu specific info commands
			case 0x71:
			case 0x72:
			case 0x73:
			case 0x74:
			case 0x75:
			case 0x76:
			case 0x77:
				// Info actions are ignored unless the menu is the shown device.
				if (mActDev == mMenuStruct)
					mMenuStruct.Do(cmd,act,lvl,opt,data);
				break;	
			
		}
		// Any handled action postpones the automatic return to the first device.
		StartTimeOut(false);
		return retval;
		
	}
	
	/**
	 * One timeout cycle. An interrupt during the first wait (from Stop) ends the thread without
	 * changing anything. On an LCD the display returns to its first device after 30 seconds. On an
	 * Oled with alarms, page 4 and the newest alarm are shown instead. Otherwise the Oled shows
	 * the clock on page 0 and waits out the remaining minutes before putting the page to sleep.
	 * All UpdateAll calls pass true, so this thread never restarts itself.
	 */
	public void run()
	{
		try
		{
			boolean mForcedEnd=false;
			
			try
			{
				if (this instanceof Oled)
				{
					// An off time of 1 minute shortens the first wait to 1 minute; every other
					// value waits 2 minutes before the clock is shown.
					if (mOledOffTime == 1)
						Thread.sleep(1 * 60 * 1000);
					else
						Thread.sleep(2 * 60 * 1000);
				}
				else
					Thread.sleep(30 * 1000);
			}
			catch (Exception e){
				mForcedEnd=true;
			}
			if (!mForcedEnd)
			{
				if (this instanceof Oled)
				{
					if (mAlarms.size() > 0)
					{
						SetPage((byte)4, false); //force messages page
						setActiveDevice((Message)mAlarms.get(0)); //switch to first message
						UpdateAll(true, false);
					}
					else
					{
						SetPage((byte)0, false); //turn back default page
						setActiveDevice(null);
						UpdateAll(true, false);			//show clock
						mForcedEnd=false;
						try   //wait the remaining off time on the clock
						{
							// Waits the off time minus the 2 minutes already spent: 15 gives
							// 1*60*13*1000 = 780000 ms. Values of 2 or less skip this wait.
							if (mOledOffTime > 2)
								Thread.sleep(1 * 60 * (mOledOffTime -2) * 1000); 
						}
						catch (Exception e){
							mForcedEnd=true;
						}
						// SetPage may still refuse to sleep when alarms are shown.
						if (!mForcedEnd && mOledOffTime >0)
							SetPage((byte)0,true); //switch off
					}
				}
				else
				{
					setActiveDevice(getFirstActDev());
					UpdateAll(true, false);
				}
			}
	       
		}
		catch (Exception e)
		{
		          TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + this.getClass().getName() + ": " + name);
		          e.printStackTrace();
		}
	}
	
	/**
	 * Interrupts the counter thread and waits 300 ms per round. The counter starts at 10 and
	 * breaks once it reaches zero, so there are at most 11 rounds, about 3.3 seconds. Afterwards
	 * it logs if the thread still lives. Runs on the caller's thread, typically from StartTimeOut.
	 */
	public void Stop()
	{
		
		int interruptcnt = 10;
		if (mCounter!=null && mCounter.isAlive())
		{
	    	try
	    	{
		        while (mCounter.isAlive())
		        {
		        	synchronized(this)
		            {
		        		mCounter.interrupt();        			//cause the waiting thread to continue
		        			
		            }
		           mCounter.join(300);
		           if (interruptcnt >0)
		        	   interruptcnt--;
		           else
		        	   break;
		        }
		        if (mCounter.isAlive())
		        	TDSMain.cu.log.Log(LogNr.Error,"LCD Stop Can't stop: " + name);
		        	
		     }
		     catch(Exception e)
		     {
		    	 TDSMain.cu.log.Log(LogNr.Warning,"Problem LCD Stop Can't stop: " + name);
		     }
				
		}  
	}
	
	//called to update linked items (screen when on Sensor)
	public void ChildChanged()
	{
		// Any linked child change redraws the text; parents are only queued while a sensor is
		// shown.
		UpdateLCD(false);
		if (mActDev!=null && mActDev instanceof Sensor)
        	UpdateParents(GenCons.UPDATE_STATE);   //update parents so icon can be switched correctly
   	}

	/**
	 * Codes 12, 13, 32, 33, 77, 88 and 89 are answered by the active audio zone, and 21, 22, 30,
	 * 31, 50, 52, 55, 64 and 104 by the active sensor. These answer false when that target is
	 * null. Other codes read the sensor on the text lines: 4 is power, 7, 8 and 9 are presets, 1
	 * is heat and 2 is cool. With two heat outputs in states 1 and 0, mHAction 2 (all must be on)
	 * gives false, while any other mode gives true. An empty heat list gives false in both modes.
	 */
	public boolean IsState(TTFncSet fs, boolean FromButton) 
    {
		synchronized (this)
		{
			//for Audio, temp and remaining there should always be an active object
	    	switch (fs.mAct)
	        {
	        	case 13:
	        	case 12: if (mActAud != null) return mActAud.IsState(fs, true);break;   //go to audio automatically
	        	case 33:
	        	case 32:
	        	case 77:
	        	case 88:
	        	case 89: if (mActAud != null) return mActAud.IsState(fs, true);break; //go to audio automatically
	        	case 22:
	        	case 21: 
	        	case 31:
	        	case 30: if (mActSens != null) return mActSens.IsState(fs, true); break;
	        	case 50:
	        	case 52: 
	        	case 55:
	        	case 104:
	        	case 64: if (mActSens != null) return mActSens.IsState(fs, true); break; 
	        		
	        	
	        	default:
	        		if (mActDev != null && mActDev instanceof Sensor)
	        		{
	        			Sensor sens = (Sensor)mActDev;
		        		switch (fs.mAct)
		        		{
			        		case 4: if (sens.mPower) return true; else return false;
			        		case 9: if (sens.mActPreset == Actions.TEMPSTANDBY) return true; else return false;
			        		case 7: if (sens.mActPreset == Actions.TEMPDAG) return true; else return false;
			        		case 8:	if (sens.mActPreset == Actions.TEMPNACHT) return true; else return false;
			        		
			        		case 1: 
			        			if (sens.mHAction ==2)	//all heat should be on
			        			{
			        				for (int i=0;i < sens.mHeat.size(); i++)
			        					if ((((TTFncSet)(sens.mHeat.get(i))).mOutp.toestand == 0))
			        						return false;
			        				if (sens.mHeat.size() > 0)
			        					return true;
			        				else
			        					return false;
			        			}
			        			else
			        			{
			        				for (int i=0;i < sens.mHeat.size(); i++)
			        					if ((((TTFncSet)(sens.mHeat.get(i))).mOutp.toestand != 0))
			        						return true;
			        				return false;
			        			} 
			        		case 2: 
			        			if (sens.mCAction ==2)
			        			{
			        				for (int i=0;i < sens.mCool.size(); i++)
			        					if ((((TTFncSet)(sens.mCool.get(i))).mOutp.toestand == 0))
			        						return false;
			        				if (sens.mCool.size() > 0)
			        					return true;
			        				else
			        					return false;
			        			}
			        			else
			        			{
			        				for (int i=0;i < sens.mCool.size(); i++)
			        					if ((((TTFncSet)(sens.mCool.get(i))).mOutp.toestand != 0))
			        						return true;
			        				return false;
			        			} 
			        		}
	        		}
	       }
			
			return false;
		}
	}

	/**
	 * A plain message just steps to the next device with a beep. An alarm is removed, and with
	 * setAlarmOf its own Do is called with zeros. If it was acknowledged or shown, the alarm now
	 * at the same index is shown, which is the one after it. Example: from [A,B,C], removing B
	 * shows C; from [A,B,C], removing C gives index 2 > 1, so A is shown. When no alarms remain,
	 * the first device is shown without a beep.
	 */
	protected void ProcesMessageUpDown(TTDevice dev, boolean setAlarmOf)
	{
		synchronized (this)
		{
			if (dev instanceof Message)
			{		
				if (((Message)dev).mMessageType == Message.MESSAGE)
				{
					setActiveDevice(getNextActDev(mActDev));
					UpdateAll(false,true);
				}
				else
				{			
					int index = mAlarms.indexOf(dev);
					if (index != -1)
					{
						mAlarms.remove(dev);  
						
						if (setAlarmOf)
							dev.Do(0,(byte)0, (byte)0, (byte)0);
						
						if (setAlarmOf || dev == mActDev)
							if (mAlarms.size() > 0)
							{
								if (index > mAlarms.size() -1)
									index = 0;
								
								TTDevice NxtMsg = (TTDevice)mAlarms.get(index);
								// Screen displays report the next alarm on the bus only when its
								// address function is 0x36.
								if ((this.getClass() == Screen.class) && NxtMsg.adr.fnc == 0x36 && ((Message)NxtMsg).mMessageType == Message.ALARM)
									SendMsg(BusCommands.Report,(byte)1, NxtMsg.GetMsgData(BusCommands.Report,(byte)1));

								setActiveDevice(NxtMsg);
								
								UpdateAll(false, true);	
							}
							else
							{
								setActiveDevice(getFirstActDev());
								UpdateAll(false, false);
							}
					}
				}
			}
			else												
				TDSMain.cu.log.Log(LogNr.Warning,"Processing next message, active device is clock");
		}
	}

	
	/**
	 * A device is chosen only when none is active, so an alarm added earlier stays shown; passing
	 * true leaves the timer alone.
	 */
	public void Initialize()   //called to startup the LCD (after set of first alarm so the screen is eventually first fed with alarm)
	{
		
		if (mActDev == null)
		{
			setActiveDevice(getFirstActDev());
			UpdateAll(true,false);
		}
		
		if (mMenuStruct !=null)
			((LCDMENU)mMenuStruct).CalcFirstSensIndex();  //void when no sensors directly linked to lcd (sensor parent not initialized yet...)
	}
	
	/**
	 * Returns to the first alarm, sensor or clock; passing true leaves the timer alone.
	 */
	public void HideMenuStruct()   //called to stop the current menu entry and return back to normal
	{
		setActiveDevice(getFirstActDev());
		UpdateAll(true,false);
	}
	
	/**
	 * Builds the payload for a bus command from the current state. It returns null for a DispData
	 * request without a shown message, or for a 0x87 request whose target is missing. Unknown
	 * commands are logged, and their payload stays null.
	 */
	public byte[] GetMsgData(byte cmd,byte info)
	{
		String text;
		
		byte [] databfr = null;
		
		if (cmd == BusCommands.LCDString) 
		{
			text  = (String)getLine(info);
			// Lines below 15 always produce 17 bytes: info, then 16 text bytes padded with zeros.
			if (info <15)
			{
				databfr = new byte[17]; 
				databfr[0] = info;  
				boolean unicode = false;

				int [] int_array; 

				int_array = new int [text.length() * 2];
				for (int i = 0; i < text.length(); i++)
				{
					char tempc = text.charAt(i);
					int MSB = (int) ((tempc & 0xFF00) >> 8); 
					int LSB = (int) (tempc & 0x00FF); 
					int_array[2*i]= MSB;
					int_array[(2*i)+1] = LSB; 
					if (MSB > 0) unicode = true;
				}

				int datbuffteller = 0;
				int ut = 0;
				// If any character has a nonzero high byte, wide characters become two GB2312
				// bytes. Two neighbouring single-byte characters share one 2-byte slot, and a
				// single-byte character before a wide one is padded with a space (32). So "A"
				// followed by a Chinese character gives 'A', 32, then the character's two GB2312
				// bytes.
				if (unicode)
				{
					while (ut < int_array.length && datbuffteller < 16) { 
						if (int_array[ut] != 0) { 
							byte [] tmp = gb2312Convertor.UniToGb2312(int_array[ut+1], int_array[ut]);
							databfr[datbuffteller + 1] = tmp[0]; 
							databfr[datbuffteller + 2] = tmp[1]; 
						}
						else { 		
							if ((ut +2)<int_array.length && (int_array[ut+2]==0)) { 
								databfr[datbuffteller + 1] = (byte) int_array[ut+1]; 
								databfr[datbuffteller + 2] = (byte) int_array[ut+3]; 
								ut += 2; //skip Unicode
							}
							
							else { 
								databfr[datbuffteller + 2] = 32; 
								databfr[datbuffteller + 1] = (byte) int_array[ut+1]; 
							}
						}
						datbuffteller = datbuffteller + 2; 	
						ut = ut + 2;	
					}
				}
				else { 			
					ut = 0; 
					// Plain text copies the low byte of at most 16 characters.
					while (ut < int_array.length / 2 && ut < 16) { 
						databfr[ut+1]=(byte) int_array[(2*ut)+1]; 
						ut++; 
					} 
				} 						
			}
			else
			{
				databfr = new byte[2]; //max length 
				databfr[0]=info;
				databfr[1]=(byte)(text.charAt(0));
			}
		}
		else if (cmd == BusCommands.DispData)
		{
			if (mActDev!= null && mActDev instanceof Message)
			{
				Message m = (Message)mActDev;
	
				// Header frame: 0, message number high then low byte, beep count, 0 for MESSAGE or
				// 1 for ALARM, line count and a trailing 0.
				if (info == (byte)0)  
				{
					databfr = new byte[7];
					databfr[0] = (byte) 0;  
					databfr[1] = (byte) (m.adr.number >> 8); 
					databfr[2] = (byte) (m.adr.number & 255); 
					databfr[3] = m.mBeeps;
					if (m.mMessageType == Message.MESSAGE)
						databfr[4] = 0;
					else
						databfr[4] = 1;
					databfr[5] = (byte) m.LineCount();  
					databfr[6] = 0;
							
					return databfr;
				}
								
				text = m.getLine(info);
				int len = text.length();
				// Trailing spaces and control characters are trimmed, but an all-blank line keeps
				// one character: "Hi  " becomes "Hi" and "   " becomes " ".
				while (len>0 && text.charAt(len-1)<=' ')  
					len--;
				if (len < text.length())
				{
					if (len == 0) len = 1;
					text = text.substring(0,len);
				}
				
				if (!(this instanceof Oled) && text.length() > 16) 
					text = text.substring(0, 16);
				
				byte [] int_array; 
				byte unicode = 0;
				
				
				byte temp1;
				byte temp2;
				byte n1;
				byte n2;
				
				int_array = new byte [text.length() * 2];
				
				// Each character is stored low byte first, so "AB" becomes 41 00 42 00. A nonzero
				// high byte or a low byte of 0x80 and up (negative as a byte) marks the line as
				// wide.
				for (int i = 0; i < text.length(); i++) { 
					char tempc = text.charAt(i); 
					int temp = (int) ((tempc & 0xFF00) >> 8); 
					temp1 = (byte) temp; 
					temp2 = (byte) (tempc & 0x00FF); 
					n1 = (byte) temp1; 
					n2 = (byte) temp2; 
					int_array[(2 * i) + 1] = n1; 
					int_array[(2 * i)] = n2; 			
					if (n1 != 0 || n2 < 0) unicode = 1; 
				}
				
				if (unicode == 1) {  
					databfr = new byte[int_array.length+4];
					// On a non-Oled, wide lines over 8 characters are capped at 20 bytes: a 4-byte
					// header plus 8 two-byte characters.
					if (!(this instanceof Oled) && text.length() > 8) //not oled, only  8
						databfr = new byte[20];
					
					databfr[0] = info;
					databfr[1] = (byte) (m.adr.number >> 8); 
					databfr[2] = (byte) (m.adr.number & 255); 
					databfr[3] = (byte) 1; 
					// next data will only contain provided bytes, not every second byte
					for( int i = 0; i < int_array.length && i + 4 < databfr.length; i++) {
						databfr[i+4] = int_array[i];
					}
				
				} 
				else { 		
					// Single-byte lines send one low byte per character after the 4-byte header,
					// whose fourth byte is 0.
					databfr = new byte[text.length() + 4]; 
					databfr[0] = info;
					databfr[1] = (byte) (m.adr.number >> 8); 
					databfr[2] = (byte) (m.adr.number & 255); 
					databfr[3] = (byte) 0; 
				
					int ut = 0; 
					while (((ut * 2) + 1) < int_array.length && ut < databfr.length) { 
						databfr[ut+4]= int_array[2*ut];
						ut++; 
					}
				}
				return databfr;
			}
			else
				return null;
		}
		else if (cmd == BusCommands.PageSet)
		{
			// Current page, then info: SetPage sends 1 to sleep and 0 to stay on.
			databfr = new byte[2]; 
			databfr[0] = this.mPageNr;
			databfr[1] = info;
		}	
		else if (cmd == (byte)0x87) 
		{
			if (info == 0x24 || info == 0x1f)
			{
				if (mActAud != null)
				{
					byte [] tempbfr = mActAud.GetMsgData(cmd,info);
					databfr = new byte[tempbfr.length+4];
					System.arraycopy(tempbfr,0,databfr,4,tempbfr.length);
					databfr[0] = 0x1e;  
					// Byte 1 holds the central number in the high nibble and bits 8-11 of the
					// display number in the low nibble. Central 2 with number 0x0105 gives 0x21
					// here and 0x05 in byte 2.
					databfr[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
					databfr[2] = (byte) (adr.number & 0xFF); 
					databfr[3] = info;
				} 
				return databfr;
			}
			else if (info == 0x1c || info == 0x14 || info == 0x40) 
			{
				if (mActSens != null)
				{
					byte [] tempbfr = mActSens.GetMsgData(cmd,info);
					databfr = new byte[tempbfr.length+4];
					System.arraycopy(tempbfr,0,databfr,4,tempbfr.length);
					databfr[0] = 0x1e;  
					databfr[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
					databfr[2] = (byte) (adr.number & 0xFF); 
					databfr[3] = info;
				} 
				return databfr;
			}
			else if (info == 0x78 || info == 0x0b) //methode + configuration
			{
				// Method and configuration data come from the shown device, but only while an
				// active sensor is also set.
				if (mActSens != null && mActDev!=null)
				{
					byte [] tempbfr = mActDev.GetMsgData(cmd,info);
					databfr = new byte[tempbfr.length+4];
					System.arraycopy(tempbfr,0,databfr,4,tempbfr.length);
					databfr[0] = 0x1e;  
					databfr[1] = (byte) ((adr.centrale << 4) | ((adr.number & 0xFF00) >> 8));
					databfr[2] = (byte) (adr.number & 0xFF); 
					databfr[3] = info;
				} 
				return databfr;
			}
			else 
				 TDSMain.cu.log.Log(LogNr.Warning,"OLED No LCD Info");	
		}
		else
			 TDSMain.cu.log.Log(LogNr.Warning,"LCD Command not found: " + cmd);
		return databfr;		
	}
	
	
	public void SetError(byte err)
	{
	}


	//push itself and send it properties to parents
	public void UpdateParents(short Set)
	{
		TDSUpdateQueue.push(this);
		
	}
	
	/**
	 * The timer is handled first, then LED status, then text, so a redraw from user action always
	 * postpones the timeout.
	 */
	public void UpdateAll(boolean starttimeout, boolean beep)   //called whenever all aspects on LCD should change
	{
		StartTimeOut(starttimeout);		
		SendMsg(BusCommands.SetLedStatus,(byte)0);	//for LCD always return status (it has no value)
		UpdateLCD(beep);
	}
	
	public void CheckPageWithInput(byte Sw)		//this updates page based on button pressed
	{
		byte ActPage=0;
		// Switches 0 to 49 select their page as switch / 8, so switch 19 shows page 2. The timer
		// restarts for any switch.
		if (Sw <=49)	//update current screen so we know what is pressed (only on the first pages)
		{
			ActPage = (byte) (Sw/8);
			if ( ActPage != mPageNr)
			{
				SetPage(ActPage, false);
				UpdateAll(false, false);
			}	
		}		
		StartTimeOut(false);  //restart timer for LCD
	}
	
	/**
	 * While alarms are shown outside the Oled menu, page 4 is forced and sleep is refused. Pages
	 * below 4 clear the active device. On a button page, the eight buttons Pg*8 to Pg*8+7 of the
	 * first parent Interface are queued. The first button whose card output is an LCD marks the
	 * page as a setup zone and fills the active sensor and audio zone from the first list entries
	 * when unset. Pages without such a button clear the active sensor.
	 */
	public void SetPage(byte Pg,boolean Sleep)
	{
		if (mAlarms.size() >0 && mActDev!=null && !(mActDev instanceof OLEDMENU))
		{
			mPageNr = 4;
			Sleep = false; //no off
		}
		else
			mPageNr = Pg;
		
		if (Sleep)
		{
			SendMsg(BusCommands.PageSet,(byte)1);
			
			if (mFBLedsOffWithDisplay)
				try
				{	
					// Exceptions when there is no parent or the parent is not an Interface are
					// ignored, so the page still changes.
					Interface intf = (Interface) parents.get(0);
					if (intf!=null)
					{
						intf.SetFBLedsNightMode(true);   //turn leds off
					}
				}
				catch (Exception e) {}
		}
		else
		{
			if (mFBLedsOffWithDisplay)
				try
				{	
					Interface intf = (Interface) parents.get(0);
					if (intf!=null)
						intf.SetFBLedsNightMode(false);   //turn leds on
				}
				catch (Exception e) {}
			
			SendMsg(BusCommands.PageSet,(byte)0);
		}
		
		if (mPageNr < PAGENR_MESSAGES)
			setActiveDevice(null);
		
		int k = Pg * 8;
		boolean setupzone = false;
		if (parents.size()>0 && mPageNr != PAGENR_MESSAGES) 
		{
			Interface intf = (Interface) parents.get(0);
			if (intf!=null)
				for (int i =k; i < (k+8); i++)
				{
					Button btn = (Button)intf.mButtons.get(new Byte((byte)i));
					if (btn!=null)
					{
						TDSUpdateQueue.pushDirect(btn);
						
						if (btn.mKort!=null  && btn.mKort.mOutp!=null && btn.mKort.mOutp instanceof LCD && !setupzone)
						{
							if (mSensList.size()>0 && mActSens==null)
							{
								// mActSens is assigned before the call, so setActiveSensor unlinks
								// and relinks the same sensor, which leaves it linked as a parent.
								mActSens = (Sensor)mSensList.get(0);
								setActiveSensor(mActSens);
							}
							if (mAudList.size()>0 && mActAud==null)
							{
								mActAud = (AudZone)mAudList.get(0);
								setActiveAudio(mActAud);
							}
								
							setupzone=true;
						}
					}
					
				}
		}
		
		if (!setupzone)  //no setup zone on this page
			setActiveSensor(null);
	}
	
	
	/**
	 * Moves the parent link from the old to the new sensor, then requeues the buttons of the
	 * current page outside the lock.
	 */
	public void setActiveSensor(Sensor Sens)
	{
		synchronized (this)
		{
			if (mActSens != null)
				mActSens.RemoveParent(this);
		
			mActSens = Sens;
			if (mActSens!= null)
				mActSens.AddParent(this);
		}
		UpdateLeds();
	}
		
	private void setActiveAudio(AudZone Audz)
	{
		synchronized (this)
		{
			if (mActAud != null)
				mActAud.RemoveParent(this);
			mActAud = Audz;
			if (mActAud != null)
				mActAud.AddParent(this);
		}
		UpdateLeds();
	}
	
	/**
	 * Queues the eight buttons of the current page directly: page 1 covers 8 to 15. Nothing is
	 * queued on the message page or without a parent.
	 */
	private void UpdateLeds()
	{	
		int k =(mPageNr*8);
		if (parents.size()>0 && mPageNr != PAGENR_MESSAGES)   //leds are OFF on message page
		{
		Interface intf = (Interface) parents.get(0);
			if (intf!=null)
				for (int i =k; i < (k+8); i++)
				{
					Button btn = (Button)intf.mButtons.get(new Byte((byte)i));
					if (btn!=null)
						TDSUpdateQueue.pushDirect(btn);
				}
		}
		
	}
	
	/**
	 * With no current sensor or one not in the list, the first sensor is returned; an empty list
	 * gives null. Reverse steps back with wrap-around, so [S0,S1,S2] from S0 gives S2, and forward
	 * from S2 gives S0.
	 */
	protected Sensor NextSensor(boolean reverse)
	{
		synchronized (this)
		{
			if (this.mActSens == null)
			{
				if (mSensList.size() > 0) 
					return (Sensor)mSensList.get(0); 
			}
			else
			{
				if (mSensList.size() >0)
				{
					int index = mSensList.indexOf(mActSens);
					if (index==-1) 
					{
						TDSMain.cu.log.Log(LogNr.Warning,"unexpected sensor for LCD");
						return (Sensor)mSensList.get(0);
					}
					
					if (reverse)
					{
						if (index == 0)
							return (Sensor)mSensList.get(mSensList.size()-1);
						else
							return (Sensor)mSensList.get(index -1);
					}
					
					if (index == mSensList.size()-1)
						return (Sensor)mSensList.get(0);
					else
						return (Sensor)mSensList.get(index +1);
				}
			}
			return null;
		}
	}
	
	/**
	 * Same stepping rules as NextSensor, applied to the audio zone list.
	 */
	protected AudZone NextAudio(boolean reverse)
	{
		synchronized (this)
		{
			if (this.mActAud == null)
			{
				if (mAudList.size() > 0) 
					return (AudZone)mAudList.get(0); 
			}
			else
			{
				if (mAudList.size() >0)
				{
					int index = mAudList.indexOf(mActAud);
					if (index==-1) 
					{
						TDSMain.cu.log.Log(LogNr.Warning,"unexpected audio for LCD");
						return (AudZone)mAudList.get(0);
					}
					
					if (reverse)
					{
						if (index ==0)
							return (AudZone)mAudList.get(mAudList.size()-1);
						else
							return (AudZone)mAudList.get(index -1);
					}
					
					if (index == mAudList.size()-1)
						return (AudZone)mAudList.get(0);
					else
						return (AudZone)mAudList.get(index +1);
				}
			}
			return null;
		}
	}
	
	
}
