/*
 * Names the byte codes of programming commands: 1 to 10, then 20 to 22, 30 and 31, and PROGZERO at
 * 50.
 */
package Constants;

public interface ProgCommands
{
   public final static byte DIRECT = 1;
   public final static byte ANAINP = 2;
   public final static byte SECINT = 3;
   public final static byte INVERT = 4;
   public final static byte OPTION = 5;
   public final static byte DIMRMP1 = 6;
   public final static byte DIMRMP2 = 7;
   public final static byte DIMSET = 8;
   public final static byte SENSINP = 9;
   public final static byte ADRESCNT = 10;
   /**
    * ANAINP2 and OPTION2 sit in the 20s, apart from ANAINP and OPTION at 2 and 5.
    */
   public final static byte ANAINP2 = 20;
   public final static byte BUTTON = 21;
   public final static byte OPTION2 = 22;
   public final static byte RECALL = 30;
   public final static byte ICONS = 31;
   public final static byte PROGZERO = 50;
}
