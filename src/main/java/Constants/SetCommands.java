package Constants;

/**
 * interface containing commands for set/dimm etc
 */
public interface SetCommands
{
	/** command for on / ... (alle multiples devices) */
	public static final int On = 255;
	/** command for off / ... (alle multiples devices) */
	public static final int Off = 0;
	/** command for toggle ... (alle multiples devices) */
	public static final int Toggle = 1;
	/** command for start */
	public static final int Start = 2;
	/** command for stop */
	public static final int Stop = 3;
	/** command for timed on (alle multiples devices for base sec)*/
	public static final int TimedOn = 5;
	/** command for timed off (alle multiples devices for base sec)*/
	public static final int TimedOff = 6;
	/** command for timed on for motion detection */
	public static final int MotionOn = 7;
	/** command for very long timed on */
	public static final int VeryLong = 9;
	/** command for programmation via ethernet/serie */
	public static final int ExtEthernet = 10;
}
