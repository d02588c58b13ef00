/*
 * Shared constants: port numbers, level bytes and a short bit mask of update flags.
 */
package Constants;

public interface GenCons 
{
	
	public final static int SW_PER_TPT = 8;
	/**
	 * The three ports are consecutive, 55956 to 55958.
	 */
	public final static int GUI_PORT = 55956;
	public final static int LIB_PORT = 55957;
	public final static int CEN_PORT = 55958;
	
	
	/**
	 * LVLON and LVLUP are both 0xFF, which is -1 as a signed byte; LVLOFF and LVLDOWN are both 0.
	 */
	public final static byte LVLON = (byte)0xFF;
   public final static byte LVLUP = (byte) 0xFF;
   public final static byte LVL100 = 100;
   public final static byte LVLOFF = 0;
   public final static byte LVLDOWN = 0;
   /**
    * Each UPDATE_ flag is a distinct power of two from 1 to 2048, so several can be OR'ed into one
    * short and tested with AND.
    */
   public final static short UPDATE_STATE = 1;
   public final static short UPDATE_SENSSETTING = 2;
   public final static short UPDATE_SENSTARGET = 4;
   public final static short UPDATE_SENSOUTPUTS = 8;
   public final static short UPDATE_SENSDAYSET = 16;
   public final static short UPDATE_SENSNIGHTSET = 32;
   public final static short UPDATE_SENSSTANDBYSET = 64;
   /**
    * 16 + 32 + 64 = 112; because the bits do not overlap, the sum equals their OR.
    */
   public final static short UPDATE_SENSPRESETSET = (short) (UPDATE_SENSDAYSET + UPDATE_SENSNIGHTSET + UPDATE_SENSSTANDBYSET);
   public final static short UPDATE_ETHERNET = 128;
   public final static short UPDATE_ERROR = 256;
   public final static short UPDATE_CHILDCHANGED = 512;
   public final static short UPDATE_OFF = 1024;
   public final static short UPDATE_SENSTOTAL =2048;
}
