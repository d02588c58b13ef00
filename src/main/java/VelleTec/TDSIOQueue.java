/*
 * Listens on /dev/iocmd for short text commands and runs the matching action. Each read is taken
 * as one command: the first character gives its length, the second selects the action, and the
 * third gives the option. 'K' with '1' broadcasts the network setup over UDP. 'P' selects reload,
 * the third state, an acknowledging beep, saving the log, or a full stop. 'S' with '1' beeps for
 * 500 ms. The loop runs until an IOException ends it.
 */
package VelleTec;

import Constants.LogNr;

import Main.TDSMain;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class TDSIOQueue implements Runnable
{
  /**
   * Stays null if the device cannot be opened.
   */
  BufferedReader buff = null;

  public TDSIOQueue()
  {
    FileInputStream rx;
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
      rx = new FileInputStream(mFile);
      buff = new BufferedReader(new InputStreamReader(rx));
    }
    catch (FileNotFoundException e)
    {
      System.out.println("ERROR unable to acces IO-CMD");
    }
  }


  public void run()
  {
    // Each read fills at most 20 chars, so a command has to arrive whole within one read.
    char[] cbuf = new char[20];
    int count = 0;
    try
    {
      while (true)
      {

        // The -1 returned at end of stream fails the count > 0 test, so the loop just reads again.
        count = buff.read(cbuf);

        if (count > 0)
        {

          // The first char is a decimal digit giving the full command length including itself, so
          // "3K1" has length 3. A non-digit gives -1, so the read is ignored.
          int lengte = Character.digit(cbuf[0], 10);
          // Reads are dropped on any mismatch: "3K1" read alone passes, but "3K13S1" arriving in
          // one read gives count 6 against length 3, so neither command runs.
          if (lengte == count)
          {
            switch (cbuf[1])
            {

              case 'K': // Broadcast IP configuration
                if (cbuf[2] == '1')
                {
                  try
                  {
                    DatagramSocket UDPsender = new DatagramSocket();
                    String mac = TDSMain.cu.mMacAddress;
                    String snr = TDSMain.cu.mSerieNummer;

                    String dns;
                    byte[] dnsbytes;
                    int nr;
                    int nr2;

                    FileInputStream fis = new FileInputStream("/teletask/system/ipsetup.cf");
                    // available() is taken as the file size, and only that many bytes are copied
                    // into the packet; the extra 10 bytes of the buffer are never sent.
                    nr = fis.available();
                    byte[] ipsetupbytes = new byte[nr+10];
                    fis.read(ipsetupbytes);
                    fis.close();

                    // The literal name "resolv.conf" is placed between the two file contents to
                    // mark where the DNS settings begin.
                    dns = "resolv.conf";
                    fis = new FileInputStream("/etc/resolv.conf");
                    nr2 = fis.available();
                    dnsbytes = new byte[nr2+10];
                    fis.read(dnsbytes);
                    fis.close();

                    // The payload is the MAC string, the serial string, the ipsetup bytes, the
                    // label and the resolv.conf bytes, back to back; string chars are cast to
                    // byte, so only their low 8 bits are kept.
                    byte[] bytes = new byte[mac.length() + snr.length() + nr + dns.length() + nr2];

                    for (int i = 0; i < mac.length(); i++)
                    {
                      bytes[i] = (byte) mac.charAt(i);
                    }
                    for (int i = 0; i < snr.length(); i++)
                    {
                      bytes[i + mac.length()] = (byte) snr.charAt(i);
                    }
                    for (int i = 0; i < nr; i++)
                    {
                      bytes[i + mac.length() + snr.length()] = ipsetupbytes[i];
                    }
                    for (int i = 0; i < dns.length(); i++)
                    {
                      bytes[i + mac.length() + snr.length() + nr] = (byte) dns.charAt(i);
                    }
                    for (int i = 0; i < nr2; i++)
                    {
                      bytes[i + mac.length() + snr.length() + nr + dns.length()] = dnsbytes[i];
                    }

                    byte[] badd =
                    {
                      (byte) 255, (byte) 255, (byte) 255, (byte) 255
                    };
                    InetAddress add = InetAddress.getByAddress(badd);
                    DatagramPacket p = new DatagramPacket(bytes, bytes.length, add, 55955);
                    UDPsender.send(p);
                    UDPsender.close();
                  }
                  catch (Exception ie)
                  {
                    // A missing file, an unset MAC or serial, or a socket failure is logged and
                    // the listener goes on to the next command.
                    TDSMain.cu.log.Log(LogNr.Error, "Error occured while broadcasting IP configuration: " + ie.getMessage());
                  }
                }
                break;
              case 'P':
                switch (cbuf[2])
                {

                  case 'R':
                    TDSMain.cu.setReloadNBT();
                    break;

                  case 'S':
                    TDSMain.cu.setServusNBT();
                    break;

                  // Acknowledges by resetting the log's error count and forcing mBeep on before a
                  // 100 ms beep, so this beep sounds even if beeping was turned off.
                  case 'B':
                    TDSMain.cu.log.mErrorCnt = 0;
                    TDSMain.cu.mIOCommands.mBeep = true;
                    TDSMain.cu.mIOCommands.Beep(100);
                    break;

                  case 'L':
                    TDSMain.cu.log.SaveLogNow();
                    break;

                  // Logs the request, starts a log save, waits up to 1.5 s for the log thread,
                  // then exits.
                  case 'X':
                    {
                      TDSMain.cu.log.Log(LogNr.Warning, "System stop request");
                      try
                      {
                        Thread.sleep(100);
                        TDSMain.cu.log.StartSave(true);
                        TDSMain.cu.log.mythread.join(1500);
                        Thread.sleep(100);
                      }
                      catch (Exception ie)
                      {
                      }

                      // Terminates the whole JVM with status 0, so the break after this block is
                      // never reached.
                      System.exit(0);
                    }
                    break;
                }
                break;

                // Belongs to the outer switch on the second character.
                case 'S':
                  if (!TDSMain.cu.PCDebug && cbuf[2] == '1') TDSMain.cu.mIOCommands.Beep(500);
                  break;
            }
          }
        }
      }
    }
    catch (IOException ee)
    {
      System.out.println("ERROR unable to acces IO-CMD");
    }

  }


}
