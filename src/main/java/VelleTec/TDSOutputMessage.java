/*
 * An outgoing bus message and the code that frames it. The constructors choose where the payload
 * comes from: given bytes, a report device, or an interface; a message built only from a log
 * string carries just that text. CreateMsg takes the payload in that priority order and builds
 * either the short or the long frame, stamping a rolling sequence number into the command byte and
 * ending with a checksum from TDSBus.ChSum. Both equals overloads compare the objects and arrays
 * by reference.
 */
package VelleTec;

import Main.UByte;

import IxsaZa.GuiDev;
import IxsaZa.TTDevice;

import ZendaTor.InterfInfo;
import ZendaTor.Interface;

public class TDSOutputMessage
{
  public Interface interf;
  public String logStr = null;
  public TTDevice reportdev;
  public byte command;
  public byte info;
  public InterfInfo adresInfo = null;
  public byte[] msgdata = null;
  /**
   * Shared by every message; it steps by 32 so it only occupies bits 5 to 7: 32, 64, ..., 224,
   * then 0.
   */
  public static int seq = 0;

  public TDSOutputMessage(String log)
  {
    logStr = log;
  }

  public TDSOutputMessage(Interface inf, byte cmd, TTDevice dev, byte infob)
  {
    reportdev = dev;
    interf = inf;
    command = cmd;
    info = infob;
  }

  public TDSOutputMessage(Interface inf, byte cmd, byte infob)
  {
    reportdev = null;
    interf = inf;
    command = cmd;
    info = infob;
  }

	public TDSOutputMessage(Interface dev, byte cmd, byte inf, byte[] data)
  {
    reportdev = null;
    interf = dev;
    command = cmd;
    info = inf;
    msgdata = data;
  }

  public TDSOutputMessage(byte cmd, TTDevice dev, byte inf)
  {
    interf = null;
    command = cmd;
    reportdev = dev;
    info = inf;
  }

  public TDSOutputMessage(byte cmd, TTDevice dev, byte inf, byte[] data)
  {
    interf = null;
    command = cmd;
    reportdev = dev;
    info = inf;
    msgdata = data;
  }

  public TDSOutputMessage(byte cmd, InterfInfo ai, GuiDev guidev, byte[] data)
  {
    interf = null;
    command = cmd;
    reportdev = guidev;
    info = 0;
    adresInfo = ai;
    msgdata = data;
  }

  public byte[] CreateMsg()
  {
    int len;

    seq += 32;
    seq &= 255;
    byte[] databfr = null;

    // Payload priority: explicit data, then the report device, then the interface; with none of
    // them the payload is empty.
    if (msgdata != null)
    {
      databfr = msgdata;
    }
    else
    {
      if (reportdev != null)
      {
        databfr = reportdev.GetMsgData(command, info);
        // The report device is asked with ExtReport, but the frame is sent with Report.
        if ( command == BusCommands.ExtReport ) command = BusCommands.Report;
      }
      else
      {
        if (interf != null)
        {
          databfr = interf.GetMsgData(command, info);
        }
      }
    }

    if (databfr == null)
      len = 0;
    else
      len = databfr.length;

    // Payloads longer than 500 bytes are cut to their first 500.
    if (len > 500)
      len = 500;
    byte[] sndbfr;

    // Short form is [addr, 0xFF, command|seq, len, data, checksum], so len 2 gives 7 bytes.
    // Commands up to 30 fit the low 5 bits without touching seq; 31 (0x1F) marks the long form.
    if (UByte.ByteToShort(command) < UByte.ByteToShort(BusCommands.LongMsg) && len <= 30)
    {
      sndbfr = new byte[len + 5];
      for (int i = 0; i < len; i++)
        sndbfr[i + 4] = databfr[i];
      // Messages without an interface go to address 0.
      if (interf == null) sndbfr[0] = 0;
      else sndbfr[0] = interf.GetAddress().address;
      sndbfr[1] = (byte) 0xFF;
      sndbfr[2] = (byte) (command | seq);
      sndbfr[3] = (byte) len;
      sndbfr[len + 4] = TDSBus.ChSum(sndbfr, len + 4);
    }
    else
    {
      // Long form is [addr, 0xFF, LongMsg|seq, command, length high, length low, data, checksum],
      // so a 40-byte payload gives 47 bytes with length bytes 0 and 40.
      sndbfr = new byte[len + 7];
      for (int i = 0; i < len; i++)
        sndbfr[i + 6] = databfr[i];
      if (interf == null) sndbfr[0] = 0;
      else sndbfr[0] = interf.GetAddress().address;
      sndbfr[1] = (byte) 0xFF;
      sndbfr[2] = (byte) (BusCommands.LongMsg | seq);
      sndbfr[3] = command;
      sndbfr[4] = (byte) (len / 256);
      sndbfr[5] = (byte) (len & 0xFF);
      sndbfr[len + 6] = TDSBus.ChSum(sndbfr, len + 6);
    }
    return sndbfr;
  }

  /**
   * Matches only when both objects hold the very same interface, device, data array and string
   * instances, not equal copies.
   */
  public boolean equals(TDSOutputMessage m)
  {
    if (m == null) return false;
    if (
    m.interf == interf &&
			m.command == command &&
			m.info == info &&
			m.reportdev == reportdev &&
			m.msgdata == msgdata &&
			m.logStr == logStr)
      return true;
    else
      return false;
  }

   public boolean equals(Object m)
   {
	if ( m == null || !(m instanceof TDSOutputMessage)) return false;
	TDSOutputMessage tempm = (TDSOutputMessage) m;
    if (
    tempm.interf == interf &&
			tempm.command == command &&
			tempm.info == info &&
			tempm.reportdev == reportdev &&
			tempm.msgdata == msgdata &&
			tempm.logStr == logStr)
      return true;
    else
      return false;
  }
}
