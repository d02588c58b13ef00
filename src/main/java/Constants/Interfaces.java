/*
 * Assigns a short type number to each kind of interface or module. The values are shorts because
 * several exceed 127, the largest byte; ETHERNET, for example, is 254. Every value is distinct, so
 * any of the names can serve together as switch labels.
 */
package Constants;

public interface Interfaces
{
   /**
    * Panel and input types run from 1 to 49, with 3 and 7 unused.
    */
   public final static short REMOTE = 1;
   public final static short TP2B = 2;
   public final static short TP4B = 4;
   public final static short TPLCD = 5;
   public final static short ITALY = 6;
   public final static short TP8B = 8;
   public final static short DIGINP = 9;
   public final static short DIGINP_I = 10;
   public final static short ANAINP = 11;
   public final static short ANAINP_I = 12;
   public final static short TELTO = 13;
   public final static short MRX = 14;
   public final static short RC5ESI = 15;
   public final static short TPLI = 16;
   public final static short INPUTS1 = 17;
   public final static short INPUTS2 = 18;
   public final static short INPUTS3 = 19;
   public final static short INPUTS4 = 20;
   public final static short INPUTSA = 21;
   public final static short BEO = 22;
   public final static short BEOEXT = 23;
   public final static short GALAXY = 24;
   public final static short CARDREADER = 25;
   public final static short TPITVFD = 26;
   public final static short BOSE = 27;
   public final static short BOSEEXT = 28;
   public final static short SERVUS = 29;
   public final static short DIGINP_16A = 30;
   public final static short DIGINP_16B = 31;
   public final static short ILLUS = 32;
   public final static short TVINT = 33;
   public final static short DIGINPFB = 34;
   public final static short PROXIMITY = 35;
   public final static short LEARNABLE = 36;
   public final static short XANTECH = 37;
   public final static short LATUS1 = 38;
   public final static short LATUS2 = 39;
   public final static short LIFESTYLE = 40;
   public final static short LIFESTYLE2 = 41;
   public final static short AIRZONE = 42;
   public final static short LATUSLCD1 = 43;
   public final static short LATUSLCD2 = 44;
   public final static short DAIKIN = 45;
   public final static short RS232 = 46;
   public final static short AURUS = 47;
   public final static short AURUS_OLED = 48;
   public final static short MITSUBISHI = 49;
   /**
    * Output modules use 101 to 103 and 111 to 114.
    */
   public final static short MICOUT1 = 101;
   public final static short MICOUT2 = 102;
   public final static short MICOUT3 = 103;
   public final static short OUT08R = 111;
   public final static short OUT08RCO = 112;
   public final static short OUT08SSR = 113;
   public final static short OUT08SSRD = 114;
   /**
    * These are hex literals: DIMMOD 0x83 is 131, D_TO_R 0x8C is 140 and TDS13500 0x97 is 151.
    */
   public final static short DIMMOD = (short)0x83;
   public final static short D_TO_R = (short)0x8C;
   public final static short TDS13500 = (short)0x97;
   /**
    * Motor modules sit at 201 and 202.
    */
   public final static short MOTORMOD = (short)201;
   public final static short MOTORDC = (short)202;
   /**
    * From here to the end the values fill every number from 242 to 254 with no gaps, though they
    * are listed out of order; TLDIM descends from 250 down to TDS13620 at 242.
    */
   public final static short BUSDIM8 = (short)251;
   public final static short MICROSDIM = (short)252;
   public final static short DMXDIM = (short)253;
   public final static short ETHERNET = (short)254;
   public final static short TLDIM = (short)250;
   public final static short TLREL = (short)249;
   public final static short TDS13501 = (short)248;
   public final static short TDS12309 = (short)247;
   public final static short TDS12310 = (short)246;
   public final static short Cookie_FB = (short)245;
   public final static short Cookie = (short)244;
   public final static short TDS13502 = (short)243;
   public final static short TDS13620 = (short)242;
}
