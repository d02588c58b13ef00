package Constants;

public interface TTDevs
{

	public static final byte NO = 0;
	public static final byte REL = 1;
	public static final byte DIM = 2;
	public static final byte PROCES = 3;
	public static final byte IFELSE = 4;
	public static final byte TIMED = 5;
	public static final byte MTRFNC = 6;
	public static final byte FAN = 7;
	public static final byte LMD = 8;
	public static final byte TLM = 9;
	public static final byte GMD = 10;
	public static final byte TRANS = 11;
	public static final byte MOTION = 12;

	public static final byte REGIME = 14;
	public static final byte FLAG = 15;
	public static final byte OLED = 16;
	public static final byte SPEEDAND = 56;
	public static final byte SPEEDOR = 57;
	public static final byte SENSOR = 20;

	public static final byte LCD = 30;
	public static final byte AUDZONE = 31;
	public static final byte AUDSOURCE = 119;

	/**
	 * Java bytes are signed, so 129 is stored as -127. Compare raw bytes against this constant,
	 * never against the int 129.
	 */
	public static final byte OTHERSERIALDEV = (byte) 129; // 0X81
	public static final byte SENSEXT = 65; // 0X41
	public static final byte AUDEXT = 66; // 0X42
	public static final byte TPBEEP = 51;// 0X33
	public static final byte TPKEY = 52;// 0X34
	public static final byte SERVICE = 53;// 0X35
	public static final byte TPDISP = 54;// 0X36
	public static final byte COND = 60;
	public static final byte SECZONE1 = 61;

	public static final byte BUSMOTOR = 103;
	public static final byte STEP = 118;

	// special types meant for internal usage in the central unit
	public static final byte Screen = -41;
	public static final byte GUI = -40;
	public static final byte RGB = -39;
	public static final byte CENTRALE = -6;
	public static final byte LOGS = -1;
}
