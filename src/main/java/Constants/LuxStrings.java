/*
 * Holds a lookup table that turns an index into a fixed-width lux reading for display.
 */
package Constants;

public interface LuxStrings
{
   /**
    * The table has 216 entries, indices 0 to 215, running from 0,00Lx to 99999L; in the upper
    * range each step rises about 6%, as from 999Lx to 1058Lx. Each string is six characters wide.
    * A comma marks the decimals, with two places below 1 and one place up to 20,1. Whole numbers
    * from 21 are padded with leading spaces, and from 10592 the unit shrinks to L to hold the
    * width. An index outside the array throws ArrayIndexOutOfBoundsException.
    */
   public final static String [] luxStr = {
      "0,00Lx","0,06Lx","0,12Lx","0,19Lx","0,26Lx","0,33Lx","0,41Lx","0,50Lx","0,58Lx","0,68Lx","0,78Lx","0,88Lx","1,0 Lx","1,1 Lx","1,2 Lx","1,4 Lx","1,5 Lx","1,7 Lx",
      "1,8 Lx","2,0 Lx","2,2 Lx","2,3 Lx","2,5 Lx","2,8 Lx","3,0 Lx","3,2 Lx","3,5 Lx","3,7 Lx","4,0 Lx","4,3 Lx","4,6 Lx","5,0 Lx","5,3 Lx","5,7 Lx",
      "6,1 Lx","6,5 Lx","6,9 Lx","7,4 Lx","7,9 Lx","8,4 Lx","9,0 Lx","9,6 Lx","10,2Lx","10,9Lx","11,6Lx","12,3Lx","13,1Lx","14,0Lx","14,8Lx",
      "15,8Lx","16,8Lx","17,8Lx","19,0Lx","20,1Lx","  21Lx","  23Lx","  24Lx","  26Lx","  27Lx","  29Lx","  31Lx","  32Lx","  34Lx","  37Lx",
      "  39Lx","  41Lx","  44Lx","  46Lx","  49Lx","  52Lx","  55Lx","  59Lx","  62Lx","  66Lx","  70Lx","  74Lx","  78Lx","  83Lx","  88Lx",
      "  93Lx","  99Lx"," 105Lx"," 111Lx"," 118Lx"," 125Lx"," 132Lx"," 140Lx"," 149Lx"," 157Lx"," 167Lx"," 177Lx"," 187Lx"," 199Lx"," 210Lx",
      " 223Lx"," 236Lx"," 250Lx"," 265Lx"," 281Lx"," 298Lx"," 315Lx"," 334Lx"," 354Lx"," 375Lx"," 397Lx"," 421Lx"," 446Lx"," 472Lx"," 500Lx",
      " 530Lx"," 561Lx"," 595Lx"," 630Lx"," 667Lx"," 707Lx"," 749Lx"," 793Lx"," 840Lx"," 890Lx"," 943Lx"," 999Lx","1058Lx","1121Lx","1188Lx",
      "1258Lx","1333Lx","1412Lx","1495Lx","1584Lx","1678Lx","1777Lx","1883Lx","1994Lx","2112Lx","2238Lx","2370Lx","2511Lx","2660Lx","2817Lx",
      "2984Lx","3161Lx","3349Lx","3547Lx","3757Lx","3980Lx","4216Lx","4466Lx","4731Lx","5011Lx","5308Lx","5622Lx","5956Lx","6309Lx","6682Lx",
      "7078Lx","7498Lx","7942Lx","8413Lx","8912Lx","9440Lx","9999Lx","10592L","11219L","11884L","12588L","13334L","14124L","14961L","15848L",
      "16787L","17782L","18835L","19952L","21134L","22386L","23713L","25118L","26606L","28183L","29853L","31622L","33496L","35480L","37583L",
      "39810L","42169L","44667L","47314L","50118L","53087L","56233L","59565L","63095L","66833L","70794L","74988L","79432L","84139L","89124L",
      "94405L","99999L"
   };
}
