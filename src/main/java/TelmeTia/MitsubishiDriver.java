/*
 * Polls an air-conditioning controller over HTTP with XML packets and passes changed unit state
 * back to the owning interface. SetSensors must run first: it maps each unit's group number to a
 * per-group state holder and to the caller's key, and builds the getRequest poll packet. run loops
 * until mNeedToStop. Each pass it either drains queued messages that share one command into a
 * setRequest or, when the queue is empty, sleeps five seconds and sends the poll. The reply is
 * read to its declared length and parsed, and readXml routes getResponse packets through
 * ProcessStatusReport to the group holders, which report which fields changed.
 */
package TelmeTia;

import Constants.Actions;
import Constants.Errors;
import Constants.LogNr;

import Main.TDSMain;

import IxsaZa.Sensor;
import IxsaZa.TempSensor;

import TDSHttp.HTTPURLConnection;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
* Driver for the Mitsubishi ECOI-Net
*/
public class MitsubishiDriver extends AircoDriver
{
	/**
	 * Holds the getRequest packet assembled by SetSensors; run posts it on every idle pass.
	 */
	private String xmlGetAll = "";
	private String xmlStartGet = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet><Command>getRequest</Command><DatabaseManager>";
	private String xmlStartSet = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Packet><Command>setRequest</Command><DatabaseManager>";
	private String xmlEnd = "</DatabaseManager></Packet>";	

	/**
	 * Created once in the constructor and reused by readXml for every reply.
	 */
	DocumentBuilderFactory docBuilderFactory;
	DocumentBuilder docBuilder;

	public MitsubishiDriver(String ip, int port, AircoInterface parent)
	{
		this.mIpAdres = ip;
		this.mPortNr = port;
		this.mInterface = parent;
		

	 	try
		{
		 	docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Replies come from the network: refuse DOCTYPE declarations and external entities
			docBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			docBuilder = docBuilderFactory.newDocumentBuilder();
		}
		catch (ParserConfigurationException e)
		{
			TDSMain.cu.log.Log(LogNr.Error, "MitsubishiDriver: ParserConfigurationException occured while parsing XML string");
		}
	}
	
	
	/**
	* Create a hashtable of MitsubishiDriverSensors and generate the xmlString
	* which will be sent to an ECOI
	* @param sensors The hashtable of TempSensors
	*/
	public void SetSensors(Hashtable sensors)
	{
		// Starts from the get header; each sensor appends one Mnet element that asks for every
		// attribute with "*", and xmlEnd closes the packet. A sensor with mZone 5 contributes
		// Group="5".
		this.xmlGetAll = this.xmlStartGet;
		// Both tables are keyed by the sensor's zone byte, not by the caller's key. mSensorKeyList
		// maps the zone back to the caller's key so UpdateSensor receives the original key. If two
		// sensors share a zone, the later one replaces the earlier in both tables, but the packet
		// still gets an Mnet element for each.
		this.mSensorList = new Hashtable(sensors.size());
		this.mSensorKeyList = new Hashtable(sensors.size());
		
		// The loop relies on keys() and elements() walking the table in the same order so that
		// each key pairs with its own sensor.
		Enumeration keysen = sensors.keys();
		Enumeration e = sensors.elements();
		while (e.hasMoreElements())
		{
			Byte index = (Byte) keysen.nextElement();
			TempSensor tsen = (TempSensor) e.nextElement();
			Byte sensID = new Byte(tsen.mZone);
			
			this.mSensorList.put(sensID, new MitsubishiDriverSensor());
			this.mSensorKeyList.put(sensID, index);
			
			this.xmlGetAll = this.xmlGetAll + "<Mnet Group=\"" + sensID.intValue() + 
			"\" Drive=\"*\" Mode=\"*\" SetTemp=\"*\" InletTemp=\"*\" AirDirection=\"*\" FanSpeed=\"*\" ErrorSign=\"*\"/>";
		}
		this.xmlGetAll = this.xmlGetAll + this.xmlEnd;
	}
	
	
	/**
	* Main loop of the Mitsubishi driver. Will send request to an ECOI and
	* will process the reply
	*/
	public void run()
	{
		InputStream is = null;
		OutputStream os = null;
		HTTPURLConnection h = null;
		URL url = null;
		int[] MitsubishiIDs = null;

		while (!mNeedToStop)
		{
			/* 
				Send commands to Mitsubishi. Wait for reply
			*/
			try
			{

				TDSOutputMessage[] messages = null;
				byte cmd = 0;
				int teller = 0;
				boolean send = false;
				// The queue is read and pruned while holding its own lock, so the batch is taken
				// as one step with respect to other code that synchronizes on inputQ.
				synchronized (this.inputQ)
				{
					if (this.inputQ.size() > 0)
					{
						send = true;
						// The arrays are sized to the whole queue before anything is removed, so
						// they always have room for the batch.
						messages = new TDSOutputMessage[inputQ.size()];
						MitsubishiIDs = new int[inputQ.size()];
						
						// The first message fixes the batch command, and the loop pulls every
						// later message with that command. i is decremented after each remove so
						// the element shifted into slot i is still checked. Example: queue [A,B,A]
						// gives batch [A,A] and leaves [B].
						TDSOutputMessage m = (TDSOutputMessage) inputQ.get(0);
						this.inputQ.remove(0);
						cmd = m.command;
						messages[teller] = m;
						teller++;
						
						for (int i = 0; i < inputQ.size(); i++)
						{
							TDSOutputMessage mess = (TDSOutputMessage) inputQ.get(i);
							if (mess.command == cmd)
							{
								messages[teller] = mess;
								teller++;
								this.inputQ.remove(i);
								i--;
							}
						}
						
					}
				}
				
				String tosend = "";
				if (messages != null)
				{
					// Only SensTarget builds a packet; for any other command tosend stays empty
					// and the batch is still posted.
					switch (cmd)
					{
						case BusCommands.SensTarget:
						
							tosend = tosend + xmlStartSet;
							for (int i = 0; i < teller; i++)
							{
								if (messages[i] != null)
								{
									Sensor sens = (Sensor) messages[i].reportdev;
							
									tosend = tosend + "<Mnet Group=\"" + sens.mZone + "\" ";
									String pow = "ON";
									// Protection forces Drive OFF even when the sensor is powered.
									if ((!sens.mPower) || sens.mProtection)
									{
										pow = "OFF";
									}
									tosend = tosend + "Drive=\"" + pow + "\" ";
									String mode = getSensMode(sens);
									tosend = tosend + "Mode=\"" + mode + "\" ";

									// Calculate temperature;
									double val = sens.mDisplayTarget / 10.0 - 273.0;
									// mDisplayTarget is in tenths with a 273 offset, and the cast
									// truncates. For example, 2958 gives 22.8, which is sent as
									// 22.
									int setT = (int) val;
									tosend = tosend + "SetTemp=\"" + setT + "\" ";
									// The requested value is still sent, but outside the HEAT
									// 17–28 or COOL 19–30 band the cached SetTemp becomes "0". The
									// next status reply then differs from the cache, so
									// DataChanged flags result[1] and the unit's real setpoint is
									// pushed back through UpdateSensor.
									if ((mode.equals("HEAT") && (setT < 17 || setT > 28)) || (mode.equals("COOL") && (setT < 19 || setT > 30)))
									{
										MitsubishiDriverSensor mds = (MitsubishiDriverSensor) mSensorList.get(new Byte(sens.mZone));
										mds.SetTemp = "0";
									}
									
									String dir = getSensDirection(sens);
									tosend = tosend + "AirDirection=\"" + dir + "\" ";
									
									String speed = getSensSpeed(sens);
									tosend = tosend + "FanSpeed=\"" + speed + "\"/>";
								}
								else
								{
									MitsubishiIDs[teller] = -1;
								}
								
							}
							tosend = tosend + this.xmlEnd;
							
							break;
						default:		
					}
				}
				else
				{
					tosend = this.xmlGetAll;
				}
				
				boolean interrupted = false;
				// Sleeping only when nothing was queued sends commands at once, while idle polls
				// run about every five seconds plus request time.
				if (!send)
				{
					try
					{
						Thread.sleep(5000);
					}
					catch (Exception ie)
					{
						interrupted = true;
					}	
				}
					
				// Stop is checked after the sleep so an interrupt-driven shutdown returns without
				// sending.
				if (mNeedToStop) return;
				if (interrupted) continue; // restart while loop

				url = new URL("http://" + this.mIpAdres + ":" + this.mPortNr + "/servlet/MIMEReceiveServlet");
				h = new HTTPURLConnection(url);
				h.setRequestMethod("POST");

				byte[] bytes;
				// Content-length is taken from the encoded byte count so it matches the body
				// exactly.
				bytes = tosend.getBytes("ASCII");
				h.setRequestProperty("Content-type", "text/xml");
				h.setRequestProperty("Content-length", bytes.length + "");
				h.setDoOutput(true);
				os = h.getOutputStream();
				os.write(bytes);
				os.flush();
				h.connect();
					
				try
				{
					Thread.sleep(1000);
				}
				catch (Exception ie)
				{
					interrupted = true;
				}
				
				if (mNeedToStop) return;
				if (interrupted) continue; // restart while loop

				is = h.getInputStream();
				h.getResponseMessage();
				int lengte = h.getContentLength();
				// A null result means the length was unknown or the stream ended early; the reply
				// is then not parsed.
				byte[] bytes2 = readResponse(is, lengte);
				if (bytes2 != null)
				{
					String result = new String(bytes2, "ASCII");

					this.readXml(result, MitsubishiIDs);
				}
				else
				{
					TDSMain.cu.log.Log(LogNr.Warning, "Failed to read response from Mitsubishi driver");
				}
				
				// Reaching this point means the exchange completed, so an earlier error is
				// cleared. The InletTemp and ErrorSign caches are blanked so the next poll flags
				// result[0] and result[2] and refreshes those values.
				if (this.mInterface.mError != 0)
				{
					Enumeration e = mSensorList.elements();
					while (e.hasMoreElements())
					{
						MitsubishiDriverSensor mdsen = (MitsubishiDriverSensor) e.nextElement();
						mdsen.InletTemp = "";
						mdsen.ErrorSign = "";
					}
					this.mInterface.SetError(Errors.ERROR_NO);
				}

				h.disconnect();
 

			}
			catch (MalformedURLException mfue)
			{
				TDSMain.cu.log.Log(LogNr.Error, "Error in Mitsubishi Driver: URL Malformed");
			}
			catch (IOException ioe)
			{
				// code stays 0 if the response code cannot be read either.
				int code = 0;
				try
				{
					code = h.getResponseCode();
				}
				catch (IOException ioe2)
				{
				}

				if (code == 500)
				{
					TDSMain.cu.log.Log(LogNr.Error, "Received HTTP Error code 500 from ");
				}
				else if (url != null)
				{
					TDSMain.cu.log.Log(LogNr.Error, "Mitsubishi Interface not found on " + url.toString());
				}
				else
				{
					TDSMain.cu.log.Log(LogNr.Error, "Mitshubishi Interface not found");
				}
				// Every IOException marks the interface in error until a later successful exchange
				// clears it.
				this.mInterface.SetError(Errors.BUS_ERR_SND_NOTFOUND);
			}
			catch (Exception e)
			{
				TDSMain.cu.log.Log(LogNr.Error, "Error in Mitshubishi");
			}
			finally
			{
				try
				{
					// Runs after every pass, including passes that ended by continue or return.
					if (os != null) os.close();
					if (is != null) is.close();
				}
				catch (IOException ioex)
				{
				}
				if (h != null) h.disconnect();
			}
		}
	}

	/**
	* Process the reply from the ECOI to getRequest messages
	* @param doc The parsed reply
	*/
	private void ProcessStatusReport(Document doc)
	{
		try
		{
			// The groups share one try, so an exception in one Mnet element stops the remaining
			// groups of this reply.
			NodeList groups = doc.getElementsByTagName("Mnet");
			for (int i = 0; i < groups.getLength(); i++)
			{
				Node group = groups.item(i);
				this.ProcessStatusReport(group);
			}
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
			
	}
	
	private void ProcessStatusReport(Node group)
	{
		NamedNodeMap map = group.getAttributes();
		// Byte.decode also accepts hex and leading-zero octal: "5" gives 5 and "012" gives 10.
		// Values above 127 throw NumberFormatException.
		String temp = map.getNamedItem("Group").getNodeValue().replaceAll("\"", "");
		Byte sensID = Byte.decode(temp);
		// Groups not registered by SetSensors are ignored.
		if (this.mSensorList.containsKey(sensID))
		{
			MitsubishiDriverSensor mds = (MitsubishiDriverSensor) mSensorList.get(sensID);
			// The slot order matches the DRIVE to ERRORSIGN indices that DataChanged reads. A
			// missing attribute makes getNamedItem return null and throws.
			String[] Data = new String[7];
			Data[0] = map.getNamedItem("Drive").getNodeValue().replaceAll("\"", "");
			Data[1] = map.getNamedItem("Mode").getNodeValue().replaceAll("\"", "");
			Data[2] = map.getNamedItem("SetTemp").getNodeValue().replaceAll("\"", "");
			Data[3] = map.getNamedItem("InletTemp").getNodeValue().replaceAll("\"", "");
			Data[4] = map.getNamedItem("AirDirection").getNodeValue().replaceAll("\"", "");
			Data[5] = map.getNamedItem("FanSpeed").getNodeValue().replaceAll("\"", "");
			Data[6] = map.getNamedItem("ErrorSign").getNodeValue().replaceAll("\"", "");
			
			boolean[] result = mds.DataChanged(Data);
			// UpdateSensor is called only when at least one field group changed, and it receives
			// the caller's key rather than the zone.
			if (result[0] || result[1] || result[2])
			{
				this.mInterface.UpdateSensor((Byte) mSensorKeyList.get(sensID), mds, result);
			}
		}
	}
	
	/**
	* Reply from the ECOI to setRequest messages; nothing is done with it
	*/
	private void ProcessSetReport(Document doc, int[] daikinIDs)
	{
	}

	private String getSensMode(Sensor sens)
	{
		switch (sens.mMode)
		{
			// Auto picks COOL or HEAT from mCooling. Unknown modes fall back to HEAT.
			case Actions.TEMPAUTO:
				if (sens.mCooling)
				{
					return "COOL";
				}
				return "HEAT";
			case Actions.TEMPHEAT:
				return "HEAT";
			case Actions.TEMPCOOL:
				return "COOL";
			case Actions.TEMPVENT:
				return "FAN";
			default:
				return "HEAT";
		}
	}
	
	private String getSensSpeed(Sensor sens)
	{
		// Medium maps to MID2. For auto, the action byte decides: if bit 0x80 is set, bits 0x40
		// and 0x20 pick HIGH or MID2; otherwise bits 4 and 2 do. Either path falls back to LOW.
		// Example: 0xA0 gives MID2 and 0x06 gives HIGH. The signed byte keeps bit 0x80 through
		// sign extension.
		switch (sens.mSpeedMode)
		{
			case Actions.TEMPSPHIGH:
				return "HIGH";
			case Actions.TEMPSPMED:
				return "MID2";
			case Actions.TEMPSPAUTO:
				byte tmpAct = sens.getAction();

				if ((tmpAct & 0x80) != 0)
				{
					if ((tmpAct & 0x40) != 0) 
						return "HIGH";		 
	   				else if ((tmpAct & 0x20) != 0) 
						return "MID2"; 
	   				else return "LOW"; 
				}
				if ((tmpAct & 4) != 0) 
					return "HIGH";		 
				else if ((tmpAct & 2) != 0) 
					return "MID2"; 
				
				return "LOW";

			default:
				return "LOW";
		}
	}
	
	private String getSensDirection(Sensor sens)
	{
		// Every direction value not listed, including an explicit vertical one, is sent as
		// VERTICAL.
		switch (sens.mDirection)
		{
			case Actions.TEMPDIRSWING:
				return "SWING";
			case Actions.TEMPDIR0:
				return "HORIZONTAL";
			case Actions.TEMPDIR1:
				return "MID1";
			case Actions.TEMPDIR2:
				return "MID2";
			default:
				return "VERTICAL";
		}
	}
	

	/**
	 * Each read is capped at the bytes still missing, so nothing past the body is consumed. A
	 * 10000-byte body takes reads of at most 4096, 4096 and 1808. A negative length or early end
	 * of stream returns null, and length 0 returns an empty array.
	 */
	private static byte[] readResponse(InputStream is, int length) throws IOException
	{
		if (length < 0) return null;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		while (buffer.size() < length)
		{
			int n = is.read(chunk, 0, Math.min(chunk.length, length - buffer.size()));
			if (n < 0) break;
			buffer.write(chunk, 0, n);
		}
		return buffer.size() == length ? buffer.toByteArray() : null;
	}

	private void readXml(String xml, int[] daikinIDs)
	{
 		Document doc = null;
 		try
 		{
			// If parsing fails, doc stays null and the dispatch below ends in its catch, which
			// prints the stack trace.
			doc = docBuilder.parse(new InputSource(new StringReader(xml)));
 		}
 		catch (SAXException e)
 		{
 			TDSMain.cu.log.Log(LogNr.Error, "MitsubishiDriver: Failed to parse XML String");
 		}
 		catch (IOException e)
 		{
			TDSMain.cu.log.Log(LogNr.Error, "MitsubishiDriver: IOException occured while parsing XML string");
 		}

		try
		{
			// Dispatch uses the text of the first Command element; daikinIDs is only passed on to
			// ProcessSetReport.
			NodeList packet = doc.getElementsByTagName("Command");
			Node p = packet.item(0);
			String command = p.getTextContent();
			if (command.equals("setResponse"))
				this.ProcessSetReport(doc, daikinIDs);
			else if (command.equals("getResponse"))
				this.ProcessStatusReport(doc);
			else
				TDSMain.cu.log.Log(LogNr.Error, 
				"Received unknown command from Mitsubishi Interface, command = " + command);
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}

}
