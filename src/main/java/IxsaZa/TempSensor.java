/*
 * Models a temperature sensor that turns a measured level and user presets into a target and
 * drives heating or cooling outputs toward it. Commands arrive through Do and the UpdateSetting,
 * UpdateSettings and UpdateValue entry points; each changes fields under the object lock, calls
 * getTarget to re-derive mode, preset, target and the heat/cool choice, notifies parents, and
 * calls StartThread. For most types StartThread runs CheckOutput on a worker thread, which
 * switches outputs on or off and, for cycle-timed outputs, loops through DoPWM on/off periods
 * until a recalculation or Stop ends it. IP_AIRCO sensors only compute and send an action byte.
 * Levels are shorts that getLvlString shows as value/10 - 273, and getValueAsTDSByte and
 * getValueFromTDSByte convert them to one-byte bus values, with values above 0x7F00 carried as
 * error codes.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.Interfaces;
import Constants.LogNr;
import Constants.Sensors;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;

import java.util.Enumeration;
import java.util.Vector;

public class TempSensor extends Sensor implements java.lang.Runnable {
  /**
   * Turns the second counts used in DoPWM into the milliseconds Thread.sleep expects.
   */
  private final int MILLISECONDS = 1000;
  /**
   * timer runs run(); StartThread replaces it whenever no live thread exists.
   */
  Thread mainThread, timer;
  /**
   * OnTime is the on period of one PWM cycle in seconds and CycleTime the cycle length in minutes;
   * SwitchOutputOn sets both and DoPWM reads them under the lock, capping OnTime at CycleTime*60.
   */
  int OnTime, CycleTime;
  /**
   * Set by StartThread(true) so a running PWM thread ends at its next check and a fresh thread
   * recomputes; DoPWM clears it when it acts on it.
   */
  boolean RecalNeeded = false;
  /**
   * Set by Stop; DoPWM returns false whenever it sees it, which ends the worker loop.
   */
  boolean mStopTime = false;

  /**
   * Defaults are day and night 2780 (shown as 5.0), standby offset 25 (2.5 as a delta) and
   * night-cool 3030 (30.0), with auto mode, day preset, auto speed and power on. For a sensor on
   * the local centrale a stored backup whose first byte matches the sensor type overrides preset,
   * mode, speed, power, override target and direction.
   */
  public TempSensor(byte cen, String dname, short dnbr, byte type, byte index) {
    mDay       = 2780;
    mNight     = 2780;
    mStandby   = 25;
    mNightCool = 3030;
    name = dname; //dit is altijd gelijk voor sensoren en knoppen
    niveau  = Sensors.ERROR_NODATA; //eerst unknown

    adr = new TTAddress(cen, TTDevs.SENSOR, dnbr);
    mType   = type;
    mIndex  = index;

    mMode   = Actions.TEMPAUTO;
    mActPreset     = Actions.TEMPDAG;
    mSpeedMode     = Actions.TEMPSPAUTO;
    mPower         = true;

    // Only the centrale that owns the sensor restores state; on other centrales Do forwards
    // commands and the defaults stay.
    if (adr.centrale == TDSMain.cu.cpu) {
      byte[] temp = TDSMain.cu.mBackUp.get(adr);
      if (temp != null) {
        // Backup layout: [0] type, [1] preset, [2] mode, [3] speed, [4] power where 0 means off,
        // [5..6] target high byte first, [7] direction. A backup stored for another type is
        // ignored.
        if (temp[0] == mType) {
          mActPreset = temp[1];
          mMode      = temp[2];
          mSpeedMode = temp[3];
          if (temp[4] == 0) mPower = false;
          // Bytes 5 and 6 form the target, e.g. 0x0B and 0x5C give 2908.
          short TDS = (short)(((UByte.ByteToShort(temp[5])) * 0x100) + (UByte.ByteToShort(temp[6])));
          // A negative result, from a high byte of 0x80 or more, is read as a one-byte bus value
          // in its low byte, so 0xFF,0xFF becomes 0x7FFF through getValueFromTDSByte.
          if (TDS < 0) TDS = getValueFromTDSByte((byte)TDS, false);
          // The restored target becomes the override and also seeds the last computed and the
          // displayed target.
          mORTarget     = TDS;
          mPrevTarget   = TDS;
          mDisplayTarget = TDS;
          mDirection    = temp[7];
        }
      } else TDSMain.cu.log.Log(LogNr.Warning,"No backup found for tempsensor: " + name);
    }
  }

  /**
   * Builds the 16-column display line: column 0 holds a state marker, 1-4 the target or
   * OFF/fro/win text, 6-9 the mode and, when fan speed applies, SPA with a speed digit, and the
   * current level is right-aligned to end at column 14. The status fields are filled only when
   * IsGestuurd() holds; otherwise only the level is shown.
   */
  public String getSensVal16() {
    synchronized (this) {
      char[] line = new char[16];
      for (int i = 0; i < 16;i++) line[i] = ' ';
      if (IsGestuurd()) {
        if (!mPower) {
          line[0] = ' ';
          line[1] = 'O';
          line[2] = 'F';
          line[3] = 'F';
          line[4] = ' ';
        } else if (mProtection & mActPreset != (byte) 0x18) {
          if (niveau < Globals.VriesTemp) {
            line[0] = ' ';
            line[1] = 'f';
            line[2] = 'r';
            line[3] = 'o';
            line[4] = ' ';
          } else {
            line[0] = ' ';
            line[1] = 'w';
            line[2] = 'i';
            line[3] = 'n';
            line[4] = ' ';
          }
        } else {
          // Shows mPrevTarget, the target getTarget last applied, not mDisplayTarget. In auto mode
          // the marker is '*' while cooling and '+' while heating; any other mode shows '~' and
          // char 127 at column 5.
          addString(line, getLvlString(mPrevTarget), 1);
          if (mMode == Actions.TEMPAUTO) {
            if (mCooling) line[0] = '*';
            else line[0] = '+';
          } else {
            line[0] = '~';
            line[5] = (char) 127;
          }
        }

        if (mMode == Actions.TEMPAUTO) addString(line, "AUTO", 6);
        else if (mMode == Actions.TEMPSTOP) addString(line, "STOP", 6);
        else if (mMode == Actions.TEMPVENT) addString(line, "VENT", 6);
        else if (mMode == Actions.TEMPHEAT) addString(line, "HEAT", 6);
        else if (mMode == Actions.TEMPHEATP) addString(line, "HEA+", 6);
        else if (mMode == Actions.TEMPCOOL) addString(line, "COOL", 6);

        // Same speed-capability test as in getOptions and getSetting. SPA is written from column
        // 7, over the tail of the mode text, and column 9 then takes 1, 2 or 3 for a fixed speed
        // while auto speed leaves the A.
        if (mHAction == 0x38 || mHAction == 0x39 || mCAction == 0x38 || mCAction == 0x39 || (mType == Sensors.IP_AIRCO && mSystem != 1)) {
          addString(line, "SPA", 7);
          if (mSpeedMode == Actions.TEMPSPLOW) line[9] = '1';
          else if (mSpeedMode == Actions.TEMPSPMED) line[9] = '2';
          else if (mSpeedMode == Actions.TEMPSPHIGH) line[9] = '3';
        }
      }
      // The level text is placed so its last character lands at column 14, leaving column 15
      // blank.
      String valuestr = getLvlString(getDisplayNiveau());
      addString(line, valuestr, 15 - valuestr.length());

      return new String(line);
    }
  }

  /**
   * Re-derives the working state and returns the target to regulate to. It is not read-only: it
   * corrects mMode for the sensor type, may reset mActPreset, and sets mProtection, mCooling,
   * mDisplayTarget and mPrevTarget. Callers detect changes by comparing mPrevTarget before and
   * after the call. The result is VriesTemp whenever a window button is pressed or power is off.
   */
  public short getTarget() {
    synchronized (this) {
      short target = 0, test = 0, state = niveau;
      // Plain TEMP sensors support only auto, heat and cool. An unsupported mode is stepped in the
      // direction of the last command: after SENS_MODE_DOWN it lands on heat, otherwise on auto.
      // E.g. TEMPMODE from heat gives heat+, which becomes auto here.
      if (mType == Sensors.TEMP) {
        if (mMode == Actions.TEMPHEATP || mMode == Actions.TEMPVENT || mMode == Actions.TEMPSTOP) {
          if (mLastAct == Actions.SENS_MODE_DOWN) mMode = Actions.TEMPHEAT;
          else mMode = Actions.TEMPAUTO;
        }
        // Without a cooling action only heat is possible, and without a heating action only cool;
        // this overrides the choice just made.
        if (mCAction == 0) mMode = Actions.TEMPHEAT;
        else if (mHAction == 0) mMode = Actions.TEMPCOOL;
      } else if (mType == Sensors.IP_AIRCO) {
        // IP_AIRCO has no heat+ or stop; both are skipped in the direction of the last command.
        if (mMode == Actions.TEMPHEATP) {
          if (mLastAct == Actions.SENS_MODE_DOWN) mMode = Actions.TEMPHEAT;
          else mMode = Actions.TEMPVENT;
        }
        if (mMode == Actions.TEMPSTOP) {
          if (mLastAct == Actions.SENS_MODE_DOWN) mMode = Actions.TEMPVENT;
          else mMode = Actions.TEMPAUTO;
        }
        // Under a parent interface of style DAIKIN, medium speed is raised to high unless mSystem
        // is 3. parents.get(0) must be an Interface for this cast.
        if (((Interface)(parents.get(0))).style == Interfaces.DAIKIN && mSpeedMode == Actions.TEMPSPMED && mSystem != 3) mSpeedMode = Actions.TEMPSPHIGH;
      } else if (mMode == Actions.TEMPAUTO) {
        if (mLastAct == Actions.SENS_MODE_DOWN) mMode = Actions.TEMPSTOP;
        else mMode = Actions.TEMPCOOL;
      }
      // With no gap between the heat and cool thresholds auto cannot choose, so it is replaced by
      // heat or cool in the last command's direction.
      if (Globals.DeltaHeatCool == 0 && mMode == Actions.TEMPAUTO)  {
        if (mLastAct == Actions.SENS_MODE_DOWN) mMode = Actions.TEMPHEAT;
        else mMode = Actions.TEMPCOOL;
      }

      // koelen starts true and each rule that rules out cooling clears it; mProtection is
      // recomputed from scratch on each call.
      boolean koelen = true;
      mProtection = false;
      // A non-zero override wins over presets, clears the preset to 0 and is clamped into
      // VriesTemp..HIGH_TEMP, with the clamped value written back.
      if (mORTarget != 0) {
        mActPreset = 0;
        if (mORTarget > Sensors.HIGH_TEMP) mORTarget = Sensors.HIGH_TEMP;
        if (mORTarget < Globals.VriesTemp) mORTarget = Globals.VriesTemp;
        target = mORTarget;
      } else {
        switch (mActPreset) {
          case Actions.TEMPNACHT:
            target = mNight;
            break;
          case Actions.TEMPDAG:
            target = mDay;
            break;
          case Actions.TEMPSTANDBY:
            // Standby heats to the day value less the standby offset, e.g. 2930 - 25 = 2905.
            target = (short)(mDay - mStandby);
            break;
          // Any unknown preset falls back to TEMPFROST: frost protection, heating only.
          default :
            mActPreset = Actions.TEMPFROST;
            target = Globals.VriesTemp;
            koelen = false;
            mProtection = true;
            break;
        }
      }

      // Heat modes never cool. In auto, cooling needs the level to reach test: override +
      // DeltaHeatCool, the night-cool value, or day + DeltaHeatCool, and standby adds the standby
      // offset on top. Example: day 2930 and delta 20 keep a level of 2940 heating toward 2930,
      // while 2960 cools. Cool, vent and stop modes leave cooling on.
      if (koelen) {
        if (mMode == Actions.TEMPHEAT || mMode == Actions.TEMPHEATP) koelen = false;
        else if (mMode == Actions.TEMPAUTO) {
          if (mORTarget != 0) test = (short)(mORTarget + Globals.DeltaHeatCool);
          else {
            if (mActPreset == Actions.TEMPNACHT) test = mNightCool;
            else test = (short)(mDay + Globals.DeltaHeatCool);
          }

          // A level above MAX_TEMP counts as no valid reading and never selects cooling.
          if (state > Sensors.MAX_TEMP || (mActPreset == Actions.TEMPSTANDBY && niveau < test + mStandby)) koelen = false;
          else if (niveau < test) koelen = false;
        }
      }

      // Cooling targets are the heating ones raised by DeltaHeatCool: override + delta, night
      // gives exactly mNightCool, day gives day + delta, standby day + standby + delta. With day
      // 2930, standby 25 and delta 20 standby cools to 2975.
      if (koelen) {
        if (mORTarget != 0) target = mORTarget;
        else {
          switch (mActPreset) {
            case Actions.TEMPNACHT:
              target = (short)(mNightCool - Globals.DeltaHeatCool);
              break;
            case Actions.TEMPDAG:
              target = mDay;
              break;
            case Actions.TEMPSTANDBY:
              target = (short)(mDay + mStandby);
              break;
            default :
              break;
          }
        }
        target += Globals.DeltaHeatCool;
      }

      // A reading below VriesTemp forces heating and raises any lower target to VriesTemp with
      // protection set.
      if (niveau < Globals.VriesTemp) {
        koelen = false;
        if (target < Globals.VriesTemp) {
          target = Globals.VriesTemp;
          mProtection = true;
        }
      }

      // The displayed target is taken before the window and power overrides below, so it keeps the
      // user's value while the output is held at VriesTemp.
      mDisplayTarget = target;

      // test is reused as a flag that becomes 0 once any window button is pressed.
      test = 1;
      Enumeration e = mWindowButtons.elements();
      while (e.hasMoreElements()) {
        Button bb = (Button) e.nextElement();
        if (bb.mPressed) {
          test = 0;
          break;
        }
      }

      if (test == 0 || !mPower) { //dan dient de motor uit te staan
        target   = Globals.VriesTemp;
        koelen   = false;
        mProtection = true;
      }

      if (mCooling != koelen) {
        mCooling = koelen;
      }
      // mPrevTarget is the target that the output logic and the status messages use.
      mPrevTarget = target;
      return target;
    }
  }

  /**
   * Packs a level into one bus byte: absolute values as value/5 - 466, so 2780 gives 90, and
   * deltas as value/5, so 25 gives 5. Values above 0x7F00 are error codes and pass through as
   * their low byte, e.g. 0x7FFF gives 0xFF.
   */
  public byte getValueAsTDSByte(short value, boolean delta) {
    if (value > (short) 0x7f00) return (byte) value;
    byte TDS;
    if (delta) TDS = (byte)(value / 5.0);
    else TDS = (byte)((value / 5.0) - 466);
    return TDS;
  }

  /**
   * Inverse of getValueAsTDSByte. The byte is read unsigned; 0xFC..0xFF map back to the codes
   * 0x7FFC..0x7FFF, other bytes to (b + 466) * 5 or, for a delta, b * 5. Example: 90 gives 2780,
   * and as a delta 5 gives 25.
   */
  public short getValueFromTDSByte(byte value, boolean delta) {
    if (value == (byte) 0xFF) return (short) 0x7FFF;
    if (value == (byte) 0xFE) return (short) 0x7FFE;
    if (value == (byte) 0xFD) return (short) 0x7FFD;
    if (value == (byte) 0xFC) return (short) 0x7FFC;
    short val;
    if (delta) val = (short) (UByte.ByteToShort(value) * 5);
    else val = (short) ((UByte.ByteToShort(value) + 466) * 5);
    return val;
  }

  public String getLvlString(int shortval, boolean delta) { //short -> int zodat we
// ook negatieve waardes naar unsigned error kunnen laten sturen. voor de rest
// wordt nog steeds met de signed bereik gerekend. niveau's kunnen dus niet in
// de errorzone komen
    int value = shortval;
    if (value < 0) value += 0x10000;
    synchronized (this) {
      if (value >= 0x7F00) return ErrorString(value);
      if (value > Sensors.MAX_TEMP || value < 0) return "error";
      String lvl = "";
      double val = ((value / 10.0) - 273);
      if (delta) val = (value / 10.0);
      if(Globals.TempScale == 0x67) val = val * 1.8 + 32;

      // The decimal digit comes from rounding val*10 and the whole part from truncating val; text
      // longer than 4 characters drops the decimal, e.g. -12.5 shows as -12.
      double tempval = Math.round(val * 10);
      int tempval2= (int) Math.abs(tempval);
      lvl = (int)val + "." + (tempval2%10);

      if (lvl.length() > 4) lvl = (int)val + "";
      while (lvl.length() < 4) lvl = " " + lvl;
      return lvl;
    }
  }

  /**
   * Builds a Report payload: [0] info, [1] address number minus one, [2] a value chosen by info:
   * 20 current level, 21 working target, 27 night, 29 day, 88 standby as a delta. Info 64 gives a
   * 5-byte reply with preset, getSetting() and the last action byte. Other info codes leave byte 2
   * zero. ExtReport and DispReport go to the superclass; any other command is logged and gives
   * null.
   */
  public byte[] GetMsgData(byte cmd, byte info) {
    if (cmd == BusCommands.ExtReport || cmd == BusCommands.DispReport) return super.GetMsgData(cmd, info);
    switch (cmd) {
    case BusCommands.Report:
      byte[] mess;
      if (info == 64) mess = new byte[5];
      else mess = new byte[3];
      mess[0] = info;
      mess[1] = (byte) (adr.number - 1); //send address -1
      if (info == 20) {
        mess[2] = getValueAsTDSByte(niveau, false);
      } else if (info == 21) {
        mess[2] = getValueAsTDSByte(mPrevTarget, false);
      } else if (info == 64) {
        mess[2] = mActPreset;
        mess[3] = getSetting();
        mess[4] = mPrevAction;
      } else if (info == 29) {
        mess[2] = getValueAsTDSByte(mDay, false);
      } else if (info == 27) {
        mess[2] = getValueAsTDSByte(mNight, false);
      } else if (info == 88) {
        mess[2] = getValueAsTDSByte((short) mStandby, true);
      }
      return mess;
    default:
      TDSMain.cu.log.Log(LogNr.Warning, "No data available Command " + cmd + "in TempSensor");
      return null;
    }
   }

  /**
   * Applies one command. A sensor owned by another centrale is forwarded there and true is
   * returned. Locally the action changes fields under the lock, getTarget recomputes the state,
   * and differences from the snapshot taken before are reported: to parents through the toUpdate
   * flags and to AIRZ and IP_AIRCO units as bus messages. Then the state is queued for backup and
   * the control thread is forced to recalculate. Returns false only when an up/down step is
   * refused because power is off.
   */
  public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
    if (adr.centrale != TDSMain.cu.cpu) {
      TDSMain.cu.log.Log(LogNr.TDS,"C;" + adr.GetLogString() + ";" + adr.centrale);
      Centrale cen = (Centrale)(TDSMain.cu.centrales.get(new Integer(adr.centrale)));
      cen.Do(adr, cmd, act, lvl, opt, data); //stuur het door

      return true;
    }
    byte toUpdate = 0;
    synchronized (this) {
      // For Start, up and down select the day and night presets instead of stepping the setpoint.
      if (cmd == SetCommands.Start) {
        if (act == Actions.TEMPUP) act = Actions.TEMPDAG;
        else if (act == Actions.TEMPDOWN) act = Actions.TEMPNACHT;
      }
      // Snapshot of the reported state, compared after getTarget to decide which updates and bus
      // messages to send.
      byte OldSetting = getSetting();
      byte OldPres    = mActPreset;
      short OldTarg    = mPrevTarget;
      byte OldDirection = mDirection;
      // getTarget reads mLastAct to choose the direction when it skips a mode the type does not
      // support.
      mLastAct = act;
      // Actions in the first group are settings whose meaning depends on the command kind: Off
      // variants reset them, Toggle and Start toggle them, On variants set them. All other actions
      // go to the default branch and are handled only for Toggle, Start and the On variants.
      switch (act) {
        case Actions.TEMPDIRSWING:
        case Actions.TEMPDIR0:
        case Actions.TEMPDIR1:
        case Actions.TEMPDIR2:
        case Actions.TEMPDIR3:
        case Actions.TEMPDIR4:
        case Actions.TEMPDIR5:
        case Actions.TEMPDIR6:
        case Actions.TEMPDAYNIGHT:
        case Actions.TEMPSPAUTO:
        case Actions.TEMPDAYSTANDBY:
        case Actions.TEMPSTANDBYNIGHT:
        case Actions.TEMPAUTO:
        case Actions.TEMPHEAT:
        case Actions.TEMPCOOL:
        case Actions.TEMPSPLOW:
        case Actions.TEMPSPMED:
        case Actions.TEMPSPHIGH:
        case Actions.TEMPONOFF:
        case Actions.TEMPVENT:
        case Actions.TEMPSTOP:
        case Actions.TEMPHEATP:
          switch (cmd) {
            case SetCommands.Off:
            case SetCommands.TimedOff:
              switch (act) {
                case Actions.TEMPDIRSWING:
                case Actions.TEMPDIR0:
                case Actions.TEMPDIR1:
                case Actions.TEMPDIR2:
                case Actions.TEMPDIR3:
                case Actions.TEMPDIR4:
                case Actions.TEMPDIR5:
                case Actions.TEMPDIR6:
                  // -1 means no fixed direction; Off on any direction clears it.
                  mDirection = -1;
                  break;
                // Off on a preset pair falls back to night for day/night and standby/night, or to
                // standby for day/standby, and drops any override.
                case Actions.TEMPDAYNIGHT:
                case Actions.TEMPSTANDBYNIGHT:
                  mORTarget = 0;
                  mActPreset = Actions.TEMPNACHT;
                  break;
                case Actions.TEMPSPAUTO:
                case Actions.TEMPSPLOW:
                case Actions.TEMPSPMED:
                case Actions.TEMPSPHIGH:
                  mSpeedMode = Actions.TEMPSPAUTO;
                  break;
                case Actions.TEMPDAYSTANDBY:
                  mORTarget = 0;
                  mActPreset = Actions.TEMPSTANDBY;
                  break;
                case Actions.TEMPAUTO:
                case Actions.TEMPSTOP:
                  mMode = act;
                  break;
                case Actions.TEMPHEAT:
                case Actions.TEMPCOOL:
                case Actions.TEMPVENT:
                case Actions.TEMPHEATP:
                  // Turning a specific mode off returns AIRZ to stop and other types to auto.
                  if (mType == Sensors.AIRZ) mMode = Actions.TEMPSTOP;
                  else mMode = Actions.TEMPAUTO;
                  break;
                case Actions.TEMPONOFF:
                  mPower = false;
                  break;
              }
              break;
            case SetCommands.Toggle:
            case SetCommands.Start:
              switch (act) {
                case Actions.TEMPDIRSWING:
                case Actions.TEMPDIR0:
                case Actions.TEMPDIR1:
                case Actions.TEMPDIR2:
                case Actions.TEMPDIR3:
                case Actions.TEMPDIR4:
                case Actions.TEMPDIR5:
                case Actions.TEMPDIR6:
                  // Toggling the current direction or speed clears it to -1 or auto speed; any
                  // other value selects it.
                  if (mDirection == act) mDirection = -1;
                  else mDirection = act;
                  break;
                case Actions.TEMPDAYNIGHT:
                  // Day switches to night only when no override is active; with an override or any
                  // other preset it goes to day. The override is dropped in both cases.
                  if (mORTarget == 0 && mActPreset == Actions.TEMPDAG) mActPreset = Actions.TEMPNACHT;
                  else mActPreset = Actions.TEMPDAG;
                  mORTarget = 0;
                  break;
                case Actions.TEMPSPAUTO:
                case Actions.TEMPSPLOW:
                case Actions.TEMPSPMED:
                case Actions.TEMPSPHIGH:
                  if (mSpeedMode == act) mSpeedMode = Actions.TEMPSPAUTO;
                  else mSpeedMode = act;
                  break;
                case Actions.TEMPDAYSTANDBY:
                  if (mORTarget == 0 && mActPreset == Actions.TEMPDAG) mActPreset = Actions.TEMPSTANDBY;
                  else mActPreset = Actions.TEMPDAG;
                  mORTarget = 0;
                  break;
                case Actions.TEMPSTANDBYNIGHT:
                  if (mORTarget == 0 && mActPreset == Actions.TEMPSTANDBY) mActPreset = Actions.TEMPNACHT;
                  else mActPreset = Actions.TEMPSTANDBY;
                  mORTarget = 0;
                  break;
                case Actions.TEMPAUTO:
                case Actions.TEMPSTOP:
                  mMode = act;
                  break;
                case Actions.TEMPHEAT:
                case Actions.TEMPCOOL:
                case Actions.TEMPVENT:
                case Actions.TEMPHEATP:
                  // Toggling the active mode returns to the type's neutral mode, stop for AIRZ and
                  // auto otherwise.
                  if (mMode == act) {
                    if (mType == Sensors.AIRZ) mMode = Actions.TEMPSTOP;
                    else mMode = Actions.TEMPAUTO;
                  }
                  else mMode = act;
                  break;
                case Actions.TEMPONOFF:
                  mPower = !mPower;
                  break;
              }
              break;
            case SetCommands.TimedOn:
            case SetCommands.MotionOn:
            case SetCommands.On:
              switch (act) {
                case Actions.TEMPDIRSWING:
                case Actions.TEMPDIR0:
                case Actions.TEMPDIR1:
                case Actions.TEMPDIR2:
                case Actions.TEMPDIR3:
                case Actions.TEMPDIR4:
                case Actions.TEMPDIR5:
                case Actions.TEMPDIR6: mDirection = act; break;

                case Actions.TEMPDAYNIGHT:
                case Actions.TEMPDAYSTANDBY:
                  mORTarget = 0;
                  mActPreset = Actions.TEMPDAG;
                  break;
                case Actions.TEMPSPAUTO:
                case Actions.TEMPSPLOW:
                case Actions.TEMPSPMED:
                case Actions.TEMPSPHIGH:
                  mSpeedMode = act;
                  break;
                case Actions.TEMPSTANDBYNIGHT:
                  mORTarget = 0;
                  mActPreset = Actions.TEMPNACHT;
                  break;
                case Actions.TEMPAUTO:
                case Actions.TEMPHEAT:
                case Actions.TEMPCOOL:
                case Actions.TEMPVENT:
                case Actions.TEMPSTOP:
                case Actions.TEMPHEATP:
                  mMode = act;
                  break;
                case Actions.TEMPONOFF:
                  // lvl 0 switches power off and any other value switches it on.
                  if (lvl == 0) mPower = false;
                  else mPower = true;
                  break;
              }
              break;
          }
          break;
        default :
          switch (cmd) {
            case SetCommands.Toggle:
            case SetCommands.Start:
            case SetCommands.TimedOn:
            case SetCommands.MotionOn:
            case SetCommands.On:
              switch (act) {
                case Actions.TEMPUP:
                case Actions.TEMPDOWN:
                   // Setpoint steps are ignored while power is off, and this path returns before
                   // the backup and updates below.
                   if (!mPower) return false;
                   // getTarget refreshes mCooling, which decides which preset value seeds the
                   // override below.
                   short CurTarg = getTarget();
                   if (CurTarg > 0 && CurTarg < Sensors.MAX_TEMP) {
                   // With no override yet, it starts from the preset's effective target for the
                   // current side: the day value, day plus or minus the standby offset, or night
                   // heat or night-cool minus delta. Frost and preset 0 leave mORTarget zero, so
                   // no step is taken.
                   if (mORTarget == 0) {
                     if (mActPreset == Actions.TEMPDAG) mORTarget = mDay;
                     else if (mActPreset == Actions.TEMPSTANDBY) {
                       if (mCooling) mORTarget = (short)(mDay + mStandby);
                       else mORTarget = (short)(mDay - mStandby);
                     }
                     else if (mActPreset == Actions.TEMPNACHT) {
                       if (mCooling) mORTarget = (short)(mNightCool - Globals.DeltaHeatCool);
                       else mORTarget = mNight;
                     }
                   }

                   // Steps by 5 on the multiple-of-5 grid within VriesTemp..HIGH_TEMP, e.g. up
                   // from 2780 gives 2785 and down from 2783 gives 2780.
                   if(mORTarget!=0) {
                     if (act == Actions.TEMPUP) mORTarget = getNextValue(mORTarget, Globals.VriesTemp, Sensors.HIGH_TEMP);
                     else mORTarget = getPrevValue(mORTarget, Globals.VriesTemp, Sensors.HIGH_TEMP);
                   }
                 }
                 break;
                // Selecting a preset directly drops the override.
                case Actions.TEMPFROST:
                case Actions.TEMPNACHT:
                case Actions.TEMPDAG:
                case Actions.TEMPSTANDBY:
                  mORTarget = 0;
                  mActPreset = act;
                  break;
                // lvl is a bus byte read through getValueFromTDSByte, e.g. 90 gives 2780.
                case Actions.TEMPSETNACHT: toUpdate |= GenCons.UPDATE_SENSNIGHTSET; mNight = getValueFromTDSByte(lvl, false); break;
                case Actions.TEMPSETDAG: toUpdate |= GenCons.UPDATE_SENSDAYSET; mDay = getValueFromTDSByte(lvl, false); break;
                case Actions.TEMPMODE: toUpdate |= GenCons.UPDATE_SENSSETTING;
                   // Mode cycle auto -> cool -> heat -> heat+ -> vent -> stop -> auto. SENS_MODE_DOWN
                   // walks it backwards.
                   switch (mMode) {
                     case Actions.TEMPAUTO: mMode = Actions.TEMPCOOL; break;
                     case Actions.TEMPHEAT: mMode = Actions.TEMPHEATP; break;
                     case Actions.TEMPCOOL: mMode = Actions.TEMPHEAT; break;
                     case Actions.TEMPVENT: mMode = Actions.TEMPSTOP; break;
                     case Actions.TEMPSTOP: mMode = Actions.TEMPAUTO; break;
                     case Actions.TEMPHEATP: mMode = Actions.TEMPVENT; break;
                   } break;
                // Speed cycles auto, low, medium, high and back to auto; any other value restarts
                // at auto.
                case Actions.TEMPSPEED:
                   switch (mSpeedMode) {
                     case Actions.TEMPSPAUTO: mSpeedMode = Actions.TEMPSPLOW; break;
                     case Actions.TEMPSPLOW: mSpeedMode = Actions.TEMPSPMED; break;
                     case Actions.TEMPSPMED: mSpeedMode = Actions.TEMPSPHIGH; break;
                     default: mSpeedMode = Actions.TEMPSPAUTO; break;
                   }
                   break;
                // Downward preset cycle: day to night to standby to day, with frost, 0 or any
                // other preset going to day. The override is cleared first.
                case Actions.SENS_PRESET_DOWN: mORTarget = 0;
                   if (mActPreset == Actions.TEMPDAG) mActPreset = Actions.TEMPNACHT;
                   else if (mActPreset == Actions.TEMPNACHT) mActPreset = Actions.TEMPSTANDBY;
                   else mActPreset = Actions.TEMPDAG;
                   break;
                // Reverse of the TEMPMODE cycle; because mLastAct is SENS_MODE_DOWN, getTarget
                // then skips any mode the type lacks in this same downward direction.
                case Actions.SENS_MODE_DOWN: toUpdate |= GenCons.UPDATE_SENSSETTING;
                   switch (mMode) {
                     case Actions.TEMPAUTO: mMode = Actions.TEMPSTOP; break;
                     case Actions.TEMPHEAT: mMode = Actions.TEMPCOOL; break;
                     case Actions.TEMPCOOL: mMode = Actions.TEMPAUTO; break;
                     case Actions.TEMPVENT: mMode = Actions.TEMPHEATP; break;
                     case Actions.TEMPSTOP: mMode = Actions.TEMPVENT; break;
                     case Actions.TEMPHEATP: mMode = Actions.TEMPHEAT; break;
                   } break;
                // Reverse of the speed cycle; high, or any unknown value, goes to medium.
                case Actions.TEMPSPEED_PREV:
                   switch (mSpeedMode) {
                     case Actions.TEMPSPAUTO: mSpeedMode = Actions.TEMPSPHIGH; break;
                     case Actions.TEMPSPLOW: mSpeedMode = Actions.TEMPSPAUTO; break;
                     case Actions.TEMPSPMED: mSpeedMode = Actions.TEMPSPLOW; break;
                     default: mSpeedMode = Actions.TEMPSPMED; break;
                   }
                   break;
                // Upward preset cycle: day to standby to night to day.
                case Actions.SENS_PRESET_UP: mORTarget = 0;
                   if (mActPreset == Actions.TEMPDAG) mActPreset = Actions.TEMPSTANDBY;
                   else if (mActPreset == Actions.TEMPSTANDBY) mActPreset = Actions.TEMPNACHT;
                   else mActPreset = Actions.TEMPDAG;
                   break;
                // lvl non-zero steps up and zero steps down; Clock.mSaveSettings is set so the new
                // value gets saved.
                case Actions.TEMPSETPRESET1_UPDOWN: toUpdate |= GenCons.UPDATE_SENSDAYSET;
                   if (lvl != 0) mDay = getNextValue(mDay, Globals.VriesTemp, Sensors.HIGH_TEMP);
                   else mDay = getPrevValue(mDay, Globals.VriesTemp, Sensors.HIGH_TEMP);
                   Clock.mSaveSettings = true;
                   break;
                case Actions.TEMPSETPRESET2_UPDOWN: toUpdate |= GenCons.UPDATE_SENSNIGHTSET;
                   // Night heating is capped at mNightCool - DeltaHeatCool, and night-cool below
                   // is floored at mNight + DeltaHeatCool, which keeps the two at least
                   // DeltaHeatCool apart.
                   if (lvl != 0) mNight = getNextValue(mNight, Globals.VriesTemp, (short) (mNightCool - Globals.DeltaHeatCool));
                   else mNight = getPrevValue(mNight, Globals.VriesTemp, (short) (mNightCool - Globals.DeltaHeatCool));
                   Clock.mSaveSettings = true;
                   break;
                // The standby offset moves in steps of 5 and is held within 5..50.
                case Actions.TEMPSETPRESET3_UPDOWN: toUpdate |= GenCons.UPDATE_SENSSTANDBYSET;
                   if (lvl != 0) mStandby += 5;
                   else mStandby -= 5;
                   if (mStandby > 50) mStandby = 50;
                   if (mStandby < 5) mStandby = 5;
                   Clock.mSaveSettings = true;
                   break;
                // lvl is read as a delta, e.g. 10 gives 50, then narrowed to a byte.
                case Actions.TEMPSETSTANDBY: toUpdate |= GenCons.UPDATE_SENSSTANDBYSET; mStandby = (byte) getValueFromTDSByte(lvl, true); break;
                case Actions.TEMPSETPRESETNIGHTCOOL_UPDOWN: toUpdate |= GenCons.UPDATE_SENSNIGHTSET;
                   if (lvl != 0) mNightCool = getNextValue(mNightCool, (short) (mNight + Globals.DeltaHeatCool), Sensors.HIGH_TEMP);
                   else mNightCool = getPrevValue(mNightCool, (short) (mNight + Globals.DeltaHeatCool), Sensors.HIGH_TEMP);
                   Clock.mSaveSettings = true;
                   break;
              }
              break;
          }
          break;
        }
        // Recomputing before the comparison makes clamping and mode corrections done by getTarget
        // count as changes too.
        getTarget();
        if (mPrevTarget != OldTarg) {
          toUpdate |= GenCons.UPDATE_SENSTARGET;
          if (mType == Sensors.AIRZ) SendMsg(BusCommands.SensTarget, mIndex);
          if (mType == Sensors.IP_AIRCO) SendMsg(BusCommands.SensTarget, mIndex);
        }
        if (OldSetting != getSetting() || OldPres != mActPreset  || OldDirection != mDirection) {
          toUpdate |= GenCons.UPDATE_SENSSETTING;
          if (mType == Sensors.AIRZ) SendMsg(BusCommands.SensSetting, mIndex);
          // IP_AIRCO units receive SensTarget for setting changes as well, while AIRZ gets
          // SensSetting.
          if (mType == Sensors.IP_AIRCO) SendMsg(BusCommands.SensTarget, mIndex);
        }
      }
      // Runs outside the lock; StartThread(true) makes any running PWM cycle quit so outputs
      // follow the new state at once.
      UpdateParents((short)toUpdate);
      TDSBackupQueue.push(this);
      StartThread(true);
      return true;
    }

  /**
   * Capability flags: 0x01 and 0x02 when IsGestuurd() is false, 0x08 for a TEMP sensor lacking a
   * heating or cooling action, and 0x10 when the speed test used in getSetting fails.
   */
  public byte getOptions() {
    synchronized (this) {
      int b = 0;
      if (!IsGestuurd()) {
        b |= 0x01;
        b |= 0x02;
      }
      if (mType == Sensors.TEMP && (mCAction == 0 || mHAction == 0)) b |= 0x08;
      if (!(mHAction == 0x38 || mHAction == 0x39 || mCAction == 0x38 || mCAction == 0x39 || (mType == Sensors.IP_AIRCO && mSystem != 1))) b |= 0x10;
      return (byte) b;
    }
  }

  /**
   * Packs the setting byte that UpdateSetting decodes for SensSetting: 0x80 power off, bits 0x70
   * speed (0x70 auto, 0x10 low, 0x20 medium, 0x40 high) only for speed-capable setups, 0x08
   * protection, and the low three bits the mode 0..5. Example: power on, cool mode and low speed
   * on a speed-capable setup give 0x11.
   */
  public byte getSetting() {
    synchronized (this) {
      int b = 0;
      if (!mPower) b |= 0x80;
      if (mHAction == 0x38 || mHAction == 0x39 || mCAction == 0x38 || mCAction == 0x39 || (mType == Sensors.IP_AIRCO && mSystem != 1)) {
        if (mSpeedMode == Actions.TEMPSPAUTO) b |= 0x70;
        else if (mSpeedMode == Actions.TEMPSPLOW) b |= 0x10;
        else if (mSpeedMode == Actions.TEMPSPMED) b |= 0x20;
        else if (mSpeedMode == Actions.TEMPSPHIGH) b |= 0x40;
      }
      if (mProtection) b |= 0x08;

      if (mMode == Actions.TEMPAUTO) b |= 0x00;
      else if (mMode == Actions.TEMPCOOL) b |= 0x01;
      else if (mMode == Actions.TEMPHEAT) b |= 0x02;
      else if (mMode == Actions.TEMPHEATP) b |= 0x03;
      else if (mMode == Actions.TEMPVENT) b |= 0x04;
      else if (mMode == Actions.TEMPSTOP) b |= 0x05;
      return (byte) b;
    }
  }

  /**
   * Returns the output state byte and stores it in mPrevAction. AIRZ and IP_AIRCO return the value
   * last received or computed. Otherwise heating starts at 8 and cooling at 0x80; staged actions
   * 0x38/0x39 add one bit per active output (bit i for heat, bit 4+i for cool), others add 1 or
   * 0x10 when every output present is on. Example: heating with stages 0 and 1 on gives 0x0B.
   */
  public byte getAction() {
    if (mType == Sensors.AIRZ || mType == Sensors.IP_AIRCO) return mPrevAction;

    int b = 8; //heater
    if (mCooling) {
      b = 0x80;
      if (mCAction == 0x38 || mCAction == 0x39) {
        for (int i = 0; i < mCool.size(); i++) {
          if (mCool.get(i) != null) {
            TTFncSet ttset = (TTFncSet) mCool.get(i);
            if (ttset.mOutp != null) {
              if (ttset.mOutp.toestand != 0) b += (1 << (4+i));
            }
          }
        }
      } else {
        // Entries without an output are skipped, so an empty list or one with no outputs still
        // sets the on bit.
        boolean temp = true;
        for (int i = 0; i < mCool.size(); i++) {
          TTFncSet ttset = (TTFncSet) mCool.get(i);
          if (ttset.mOutp != null) {
            if (ttset.mOutp.toestand == 0) {
              temp &= false;
              break;
            }
            temp &= true;
          }
        }
        if (temp) b += 0x10;
      }
    } else if (mHAction == 0x38 || mHAction == 0x39) {
      for (int i = 0; i < mHeat.size(); i++) {
        if (mHeat.get(i) != null) {
          TTFncSet ttset = (TTFncSet) mHeat.get(i);
          if (ttset.mOutp != null) {
            if (ttset.mOutp.toestand != 0) b += (1 << i);
          }
        }
      }
    } else {
      boolean temp = true;
      for (int i = 0; i < mHeat.size(); i++) {
        TTFncSet ttset = (TTFncSet) mHeat.get(i);
        if (ttset.mOutp != null) {
          if (ttset.mOutp.toestand == 0) {
            temp &= false;
            break;
          }
          temp &= true;
        }
      }
      if (temp) b += 1;
    }

    mPrevAction = (byte) b;
    return (byte) b;
  }

  public String getSettingString() {
      // Semicolon list of the sensor id, which is the number with the centrale shifted into bits
      // 12 and up (centrale 2, number 5 gives 8197), followed by day, standby, night and
      // night-cool.
      return "" + (adr.number | (adr.centrale << 12)) + ";" + mDay + ";" + mStandby + ";" + mNight + ";" + mNightCool;
  }

  /**
   * Starts or refreshes output control. IP_AIRCO has no thread: it computes an action byte and
   * sends SensTarget when needed. Other types run run() on the timer thread. ForceRecal first ends
   * a running thread through RecalNeeded and an interrupt, waiting up to 500 ms; a non-forced call
   * with a live thread only runs CheckOutputOff, which can switch outputs off but not on.
   */
  public void StartThread(boolean ForceRecal) {
    if (mType == 0x06) return;
    if (mType == Sensors.IP_AIRCO) {
      getTarget();
      boolean send = false;
      if (mSpeedMode == Actions.TEMPSPAUTO) {
        byte temp = mPrevAction;
        // A type 0x65 sensor has its outputs driven elsewhere. Only the requested action is
        // computed here: speed 2 when the room is more than AnalogDelta from the target on the
        // side being corrected, else 0. This gives 0x09 or 0x0C when heating and 0x90 or 0xC0
        // when cooling, sent only when it changed or when protection holds on a non-forced update.
        int div = mCooling ? (niveau - mPrevTarget) : (mPrevTarget - niveau);
        if(div>Globals.AnalogDelta) speed = 2;
        else speed = 0;
        if (mCooling) mPrevAction =  (byte)((1 << (speed+4)) | 0x80);
        else mPrevAction =  (byte)((1 << speed) | 8);
        if (temp != mPrevAction) send = true;
      }
      if (!send && mProtection && mPower && !ForceRecal) send = true;
      if (send) SendMsg(BusCommands.SensTarget, mIndex);
      return;
    }
    if (ForceRecal && timer != null && timer.isAlive()) {
      synchronized(this) {
        RecalNeeded = true;
      }
      try {
        timer.interrupt();
        timer.join(500);
        // If the old thread does not end in time no second thread is started; the call logs and
        // gives up.
        if (timer.isAlive()) {
          TDSMain.cu.log.Log(LogNr.Error, "Sensor Can't stop: " + name);
          return;
        }
      } catch (Exception e) {
        TDSMain.cu.log.Log(LogNr.Warning, "Problem Sensor Can't stop: " + name);
        return;
      }
    }
    if ( timer == null || !timer.isAlive()) {
      synchronized (this) {
        timer = new Thread(this,"TempSensor thread");
        timer.start();
      }
    } else {
      CheckOutputOff();
    }
  }

  /**
   * Repeats CheckOutput while it reports a completed PWM cycle; any other result ends the thread.
   * DoPWM swallows the interrupt that wakes its sleep, so an interrupt ends the loop through the
   * RecalNeeded or mStopTime checks.
   */
  public void run() {
    boolean again = true;
    try {
      while (again) {
        again = CheckOutput();
      }
    } catch (Exception e) {
      if (e.getClass() != InterruptedException.class) {
        TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + this.getClass().getName() + ": " + name);
        e.printStackTrace();
      }
    }
  }

  /**
   * Sets mStopTime, interrupts the timer and waits up to 1.5 s; a thread still alive after that is
   * only logged.
   */
  public void Stop() {
    if ( timer != null && timer.isAlive()) {
      mStopTime = true;
      try {
        timer.interrupt();
        timer.join(1500);
        if (timer.isAlive()) {
          TDSMain.cu.log.Log(LogNr.Error, "SENS Stop Can't stop: " + name);
        }
      } catch (Exception e) {
        TDSMain.cu.log.Log(LogNr.Warning, "Problem SENS Stop Can't stop: " + name);
        return;
      }
    }
  }

  /**
   * Used while a PWM thread runs and no recalculation is forced: it recomputes the target and
   * switches outputs off where they are no longer wanted, leaving switching on to the running
   * thread. mLastCoolHeatAct 95 and 96 are the heating and cooling markers set by CheckOutput, so
   * a side change turns the previous side's outputs off.
   */
  private void CheckOutputOff() {
    synchronized(this) {
      short oldtarg = mPrevTarget;
      byte oldact = mPrevAction;
      getTarget();
      if (oldtarg != mPrevTarget) {
        UpdateParents(GenCons.UPDATE_SENSTARGET);
        if (mType == Sensors.AIRZ || mType == Sensors.IP_AIRCO) SendMsg(BusCommands.SensTarget, mIndex);
      }
      // A level above MAX_TEMP is no valid reading, so the last branch turns off whichever side
      // was marked active.
      if (!mCooling && niveau <= Sensors.MAX_TEMP) {
        if (mLastCoolHeatAct == 96) {
          SwitchOutputOff(mCool, oldact);
          mLastCoolHeatAct = 0;
        }
        int div = mPrevTarget - niveau;
        // Heating stops once the target is reached, except that at exactly the target a heating
        // output with action 1, 8 or 0x0F keeps running when Verwarming gives a cycle time.
        if (div <= 0 && !(div == 0 && (mHAction == 1 || mHAction == 8 || mHAction == 0x0f) && Globals.Verwarming != 0)) {
          SwitchOutputOff(mHeat, oldact);
          mLastCoolHeatAct = 0;
        }
      } else if (niveau <= Sensors.MAX_TEMP) {
        if (mLastCoolHeatAct == 95) {
          SwitchOutputOff(mHeat, oldact);
          mLastCoolHeatAct = 0;
        }
        int div = niveau - mPrevTarget;
        // Mirror of the heating rule: cooling continues above target, or at target for action 1, 8
        // or 0x0F with a Koeling cycle time; otherwise it is switched off.
        if (div > 0 || (div == 0 && (mCAction == 1 || mCAction == 8 || mCAction == 0x0f) && Globals.Koeling != 0)) {
        } else {
          mLastCoolHeatAct = 0;
          SwitchOutputOff(mCool, oldact);
        }
      } else {
        if (mLastCoolHeatAct == 95) {
          mLastCoolHeatAct = 0;
          SwitchOutputOff(mHeat, oldact);
        }
        if (mLastCoolHeatAct == 96) {
          mLastCoolHeatAct = 0;
          SwitchOutputOff(mCool, oldact);
        }
      }
    }
  }

  /**
   * One control step on the worker thread. It recomputes the target, picks the heating or cooling
   * side from mCooling, turns off the other side if it was marked active, and switches the current
   * side on or off by the distance div between target and level. Returns true only when
   * SwitchOutputOn completed a full PWM cycle, which makes run loop again. The lock is released
   * before switching on so the PWM sleeps do not block Do.
   */
  protected boolean CheckOutput() {
    int div = 0;
    synchronized(this) {
      short oldtarg = mPrevTarget;
      getTarget();
      if (oldtarg != mPrevTarget) {
        UpdateParents(GenCons.UPDATE_SENSTARGET);
        if (mType == Sensors.AIRZ || mType == Sensors.IP_AIRCO) SendMsg(BusCommands.SensTarget, mIndex);
      }
    }
    byte oldAction = mPrevAction;
    if (!mCooling && niveau < Sensors.MAX_TEMP) {
      synchronized(this) {
        if (mLastCoolHeatAct == 96) {
          SwitchOutputOff(mCool, oldAction);
          mLastCoolHeatAct = 0;
        }
        // div > 0 means the level is below the target by div.
        div = mPrevTarget - niveau;
      }
      if (div > 0 || (div == 0 && (mHAction == 1 || mHAction == 8 || mHAction == 0x0f) && Globals.Verwarming != 0)) {
        synchronized(this) {
          // 95 marks heating as on, so later steps know which side to switch off.
          mLastCoolHeatAct = 95;
        }
        return SwitchOutputOn(div, mHAction, mHeat, Globals.Verwarming, ForceRecal, oldAction);
      }
      SwitchOutputOff(mHeat, oldAction);
      mLastCoolHeatAct = 0;
    } else if (niveau < Sensors.MAX_TEMP) {
      synchronized(this) {
        if (mLastCoolHeatAct == 95) {
          SwitchOutputOff(mHeat, oldAction);
          mLastCoolHeatAct = 0;
        }
        div = niveau - mPrevTarget;
      }
      if (div > 0 || (div == 0 && (mCAction == 1 || mCAction == 8 || mCAction == 0x0f) && Globals.Koeling != 0)) {
        synchronized(this) {
          mLastCoolHeatAct = 96;
        }
        return SwitchOutputOn(div ,mCAction, mCool, Globals.Koeling, ForceRecal, oldAction);
      }
      synchronized(this) {
        mLastCoolHeatAct = 0;
        SwitchOutputOff(mCool, oldAction);
      }
    } else {
      synchronized(this) {
        mLastCoolHeatAct = 0;
        SwitchOutputOff(mCool, oldAction);
        SwitchOutputOff(mHeat, oldAction);
      }
    }
    return false;
  }

  /**
   * Switches one side on by its action code and the distance div. Codes 1, 8 and 0x0F drive the
   * first output, plainly on with no cycle time or else as a PWM cycle whose on time grows with
   * div. Code 2 sets a level output proportionally and switches on every function-1 output. Codes
   * 0x38 and 0x39 pick a fan speed 0..3. Returns DoPWM's result for PWM, otherwise false, which
   * ends the worker loop.
   */
  private boolean SwitchOutputOn(int div, byte Action, Vector devices, byte ct, boolean ForceRecal, byte OldActie) {
    TTFncSet fncset = null;
    switch (Action) {
      case 1:
      case 8:
      case 0xF:
        // Only the first entry is used, and only when its output's function equals the action
        // code.
        if (devices.size() > 0 && (((TTFncSet) devices.get(0)).mOutp) != null && ((((TTFncSet) devices.get(0)).mOutp.adr.fnc) == Action)) {
          fncset = (TTFncSet) devices.get(0);
        }
        if (div >= 0 && fncset != null) {
          if (ct == 0) {
            synchronized(this) {
              TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
              fncset.Activate(SetCommands.On);
            }
            break;
          } else {
            synchronized(this) {
              CycleTime = ct;
              // On time in seconds: (div + 5) * cycle minutes * 60 / AnalogDelta. With a 10-minute
              // cycle and AnalogDelta 20, div 0 gives 150 s and div 15 the full 600 s; DoPWM caps
              // larger values at the cycle length.
              OnTime = (((div + 5) * CycleTime * 60) / Globals.AnalogDelta);
              TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
              fncset.Activate(SetCommands.On);
            }
            return DoPWM((short)OldActie);
          }
        }
        break;
      case 0x2:
        synchronized(this) {
          // Scanning from the end keeps the lowest-index entry with function 2. Every entry here
          // must have an output, since mOutp is read without a null check.
          for (int i = devices.size() - 1; i >= 0; i--) {
            if (((TTFncSet) devices.get(i)).mOutp.adr.fnc == 2) fncset = (TTFncSet) devices.get(i);
          }
          if (div > 0 && fncset != null) {
            if (div > Globals.AnalogDelta) div = Globals.AnalogDelta;
            // Level as a percentage of AnalogDelta, capped at 100: AnalogDelta 20 and div 5 give
            // 25.
            int niv = (div * 100)/Globals.AnalogDelta;
            TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
            fncset.mOutp.Do(255, (byte) 2, (byte) niv);
          }
          for (int i = 0; i < devices.size(); i++) {
            if (((TTFncSet) devices.get(i)).mOutp.adr.fnc == 1) {
              fncset = (TTFncSet) devices.get(i);
              TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
              fncset.Activate(SetCommands.On);
            }
          }
        }
        break;
      case 0x38:
      case 0x39:
        synchronized(this) {
          if (Action == 0x38 || Action == 0x39) {
            // Auto speed by distance: above AnalogDelta gives 3, above half of it 2, else 1, so
            // with AnalogDelta 20 a div of 25, 15 or 5 gives 3, 2 or 1. Fixed speeds use their own
            // value.
            if (mSpeedMode == Actions.TEMPSPAUTO) {
              if (div > Globals.AnalogDelta) speed = 3;
              else {
                if(div > (Globals.AnalogDelta/2)) speed = 2;
                else speed = 1;
              }
            }
            else if (mSpeedMode == Actions.TEMPSPHIGH) speed = 3;
            else if (mSpeedMode == Actions.TEMPSPMED) speed = 2;
            else if (mSpeedMode == Actions.TEMPSPLOW) speed = 1;
          }
          // At or past the target all stages go off.
          if (div <= 0) speed = 0;
          // 0x39 treats the first three entries as a selector, with the output for the chosen
          // speed on and the other two off. 0x38 treats them as cumulative stages, with outputs
          // 0..speed-1 on and the rest off. Both need at least three entries.
          if (Action == 0x39) {
            for (int i = 0; i < 3; i++) {
              if (speed != i+1) {
                if (((TTFncSet)devices.get(i)).mOutp != null) {
                  TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + ((TTFncSet) devices.get(i)).mOutp.adr.GetLogString());
                  ((TTFncSet)devices.get(i)).Activate(SetCommands.Off);
                }
              }
            }
            if (speed != 0) {
              TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + ((TTFncSet) devices.get(speed-1)).mOutp.adr.GetLogString());
              ((TTFncSet)devices.get(speed-1)).Activate(SetCommands.On);
            }
          } else {
            for (int i = speed; i < 3; i++) {
              if (((TTFncSet) devices.get(i)).mOutp != null) {
                TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + ((TTFncSet) devices.get(i)).mOutp.adr.GetLogString());
                ((TTFncSet) devices.get(i)).Activate(SetCommands.Off);
              }
            }
            for (int i = 0; i < speed; i++) {
              if (((TTFncSet) devices.get(i)).mOutp != null) {
                TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + ((TTFncSet) devices.get(i)).mOutp.adr.GetLogString());
                ((TTFncSet) devices.get(i)).Activate(SetCommands.On);
              }
            }
          }
        }
        break;
        default:
        break;
    }
    // Parents hear of output changes only when the action byte differs from before.
    if (OldActie != getAction()) UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
    return false;
  }

  /**
   * Switches off every entry that has an output, then reports the action byte if it changed.
   */
  private void SwitchOutputOff(Vector devices, byte OldAct) {
    for (int i = 0; i < devices.size(); i++) {
      if (((TTFncSet) devices.get(i)).mOutp != null) {
        TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + ((TTFncSet) devices.get(i)).mOutp.adr.GetLogString());
        ((TTFncSet)devices.get(i)).Activate(SetCommands.Off);
      }
    }
    if (OldAct != getAction()) UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
  }

  /**
   * Runs one PWM cycle on the worker thread: on for OnTime seconds, then off for the rest of
   * CycleTime*60. The sleeps happen outside the lock so commands can run meanwhile. Before and
   * after each sleep a Stop or recalculation request ends the cycle with false; an interrupt wakes
   * the sleep and its exception is ignored so these checks decide. Returns true after a full
   * cycle.
   */
  public boolean DoPWM(short oldAction) {
    if (oldAction != getAction()) UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
    oldAction = mPrevAction;
    int ot, rt;
    byte la;
    synchronized (this) {
      ot = OnTime;
      if (ot > CycleTime * 60) ot = CycleTime * 60;
      rt = CycleTime * 60 - ot;
      // la records which side started the cycle; the mid-cycle switch-off is skipped if
      // mLastCoolHeatAct changed meanwhile, e.g. when CheckOutputOff cleared it after switching
      // outputs off.
      la = mLastCoolHeatAct;
    }
    try {
      if (mStopTime) return false;
      if (RecalNeeded) {
        RecalNeeded = false;
        return false;
      }
      Thread.sleep(ot * MILLISECONDS);
    } catch (Exception e) {
    }
    if (mStopTime) return false;
    if (RecalNeeded) {
      RecalNeeded = false;
      return false;
    }
    synchronized (this) {
      if (la == mLastCoolHeatAct) {
        TTFncSet fncset = null;
        // Only the first output of the side is switched off, the one SwitchOutputOn turned on for
        // PWM.
        if (la == 95) fncset = (TTFncSet)mHeat.get(0);
        else if (la == 96) fncset = (TTFncSet)mCool.get(0);
        if (fncset != null) {
          TDSMain.cu.log.Log(LogNr.TDS,"A;" + adr.GetLogString() + ";" + fncset.mOutp.adr.GetLogString());
          fncset.Activate(SetCommands.Off);
        }
      }
    }
    if (oldAction != getAction()) UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
    try {
      if (mStopTime) return false;
      if (RecalNeeded) {
        RecalNeeded = false;
        return false;
      }
      Thread.sleep(rt * MILLISECONDS);
    } catch (Exception e) {
    }
    if (mStopTime) return false;
    if (RecalNeeded) {
      RecalNeeded = false;
      return false;
    }
    return true;
  }

  /**
   * Converts a condition's byte level the way getValueFromTDSByte does, without the error codes:
   * 90 gives 2780.
   */
  protected short GetConditionLvl(TTFncSet fs) {
    short lvl = UByte.ByteToShort(fs.mLvl);
    lvl = (short) ((lvl + 466)*5);
    return lvl;
  }

  /**
   * Upper bound that getNextValue and getPrevValue apply besides their own maxVal.
   */
  public int getSensMax() {
    return Sensors.MAX_TEMP;
  }

  /**
   * Applies state reported from the bus. StatusKeys stores the unit's action byte, SensTarget sets
   * the override and recomputes, and SensSetting decodes the getSetting layout into power, speed,
   * protection and mode. Each returns early when the value equals the current one, so a repeated
   * value causes no update.
   */
  public void UpdateSetting(byte Cmd, byte set) {
    if (Cmd == BusCommands.StatusKeys) {
      if (mPrevAction == set) return;
      mPrevAction = set;
      UpdateParents(GenCons.UPDATE_SENSOUTPUTS);
    } else if (Cmd == BusCommands.SensTarget) {
      // Unsigned byte: 90 gives 2780. Equal to the current target means no change, so nothing is
      // re-sent.
      short val = (short) ((UByte.ByteToShort(set) + 466) * 5);
      if (mPrevTarget == val) return;
      mORTarget = val;
      getTarget();
      UpdateParents(GenCons.UPDATE_SENSTARGET);
    }

    if (Cmd == BusCommands.SensSetting) {
      if (getSetting() == set) return;
      if ((set & 0x80) != 0) mPower = false;
      else mPower = true;
      // A speed field that matches none of the four codes, or a mode code of 6 or 7, leaves that
      // field unchanged.
      int sp = (set & 0x70);
      if (sp == 0x70) mSpeedMode = Actions.TEMPSPAUTO;
      else if (sp == 0x10) mSpeedMode = Actions.TEMPSPLOW;
      else if (sp == 0x20) mSpeedMode = Actions.TEMPSPMED;
      else if (sp == 0x40) mSpeedMode = Actions.TEMPSPHIGH;

      if ((set & 0x08) != 0) mProtection = true;
      else mProtection = false;

      int md = (set & 0x07);
      if (md == 0) mMode = Actions.TEMPAUTO;
      else if (md == 1) mMode = Actions.TEMPCOOL;
      else if (md == 2) mMode = Actions.TEMPHEAT;
      else if (md == 3) mMode = Actions.TEMPHEATP;
      else if (md == 4) mMode = Actions.TEMPVENT;
      else if (md == 5) mMode = Actions.TEMPSTOP;
      UpdateParents(GenCons.UPDATE_SENSSETTING);
    }
  }

  /**
   * Applies a full state pushed by a unit. The target is compared with mDisplayTarget and stored
   * as override when different. Mode is replaced unless the current mode is 94, which only 105
   * replaces; speed is kept while it is 89. A mode write counts as a change even when the value is
   * equal. Any change recomputes, re-runs output control without forcing and notifies parents.
   */
  public void UpdateSettings(short target, byte mode, boolean cool, boolean power, byte speed, byte direction) {
    boolean set = false;
    boolean targ = false;
    if (mDisplayTarget != target) {
      mORTarget = target;
      targ = true;
    }
    if (mMode != 94 || mode == 105) {
      mMode = mode;
      set = true;
    }

    if (mPower != power) {
      mPower = power;
      set = true;
    }
    if (mSpeedMode != speed && mSpeedMode != 89) {
      mSpeedMode = speed;
      set = true;
    }
    if (mDirection != direction) {
      mDirection = direction;
      set = true;
    }
    byte toupdate = 0;
    if (targ) toupdate |= GenCons.UPDATE_SENSTARGET;
    if (set) toupdate |= GenCons.UPDATE_SENSSETTING;
    if (toupdate != 0) {
      getTarget();
      StartThread(false);
      UpdateParents((short) toupdate);
    }
  }

  /**
   * Takes a level as a bus byte held in a short: above 0xF0, 0xFF and 0xFE become 0x7FFF and
   * 0x7FFE and any other value 0x7FFD; otherwise (val + 466) * 5, e.g. 90 gives 2780. An error
   * code sets mError to its low byte and a valid level clears a set error. Parents are notified
   * and output control re-runs on every call.
   */
  public void UpdateValueTDSByte(short val) { //niet de beste oplossing
    if (val > 0xF0) {
      if (val == 0xFF) niveau = (short) 0x7fff;
      else if (val == 0xFE) niveau = (short) 0x7ffe;
      else niveau = (short) 0x7ffd;
    }
    else niveau  = (short)((val + 466)*5);
    short toudate = (short) 1;
    if (niveau > (short) 0x7F00) {
      mError = (byte) niveau;
      toudate |= GenCons.UPDATE_ERROR;
    } else {
      if (mError != 0) {
        mError  = (byte) 0;
        toudate |= GenCons.UPDATE_ERROR;
      }
    }
    UpdateParents((short) toudate);
    StartThread(false);
  }

  public void UpdateValueShort(short nivo) {
    // TEMP readings get a calibration offset of the low four bits times 5, subtracted when bit
    // 0x10 is set and added otherwise: 0x13 subtracts 15 and 0x03 adds 15. Error codes are not
    // adjusted.
    if (mType == Sensors.TEMP && nivo < (short) 0x7f00) {//heat
      if ((mCompensation & 0x10) != 0) nivo -= ((mCompensation & 0x0f) * 5);
      else nivo += ((mCompensation & 0x0f) * 5);
    }
    niveau = nivo;
    short toudate = (short) 1;
    if (nivo > 0x7f00) {
      mError  = (byte) nivo;
      toudate |= GenCons.UPDATE_ERROR;
    } else {
      if (mError  != 0) {
        mError  = 0;
        toudate |= GenCons.UPDATE_ERROR;
      }
    }
    StartThread(false);
    UpdateParents((short) toudate);
  }

  /**
   * Acts only on the owning centrale: starts the control thread with a forced recalculation,
   * announces every field to parents with all flag bits set, and for IP_AIRCO computes the target.
   */
  public void Initialize() {
    if (TDSMain.cu.cpu == adr.centrale) {
      StartThread(true);
      UpdateParents((short)-1);
      if (mType == Sensors.IP_AIRCO) getTarget();
    }
  }
  /**
   * Steps up to the next multiple of 5: 2780 gives 2785 and 2783 gives 2785. A step past
   * getSensMax or maxVal returns Val unchanged, and a result below minVal returns minVal.
   */
  protected short getNextValue(short Val, short minVal, short maxVal){
    int rest = Val % 5;
    short newVal = (short) (Val +5 -  rest);
    if (newVal > this.getSensMax() || newVal > maxVal ) return Val;
    if (newVal < minVal) return minVal;
    else Val = newVal;
    return Val;
  }

  /**
   * Steps down to the previous multiple of 5: 2785 gives 2780 and 2783 gives 2780. Bounds are
   * handled as in getNextValue.
   */
  protected short getPrevValue(short Val, short minVal, short maxVal){
    int rest = Val % 5;
    short newVal;
    if (rest==0) newVal = (short) (Val -5);
    else newVal = (short) (Val -  rest);
    if (newVal > this.getSensMax() || newVal > maxVal) return Val;
    if (newVal < minVal) return minVal;
    else Val = newVal;
    return Val;
  }

}
