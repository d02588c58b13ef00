/*
 * Shared constants describing sensors: hardware sensor kinds, operating modes, input signal modes,
 * calculation formulas, update frequencies, time bases, speed control steps, value limits and
 * error codes. Groups reuse the same small numbers, so 0 means NO, MODE_AUTO, SIGNAL_0_5V,
 * CALC_NORMAL or UPD_NO depending on which field holds it.
 */
package Constants;

public interface Sensors
{
	// HW SENSOR KENMERKEN
	public static final byte NO = 0;
	public static final byte TEMP = 1;
	public static final byte VOCHT = 2;
	public static final byte DARK = 3; // TSLS
	public static final byte DIM = 4; // TLS
	public static final byte SUN = 5; // TDS
	public static final byte AIRZ = 6; // TAQS
	public static final byte ANALOG = 7;
	public static final byte PULSE = 8;
	public static final byte POWER = 9;

	// ST POOL, IR POOL
	public static final byte IP_AIRCO = 101;
	public static final byte WIND = 102;
	public static final byte TEMP_Farenheit = 103;

	// MODUS SENSOR
	public static final byte MODE_AUTO = 0;
	public static final byte MODE_COOL = 1;
	public static final byte MODE_HEAT = 2;
	public static final byte MODE_HEATP = 3;
	public static final byte MODE_VENT = 4;
	public static final byte MODE_STOP = 5;

	// SENS IN MODE
	public static final byte SIGNAL_0_5V = 0;
	public static final byte SIGNAL_0_10V = 1;
	public static final byte SIGNAL_0_20mA = 2;
	public static final byte SIGNAL_4_20mA = 3;

	/**
	 * Pulse_UP and Pulse_DOWN take 4 and 5, right after the four signal modes, so they do not
	 * clash with them when stored in the same field.
	 */
	public static final byte Pulse_UP = 4;
	public static final byte Pulse_DOWN = 5;

	// SENS CALC FORMULA
	public static final byte CALC_NORMAL = 0;
	public static final byte CALC_DIRECT = 1;
	public static final byte CALC_MIN = 2;
	public static final byte CALC_MAX = 3;

	// SENS UPDATE FREQ
	public static final byte UPD_NO = 0;
	public static final byte UPD_5s_4 = 1;
	public static final byte UPD_5s_8 = 2;
	public static final byte UPD_PULSE = 3;
	public static final byte UPD_20s_2 = 4;
	public static final byte UPD_20s_4 = 5;
	public static final byte UPD_20s_8 = 6;
	public static final byte UPD_DIRECT = 7; // NEMA

	public static final byte TIMEBASE_SEC = 1;
	public static final byte TIMEBASE_MIN = 2;
	public static final byte TIMEBASE_UUR = 3;
	public static final byte TIMEBASE_DAG = 4;
	public static final byte TIMEBASE_24H = 5;

	// POOL SPEEDCONTROL
	public static final byte SPEED_NOCONTROL = 1;
	public static final byte SPEED_LOWHIGH = 2;
	public static final byte SPEED_LOWMEDHIGH = 3;

	// SENSOR
	public static final short MAX_SENS = 32512;
	public static final short MAX_TDSSENS = 240;
	public static final short MAX_TEMP = 16127;
	public static final short MAX_LIGHT = 200;
	public static final short MAX_HUM = 100;
	public static final short MAX_SENSANA = 1023;
	public static final short MAX_PULSE = 32512;
	/**
	 * Error codes count down from 32767, the largest short value; ERROR_VERSION at 32752 sits
	 * apart, below ERROR_NOLOOP at 32762.
	 */
	public static final short ERROR_NODATA = 32767;
	public static final short ERROR_NOSENS = 32766;
	public static final short ERROR_ERROR = 32765;
	public static final short ERROR_NOPOWER = 32764;
	public static final short ERROR_NOMESS = 32763;
	public static final short ERROR_NOLOOP = 32762;
	public static final short ERROR_VERSION = 32752;

	public static final short HIGH_TEMP = 3030;
	public static final short NOT_OVER_RULED = 0;

	public static final short VAL_TEMP_UP = 5; // 0.5 graden en 5 tienden %
	public static final short VAL_SENS_UP = 1;
	public static final short VAL_PULSE_UP = 100;

}
