/*
 * Byte codes for remote-control keys, grouped as digits, source selections, audio controls and
 * navigation keys; every constant has a distinct value, so one byte identifies one key.
 */
package Constants;

public class Remote
{

	/**
	 * Digit keys use their own digit as code, so KEY7 equals 7 and a code below 10 can be used
	 * directly as the digit.
	 */
	public static final byte KEY0 = 0;
	public static final byte KEY1 = 1;
	public static final byte KEY2 = 2;
	public static final byte KEY3 = 3;
	public static final byte KEY4 = 4;
	public static final byte KEY5 = 5;
	public static final byte KEY6 = 6;
	public static final byte KEY7 = 7;
	public static final byte KEY8 = 8;
	public static final byte KEY9 = 9;
	public static final byte SRC3_HDD = 10;
	public static final byte SRC4_MP3 = 11;
	public static final byte SRC5_DVD = 12;
	public static final byte AUDOFF = 13;
	public static final byte PLUS = 14;
	public static final byte SRC1_FM = 15;
	public static final byte MIN = 16;
	public static final byte SRC2_CD = 17;
	public static final byte AUDPOW = 18;
	public static final byte AUDMUTE = 19;
	public static final byte SRC6_VID = 20;
	public static final byte SRC7_SAT = 21;
	public static final byte SRC8_AUX = 22;
	public static final byte AUDNEXT = 23;
	public static final byte AUDPREV = 24;
	/**
	 * Codes 25 to 30 are not assigned; the navigation keys run from 31 to 39.
	 */
	public static final byte ESC = 31;
	public static final byte P_TV = 32;
	public static final byte F1_CAM = 33;
	public static final byte F2_ALR = 34;
	public static final byte UP = 35;
	public static final byte LEFT = 36;
	public static final byte ENT = 37;
	public static final byte RIGHT = 38;
	public static final byte DOWN = 39;

}
