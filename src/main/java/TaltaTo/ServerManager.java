/*
 * Admits GUI socket connections after a licence check, gives each one an Ethernet bus address and
 * a GUI device, and sends queued output messages to the connections that should receive them.
 * AddSocket either checks out a fixed licence type or verifies an RSA-signed licence string sent
 * by the client, then calls AddSocketToList, which records the connection in mConnections and in
 * the global interfaces map. CloseSocket and CloseTestSockets undo that registration. Producers
 * call push to queue TDSOutputMessage objects, and run, on its own thread, pops them one at a time
 * and picks recipients by interface, log filter, key or alarm GUI list. When pop wakes with
 * NeedToStop set it returns null, and run leaves its loop, interrupts every connection and empties
 * both the list and the queue.
 */
package TaltaTo;

import Constants.Actions;
import Constants.Interfaces;
import Constants.LogNr;
import Constants.TTDevs;

import Dranelia.Base64;

import Main.TDSMain;

import IxsaZa.GuiDev;
import IxsaZa.Message;
import IxsaZa.TTAddress;
import IxsaZa.TTDevice;

import ZendaTor.BusAddress;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

/**
 * Runnable, so run can act as the dispatch thread, while the AddSocket and CloseSocket methods
 * change mConnections from other callers at the same time.
 */
public class ServerManager implements Runnable
{
    /**
     * Geeft aan dat de licentie enkel moet geverifieerd worden
     */
    private final byte VERIFY_NORMAL = 0;
    /**
     * Geeft aan dat de licentie moet geverifieerd worden en daarna nog het encryptiealgoritme moet toegepast worden
     */
    private final byte VERIFY_AS3 = 1;
    /**
     * De wachtrij waar de TDS CCT's opgestald staan voor de server
     */
    private Vector outputQ=new Vector();
    /**
     * Wordt op true gezet als er een stopsignaal binnen komt van de TDS timer
     */
    public boolean NeedToStop=false;
    /**
     * Arraylist van GuiConnecties
     */
    public ArrayList mConnections=new ArrayList();
    /**
     * Holds the already listed connection whose ActivationNr matches the old number in a new
     * licence, so its licence can be handed over to the new connection; CloseSocket clears it when
     * that connection goes away.
     */
    private GuiConnection mConToClose = null;
    
    /**
     * Admission path that uses the fixed licence type instead of a signed licence string:
     * CheckOutLicentie returning 0 rejects the connection unless PCDebug is set, 1 marks it as
     * test mode, and any other value admits it normally.
     */
    public void AddSocket(GuiConnection gc)
    {
        int lic=TDSMain.cu.CheckOutLicentie("TDS15132");
        if (lic == 0 && !TDSMain.cu.PCDebug)
        {            
            // CloseSocket runs even though the connection was never added; it then only tries to
            // remove an absent entry and logs the remaining count.
            gc.Close();
            CloseSocket(gc);
        }
        else
        {
            // The connection thread is started before the connection is registered, so it can
            // already be running while AddSocketToList assigns its bus address and device.
            gc.start();

            TDSMain.cu.log.Log(4,"Connection made, source = " + gc.mClient.getRemoteSocketAddress());
            gc.mLicType="TDS15132";
            if(lic==1)//test mode
                gc.mTestMode=true;
            AddSocketToList(gc);
        }
    }
    /**
     * Verifies a licence message from the client and, depending on serial number and licence
     * availability, answers with a licence code and may register the connection. Any parse or
     * crypto failure lands in the catch block, which closes the connection.
     */
    public void AddSocket(GuiConnection gc,byte[] bytes)
    {
        String lic = null;
        try
        {
            // Skips the first three bytes and the last byte of the message, e.g. a 10-byte message
            // gives the 6 characters at indexes 3 to 8.
            lic = new String(bytes, 3, bytes.length - 4, "ascii");
            // Fields are separated by ';': signed data, Base64 signature and an optional integer
            // key; a missing signature field throws and closes the connection, and a missing key
            // leaves key at 0.
            String []teksten = lic.split(";");
            int key=0;
            String data=teksten[0];
            String sign=teksten[1];
            if(teksten.length>2)
                key=Integer.parseInt(teksten[2]);

            // Appending this connection's ActivationNr before verifying means a signature only
            // passes for the activation number it was issued for.
            data += gc.ActivationNr;

            // Example: data "T/test/S1/S2/7/" plus ActivationNr 42 gives dvars T, test, S1, S2, 7,
            // 42, where index 0 is the type, index 1 the option, indexes 2 to length-3 the serial
            // numbers and index length-2 the old activation number.
            String [] dvars=data.split("/");
            String type=dvars[0];
            String opt=dvars[1];
            // A type written as "type:mode" picks the verification mode; without ':' the mode
            // stays 0 (VERIFY_NORMAL), and a mode other than 0 or 1 leaves verifyOK false, so the
            // connection is closed.
            byte verify = 0;
            if (type.contains(":"))
            {
                String[] tmpar = type.split(":");
                type = tmpar[0];
                verify = Byte.parseByte(tmpar[1]);
            }
            // Fixed X.509-encoded RSA public key against which every licence signature is checked.
            byte[] keybytes=Base64.decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCCFLmPahETPtsm69Au/UmAu2RPuIKSfchkUlgC7oVX7CvjDNEZ/IbIvYWTIBguV2q/aHRhMFCsyvQmXf2bFWxeD2s1/SSyR2EfClrfGA1/dEZDp29r0G8I4jQLdXAhkt/3zIEdWsaza0LHAn9eEsk0mD6sPmBDsyuTDEPNX2E/vwIDAQAB");

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(keybytes);
            KeyFactory kf = KeyFactory.getInstance("RSA");
            RSAPublicKey mKey=(RSAPublicKey)kf.generatePublic(x509KeySpec);

            boolean verifyOK = false;
            byte[] signedBytes = Base64.decode(sign);

            // Normal mode uses the standard SHA1withRSA check over the ASCII bytes of the data.
            if (verify == VERIFY_NORMAL)
            {
                Signature rsa=Signature.getInstance("SHA1withRSA");            
                rsa.initVerify(mKey);
                rsa.update(data.getBytes("ascii"));
                verifyOK = rsa.verify(signedBytes);
            }
            else if (verify == VERIFY_AS3)
            {
                // Mode 1 hashes the data itself (bytes in the platform default charset), applies
                // the public key by hand and compares the unpadded result in matchesSignedHash.
                MessageDigest messageDigestDecrypt = MessageDigest.getInstance("SHA-1");
                messageDigestDecrypt.update(data.getBytes());
                byte[]hashBytesSHA = messageDigestDecrypt.digest();
                // Now create a BigInteger to perform modpow on
                BigInteger encrypted = new BigInteger(signedBytes);
                BigInteger e=mKey.getPublicExponent();
                BigInteger n=mKey.getModulus();
                // new BigInteger(signedBytes) reads two's complement, so a signature whose first
                // byte has its top bit set becomes negative and is rejected, as is any value not
                // below the modulus.
                if (encrypted.signum() > 0 && encrypted.compareTo(n) < 0)
                {
                    BigInteger decrypted = encrypted.modPow(e, n);
                    // now unpad the result ourselves and compare ..
                    verifyOK = matchesSignedHash(decrypted, hashBytesSHA, (n.bitLength() + 7) / 8);
                }
            }
            
            if (verifyOK)
            {
                TDSMain.cu.log.Log(4,"TELETASK Connection: activating licence for " + gc.mClient.getRemoteSocketAddress());
                // mActivated is set as soon as the signature passes, before the serial number and
                // licence checks below.
                gc.mActivated=true;
                // A non-numeric old activation number throws and the connection is closed by the
                // catch block.
                int oldnumber=Integer.parseInt(dvars[dvars.length - 2]);

                boolean licOK=false;
                boolean test=false;
                boolean srnr=false;

                // Searches only the serial number slots, indexes 2 to length-3, for this unit's
                // mSerieNummer.
                for(int i=2;i<dvars.length - 2;i++)
                {
                    if(dvars[i].equals(TDSMain.cu.mSerieNummer))
                    {
                        srnr=true;
                        break;
                    }
                }
                if(!srnr)
                {
                    TDSMain.cu.log.Log(1,"Unvalid serial number for connection from " + gc.mClient.getRemoteSocketAddress());
                    // Code 3 reports a serial number mismatch; the method returns without
                    // registering or closing the connection.
                    gc.SendLicentie((byte)3);
                    return;
                }
                
                if (opt.toLowerCase().equals("test"))
                    test = true;
                // This type needs no licence count or handover check.
                if (type.equals("TDS15011"))//TDS15011: always accepted
                    licOK = true;
                else//other modules: check if enough licenses free
                {
                    boolean oldfound=false;
                    // Takes the same monitor as ActivationNrExists while searching the list.
                    synchronized (this)
                    {
                        // Only connections flagged mTeletask are checked for the old activation
                        // number, and the first match becomes mConToClose.
                        for (Iterator i = mConnections.iterator(); i.hasNext();)
                        {
                            GuiConnection gcon = (GuiConnection) i.next();
                            if(gcon.mTeletask==true)
                            {
                                if(gcon.ActivationNr==oldnumber)
                                {
                                    oldfound=true;
                                    mConToClose=gcon;
                                    break;
                                }
                            }
                        }
                    }
                    // Handover: the old connection is marked mLicGepikt and the new one takes its
                    // licence type without checking out another licence.
                    if(oldfound)
                    {
                          synchronized (mConToClose)
                          {
                              mConToClose.mLicGepikt=true;
                              gc.mLicType=type;
                              licOK=true;
                          }
                    }
                    else if (TDSMain.cu.CheckOutLicentie(type) != 0)
                    {
                        licOK = true;
                        gc.mLicType = type;
                    }
                }

                if (!licOK)
                {
                    // For these three types with option "test", the connection is admitted with
                    // code 1 even though no licence was granted.
                    if (((type.equals("TDS15100")) || (type.equals("TDS15101")) || (type.equals("TDS15105"))) && (test))
                    {
                        gc.SendLicentie((byte)1);
                        TDSMain.cu.log.Log(4,"GUI <TEST> Connection made, source = " + gc.mClient.getRemoteSocketAddress());
                        gc.mKey=key;
                        AddSocketToList(gc);
                    }
                    else
                    {
                        TDSMain.cu.log.Log(4,"GUI Connection: No License available for " + type  + "from: " + gc.mClient.getRemoteSocketAddress());
                        // Code 0 refuses the connection; it is neither registered nor closed here.
                        gc.SendLicentie((byte)0);                        
                    }
                }
                else
                {
                    // Code 2 grants the licence and registers the connection with the key from the
                    // licence string.
                    gc.SendLicentie((byte)2);
                    TDSMain.cu.log.Log(4,"GUI Connection made, source = " + gc.mClient.getRemoteSocketAddress());
                    gc.mKey=key;
                    AddSocketToList(gc);
                }
            }
            else
            {
                TDSMain.cu.log.Log(1,"Unvalid data for connection from " + gc.mClient.getRemoteSocketAddress() + ", connection will be closed");
                gc.Close();
            }
        }
        catch(Exception e)
        {
            TDSMain.cu.log.Log(4,"Exception: Unvalid data for connection, connection will be closed");
            e.printStackTrace();
            // lic is only non-null once the bytes were decoded, so the raw string is printed only
            // when the failure happened after decoding.
            if (lic != null)
                System.out.println("LicString = " + lic);
            gc.Close();
        }
    }

    /**
     * Fixed prefix compared together with the 20-byte SHA-1 hash in the last form accepted by
     * matchesSignedHash, 15 + 20 = 35 bytes in all.
     */
    private static final byte[] SHA1_DIGEST_INFO = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2B, 0x0E, 0x03, 0x02, 0x1A, 0x05, 0x00, 0x04, 0x14
    };

    /**
     * Accepts three forms of the decrypted signature: the bare hash as an unsigned number, a
     * block-type-1 padded block holding just the hash, or a padded block holding the prefix
     * followed by the hash.
     */
    private static boolean matchesSignedHash(BigInteger decrypted, byte[] hash, int modulusLength)
    {
        if (decrypted.equals(new BigInteger(1, hash)))
            return true;
        // toByteArray drops leading zero bytes, so for a 128-byte modulus the block 00 01 FF...FF
        // 00 T comes back as 127 bytes starting with 01; the loop still skips any zeros that
        // remain.
        byte[] block = decrypted.toByteArray();
        int start = 0;
        while (start < block.length && block[start] == 0)
            start++;
        // After the skipped zeros the block must be exactly one byte shorter than the modulus and
        // start with 0x01.
        if (block.length - start != modulusLength - 1 || block[start] != 1)
            return false;
        int i = start + 1;
        while (i < block.length && block[i] == (byte) 0xFF)
            i++;
        // i - start - 1 counts the 0xFF padding bytes: at least 8 are needed, followed by a 0x00
        // separator before the end of the block.
        if (i - start - 1 < 8 || i >= block.length || block[i] != 0)
            return false;
        int tLen = block.length - i - 1;
        byte[] t = new byte[tLen];
        System.arraycopy(block, i + 1, t, 0, tLen);
        if (Arrays.equals(t, hash))
            return true;
        byte[] withInfo = new byte[SHA1_DIGEST_INFO.length + hash.length];
        System.arraycopy(SHA1_DIGEST_INFO, 0, withInfo, 0, SHA1_DIGEST_INFO.length);
        System.arraycopy(hash, 0, withInfo, SHA1_DIGEST_INFO.length, hash.length);
        return Arrays.equals(t, withInfo);
    }

    /**
     * Registers the connection and, under the mConnections lock, takes the first index i counting
     * up from 1 whose BusAddress(5, i, cpu) is not yet a key in interfaces, then creates an
     * ETHERNET interface at that address.
     */
    private void AddSocketToList(GuiConnection gc)
    {
        synchronized (mConnections)
        {
            mConnections.add(gc);
            byte i;
            BusAddress b;
            for (i = 1; ; i++)
            {
                b = new BusAddress((byte) 5, i, TDSMain.cu.cpu);
                if (!TDSMain.cu.interfaces.keySet().contains(b))
                {
                    Interface interf = new Interface(Interfaces.ETHERNET, "ETHERNET " + i, new BusAddress((byte) 5, i, TDSMain.cu.cpu));
                    TDSMain.cu.interfaces.put(b, interf);
                    gc.mBusAddress = b;
                    GuiDev gd;
                    //with 0 it is a Teletask CTI and no fixed devicenr will be given
                    if (gc.mKey == 0)
                    {
                        gd = new GuiDev("GUI DEV " + i, (short) i, gc.mTeletask,gc.mKey);
                        gd.mGuiConnection = gc;
                        gc.mGuiDev = gd;
                    }
                    else
                    {
                        gd = (GuiDev) TDSMain.cu.devices.get(new TTAddress((byte) 0, TTDevs.GUI, (short) gc.mKey));
                        if (gd == null)
                            gd = new GuiDev("GUI DEV " + i, (short) i, gc.mTeletask,gc.mKey);

                        gd.mGuiConnection = gc;
                        gc.mGuiDev = gd;
                    }
                    // Links interface and device both ways, which is how run later finds a
                    // connection's GuiDev through its bus address.
                    interf.mGuiDev = gd;
                    gd.AddParent(interf);
                    break;
                }
            }
        }
    }
    /**
     * Reverses AddSocketToList: the device is kept but unlinked, and the freed bus address lets
     * the next registration reuse the same index.
     */
    public void CloseSocket(GuiConnection gc)
    {
        synchronized (mConnections)
        {
            mConnections.remove(gc);
            if(gc.mGuiDev!=null)
                gc.mGuiDev.mGuiConnection=null;
            if (gc.mBusAddress != null)
                TDSMain.cu.interfaces.remove(gc.mBusAddress);
            // Clears mConToClose when that connection closes, so a later handover does not lock or
            // mark a connection that is gone.
            if(gc.equals(mConToClose))
                mConToClose=null;
            TDSMain.cu.log.Log(LogNr.Info,"GUI Connection removed from connection list, number of connections remaining = " +  mConnections.size());
        }
    }
    
    /**
     * Dispatch loop: each message is handled as exactly one kind, chosen in order: address info
     * present, then log text present, otherwise by command.
     */
    public void run()
    {
        try
        {
            byte[] toSend;
            while (!NeedToStop)
            {
                try
                {
                    TDSOutputMessage mess = pop();
                    if (mess != null)
                    {
                        if ((mess.adresInfo != null))
                        {
                            // 8-byte frame: the CCTAIT code, the first three msgdata bytes, then
                            // the error, high, low and version fields, sent only to the connection
                            // whose interface device is the reporting device.
                            toSend = new byte[8];
                            toSend[0] = GuiConnection.CCTAIT;
                            toSend[1] = mess.msgdata[0];
                            toSend[2] = mess.msgdata[1];
                            toSend[3] = mess.msgdata[2];
                            toSend[4] = mess.adresInfo.mLastError;
                            toSend[5] = mess.adresInfo.mTdsHigh;
                            toSend[6] = mess.adresInfo.mTdsLow;
                            toSend[7] = mess.adresInfo.mVersion;
                            for (int i = 0; i < mConnections.size(); i++)
                            {
                                // Connections without a bus address are skipped instead of being
                                // looked up.
                                Interface interf = ((GuiConnection) mConnections.get(i)).mBusAddress == null ? null : (Interface) TDSMain.cu.interfaces.get(((GuiConnection) mConnections.get(i)).mBusAddress);
                                if (interf != null && interf.mGuiDev == mess.reportdev)
                                {
                                    try
                                    {
                                        ((GuiConnection) mConnections.get(i)).SendMessToTDS(toSend);
                                    }
                                    catch (Exception e)
                                    {
                                        TDSMain.cu.log.Log(LogNr.Critical, "Problem in ServerManager cannot send data to connection + : " + i + ", Message = " + e.toString());
                                    }
                                }
                            }
                        }
                        else if (mess.logStr != null)
                        {
                            // Log text goes to every connection whose device's mLogs contains
                            // 0xFF, as the CCTLOG code followed by the text bytes in the default
                            // charset.
                            for (int i = 0; i < mConnections.size(); i++)
                            {
                                if (((GuiConnection) mConnections.get(i)).mBusAddress != null)
                                {
                                    Interface interf = (Interface) TDSMain.cu.interfaces.get(((GuiConnection) mConnections.get(i)).mBusAddress);
                                    if (interf != null && interf.mGuiDev != null && interf.mGuiDev.mLogs.contains(new Byte((byte) 0xFF)))
                                    {
                                        try
                                        {
                                            byte [] data=mess.logStr.getBytes();
                                            toSend = new byte[data.length + 1];
                                            toSend[0] = GuiConnection.CCTLOG;
                                            for(int j=0;j<data.length;j++)
                                                toSend[j+1]=data[j];                                                                                            
                                            ((GuiConnection) mConnections.get(i)).SendMessToTDS(toSend);
                                        }
                                        catch (Exception e)
                                        {
                                            TDSMain.cu.log.Log(LogNr.Critical, "Problem in ServerManager cannot send data to connection + : " + i + ", Message = " + e.toString());
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            switch(mess.command)
                            {
                                case BusCommands.GuiCommand:
                            switch (mess.info)
                            {
                                // Frame layout is CCTDO, info, then msgdata, e.g. 3 data bytes
                                // give a 5-byte frame; it goes only to connections whose mKey
                                // equals the reporting GuiDev's key.
                                case Actions.GUI_GOTO://DO                                    
                                    int key=((GuiDev)mess.reportdev).mKey;
                                    if (mConnections.size() > 0)//do enkel naar connecties met dezelfde key
                                    {
                                        byte[]tosend=new byte[2+mess.msgdata.length];
                                        tosend[0]=GuiConnection.CCTDO;
                                        tosend[1]=(byte)mess.info;
                                        for(int i = 0 ;i<mess.msgdata.length ;i++)
                                            tosend[i+2] = mess.msgdata[i];
                                        for (int i = 0; i < mConnections.size(); i++)
                                        {
                                            GuiConnection gc=(GuiConnection)mConnections.get(i);
                                            if(gc.mKey==key)
                                            {
                                                    try
                                                    {
                                                        gc.SendMessToTDS(tosend);
                                                    }
                                                    catch (Exception e)
                                                    {
                                                        TDSMain.cu.log.Log(LogNr.Critical, "Problem in ServerManager cannot send 'DO' data to connection + : " + i + ", Message = " + e.toString());
                                                    }
                                            }
                                        }
                                    }
                                    break;
                                default:
                                    TTDevice dev = (TTDevice) mess.reportdev;
                                    // Bus motors are filtered under the MTRFNC code, so a GUI
                                    // subscribed to that code also receives bus motor reports.
                                    byte fnc = dev.GetAddress().fnc;
                                    if (fnc == TTDevs.BUSMOTOR)
                                        fnc = TTDevs.MTRFNC;
                                    if (fnc == TTDevs.LOGS)
                                    {
                                        // 3-byte frame with CCTSD and the device's centrale; the
                                        // third byte stays 0, and the frame goes to every
                                        // mTeletask connection that has a device.
                                        toSend = new byte[3];
                                        toSend[0] = GuiConnection.CCTSD;
                                        toSend[1] = dev.GetAddress().centrale;
                                        for (int i = 0; i < mConnections.size(); i++)
                                        {
                                            Interface interf = (Interface) TDSMain.cu.interfaces.get(((GuiConnection) mConnections.get(i)).mBusAddress);
                                            if (interf != null && interf.mGuiDev != null && ((GuiConnection) mConnections.get(i)).mTeletask)
                                            {

                                                try
                                                {
                                                    ((GuiConnection) mConnections.get(i)).SendMessToTDS(toSend);
                                                }
                                                catch (Exception e)
                                                {
                                                    TDSMain.cu.log.Log(LogNr.Critical, "Problem in ServerManager cannot send data to connection + : " + i + ", Message = " + e.toString());
                                                }
                                            }
                                        }
                                    }
                                    else if (mConnections.size() > 0)
                                    {
                                        // The report is built once by the device and sent to
                                        // connections whose mLogs contain the function code, or to
                                        // every connection with a device when info is -1.
                                        toSend = dev.GetCCTOutputReport(mess.info);

                                        for (int i = 0; i < mConnections.size(); i++)
                                        {
                                            Interface interf = (Interface) TDSMain.cu.interfaces.get(((GuiConnection) mConnections.get(i)).mBusAddress);
                                            if (interf != null && interf.mGuiDev != null && (interf.mGuiDev.mLogs.contains(new Byte(fnc)) || mess.info == -1))
                                            {
                                                try
                                                {
                                                    ((GuiConnection) mConnections.get(i)).SendMessToTDS(toSend);
                                                }
                                                catch (Exception e)
                                                {
                                                    TDSMain.cu.log.Log(LogNr.Critical, "Problem in ServerManager cannot send data to connection + : " + i + ", Message = " + e.toString());
                                                }
                                            }
                                        }
                                    }
                                    break;
                            }
                                break;
                                case BusCommands.DispData://Alarm notification
                                     // The alarm report is built once, with argument 1, the first
                                     // time a connection's mKey appears in the alarm's mGuis, and
                                     // then reused; the inner break sends it at most once per
                                     // connection.
                                     if (mConnections.size() > 0)
                                    {
                                         byte[] tosend=null;
                                        for (int i = 0; i < mConnections.size(); i++)
                                        {
                                            try
                                            {
                                                GuiConnection g = (GuiConnection) mConnections.get(i);
                                                Message alarm=(Message)mess.reportdev;
                                                for (int j = 0; j < alarm.mGuis.size(); j++)
                                                {
                                                    if (((Integer) alarm.mGuis.get(j)).intValue() == g.mKey)
                                                    {
                                                        if (tosend == null)
                                                            tosend = alarm.GetCCTOutputReport((byte) 1);
                                                        if (tosend != null)
                                                            ((GuiConnection) mConnections.get(i)).SendMessToTDS(tosend);
                                                        break;
                                                    }
                                                }
                                            } catch (Exception e)
                                            {
                                                // A failure for one connection is logged and the
                                                // loop goes on to the next one.
                                                TDSMain.cu.log.Log(LogNr.Warning, "An exception occured while sending a message to a GUI " + e.getMessage());
                                            }

                                        }
                                    }
                                    break;
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    // Catching here keeps the dispatch loop alive after an error in a single
                    // message.
                    TDSMain.cu.log.Log(LogNr.Critical,"Problem in ServerManager Run Method: ");
                    e.printStackTrace();
                }
            }
            //sluit alle eventuelle connecties
            NeedToStop=false;
            for(int i=0;i<mConnections.size();i++)
            {
                GuiConnection gc=(GuiConnection)mConnections.get(i);
                // Connection threads are interrupted, after which the list and any messages still
                // queued are discarded.
                gc.interrupt();
            }
            mConnections.clear();
            outputQ.clear();
        }
        catch(Exception e)
        {
            TDSMain.cu.log.Log(LogNr.Error,"An Exception occured in the run method of " + getClass().getName());
            e.printStackTrace();
        }
    }
    /**
     * Functie om een CTT te pushen in de interne wachtrij
     * @param mess de CTT
     */
    public void push(TDSOutputMessage mess)
    {
        synchronized (outputQ)
        {
            // contains compares with equals, so a message still waiting is not queued twice; once
            // popped, an equal message can be pushed again. notify wakes the waiting pop.
            if(!outputQ.contains(mess))//zodat we geen message 2 keer pushen (gebeurt nogal snel)
            {
                outputQ.addElement(mess);
                outputQ.notify();
            }
        }
    }
    /**
     * Functie om een CTT te poppen uit de interne wachtrij
     * @return De CTT
     */
    private TDSOutputMessage pop()
    {
        // Blocks on outputQ's monitor until a message is available or NeedToStop is seen after a
        // wake-up, and returns messages first in, first out.
        TDSOutputMessage mess;

        synchronized (outputQ)
        {
            for(;;)
            {
                if(outputQ.size()!=0)
                {
                try
                {
                    mess=(TDSOutputMessage)outputQ.remove(0);
                    return mess;
                }
                catch(ArrayIndexOutOfBoundsException e)
                {
                    TDSMain.cu.log.Log(LogNr.Error,"ServerManager out of bounds");
                }
                catch(Exception e)
                {
                    TDSMain.cu.log.Log(LogNr.Error,"ServerManager error: " + e.getMessage());
                }
                }
                try
                {
                    // Woken by push's notify or by an interrupt; an interrupt during shutdown is
                    // not logged as a warning.
                    outputQ.wait();
                }
                catch(InterruptedException ie)
                {
                    if(!NeedToStop)
                    	TDSMain.cu.log.Log(LogNr.Warning,"ServerManager Pop interrupted");
                }
                catch(Exception e)
                {
                    TDSMain.cu.log.Log(LogNr.Error,"ServerManager error: " + e.getMessage());
                }

                // A queued message is returned before NeedToStop is checked, so the stop flag only
                // ends the wait once the queue is empty.
                if(NeedToStop)
                    return null;
            }
        }
    }

    /**
     * Linear scan under this object's monitor; true if any listed connection already has the given
     * activation number.
     */
    public boolean ActivationNrExists(int nr)
    {
        synchronized (this)
        {
            for (Iterator i = mConnections.iterator(); i.hasNext();)
                if(((GuiConnection) i.next()).ActivationNr==nr)
                    return true;
            return false;
        }
    }

    /**
     * Closes and unregisters every connection that is in test mode and not flagged mTeletask,
     * freeing its bus address.
     */
    public void CloseTestSockets()
    {
        for(int i=0;i<mConnections.size();i++)
        {
            GuiConnection gc = (GuiConnection) mConnections.get(i);
            if(gc.mTeletask==false && gc.mTestMode==true)
            {
               gc.Close();
               if(gc.mGuiDev!=null)
                gc.mGuiDev.mGuiConnection=null;
               mConnections.remove(gc);
               if (gc.mBusAddress != null)
                TDSMain.cu.interfaces.remove(gc.mBusAddress);
               // Removing an entry shifts the next one into index i, so i is stepped back to avoid
               // skipping it.
               i--;
            }
        }
    }
}
