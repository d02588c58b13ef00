/*
 * Models a pulse-counting sensor that shows either a real-time rate (niveau) or a running total of
 * quarter-hour counts (mTotal), and switches the first function set in mHeat on or off by
 * comparing that value with the active target. Values arrive through UpdateValueShort in real-time
 * mode or UpdateTotal in total mode. Both call CheckOutput, which calls getTarget to refresh
 * mPrevTarget, and then report changed fields to the parents as a bit mask. getIntDspVal and
 * getLvlString turn raw pulse counts into a six-character display string. The same state is packed
 * into CCT and ethernet byte reports and read back from a 23-byte ethernet block.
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

import TTTimezone.Calendar;
import TTTimezone.GregorianCalendar;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;

public class PulseSensor extends Sensor
{

  /**
   * Sum of the stored quarter-hour counts, recomputed by UpdateTotal; it replaces niveau in
   * comparisons and display when mShowRealTime is false.
   */
  public int mTotal = 0;

  /**
   * Keys are Calendar times rounded to a quarter hour, and values are Short pulse counts for that
   * quarter.
   */
  private Hashtable mQuarterTotal = new Hashtable();


  public byte mDecimals = 0;
  public String mUnit = "";
  public String mRtUnit = "";
  public int mPulsePerUnit = 0;
  public boolean mShowRealTime = false;
  public byte mTimeBase = 1;
  public int mRtUnitsPerUnit = 1; //nbr of units used by Niveau for a displayed unit

  public PulseSensor( byte cen, String dname, short dnbr, byte type )
  {
    super();
    // init related to sensor (excl. parent views or task)
    name = dname;
    // The address is built from the central unit, the SENSOR device class and the device number.
    adr = new TTAddress( cen, TTDevs.SENSOR, dnbr );
    mType = 8;
    mInterfCalc = 3; // interface behaviour while calculating
    mInterfTiming = 3;
    mActPreset = Actions.TEMPDAG;
    mPower = true;
    // Backup data is only restored for a sensor that belongs to the local cpu.
    if ( adr.centrale == TDSMain.cu.cpu )
    {
      byte[] temp = TDSMain.cu.mBackUp.get( adr );
      if ( temp != null )
      { // sensor backup data is present on cpu
        // The backup record is used only when its first byte matches this sensor's type 8;
        // otherwise the defaults set above remain.
        if ( temp[ 0 ] == mType )
        {
          mActPreset = temp[ 1 ];
          mMode = temp[ 2 ];
          mSpeedMode = temp[ 3 ];
          if ( temp[ 4 ] == 0 )
            mPower = false;
          else
            mPower = true;
          // The override target is stored big-endian in bytes 5 and 6, e.g. 0x01 and 0x2C give
          // 1*256+44 = 300.
          mORTarget = (short)( UByte.ByteToShort( temp[ 5 ] ) * 256
                                       + UByte.ByteToShort( temp[ 6 ] ) );
          mDirection = temp[ 7 ];
        }
      }
      else
        TDSMain.cu.log.Log( LogNr.Warning, "No backup found for pulse sensor: " + name );
    }

  }

  /**
   * Returns false without acting when no function set is attached. Only mHeat element 0 is driven,
   * and nothing is switched while power is off.
   */
  protected boolean CheckOutput()
  { // determine the outputlevel from target and other received information
    if ( mHeat.size() == 0 )
      return false;

    // getTarget must run first because it refreshes mPrevTarget, which every comparison below
    // reads.
    getTarget();

    int waarde = niveau;

    if ( !mShowRealTime )
    {
      waarde = mTotal;
    }

    if ( mPower )
    {
      // Values above 0x7F00 are treated as error codes only in real-time mode; in total mode a
      // large total counts as a normal value.
      if ( ( waarde > 0x7F00 ) && mShowRealTime )
      {
        //sensor has an error:
        TDSMain.cu.log.Log( LogNr.TDS, "A;" + adr.GetLogString() + ";"
                + ( (TTFncSet)mHeat.get( 0 ) ).mOutp.adr.GetLogString() );
        ( (TTFncSet)mHeat.get( 0 ) ).Activate(SetCommands.Off);
      }
      else
      {
        // Example: with target 500, a value of 499 switches Off and 500 switches On.
        if ( waarde < mPrevTarget )
        { //inputlevel is lower then target: no output
          TDSMain.cu.log.Log( LogNr.TDS, "A;" + adr.GetLogString() + ";"
                  + ( (TTFncSet)mHeat.get( 0 ) ).mOutp.adr.GetLogString() );
          ( (TTFncSet)mHeat.get( 0 ) ).Activate(SetCommands.Off);
        }
        else
        { //inputlevel is higher then target: output
          if ( waarde >= mPrevTarget )
          {
            TDSMain.cu.log.Log( LogNr.TDS, "A;" + adr.GetLogString() + ";"
                    + ( (TTFncSet)mHeat.get( 0 ) ).mOutp.adr.GetLogString() );
            ( (TTFncSet)mHeat.get( 0 ) ).Activate(SetCommands.On);
          }
        }
      }
    }
    return true;
  }

  /**
   * Day preset gives mDay, preset 0 gives 0, and any other preset gives mNight and is normalised
   * to TEMPNACHT. A nonzero override wins and clears the preset. mDisplayTarget keeps the target
   * before power is applied, while mPrevTarget becomes 0 when power is off.
   */
  public short getTarget()
  {
    synchronized ( this )
    {
      short target = 0;
      mCooling = false;
      if ( mActPreset == Actions.TEMPDAG )
      {
        target = mDay;
      }
      else
      {
        if ( mActPreset == 0 )
        {
          target = 0;
        }
        else
        { // night preset
          target = mNight;
          mActPreset = Actions.TEMPNACHT;
        }
      }
      if ( mORTarget != 0 )
      {
        mActPreset = 0;
        target = mORTarget;
      }
      mDisplayTarget = target;
      if ( !mPower )
        target = 0;
      mPrevTarget = target;
      return target;
    }
  }

  /**
   * Ignored in total mode. The update bits used are 1 for level, 0x100 for error, 4 for target and
   * 8 for action.
   */
  public void UpdateValueShort( short val )
  {
    if ( !mShowRealTime )
      return;
    int toUpdate = 0;
    // The target and action are captured before CheckOutput so that changes can be detected
    // afterwards.
    short oldTarget = mPrevTarget;
    byte oldAct = getAction();

    niveau = val;
    toUpdate = toUpdate | 1;
    if ( niveau > 0x7F00 )
    {
      // The low byte of the reading is kept as the error code, e.g. 0x7F05 gives 5.
      mError = (byte)niveau;
      toUpdate = toUpdate | 0x100;
    }
    else
    {
      // An error is cleared only once, so 0x100 is reported on transitions rather than on every
      // reading.
      if ( mError != 0 )
      {
        mError = 0;
        toUpdate = toUpdate | 0x100;
      }
    }
    ForceRecal = false;

    CheckOutput();
    if ( oldTarget != mPrevTarget )
      toUpdate = toUpdate | 4;
    if ( oldAct != getAction() )
      toUpdate = toUpdate | 8;
    UpdateParents( (short)toUpdate );
  }

  /**
   * Negative counts are rejected before logging. In real-time mode the value is logged but not
   * stored.
   */
  public void UpdateTotal( short val )
  {
    if ( val < 0 )
    {
      TDSMain.cu.log.Log( LogNr.Warning, adr.GetLogString() + " received negative value:" + val );
      return;
    }

    //logging
    TDSMain.cu.log.Log( LogNr.TDS, "Q;" + adr.GetLogString() + ";" + val );

    if ( mShowRealTime )
      return; // totals are only kept when not showing real-time values
    int toUpdate = 0;
    // set update bit
    short oldTarget = mPrevTarget;
    byte oldAct = getAction();
    // Bit 0x800 is set on every stored total, even when no target or action changes.
    toUpdate = toUpdate | 0x800; // total is updated
    //setting the time
    Calendar cal = TDSMain.cu.mClock.getDateTime();
    //rounding the time to the nearest multiple of 15 minutes:
    int minRest = cal.get( Calendar.MINUTE ) % 15;
    // Example: minute 22 leaves rest 7 and rounds down to 15; minute 23 leaves rest 8 and is
    // raised by 7 to 30; minute 53 is raised to 60, which add rolls into the next hour.
    if ( minRest > 7 )
    { // round up
      // The calendar is rebuilt from its year-through-minute fields before shifting, so the shared
      // clock object is not modified.
      cal = ( new GregorianCalendar( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ),
              cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.HOUR_OF_DAY ),
              cal.get( Calendar.MINUTE ) ) );
      cal.add( Calendar.MINUTE, 15 - minRest );
    }
    else
    { // round down
      cal = ( new GregorianCalendar( cal.get( Calendar.YEAR ), cal.get( Calendar.MONTH ),
              cal.get( Calendar.DAY_OF_MONTH ), cal.get( Calendar.HOUR_OF_DAY ),
              cal.get( Calendar.MINUTE ) ) );
      cal.add( Calendar.MINUTE, -1 * minRest );
    }

    // With time base 5, entries form a rolling window: any key 24 hours or more away from the
    // current quarter, in either direction, is dropped.
    if ( mTimeBase == 5 )
    {
      //remove older as 24 hours
      Enumeration en = mQuarterTotal.keys();
      while ( en.hasMoreElements() )
      {
        Calendar oldcal = (Calendar)en.nextElement();
        if ( Math.abs( cal.getTimeInMillis() - oldcal.getTimeInMillis() ) >= 24 * 3600 * 1000 )
          mQuarterTotal.remove( oldcal );
      }
    }
    else
    { //remove entries of another day
      // Otherwise, only keys with the same day-of-month survive. The month is not compared, so the
      // same day number in another month is kept.
      Enumeration en = mQuarterTotal.keys();
      while ( en.hasMoreElements() )
      {
        Calendar oldcal = (Calendar)en.nextElement();
        if ( cal.get( Calendar.DAY_OF_MONTH ) != oldcal.get( Calendar.DAY_OF_MONTH ) )
          mQuarterTotal.remove( oldcal );
      }
    }
    // Stores the count for the current quarter after the pruning, so the new entry is never
    // removed in the same call.
    mQuarterTotal.put( cal, new Short( val ) );
    // calc restotal by summing all quarters
    mTotal = 0;
    // The total is rebuilt from scratch on each call, e.g. quarters of 120, 80 and 100 give mTotal
    // 300.
    Enumeration en = mQuarterTotal.keys();
    while ( en.hasMoreElements() )
    {
      mTotal = mTotal + ( (Short)mQuarterTotal.get( en.nextElement() ) ).shortValue();
    }

    ForceRecal = false;
    CheckOutput();
    if ( oldTarget != mPrevTarget )
      toUpdate = toUpdate | 4;
    if ( oldAct != getAction() )
      toUpdate = toUpdate | 8;
    UpdateParents( (short)toUpdate );
  }

  public int getSensMax()
  {
    // The ceiling for valid readings; it is used by the error checks and as the upper step limit
    // in getNextValue and getPrevValue.
    return 0x7F00;
  }

  /**
   * Returns a string exactly six characters wide, right-aligned, with the unit matching the
   * current mode.
   */
  public String getLvlString( int value, boolean delta )
  {
    synchronized ( this )
    {
      if ( mShowRealTime )
      {
        if ( value > 0x7F00 )
          return ErrorString( value ) + " "; // gives sensor error
        if ( value > 0x7F00 )
          return "error ";
      }
      String lvl = "";
      int intval = getIntDspVal( value );

      if ( mDecimals == 2 )
      { //different displaying for different numbers of decimals
        // Two decimals: intval 1234 gives "12" + "." + 3 + 4 = "12.34", and intval 5 gives "0.05".
        int comma = ( intval / 10 ) % 10;
        lvl = "" + intval / 100 + "." + ( comma );
        comma = intval % 10;
        lvl = lvl + comma;
      }
      else
      {
        if ( mDecimals == 1 )
        {
          int comma = intval % 10;
          // One decimal: intval 57 gives "5.7".
          lvl = "" + intval / 10 + "." + comma;
        }
        else
        { //no decimals
          lvl = "" + intval;
        }
      }
      if ( mShowRealTime )
        lvl = lvl + mRtUnit;
      else
        lvl = lvl + mUnit;

      // Shortening is tried in order: trim spaces, then drop the unit, then fall back to "HIGH".
      if ( lvl.length() > 6 )
        lvl = lvl.trim();
      if ( lvl.length() > 6 ) //try to shorten unit string
      {
        if ( mShowRealTime )
          lvl = lvl.replace( mRtUnit, "" );
        else
          lvl = lvl.replace( mUnit, "" );
        if ( lvl.length() > 6 ) //shortening not possible
        {
          TDSMain.cu.log.Log( LogNr.Error, "LvlString for '" + name + "' is to long: <" + lvl );
          lvl = "HIGH";
        }
      }
      // Pads on the left so every result is six characters wide.
      while ( lvl.length() < 6 )
      {
        lvl = " " + lvl;
      }
      return lvl;
    }
  }

  /**
   * Real-time mode scales a rate: value * mRtUnitsPerUnit * seconds per time base / (3600 *
   * mPulsePerUnit). For example 10 pulses, 1 unit, hourly base and 100 pulses per unit give 0.1.
   * Total mode divides by mPulsePerUnit, e.g. 250/100 = 2.5. The result is then scaled by
   * 10^mDecimals and rounded. mPulsePerUnit must be set nonzero before this is used.
   */
  public int getIntDspVal( int value )
  {
    float waarde = 0f;
    if ( mShowRealTime )
    {
      waarde = (float)( ( value * ( (double)mRtUnitsPerUnit
                * SecondsPerTimeBase( mTimeBase ) ) )
                / ( 3600.0 * mPulsePerUnit ) );
    }
    else
    {
      waarde = (float)( (double)value / mPulsePerUnit );
    }

    int intval;
    if ( mDecimals == 2 )
    {
      // Math.round on a float yields an int; it is widened to double here and cast back, so the
      // result is the same.
      double tempval = Math.round( waarde * 100 );
      intval = (int)tempval;
    }
    else
    {
      if ( mDecimals == 1 )
      {
        double tempval = Math.round( waarde * 10 );
        intval = (int)tempval;
      }
      else
      { //no decimals
        intval = Math.round( waarde );
      }
    }
    return intval;
  }

  protected short GetConditionLvl( TTFncSet fs )
  {
    // The level is split over two bytes: mLvl is the low byte and mOpt the high byte, e.g. 0x2C
    // and 0x01 give 300. fs must be an OptFncSet or the cast fails.
    return (short)( UByte.ByteToShort( fs.mLvl ) | ( UByte.ByteToShort( ( (OptFncSet)fs ).mOpt ) << 8 ) );
  }

  private int SecondsPerTimeBase( int timebase )
  {
    //returns the amount of seconds in the given timebase
    switch ( timebase )
    {
      case Sensors.TIMEBASE_SEC:
        return 1;
      case Sensors.TIMEBASE_MIN:
        return 60;
      case Sensors.TIMEBASE_UUR:
        return 3600;
      case Sensors.TIMEBASE_DAG:
      // Both the day and 24-hour bases count as 86400 seconds.
      case Sensors.TIMEBASE_24H:
        return 24 * 3600;
      // An unknown time base is treated like seconds.
      default:
        return 1;
    }
  }


  public int getDisplayNiveau()
  {
    if ( mShowRealTime )
      return niveau;
    else
      return mTotal;
  }

  /**
   * Builds a 26-byte report with fixed header bytes 16, the central unit and 20. 16-bit fields are
   * big-endian, the flags are encoded as 0xFF or 0, and the total fills bytes 22-25.
   */
  public byte[] GetCCTOutputReport( byte info )
  {
    byte[] mess = new byte[ 26 ];
    mess[ 0 ] = 16;
    mess[ 1 ] = adr.centrale;
    mess[ 2 ] = 20;
    mess[ 3 ] = (byte)( ( adr.number & 0xFF00 ) >> 8 );
    mess[ 4 ] = (byte)( adr.number & 0x00FF );
    mess[ 5 ] = mError;
    mess[ 6 ] = (byte)( ( niveau & 0xFF00 ) >> 8 );
    mess[ 7 ] = (byte)( niveau & 0x00FF );
    mess[ 8 ] = (byte)( ( mPrevTarget & 0xFF00 ) >> 8 );
    mess[ 9 ] = (byte)( mPrevTarget & 0x00FF );
    mess[ 10 ] = (byte)( ( mDay & 0xFF00 ) >> 8 );
    mess[ 11 ] = (byte)( mDay & 0x00FF );
    mess[ 12 ] = (byte)( ( mNight & 0xFF00 ) >> 8 );
    mess[ 13 ] = (byte)( mNight & 0x00FF );
    mess[ 14 ] = mStandby;
    mess[ 15 ] = mActPreset;
    mess[ 16 ] = mMode;
    mess[ 17 ] = mSpeedMode;
    if ( mPower )
      mess[ 18 ] = (byte)0xFF;
    else
      mess[ 18 ] = 0;
    if ( mProtection )
      mess[ 19 ] = (byte)0xFF;
    else
      mess[ 19 ] = 0;
    mess[ 20 ] = mPrevAction;
    mess[ 21 ] = mDirection;
    // extra bytes 22-25: total
    mess[ 22 ] = (byte)( ( mTotal & 0xFF000000 ) >> 24 );
    // Example: mTotal 70000 = 0x00011170 is sent as 00 01 11 70.
    mess[ 23 ] = (byte)( ( mTotal & 0x00FF0000 ) >> 16 );
    mess[ 24 ] = (byte)( ( mTotal & 0x0000FF00 ) >> 8 );
    mess[ 25 ] = (byte)( mTotal & 0x000000FF );
    return mess;
  }

  public byte[] GetEthernetReport()
  { // ethernet data = error,niv,day,night,extTarget,standby,preset,mode,speedmode,
    // on/off protection,prevtarget,prevaction,direction,restTotal
    int ethsize = 23;
    byte[] data = new byte[ ethsize ];
    data[ 0 ] = mError;
    data[ 1 ] = (byte)( ( niveau & 0xFF00 ) >> 8 );
    data[ 2 ] = (byte)( niveau & 0x00FF );
    data[ 3 ] = (byte)( ( mDay & 0xFF00 ) >> 8 );
    data[ 4 ] = (byte)( mDay & 0x00FF );
    data[ 5 ] = (byte)( ( mNight & 0xFF00 ) >> 8 );
    data[ 6 ] = (byte)( mNight & 0x00FF );
    data[ 7 ] = (byte)( ( mORTarget & 0xFF00 ) >> 8 );
    data[ 8 ] = (byte)( mORTarget & 0x00FF );
    data[ 9 ] = mStandby;
    data[ 10 ] = mActPreset;
    data[ 11 ] = mMode;
    data[ 12 ] = mSpeedMode;
    // Flags are encoded here as 1 or 0, unlike the 0xFF used in the CCT report;
    // ProcesEthernetMessage accepts any nonzero value.
    if ( mPower )
      data[ 13 ] = 1;
    else
      data[ 13 ] = 0;
    if ( mProtection )
      data[ 14 ] = 1;
    else
      data[ 14 ] = 0;
    data[ 15 ] = (byte)( ( mPrevTarget & 0xFF00 ) >> 8 );
    data[ 16 ] = (byte)( mPrevTarget & 0x00FF );
    data[ 17 ] = mPrevAction;
    data[ 18 ] = mDirection;
    data[ 19 ] = (byte)( ( mTotal & 0xFF000000 ) >> 24 );
    data[ 20 ] = (byte)( ( mTotal & 0x00FF0000 ) >> 16 );
    data[ 21 ] = (byte)( ( mTotal & 0x0000FF00 ) >> 8 );
    data[ 22 ] = (byte)( mTotal & 0x000000FF );

    return data;
  }

  /**
   * Reads the same 23-byte layout that GetEthernetReport writes. An identical block is skipped
   * unless mError is -128. The method returns start+23 in every case so the caller can move on to
   * the next block.
   */
  public int ProcesEthernetMessage( byte[] buff, int start, byte report )
  {
    byte[] b = new byte[ 23 ];
    System.arraycopy( buff, start, b, 0, 23 );
    if ( !Arrays.equals( b, OldEthernetbuff ) || mError == -128 )
    {
      short toupdate = GenCons.UPDATE_ETHERNET;
      if ( mError != buff[ start ] )
      {
        mError = buff[ start ];
        toupdate |= GenCons.UPDATE_ERROR;

      }
      // Each 16-bit field is combined with the high byte first.
      niveau = (short)( ( ( UByte.ByteToShort( buff[ start + 1 ] ) << 8 ) + UByte.ByteToShort( buff[ start + 2 ] ) ) );
      mDay = (short)( ( ( UByte.ByteToShort( buff[ start + 3 ] ) << 8 ) + UByte.ByteToShort( buff[ start + 4 ] ) ) );
      mNight = (short)( ( ( UByte.ByteToShort( buff[ start + 5 ] ) << 8 ) + UByte.ByteToShort( buff[ start + 6 ] ) ) );
      mORTarget = (short)( ( ( UByte.ByteToShort( buff[ start + 7 ] ) << 8 ) + UByte.ByteToShort( buff[ start + 8 ] ) ) );
      mStandby = buff[ start + 9 ];
      mActPreset = buff[ start + 10 ];
      mMode = buff[ start + 11 ];
      mSpeedMode = buff[ start + 12 ];
      if ( buff[ start + 13 ] == 0 )
        mPower = false;
      else
        mPower = true;
      if ( buff[ start + 14 ] == 0 )
        mProtection = false;
      else
        mProtection = true;
      mPrevTarget = (short)( ( ( UByte.ByteToShort( buff[ start + 15 ] ) << 8 )
             + UByte.ByteToShort( buff[ start + 16 ] ) ) );
      mPrevAction = buff[ start + 17 ];
      mDirection = buff[ start + 18 ];

      // The total is rebuilt from four big-endian bytes; a high byte of 0x80 or more lands in bit
      // 31 and makes mTotal negative.
      mTotal = ( UByte.ByteToShort( buff[ start + 19 ] ) << 24 ) + ( UByte.ByteToShort( buff[ start + 20 ] ) << 16 )
             + ( UByte.ByteToShort( buff[ start + 21 ] ) << 8 ) + UByte.ByteToShort( buff[ start + 22 ] );
      UpdateParents( toupdate ); //updates sensor, parent module
      // The block is remembered only after it has been applied, so an identical repeat is ignored
      // next time.
      OldEthernetbuff = b;
    }
    return start + 23;
  }

  /**
   * Steps upward by 100 raw units, at most 100 times, until the displayed value changes. Example
   * with 100 pulses per unit and no decimals: 250 shows 3 and 350 shows 4, so 350 is returned.
   */
  protected short getNextValue( short Val, short minVal, short maxVal )
  { // determines the next higher value that changes the displayed level
    // operates within scope and limits

    int OrgDispVal = getIntDspVal( Val );
    byte teller = 0;
    while ( teller < 100 )
    {
      teller++;
      short newVal = (short)( Val + 100 );
      // A step that would pass the sensor maximum or maxVal returns the last value reached, so the
      // result never exceeds either limit.
      if ( newVal > getSensMax() || newVal > maxVal )
        return Val;
      if ( newVal < minVal )
        return minVal;
      Val = newVal;
      if ( OrgDispVal != getIntDspVal( Val ) )
        break;
    }
    return Val;
  }

  protected short getPrevValue( short Val, short minVal, short maxVal )
  { // determines the next lower value that changes the displayed level
    // operates within scope and limits
    int OrgDispVal = getIntDspVal( Val );
    byte teller = 0;
    while ( teller < 100 )
    {
      teller++;
      short newVal = (short)( Val - 100 );
      // When stepping down, this check only triggers if Val already started above a limit;
      // otherwise the floor check below is the one that stops the walk.
      if ( newVal > getSensMax() || newVal > maxVal )
        return Val;
      if ( newVal < minVal )
        return minVal;
      Val = newVal;
      if ( OrgDispVal != getIntDspVal( Val ) )
        break;
    }
    return Val;
  }

  /**
   * For SENSLVL, niveau (or mTotal in total mode) is compared against the two-byte level using the
   * operator con, and an unknown operator yields false. For any other action, the result is true
   * when IsState matches whether fs.mLvl is nonzero.
   */
  public boolean getCondition( TTFncSet fs, byte con )
  {
    boolean blvl = false;
    if ( fs.mLvl == 0 )
      blvl = false;
    else
      blvl = true;
    synchronized ( this )
    {
      switch ( fs.mAct )
      {
        case Actions.SENSLVL: // condition
          short lvl = GetConditionLvl( fs );
          int calcniveau = niveau;
          if ( !mShowRealTime )
            calcniveau = mTotal;
          switch ( con )
          {
            case Condition.GELIJK:
              if ( calcniveau == lvl )
                return true;
              break;
            case Condition.GROTER:
              if ( calcniveau > lvl )
                return true;
              break;
            case Condition.KLEINER:
              if ( calcniveau < lvl )
                return true;
              break;
            case Condition.GROTER_G:
              if ( calcniveau >= lvl )
                return true;
              break;
            case Condition.KLEINER_G:
              if ( calcniveau <= lvl )
                return true;
              break;
            default:
              break;
          }
          return false;
        default: // all other functions
          if ( IsState( fs, false ) == blvl )
            return true;
      } // switch
      return false;
    }
  }
}
