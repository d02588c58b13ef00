/*
 * Process-wide settings held as mutable static fields, shared by every caller with no instance;
 * apart from TempScale, EnableLogging, the ramp tables and the fixed-size IdCode and mColors
 * arrays, the values start at Java defaults.
 */
package Main;

import IxsaZa.TTFncSet;

import java.awt.Color;

public class Globals {
    
    public static byte Verwarming;
    public static byte Koeling;
    public static short AnalogDelta;
    public static short DeltaHeatCool;
    public static short VriesTemp;
    public static byte HysHum;
    public static byte HysLux;
    public static byte OuptWait;
    public static TTFncSet mFncSet;
    public static byte DlaLong;
    public static byte FadeIn;
    public static byte FadeOut;
    public static byte TempScale=1;
    public static boolean AutoZomerTijd;
    public static boolean BlinkOnError;
    public static byte[] IdCode = new byte[6];
    public static boolean PcTime;
    public static boolean EnableLogging=true;
    public static Color[] mColors={null,null,null,null,null,null,null,null,null,null};
    // Ramp speeds op basis van valuesteps of 100 per step.
    public static short[] RampSpeeds255steps={1,2,4,6,8,14,20,29,59,118,235,588,1176,1765,3529,7059,8};
    /**
     * Parallel 17-entry table to RampSpeeds255steps: one index picks a speed from each, e.g. index
     * 6 gives 20 there and 100 here.
     */
    public static int[] RampSpeeds100steps={5,10,20,30,40,70,100,150,300,600,1200,3000,6000,9000,18000,36000,40};
    
    /**
     * Equivalent to lang == (DlaLong <= 4): with DlaLong 3, IsLongPress(true) is true and
     * IsLongPress(false) is false; with DlaLong 5 the answers swap.
     */
    public static boolean IsLongPress(boolean lang)
    {
        if(lang && Globals.DlaLong<=4)
        {
            return true;
        }
        else if(!lang && Globals.DlaLong>4)
        {
            return true;
        }
        return false;
    }
}
