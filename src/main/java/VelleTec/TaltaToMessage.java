/*
 * Packs an address, a command and three parameter bytes into a message payload. Without extra data
 * the result is 7 bytes: [fnc, number high, number low, command, act, lvl, opt]. With extra data
 * it becomes a framed record: a 10 and the total length come after the address, then the four
 * fields, then the data.
 */
package VelleTec;

import IxsaZa.TTAddress;

public class TaltaToMessage
{
  byte mCommand;
  TTAddress mAdres;
  byte mAct, mLvl, mOpt;
  byte[] mData;

  public TaltaToMessage(TTAddress adr, int cmd, byte act, byte lvl, byte opt, byte[] data)
  {
    mCommand = (byte)cmd;
    mAdres = adr;
    mAct  = act;
    mLvl  = lvl;
    mOpt  = opt;
    mData  = data;
  }

  public byte[] GetMessageData()
  {
    byte[] result = null;
    if (mData == null)
    {
      result = new byte[7];
      result[0] = (byte)mAdres.fnc;
      result[1] = (byte)((mAdres.number & 0xFF00) >> 8);
      result[2] = (byte)(mAdres.number & 0xFF);
      result[3] = mCommand;
      result[4] = mAct;
      result[5] = mLvl;
      result[6] = mOpt;
    }
    else
    {
      result = new byte[9+mData.length];
      result[0] = (byte)mAdres.fnc;
      result[1] = (byte)((mAdres.number & 0xFF00) >> 8);
      result[2] = (byte)(mAdres.number & 0xFF);
      result[3] = (byte)10;
      // Counts the whole record, so 2 data bytes give 11; totals above 255 keep only their low 8
      // bits in the cast.
      result[4] = (byte)(9+mData.length);
      result[5] = mCommand;
      result[6] = mAct;
      result[7] = mLvl;
      result[8] = mOpt;
      for (int i=0;i<mData.length;i++)
        result[9+i] = mData[i];
    }
    return result;
  }

}
