/*
 * Reads raw frames from one bus device on its own thread and sorts them into two kinds by their
 * first byte. Frames starting with 0xFF are parsed into TDSInputMessage objects and pushed onto
 * TDSMain.cu.inputQueue; for addresses 1..199 they also update the per-address info and clear any
 * recorded error. All other frames are send-status reports whose second byte is stored as the
 * address's last error and passed to the matching Interface. mAdresInfo is shared with other
 * threads and guarded by locking the array itself. Setting NeedToStop ends the loop, after which
 * the device stream is closed. When the device name is "input.txt", frames are instead read as
 * text lines of comma-separated decimal byte values.
 */
package VelleTec;

import Constants.LogNr;

import Constants.Errors;

import Main.TDSMain;
import Main.UByte;

import ZendaTor.BusAddress;
import ZendaTor.InterfInfo;
import ZendaTor.Interface;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class TDSBusListener extends Thread
{
  /**
   * Opened by the constructor; run reads every frame from it and closes it once the loop ends.
   */
  FileInputStream rx;
  byte busNumber;
  String name;

  /**
   * Checked at the top of every loop pass and again before a frame is handled, so a frame read
   * after a stop request is dropped.
   */
  boolean NeedToStop = false;

  /**
   * Holds the second byte of the latest status frame, widened from a signed byte, so 0x96 is
   * stored as -106.
   */
  public int lasterror = 0;

  /**
   * Indexed directly by bus address; run only touches entries 1..199.
   */
  public InterfInfo mAdresInfo[];

  TDSBusListener(String devs, byte bus)
  {

    super(devs);
    name = devs;
    this.busNumber = bus;
    try
    {
      rx = new FileInputStream(devs);
    }
    catch (Exception e)
    {
      TDSMain.cu.log.Log(LogNr.Critical, "BUS "+busNumber+": Unable to open device for reading!");
    }
    // Every slot is filled up front so run can index any tracked address without a null check.
    mAdresInfo = new InterfInfo[200];
    for (int i=0;i<200;i++)
      mAdresInfo[i] = new InterfInfo();
  }

  public void run()
  {
    int test = 0;
    byte rcvbfr[] = new byte[500];

    BufferedReader inputstream = null;

    try
    {
      if (name.equals("input.txt"))
      {
        inputstream = new BufferedReader(new InputStreamReader(rx));
      }
    }
    catch (Exception ee)
    {
      TDSMain.cu.log.Log(LogNr.Error, "Bus reader open error " + ee.getMessage());
    }

    try
    {
      while (!NeedToStop)
      {
        int cnt = 0;
        if (name.equals("input.txt"))
        {
          if ( inputstream != null && inputstream.ready())
          {
            // A line such as "255,5,3,1" yields cnt 4 and rcvbfr {-1,5,3,1}, because
            // parseInt("255") cast to byte is 0xFF.
            String rcvbfrline = inputstream.readLine();
            try
            {
              // Replayed lines are paced 500 ms apart.
              currentThread().sleep(500);
            }
            catch (Exception ie)
            {
            }
            StringTokenizer toktok = new StringTokenizer(rcvbfrline,",");
            cnt = toktok.countTokens();
            for (int t=0;t<cnt;t++)
            {
              rcvbfr[t] = (byte)Integer.parseInt(toktok.nextToken());
            }
          }
          else
          {
            try
            {
              // No line is ready yet, so the reader polls again after one second.
              currentThread().sleep(1000);
            }
            catch (Exception ie)
            {
            }
          }
        }
        else
        {
          // Each read is treated as one whole frame; the -1 returned at end of stream fails the
          // cnt > 0 test and the loop simply reads again.
          cnt = rx.read(rcvbfr);
        }
        if (cnt > 0 && !NeedToStop)
        {

          // A leading 0xFF marks a received message; anything else is a status report about a
          // frame this unit sent.
          if (rcvbfr[0] == (byte) (0xFF))
          {
            int adres = UByte.ByteToShort(rcvbfr[1]);
            // Frames whose second byte is also 0xFF are neither parsed nor queued.
            if (rcvbfr[1] != (byte) (0xFF))
            {
              TDSInputMessage message = new TDSInputMessage(busNumber, rcvbfr, cnt);
              {

                // Addresses outside 1..199 skip the bookkeeping but the message is still queued
                // below.
                if ( adres > 0 && adres<200)
                {
                  if (message.command == BusCommands.Ready)
                  {
                    // Ready with no data resets the stored identity to zero, three or more bytes
                    // store the first three, and one or two bytes only log a warning and keep the
                    // old values.
                    if (message.data == null || message.data.length == 0)
                    {
                      mAdresInfo[adres].mTdsHigh = 0;
                      mAdresInfo[adres].mTdsLow = 0;
                      mAdresInfo[adres].mVersion = 0;
                    }
                    else
                    {
                      if ( message.data.length >= 3)
                      {
                        mAdresInfo[adres].mTdsHigh = message.data[0];
                        mAdresInfo[adres].mTdsLow = message.data[1];
                        mAdresInfo[adres].mVersion = message.data[2];
                      }
                      else
                      {
                        TDSMain.cu.log.Log(LogNr.Warning, "BUS "+busNumber+" Wrong info data, len="+message.data.length);
                      }
                    }
                  }

                  synchronized (mAdresInfo)
                  {
                    // A stored error above 100 means the interface was in error; any received
                    // message clears it, reprogramming the interface first unless the unit is
                    // starting or reloading, the error was UnKnowLastOK, or the message is itself
                    // Ready.
                    if (UByte.ByteToShort(mAdresInfo[adres].mLastError) > 100)
                    {
                      Interface interf = (Interface) TDSMain.cu.interfaces.get(new BusAddress(busNumber, (byte) adres, TDSMain.cu.cpu));
                      if (interf != null)
                      {
                        if (!TDSMain.cu.mStarting && !TDSMain.cu.mReloadNBT && mAdresInfo[adres].mLastError != Errors.UnKnowLastOK && message.command != BusCommands.Ready)
                        {
                          interf.ProgramInterface(null);
                        }
                        interf.SetError(Errors.ERROR_NO);
                      }
                    }
                    // Any message from the address proves it is reachable, so its error is reset
                    // here whatever the branch above did.
                    mAdresInfo[adres].mLastError = 0;

                  }
                }
                TDSMain.cu.inputQueue.push(message);
              }

            }
          }
          else
          {
            // Status frame layout is [address, tries or error number, command byte]; the low 5
            // bits of the third byte are logged as the command.
            int adres = UByte.ByteToShort(rcvbfr[0]);
            boolean update = false;

            if (adres > 0 && adres<200)
            {
              synchronized (mAdresInfo)
              {
                // update stays false when the value repeats, so SetError is only called when the
                // status changes.
                if (mAdresInfo[adres].mLastError != rcvbfr[1])
                {
                  mAdresInfo[adres].mLastError = rcvbfr[1];
                  update = true;
                }

                // Both branches record the value in lasterror; only the log level and wording
                // differ.
                if (rcvbfr[1] < 100)
                {
                  TDSMain.cu.log.Log(LogNr.Warning, "BUS "+busNumber+": Send "+rcvbfr[1]+" tries to intf "+rcvbfr[0]+"  command="+(rcvbfr[2]&0x1F));
                  lasterror = rcvbfr[1];
                }
                else
                {
                  TDSMain.cu.log.Log(LogNr.Error, "BUS "+busNumber+": Send errornr "+rcvbfr[1]+" to "+rcvbfr[0]+"  command="+(rcvbfr[2]&0x1F));
                  lasterror = rcvbfr[1];
                }

                if (update)
                {
                  Interface interf = (Interface) TDSMain.cu.interfaces.get(new BusAddress(busNumber, (byte) adres, TDSMain.cu.cpu));
                  if (interf != null)
                  {
                    interf.SetError(rcvbfr[1]);
                  }
                }
              }
            }
          }
        }
      }
      rx.close();
    }
    catch (IOException e)
    {
      // Any IOException from reading or closing ends the thread after this log line.
      TDSMain.cu.log.Log(LogNr.Critical, "BUS "+busNumber+": Stopped with reading!");
    }
  }
}
