/*
 * Background loop that polls bus interfaces one at a time. After each sleep it takes the first
 * entry of the shared mInterfaces list, sends a status frame for it on its bus and appends it back
 * to the end, so the list rotates. Setting mNeedToStop ends the loop after the current sleep.
 */
package ZendaTor;

import Constants.Interfaces;

import Main.TDSMain;
import Main.UByte;

import VelleTec.BusCommands;
import VelleTec.TDSBus;

import java.util.Vector;

public class InterfaceSearcher implements Runnable {

 public boolean mNeedToStop = false;
 public Vector mInterfaces = null;
 private int mSleepTime=60000;
 
 public void run() {
	 if(TDSMain.cu.DEBUG)
	 {
		 mSleepTime=10000;
	 }
     while (!mNeedToStop) {
         if ((mInterfaces != null) && (mInterfaces.size() > 0)) {

             Interface i = (Interface) mInterfaces.remove(0);
             // Entries that are null or whose bus is outside 1 to 4 are dropped, since only the
             // valid ones are added back below.
             if ((i != null)&&(i.busadr.bus>0)&&(i.busadr.bus<5)) {

                 byte[] sndbfr;
                 // Interfaces not in this input and cookie list get a SetLedStatus frame with two
                 // data bytes; the listed styles get a StatusKeys frame with none. Each frame ends
                 // with a TDSBus.ChSum checksum computed over the bytes before it.
                 if ((i.style != Interfaces.DIGINP) && (i.style != Interfaces.DIGINPFB) && (i.style != Interfaces.DIGINP_16A) && (i.style != Interfaces.DIGINP_16B) && (i.style != Interfaces.DIGINP_I) && (i.style != Interfaces.Cookie) && (i.style != Interfaces.Cookie_FB)) {
                     sndbfr = new byte[7];
                     sndbfr[0] = i.busadr.address;
                     sndbfr[1] = (byte) 255;
                     sndbfr[2] = BusCommands.SetLedStatus;
                     byte ledstatus = 0;
                     byte pinkstatus = 0;
                     // LED bytes are read only for addresses below 100 (unsigned). Otherwise, or
                     // if a getter throws before it returns, the byte stays 0.
                     if(UByte.ByteToShort(i.busadr.address)<100)
                     {
                 		try
                 		{
                 			ledstatus=i.GetLedStatusByte();
                 			pinkstatus=i.GetLedPinkByte();
                 		}
                 		catch(Exception e)
                 		{
                 		}
                     }
                     sndbfr[3] = 2;
                     sndbfr[4] = ledstatus;
                     sndbfr[5] = pinkstatus;
                     sndbfr[6] = TDSBus.ChSum(sndbfr, 6);

                 } else {
                     sndbfr = new byte[5];
                     sndbfr[0] = i.busadr.address;
                     sndbfr[1] = (byte) 255;
                     sndbfr[2] = BusCommands.StatusKeys;
                     sndbfr[3] = 0;
                     sndbfr[4] = TDSBus.ChSum(sndbfr, 4);
                 }

                 if (TDSMain.cu.busses[i.busadr.bus]!=null)
                 {
                	
                	 TDSMain.cu.busses[i.busadr.bus].SearchInterface(sndbfr, false);
                	 
                	 
                 }
                 mInterfaces.add(i);
             }
         }
         try {
             Thread.sleep(mSleepTime);
         } catch (Exception e) {
         }
     }
     // Cleared so a later run on this object does not stop at once.
     mNeedToStop = false;
 }
}
