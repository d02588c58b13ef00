package TelmeTia;

import Constants.Actions;

/**
* Class holding the data representing a Mitsubishi Driver Sensor
*/
public class MitsubishiDriverSensor extends AircoDriverSensor
{
	String Drive = ""; // ON/OFF
	String Mode = "";
	String SetTemp = "";
	String InletTemp = "";
	String AirDirection = ""; // VERTICAL, MID1, MID2, HORIZONTAL, SWING
	String FanSpeed = ""; // LOW, MID2, HIGH, MID1
	String ErrorSign = "";

	private final int DRIVE = 0;
	private final int MODE = 1;
	private final int SETTEMP = 2;
	private final int INLETTEMP = 3;
	private final int AIRDIRECTION = 4;
	private final int FANSPEED = 5;
	private final int ERRORSIGN = 6;

	
	/**
	* The sensor has received new data. Update the old data in this class
	* and return what items where changed
	* @param report The new data received
	* @return Field indicating what data has been changed
	*		<UL>
	*		<LI> result[0] - inlettemp
	*		<LI> result[1] - drive, mode, settemp, airdirection or fanspeed
	*		<LI> result[2] - errorsign
	*		</UL>
	*/
	public boolean[] DataChanged(String[] report)
	{
		// result[1] groups every setting the user can change, so one flag covers drive, mode,
		// setpoint, direction and speed.
		boolean[] result = new boolean[3];
		result[0] = false;
		result[1] = false;
		result[2] = false;
		
		if (!report[INLETTEMP].equals(this.InletTemp))
		{
			this.InletTemp = report[INLETTEMP];
			result[0] = true;
		}
		if (!report[DRIVE].equals(this.Drive))
		{
			this.Drive = report[DRIVE];
			result[1] = true;
		}
		if (!report[MODE].equals(this.Mode))
		{
			this.Mode = report[MODE];
			result[1] = true;
		}		
		if (!report[SETTEMP].equals(this.SetTemp))
		{
			this.SetTemp = report[SETTEMP];
			result[1] = true;
		}
		if (!report[AIRDIRECTION].equals(this.AirDirection))
		{
			this.AirDirection = report[AIRDIRECTION];
			result[1] = true;
		}
		if (!report[FANSPEED].equals(this.FanSpeed))
		{
			this.FanSpeed = report[FANSPEED];
			result[1] = true;
		}
		if (!report[ERRORSIGN].equals(this.ErrorSign))
		{
			this.ErrorSign = report[ERRORSIGN];
			result[2] = true;
		}

		return result;	
	}
	
	
	public short getValue()
	{
		// InletTemp is in degrees and the result is in tenths with 2730 at zero: "21.5" gives 215
		// + 2730 = 2945. An empty value, as after an error reset, makes parseFloat throw.
		return (short) (Float.parseFloat(this.InletTemp) * 10 + 2730);
	}

	public short getTarget()
	{
		// Same scale as getValue: "22" gives 2950.
		return (short) (Float.parseFloat(this.SetTemp) * 10 + 2730);
	}

	public byte getMode()
	{
		if (this.Mode.equals("COOL"))
		{
			return Actions.TEMPCOOL;
		}
		else if (this.Mode.equals("HEAT"))
		{
			return Actions.TEMPHEAT;
		}
		else if (this.Mode.equals("FAN"))
		{
			return Actions.TEMPVENT;
		}
		else // Auto
		{
			// Every mode other than COOL, HEAT and FAN, including an empty one, maps to TEMPAUTO.
			return Actions.TEMPAUTO;
		}
	}

	public boolean getCooling()
	{
		// AUTOCOOL counts as cooling here but maps to TEMPAUTO in getMode.
		if (this.Mode.equals("COOL") || this.Mode.equals("AUTOCOOL"))
		{
			return true;
		}
		return false;
	}
	
	public boolean getPower()
	{
		if (this.Drive.equals("ON"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	public byte getSpeed()
	{
		if (this.FanSpeed.equals("HIGH"))
		{
			return Actions.TEMPSPHIGH;
		}
		else if (this.FanSpeed.equals("LOW"))
		{
			return Actions.TEMPSPLOW;
		}
		else // MID1, MID2
		{
			return Actions.TEMPSPMED;
		}
	}
	
	public byte getDirection()
	{
		if (this.AirDirection.equals("HORIZONTAL"))
		{
			return 0;
		}
		else if (this.AirDirection.equals("MID1"))
		{
			return 1;
		}
		else if (this.AirDirection.equals("MID2"))
		{
			return 2;
		}
		else if (this.AirDirection.equals("VERTICAL"))
		{
			return 3;
		}
		else // SWING	
		{
			// Any unrecognised or empty direction reports 7.
			return 7;
		}
	}
	
	public byte getError()
	{
		// Only "OFF" means no error. An empty ErrorSign also reports -3.
		if (this.ErrorSign.equals("OFF")) // Device OK
		{
			return 0;
		}
		else
		{
			return -3;
		}
	}
}
