/*
 * Polls a Daikin controller over HTTP on the driver thread and pushes changed unit states into the
 * interface. `SetSensors` must run first: it maps each zone number to a `DaikinDriverSensor` cache
 * and to the interface's sensor key, and it builds the status-request frame. Each loop pass either
 * posts a batch of queued `SensTarget` commands at once or, after a 5-second wait, the status
 * request. The reply's command word selects `ProcessStatusReport`, which feeds `DataChanged`
 * results into `AircoInterface.UpdateSensor`, or `ProcessSetReport`, which logs zones the
 * controller rejected. Lengths, commands and floats in the frames are little-endian.
 */
package TelmeTia;

import Constants.Actions;
import Constants.Errors;
import Constants.LogNr;

import Main.TDSMain;
import Main.UByte;

import IxsaZa.Sensor;
import IxsaZa.TempSensor;

import TDSHttp.HTTPURLConnection;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

 public class DaikinDriver extends AircoDriver
 {
  /**
   * `run` compares the reply's command word with `Rep_IU_Stat` and `Rep_IU_Sett`. The request
   * bytes 116,17,1 and 118,17,1 encode 70004 and 70006, the `Get_IU_Stat` and `Set_IU_Stat`
   * values.
   */
  private final int Get_IU_Conn = 70000;
  private final int Rep_IU_Conn = 70001;
  private final int Get_IU_Prop = 70002;
  private final int Rep_IU_Prop = 70003;
  private final int Get_IU_Stat = 70004;
  private final int Rep_IU_Stat = 70005;
  private final int Set_IU_Stat = 70006;
  private final int Rep_IU_Sett = 70007;
  /**
   * Status-request frame that `run` posts whenever the queue is empty. From byte 16 on, it holds
   * one bit per configured zone.
   */
  byte[] getBytes;

  public DaikinDriver(String ip , int port , AircoInterface parent)
  {
    mIpAdres = ip;
    mPortNr = port;
    mInterface = parent;
  }

   public void SetSensors(Hashtable sensors)
   {
     getBytes = new byte[32];
     getBytes[0] = 32; //msg length
     getBytes[4] = 116; //command low
     getBytes[5] = 17; //command mid
     getBytes[6] = 1; //command high
     mSensorList = new Hashtable(sensors.size());
     mSensorKeyList = new Hashtable(sensors.size());
     Enumeration keysen = sensors.keys();
     Enumeration e = sensors.elements();
     while(e.hasMoreElements())
     {
       Byte index = (Byte)keysen.nextElement();
       TempSensor tsen = (TempSensor)e.nextElement();
       Byte sensID = new Byte(tsen.mZone);
       mSensorList.put(sensID , new DaikinDriverSensor(tsen.mSystem));
       mSensorKeyList.put(sensID , index);
       int nr = sensID.intValue();
       // Sets the zone's bit in the bitmap. For example, zone 10 gives byte 10/8+16 = 17 and bit
       // 10%8 = 2, so `getBytes[17]` gains 0x04.
       int bnr = (nr / 8) + 16;
       byte result = getBytes[bnr];
       result |= (1 << (nr % 8));
       getBytes[bnr] = result;       
     }
   }

   public void run ()
   {
     InputStream is = null;
     OutputStream os = null;
     HTTPURLConnection h = null;
     URL url = null;
     int[] daikinIDs = null;
     while(!mNeedToStop)
     {
       try
       {
         TDSOutputMessage[] messages = null;
         byte cmd = 0;
         int teller = 0;
         boolean send = false;
         synchronized(inputQ)
         {
           // The oldest queued message fixes `cmd`, and every other queued message with the same
           // command joins this batch. Messages with other commands stay queued for later passes.
           if(inputQ.size() > 0)
           {
             send = true;
             messages = new TDSOutputMessage[inputQ.size()];
             daikinIDs = new int[inputQ.size()];
             java.util.Arrays.fill(daikinIDs, -1); // slots no zone fills
             TDSOutputMessage m = (TDSOutputMessage)inputQ.get(0);
             inputQ.remove(0);
             cmd = m.command;
             messages[teller] = m;
             teller++;
             for(int i = 0; i < inputQ.size(); i++)
             {
               TDSOutputMessage mess = (TDSOutputMessage)inputQ.get(i);
               if(mess.command == cmd)
               {
                 messages[teller] = mess;
                 teller++;
                 inputQ.remove(i);
                 // Steps back after the removal so the element that slid into slot `i` is not
                 // skipped.
                 i--;
               }
             }
           }
         }
         byte[] tosend = null;
         if(messages != null)
         {
           switch(cmd)
           {
             case BusCommands.SensTarget:
               // Each zone record is 24 bytes after a 32-byte header. Two messages give 32 + 24*2
               // = 80 bytes, so byte 0 is 80 and bytes 1–3 are zero.
               tosend = new byte[32 + (6 * 4) * teller];
               tosend[0] = (byte)(tosend.length & 0xff);
               tosend[1] = (byte)((tosend.length & 0xff00) >> 8);
               tosend[2] = (byte)((tosend.length & 0xff0000) >>16);
               tosend[3] = (byte)((tosend.length & 0xff000000) >> 24);
               tosend[4] = 118; //command low
               tosend[5] = 17; //command mid
               tosend[6] = 1; //command high
               tosend[8] = (byte)teller;         
               int start = 32;
               for(int i = 0; i < teller; i++)
               {
                 if(messages[i] != null)
                 {
                   Sensor sens = (Sensor)messages[i].reportdev;
                   tosend[start] = sens.mZone;
                   daikinIDs[i] = UByte.ByteToShort(sens.mZone);
                   start++;
                   start++;
                   start++;
                   start++;//skip modecomplex
                   tosend[start] = (byte)0xff; //status
                   start++;
                   start++;
                   start++;
                   start++; //skip holiday
                   // The power byte is 1 only while the sensor is on and not protected.
                   if(sens.mPower && !sens.mProtection)
                     tosend[start] = 1; //status
                   else
                     tosend[start] = 0; //status
                   start++;
                   start++; //skip mode1
                   tosend[start] = getSensMode(sens);
                   start++;
                   start++; //skip mode3
                   start++;
                   start++;
                   start++;
                   start++;//skip mode4
                   // `mDisplayTarget` is in tenths with 273 degrees added, matching
                   // `DaikinDriverSensor.BytesToFloat`. For example, 2950 gives 295.0 - 273 =
                   // 22.0.
                   double val = sens.mDisplayTarget / 10.0 - 273.0;
                   byte[] floatval = FloatToBytes((float)val);
                   // `FloatToBytes` returns the most significant byte first, so the bytes are
                   // written reversed to go out little-endian. For example, 22.0f is 0x41B00000
                   // and is sent as 00 00 B0 41.
                   tosend[start] = floatval[3];
                   tosend[start + 1] = floatval[2];
                   tosend[start + 2] = floatval[1];
                   tosend[start + 3] = floatval[0];
                   start += 4;
                   if(val < 16 || val > 32) // out of range: clear stored target so the next report is applied
                   {
                     DaikinDriverSensor dds = (DaikinDriverSensor)mSensorList.get(new Byte(sens.mZone));
                     dds.target1 = 0;
                     dds.target2 = 0;
                     dds.target3 = 0;
                     dds.target4 = 0;
                   }
                   tosend[start] = getSensSpeed(sens);
                   start++;
                   tosend[start] = getSensDirection(sens);//direction
                   start++;
                   start++;//skip timerdata
                   start++;
                 }
                 else
                   daikinIDs[teller] = -1;
               }
             break;
           }
         }
         else
         {
           // With nothing queued, the fixed status request built by `SetSensors` is posted.
           tosend = getBytes;
         }
         boolean interrupted = false;
         // A batch goes out immediately. Otherwise the loop waits 5 s, and an interrupt from
         // `send` restarts the loop so the queued message is taken on the next pass.
         if(!send) //only sleep if nothing to send
         {
           try
           {
             Thread.sleep(5000);
           }
           catch(Exception ie)
           { interrupted = true; }
         }
         if(mNeedToStop)
           return;
         if(interrupted)
           continue;

         // A new HTTP connection carries each exchange, with the raw frame as the POST body. The
         // `finally` block closes the streams and disconnects.
         url = new URL("http://" + mIpAdres + ":" + mPortNr);
         h = new HTTPURLConnection(url);
         h.setRequestMethod("POST");
         h.setRequestProperty("Content-Length" , String.valueOf(tosend.length));
         h.setRequestProperty("Content-Type" , "application/octet-stream");
         h.setDoOutput(true);
         os = h.getOutputStream();
         os.write(tosend);
         os.flush();
         h.connect();
         try
         {
           // An interrupt during this 1 s wait abandons the reply and restarts the loop. The
           // `finally` block still closes the streams.
           Thread.sleep(1000); // Wait till reply is there
         }
         catch(Exception ie)
         { interrupted = true; }
         if(mNeedToStop)
           return;
         if(interrupted)
           continue;
         is = h.getInputStream();
         byte[] lengteBytes = new byte[4];
         is.read(lengteBytes);
         byte[] cmdBytes = new byte[4];
         is.read(cmdBytes);
         // Both header words are little-endian. For example, bytes 0x75 0x11 0x01 0x00 give 117 +
         // 4352 + 65536 = 70005, which is `Rep_IU_Stat`.
         int lengte = UByte.ByteToShort(lengteBytes[0]) + (UByte.ByteToShort(lengteBytes[1]) << 8) + (UByte.ByteToShort(lengteBytes[2]) << 16) + (UByte.ByteToShort(lengteBytes[3]) << 24);
         int command = UByte.ByteToShort(cmdBytes[0]) + (UByte.ByteToShort(cmdBytes[1]) << 8) + (UByte.ByteToShort(cmdBytes[2]) << 16) + (UByte.ByteToShort(cmdBytes[3]) << 24);
         if(lengte < 8)
           continue;
         ByteArrayOutputStream received = new ByteArrayOutputStream();
         byte[] buffer = new byte[1024];
         // The length includes the 8 header bytes already read, so only the rest is read. If the
         // stream ends early, the loop stops and the shorter body is still processed.
         int remaining = lengte - 8;
         while(remaining > 0)
         {
           int n = is.read(buffer , 0 , Math.min(buffer.length , remaining));
           if(n < 0)
             break;
           received.write(buffer , 0 , n);
           remaining -= n;
         }
         byte[] result = received.toByteArray();
         switch(command)
         {
           case Rep_IU_Stat:
             ProcessStatusReport(result);
           break;
           case Rep_IU_Sett:
             ProcessSetReport(result , daikinIDs);
           break;
           default:
             TDSMain.cu.log.Log(LogNr.Error , "Received unknown command from Daikin Interface, command = " + command);
           break;
         }
         // After a reply is handled, a previously flagged interface error is cleared. The cached
         // temperature and error bytes are zeroed, so the next report counts them as changed
         // unless they are zero, and the sensors are refreshed.
         if(mInterface.mError != 0)
         {
           Enumeration e = mSensorList.elements();
           while(e.hasMoreElements())
           {
             DaikinDriverSensor ddsen = (DaikinDriverSensor)e.nextElement();
             ddsen.temp1 = 0;
             ddsen.temp2 = 0;
             ddsen.temp3 = 0;
             ddsen.temp4 = 0;
             ddsen.errstatus = 0;
           }
           mInterface.SetError(Errors.ERROR_NO);
         }
       }
       catch(MalformedURLException mfue)
       {}
       catch(IOException ioe)
       {
         // Any I/O failure flags `BUS_ERR_SND_NOTFOUND` on the interface, whether or not the URL
         // was built. The block above clears that flag after the next handled reply.
         if(url != null)
           TDSMain.cu.log.Log(LogNr.Error , "Daikin Interface not found on " + url.toString());
         else
           TDSMain.cu.log.Log(LogNr.Error , "Daikin Interface not found");
           mInterface.SetError(Errors.BUS_ERR_SND_NOTFOUND);
       }
       catch(Exception e)
       {}
       finally
       {
         try
         {
           if(os != null)
             os.close();
           if(is != null)
             is.close();
         }
         catch(IOException ioex)
         {}
         if(h != null)
           h.disconnect();
       }
     }
   }

   /**
    * `report` is the body after the 8-byte header. Byte 20 holds the record count, and records
    * start at offset 24 and are 32 bytes apart. For example, three records sit at 24, 56 and 88. A
    * report too short for its count ends processing silently in the catch.
    */
   private void ProcessStatusReport(byte[] report)
   {
     try
     {
       int aantal = report[20];
       int start = 24;
       for(int i = 0; i < aantal; i++)
       {
         start = ProcessStatusReport(start , report);
       }
     }
     catch(Exception e)
     {}
   }

   /**
    * Zones missing from `mSensorList` are skipped but still advance `start`. The offsets used by
    * `DataChanged` count from the position 4 bytes past the zone byte.
    */
   private int ProcessStatusReport(int start , byte[] report)
   {
     byte nr = report[start];
     start = start + 4;
     Byte sensID = new Byte(nr);
     if(mSensorList.containsKey(sensID)) // only the configured daikin sensors
     {
       DaikinDriverSensor dds = (DaikinDriverSensor)mSensorList.get(sensID);
       boolean[] result = dds.DataChanged(report , start);
       if(result[0] || result[1] || result[2])
       {
         mInterface.UpdateSensor((Byte)mSensorKeyList.get(sensID) , dds , result);
       }
     }
     start += 28;
     return start;
   }

   private void ProcessSetReport(byte[] report , int daikinIDs[])
   {
     for(int i = 0; i < daikinIDs.length; i++)
     {
       if(daikinIDs[i] != -1)
       {
         // The failure bitmap starts at body offset 13, and a set bit marks a zone whose setting
         // failed. For example, zone 10 is bit 2 of byte 14.
         int nr = 13;
         nr += (daikinIDs[i] / 8);
         byte result = report[nr];
         int bitnr = daikinIDs[i] % 8;
         if((result & (1 << bitnr)) != 0)
         {
           TDSMain.cu.log.Log(LogNr.Error , "Failed to set Daikin zone " + daikinIDs[i]);
         }
       }
     }
   }

   /**
    * Codes match DaikinDriverSensor.getSpeed: for mSystem 2, 1 is TEMPSPHIGH; for 3, 1 is
    * TEMPSPMED and 2 is TEMPSPHIGH.
    */
   private byte getSensSpeed(Sensor sens)
   {
     switch(sens.mSystem)
     {
       case 2: //1 speed standard
         switch(sens.mSpeedMode)
         {
           case Actions.TEMPSPAUTO:
           {
             byte tmpAct = sens.getAction();
             if((tmpAct & 0x80) != 0) //Direction on
             {
               if((tmpAct & 0x40) != 0) // Speedplus on
                 return 1; // kalm
               else  // speedplus off
                 return 0; // normaal
             }
             else //Direction off
             {
               if((tmpAct & 0x04) != 0) // Speedplus on
                 return 1; // kalm
               else //Speedplus off
                 return 0; // traag
             }
           }
           case Actions.TEMPSPHIGH:
             return 1; // kalm
           default:
             return 0; // traag
         }
       case 3: //2 speed standard
         switch(sens.mSpeedMode)
         {
           case Actions.TEMPSPAUTO:
           {
             byte tmpAct = sens.getAction();
             // Which flag bits count depends on bit 0x80 of the action byte. With it set, 0x40 is
             // speed-plus and 0x20 is speed-min; without it, 0x04 and 0x02 are.
             if((tmpAct & 0x80) != 0) //Direction on
             {
               if((tmpAct & 0x40) != 0) // Speedplus on
                 return 2; // sterk
               else if((tmpAct & 0x20) != 0) // Speedmin on
                 return 1; // kalm
               else  // speedplus off and speedmin off -> normaal
                 return 0; //niks
             }
             else //Direction off
             {
               if((tmpAct & 0x04) != 0) // Speedplus on
                 return 2; // sterk
               else if((tmpAct & 0x02) != 0) // Speedmin on
                 return 1; // zwak
               else //Speedplus off
                 return 0; //niks
             }
           }
           case Actions.TEMPSPMED: // 1 / 2
             return 1;
           case Actions.TEMPSPHIGH: //2 /2
             return 2;
           default: // Speedmin / Speedplus off
             return 0;
         }
       default:
         return 0;
     }
   }

   private byte getSensDirection(Sensor sens)
   {
     // Swing goes out as 7; any other value passes through.
     if(sens.mDirection == Actions.TEMPDIRSWING)
       return 7;
     else
       return sens.mDirection;
   }

   private byte getSensMode(Sensor sens)
   {
     // Inverse of DaikinDriverSensor.getMode: vent 1, heat 2, cool 4; auto goes as 4 when
     // cooling, else 2.
     switch(sens.mMode)
     {
       case Actions.TEMPAUTO: // auto
         if(sens.mCooling) //COOL
           return 4;
         else
           return 2;
       case Actions.TEMPHEAT:
       return 2;
       case Actions.TEMPCOOL:
       return 4;
       case Actions.TEMPVENT:
       return 1;
       default:
       return 2;
     }
   }

   /**
    * Returns the IEEE 754 bits of `f`, most significant byte first. The binary string is
    * left-padded to 32 digits because `toBinaryString` drops leading zeros.
    */
   private byte[] FloatToBytes(float f)
   {
     int intBits =  Float.floatToIntBits(f);
     String stringBits = Integer.toBinaryString(intBits);
     while(stringBits.length() < 32)
       stringBits = "0" + stringBits;
     byte[] result = new byte[4];
     // Each 8-digit slice is parsed as a `short` and then narrowed, so slices above 127, such as
     // 0xB0, become negative bytes.
     result[0] = (byte)Short.parseShort(stringBits.substring(0 , 8) , 2);
     result[1] = (byte)Short.parseShort(stringBits.substring(8 , 16) , 2);
     result[2] = (byte)Short.parseShort(stringBits.substring(16 , 24) , 2);
     result[3] = (byte)Short.parseShort(stringBits.substring(24 , 32) , 2);
     return result;
  }
}
