/*
 * Byte type codes for devices, with each constant holding a distinct value so one type byte maps
 * to one kind; negative values mark types meant for internal use in the central unit.
 */
package Constants;

public interface TTDevs
{

	/**
	 * NO and DIM also appear in Sensors with other values, so code implementing both interfaces
	 * has to qualify them, as TTDevs.DIM (2) against Sensors.DIM (4).
	 */
	public static final byte NO = (byte) 0;
	public static final byte REL = (byte) 1;
	public static final byte DIM = (byte) 2;
	public static final byte PROCES = (byte) 3;
	public static final byte IFELSE = (byte) 4;
	public static final byte TIMED = (byte) 5;
	public static final byte MTRFNC = (byte) 6;
	public static final byte FAN = (byte) 7;
	public static final byte LMD = (byte) 8;
	public static final byte TLM = (byte) 9;
	public static final byte GMD = (byte) 10;
	public static final byte TRANS = (byte) 11;
	public static final byte MOTION = (byte) 12;

	public static final byte REGIME = (byte) 14;
	public static final byte FLAG = (byte) 15;
	public static final byte OLED = (byte) 16;
	public static final byte SPEEDAND = (byte) 56;
	public static final byte SPEEDOR = (byte) 57;
	public static final byte SENSOR = (byte) 20;

	public static final byte LCD = (byte) 30;
	public static final byte AUDZONE = (byte) 31;
	public static final byte AUDSOURCE = (byte) 119;

	/**
	 * 129 does not fit a signed byte, so the cast stores -127; comparing it with an int 129 needs
	 * both sides as bytes or the byte masked with 0xFF.
	 */
	public static final byte OTHERSERIALDEV = (byte) 129; // 0X81
	public static final byte SENSEXT = (byte) 65; // 0X41
	public static final byte AUDEXT = (byte) 66; // 0X42
	public static final byte TPBEEP = (byte) 51;// 0X33
	public static final byte TPKEY = (byte) 52;// 0X34
	public static final byte SERVICE = (byte) 53;// 0X35
	public static final byte TPDISP = (byte) 54;// 0X36
	public static final byte COND = (byte) 60;
	public static final byte SECZONE1 = (byte) 61;

	public static final byte BUSMOTOR = (byte) 103;
	public static final byte STEP = (byte) 118;

	// special types meant for internal usage in the central unit
	public static final byte Screen = (byte) -41;
	public static final byte GUI = (byte) -40;
	public static final byte RGB = (byte) -39;
	public static final byte CENTRALE = (byte) -6;
	public static final byte LOGS = (byte) -1;
}
