/*
 * Models an abstract bus controller that keeps a measured level (niveau), day, night and override
 * setpoints, a preset, power and mode, and lists of heating and cooling function sets. New
 * readings come in through UpdateValueShort, UpdateValueTDSByte or ProcesEthernetMessage, and
 * commands come in through Do. These paths recompute the target with getTarget, call the
 * subclass's CheckOutput to drive outputs, and then call UpdateParents with a bit mask of what
 * changed. UpdateParents logs the change, reports to central units, the GUI server and screen
 * interfaces, and the encoders GetMsgData, GetCCTOutputReport and GetEthernetReport serialise the
 * same shared fields. Subclasses supply level formatting, the maximum value and output control.
 */
package IxsaZa;

import Constants.Actions;
import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.Sensors;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Many methods lock on the instance while they read or change the shared preset, target and power
 * fields, so subclass code that touches them should hold the same lock.
 */
public abstract class Sensor extends TTDevice {

  /**
   * getProgramByte multiplies this by 32, and 4 * 32 gives 128.
   */
  public byte mInterfTiming = 4;
  /**
   * getProgramByte multiplies this by 8 for newer interface versions.
   */
  public byte mInterfCalc = 0;
  protected byte mIndex;
  public short mDisplayTarget;
  /**
   * Values above 32512 are error codes: UpdateValueShort copies their low byte into mError, and
   * ErrorString names the reserved ones. The default 32767 shows as "data?".
   */
  public short niveau = 32767;
  public short mDay;
  public short mNight;
  public short mNightCool;
  public byte mStandby;
  public byte mCompensation;
  public byte mType;
  public byte mHAction;
  public byte mCAction;
  /**
   * Zero means no override, and the preset then picks the target in getTarget. A nonzero value
   * wins and clears the preset.
   */
  public short mORTarget;
  public byte mSystem;
  public byte mZone;  
  protected boolean mTimed = true;
  public byte mDirection = 0;
  /**
   * Holds the last 20-byte block that ProcesEthernetMessage applied. It starts as a one-byte
   * array, so the first real block never compares equal and is always applied.
   */
  protected byte[] OldEthernetbuff = {0};  

  public byte mActPreset;  
  public byte mMode;  
  public byte mSpeedMode = 0; 
  public boolean mPower;  
  public boolean mProtection = false;  
  protected Vector mWindowButtons = new Vector();    
  public boolean mCooling;  
  /**
   * Written by getTarget. Callers compare it before and after a change to decide on
   * UPDATE_SENSTARGET.
   */
  public short mPrevTarget;  
  /**
   * Cached by getAction. Do and UpdateValueShort snapshot it so they can tell whether the output
   * state changed.
   */
  protected byte mPrevAction;
  protected byte mLastAct = 0;
  protected byte mLastCoolHeatAct;
  protected byte speed = 0;
  protected boolean ForceRecal;
  /**
   * Filled by AddFncSet. getAction looks only at element 0 of mHeat, while IsState, IsGestuurd and
   * hasHeating scan the whole list.
   */
  protected Vector mHeat = new Vector();
  protected Vector mCool = new Vector();
  
  
  public void AddWindow(Button bb){
    mWindowButtons.add(bb);
  }
  
  /**
   * A type of 'c' puts the set in the cooling list. Any other character, including 'h', puts it in
   * the heating list. The method always returns true.
   */
  public boolean AddFncSet(TTFncSet fs,char type) {
    if (type == 'c')
      mCool.add(fs);
    else
      mHeat.add(fs);
    return true;
  }
  
  /**
   * Builds the configuration byte for the interface from the sensor type and the interface
   * version. For types 0 to 7 at version above 205 with timing 4, calc 0 and type 2, the result is
   * 128|0|2 = 130, which is stored as byte -126.
   */
  public byte getProgramByte(short versie){
    byte prgByte = 0;
    // Only PULSE and POWER can be programmed among types above 7, and only from version 108 up. At
    // version 0 the level stays 32767 ("data?"). At other old versions the level becomes 32752
    // ("vers?") and the method returns 0.
    if (mType > 7){
      if (mType == Sensors.PULSE || mType == Sensors.POWER) {
        if (versie > 107)  {
          // the timing is in bit 5 en 6 and the calculation in 3 and 4
          prgByte = (byte)((byte)(mInterfTiming * 32) | (byte)(mInterfCalc * 8) | (byte)6);
        } else {
          if (versie == 0)
            niveau = 32767;
          else {
            niveau = (short)32752;
            TDSMain.cu.log.Log(LogNr.Error,"To old interface for pulse sensor: " + name);
          }
        }
      } else {
        TDSMain.cu.log.Log(LogNr.Error,"Sensor type higher then 7 can not be programmed: " + name);
        prgByte = 0;
      }
    } else {  
      if (versie > 205) {
        // the timing is in bit 5 en 6 and the calculation in 3 and 4
        prgByte = (byte)((byte)(mInterfTiming * 32) | (byte)(mInterfCalc * 8) | (byte)(mType & (byte)7));
      } else {
        // Interfaces at version 205 or lower get the compensation value in place of timing and
        // calc.
        prgByte = (byte)((byte)(mCompensation * 8) | (byte)(mType & (byte)7));
      }
    }  
    return prgByte;
  }

  /**
   * Applies a new raw reading and reports only what actually changed. The target change is
   * detected against mPrevTarget after CheckOutput, and the action change is detected through
   * getAction, which also refreshes mPrevAction.
   */
  public void UpdateValueShort(short val) {
    int toUpdate = 0;
    short oldTarget = mPrevTarget;
    byte oldAct = mPrevAction;
    niveau = val;
    ForceRecal = false;
    CheckOutput();
    toUpdate |= GenCons.UPDATE_STATE;
    // The error byte is the low byte of the code, so 32767 (0x7FFF) becomes -1 and 32766 becomes
    // -2. A normal value clears an earlier error once and flags the change.
    if (val > 32512) {
      mError = (byte)val;
      toUpdate |= GenCons.UPDATE_ERROR;
    }else {
      if (mError != 0) {
        mError = 0;
        toUpdate |= GenCons.UPDATE_ERROR;        
      }
    } 
    if (oldTarget != mPrevTarget)
      toUpdate |= GenCons.UPDATE_SENSTARGET;
    if (oldAct != getAction())
      toUpdate |= GenCons.UPDATE_SENSOUTPUTS;
    UpdateParents((short)toUpdate);
  }

  /**
   * Maps the reserved byte-range readings into the short error range. 255 becomes 32767 ("data?"),
   * 254 becomes 32766 ("sens?"), and 241 to 253 become 32765 ("prog?"). All of these exceed 32512,
   * so UpdateValueShort treats them as errors. Values up to 240 pass unchanged.
   */
  public void UpdateValueTDSByte(short val) {
    if (val > 240){
      if (val == 255)
        val = (short)32767;
      else if (val == 254)
        val = (short)32766;
      else
        val = (short)32765;
    }
    UpdateValueShort(val);
  }

  /**
   * Reserved codes map to five-character labels so that they fill the same display width as a
   * value. Any other code returns "error".
   */
  protected String ErrorString(int val) {
    if (val == 32767) return "data?";
    if (val == 32766) return "sens?";
    if (val == 32764) return "pow? ";
    if (val == 32763) return "wait.";
    if (val == 32762) return "loop?";
    if (val == 32765) return "prog?";
    if (val == 32752) return "vers?";
    return "error";
  }

  public int getIntDspVal(int value) {
    return value;
  }

  /**
   * Produces the name padded or cut to 14 byte units, followed by the clock's regime character and
   * one preset marker. In normal use the line is 16 characters long.
   */
  public String getSensName16() {
      String line = name;

    char tempc;
    int bytecount = 0;
    int charcount = 0;
    int lastchar = 0;
    int[] int_array = new int[line.length() * 2];
    // Splits each character into its high byte and low byte so the loop below can weigh it.
    for (int i = 0; i < line.length(); i++) {
      tempc = line.charAt(i);
      int_array[2 * i] = (tempc & 0xff00) >> 8;
      int_array[2 * i + 1] = tempc & 0xff;
    }
    // A character with a nonzero high byte costs 2 units. Two characters in a row with zero high
    // bytes share 2 units. A lone narrow character before a wide one costs 2 units, and a narrow
    // final character costs 1. For "Living" the three pairs give 6 units and 6 characters.
    for (int i = 0; i < int_array.length; i += 2) {
      if (int_array[i] != 0) {
        bytecount += 2;
        charcount ++;
      } else if (i + 2 < int_array.length) {
        if (int_array[i + 2] == 0) {
          i += 2;
          bytecount += 2;
          charcount += 2;
        } else {
          bytecount += 2;
          charcount ++;
        }
      } else {
        bytecount += 1;
          charcount ++;
      }
      // lastchar remembers how many characters fit while the count stays within 14. This cut point
      // is used when the name is too long.
      if (bytecount <= 14) {
        lastchar = charcount;
      }
    }
    if (bytecount > 14) {
      line = line.substring(0, lastchar);
    } else if (bytecount < 14) {
      // Pads with one space per missing unit, so "Living" (6 units) gets 8 spaces and becomes 14
      // characters.
      while (bytecount < 14) {
        line = line + " ";
            bytecount ++;
      }
    }
    line += TDSMain.cu.mClock.getRegimeChar();
    // The preset marker appears only without an override. These control characters go to the
    // display as they are.
    if (mORTarget == 0) {
      switch (mActPreset) {
        case Actions.TEMPFROST:
          line += '*';
          break;
        case Actions.TEMPNACHT:
          line += '\t';
          break;
        case Actions.TEMPDAG:
          line += '\b';
          break;
        case Actions.TEMPSTANDBY:
          line += '#';
          break;
        default:
          line += ' ';
          break;
      }
    } else
      line += ' ';
        return line;
    }



/**
 * Get name from device, shortened for the display
 * 
 * @return device name, shortened
 */
  public String getSensNameUni16() {
    String line = name;
    // A name of 17 or more characters becomes 15 characters long, while a name of exactly 16 is
    // kept whole.
    if (line.length() > 16) {
      line = line.substring(0, 15);
    }
    return line;
  }

  /**
   * Chooses the setpoint. The day preset gives mDay. Any other nonzero preset gives mNight and is
   * rewritten to TEMPNACHT. Preset 0 gives 0. A nonzero override replaces all of these and clears
   * the preset. mDisplayTarget keeps the chosen value even with power off, while the returned
   * value and mPrevTarget become 0. The method also always resets mCooling.
   */
  public short getTarget(){
    synchronized(this){
      short target = 0;
      mCooling = false;
      if (mActPreset == Actions.TEMPDAG ) {
        target = mDay;
      } else if (mActPreset != 0) {
        target = mNight;
        mActPreset = Actions.TEMPNACHT;
      }
      if (mORTarget != 0)  {
        mActPreset = 0;
        target = mORTarget;
      }			
      mDisplayTarget = target;
      if (!mPower)
        target = 0;
      mPrevTarget = target;
      return target;    
    }    
  }

  /**
   * Handles a command and returns true, except when a step up or down is requested while power is
   * off. Devices owned by another central unit are logged and forwarded unchanged. Locally, state
   * changes happen under the lock. Then the backup is queued, CheckOutput runs and UpdateParents
   * reports the collected mask.
   */
  public boolean Do(int cmd,byte act,byte lvl,byte opt,byte[] data) {
    if (adr.centrale != TDSMain.cu.cpu) {
      TDSMain.cu.log.Log(LogNr.TDS,"C;" + adr.GetLogString() + ";" + adr.centrale);
      ((Centrale)TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr,cmd,act,lvl,opt,data);
      return true;
    }
    byte OldAct;
    int toUpdate = 0;
    synchronized(this){
      // With Start, up becomes the day preset and down becomes the night preset. This means Start
      // never reaches the stepping branch below.
      if (cmd == SetCommands.Start) {
        if (act == Actions.TEMPUP)
          act = Actions.TEMPDAG;
       else if (act == Actions.TEMPDOWN)
        act = Actions.TEMPNACHT;
      }    
      // Snapshots taken before the change. The flags at the end compare against them.
      byte OldSetting = getSetting();
      byte OldPres = mActPreset;
      short OldTarg = mPrevTarget;  
      OldAct = mPrevAction;       
      // In this group only TEMPDAYNIGHT and TEMPONOFF change fields here. The speed and mode
      // actions change nothing in this class.
      switch(act) {
        case Actions.TEMPDAYNIGHT://Auto mode
        case Actions.TEMPSPAUTO:
        case Actions.TEMPDAYSTANDBY:
        case Actions.TEMPSTANDBYNIGHT:
        case Actions.TEMPAUTO:
        case Actions.TEMPHEAT:
        case Actions.TEMPCOOL:
        case Actions.TEMPSPLOW:
        case Actions.TEMPSPMED:
        case Actions.TEMPSPHIGH:
        case Actions.TEMPONOFF://Unit ON /OFF
        case Actions.TEMPVENT:
        case Actions.TEMPSTOP:
        case Actions.TEMPHEATP:
          switch (cmd) {
            case SetCommands.Off:
            case SetCommands.TimedOff:
              // Off forces the night preset and drops any override. For the power action it
              // switches power off.
              if (act == Actions.TEMPDAYNIGHT) {
                mORTarget = 0;
                mActPreset = Actions.TEMPNACHT;
              } else if (act == Actions.TEMPONOFF)
                mPower = false;
              break;
            case SetCommands.Toggle:
            case SetCommands.Start:
              if (act == Actions.TEMPDAYNIGHT) {
                // Any active override counts as "not day", so toggling from an override always
                // lands on day.
                if (mORTarget == 0 && mActPreset == Actions.TEMPDAG)
                  mActPreset = Actions.TEMPNACHT;
                else
                  mActPreset = Actions.TEMPDAG;
                mORTarget = 0;
              } else if (act == Actions.TEMPONOFF)
                mPower = !mPower;
              break;
            case SetCommands.TimedOn:
            case SetCommands.MotionOn:
            case SetCommands.On:
              if (act == Actions.TEMPDAYNIGHT) {
                mORTarget = 0;
                mActPreset = Actions.TEMPDAG;
              } else if (act == Actions.TEMPONOFF) {
                // For On, a level of 0 still means power off.
                if (lvl == 0)
                  mPower = false;
                else
                  mPower = true;
              }
              break;
          }
          break;
        default :
          // Actions outside the mode group react only to the on-like commands. Off and TimedOff
          // are ignored for them.
          if (cmd == SetCommands.Toggle || cmd == SetCommands.Start || cmd == SetCommands.TimedOn || cmd == SetCommands.MotionOn || cmd == SetCommands.On) {
            switch(act) {
              case Actions.TEMPUP://Heat/cool up
              case Actions.TEMPDOWN://Heat/cool down
                if (mPower) {
                  // With power on, getTarget returns the real target. Stepping is skipped at 0
                  // going down or at the sensor maximum going up.
                  short CurTarg = getTarget();
                  // maak van actie een raise
                  if ((CurTarg > 0 && act == Actions.TEMPDOWN) || (CurTarg < getSensMax() && act == Actions.TEMPUP)) {
                    // The first step starts the override from the current preset value. For
                    // example, day with mDay 200 gives an override of 200, and up then makes it
                    // 201 with the identity display mapping. With preset 0 the step starts from 0.
                    if (mORTarget == 0) {
                      if (mActPreset == Actions.TEMPDAG)
                        mORTarget = mDay;
                      else if (mActPreset == Actions.TEMPNACHT)
                        mORTarget = mNight;
                    }
                    if (act == Actions.TEMPUP)
                      mORTarget = getNextValue(mORTarget,(short)0,Sensors.MAX_SENS);
                    else
                      mORTarget = getPrevValue(mORTarget,(short)0,Sensors.MAX_SENS); 
                  }       
                } else
                  return false;
                break;
              case Actions.TEMPFROST:
              case Actions.TEMPNACHT://Night preset
              case Actions.TEMPDAG://Day preset
                // Choosing a preset directly always cancels the override.
                mORTarget = 0;
                mActPreset = (byte)act;
                break;
              case Actions.TEMPSETDAG://SetDay
                toUpdate |= GenCons.UPDATE_SENSDAYSET;
                // The level byte is read as unsigned, 0 to 255. Unlike the up/down setters below,
                // this does not raise Clock.mSaveSettings.
                mDay = UByte.ByteToShort(lvl);
                break;
              case Actions.SENS_PRESET_DOWN://toggle eco/comfort
              case Actions.SENS_PRESET_UP://toggle to Day or Nightvalue
                // Both preset actions behave the same: they drop the override and swap between day
                // and night. Any preset other than day goes to day.
                mORTarget = 0;
                if (mActPreset == Actions.TEMPDAG)
                  mActPreset = Actions.TEMPNACHT;
                else
                  mActPreset = Actions.TEMPDAG;
                break;
              case Actions.TEMPSETNACHT://SetNight
                toUpdate |= GenCons.UPDATE_SENSNIGHTSET;
                mNight = UByte.ByteToShort(lvl);
                break;
              case Actions.TEMPSETPRESET1_UPDOWN://day up/down
                toUpdate |= GenCons.UPDATE_SENSDAYSET;
                // A nonzero level steps mDay up by one display step, and zero steps it down. Both
                // directions stay within 0 and Sensors.MAX_SENS.
                if (lvl != 0)
                  mDay = getNextValue(mDay,(short)0,Sensors.MAX_SENS);
                else
                  mDay = getPrevValue(mDay,(short)0,Sensors.MAX_SENS); 
                Clock.mSaveSettings = true;
                break;
              case Actions.TEMPSETPRESET2_UPDOWN://night up/down
                toUpdate |= GenCons.UPDATE_SENSNIGHTSET;
                if (lvl != 0)
                  mNight = getNextValue(mNight,(short)0,Sensors.MAX_SENS);
                else
                  mNight = getPrevValue(mNight,(short)0,Sensors.MAX_SENS); 
                Clock.mSaveSettings = true;
                break;
            }
          }
          break;
      }
      // Recomputes the target so that the comparison below sees the effect of the change. This
      // call can also rewrite the preset.
      getTarget();
      if (mPrevTarget != OldTarg)
        toUpdate |= GenCons.UPDATE_SENSTARGET;
      if (OldSetting != getSetting() || OldPres != mActPreset)
        toUpdate |= GenCons.UPDATE_SENSSETTING;
    }
    // Backup, outputs and reporting run outside the lock. getAction afterwards sees the output
    // state that CheckOutput has just set.
    TDSMain.cu.mBackUp.push(this);
    CheckOutput();
    if (OldAct != getAction())
      toUpdate |= GenCons.UPDATE_SENSOUTPUTS;
    UpdateParents((short)toUpdate);
    return true;
  }

  /**
   * Copies text into line starting at start, with no bounds check. A text that runs past the array
   * end throws ArrayIndexOutOfBoundsException.
   */
  public void addString(char[] line, String text, int start) {
    for (int i = 0; i < text.length(); i++)
        line[i + start] = text.charAt(i);
  }

  /**
   * Answers whether the sensor is in the state that the function set describes, and is used by
   * getCondition and by buttons. A device with ERROR_DEV_CENTRAL always reports true.
   */
  public boolean IsState(TTFncSet fs,boolean FromButton) {
    if (mError == Errors.ERROR_DEV_CENTRAL)
      return true;
    synchronized(this)
    {
        switch (fs.mAct) {
        case Actions.TEMPDAYNIGHT://Auto mode
        case Actions.TEMPDAG:
          if (mActPreset == Actions.TEMPDAG)
            return true;
          return false;
        case Actions.TEMPNACHT://Verlagen
          if (mActPreset == Actions.TEMPNACHT)
            return true;
          return false;
        case Actions.TEMPSPAUTO://Tijdelijk inschakelen
        case Actions.TEMPSPLOW://Stand 1
        case Actions.TEMPSPMED://Stand 2
        case Actions.TEMPSPHIGH://Stand 3
          if (mSpeedMode == fs.mAct )
            return true;
          return false;
        case Actions.TEMPDAYSTANDBY://Auto comfort/eco
          if (mActPreset == Actions.TEMPDAG)
            return true;
          return false;
        case Actions.TEMPSTANDBYNIGHT://Bypass /Vrieshoek
        case Actions.TEMPSTANDBY://Bypass /getintegreerd
          if (mActPreset == Actions.TEMPSTANDBY)
            return true;
          return false;

        case Actions.TEMPAUTO://Auto
        case Actions.TEMPHEAT://Ventilation
        case Actions.TEMPCOOL://Cooling
        case Actions.TEMPVENT://Unit Auto
        case Actions.TEMPSTOP://Unit Venting
        case Actions.TEMPHEATP://Unit Cooling
          if (mMode == fs.mAct )
            return true;
          return false;
        case Actions.TEMPONOFF://Unit ON /OFF
        // A level of 0 asks "is the unit off", and any other level asks "is it on".
        if (fs.mLvl == 0 ) {      
          if (mPower)
            return false;
          else
            return true;
        }
          if (mPower)
            return true;
          else
            return false;
        case Actions.TEMPUP://Heat/cool up
        case Actions.TEMPDOWN://Heat/cool down
          // Only a button asks for the real output state. Other callers always get true for up and
          // down.
          if (!FromButton)
            return true;
          Vector acts = null;
          int act = 0;
          // Up checks the heating sets with mHAction, and down checks the cooling sets with
          // mCAction. An empty list gives false.
          if (fs.mAct == Actions.TEMPUP) {
            act = mHAction;
            acts = mHeat;
          } else {
            act = mCAction;
            acts = mCool;
          }
          if (acts.size() == 0)
            return false;
          switch (act) {
            // For these codes only the first set's output decides the result.
            case 1 ://Proportional
            case 8 ://Hysterese
            case 15 ://Sunlight
              TTFncSet spfs = (TTFncSet)acts.get(0);
              if (spfs == null)
              return false;
              if (spfs.mOutp.toestand == 0) {
                return false;
              }
              return true;
            // Every non-null set must have an active output. A single idle output gives false.
            case 2 ://smart
              for (int i = 0; i < acts.size(); i++) {
                spfs = (TTFncSet)acts.get(i);
                if (spfs == null)
                  continue;
                if (spfs.mOutp.toestand == 0) {
                return false;
                }
              }
              return true;
            // Any one active output is enough to give true.
            case 56 ://3Sec DPWM
            case 57 ://6Sec DPWM
              for (int i = 0; i < acts.size(); i++) {
                spfs = (TTFncSet)acts.get(i);
                if (spfs == null)
                  continue;
                if (spfs.mOutp.toestand != 0) {
                return true;
                }
              }
            return false;
            default:
              return false;
          }
      }
    }
    return false;
  }

  /**
   * This function checks if the controller drives outputs.
   * 
   * @return controlled yes or no
   */
  public boolean IsGestuurd() {
    // IP_AIRCO and AIRZ count as driving outputs even with no function sets. Otherwise any heating
    // or cooling set that has an output is enough.
    if (mType == Sensors.IP_AIRCO || mType==Sensors.AIRZ) return true;
    for (int i = 0; i < mHeat.size(); i++) {
      if (((TTFncSet) mHeat.get(i)).mOutp != null) {
        return true;  
      }
    }
    for (int i = 0; i < mCool.size(); i++) {
      if (((TTFncSet)mCool.get(i)).mOutp != null) {
        return true;
      }
    }
    return false;
  }

  public boolean hasHeating() {
    // Uses the same type exception as IsGestuurd, but checks only the heating sets.
    if (mType == Sensors.IP_AIRCO || mType==Sensors.AIRZ) return true;
    for (int i = 0; i < mHeat.size();i++) {
      if (((TTFncSet) mHeat.get(i)).mOutp != null) {
        return true;  
      }
    }
    return false;
  }

  public boolean hasCooling() {
    // Uses the same type exception as IsGestuurd, but checks only the cooling sets.
    if (mType == Sensors.IP_AIRCO || mType==Sensors.AIRZ) return true;
    for (int i = 0; i < mCool.size();i++) {
      if (((TTFncSet)mCool.get(i)).mOutp != null) {
        return true;
      }
    }
    return false;
  }  
  
/**
 * does the OLED-API recognise the sensor 
 *   
 * @return true if the sensor is recignised
 */
  public boolean isKnownByOLED(){
    // Of the shown types, only ANALOG and PULSE are excluded. GetMsgData adds text fields for
    // these two types.
    if (mType == Sensors.ANALOG || mType == Sensors.PULSE) return false;
    else return true;
  }
  
  /**
   * Builds a 16-column display line. The target part appears only for sensors that drive outputs:
   * " OFF" when power is off, otherwise '~', the target text from column 1 and character 127 at
   * column 7. The level text always starts at column 10, so it must fit in 6 characters.
   */
  public String getSensVal16() {
    synchronized(this){
        
        char[] line = new char[16];
        for (int i = 0; i < 16; i++) {
            line[i] = ' ';
        }
        if (IsGestuurd()) {
            if (!mPower) {
              line[0] = ' ';
                line[1] = 'O';
                line[2] = 'F';
                    line[3] = 'F';
                    line[4] = ' ';
            } else {
                addString(line, getLvlString(mPrevTarget), 1);
                    line[0] = '~';
                    // Written after the target text, so it overwrites column 7 even if the target
                    // text reached that far.
                    line[7] = (char)127;
            }
        }
    addString(line, getLvlString(getDisplayNiveau()), 10);
        
    return new String(line);
    }
    }

  /**
   * By default this is the raw level. getSensVal16 and GetMsgData use this hook, so a subclass can
   * show a different value.
   */
  public int getDisplayNiveau() {
    return (short)niveau;
  }

  public String getLvlString(int value) {
    return  getLvlString(value,false);
  }
 
  abstract public String getLvlString(int value, boolean extra);

  abstract public int getSensMax();

  public String getSettingString() {
    // Packs the central unit into the bits above 4096. Central 2, number 5 gives "8197;" followed
    // by the day and night values.
    return (adr.number | adr.centrale * 4096) + ";" + mDay + ";" + mNight;
  }

  /**
   * Saved state in 10 bytes. The override is stored big-endian in bytes 5 and 6, so 300 becomes 1
   * and 44. The last two bytes are always zero.
   */
  public byte[] getBackUpBytes() {
    byte[] result = new byte[10];
    result[0] = mType;
    result[1] =  mActPreset;
    result[2] = mMode;
    result[3] = mSpeedMode;
    if (mPower == true)
      result[4] = 1;
    else
      result[4] = 0;
    result[5] = (byte)((mORTarget & 65280) / 256);
    result[6] = (byte)(mORTarget & 255);
    result[7] = mDirection;
    result[8] = (byte)0;
    result[9] = (byte)0;
    return result;
  }
  
  public void Initialize() {
    // Only the owning central unit drives outputs. The mask -1 sets every bit, so every kind of
    // update is sent.
    if (TDSMain.cu.cpu == this.adr.centrale) {
      CheckOutput();
      UpdateParents((short)-1);
    }
  }

  /**
   * Change the state of all the output's based on the state
   * of controller and it's presets
   * @return a boolean if the state is changed
   */
  protected abstract boolean CheckOutput();

  /**
   * Builds the message data for the given command and info type.
   * 
   * @param cmd
   * @param info
   * @return The data to send
   */
  public byte[] GetMsgData(byte cmd,byte info)
  {
    // Builds display reports: info 28 carries the name, info 64 the setpoints, and 0 or 20 the
    // state. Byte 1 packs the central unit into the high nibble above the top bits of the number.
    // Central 1 with number 0x123 gives 0x11 and then 0x23.
    if (cmd == BusCommands.DispReport)
    {
      byte[] mess = null;
      if (info == 28){
        int i;
        String text = "";
        text = getSensNameUni16();

        mess = new byte[4 + 2 * text.length()];
        mess[0] = 28;
        mess[1] = (byte)((adr.centrale << 4) | ((adr.number & 65280) >> 8));
        mess[2] = (byte) (adr.number  & 255);
        // Temperature sensors send the global temperature scale in this byte instead of the type.
        if (this instanceof TempSensor)
          mess[3] = Globals.TempScale;
        else
          mess[3] = (byte)mType;
        // Name characters go low byte first, while the numeric fields below go high byte first.
        for (i = 0; i < text.length(); i ++) {
          char tempc = text.charAt(i);
          mess[4 + 2 * i] = (byte)(tempc & 255);
          mess[4 + 2 * i + 1] = (byte)((tempc & 65280) >> 8);
        }

      }else if(info == 64){
        mess = new byte[9];
        mess[0] = 64;
        mess[1] = (byte)((adr.centrale << 4) | ((adr.number & 65280) >> 8));
        mess[2] = (byte) (adr.number  & 255);
        mess[3] = mError;
        mess[4] = (byte)((mDay & 65280) >> 8);
        mess[5] = (byte)(mDay & 255);
        mess[6] = (byte)((mNight & 65280) >> 8);
        mess[7] = (byte)(mNight & 255);
        mess[8] = mStandby;
      } else if(info == 20 || info ==0){
        // ANALOG and PULSE sensors get 37 bytes: the 13-byte state plus six characters of level
        // text at 13 and six of target text at 25, both low byte first. Shorter strings are
        // zero-filled, and longer ones are cut to six characters.
        if (!isKnownByOLED())
          mess = new byte[37];
        else 
          mess = new byte[13];
          
        mess[0] = 20;
        mess[1] = (byte)((adr.centrale << 4) | ((adr.number & 65280) >> 8));
        mess[2] = (byte) (adr.number  & 255);
        mess[3] = mError;
        mess[4] = (byte)((niveau & 65280) >> 8);
        mess[5] = (byte)(niveau & 255);
        mess[6] = (byte)((mPrevTarget & 65280) >> 8);
        mess[7] = (byte)(mPrevTarget & 255);
        mess[8] = mActPreset;
        mess[9] = getSetting();
        mess[10] = mPrevAction;
        mess[11] = mDirection;
        mess[12] = getOptions();
        if (!isKnownByOLED()){
          String StrLvl = getLvlString(getDisplayNiveau());
          for (int i = 0; i < 6; i++) {
            if (i >=  StrLvl.length()) {
              mess[13 + 2 * i + 1] = 0;
              mess[13 + 2 * i ] = 0;
            } else {
              char tempc = StrLvl.charAt(i); 
              mess[13 + 2 * i + 1] = (byte)((tempc & 65280) >> 8);
              mess[13 + 2 * i ] = (byte)(tempc & 255);
            }
          }   
          StrLvl = getLvlString(mDisplayTarget);
          for (int i = 0; i < 6; i++) {
            if (i >=  StrLvl.length()) {
              mess[25 + 2 * i + 1] = 0;
              mess[25 + 2 * i ] = 0;
            } else {
              char tempc = StrLvl.charAt(i); 
              mess[25 + 2 * i + 1] = (byte)((tempc & 65280) >> 8);
              mess[25 + 2 * i ] = (byte)(tempc & 255);
            }
          }  
        }
      }else {
        TDSMain.cu.log.Log(LogNr.Warning,"No info data available info " + info + "in Sensor");
        return null;
      }
      return mess;
        }
    // The extended report mirrors the display formats, except that every info other than 64 gives
    // the 12-byte state record without the options byte.
    if (cmd == BusCommands.ExtReport) {
      byte[] mess;
      if (info == 64){
        mess = new byte[9];
        mess[0] = 64;
        mess[1] = (byte)((adr.centrale << 4) | ((adr.number & 65280) >> 8));
        mess[2] = (byte) (adr.number  & 255);
        mess[3] = mError;
        mess[4] = (byte)((mDay & 65280) >> 8);
        mess[5] = (byte)(mDay & 255);
        mess[6] = (byte)((mNight & 65280) >> 8);
        mess[7] = (byte)(mNight & 255);
        mess[8] = mStandby;
      } else {
        mess = new byte[12];
        mess[0] = 20;
        mess[1] = (byte)((adr.centrale << 4) | ((adr.number & 65280) >> 8));
        mess[2] = (byte) (adr.number  & 255);
        mess[3] = mError;
        mess[4] = (byte)((niveau & 65280) >> 8);
        mess[5] = (byte)(niveau & 255);
        mess[6] = (byte)((mPrevTarget & 65280) >> 8);
        mess[7] = (byte)(mPrevTarget & 255);
        mess[8] = mActPreset;
        mess[9] = getSetting();
        mess[10] = mPrevAction;
        mess[11] = mDirection;
      }
      return mess;
    }
    else if (cmd == BusCommands.Report) {
      byte[] mess;
      if (info == 64)
        mess = new byte[5];
      else
        mess = new byte[3];
        mess[0] = info;
        mess[1] = (byte)(adr.number - 1);
        if (info == 20) 
          mess[2] = (byte)niveau;
        else if (info == 21) 
          mess[2] = (byte)mPrevTarget;
        else if (info == 64) {   
          mess[2] = mActPreset;
          mess[3] = getSetting();
          mess[4] = mPrevAction;
        } else if (info == 29) 
          mess[2] = (byte)mDay;
        else if (info == 27) 
          mess[2] = (byte)mNight;
        else if (info == 88) 
          mess[2] = mStandby;
        return mess;
    }
    else {
      TDSMain.cu.log.Log(LogNr.Warning,"No data available Command " + cmd + "in Sensor");
      return null;
    }
  }
  
  /**
   * Gives the GUI a 22-byte full snapshot. The info argument is not used, and power and protection
   * are sent as 255 or 0.
   */
  public byte[] GetCCTOutputReport(byte info){
    byte[] mess = new byte[22];
    mess[0] = GuiConnection.CCTEOR;
    mess[1] = adr.centrale;
    mess[2] = TTDevs.SENSOR;
    mess[3] = (byte)((adr.number & 65280) >> 8);
    mess[4] =(byte)(adr.number  & 255);
    mess[5] = mError;
    mess[6] =  (byte)((niveau & 65280) >> 8);
    mess[7] = (byte)(niveau & 255);    
    mess[8] = (byte)((mPrevTarget & 65280) >> 8);
    mess[9] = (byte)(mPrevTarget & 255);    
    mess[10] = (byte)((mDay & 65280) >> 8);
    mess[11] = (byte)(mDay & 255);
    mess[12] = (byte)((mNight & 65280) >> 8);
    mess[13] = (byte)(mNight & 255);
    mess[14] = mStandby;
    mess[15] = mActPreset;
    mess[16] = mMode;
    mess[17] = mSpeedMode;
    if (mPower == true)
      mess[18] = (byte)255;
    else 
      mess[18] = (byte)0;
    if (mProtection == true)
      mess[19] = (byte)255;
    else 
      mess[19] = (byte)0;
    mess[20] = mPrevAction;
    mess[21] = mDirection;
    return mess;
  }

  /**
   * Only the first heating set decides the action; one without an output gives 0. The result is
   * also cached in mPrevAction.
   */
  public byte getAction(){
    int b = 0;
    if (mHeat.size() > 0 && ((TTFncSet)mHeat.get(0)).mOutp != null) {
      if (((TTFncSet)mHeat.get(0)).mOutp.toestand != 0)
        b = 1;
    }
    mPrevAction = (byte)b;
    return (byte)b;
  }

  /**
   * Bits 1 and 2 are both set for sensors that drive no outputs, and bits 8 and 16 are always set.
   * The result is 27 when nothing is driven and 24 otherwise.
   */
  public byte getOptions(){
    int b = 0;
    synchronized(this){
      if (!IsGestuurd())
        b |= 1;
      if (!IsGestuurd())
        b |= 2;
      b |= 8;
      b |= 16;
    }
    return (byte)b;
  }

  /**
   * Only bit 128 is used, and it marks power off. As a byte this value is -128.
   */
  public byte getSetting(){
    int b = 0;
    if (!mPower)
      b |= 128;
    return (byte)b;
  }

  /**
   * Logs, then pushes a change mask to central units, the GUI server, screen interfaces and the
   * update queue. The mask bits decide which records each screen receives.
   */
  public void UpdateParents(short oorzaak){
    if ((oorzaak & GenCons.UPDATE_SENSSETTING) == GenCons.UPDATE_SENSSETTING || (oorzaak & GenCons.UPDATE_SENSTARGET) == GenCons.UPDATE_SENSTARGET)
      TDSMain.cu.log.Log(LogNr.TDS,"S;" + adr.GetLogString() + ";" + mPrevTarget + ";" + mActPreset + ";" + getSetting() + ";" + mPrevAction);
    if ((oorzaak & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE){
      // For PULSE sensors a plain value change alone is not logged. It is logged only together
      // with other flags.
      if (mType != Sensors.PULSE || oorzaak != GenCons.UPDATE_STATE)
        TDSMain.cu.log.Log(LogNr.TDS,"V;" + adr.GetLogString() + ";" + niveau);
    }
    
    if ((oorzaak & GenCons.UPDATE_SENSDAYSET) == GenCons.UPDATE_SENSDAYSET)
       TDSMain.cu.log.Log(LogNr.TDS,"P;" + adr.GetLogString() + ";" + Actions.TEMPSETDAG + ";" + mDay);
    if ((oorzaak & GenCons.UPDATE_SENSNIGHTSET) == GenCons.UPDATE_SENSNIGHTSET)
        TDSMain.cu.log.Log(LogNr.TDS,"P;" + adr.GetLogString() + ";" + Actions.TEMPSETNACHT + ";" + mNight);
    if ((oorzaak & GenCons.UPDATE_SENSSTANDBYSET) == GenCons.UPDATE_SENSSTANDBYSET)
        TDSMain.cu.log.Log(LogNr.TDS,"P;" + adr.GetLogString() + ";" + Actions.TEMPSETSTANDBY + ";" + mStandby);

    // bit 128 means everything has to be updated
    if((oorzaak & 128) == 128)
      oorzaak = -1;
    // This runs whatever the mask holds, even zero.
    UpdateCentralUnits();
    if (TDSMain.cu.mServerMan != null && TDSMain.cu.mServerMan.mConnections.size() > 0){
      TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand,this,(byte)0));
    }
    for (int i = 0;i<TDSMain.cu.Servussen.size();i++) {
      BusAddress servaddr = (BusAddress)TDSMain.cu.Servussen.get(i);
      if (servaddr != null) {
        Interface serv = (Interface)TDSMain.cu.interfaces.get(servaddr);
        if (serv != null) {
          int busadrserv = serv.GetAddress().bus;
          Screen scr = serv.mScreen;
          if (scr != null){
            if (scr.DevicesToUpdate.contains(this)) {
              // New protocol
              if (scr.mNewProtocol){
                
                // The new protocol groups the flags. Bits 16, 32 and 64 (mask 112) send the info
                // 64 setpoint record. Every other bit in the low 16 (65423) sends the info 20
                // state record, so the mask -1 sends both.
                if ((oorzaak & 112) != 0){
                  TDSOutputMessage omsg = new  TDSOutputMessage((byte)-14, this, (byte)64);
                  TDSMain.cu.busses[busadrserv].send(omsg);
                }
                
                
                if ((oorzaak & 65423) != 0){
                  TDSOutputMessage omsg1 = new  TDSOutputMessage((byte)-14, this, (byte)20);
                  TDSMain.cu.busses[busadrserv].send(omsg1);
                
                }
              } else {
                // Old protocol
                if ((oorzaak & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE){
                  TDSOutputMessage omsg = new  TDSOutputMessage((byte)0, this, (byte)20);
                  TDSMain.cu.busses[busadrserv].send(omsg);
                } 
                if ((oorzaak & GenCons.UPDATE_SENSTARGET) == GenCons.UPDATE_SENSTARGET){
                  TDSOutputMessage omsg = new  TDSOutputMessage((byte)0, this, (byte)21);
                  TDSMain.cu.busses[busadrserv].send(omsg);
                }
                if ((oorzaak & GenCons.UPDATE_SENSSETTING) == GenCons.UPDATE_SENSSETTING || (oorzaak & 8) == 8){
                  TDSOutputMessage omsg = new  TDSOutputMessage((byte)0, this, (byte)64);
                  TDSMain.cu.busses[busadrserv].send(omsg);
                }
                if ((oorzaak & GenCons.UPDATE_SENSDAYSET) == GenCons.UPDATE_SENSDAYSET){
                  TDSOutputMessage omsg = new  TDSOutputMessage((byte)0, this, (byte)29);
                  TDSMain.cu.busses[busadrserv].send(omsg);
                }
                if ((oorzaak & GenCons.UPDATE_SENSSTANDBYSET) == GenCons.UPDATE_SENSSTANDBYSET){
                  TDSOutputMessage omsg = new  TDSOutputMessage((byte)0, this, (byte)88);
                  TDSMain.cu.busses[busadrserv].send(omsg);
                }
                if ((oorzaak & GenCons.UPDATE_SENSNIGHTSET) == GenCons.UPDATE_SENSNIGHTSET){
                  TDSOutputMessage omsg = new  TDSOutputMessage((byte)0, this, (byte)27);
                  TDSMain.cu.busses[busadrserv].send(omsg);
                } 
              }
            }
          } else
            TDSMain.cu.log.Log(LogNr.Error,"Servus interface no screen found");
        } else 
          TDSMain.cu.log.Log(LogNr.Error,"Servus interface not found");          
      }else 
        TDSMain.cu.log.Log(LogNr.Error,"Interface not defined as Servus");       
    }   


    // Do not fill the queue when nothing could be changed
    if (oorzaak != 0) TDSMain.cu.updateQueue.push(this);
  }

  /**
   * SENSLVL compares the level with the threshold from GetConditionLvl using the given operator,
   * and an unknown operator gives false. Other actions are true when the non-button IsState
   * matches whether the set's level is nonzero.
   */
  public boolean getCondition(TTFncSet fs,byte condition){
    boolean blvl = false;
    if (fs.mLvl != 0)  
      blvl = true;
    synchronized(this){
      switch(fs.mAct) {
        case Actions.SENSLVL://Tempgrensschakelaar
          short lvl = GetConditionLvl(fs);
          switch(condition) {
            case Condition.GELIJK://=
              if (niveau == lvl)
                return true;
                break;
            case Condition.GROTER://>
              if (niveau > lvl)
                return true; 
                break; 
            case Condition.KLEINER://<
              if (niveau < lvl)
                return true; 
              
          break; 
                case Condition.GROTER_G://>=
              if (niveau >= lvl)
                  return true; 
                  break; 
                case Condition.KLEINER_G://<=
                if (niveau <= lvl)
                  return true; 
                break; 
          }
        return false;
        default:
          if(IsState(fs,false) == blvl)
            return true;
          break;
      }
      return false;
    }
  }

  /**
   * Returns the set's level as an unsigned 0 to 255 value. Subclasses can override this to scale
   * the threshold into level units.
   */
  protected short GetConditionLvl(TTFncSet fs) {
     return UByte.ByteToShort(fs.mLvl);
  }  

  /**
   * Only the owning central unit reports, and it calls Report on every known central unit.
   */
  protected void UpdateCentralUnits() {
    if (adr.centrale == TDSMain.cu.cpu) {
      Enumeration e = TDSMain.cu.centrales.elements();
      while (e.hasMoreElements()) {
        Centrale c = (Centrale)e.nextElement();
        c.Report(adr);
      }
    }      
  }
  
  /**
   * Gives a 20-byte big-endian snapshot whose layout is exactly the one ProcesEthernetMessage
   * reads. The two methods must change together.
   */
  public byte[] GetEthernetReport() {
    byte[] data = new byte[20];
    data[0] = mError;
    data[1] = (byte)((niveau & 65280) >> 8);
    data[2] =  (byte)(niveau & 255);
    data[3] = (byte)((mDay & 65280) >> 8);
    data[4] = (byte)(mDay & 255);
    data[5] = (byte)((mNight & 65280) >> 8);
    data[6] = (byte)(mNight & 255);
    data[7] = (byte)((mORTarget & 65280) >> 8);
    data[8] = (byte)(mORTarget & 255);
    data[9] = mStandby;
    data[10] = mActPreset;
    data[11] = mMode;
    data[12] = mSpeedMode;
    if (mPower == true)
      data[13] = 1;
    else 
      data[13] = 0;
    if (mProtection == true)
      data[14] = 1;
    else 
      data[14] = 0;
    data[15] = (byte)((mPrevTarget & 65280) >> 8);
    data[16] = (byte)(mPrevTarget & 255); 
    data[17] = mPrevAction;
    data[18] = mDirection;
    if (mCooling == true)
      data[19] = 1;
    else 
      data[19] = 0;
    return data;
  }
  
  /**
   * Applies one 20-byte record starting at idx and returns idx + 20, even when the record is
   * skipped, so a caller can walk consecutive records. data must hold at least idx + 20 bytes. A
   * record equal to the last one applied is ignored unless mError is (byte)128. CheckOutput is not
   * run here.
   */
  public int ProcesEthernetMessage(byte[] data, int idx, byte area){
    byte[]b = new byte[20];
    System.arraycopy(data, idx,b,0, 20);   
    if (!Arrays.equals(b, OldEthernetbuff) || mError == (byte)128){   
      short toupdate = GenCons.UPDATE_ETHERNET;
      if (mError != data[idx]){
        mError = data[idx];
        toupdate |= GenCons.UPDATE_ERROR;
      }   
      // Rebuilds each short from unsigned high and low bytes. For example, 0x01 and 0x2C give 300.
      niveau = (short) ((UByte.ByteToShort(data[idx + 1])<<8) + UByte.ByteToShort(data[idx + 2]));
      mDay = (short)((UByte.ByteToShort(data[idx + 3])<<8) + UByte.ByteToShort(data[idx + 4]));
      mNight = (short)((UByte.ByteToShort(data[idx + 5])<<8) + UByte.ByteToShort(data[idx + 6]));
      mORTarget = (short)((UByte.ByteToShort(data[idx + 7])<<8) + UByte.ByteToShort(data[idx + 8]));
      mStandby = data[idx + 9];
      mActPreset = data[idx + 10];
      mMode = data[idx + 11];
      mSpeedMode = data[idx + 12];
      if (data[idx + 13] == 0)
          mPower = false;
      else 
        mPower = true;   
      if (data[idx + 14] == 0)
          mProtection = false;
      else 
        mProtection = true;
      mPrevTarget = (short)((UByte.ByteToShort(data[idx + 15])<<8) + UByte.ByteToShort(data[idx + 16]));
      mPrevAction = data[idx + 17];
      mDirection = data[idx + 18];
      if (data[idx + 19] == 0)
          mCooling = false;
      else 
        mCooling = true;  
      UpdateParents(toupdate);  
      // The buffer is stored only after the fields and reports are updated, so the next identical
      // record is skipped.
      OldEthernetbuff = b;
      }  
    return (idx + 20);
  }

  /**
   * Reports only a real change. A nonzero error also forces the level to 32767 ("data?").
   */
  public void SetError(byte err){
    if (mError != err){
        mError = err;
        if (mError != 0){
          niveau = (short) 32767;
        }
        UpdateParents(GenCons.UPDATE_ERROR);
    }
  }


  /**
   * Raises the value one raw unit at a time until getIntDspVal shows a different number, trying at
   * most 100 steps. With the base identity mapping, 200 becomes 201. Going above getSensMax or
   * maxVal returns the current value, and falling below minVal returns minVal.
   */
  protected short getNextValue(short Val, short minVal, short maxVal){
    int OrgDispVal = getIntDspVal(Val);
    for (byte i = 0; i < 100 ;i++ )
    {
      short newVal = (short)(Val + 1);
      if (newVal > getSensMax() || newVal > maxVal)
        return Val;
      if (newVal < minVal)
        return minVal; // minimum gebruiken
      Val = newVal;
      if (OrgDispVal != getIntDspVal(Val))
        break; // nieuwe waarde
        }
    return Val;
  }

    /**
     * Mirrors getNextValue downward. A step below minVal returns minVal, and the upper checks cap
     * a starting value that lies above the limits.
     */
    protected short getPrevValue(short Val, short minVal, short maxVal){
      int OrgDispVal = getIntDspVal(Val);
      for (byte i = 0; i < 100 ;i++ )
      {
        short newVal = (short)(Val - 1);
        if (newVal > getSensMax() || newVal > maxVal)
          return Val;
        if (newVal < minVal)
          return minVal; // minimum gebruiken
        Val = newVal;
        if (OrgDispVal != getIntDspVal(Val))
          break; // nieuwe waarde
      }
      return Val;
    } 
} // End of public abstract class Sensor
