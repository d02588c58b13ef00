/*
 * Gives names to the byte codes for actions: switching and dimming, motors, display pages,
 * thermostat and sensor menus, audio, remote PC keys, service requests and GUI events. The groups
 * reuse numbers freely, so a code has meaning only together with the group it is read in. For
 * example, 103 is both TOGGLEOLD and PAGE_NEXT, and 17 is DIMSTEP, MTRCONT_STARTSTOP and
 * AUDIOZONE_DOWN. The two static predicates at the end sort a raw byte into the sensor set or the
 * audio set by its value alone, without regard to the group the caller had in mind.
 */
package Constants;

public class Actions
{
   /**
    * Codes are signed Java bytes, so ON at -1 is the all-ones byte 0xFF; compare against these
    * constants, not against an unsigned int such as 255.
    */
   public final static byte OFF = 0;
   public final static byte TOGGLE = 3;
   public final static byte TOGGLEOLD = 103;
   public final static byte ON = -1;
   public final static byte DIM = 2;
   /**
    * Dim commands use 16 to 19 and 40 to 43, and these values are distinct only within this group.
    */
   public final static byte DIMUPDOWN = 16;
   public final static byte DIMUP = 18;
   public final static byte DIMDOWN = 19;
   public final static byte DIMSTEP = 17;
   public final static byte DIMLVL = 40;
   public final static byte DIMLVLOFF = 41;
   public final static byte DIMLVLLAST = 42;
   public final static byte DIMLVLLAST100 = 43;
   public final static byte MTRUPDOWN = 55;
   /**
    * Motor codes sit at 6 to 10, plus MTRCONT_STARTSTOP at 17 and MTRUPDOWN at 55, which carry the
    * same values as DIMSTEP and TEMPSPEED_PREV.
    */
   public final static byte MTRSTARTSTOP = 6;
   public final static byte MTRUPSTOP = 7;
   public final static byte MTRDOWNSTOP = 8;
   public final static byte MTRCONT_STARTSTOP = 17;
   public final static byte MTRCONT_UPSTOP = 9;
   public final static byte MTRCONT_DOWNSTOP = 10;
   public final static byte PAGE_PREV = 101;
   public final static byte PAGE_MAIN = 102;
   public final static byte PAGE_NEXT = 103;
   /**
    * TEMPDIR0 to TEMPDIR6 equal their own digit, 0 to 6, while TEMPDIRSWING at -1 lies outside
    * that range.
    */
   public final static byte TEMPDIR0 = 0;
   public final static byte TEMPDIR1 = 1;
   public final static byte TEMPDIR2 = 2;
   public final static byte TEMPDIR3 = 3;
   public final static byte TEMPDIR4 = 4;
   public final static byte TEMPDIR5 = 5;
   public final static byte TEMPDIR6 = 6;
   public final static byte TEMPDIRSWING = -1;
   /**
    * These run consecutively from 1 to 11; MENU_SENS_struct at 11 is the only one of them that
    * isSensorAction accepts.
    */
   public final static byte MENU_SENS_UP = 1;
   public final static byte MENU_SENS_DOWN = 2;
   public final static byte MENU_SENS_MENU = 3;
   public final static byte MENU_SENS_ONOFF = 4;
   public final static byte MENU_SENS_MODE = 5;
   public final static byte MENU_SENS_SPEED = 6;
   public final static byte MENU_SENS_DAY = 7;
   public final static byte MENU_SENS_NIGHT = 8;
   public final static byte MENU_SENS_STANDBY = 9;
   public final static byte MENU_SENS_RESET = 10;
   public final static byte MENU_SENS_struct = 11;
   /**
    * From 112 to 117 the menu codes come in down/up pairs, with each up one above its down;
    * REGIME_NEXT and REGIME_PREV follow at 121 and 122.
    */
   public final static byte MENU_CLEAR = 110;
   public final static byte MENU_SNOOZE = 111;
   public final static byte MENU_DOWN = 112;
   public final static byte MENU_UP = 113;
   public final static byte MENU_DOWN2 = 114;
   public final static byte MENU_UP2 = 115;
   public final static byte MENU_DOWN3 = 116;
   public final static byte MENU_UP3 = 117;
   public final static byte MENU_LEFT = 118;
   public final static byte MENU_RIGHT = 119;
   public final static byte MENU_SETTINGSENS = 120;
   public final static byte REGIME_NEXT = 121;
   public final static byte REGIME_PREV = 122;
   public final static byte TEMPSETPRESETNIGHTCOOL_UPDOWN = 123;
   /**
    * Thermostat and sensor codes run from 20 to 31; in that run, TEMPSETNACHT (27) and TEMPSETDAG
    * (29) are the two that isSensorAction rejects.
    */
   public final static byte SENSTARGET = 20;
   public final static byte TEMPUP = 21;
   public final static byte TEMPDOWN = 22;
   public final static byte TEMPDAYNIGHT = 23;
   public final static byte TEMPFROST = 24;
   public final static byte TEMPNACHT = 25;
   public final static byte TEMPDAG = 26;
   public final static byte TEMPSETNACHT = 27;
   public final static byte SENSLVL = 28;
   public final static byte TEMPSETDAG = 29;
   public final static byte TEMPMODE = 30;
   public final static byte SENS_MODE_DOWN = 52;
   public final static byte SENS_ZONE_UP = 53;
   public final static byte SENS_ZONE_DOWN = 54;
   public final static byte TEMPSPEED = 31;
   public final static byte TEMPSPEED_PREV = 55;
   public final static byte TEMPDAYSTANDBY = 90;
   public final static byte TEMPSTANDBYNIGHT = 91;
   public final static byte TEMPWINDOWOPEN = 92;
   public final static byte TEMPSTANDBY = 93;
   /**
    * TEMPPRESET and SENS_PRESET_UP are both 64. A switch may carry that value only once, so
    * isSensorAction lists SENS_PRESET_UP, and TEMPPRESET passes through that case.
    */
   public final static byte TEMPPRESET = 64;
   public final static byte SENS_PRESET_UP = 64;
   public final static byte SENS_PRESET_DOWN = 50;
   public final static byte SENSLVLTARGET = 65;
   /**
    * Preset n maps to 70 + n, so preset 2 gives 72.
    */
   public final static byte TEMPSETPRESET1_UPDOWN = 71;
   public final static byte TEMPSETPRESET2_UPDOWN = 72;
   public final static byte TEMPSETPRESET3_UPDOWN = 73;
   /**
    * TEMPNO shares 0 with OFF, TEMPDIR0, SERVICE_RESET and GUI_UPDATESTATE, so isSensorAction
    * returns true for any of them.
    */
   public final static byte TEMPNO = 0;
   /**
    * isSensorAction accepts none of the codes from TEMPAUTO to TEMPSETSTANDBY (94 to 99, 89 and
    * 88).
    */
   public final static byte TEMPAUTO = 94;
   public final static byte TEMPHEAT = 95;
   public final static byte TEMPCOOL = 96;
   public final static byte TEMPSPLOW = 97;
   public final static byte TEMPSPMED = 98;
   public final static byte TEMPSPHIGH = 99;
   public final static byte TEMPSPAUTO = 89;
   public final static byte TEMPSETSTANDBY = 88;
   /**
    * TEMPONOFF to TEMPHEATP, 104 to 107, are all accepted as sensor actions.
    */
   public final static byte TEMPONOFF = 104;
   public final static byte TEMPVENT = 105;
   public final static byte TEMPSTOP = 106;
   public final static byte TEMPHEATP = 107;
   // Tele waarden
   public final static byte AUDIOSRC_UP = 12;
   /**
    * From 16 to 27 the audio codes reuse dim and thermostat numbers; for example, 21 is both
    * AUDIOEXTRA4 and TEMPUP.
    */
   public final static byte AUDIOSRC_DOWN = 13;
   public final static byte AUDIOZONE_UP = 16;
   public final static byte AUDIOZONE_DOWN = 17;
   /**
    * AUDIOEXTRA1 to AUDIOEXTRA10 are 18 to 27, so extra n is 17 + n.
    */
   public final static byte AUDIOEXTRA1 = 18;
   public final static byte AUDIOEXTRA2 = 19;
   public final static byte AUDIOEXTRA3 = 20;
   public final static byte AUDIOEXTRA4 = 21;
   public final static byte AUDIOEXTRA5 = 22;
   public final static byte AUDIOEXTRA6 = 23;
   public final static byte AUDIOEXTRA7 = 24;
   public final static byte AUDIOEXTRA8 = 25;
   public final static byte AUDIOEXTRA9 = 26;
   public final static byte AUDIOEXTRA10 = 27;
   public final static byte AUDIOEXTRA = 28;
   public final static byte AUDIOZONE = 31;
   public final static byte AUDIOVOL_UP = 32;
   public final static byte AUDIOVOL_DOWN = 33;
   public final static byte AUDIOSWITCH = 34;
   public final static byte AUDIOLSRC5 = 35;
   public final static byte AUDIOON = 36;
   public final static byte AUDIOOFF = 37;
   /**
    * Sources 1 to 5 are 38 to 42 (source n = 37 + n), and sources 6 to 8 resume at 71 to 73. The
    * AUDIOLSRC codes are scattered across 35, 43, 47 to 49 and 74 to 76.
    */
   public final static byte AUDIOSRC1_FM = 38;
   public final static byte AUDIOSRC2_CD = 39;
   public final static byte AUDIOSRC3_HDD = 40;
   public final static byte AUDIOSRC4_MP3 = 41;
   public final static byte AUDIOSRC5_DVD = 42;
   public final static byte AUDIOLSRC4 = 43;
   public final static byte AUDIOKEY = 44;
   public final static byte AUDIOLON = 45;
   public final static byte AUDIOLOFF = 46;
   public final static byte AUDIOLSRC1 = 47;
   public final static byte AUDIOLSRC2 = 48;
   public final static byte AUDIOLSRC3 = 49;
   public final static byte AUDIOSRC6_VID = 71;
   public final static byte AUDIOSRC7_SAT = 72;
   public final static byte AUDIOSRC8_AUX = 73;
   public final static byte AUDIOLSRC6 = 74;
   public final static byte AUDIOLSRC7 = 75;
   public final static byte AUDIOLSRC8 = 76;
   public final static byte AUDIOMUTE = 77;
   /**
    * Digit keys map to 78 + digit, so AUDIOKEY7 is 85; AUDIONEXT and AUDIOPREV reuse 88 and 89,
    * the values of TEMPSETSTANDBY and TEMPSPAUTO.
    */
   public final static byte AUDIOKEY0 = 78;
   public final static byte AUDIOKEY1 = 79;
   public final static byte AUDIOKEY2 = 80;
   public final static byte AUDIOKEY3 = 81;
   public final static byte AUDIOKEY4 = 82;
   public final static byte AUDIOKEY5 = 83;
   public final static byte AUDIOKEY6 = 84;
   public final static byte AUDIOKEY7 = 85;
   public final static byte AUDIOKEY8 = 86;
   public final static byte AUDIOKEY9 = 87;
   public final static byte AUDIONEXT = 88;
   public final static byte AUDIOPREV = 89;
   // Pc Acties
   public final static byte REMOTEESC = 120;
   public final static byte REMOTEPTV = 121;
   public final static byte REMOTEF1 = 122;
   public final static byte REMOTEF2 = 123;
   public final static byte REMOTEUP = 124;
   public final static byte REMOTELEFT = 125;
   public final static byte REMOTEENTER = 126;
   public final static byte REMOTERIGHT = 127;
   /**
    * 128 does not fit in a signed byte, so the code after REMOTERIGHT (127) is written as -128,
    * which has the same bits as 0x80.
    */
   public final static byte REMOTEDOWN = -128;
   // Hardware Acties
   public final static byte SERVICE_RESET = 0;
   public final static byte SERVICE_CONTROL = 1;
   // GUI Acties
   public final static byte GUI_PULSESWITCH = 1;
   /**
    * Press and release are 2 and 3 and a very long press is 9; GUI_UPDATESTATEGET and TEXT_DISPLAY
    * below both use -1.
    */
   public final static byte GUI_SwitchPressed= 2;
   public final static byte GUI_SwitchReleased= 3;
   public final static byte GUI_SwicthVeryLongPressed= 9;
   public final static byte GUI_UPDATESTATE= 0;
   public final static byte GUI_UPDATESTATEGET= -1;
   public final static byte GUI_GOTO= 101;
   public final static byte TEXT_DISPLAY= -1;
   
   /**
    * Returns true when the byte equals any listed thermostat or sensor code. The match is on value
    * only, so codes from other groups that share a number also pass, such as MTRUPDOWN (55, as
    * TEMPSPEED_PREV) or OFF (0, as TEMPNO). Adding a case whose value is already listed will not
    * compile.
    */
   public static boolean isSensorAction(byte act)
   {
	   switch(act)
	   {
	   case TEMPNO:
	   case MENU_SENS_struct:
	   case SENSTARGET:
	   case TEMPUP:
	   case TEMPDOWN:
	   case TEMPDAYNIGHT:
	   case TEMPFROST:
	   case TEMPNACHT:
	   case TEMPDAG:
	   case SENSLVL:
	   case TEMPMODE:
	   case TEMPSPEED:
	   case SENS_PRESET_DOWN:
	   case SENS_MODE_DOWN:
	   case SENS_ZONE_UP:
	   case SENS_ZONE_DOWN:
	   case TEMPSPEED_PREV:
	   case SENS_PRESET_UP:
	   case SENSLVLTARGET:
	   case TEMPSETPRESET1_UPDOWN:
	   case TEMPSETPRESET2_UPDOWN:
	   case TEMPSETPRESET3_UPDOWN:
	   case TEMPDAYSTANDBY:
	   case TEMPSTANDBYNIGHT:
	   case TEMPWINDOWOPEN:
	   case TEMPSTANDBY:
	   case TEMPONOFF:
	   case TEMPVENT:
	   case TEMPSTOP:
	   case TEMPHEATP:
	   case TEMPSETPRESETNIGHTCOOL_UPDOWN:
		   return true;
	   default:
		   return false;
	   }
   }
   /**
    * Returns true when the byte equals any listed audio code, judged by value alone, so DIMUPDOWN
    * (16) passes as AUDIOZONE_UP. Unlisted codes return false, including every AUDIOEXTRA value,
    * AUDIOKEY, AUDIOLON, AUDIOLOFF and AUDIOLSRC1 to 3 and 6 to 8; only AUDIOLSRC4 and AUDIOLSRC5
    * pass.
    */
   public static boolean isAudioAction(byte act)
   {
	   switch(act)
	   {
	   case AUDIOSRC_UP:
	   case AUDIOSRC_DOWN:
	   case AUDIOZONE_UP:
	   case AUDIOZONE_DOWN:
	   case AUDIOZONE:
	   case AUDIOVOL_UP:
	   case AUDIOVOL_DOWN:
	   case AUDIOSWITCH:
	   case AUDIOLSRC5:
	   case AUDIOON:
	   case AUDIOOFF:
	   case AUDIOSRC1_FM:
	   case AUDIOSRC2_CD:
	   case AUDIOSRC3_HDD:
	   case AUDIOSRC4_MP3:
	   case AUDIOSRC5_DVD:
	   case AUDIOSRC6_VID:
	   case AUDIOSRC7_SAT:
	   case AUDIOSRC8_AUX:
	   case AUDIOLSRC4:
	   case AUDIOMUTE:
	   case AUDIOKEY0:
	   case AUDIOKEY1:
	   case AUDIOKEY2:
	   case AUDIOKEY3:
	   case AUDIOKEY4:
	   case AUDIOKEY5:
	   case AUDIOKEY6:
	   case AUDIOKEY7:
	   case AUDIOKEY8:
	   case AUDIOKEY9:
	   case AUDIONEXT:
	   case AUDIOPREV:
		   return true;
	   default:
		   return false;
	   }
   }
}
