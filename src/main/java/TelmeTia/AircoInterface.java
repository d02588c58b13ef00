/*
 * Links configured temperature-sensor zones to a driver thread. `ProgramInterface` picks the
 * driver by interface style, `Start` checks out a licence and starts the driver, `UpdateSensor`
 * copies reported changes into the sensors, and `SendMsg` queues commands for the driver. `Start`,
 * `Stop` and `SendMsg` all use `mDriver`, so `ProgramInterface` must have run first with a
 * matching style.
 */
package TelmeTia;

import Constants.Interfaces;
import Constants.LogNr;
import Constants.Sensors;

import Main.TDSMain;

import IxsaZa.Sensor;
import IxsaZa.TempSensor;

import ZendaTor.EthernetBusAddress;
import ZendaTor.Interface;

import VelleTec.TDSOutputMessage;

public class AircoInterface extends Interface
{
  public boolean mTestMode = false;
  AircoDriver mDriver;

  public AircoInterface(int istyle , String iname , EthernetBusAddress ba)
  {
    super(istyle , iname , ba);
  }

  public void Start()
  {
    // A licence result of 0 blocks the start, 1 runs in test mode, and any other non-zero value
    // runs normally. In test mode `AircoDriver.Stop` skips the licence check-in.
    int lic = TDSMain.cu.CheckOutLicentie("TDS15200");
    if(lic != 0)
    {
      if(lic == 1)
        mTestMode = true;
      mDriver.SetSensors(mSensorzones);
      mDriver.Start();
    }
    else
      TDSMain.cu.log.Log(2 , "No valid License for Airco Interface: " + name);
  }

  public void Stop()
  {
    mDriver.Stop();
  }

  public void UpdateSensor(Byte index , AircoDriverSensor ads , boolean[] toupdate)
  {
    TempSensor sens = (TempSensor)mSensorzones.get(index);
    if(sens == null)
    {
      TDSMain.cu.log.Log(LogNr.Error , "Sensor not found on this Airco Interface");
      return;
    }
    if(toupdate[0]) //value
    {
      short tempniveau = ads.getValue();
      if(sens.niveau != tempniveau)
        sens.UpdateValueShort(tempniveau);
    }
    if(toupdate[1]) //other sens info
    {
      short temptarg = ads.getTarget();
      byte mode = ads.getMode();
      boolean cooling = ads.getCooling();
      boolean power = sens.mPower;
      boolean newpower = ads.getPower();
      // While protection is set, only a reported power-on is applied. A report of off leaves the
      // sensor's current power unchanged.
      if(!sens.mProtection || newpower)
        power = newpower;
      byte speed = ads.getSpeed();
      byte direction = ads.getDirection();
      sens.UpdateSettings(temptarg , mode , cooling , power , speed ,direction);
    }
    if(toupdate[2])
    {
      // A non-zero driver error marks the sensor value as `ERROR_NOSENS`. Otherwise `SetError`
      // receives zero, clearing the error.
      if(ads.getError() != 0)
        sens.UpdateValueShort(Sensors.ERROR_NOSENS);
      else
        sens.SetError(ads.getError());
    }
  }

  public void SendMsg(byte cmd , byte info)
  {
    SendMsg(cmd , info , null , false);
  }

  public void SendMsg(byte cmd , byte info , boolean addend)
  {
    SendMsg(cmd , info , null , addend);
  }

  public void SendMsg(byte cmd , byte info , byte[] data , boolean addend)
  {
    try
    {
      // The message carries `cmd` and the sensor whose key is `info`. Any exception raised here is
      // swallowed, so a failed send leaves no trace.
      Sensor sens = (Sensor)mSensorzones.get(new Byte(info));
      TDSOutputMessage m = new TDSOutputMessage(cmd , sens , (byte)0);
      mDriver.send(m);
    }
    catch(Exception e)
    {}
  }

  public void ProgramInterface(byte[] msgdata)
  {
    // A style other than `DAIKIN` or `MITSUBISHI` leaves `mDriver` as it was.
    switch(style)
    {
      case Interfaces.DAIKIN:
        mDriver = new DaikinDriver(((EthernetBusAddress)busadr).mIpAdres , ((EthernetBusAddress)busadr).mPortNr , this);
      break;
      case Interfaces.MITSUBISHI:
        mDriver = new MitsubishiDriver(((EthernetBusAddress)busadr).mIpAdres , ((EthernetBusAddress)busadr).mPortNr , this);
      break;
    }
  }
}
