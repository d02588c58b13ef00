/*
 * Lists the byte codes for bus groups; every value is a multiple of 8, which leaves the low three
 * bits clear.
 */
package Constants;

public interface BusGroups
{
   public final static byte TPT = 0x00;
   public final static byte RC = 0x08;
   public final static byte RC_GN = 0x18;
   public final static byte RC_HF = 0x28;
   public final static byte RC_RGB = 0x38;
   public final static byte TEL = 0x10;
   public final static byte ANA = 0x20;
   public final static byte AUD = 0x30;
   public final static byte INP = 0x40;
   public final static byte SEC = 0x48;
   public final static byte REL = 0x50;
   public final static byte MOT = 0x58;
   public final static byte DIM = 0x60;
   public final static byte RC_S1 = 0x70;
   public final static byte RC_S2 = 0x78;
   /**
    * 0x80 and 0xC0 exceed 127 and need the cast, so as signed bytes they read -128 and -64.
    */
   public final static byte ACC = (byte) 0x80;
   public final static byte SRV = (byte) 0xC0;
}
