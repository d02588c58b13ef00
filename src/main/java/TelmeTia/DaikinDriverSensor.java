/*
 * Caches the raw fields of one Daikin status record and decodes them on demand. `DataChanged`
 * stores a record's bytes and flags which groups changed: index 0 for temperature, 1 for settings,
 * 2 for error. The getters turn the stored bytes into the codes `AircoInterface.UpdateSensor`
 * expects. Temperatures arrive as float degrees and come back as tenths plus 2730.
 */
package TelmeTia;

import Constants.Actions;
import Constants.Errors;

public class DaikinDriverSensor extends AircoDriverSensor
{
  byte errstatus = 0;
  byte status = 0;
  byte mode0 = 0;
  byte mode1 = 0;
  byte temp1 = 0;
  byte temp2 = 0;
  byte temp3 = 0;
  byte temp4 = 0;
  byte target1 = 0;
  byte target2 = 0;
  byte target3 = 0;
  byte target4 = 0;
  byte speed = 0;
  byte dir = 0;
  public byte mSpeedControl;

	public DaikinDriverSensor(byte speedcontrol)
	{
    mSpeedControl = speedcontrol;
	}

  /**
   * Offsets are relative to `start`: 0 error, 4 power, 6–7 mode, 16–19 temperature, 20–23 target,
   * 24 speed, 25 direction. All fields start at zero, so the first report flags every group that
   * has a non-zero field.
   */
  public boolean[] DataChanged(byte[] report , int start)
  {
    boolean[] result = new boolean[3];
    result[0] = false;
    result[1] = false;
    result[2] = false;
    if(errstatus != report[start])
    {
      errstatus = report[start];
      result[2] = true;
    }
    if(status != report[start + 4])
    {
      status = report[start + 4];
      result[1] = true;
    }
    if(mode0 != report[start + 6] || mode1 != report[start + 7])
    {
      mode0 = report[start + 6];
      mode1 = report[start + 7];
      result[1] = true;
    }
    if(temp1 != report[start + 16] || temp2 != report[start + 17] || temp3 != report[start + 18] || temp4 != report[start + 19])
    {
      temp1 = report[start + 16];
      temp2 = report[start + 17];
      temp3 = report[start + 18];
      temp4 = report[start + 19];
      result[0] = true;
    }
    if(target1 != report[start + 20] || target2 != report[start + 21] || target3 != report[start + 22] || target4 != report[start + 23])
    {
      target1 = report[start + 20];
      target2 = report[start + 21];
      target3 = report[start + 22];
      target4 = report[start + 23];
      result[1] = true;
    }
    if(speed != report[start + 24])
    {
      speed = report[start + 24];
      result[1] = true;
    }
    if(dir != report[start + 25])
    {
      dir = report[start + 25];
      result[1] = true;
    }
    return result;
  }

  public short getValue()
  {
    // `temp1` is the lowest byte on the wire, so the bytes are passed most significant first.
    return BytesToFloat(temp4 , temp3 , temp2 , temp1);
  }

  public short getTarget()
  {
    return BytesToFloat(target4 , target3 , target2 , target1);
  }

  public byte getMode()
  {
    // `mode1` equal to 1 means auto. Any other non-zero `mode1`, such as 2, falls through to the
    // `mode0` mapping.
    if(mode1 != 0)
    {
      if(mode1 == 1)
        return Actions.TEMPAUTO; // cooling auto
    }
    switch(mode0)
    {
      case 1:
        return Actions.TEMPVENT;
      case 2:
        return Actions.TEMPHEAT;
      case 4:
        return Actions.TEMPCOOL;
      default:
        return 0; //standby
    }
  }

  public boolean getCooling()
  {
    // While `mode1` is non-zero, only `mode1` == 2 counts as cooling. `mode0` == 4 counts only
    // when `mode1` is zero.
    if(mode1 != 0)
    {
      if(mode1 == 2)
        return true;
    }
    else if(mode0 == 4)
      return true;
    return false;
  }

  public boolean getPower()
  {
    if(status == 0)
      return false;
    else
      return true;
  }

  public byte getSpeed()
  {
    // mSpeedControl holds the sensor's mSystem; speed 1 reads as TEMPSPHIGH with one step,
    // TEMPSPMED with two.
    if(mSpeedControl == 2) // 1 speed control
    {
      if(speed == 1)
        return Actions.TEMPSPHIGH; // 2 / 2
    }
    else if(mSpeedControl == 3) // 2 speed control
    {
      if(speed == 2)
        return Actions.TEMPSPHIGH; // 2 / 2
      else if(speed == 1)
        return Actions.TEMPSPMED; // 1 / 2
    }
    return Actions.TEMPSPLOW; // 0 / 2
  }

  public byte getDirection()
  {
    return dir;
  }

  public byte getError()
  {
    // `errstatus` 1 means no error and -1 (0xff on the wire) means not found. Every other value,
    // including the initial zero, reports a device error.
    if(errstatus == 1)
      return 0;
    else if(errstatus == -1)
      return Errors.ERROR_DEV_NOT_FOUND;
    else
      return Errors.ERROR_DEV_ERROR;
  }

  /**
   * Joins the four bytes into a 32-bit pattern, reads it as a float and returns tenths plus 2730.
   * For example, 41 B0 00 00 is 22.0, giving 220 + 2730 = 2950.
   */
  private short BytesToFloat(byte b1 , byte b2 , byte b3 , byte b4)
  {
    String bitstr = "";
    bitstr += GetBitsString(b1);
    bitstr += GetBitsString(b2);
    bitstr += GetBitsString(b3);
    bitstr += GetBitsString(b4);
    // The pattern is parsed as a `long` because a set top bit is out of `int` range for parsing.
    // `intValue` then keeps the low 32 bits.
    int intBits = Long.valueOf(bitstr , 2).intValue();
    float result = Float.intBitsToFloat(intBits);
    double tempval = result * 10.0;
    tempval = Math.round(tempval); // round to tenths of a degree
    short val = (short)(tempval + 273 * 10);
    return val;
  }

  private String GetBitsString(byte b)
  {
    // `toBinaryString` of a negative byte gives 32 sign-extended digits, so only the last 8 are
    // kept. Shorter results are left-padded to 8.
    String str = Integer.toBinaryString(b);
    while(str.length() < 8)
        str = "0" + str;
    if(str.length() > 8)
        str = str.substring(str.length() - 8);
    return str;
  }
}
