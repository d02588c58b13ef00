package TaltaTo;

import Constants.LogNr;

import Main.TDSMain;
import Main.UByte;

import IxsaZa.GuiDev;

import ZendaTor.BusAddress;

import VelleTec.BusCommands;
import VelleTec.TDSInputMessage;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.ArrayList;

/**<p>
 * This class makes and breaks connections with any TDS client. (i.e. GUI, TELETASK,...)
 * </p>
 * startup data: socket, ServerManager, teletask
 **/

public class GuiConnection implements Runnable {

  /**
   * Command codes carried at index 2 of a frame. CharRcv handles CCTKAL and CCTSIG, and
   * SendLicentie sends CCTLIC.
   */
  public static final byte CCTRLM=(byte)0x0;
  public static final byte CCTLFN=(byte)0x3;
  public static final byte CCTWRF=(byte)0x4;
  public static final byte CCTAIT=(byte)0x5;
  public static final byte CCTGEL=(byte)0x6;
  public static final byte CCTSEL=(byte)0x7;
  public static final byte CCTFGG=(byte)0x9;
  public static final byte CCTEOR=(byte)0x10;
  public static final byte CCTKAL=(byte)0x0B;
  public static final byte CCTLOG=(byte)0x0C;
  public static final byte CCTSIG=(byte)0x0D;
  public static final byte CCTLIC=(byte)0x0E;
  public static final byte CCTDO=(byte)0x0F;
  public static final byte CCTSD=(byte)0x11;

  /**
   * Option byte sent by SendLicentie. LIC_NO and LIC_SNERR start a short ConnectionCloser,
   * LIC_TEST starts a long one, and LIC_FULL starts none.
   */
  public static final byte LIC_NO=0;
  public static final byte LIC_TEST=1;
  public static final byte LIC_FULL=2;
  public static final byte LIC_SNERR=3;


  public Socket mClient; // Socket
  ServerManager mParent; // om de socket aan te geven
  public volatile boolean mRunning; // om aan te geven dat GuiConnection runt of nie.

  boolean RecStarted=false; // om aan te geven dat receive ingespritst is
  boolean RecAckn=false; // om aan te geven dat een acknowledge ontvangen is
  ArrayList RecBuff = new ArrayList(); // buffer van receive
  DataOutputStream outp=null; // outputstream om de socket op te sturen.
  boolean mNbt = false;
  public BusAddress mBusAddress; // busaddress van deze connectie
  boolean mActivated = false;    // om aan te geven dat er boodschappen binnekomen die wel mogen geprocessed worden
  public boolean mTeletask = false; // Realtime control enzo
  public int ActivationNr = 0; // indien teletask, activation numer voor identificatie

  public String mLicType = ""; // licentietype van deze connectie
  public boolean mTestMode = false;
  private Thread mCloseThread = null;
  private Thread mThread = null; // Thread waarin de GuiConnection runt
  public boolean mLicGepikt = false; // Als iemand over onze licentie spuit
  private byte mExor = 0; // Exor byte voor in TELETASK mode
  private static final SecureRandom mRandom = new SecureRandom(); // voor het activation nummer

	public InputStream dis;   // InputStream om de socket te Pollen

  private int mNoActionCounter = 0; // als we lang geen data krijgen, sluiten

	public int mKey = 0;
	public GuiDev mGuiDev = null;


	/**
	 * Constructor for the class
	 * @param client The socket who's made a connection to the TDS
	 * @param parent The ServerManager dat ons moet proebeert uit de arraylijst met serversockets te pikken
	 * @param teletask Of we aan een realtime systeem moeten worden geconnecteerd (is onveranderbaar)
	 */
	public GuiConnection(Socket client,ServerManager parent,boolean teletask)
	{
	  // Teletask connections start unactivated. Until mActivated is set, checksums are not checked
	  // and packets are not forwarded to the input queue.
	  mActivated = !teletask;
		mTeletask = teletask;
		mClient = client;
		// The 5 s read timeout lets run() count silent periods in mNoActionCounter.
		try {
		  // TIMEOUT ZETTEN
		  mClient.setSoTimeout(5000);
    }
    catch (SocketException e) {
    }

		mParent = parent;
		try {
		  // Outputstream toekennen
		  outp = new DataOutputStream(mClient.getOutputStream());
		}
		catch (IOException e) {}
	}


 /**
   * De run methode van deze class zorgt er voor dat we aan het pollen slaan op onze socket
   */
	public void run()
	  {
	  try {

		// Zeggen dat we aan het runnen zijn
		mRunning = true;
	  dis = mClient.getInputStream();
    // Inputstream toekennen.
  	mNoActionCounter = 0;

  	// den of while loop aan openen
		while (mRunning)
		  {
		  // Terwijl we aan het runnen zijn, een buffertje maken
		  byte[] b = new byte[11000];
		  try
		    {
				// In de buffer binnensteken
				int rec=dis.read(b);

				// Controleren of er nog iets te plukken valt en de gui dev wel nog leeft
				if (rec==-1 || (rec < b.length && b[rec]==-1) || mLicGepikt)
				{
				  // Closing the socket and all, and terminating the stream
          if (rec != -1 && (rec == b.length || b[rec] != -1))
  				{
  				  // The loop reaches this point with a successful read only when mLicGepikt is
  				  // set, hence the reconnect message.
  				  TDSMain.cu.log.Log(LogNr.Info,"Closing GuiConnection (" + mLicType + "): Device reconnecting");
  				}
  				else
  				{
    				TDSMain.cu.log.Log(LogNr.Info,"Closing TELETASK Connection (" + mLicType + "): End of stream");
    			}

				  // Passing mRunning means the ServerManager is only called back when the loop was
				  // not stopped through interrupt().
				  CloseClient(mRunning);
          // Closing the socket, and terminating the stream
				  return;
			  }
				else
				{
					if (mRunning)
					{
            mNoActionCounter = 0; // ZEROING NoActionCounter
						CharsRcv(b, rec); // Nieuwe methode die alle characters doorloopt.
					}
				}
		  }
		  catch (SocketTimeoutException e)
		    {
		    // no action detected
        if (mNoActionCounter < 60)
        {
          // 60 increments plus the closing timeout give about 61 x 5 s = 305 s of silence before
          // the connection closes.
          mNoActionCounter++;
        }
        else
        {
          CloseClient(mRunning);
          // Closing the socket, and terminating the stream
          TDSMain.cu.log.Log(LogNr.Info,"Closing GuiConnection (" + mLicType + "): No data is being send.");
          return;
        }
		  }
			catch (Exception ee) {
          CloseClient(mRunning);
          // Closing the socket, and terminating the stream
          TDSMain.cu.log.Log(LogNr.Info,"Closing GuiConnection (" + mLicType + "): No specified reason.");
          return;
		    }
      }

      CloseClient(mRunning);
      // Closing the socket, and terminating the stream
		  return;
		}
		catch (Exception e) {
		  TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + getClass().getName());
		  e.printStackTrace();
      // This path skips CloseClient, so the licence is checked back in here.
      if (!mLicGepikt && !mTestMode)
    		TDSMain.cu.CheckInLicentie(mLicType);
		  return;
		}
	}

	/**
	 * To close the socket for this connection
	 */
	public void Close() {
    try {
    	mClient.close();
  	}
  	catch (Exception e) {
    	TDSMain.cu.log.Log(LogNr.Warning, "Failed to close the socket of the GUI connection (" + e.getLocalizedMessage() + ")");
  	}
	}

  /**
   * This method closes the GUI connection and returns the connection to the pool
   * (serverManager)
   */
  private void CloseClient(boolean CloseParent) {
    // A pending ConnectionCloser is interrupted and given up to 500 ms to end before the socket is
    // closed.
    if (mCloseThread != null && mCloseThread.isAlive()) {
      try {
        mCloseThread.interrupt();
        mCloseThread.join(500);
      }
      catch (Exception ee) {
      }
    }
    Close();
    // The licence is not checked in when mLicGepikt or mTestMode is set.
    synchronized (this) {
      if (!mLicGepikt && !mTestMode)
        TDSMain.cu.CheckInLicentie(mLicType);
    }
	if (CloseParent)
    {
    	mParent.CloseSocket(this);
    }
  }

	/**
	 * This method is run when an array of characters is received
	 * @param bytes The received characters
	 * @param number The number of received characters
	 */
	private void CharsRcv(byte[] bytes, int number) {
		for(int i = 0; i<number;i++)
		{
			CharRcv(bytes[i]);
		}
	}


  /**
   * This method is run when a new character is received by this GuiConnection
   * @param RecByte The char that has been received
   */
  public void CharRcv(byte RecByte) {
  	try
  	{
  		// A frame is STX (2), length L, command, data, then checksum, L+1 bytes in total. Example:
  		// 02 05 cmd p1 p2 cs. Outside a frame, CR or LF marks an acknowledgement and other bytes
  		// are dropped.
  		if (!RecStarted) {
    		if (RecByte == 2) {
    			RecStarted = true;
    			RecBuff.add(new Byte(RecByte));
    			return;
    		}
    		else if (RecByte == 10 || RecByte == 13) {
    			RecAckn = true;
    			return;
    		}
    		else {
    			// Characters outside a packet are ignored
    			return;
    		}
  		}
      // STX and the length byte arrive in clear. From the command on, Teletask bytes are
      // XOR-decoded with mExor before they are stored.
      if (RecBuff.size() >= 2) {
    		if (mTeletask) {
    			RecBuff.add(new Byte((byte) (RecByte ^ mExor)));
    		}
    		else {
    			RecBuff.add(new Byte(RecByte));
    		}
  		}
  		else {
    		RecBuff.add(new Byte(RecByte));
  		}
  		// LEN | SOIR

  		if (RecBuff.size()>2 && RecBuff.size()>UByte.ByteToShort((Byte)RecBuff.get(1)))
  		{
    		// Eerst de Checksum controleren
    		if (!ChSum())
    		{
      		// A frame with a bad checksum is dropped whole, and the next STX starts a new one.
      		TDSMain.cu.log.Log(LogNr.Warning,"Checksum not correct!");
      		RecStarted = false;
      		RecBuff.clear();
      		return;
    		}
				RecStarted = false;
    		byte[] bytes = new byte[RecBuff.size()];

    		for (int i=0;i<RecBuff.size();i++) {
      		bytes[i] = ((Byte) RecBuff.get(i)).byteValue();
    		}

    		// Keep-alives and sign-ons are answered with LF here and never reach OnReport.
    		switch (bytes[2]) {
   			case CCTKAL:
     			Send(new byte[] {(byte)10});
     			RecBuff.clear();
     			return;
   			case CCTSIG:
     			Send(new byte[] {(byte)10});
     			if (mTeletask) {
       			// A Teletask connection is only registered with the ServerManager once its sign-on
       			// frame arrives.
       			mParent.AddSocket(this,bytes);
     			}
     			else {
    				TDSMain.cu.log.Log(LogNr.Info,"A connection from a TELETASK product was made on the wrong IP-PORT");
					mClient.close();
					mParent.CloseSocket(this);
   			}
     			RecBuff.clear();
     			return;
   			default:
     			OnReport(bytes);
     			RecBuff.clear();
   			}
   		}
  	}
  	catch (Exception e) {
		// Any exception here is only printed, and the connection stays open.
		System.out.println("Exception in char received");
	}
  }

  /**
   * Checks if the packet is valid, therefore verifying the checksum
   * @return True if the received packet was correct
   */
  private boolean ChSum()
  {
    // Before activation every Teletask frame passes.
    if (mTeletask && !mActivated) {
      return true;
    }
    // The sum of all bytes but the last, wrapping at 8 bits, must equal the last byte. Example: 02
    // 03 0B needs a checksum of 0x10.
    byte sum=0;
    for(int i=0;i<RecBuff.size()-1;i++) {
      sum+=((Byte)RecBuff.get(i)).byteValue();
    }
    // Checksum
    if(sum==((Byte)RecBuff.get(RecBuff.size()-1)).byteValue()) {
      return true;
    }
    else {
      return false;
    }
  }

  /**
   * This method determines what to do with the received packet
   * @param bytes all received data
   */
  private void OnReport(byte[] bytes)
  {
    // Every frame that reaches this point is acknowledged with LF, whether it is forwarded or not.
    Send(new byte[] { (byte)10 });
    if (bytes[0]==02 && mActivated) {
       // The forwarded data drops STX and checksum but keeps the length and command bytes.
       // Example: 02 05 cmd p1 p2 cs gives 05 cmd p1 p2.
       byte[] data=new byte[bytes.length-2];
       for(int i=1;i<bytes.length-1;i++) {
         data[i-1]=bytes[i];
       }
       TDSInputMessage mess=new TDSInputMessage(mBusAddress,BusCommands.GuiCommand,data);
       TDSMain.cu.inputQueue.push(mess);
    }
    else if (bytes[0] == 02 && bytes[2] != CCTKAL) {
      TDSMain.cu.log.Log(LogNr.Info,"Received data on TELETASK connection from a non TELETASK program, connection will be closed");
      this.Close();
    }
  }

  /**
   * This message actually sends the message
   * @param tosend byte array to send
   */
  private void Send(byte[] tosend) {
    // Write errors, including a missing output stream, are dropped silently.
    try {

      outp.write(tosend);
    }
    catch (Exception e) {
    }
  }

  /**
   * This sends a random number that will make up the account to which the guidev can connect
   */
  public void SendRandomNumber() {
    do {
      // The number lies in 1..999999 and is not already known to the ServerManager. Since it is
      // below 2^24, tosend[1] is always 0.
      ActivationNr=mRandom.nextInt(1000000);
    }
    while (mParent.ActivationNrExists(ActivationNr) || ActivationNr==0);
    byte[] tosend=new byte[5];
    tosend[0]=(byte)13;
    tosend[1]=(byte)((ActivationNr & 0xFF000000)>>24);
    tosend[2]=(byte)((ActivationNr & 0xFF0000)>>16);
    tosend[3]=(byte)((ActivationNr & 0xFF00)>>8);
    tosend[4]=(byte)((ActivationNr & 0xFF));
    // The key is the XOR of the four number bytes. Example: 123456 = 00 01 E2 40 gives 0xA3. The
    // number itself is sent without XOR.
    mExor=(byte)(tosend[1]^tosend[2]^tosend[3]^tosend[4]);
    SendMessToTDS(tosend,false);
  }

  /**
   * This will send the licence type to the client
   * @param option if the connection needs to be closed lateron
   */
  public void SendLicentie(byte option)
  {
    byte[] tosend=new byte[2];
    tosend[0]=(byte)CCTLIC;
    ConnectionCloser mCloser = null;
    tosend[1]=option;
    switch(option)
    {
      case LIC_NO:
      case LIC_SNERR:
      // The closer thread is started before the licence frame is sent.
      mCloser = new ConnectionCloser(this,10);
      break;
      case LIC_TEST:
      mCloser = new ConnectionCloser(this,10000);
      break;
      case LIC_FULL:
      default:
      break;
    }
    if (mCloser != null)
    {
    	mCloseThread = new Thread(mCloser,"Connection closer");
    	mCloseThread.start();
    }

    SendMessToTDS(tosend,false);
  }

  public boolean IsConnected() {
    if (mClient == null) {
      return(false);
    }
    else {
      if (mClient.isClosed()) {
        return(false);
      }
      else {
        return(true);
      }
    }
  }

  public int SendMessToTDS(byte[] bytes) {
    return(SendMessToTDS(bytes,true));
  }

  public int SendMessToTDS(byte[] bytes,boolean exor) {

    try {

      // For licence type "TDS15101", payloads over 45 bytes are cut to 45 unless the GuiDev's
      // mLogs holds 0x77.
      if (mLicType.equals("TDS15101") && bytes.length > 45 && mGuiDev != null && !mGuiDev.mLogs.contains(new Byte((byte)0x77))) {
      	byte[] b = new byte[45];
      	System.arraycopy(bytes,0,b,0,45);
      	bytes = b;
      }

      // The length counts STX and the length byte itself but not the checksum. The (byte) cast
      // keeps only the low 8 bits, so payloads over 253 bytes wrap.
      int lengte = bytes.length+2;
     	// Lengte van wat je wilt verzenden + 2
    	RecAckn=false;
    	byte[] tosend = new byte[lengte+1];
    	// Tosend array maken
    	tosend[0]=(byte)2;
    	// Startbyte
    	tosend[1]=(byte)lengte;

			// The checksum is summed over plain bytes and only then XORed, mirroring CharRcv,
			// which decodes before summing. Example: payload 0B is sent as 02 03 0B 10.
			byte ChSum = (byte)(2 + lengte);
    	for(int j=0;j<lengte-2;j++)
    	{
      	// Exoren in teletask mode
      	if(mTeletask && exor)
      	{
       	 	tosend[2+j]=(byte)(bytes[j]^mExor);
      	}
      	else
      	{
        	tosend[2+j]=bytes[j];
      	}
      	ChSum += bytes[j];
    	}
    	if(mTeletask && exor)
    	{
      	// Exoren in teletask mode
      	tosend[lengte]=(byte)(ChSum^mExor);
    	}
    	else
    	{
      	tosend[lengte]=ChSum;
    	}
    	Send(tosend);
        // This returns 0 even when the write failed, since Send swallows errors.
        return(0);
    }
    catch (Exception e) {
      return(-1);
    }
  }

  public void start() {
    if (mThread == null) {
      // Each connection gets at most one reading thread.
      mThread = new Thread(this);
      mThread.start();
    }
  }

  public void interrupt() {
    // The loop only sees the flag after the next read returns or times out, up to 5 s later. join
    // waits at most 10 s.
    mRunning=false;
    if (mThread != null && mThread.isAlive()) {
      try {
        mThread.join(10000);
      }
      catch (Exception e) {}

      if (mThread.isAlive()) {
        TDSMain.cu.log.Log(LogNr.Warning,"Unable to finish GUI Connection");
      }
    }
  }


}
