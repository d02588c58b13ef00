/*
 * Models an analog sensor: it turns raw bus readings into a level, records errors, switches its
 * first heating function set on or off against a target, and formats scaled display values. The
 * constructor restores saved state from the central unit's backup table, but only when the sensor
 * belongs to the local CPU. UpdateValueShort is the entry point for new readings. It stores the
 * level, runs CheckOutput and then reports the changed aspects to the parents as bit flags.
 */
package IxsaZa;

import Constants.Actions;
import Constants.GenCons;
import Constants.LogNr;
import Constants.Sensors;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;
import Main.UByte;

public class AnalogSensor extends Sensor {
  public byte mSignal=0;
  public byte mDecimals=0;
  public String mUnit="";
  public float mMin=0;
  public float mMax=0;
  
  public AnalogSensor(byte cen, String dname, short dnbr, byte type) {
    // type 102 creates an OCU/OFF analog sensor
	name=dname;
	adr=new TTAddress(cen,TTDevs.SENSOR,dnbr);
	if (type==102) { //for OCU/OFF
		mInterfCalc=3;
		mInterfTiming=6;
	}
	mType=7;
	mActPreset=Actions.TEMPDAG; //warme waarde bij opstart
    mPower=true; 
	
	//********* Read backup values **********/
    if (adr.centrale==TDSMain.cu.cpu) {
      byte[] temp=(byte[])TDSMain.cu.mBackUp.get(adr);
      if (temp!=null) {
        // Backup layout: [0] type, [1] preset, [2] mode, [3] speed mode, [4] power (0 means off),
        // [5..6] target high/low byte, [7] direction. A record saved for another type (not 7) is
        // ignored.
        if (temp[0]==mType) {
	        mActPreset=temp[1];
	        mMode=temp[2];
	        mSpeedMode=temp[3];
	        if (temp[4]==0) {mPower=false;}
	        // Bytes are read unsigned, so temp[5]=1 and temp[6]=44 give 256+44=300.
	        mORTarget=(short)(UByte.ByteToShort(temp[5])*256+UByte.ByteToShort(temp[6]));
	        mDirection=temp[7];
        }
      }	else TDSMain.cu.log.Log(LogNr.Warning, "No backup found for analog sensor: "+name);
    }
  }

  protected boolean CheckOutput() {
    // Without a heating function set there is nothing to drive. Only element 0 is ever switched.
    if (mHeat.size()==0) {return false;}
    // UpdateValueShort compares mPrevTarget before and after this call to decide whether to flag a
    // target change.
    getTarget();
    
    if (mPower) {
      //------------- outside of range: output off ---------------
      if ((niveau>Sensors.MAX_SENSANA)) {
        TDSMain.cu.log.Log(LogNr.TDS, "A;"+adr.GetLogString()+";"+((TTFncSet)mHeat.get(0)).mOutp.adr.GetLogString());
        ((TTFncSet)mHeat.get(0)).Activate(SetCommands.Off);
      }
      //------------ below target: output on ---------------
      else if ((niveau<mPrevTarget) ) {
        TDSMain.cu.log.Log(LogNr.TDS, "A;"+adr.GetLogString()+";"+((TTFncSet)mHeat.get(0)).mOutp.adr.GetLogString());
        ((TTFncSet)mHeat.get(0)).Activate(SetCommands.On);
      }
      //---------- at or above target: output off -----------
      else if ((niveau>=mPrevTarget) ) {
        TDSMain.cu.log.Log(LogNr.TDS, "A;"+adr.GetLogString()+";"+((TTFncSet)mHeat.get(0)).mOutp.adr.GetLogString());
        ((TTFncSet)mHeat.get(0)).Activate(SetCommands.Off);
      }
    }
    return true;
  }  
  
  public void UpdateValueShort(short val) {
    short toUpdate=0; 
    short oldTarget=mPrevTarget;
    byte oldAct=getAction();
    
    
    // Example: a raw 4000 becomes 1000.
    val=(short) (val>>2); //in centrale gedumpt als 14bit value, in TDS gebruik je gewoon 10bit 3 decimals
    niveau=val;
    toUpdate|=GenCons.UPDATE_STATE; //niveau
    
    // On a 4-20 mA signal, a reading of 90 or less is forced to ERROR_NOLOOP, which is above
    // MAX_SENS, so the next block records it as an error.
    if((mSignal==Sensors.SIGNAL_4_20mA) && (val<=90)){
        niveau=Sensors.ERROR_NOLOOP;
    }
    
    //error m.b.t. niveau
    if (niveau>Sensors.MAX_SENS) {
      mError=(byte)niveau;
      toUpdate|=GenCons.UPDATE_ERROR; 
    } else if (mError!=0) {
      mError=0;
      toUpdate|=GenCons.UPDATE_ERROR;
    }
    
    
    // CheckOutput runs after the error handling, so an error level above MAX_SENSANA switches the
    // output off.
    ForceRecal=false;
    CheckOutput();
    
    if (oldTarget!=mPrevTarget) {toUpdate|=GenCons.UPDATE_SENSTARGET;}
    if (oldAct!=getAction()) {toUpdate|=GenCons.UPDATE_SENSOUTPUTS;}
    UpdateParents(toUpdate);    
  }

   public int getSensMax() {
    if ((mSignal==Sensors.SIGNAL_0_20mA) || (mSignal==Sensors.SIGNAL_4_20mA)) {
      // Matches the 880 full-scale divisor used for 0-20 mA in getIntDspVal.
      return 880;
    } else {
      return Sensors.MAX_SENSANA;
    }
  }
  
  public String getLvlString(int value, boolean delta) {
    synchronized(this) {
      // Levels from MAX_SENS up show the error text, and levels between MAX_SENSANA and MAX_SENS
      // show a generic "error ". Both strings keep a trailing space.
      if (value>=Sensors.MAX_SENS) {
        return ErrorString(value)+" ";
      } else if (value>Sensors.MAX_SENSANA) {
        return "error ";
      } else {
        String lvl="";
        int intval=getIntDspVal(value);
        boolean negatief=false;
        if (intval<0) {negatief=true;}
        
        intval=Math.abs(intval);
        // With two decimals, 1234 gives "12." plus 3 plus 4, which is "12.34".
        if (mDecimals==2) {
          int comma=(intval/10)%10;
          lvl=(intval/100)+"."+comma;
          comma=intval%10;
          lvl=lvl+comma;
        } else if (mDecimals==1) {
          int comma=intval%10;
          lvl=(intval/10)+"."+comma;
        } else {
          lvl=""+intval;
        }
        
        lvl=lvl+mUnit;
        // The sign is added after the unit, on the absolute value. Example: -57 with one decimal
        // and unit "C" gives "5.7C", then "-5.7C", padded to " -5.7C".
        if (negatief) {lvl="-"+lvl;}
        if (lvl.length()>6) {lvl=lvl.trim();}
        if (lvl.length()>6) {
          TDSMain.cu.log.Log(LogNr.Error,"LvlString for '"+name+"' is to long: <"+lvl);
          lvl="DSPERR";
        }
        if (lvl.length()>6) {lvl.substring(0,5);}
        // Results are left-padded with spaces to exactly six characters. An over-long result is
        // replaced by the six-character "DSPERR".
        while (lvl.length()<6) {
          lvl=" "+lvl;
        }
        
        return lvl;
      }
    }
  }
  public int getIntDspVal(int value) {
    float waarde=0;
    
    //---- calculate waarde ----
    if ((mSignal==Sensors.SIGNAL_0_10V) || (mSignal==Sensors.SIGNAL_0_5V)) {
      // Linear scaling from mMin to mMax. Example: 0-10 V, range 0..100, value 512 gives about
      // 50.05. With one decimal that becomes 500.
      waarde=(mMax-mMin)/1023*value+mMin;
    } else if (mSignal==Sensors.SIGNAL_0_20mA) {
      waarde=(mMax-mMin)/880*value+mMin;
    }
    if (mSignal==Sensors.SIGNAL_4_20mA) {
      // 4-20 mA maps raw 176 to mMin and 880 (176+704) to mMax.
      waarde=(mMax-mMin)/704*(value-176)+mMin;
    }
    
    //-------- decimals for int lvl value ---------
    int intval;
    if (mDecimals==2) {
      double tempval=Math.round(waarde*100);
      intval=(int)tempval;
    } else if (mDecimals==1) {
      double tempval=Math.round(waarde*10);
      intval=(int)tempval;
    } else {
      intval=Math.round(waarde);
    }
    return intval;
  }
  
  protected short GetConditionLvl(TTFncSet fs) {
	  // fs must be an OptFncSet, or the cast throws. mLvl is the low byte and mOpt the high byte.
	  // For example, 0x10 and 0x02 give 0x0210 (528).
	  return (short) (UByte.ByteToShort(fs.mLvl) | (UByte.ByteToShort(((OptFncSet)fs).mOpt)<<8));
  }    
}
