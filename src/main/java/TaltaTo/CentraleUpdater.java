/*
 * Sends this unit's device state to one central unit, run on its own thread that
 * CentraleManager.AddConnection starts with rep false once a connection is added. For each device
 * locked by this cpu it calls Lock and then Report or Update; for other devices addressed to this
 * cpu it calls only Report or Update. mRep picks Report when true and Update when false.
 */
package TaltaTo;

import Constants.LogNr;
import Constants.TTDevs;

import Main.TDSMain;

import IxsaZa.TTDevice;

import ZendaTor.Centrale;

import java.util.Enumeration;

public class CentraleUpdater implements Runnable {
  Centrale mC;
  boolean mRep;

  public CentraleUpdater(Centrale c, boolean rep) {
    mC = c;
    mRep = rep;
  }

  public void run() {
    try {
      Enumeration e = TDSMain.cu.devices.elements();
      while (e.hasMoreElements()) {
        TTDevice dev = (TTDevice) e.nextElement();
        //devices with function 51 or 52 are not reported
        if (dev.mLock == TDSMain.cu.cpu) {
          mC.Lock(dev.GetAddress(), dev.mLock);
          if (dev.GetAddress().fnc != TTDevs.TPKEY && dev.GetAddress().fnc != TTDevs.TPBEEP) {
            if (mRep) mC.Report(dev.GetAddress());
            else mC.Update(dev.GetAddress());
          }
        }
        else if (dev.GetAddress().centrale == TDSMain.cu.cpu && dev.GetAddress().fnc != TTDevs.TPKEY && dev.GetAddress().fnc != TTDevs.TPBEEP) {
          if (mRep) mC.Report(dev.GetAddress());
          else mC.Update(dev.GetAddress());
        }
      }
    } catch (Exception ee) {
      TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + this.getClass().getName());
      ee.printStackTrace();
    }
  }
}
