/*
 * Drives the /dev/iocmd output device with short text commands from a background loop. Each pass
 * first plays any pending beep, then flips the heartbeat output on or off and sleeps for an
 * interval chosen from the unit's state: 200, 500, 1000 or 2000 ms. Beep stores a duration and
 * interrupts myThread so the heartbeat sleep ends early; myThread must be set before Beep is
 * called. DoCmd and the beep-duration updates share the object's lock.
 */
package VelleTec;

import Main.TDSMain;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class TDSIOCommands implements Runnable
{
  OutputStream tx = null;
  public Thread myThread;

  /**
   * Pending beep length in ms; 0 means none. Set by Beep and reset to 0 by run once the beep has
   * played.
   */
  int mBeepTmo = 0;
  int mHBTmo = 1000;

  public boolean mBeep = true;

  public TDSIOCommands()
  {

    FileOutputStream rx;

    File mFile;

    try
    {
      mFile = new File("/dev/iocmd");
    }
    catch (Exception e)
    {
      System.out.println("ERROR unable to acces IO-CMD");
      mFile = null;
    }
    rx = null;
    try
    {
      tx = new FileOutputStream(mFile);
    }
    catch (FileNotFoundException e)
    {
      System.out.println("ERROR unable to acces IO-CMD");
    }
  }


  public void run()
  {
    // Flips every pass, so one full heartbeat cycle spans two sleeps, for example 4000 ms when
    // idle.
    boolean toggle = true;
    try
    {
      while (true)
      {

        if ( mBeepTmo != 0)
        {
          // With mBeep false only "3B1" is skipped; "3E1" and both off commands are still sent.
          if (mBeep)
          {
            DoCmd("3B1"); //Beep on
          }
          DoCmd("3E1");
          try { Thread.sleep(mBeepTmo); } catch (Exception ie){}
          DoCmd("3B0"); //Beep off
          DoCmd("3E0");
          synchronized(this) { mBeepTmo = 0; }
        }

        // Checked in priority order, so starting wins over reloading and reloading over the third
        // state.
        if (TDSMain.cu.mStarting)              // Heartbeat freq. depends on status of CU
          mHBTmo  = 200;
        else if (TDSMain.cu.mReloadNBT)        // Heartbeat freq. depends on status of CU
          mHBTmo  = 500;
        else if (TDSMain.cu.mServusNBT)        // Heartbeat freq. depends on status of CU
          mHBTmo  = 1000;
        else                                   // Heartbeat freq. depends on status of CU
          mHBTmo  = 2000;

        if (toggle)
        {
          DoCmd("3H1"); //Heartbeat on
        }
        else
        {
          DoCmd("3H0"); //Heartbeat off
        }

        if (toggle)
          toggle = false;
        else
          toggle = true;

        // The interrupt from Beep lands here and is swallowed, so the loop goes straight to the
        // next pass and plays the beep.
        try { Thread.sleep(mHBTmo); } catch (Exception ie){}
      }
    }
    catch (Exception e)
    {
      System.out.println("ERROR problem while running IO-CMD! : " + e.getMessage());
    }

  }

  public void Beep(int MilliSecTmo)
  {
    // In PC debug mode beeps are ignored altogether.
    if (TDSMain.cu.PCDebug) return;
    synchronized(this) { mBeepTmo = MilliSecTmo; }
    myThread.interrupt();
  }

  public void DoCmd(String scmd)
  {
    // Locking on this keeps commands from several threads from being interleaved on the device.
    synchronized(this)
    {
      try
      {
        tx.write(scmd.getBytes());
      }
      catch ( Exception e )
      {
        System.out.println("ERROR problem while accessing IO-CMD: " + e.getMessage());
      }
    }
  }

}
