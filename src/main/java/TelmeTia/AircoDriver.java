/*
 * Runs a subclass's `run` loop on its own thread and hands it outgoing messages through the shared
 * `inputQ`. `Start` creates and starts the thread. `Stop` sets `mNeedToStop`, interrupts the
 * thread and waits for it. `send` queues a message and interrupts the thread so it wakes up.
 */
package TelmeTia;

import Main.TDSMain;

import VelleTec.TDSOutputMessage;

import java.util.Hashtable;
import java.util.Vector;

public abstract class AircoDriver implements Runnable
{
  Thread myThread;
  boolean mNeedToStop = false;
  Hashtable mSensorList;
  Hashtable mSensorKeyList;
  String mIpAdres;
  int mPortNr;
  AircoInterface mInterface;
  Vector inputQ = new Vector();

  public abstract void SetSensors(Hashtable sensors);
  public abstract void run();

  public AircoDriver()
  {}

  public void Start()
  {
    myThread = new Thread(this , "Airco Driver thread");
    myThread.start();
  }

  public void Stop()
  {
    if(myThread != null && myThread.isAlive())
    {
      try
      {
        mNeedToStop = true;
        myThread.interrupt();
        // Waits at most 10 000 ms. If the thread is still alive after that, a failure is logged
        // and the licence is not checked in.
        myThread.join(10000);
      }
      catch(Exception ie)
      {}
    }
    if(myThread != null && myThread.isAlive())
      TDSMain.cu.log.Log(3 , "Could not stop AircoDriver");
    else
    {
      if(!mInterface.mTestMode)
        TDSMain.cu.CheckInLicentie("TDS15200");
    }
  }

  public void send(TDSOutputMessage m)
  {
    synchronized(inputQ)
    {
      // A message equal to one already queued is dropped. The interrupt wakes the driver thread if
      // it is sleeping, so the new message need not wait for the next poll.
      if(!inputQ.contains(m))
      {
        inputQ.addElement(m);
        if(myThread != null)
        {
          myThread.interrupt();
        }
      }
    }
  }

}
