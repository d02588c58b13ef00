/*
 * Runs one thread per TCP link to another central unit: run reads raw chunks, CharsRcv joins them
 * into length-prefixed packets, and PacketRcv dispatches each packet by its command byte to
 * devices, locks, alive replies or the motor controller. A packet cut across two reads is carried
 * over in mRecStarted and mList, which only the reading thread touches. Send writes straight to
 * the socket from whatever thread calls it. Close shuts the input side so the blocked read ends,
 * and each exit from run, apart from its outer catch, hands this object to the parent's
 * CloseSocket.
 */
package TaltaTo;

import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;
import Main.UByte;

import IxsaZa.TTAddress;
import IxsaZa.TTDevice;

import ZendaTor.Centrale;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 * <p>Title: CentraleConnection</p>
 * <p>Description: De client wordt overgenomen van de manager. Alles wat er op 
 * deze socketverbinding wordt ontvangen en gestuurd gebeurd in deze thread.<br>
 * Een read actie is gebonden aan een timeout. Na verloop van zoveel tijd 
 * (nu 5 minuten) wordt de verbinding verbroken.</p>
 *
 */
public class CentraleConnection extends Thread
{	
	Socket mClient;
	CentraleManager mParent;
	DataOutputStream outp = null;
	InputStream dis = null;
	public boolean mRunning = false;
	/**
	 * True while a frame is being read: set by a chunk starting with byte 2, and kept across reads
	 * only while mList holds an unfinished packet.
	 */
	boolean mRecStarted = false;
	/**
	 * Tail of a packet whose bytes ran past the end of the last read; it is put in front of the
	 * next chunk.
	 */
	byte[] mList = null;
	/**
	 * Connection number, used as the key into the parent's mCentrales and written into log lines
	 * and motor updates.
	 */
	public int mNr;
	public boolean mActiveClosed = false;
	
	/**
	 * Constructor, de client wordt overgenomen van de server.
	 * @param client De TCP-IP client/socket
	 * @param par De thread die de server beheerd waar de socket vandaan komt
	 * @param socketnr Nummer van de client/socket
	 */
	public CentraleConnection(Socket client, CentraleManager par, int socketnr)
	{
		super("ConnectionThread " + socketnr);
		mClient = client;
		mNr = socketnr;
		try
		{
			// A read that gets no data for 300000 ms (5 minutes) throws SocketTimeoutException,
			// which run turns into a close; failing to set it is ignored.
			mClient.setSoTimeout(300000);
		}catch (SocketException se){}
		mParent = par;
		try
		{
			// If this fails, outp stays null and a later Send throws NullPointerException, which
			// its IOException catch does not handle.
			outp = new DataOutputStream(mClient.getOutputStream());
		}catch (IOException ie){}
	}
	
	/**
	 * De thread start maakt opnieuw een pointer voor het InputStream, dit is 
	 * de manier om de gegevens op te vragen die de gebruiker verzend. 
	 * Tevens wordt een variabele aangemaakt waarin de ontvangen bytes kunnen 
	 * worden opgeslagen.
	 * Indien er een NullInputStream wordt ontvangen gestopt van de socket 
	 * verbinding.
	 * Deze read actie kent een time-out. Als er binen zoveel minuten niets 
	 * ontvangen was wordt de socket gesloten.
	 */
	public void run()
	{
		mRunning = true;
		try
		{
			dis = mClient.getInputStream();
			
			while (mRunning)
			{
				// A fresh zeroed buffer each pass, so CharsRcv may keep its own reference without
				// later reads overwriting it.
				byte[] buffer = new byte[1500];
				try
				{
					int rec = dis.read(buffer);
					// Read returns -1 at end of stream, for example after Close; buffer[rec] is
					// only checked when rec is inside the buffer, so a full 1500-byte read skips
					// that test.
					if (rec != -1 && (rec == buffer.length || buffer[rec] != -1))
					{
						CharsRcv(buffer, rec);
					}
					else
					{
						mClient.close();
						TDSMain.cu.log.Log(LogNr.Info, "Closing CentraleConnection, Name = " + Thread.currentThread().getName());
						mParent.CloseSocket(this);
						return;
					}
				}
				catch	(SocketTimeoutException  ste)
				{
					mClient.close();
					TDSMain.cu.log.Log(LogNr.Info, "Closing CentralUnitConnection, because no data is being send. Name = " + Thread.currentThread().getName());
					mParent.CloseSocket(this);
					
					return;
				}
				catch  (Exception ee)
				{
					// The socket may already be closed by another thread, in which case only the
					// parent is told.
					if	(mClient.isClosed())
					{
						TDSMain.cu.log.Log(LogNr.Info, "Closing CentralUnitConnection, because socket is closed. Name = " + Thread.currentThread().getName());
						mParent.CloseSocket(this);
						return;
					}
					else
					{
						mClient.close();
						TDSMain.cu.log.Log(LogNr.Info, "Closing CentraleConnection, no specified reason. Name = " + Thread.currentThread().getName());
						mParent.CloseSocket(this);
						return;
					}
				}
			}
			// Reached only when mRunning was cleared by another thread; the loop sees that only
			// after the current read returns.
			mClient.close();
			mParent.CloseSocket(this);
			TDSMain.cu.log.Log(LogNr.Info, "Closing CentraleConnection because of thread end. Name = " + Thread.currentThread().getName());
		}
		catch (Exception e)
		{
			TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + getClass().getName());
			e.printStackTrace();
		}
	}
	
	/**
	 * De socket wordt gesloten.
	 * Het read-blok krijgt een -1 en de run methode beëindigd.
	 */
	public void Close()
	{
		try
		{
			// Shutting down input makes the blocked read in run return -1, so run closes the
			// socket and reports to the parent itself.
			mClient.shutdownInput();
		}catch(Exception e){}
	}
	
	/**
	 * Verzend een lijst met bytes via zijn output stream.
	 * @param buff Lijst die verzonden moet worden
	 * @param len Aantal bytes welke verzonden moeten worden vanaf index 0
	 */
	public void Send(byte[] buff, int len) 
	{
		try
		{			
			// Writes the first len bytes of buff; a write error is logged and not passed to the
			// caller.
			outp.write(buff, 0, len);
		}
		catch (IOException ie)
		{
			TDSMain.cu.log.Log(LogNr.Critical, "Error in send method, Centrale Connection. Nr = " + mNr);
		}
	}
	
	private void CharsRcv(byte[] buff, int cnt)
	{
		try
		{
			Centrale cc = (Centrale)mParent.mCentrales.get(new Integer(mNr));
			if	(cc == null)
			{
				TDSMain.cu.log.Log(LogNr.Error, "Received from unknow central unit = " + mNr);
				return;
			}
			// Any data from this central counts as a sign of life; CentraleConnector reads mAlive
			// after its SendAlive(true) and closes the link when it is false.
			cc.mAlive = true;
			if	(!mRecStarted)
			{
				// A chunk that does not start with byte 2 while no frame is open is dropped whole.
				if	(buff[0] == 2)
				{
					mRecStarted = true;
				}
			}
			else
			{
				if	(mList != null)
				{
					// Example: 4 bytes left in mList and a 10-byte read give a 14-byte buffer, and
					// cnt becomes 14.
					byte[] temp = new byte[mList.length + cnt];
					int i = 0;
					for	(i = 0; i < mList.length; i++)	temp[i] = mList[i];
					for	(int j = 0; j < cnt; j++)	temp[i + j] = buff[j];
					cnt += mList.length;
					buff = temp;
					mList = null;
				}
			}
			if	(mRecStarted)
			{
				// Byte 5 of the first packet in the chunk is the destination; its absolute value
				// is compared, so a negative byte matches the same magnitude.
				if	(Math.abs(buff[5]) != TDSMain.cu.cpu)
				{
					TDSMain.cu.log.Log(LogNr.Error, "The Destination adres (" + buff[5] + ") is not this central unit (" + TDSMain.cu.cpu + ")");
					return;
				}
				int len, index = 0;
				while (index < cnt)
				{
					// A head cut short counts as longer than what is here, so it waits for the rest.
					len = (index + 3 < cnt) ? (UByte.ByteToShort(buff[index + 2]) << 8) + UByte.ByteToShort(buff[index + 3]) : cnt - index + 1;
					// A zero length would never move index forward, so it ends the scan.
					if	(len == 0)	break;
					if	(index + len <= cnt)
					{
						PacketRcv(buff, index, len);
					}
					else
					{
						TDSMain.cu.log.Log(LogNr.Error, "Only a part of the data was received: expected = " + len + ", rec = " + (cnt - index));
						if	(mList == null)
						{
							// The unfinished packet from index to cnt is kept; because mList is
							// then not null, mRecStarted stays true and the next read is appended
							// even without a leading 2.
							mList = new byte[cnt - index];
							for	(int i = index; i < cnt; i++)	mList[i - index] = buff[i];
						}
						break;
					}
					index += len;
				}
			}
		}
		catch(Exception e)
		{
			TDSMain.cu.log.Log(LogNr.Error, "CentralCon, Problem in CharsRcvd, " + e.toString());
			StackTraceElement[] trace = e.getStackTrace();
			for	(int i = 0; i < trace.length; i++)	TDSMain.cu.log.Log(LogNr.Error, "CentralCon, Problem in CharsRcvd, " + trace[i].toString());
		}
		// Once a chunk is fully used, the next read must start a new frame with byte 2.
		if	(mList == null)	mRecStarted = false;
	}
	
	private void PacketRcv(byte[] buff, int start, int len)
	{
		TTDevice dev;
		byte cen, fnc;
		short nr;
		int aantal, cmd, teller = start, lengte;
		// Byte 1 of the packet selects the handler; a value without a case is ignored.
		byte ipcmd = buff[start + 1];
		byte[] data;
		switch	(ipcmd)
		{
			case 1:
				// Entries start at offset 6 and the loop stops before the packet's last byte, so
				// that byte is never read as an entry.
				teller = start + 6;
				while	(teller < (start + len - 1))
				{
					fnc = buff[teller];
					nr = (short)((UByte.ByteToShort(buff[teller + 1]) << 8) + UByte.ByteToShort(buff[teller + 2]));
					dev = null;
					// A device is looked up first under this unit's cpu, then under central 0.
					try { dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(TDSMain.cu.cpu, fnc, nr)); }catch(Exception e){}
					if	(dev == null)
					{
						try { dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0, fnc, nr)); }catch(Exception e){}
					}
					cmd = UByte.ByteToShort(buff[teller + 3]);
					if	(cmd == SetCommands.ExtEthernet)
					{
						// Extended set: byte 4 is the entry length, including a 9-byte head; a
						// length of 12 gives 3 data bytes at offsets 9 to 11.
						lengte = UByte.ByteToShort(buff[teller + 4]);
						if	(dev == null)
						{
							TDSMain.cu.log.Log(LogNr.Error, "Received set: Device not found on this central unit fnc = " + fnc + ", nr =" + nr);
						}
						else
						{
							data = new byte[lengte - 9];
							for	(int i = 9; i < lengte; i++)	data[i - 9] = buff[teller + i];
							TDSMain.cu.log.Log(LogNr.TDS, "A;" + mNr + ",0,0;" + dev.GetAddress().GetLogString());
							dev.Do(UByte.ByteToShort(buff[teller + 5]), buff[teller + 6], buff[teller + 7], buff[teller + 8], data);
						}
						teller += lengte;
					}
					else
					{
						if	(dev == null)
						{
							TDSMain.cu.log.Log(LogNr.Error, "Received set: Device not found on this central unit fnc = " + fnc + ", nr =" + nr);
						}
						else
						{
							TDSMain.cu.log.Log(LogNr.TDS, "A;" + mNr + ",0,0;" + dev.GetAddress().GetLogString());
							dev.Do(cmd, buff[teller + 4], buff[teller + 5], buff[teller + 6]);
						}
						// A plain set entry is always 7 bytes: function, number, command and three
						// parameters.
						teller += 7;
					}
				}
				break;
			case 2:
			case 5:
                teller = start + 6;
                // Reports name the sending central in byte 4, tried before central 0 in the
                // lookups.
                cen = buff[start + 4];
                while (teller < (start + len - 1))
                {
                    fnc = buff[teller];
                    teller++;
                    // Each function group holds blocks of count byte then 2-byte start number;
                    // count 2 with number 0x000A covers devices 10 and 11, each using its own data
                    // length.
                    aantal = UByte.ByteToShort(buff[teller]);
                    while (aantal != 0)
                    {
                        nr = (short)((UByte.ByteToShort(buff[teller + 1]) << 8) + UByte.ByteToShort(buff[teller + 2]));
                        teller += 3;
                        for (int i = 0; i < aantal; i++)
                        {
                            try
                            {
                                dev = null;
                                try { dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress(cen, fnc, (short)(nr + i))); }catch(Exception e){}
                                if	(dev == null)
                                {
                                	try { dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0, fnc, (short)(nr + i))); }catch(Exception e){}
                                }
                                if	(dev == null)
                                {
                                	TDSMain.cu.log.Log(LogNr.Error, "Received report for unknown device: cen = " + cen + ", fnc = " + fnc + ", ld = " + (nr + i));
	                                // Onbekend device: sla de data over op basis van de functie
	                                switch (fnc)
	                                {
	                                    case TTDevs.PROCES:
	                                    case TTDevs.TPKEY:
	                                        teller += 2;
	                                        break;
	                                    case TTDevs.MTRFNC:
	                                    case TTDevs.BUSMOTOR:
	                                        teller += 3;
	                                        break;
	                                    case TTDevs.FAN:
	                                    case TTDevs.TPDISP:
	                                        teller++;
	                                        break;
	                                    case TTDevs.REGIME:
	                                        teller += 2;
	                                        break;
	                                    case TTDevs.SENSOR:
	                                        teller += 19;
	                                        break;
	                                    default:
	                                        teller += 2;
	                                        break;
	                                }
                                }
                                else	teller = dev.ProcesEthernetMessage(buff, teller, ipcmd);
                            }catch (Exception ee){}
                        }
                        aantal = UByte.ByteToShort(buff[teller]);
                    }
                    // Steps over the zero count that closes the function group.
                    teller++;
                }
                break;
			case 3:
				teller = start + 6;
				while	(teller < (start + len - 1))
				{
					fnc = buff[teller];
					nr = (short)((UByte.ByteToShort(buff[teller + 1]) << 8) + UByte.ByteToShort(buff[teller + 2]));
					byte lockId = buff[teller + 3];
					dev = null;
					// Lock entries are 4 bytes (function, number, lock id) and are only looked up
					// under central 0.
					try { dev = (TTDevice)TDSMain.cu.devices.get(new TTAddress((byte)0, fnc, nr)); }catch(Exception e){}
    				if	(dev == null)
					{
						TDSMain.cu.log.Log(LogNr.Error, "Received Lock: Device not found on this central unit fnc = " + fnc + ", nr =" + nr);
                    }
					else	dev.SetLock(lockId);
					teller += 4;
				}
				break;
			case 4:
                // Byte 5 is read as a signed byte, so only values 1 to 127 lead to a reply; byte 4
                // chooses the central.
                if	(buff[start + 5] > 0)
                {
                    Centrale cc = (Centrale)mParent.mCentrales.get(new Integer(buff[start + 4]));
                    // Answers with SendAlive(false), where the connector's periodic probe uses
                    // SendAlive(true).
                    if	(cc != null)	cc.SendAlive(false);
					else	TDSMain.cu.log.Log(LogNr.Error, "received SendAlive from unknow central = " + buff[start + 4]);
                }
				break;
			case 6:
				teller = start + 6;
				while	(teller < (start + len - 1))
				{
					fnc = buff[teller];
					nr = (short)((UByte.ByteToShort(buff[teller + 1]) << 8) + UByte.ByteToShort(buff[teller + 2]));
					byte lockId = buff[teller + 3];
					// Each 4-byte entry goes to the motor controller with this connection number,
					// cast to a byte.
					TDSMain.cu.mMotorController.Update(new TTAddress((byte)0, fnc, nr), lockId, (byte)mNr);
					teller += 4;
				}
				break;
		}
	}
}
