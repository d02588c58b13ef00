/*
 * Parses one received bus frame into address, command, group and data. A frame whose third byte
 * has all five low bits set is the long form, with the command in byte 3 and data from byte 6;
 * otherwise the command is those low bits and data starts at byte 4. Frames too short for their
 * form are logged and leave command 0 and data null. The second constructor fills the fields
 * directly.
 */
package VelleTec;

import Constants.LogNr;

import Main.TDSMain;
import Main.UByte;

import ZendaTor.BusAddress;

public class TDSInputMessage
{
  public BusAddress busaddress;
  public byte command;
  public byte group;
  public byte[] data;

  public TDSInputMessage(byte busnbr, byte[] msg, int cnt)
  {
    int len;
    busaddress = new BusAddress(busnbr, msg[1], TDSMain.cu.cpu);

    if ((UByte.ByteToShort(msg[2]) & 0x1F) == 0x1F)
    {
      if (cnt < 6)
      {
        TDSMain.cu.log.Log(LogNr.Warning, "receiver invalid bus command count = " + cnt);
        return;
      }
      command = msg[3];
      len = msg[4] * 256 + msg[5] + 6;

      group = 0;
      data = new byte[cnt - 6];
      for (int i = 6; i < cnt; i++)
      {
        data[i - 6] = msg[i];
      }
    }
    else
    {
      if (cnt < 4)
      {
        TDSMain.cu.log.Log(LogNr.Warning, "receiver invalid bus command count = " + cnt);
        return;
      }
      // For example a third byte of 0x43 gives command 0x43 & 0x1F = 3.
      command = (byte) (msg[2] & 0x1F);
      // With the high bit set the group is the top two bits of byte 3; otherwise bits 3 to 6, so
      // 0x1A gives group 0x18.
      if ((UByte.ByteToShort(msg[3]) & 0x80) == 0x80)
      {
        len = (msg[3] & 0x3F) + 4;
        group = (byte) (UByte.ByteToShort(msg[3]) & 0xC0);
      }
      else
      {
        len = (msg[3] & 0x07) + 4;
        group = (byte) (UByte.ByteToShort( msg[3]) & 0x78);
      }
      // Data runs from byte 4 to cnt, whatever length the header bits state.
      data = new byte[cnt - 4];
      for (int i = 4; i < cnt; i++)
      {
        data[i - 4] = msg[i];
      }
    }
  }

  public TDSInputMessage( BusAddress b, byte cmd, byte[] d)
  {
    busaddress = b;
    command = cmd;
    data = d;
  }

}
