/*
 * Drives one serial bus: messages are queued with send, and a thread running run takes them one at
 * a time with pop, builds the frame with CreateMsg and writes it to the device, while a
 * TDSBusListener created in the constructor records per-address errors in mAdresInfo. After each
 * queued write the error entry of the addressed interface, indexed by the frame's first byte, is
 * compared with its previous value and passed to the matching Interface when it changed.
 * DirectSend, SetBaudRate and SearchInterface write outside the queue and poll the listener's
 * error fields instead. Writes lock on the bus object so frames from both paths do not interleave.
 */
package VelleTec;

import Constants.LogNr;

import Constants.Errors;

import Main.TDSMain;
import Main.UByte;

import ZendaTor.BusAddress;
import ZendaTor.InterfInfo;
import ZendaTor.Interface;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Bus coms.
 * the queue is fed by the interfaces.
 */
public class TDSBus implements Runnable
{
   /**
    * Codes sent after 0xff by SetBaudRate; they are command values, not bit rates.
    */
   public static final int BAUD_9600 = 101;
   public static final int BAUD_57600 = 102;

   public static final int MAX_MSG_DATALEN = 500;

   /**
    * Pending messages, unique by equals; its monitor guards the wait in pop and the size check in
    * WaitUntilEmpty.
    */
   protected Vector outputQ = new Vector();

   public boolean NeedToStop = false;

   protected FileOutputStream tx;

   protected byte busNumber = 0;

   private int mBaudRate = BAUD_9600;

   public TDSBusListener listener;

   /**
    * The name input.txt selects a mode that appends output to output.txt instead of the device.
    * The listener is created only after the output opens, so any failure leaves listener null and
    * is logged as critical.
    */
   public TDSBus(String devs, byte n)
   {
      busNumber = n;
      try
      {
         Thread.sleep(500);
         if(devs.equals("input.txt"))
            tx = new FileOutputStream("output.txt", true);
         else
           tx = new FileOutputStream(devs, true);
           try
           {
                Thread.sleep(300);
            }
            catch(Exception e) {}

           listener = new TDSBusListener(devs, busNumber);
      }
      catch(Exception e)
      {
           TDSMain.cu.log.Log(LogNr.Critical,"BUS "+busNumber+
                              " unable to open for writing");
      }
   }

   /**
    * Sends 0xff and the baud code directly, ahead of any queued message; a return of -1 means the
    * write itself failed.
    */
   public void SetBaudRate(int baud)
   {
      mBaudRate = baud;

      int res = DirectSend(new byte[] {(byte)0xff, (byte)mBaudRate});

      if(res == -1)
        TDSMain.cu.log.Log(LogNr.Error,"BUS "+busNumber+
            " failed to set the baudrate to " + mBaudRate);

   }

    /**
     * Adds the first cnt bytes as signed values and keeps the low 8 bits: 0x10, 0x20 and 0xF0 give
     * 16 + 32 - 16 = 32, so 0x20. A cnt past the array end logs a warning and returns the sum so
     * far.
     */
    public static byte ChSum(byte[] msg, int cnt)
    {
        int chsum = 0;
        try
        {
            for(int i = 0; i< cnt; i++)
                chsum += msg[i];
        }
       catch (Exception e)
       {
           TDSMain.cu.log.Log(LogNr.Warning,"Checksum not complete");

       }
        return (byte) chsum;
    }

   public void send(TDSOutputMessage m)
   {
        send(m, false);
   }

   /**
    * An equal message already queued is not added twice; with addend it is moved to the back, so
    * it is sent after everything queued before it.
    */
   public void send(TDSOutputMessage m, boolean addend)
   {
        synchronized(outputQ)
        {
            if(!outputQ.contains(m))
            {
                outputQ.addElement(m);
                outputQ.notify();
            }
            else if(addend)
            {
                outputQ.removeElement(m);
                outputQ.addElement(m);
                outputQ.notify();
            }
        }
   }

   /**
    * Blocks until a message is available and returns the oldest; NeedToStop is only rechecked
    * after a wake-up, and null is returned once it is set.
    */
   public TDSOutputMessage pop()
   {
        synchronized(outputQ)
        {
            do
            {
                if(outputQ.size() != 0)
                {
                    try
                    {
                        TDSOutputMessage omsg = (TDSOutputMessage) outputQ.elementAt(0);
                        outputQ.removeElementAt(0);
                        return omsg;
                    }
                    catch (ArrayIndexOutOfBoundsException e)
                    {
                        TDSMain.cu.log.Log(LogNr.Error,"BUS "+busNumber+" out of bound");
                    }
                    catch (Exception e)
                    {
                        TDSMain.cu.log.Log(LogNr.Error,"BUS "+busNumber+" Fault OutputMsg "+e.getMessage());
                    }
                }
                try
                {
                    outputQ.wait();
                }
                catch(InterruptedException e) {}
                catch(Exception e) { TDSMain.cu.log.Log(LogNr.Error,"BUS "+busNumber+" Problem OutputMsg "+e.getMessage());}

            }  while (!NeedToStop);
        }
        return null;
   }

   public void run()
    {
       if(TDSMain.cu.PCDebug)
         return;

       TDSOutputMessage m = null;
       byte[] sndbfr = null;
       short buff0;
       byte preverror;

        listener.start();
        boolean error;

        try
        {
            Thread.sleep(200);
        }
        catch(Exception e)
        {
        }

        // block for next message
        while(!NeedToStop)
        {
          m = pop();

          if(m != null)
          {
            /**
             * Prepare send message
             **/
            try
            {
                sndbfr = m.CreateMsg();
            }
            catch (Exception e)
            {
                sndbfr = null;
                TDSMain.cu.log.Log(LogNr.Error,"CreateMsg failed cmd="+m.command+" info="+m.info);
                e.printStackTrace();
            }
          }
          /**
           * send it on the actual bus
           **/
          if (m != null && sndbfr != null)
          {
              preverror = 0;
             error = false;

             // The first frame byte is the interface address; read unsigned it indexes that
             // interface's entry in mAdresInfo.
             buff0 = UByte.ByteToShort(sndbfr[0]);
             try
             {
              if (sndbfr != null)
              {
                 synchronized(listener.mAdresInfo)
                 {
                    // The old error is saved and the entry cleared so an error the listener
                    // records for this address can be told apart from the previous one.
                    preverror = listener.mAdresInfo[buff0].mLastError;
                    listener.mAdresInfo[buff0].mLastError = 0;
                 }

                 // Same lock as DirectSend, so queued frames and direct sends never mix on the
                 // line.
                 synchronized (this)
                 {
                  tx.write(sndbfr);
                  Thread.sleep(1);
                 }
              }
             }
             catch (Exception e)
             {
                  error = true;
             }

             synchronized(listener.mAdresInfo)
             {
               // Only a change is reported: an address that was in error and now stays 0 has its
               // interface cleared with SetError(0).
               if(listener.mAdresInfo[buff0].mLastError != preverror)
               {
                 Interface interf = (Interface)TDSMain.cu.interfaces.get(new BusAddress(busNumber, sndbfr[0],TDSMain.cu.cpu));
                 if(interf != null)
                      interf.SetError(listener.mAdresInfo[buff0].mLastError);
               }
            }
         }
        }
        // Shutdown order: tell the listener to stop, interrupt it, write 0xff 0xff, wait up to 2
        // seconds for it to end, then close the output.
        try
        {
            TDSMain.cu.log.Log(LogNr.Info,"Request Read to stop");
            // Stop the listener
            listener.NeedToStop = true;
            listener.interrupt();
            sndbfr = new byte[2];
            sndbfr[0] = (byte)0xff;
            sndbfr[1] = (byte)0xff;
            // Send a fake message
          tx.write(sndbfr);
          listener.join(2000);

            if(listener.isAlive())
                TDSMain.cu.log.Log(LogNr.Error,"unable to stop bus listener");
        tx.close();
        }
        catch(Exception e)
        {
            TDSMain.cu.log.Log(LogNr.Error,"problem to stop bus listener");
        }
    }

   /**
    * Writes past the queue and reports the listener's error: lasterror is cleared first, the write
    * is locked against run, and when no error has arrived yet it waits 100 ms before reading it.
    * Returns -1 on write failure and 0 when nothing was reported.
    */
   public int DirectSend(byte[] sndbfr)
   {
          listener.lasterror = 0;

        synchronized (this)
         {
          try
          {
             tx.write(sndbfr);
          }
          catch (IOException ee)
          {
              return -1;
          }
        }

          try
          {
                if(listener.lasterror == 0)
                Thread.sleep(100);
            }
            catch(Exception ee) {}

          return listener.lasterror;
   }

    public void ClearQueue()
    {
        synchronized (outputQ)
        {
            outputQ.clear();
        }
    }


   /**
    * Index is the unsigned bus address; a value outside mAdresInfo throws.
    */
   public InterfInfo GetInterfInfo(int index)
   {
        return listener.mAdresInfo[index];
   }

   /**
    * Probes one address with a direct send. The entry is first set to UnKnowLastOK or
    * UnKnowLastNOK to remember whether it was error-free, then the loop polls every 100 ms, at
    * most 10 times. With res 0 it waits until the entry becomes 0; with a nonzero res it waits
    * only while the entry still holds a marker.
    */
   public void SearchInterface(byte[] sndbfr, boolean FromDiagnostics)
   {
        int nr = -1;
        try
        {
        nr = UByte.ByteToShort(sndbfr[0]);

             if(listener.mAdresInfo[nr].mLastError == 0)
                listener.mAdresInfo[nr].mLastError = Errors.UnKnowLastOK;
             else
                listener.mAdresInfo[nr].mLastError = Errors.UnKnowLastNOK;

          // During a diagnostic search beeps and log writing are off; both the normal path and the
          // catch switch them back on.
          if(FromDiagnostics)
          {
                TDSMain.cu.mIOCommands.mBeep = false;
                TDSMain.cu.log.write = false;
          }

           int res = DirectSend(sndbfr);

           int teller = 0;

           while ((teller < 10) && ((listener.mAdresInfo[nr].mLastError != 0 ) || (res != 0)) && 
           		((listener.mAdresInfo[nr].mLastError == Errors.UnKnowLastOK) || (listener.mAdresInfo[nr].mLastError == Errors.UnKnowLastNOK) || (res==0)))
           {
               teller++;
               try
               {
                     Thread.sleep(100);
               }
               catch(Exception e)  { }
               
           }
           // When the send succeeded but the entry is still UnKnowLastNOK after the wait, it is
           // reset to 0.
           if(listener.mAdresInfo[nr].mLastError == Errors.UnKnowLastNOK && res==0)
        	   listener.mAdresInfo[nr].mLastError = 0;

           if(FromDiagnostics)
           {
                TDSMain.cu.mIOCommands.mBeep = true;
                TDSMain.cu.log.write = true;
           }
          }
          catch (Exception e)
            {
                if(FromDiagnostics)
            {
                TDSMain.cu.mIOCommands.mBeep = true;
                TDSMain.cu.log.write = true;
            }
            TDSMain.cu.log.Log(LogNr.Error,"Error searching interface busnr = "+busNumber+
                            ", adres = "+nr);
          }
    }

    /**
     * Marks every address UnKnowLastNOK; nothing happens when the listener was never created.
     */
    public void ClearInterfaceInfo()
    {
        if(listener != null)
        {
          for(int i = 0; i < listener.mAdresInfo.length; i++)
             listener.mAdresInfo[i].mLastError = Errors.UnKnowLastNOK;
        }
    }

    /**
     * Polls up to 50 times at 100 ms, about 5 seconds; an empty queue means every message has been
     * taken by pop, not necessarily written.
     */
    public void WaitUntilEmpty()
    {
        for(int i = 0; i < 50; i++)
        {
            synchronized(outputQ)
            {
                if(outputQ.size() == 0)
                    return;
            }
            try
            {
                Thread.sleep(100);
            }
            catch(Exception e) {}
        }
        TDSMain.cu.log.Log(LogNr.Warning,"AUTOBUS: Queue not empty");
    }

}
