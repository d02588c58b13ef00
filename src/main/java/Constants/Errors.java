/*
 * Names byte status and error codes: device and lamp errors at 0 to 9, bus send and receive errors
 * at 101 to 127, and further codes with the high bit set from 0x80 up.
 */
package Constants;

public interface Errors
{
   public final static byte UnKnowLastOK = 0x01;
   public final static byte ERROR_NO = 0;
   public final static byte ERROR_MULTIPLE = 2;
   public final static byte ERROR_DEV_CENTRAL = 3;
   public final static byte ERROR_DEV_OVERHEAT = 4;
   public final static byte ERROR_DALI_LAMP = 5;
   public final static byte ERROR_DALI_BALLATST = 6;
   public final static byte ERROR_DALI_POWER = 7;
   public final static byte ERROR_DALI_NOTFOUND = 8;
   public final static byte ERROR_DALI_BUS = 9;
   /**
    * BUS_ERR_SWBUG n is 100 + n. Send errors follow at 110 to 114 and receive errors at 120 to
    * 126, with BUS_ERR_SND_TOEARLY at 127, the largest positive byte.
    */
   public final static byte BUS_ERR_SWBUG1 = 101;
   public final static byte BUS_ERR_SWBUG2 = 102;
   public final static byte BUS_ERR_SWBUG3 = 103;
   public final static byte BUS_ERR_SWBUG4 = 104;
   public final static byte BUS_ERR_SWBUG5 = 105;
   public final static byte BUS_ERR_SWBUG6 = 106;
   public final static byte BUS_ERR_SWBUG7 = 107;
   public final static byte BUS_ERR_SWBUG8 = 108;
   public final static byte BUS_ERR_SWBUG9 = 109;
   public final static byte BUS_ERR_SND_BUSY = 110;
   public final static byte BUS_ERR_SND_NOTFOUND = 111;
   public final static byte BUS_ERR_SND_BUSERROR = 112;
   public final static byte BUS_ERR_SND_NOACK = 113;
   public final static byte BUS_ERR_SND_WRONGACK = 114;
   public final static byte BUS_ERR_RCV_NOCMD = 120;
   public final static byte BUS_ERR_RCV_OTHERADDRESS = 121;
   public final static byte BUS_ERR_RCV_DATAADDRESS = 122;
   public final static byte BUS_ERR_RCV_ADDRESSDATA = 123;
   public final static byte BUS_ERR_RCV_NODATA = 124;
   public final static byte BUS_ERR_RCV_WRONGCHSUM = 125;
   public final static byte BUS_ERR_RCV_TOLONG = 126;
   public final static byte BUS_ERR_SND_TOEARLY = 127;
   /**
    * Values from 0x80 up need a cast and become negative, so UnKnowLastNOK is -128 and
    * BUS_ERR_SWBUGA is -119.
    */
   public final static byte UnKnowLastNOK = (byte) 0x80;
   public final static byte BUS_ERR_SWBUGA = (byte) 0x89;
   /**
    * The ERROR_DEV_ codes count down from 0xFF (-1) to 0xFA (-6), with ERROR_DEV_VERSION at 0xF0
    * (-16). A byte widened to int keeps its sign, so compare against these constants, not against
    * 255.
    */
   public final static byte ERROR_DEV_NODATA = (byte) 0xFF;
   public final static byte ERROR_DEV_NOT_FOUND = (byte) 0xFE;
   public final static byte ERROR_DEV_ERROR = (byte) 0xFD;
   public final static byte ERROR_DEV_NOPOWER = (byte) 0xFC;
   public final static byte ERROR_DEV_NOMESS = (byte) 0xFB;
   public final static byte ERROR_DEV_NOLOOP = (byte) 0xFA;
   public final static byte ERROR_DEV_VERSION = (byte) 0xF0;
}
