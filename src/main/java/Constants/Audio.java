/*
 * Names the byte command codes for amplifiers (AMP_ values 1 to 23) and for audio sources (SRC_
 * values 1 to 24, plus SRC_PLAYNEXT). The two sets overlap in value, so a code must be read
 * together with the device it concerns. AMP_SRC_OFFSET is 25, one past the last SRC_ code.
 */
package Constants;

public interface Audio 
{ 
	public final static byte AMP_ON = 1;
	public final static byte AMP_OFF = 2;
	public final static byte AMP_VOLUP = 3;
	public final static byte AMP_VOLDOWN = 4;
	public final static byte AMP_MUTE = 5;
	/**
	 * Input select n is 5 + n, so AMP_SEL3 is 8.
	 */
	public final static byte AMP_SEL1 = 6;
	public final static byte AMP_SEL2 = 7;
	public final static byte AMP_SEL3 = 8;
	public final static byte AMP_SEL4 = 9;
	public final static byte AMP_SEL5 = 10;
	public final static byte AMP_SEL6 = 11;
	public final static byte AMP_SEL7 = 12;
	public final static byte AMP_SEL8 = 13;
	public final static byte AMP_ALL_OFF = 14;
	/**
	 * Volume ramps come as start/stop pairs, with each stop one above its start.
	 */
	public final static byte AMP_VOL_UP_START = 15;
	public final static byte AMP_VOL_UP_STOP = 16;
	public final static byte AMP_VOL_DONW_START = 17;
	public final static byte AMP_VOL_DOWN_STOP = 18;
	public final static byte AMP_QUERY1 = 19;
	public final static byte AMP_QUERY2 = 20;
	public final static byte AMP_QUERY3 = 21;
	public final static byte AMP_QUERY4 = 22;
	public final static byte AMP_QUERY5 = 23;
	public final static byte AMP_SRC_OFFSET = 25;
	public final static byte SRC_PLAY = 1;
	public final static byte SRC_STOP = 2;
	public final static byte SRC_NEXT = 3;
	public final static byte SRC_PREV = 4;
	/**
	 * Preset n is 5 + n, so SRC_PRESET9 is 14; the extras follow with extra n at 14 + n, so
	 * SRC_EXTRA10 is 24.
	 */
	public final static byte SRC_PRESET0 = 5;
	public final static byte SRC_PRESET1 = 6;
	public final static byte SRC_PRESET2 = 7;
	public final static byte SRC_PRESET3 = 8;
	public final static byte SRC_PRESET4 = 9;
	public final static byte SRC_PRESET5 = 10;
	public final static byte SRC_PRESET6 = 11;
	public final static byte SRC_PRESET7 = 12;
	public final static byte SRC_PRESET8 = 13;
	public final static byte SRC_PRESET9 = 14;
	public final static byte SRC_EXTRA1 = 15;
	public final static byte SRC_EXTRA2 = 16;
	public final static byte SRC_EXTRA3 = 17;
	public final static byte SRC_EXTRA4 = 18;
	public final static byte SRC_EXTRA5 = 19;
	public final static byte SRC_EXTRA6 = 20;
	public final static byte SRC_EXTRA7 = 21;
	public final static byte SRC_EXTRA8 = 22;
	public final static byte SRC_EXTRA9 = 23;
	public final static byte SRC_EXTRA10 = 24;
	/**
	 * The only negative code here, set apart from both ascending runs.
	 */
	public final static byte SRC_PLAYNEXT = -5;
}
