/*
 * Represents one bus module: it keeps that module's devices in per-kind maps keyed by a small
 * index, builds the payload bytes for outgoing bus commands, and turns incoming bus messages into
 * calls on those devices. SetDevice and SetOptions fill the maps, option bytes and remote-control
 * targets. ProgramInterface picks a sequence of commands by module style and sends each through
 * SendMsg, which wraps this object with a command and an info byte in a TDSOutputMessage for a bus
 * or for the relay queue. GetMsgData builds the data bytes for a command/info pair from device
 * state, option bytes and files. ProcessInput decodes replies and reports, hands key events to
 * ProcessKeyPress and tag reads to ProcesTag, and can queue further ProgrammMem requests. Dimmer
 * invalid flags, mCardID and the night-mode flag are set on one path and read when payloads are
 * built on another.
 */
package ZendaTor;

import Constants.Actions;
import Constants.BusGroups;
import Constants.Errors;
import Constants.Interfaces;
import Constants.LogNr;
import Constants.ProgCommands;
import Constants.Sensors;

import Main.Globals;
import Main.TDSException;
import Main.TDSMain;
import Main.TTObject;
import Main.UByte;

import IxsaZa.AudSource;
import IxsaZa.AudZone;
import IxsaZa.Button;
import IxsaZa.Card;
import IxsaZa.Dimmer;
import IxsaZa.GuiDev;
import IxsaZa.LCD;
import IxsaZa.Message;
import IxsaZa.Motor;
import IxsaZa.Oled;
import IxsaZa.PulseSensor;
import IxsaZa.RGBFnc;
import IxsaZa.Relay;
import IxsaZa.Screen;
import IxsaZa.SecurityButton;
import IxsaZa.Sensor;
import IxsaZa.TTDevice;
import IxsaZa.TempSensor;

import VelleTec.BusCommands;
import VelleTec.TDSInputMessage;
import VelleTec.TDSOutputMessage;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * One module of a given style, reached through busadr, acting as the endpoint for messages in both
 * directions.
 */
public class Interface extends TTObject
{
    public String name;
    /**
     * Selects the programming sequence in ProgramInterface and several payload variants in
     * GetMsgData, such as the DALI file, the ANAINP selector byte and the DIRECT byte for
     * AURUS_OLED.
     */
    public short style;
    /**
     * busadr.bus picks the entry in TDSMain.cu.busses, busadr.address (read as unsigned) picks the
     * InterfInfo used for version checks, and both appear in log strings.
     */
    protected BusAddress busadr;
    /**
     * Each device map is keyed by the Byte index given to SetDevice; that index is the bit
     * position in status and program bytes and the slot number in several payloads.
     */
    Hashtable mRelais = new Hashtable(0);
    /**
     * A TreeMap iterates in ascending key order, which the DimmerSet payload needs so that all
     * entries of one group of eight follow a single group header.
     */
    TreeMap mDimmers = new TreeMap();
    Hashtable mMotors = new Hashtable(0);
    /**
     * Keys 0 to 7 map straight to module inputs; higher keys are only reached through the Oled
     * page offset of page number times 8.
     */
    public Hashtable mButtons = new Hashtable(0);
    Hashtable mAudiozones = new Hashtable(0);
    public Hashtable mSensorzones = new Hashtable(0);
    Hashtable mAudiosources = new Hashtable(0);
    /**
     * mScreen is only set together with mLcd, so every Screen also takes the LCD paths; mGuiDev
     * only receives GuiCommand data.
     */
    public Screen mScreen = null;
    public LCD mLcd = null;
    public GuiDev mGuiDev = null;
    /**
     * When true, the button-panel branch of ProgramInterface also sends the LED status.
     */
    public boolean hasFeedBack = false;
    /**
     * While true, both LED bytes come out as zero; a key press that gets past the remote-only
     * branches clears it again.
     */
    private boolean mFBLedsNightMode = false;
    /**
     * Bit 0 allows IR key groups RC and RC_GN on any module except address 0.0. The whole byte is
     * sent in the OPTION, ADRESCNT and BUTTON payloads and the Oled info block, and AIRZONE only
     * sends ADRESCNT when it is positive.
     */
    byte mOption;
    /**
     * Only sent, as byte 7 of the Oled info block.
     */
    byte mLedOption;
    /**
     * Targets for remote-control keys in ProcessKeyPress; when one is null, keys for that target
     * are dropped.
     */
    Sensor mSens;
    AudZone mAudio;
    RGBFnc mRGB;
    /**
     * Id of the last tag read by ProcesTag, stored whether or not access was granted, and returned
     * by the LCDString info 10 and 11 replies.
     */
    int mCardID;
    /**
     * Holds the last value given to SetError, even when the devices were handed 0 instead.
     */
    public byte mError;

    public Interface()
    {
    }

    /**
     * The device maps start empty, so payloads built before any SetDevice call simply carry no
     * device bits.
     */
    public Interface(int istyle, String iname, BusAddress ba)
    {
    	name = iname;
    	style = (short)istyle;
    	busadr = ba;
    }
    
    /**
     * Files the device into one map by its runtime type, testing kinds in the order shown. Because
     * Screen is tested before LCD, a Screen fills both mScreen and mLcd. Reusing a number replaces
     * the earlier device of that kind. A device of any other type is dropped without notice, and
     * nothing in the body throws the declared exception.
     */
    public void SetDevice(byte nbr, TTDevice d) throws TDSException
    {
        if (d instanceof Relay)
        {
            mRelais.put(new Byte(nbr), d);
        }
        else if (d instanceof Dimmer)
        {
            mDimmers.put(new Byte(nbr), d);
        }
        else if (d instanceof Motor)
        {
            mMotors.put(new Byte(nbr), d);
        }
        else if (d instanceof Button)
        {
            mButtons.put(new Byte(nbr), d);
        }
        else if (d instanceof Sensor)
        {
            mSensorzones.put(new Byte(nbr), d);
        }
        else if (d instanceof AudZone)
        {
            mAudiozones.put(new Byte(nbr), d);
        }
        else if (d instanceof AudSource)
        {
            mAudiosources.put(new Byte(nbr), d);
        }
        else if( d instanceof Screen )
        {
            // Storing the Screen as mLcd as well makes hasLCD, page-based LED bytes and DispData
            // handling apply to it.
            mScreen = (Screen)d;
            mLcd= (LCD)d;
        }
        else if( d instanceof LCD )
        {
            mLcd= (LCD)d;
        }
        else if( d instanceof Oled )
        {
        	mLcd= (LCD)d;
        }
    }
    /**
     * Replaces only the option byte; the sensor, audio and RGB targets and the LED option keep
     * their earlier values.
     */
    public void SetOptions(int opt)
    {
    	mOption = (byte)opt;
    }
    /**
     * Sets every remote-control target and both option bytes at once; a null target turns off the
     * matching remote keys in ProcessKeyPress.
     */
    public void SetOptions(AudZone aud, Sensor sens,RGBFnc rgb, int opt, int ledopt)
    {
    	mSens = sens;
    	mAudio = aud;
    	mRGB = rgb;
    	mOption = (byte)opt;
    	mLedOption = (byte)ledopt;
    }
    public BusAddress GetAddress()
    {
    	return busadr;
    }
    /**
     * True once SetDevice has stored a Screen, LCD or Oled.
     */
    public boolean hasLCD()
    {
        if (mLcd != null)
            return true;
        return false;
    }
    /**
     * Sends SetLedStatus right away so the module gets the new LED bytes; with night mode on,
     * GetLedStatusByte and GetLedPinkByte both return 0, so every LED goes dark.
     */
    public void SetFBLedsNightMode(boolean val)
    {
    	mFBLedsNightMode = val;
        SendMsg(BusCommands.SetLedStatus, (byte) 0);	
    }
    
    public void SendMsg(byte cmd, byte info)
    {
        SendMsg(cmd, info, false);
    }
    /**
     * addend is handed to the bus send; the relay-queue path does not take it.
     */
    public void SendMsg(byte cmd, byte info, boolean addend)
    {
        TDSOutputMessage omsg = null;
        try
        {
	    	// Only command values 16 and 17 take the second branch; every other command goes to
	    	// the bus chosen by busadr.bus.
	    	if (16 != cmd && cmd != 17)
	    	{
		        omsg = new TDSOutputMessage(this, cmd, info);
		        TDSMain.cu.busses[busadr.bus].send(omsg,addend);
	    	}
	    	else
	    	{
		        // output commands go through the relay queue
		        omsg = new TDSOutputMessage(this, cmd, info);
		        TDSMain.cu.relaisqueue.send(omsg);
	    	}
        }
        catch (Exception e)
        {
            // Any failure, such as a bus index with no entry, is caught here; it is printed only
            // when PCDebug is false, so in debug mode nothing is reported.
            if (!TDSMain.cu.PCDebug)
                System.out.println("ERROR in SendMsg: " + e.getMessage());
        }
    }
    /**
     * Sends a message with an explicit data array; this variant always uses the bus, whatever the
     * command value.
     */
    public void SendMsg(byte cmd, byte info, byte [] data, boolean addend)
    {
        TDSOutputMessage omsg = null;
        try
        {
            omsg = new TDSOutputMessage(this, cmd, info, data);
            TDSMain.cu.busses[busadr.bus].send(omsg, addend);
        }
        catch (Exception e)
        {
            if (!TDSMain.cu.PCDebug)
                System.out.println("ERROR in SendMsg: " + e.getMessage());
        }
    }

    public void SendMsg(byte cmd, TTDevice dev, byte infob)
    {
        SendMsg(cmd, dev, infob, false);
    }
    
    /**
     * Device-addressed variant; the TDSOutputMessage is built from the device and infob, with the
     * same catch-and-print handling as the other overloads.
     */
    public void SendMsg(byte cmd, TTDevice dev, byte infob,boolean addend)
    {
        TDSOutputMessage omsg = null;
        try
        {
            omsg = new TDSOutputMessage( this, cmd, dev, infob );
            TDSMain.cu.busses[ busadr.bus ].send( omsg, addend );
        }
        catch (Exception e)
        {
            if (!TDSMain.cu.PCDebug)
                System.out.println("ERROR in SendMsgdev: " + e.getMessage());
        }
    }

    /**
     * Estimates the time a command needs. For RelaySet it adds NotUpdated() times OuptWait times 2
     * for each relay: with OuptWait 5 and two relays returning 1 and 0, the result is 10. MotorSet
     * gives a fixed 2 times OuptWait, and every other command gives 0.
     */
    public int GetMsgTime(byte command,byte info)
    {
    	Relay r;
        int delay=0;
        switch (command)
        {
            case BusCommands.RelaySet: //output
            	try
            	{
	            	for (Enumeration en=mRelais.keys();en.hasMoreElements();)
	                {
	                    Byte b=(Byte)en.nextElement();
	                    r=(Relay)mRelais.get(b);
                        try {
                            // A failing relay is skipped, so the others still add to the delay.
                            delay+=r.NotUpdated()*Globals.OuptWait*2;
                        }catch (Exception e){ }
	                }
            	}
            	catch (Exception e)
            	{
                    TDSMain.cu.log.Log(LogNr.Error,"Error calculating Msg delay!");
            	}
                return delay;
            case BusCommands.MotorSet:
            		delay=Globals.OuptWait*2;
                return delay;
            default: return 0;
        }
    }

    /**
     * Builds one program byte for a subcommand, with one bit per button key. Keys 0 to 7 become
     * bits 0 to 7; a set bit at a key of 8 or more lies above the byte and is lost when the result
     * is narrowed back to byte.
     */
    private byte GetProgramByte( byte prgcmd )
    {
        byte st = 0;
        byte prgbyte = 0;

        Enumeration en;
        Button r;
        Byte b;

        switch (prgcmd)
        {
        	case ProgCommands.DIRECT: // bistable inputs
                // AURUS_OLED gets 0 here, so byte 1 of its info block never marks inputs as
                // bistable.
                if (style== Interfaces.AURUS_OLED)
                    break;
                en=mButtons.keys();
                while( en.hasMoreElements() )
                {
                    b=(Byte)en.nextElement();
                    r=(Button)mButtons.get(b);
                    try
                    {
                        st=0;
                        if (r.mBistable)
                        {
                            st=1;
                        }
                    }
                    catch(Exception e){st = 0;}
                    // Example: bistable buttons at keys 0 and 3 give 0x09. A button at key 7 sets
                    // the sign bit, so the byte reads as negative.
                    prgbyte |= st<<b.byteValue();
                }
                break;
            case ProgCommands.INVERT: // inverted inputs
                en=mButtons.keys();
                while( en.hasMoreElements() )
                {
                    b=(Byte)en.nextElement();
                    r=(Button)mButtons.get(b);
                    try{ st=0;
                        if (r.mInverted){
                        st=1;
                    }
                    }catch(Exception e){st=0;}
                    prgbyte |= st<<b.byteValue();
                }
                break;
            case ProgCommands.OPTION:
                prgbyte = mOption;
                break;
            
        	case ProgCommands.OPTION2: // short time in low nibble, long time in high nibble
                int ShrtTime=Globals.DlaLong&0x0f;
                int LngTime=3&0x0f;
                // Example: DlaLong 5 gives 5 + 3*16 = 53 (0x35). Only the low four bits of DlaLong
                // are used.
                prgbyte=(byte)((ShrtTime)+((LngTime)*16));
        		break;
        }
        return prgbyte;
    }

    /**
     * Returns the payload for a command and info byte, or null when the command has no data or the
     * data could not be read. Several branches change state as they build: DimmerSet and DimManual
     * clear dimmer invalid flags. Some branches read files whose names come from the CPU number
     * and the module address.
     */
    public byte [ ] GetMsgData( byte command, byte info )
    {
        Enumeration en;
        Relay r;
        Byte b;
        // Looked up for every command but only read for version checks in the ANAINP and Oled
        // image branches; the address is widened as unsigned.
        InterfInfo ai = TDSMain.cu.busses[busadr.bus].GetInterfInfo(UByte.ByteToShort(busadr.address));

        byte stbyte=0;
        byte st;
    	byte [ ]temp;
    	byte [ ]databfr=null;
        int teller;
    	
        switch (command)
        {
            case BusCommands.ProgrammMem: //Oled
                FileInputStream fr;
                // DALI modules send the whole contents of one file, and any read failure returns
                // null after a log line.
                if (style == Interfaces.TDS13620) //dali
                {
                    try
                    {
                        // The number in the name is the CPU shifted left 12 bits, ORed with
                        // busadr.hashCode(): CPU 1 and hash 5 give 4101, so the file is
                        // dali/dali4101.ini.
                        fr = new FileInputStream("dali/dali" + ((TDSMain.cu.cpu << 12) | busadr.hashCode()) + ".ini");
                        // The buffer is sized from available(), and one read call fills it.
                        databfr = new byte [fr.available()];
                        fr.read(databfr, 0, fr.available());
                        fr.close();
                    } catch (FileNotFoundException fnfe) {
                        TDSMain.cu.log.Log(LogNr.Error, "DALI file " + ((TDSMain.cu.cpu << 12) | busadr.hashCode()) + " not found " );
                        return(null);
                    } catch (IOException ioex) {
                        TDSMain.cu.log.Log(LogNr.Error, "DALI file " + ((TDSMain.cu.cpu << 12) | busadr.hashCode()) + " IO error " );
                        return(null);
                    } catch (Exception ex) {
                        TDSMain.cu.log.Log(LogNr.Error, "DALI file " + ((TDSMain.cu.cpu << 12) | busadr.hashCode()) + " Exeption: " + ex.getLocalizedMessage() );
                        return(null);
                    }
                    return databfr;
                }
                // With no LCD, oled is null, the branch is skipped and the method returns null.
                Oled oled = (Oled)this.mLcd;
                
            	if (oled !=null )
            	{
            		// The requests -2 and -1 are answered with a single byte that echoes info.
            		if( info == -2 )
            		{
                        databfr = new byte [1];
            			databfr[0] = -2;	
            		}
                	else if( info == -1 )//Total Hashsum
                    {
                        databfr = new byte [1];
                		databfr[0] = -1;	
            		}
                    else if (info==0) //information
                    {
                		// Byte 8 is never written, so it stays 0; bytes 1 to 4 have the same
                		// layout as the BUTTON program payload.
                		databfr = new byte [9];
                		databfr[0] = info;
                		databfr[1] = GetProgramByte(ProgCommands.DIRECT);
                		databfr[2] = GetProgramByte(ProgCommands.INVERT);
                		databfr[3] = mOption;
                        databfr[4] = GetProgramByte(ProgCommands.OPTION2);
                		databfr[5] = oled.mPageCount; //Pagecount;
                		databfr[6] = (byte) oled.mImgNumbers.length; //Image count;
                        databfr[7] = mLedOption; //LED functions 
                    }
                    else if (info<9)
                    {
                        try
                        {
                            // Requests 1 to 8 read page0.cfg to page7.cfg into a fixed 413-byte
                            // buffer; a shorter file leaves the remaining bytes zero.
                            databfr = new byte [413];
                            fr = new FileInputStream("aurus/aurus" + ((TDSMain.cu.cpu << 12) | busadr.hashCode()) + "/page" + (info-1)+".cfg");
                            fr.read(databfr, 0, 413);
                            fr.close();
                        } catch (FileNotFoundException e) {
                                TDSMain.cu.log.Log(LogNr.Error, "OLED pagefile 'aurus/aurus" + ((TDSMain.cu.cpu << 12) | busadr.hashCode()) + "/page" + (info-1)+".cfg' not found " );
                                return(null);
                        } catch (IOException ee ){
                            TDSMain.cu.log.Log(LogNr.Error, "OLED pagefile " + info  + " IO error " );
                            return(null);
                        }
                    }
                    else if (info==10)//Texten
                    {
                        // The 5-byte buffer is replaced by one sized to the file plus one byte, so
                        // the file content starts at index 1 and index 0 carries info. A short
                        // file is replaced by five bytes, all zero except info.
                        databfr = new byte [5];
                        try
            		{
                            fr = new FileInputStream("aurus/aurus_bmp/txt.img");
                            databfr = new byte [fr.available()+1];
                            fr.read(databfr, 1,fr.available());
                            fr.close();
            		}
                        catch (FileNotFoundException e) {
                                TDSMain.cu.log.Log(LogNr.Error, "OLED text not found " );
                                return(null);
                        } catch (IOException ee ){
                            TDSMain.cu.log.Log(LogNr.Error, "OLED texten IO error " );
                            return(null);
                        }catch (Exception eee){
                            TDSMain.cu.log.Log(LogNr.Error, "OLED texten Exeption: " + eee.getLocalizedMessage() );
                            return(null);
                        }
                        if (databfr.length<5) databfr = new byte[5];
                        databfr[0] = info;
                    }
                    else //images
                    {
                        // Request 11 reads the file named by mImgNumbers[0], 12 reads
                        // mImgNumbers[1], and so on. If the image list is null, the reply is one
                        // byte holding only info.
                        databfr = new byte [1];
                        try
                        {
                            if (oled.mImgNumbers != null)
                            {
                                fr = new FileInputStream("aurus/aurus_bmp/bmp" + oled.mImgNumbers[info-11] + ".img");
                                // A module version from 1 to 5 (read as unsigned) gets exactly 318
                                // image bytes after the info byte; version 0 or above 5 gets the
                                // whole file.
                                if ( (UByte.ByteToShort(ai.mVersion) <=5) && (UByte.ByteToShort(ai.mVersion) > 0))
                                {
                                  databfr = new byte [319];
                                  fr.read(databfr, 1,318);	
                                }
                                else
                                {
                                	databfr = new byte [fr.available()+1];
                                	fr.read(databfr, 1,fr.available());
                                }	
                                fr.close();
                            }
                            else
                            {
                                TDSMain.cu.log.Log(LogNr.Error,"No OLED imagelist found for: " +this.name);
                            }
                        } catch (FileNotFoundException e) {
                                TDSMain.cu.log.Log(LogNr.Error, "OLED image " + (info-11) + " not found " );
                                return(null);
                        } catch (IOException ee ){
                            TDSMain.cu.log.Log(LogNr.Error, "OLED image " + (info-11) + " IO error " );
                            return(null);
                        }catch (Exception eee){
                            TDSMain.cu.log.Log(LogNr.Error, "OLED image " + (info-11) + " Exeption: " + eee.getLocalizedMessage() );
                            return(null);
                        }
                        databfr[0] = info;
                    }
            	}
            	break;

            // Display report data comes entirely from the LCD object; without one the result is
            // null.
            case BusCommands.DispReport:
                if( this.mLcd != null )
                    databfr = mLcd.GetMsgData( command, info );
                break;

            // Byte 0 holds the lit inputs and byte 1 the inputs with a feedback error, both for
            // the page currently shown on an Oled.
            case BusCommands.SetLedStatus: //Leds
                databfr = new byte [2];
                databfr[0] = GetLedStatusByte();
                databfr[1]= GetLedPinkByte();
                break;

            case BusCommands.Ready:
                databfr=null;
                break;

            // The buzzer payload is just the info byte.
            case BusCommands.BuzzerActivate:
                databfr = new byte [1];
                databfr[0] = info;
                break;

            // info selects the program subcommand. Each payload starts with a fixed selector byte,
            // which for DIRECT, INVERT, OPTION and BUTTON is info itself.
            case BusCommands.Programm: //interface programming
                switch (info)
                {
                    case ProgCommands.DIRECT:
                        databfr = new byte [2];
                        databfr[0] = info;
                        databfr[1] = GetProgramByte(ProgCommands.DIRECT);
                        break;
                    case ProgCommands.ANAINP: //sensors
                    {
                        // AURUS has room only for the selector and the sensor at key 0; other
                        // styles hold eight sensors at bytes 1 to 8.
                        if (style == Interfaces.AURUS)
                            databfr = new byte [2];
                        else
                            databfr = new byte [9];
                        // The selector is 20, except 2 for INPUTSA and ANAINP_I, and 2 for
                        // TDS12309 and ANAINP when the module version is 205 or lower. Example:
                        // ANAINP at version 206 gets 20.
                        if (style != Interfaces.INPUTSA && style != Interfaces.ANAINP_I)
                        {
                            if (style != Interfaces.TDS12309 && style != Interfaces.ANAINP)
                                databfr[0] = 20;
                            else if (UByte.ByteToShort(ai.mVersion) > 205)
                                databfr[0] = 20;
                            else
                                databfr[0] = 2;
                        }
                        else
                            databfr[0] = 2;
                        en = mSensorzones.keys();
                        while (en.hasMoreElements())
                        {
                            try
                            {
                                Byte key = (Byte)en.nextElement();
                                // Sensor at key k goes to byte k+1 and gets the unsigned module
                                // version. A key outside the buffer raises an exception that is
                                // logged for that sensor only, and the loop goes on.
                                databfr[key.byteValue() + 1] = ((Sensor)mSensorzones.get(key)).getProgramByte(UByte.ByteToShort(ai.mVersion));
                            }
                            catch (Exception ex)
                            {
                                TDSMain.cu.log.Log(LogNr.Error, "Error in Interface, programming Analog input module: " + name);
                            }
                        }
                        break;
                    }
                    case ProgCommands.SECINT: //security zones
                    {
                        databfr = new byte [10];
                        databfr[0] = 3;
                        byte negen = 0; // ninth bit of each zone number
                        en = mButtons.keys();
                        while (en.hasMoreElements())
                        {
                            short zonenr = 0;
                            b = (Byte)en.nextElement();
                            SecurityButton sb = (SecurityButton)mButtons.get(b);
                            try
                            {
                                zonenr = sb.mZoneNr;
                                // The low eight bits go in the key's slot. Example: zone 300 at
                                // key 2 gives byte 3 = 44 (300 - 256) and sets bit 2 of byte 9, so
                                // byte 9 = 0x04.
                                databfr[b.byteValue() + 1] = (byte)zonenr;
                                if (zonenr > 255)
                                    negen |= 1 << b.byteValue();
                            }
                            catch (Exception e){}
                        }
                        databfr[9] = negen;
                        break;
                    }
                    case ProgCommands.INVERT:
                        databfr = new byte [2];
                        databfr[0] = info;
                        databfr[1] = GetProgramByte(ProgCommands.INVERT);
                        break;
                    // Layout: subcommand, raw option byte, then the OPTION2 timing byte from
                    // GetProgramByte.
                    case ProgCommands.OPTION:
                        databfr = new byte [3];
                        databfr[0] = info;
                        databfr[1] = mOption;
                        databfr[2] = GetProgramByte(ProgCommands.OPTION2);
                        break;
                    // The ramp table goes out high byte first, split over two messages of 17 data
                    // bytes each. Here i = 0..16 covers entries 0 to 7 whole plus the high byte of
                    // entry 8 (i = 16).
                    case ProgCommands.DIMRMP1: //ramp speeds, first part
                        databfr = new byte [18];
                        databfr[0] = 1;
                        for (int i = 0; i < 17; i++)
                        {
                            if (i % 2 == 0)
                                databfr[i + 1] = (byte)(Globals.RampSpeeds255steps[i / 2] >> 8);
                            else
                                databfr[i + 1] = (byte)(Globals.RampSpeeds255steps[i / 2] & 0xff);
                        }
                        break;
                    case ProgCommands.DIMRMP2: //ramp speeds, second part
                        databfr = new byte [18];
                        databfr[0] = 2;
                        // Continues at i = 17, so this message starts with the low byte of entry 8
                        // and then carries entries 9 to 16; the two messages together hold 17
                        // 16-bit values.
                        for (int i = 17; i < 34; i++)
                        {
                            if (i % 2 == 0)
                                databfr[i + 1 - 17] = (byte)(Globals.RampSpeeds255steps[i / 2] >> 8);
                            else
                                databfr[i + 1 - 17] = (byte)(Globals.RampSpeeds255steps[i / 2] & 0xff);
                        }
                        break;
                    case ProgCommands.DIMSET:
                    {
                        // Payload after selector 3: eight 0 bytes followed by eight 0xFF bytes.
                        byte [] DimSet = {0, 0, 0, 0, 0, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1};
                        databfr = new byte [17];
                        databfr[0] = 3;
                        for (int i = 0; i < DimSet.length; i++)
                            databfr[i + 1] = DimSet[i];
                        break;
                    }
                    // Each sensor fills a pair at key*2+1 and key*2+2: zone, then system. Example:
                    // key 3 fills bytes 7 and 8. Keys above 7 fall outside the buffer and are
                    // ignored.
                    case ProgCommands.SENSINP: //zone and system per sensor
                    {
                        databfr = new byte [17];
                        databfr[0] = 9;
                        en = mSensorzones.keys();
                        while (en.hasMoreElements())
                        {
                            try
                            {
                                Byte key = (Byte)en.nextElement();
                                databfr[key.byteValue() * 2 + 1] = ((Sensor)mSensorzones.get(key)).mZone;
                                databfr[key.byteValue() * 2 + 2] = ((Sensor)mSensorzones.get(key)).mSystem;
                            }
                            catch (Exception ex){}
                        }
                        break;
                    }
                    // Selector 10 followed by the raw option byte.
                    case ProgCommands.ADRESCNT:
                        databfr = new byte [2];
                        databfr[0] = 10;
                        databfr[1] = mOption;
                        break;
                    // The same four program bytes as bytes 1 to 4 of the Oled info block, after
                    // the subcommand byte.
                    case ProgCommands.BUTTON:
                        databfr = new byte [5];
                        databfr[0] = info;
                        databfr[1] = GetProgramByte(ProgCommands.DIRECT);
                        databfr[2] = GetProgramByte(ProgCommands.INVERT);
                        databfr[3] = mOption;
                        databfr[4] = GetProgramByte(ProgCommands.OPTION2);
                        break;
                    // Selector 2 with eight zero bytes, the same bytes as a 9-byte ANAINP payload
                    // with selector 2 and no sensors, so all inputs get program byte 0.
                    case ProgCommands.PROGZERO: //clear program
                        databfr = new byte [9];
                        databfr[0] = 2;
                        for (int i = 0; i < 8; i++)
                            databfr[i + 1] = 0;
                        break;
                    default:
                        databfr = null;
                        break;
                }
                break;

            // The six IdCode bytes are copied unchanged, in the same order.
            case BusCommands.TeletouchCode: //ID
                databfr = new byte [6];
                databfr[5] = Globals.IdCode[5];
                databfr[4] = Globals.IdCode[4];
                databfr[3] = Globals.IdCode[3];
                databfr[2] = Globals.IdCode[2];
                databfr[1] = Globals.IdCode[1];
                databfr[0] = Globals.IdCode[0];
                break;

            case BusCommands.LCDString: //display
            case BusCommands.DispData:
                // Routing: LCDString 3 goes to the clock, LCDString 10 and 11 get the card id
                // reply below, and everything else goes to the LCD. Because && binds tighter than
                // ||, DispData always reaches the LCD.
                if (info == 3 && command == BusCommands.LCDString)
                    return TDSMain.cu.mClock.GetMsgData(command, info);
                if (info != 10 && info != 11 || command != BusCommands.LCDString)
                {
                    try {
                        databfr = mLcd.GetMsgData(command, info);
                    }
                    catch (Exception e) {
                        TDSMain.cu.log.Log(LogNr.Error, "Error in Interface, Get LCD data " + e.getMessage());
                        // If the LCD call fails, a 17-byte reply is still sent, zero except for
                        // info in byte 0.
                        databfr = new byte[17];
                        databfr[0] = info;
                    }
                    break;
                }
                // card reader reply with the last card id
                databfr = new byte [4];
                databfr[0] = info;
                // The low 24 bits of the last tag id, high byte first: id 0x123456 gives 0x12,
                // 0x34, 0x56.
                databfr[1] = (byte)((mCardID & 0xff0000) / 65536);
                databfr[2] = (byte)((mCardID & 0xff00) / 256);
                databfr[3] = (byte)(mCardID & 0xff);
                break;

            // Byte 0 has one bit per relay key with any nonzero toestand counted as on: relays 0
            // and 2 on give 0x05. Byte 1 is OuptWait, the same constant GetMsgTime multiplies.
            case BusCommands.RelaySet:
                stbyte=0;
                st=0;
                try
                {
                    for (en=mRelais.keys();en.hasMoreElements();)
                    {
                        b=(Byte)en.nextElement();
                        r=(Relay)mRelais.get(b);
                        try
                        {
                            st=r.toestand;
                            if (st!=0) st=1;
                        }
                        catch(Exception e){}
                        stbyte |= st << b.byteValue();
                    }
                }
                catch (Exception e)
                {
                    TDSMain.cu.log.Log(LogNr.Error,"Error calculating Msg data!");
                }
                databfr = new byte [2];
                databfr[0]=stbyte;
                databfr[1]=Globals.OuptWait;
                break;

            case BusCommands.MotorSet:
                Motor m;
                databfr = new byte [4];
                // If no motor has this index, m is null and the exception leaves GetMsgData for
                // the caller.
                m = (Motor)mMotors.get( new Byte( info ) );
                // Motor index in the high nibble, Fnc in the low nibble: motor 2 with Fnc 1 gives
                // 0x21. The run time follows, high byte first, and the pulse time fills both
                // nibbles of the last byte (3 gives 0x33).
                databfr[0]= (byte) ((info * 16) | m.Fnc);
                databfr[1]= (byte) ((m.looptijd&0xff00)/0x100);
                databfr[2]= (byte) (m.looptijd&0x00ff);
                databfr[3]=(byte)(m.mPulsetime | (m.mPulsetime*16));
                break;

            case BusCommands.NotebookCom:
                databfr=null;
                break;

            case BusCommands.DimmerSet:
            	{
            		Dimmer d; 
	            	int groupnr=0;
	            	// Three bytes of room per dimmer: its entry and a group header before it. Only
	            	// dimmers that are invalid and have Fnc LEVEL are written, and the result is
	            	// trimmed to the bytes used, so with nothing pending the reply is an empty array.
	            	temp=new byte[mDimmers.size()*3]; 
	            	teller=0;
	                for ( Iterator it = mDimmers.keySet().iterator(); it.hasNext(); )
	                {
	                    b=(Byte)it.next();
	                    d=(Dimmer)mDimmers.get(b);
                        if ( d.mInvalid && d.Fnc == d.LEVEL )
	                    {
	                    	// groupnr starts at 0, so dimmers 0 to 7 get no header. Example: only
	                    	// dimmers 1 and 9 pending gives entry 1, then header 0x18 for group 1,
	                    	// then entry 1 for dimmer 9, five bytes in all.
	                    	if (b.intValue()/8 != groupnr)
	                    	{
	                    		groupnr = b.intValue()/8; //8 dimmers per groep
	                    		temp[teller]=(byte)(((groupnr) & 0x0f)<<4 | (1<<3) | ((groupnr)&0x70));
                         	teller++;
	                    	}
		                   	// Entry byte: position in the group in the low three bits and the fade
		                   	// time in the high nibble; dimmer 9 with LastFade 2 gives 0x21. It is
		                   	// followed by the target level from GetTdsTargetLvl.
		                   	temp[teller]=(byte) (((b.byteValue())% 8) | ((d.LastFade&15)<<4)); //fade time in high nibble
		                   	temp[teller+1] = d.GetTdsTargetLvl();
		                    // Clearing the flag means later DimmerSet payloads leave this dimmer
		                    // out until something marks it invalid again.
		                    d.mInvalid =false;
		                    teller+=2;
	                    }
		            }
		            databfr = new byte [teller];
		            for (int i = 0; i < teller; ++i)  databfr[i] = temp[i];
        	     }
        	     break;

           // Manual dimming sends info ORed with the dimmer's Fnc and clears its invalid flag, so
           // it also drops out of the next DimmerSet payload. A missing dimmer throws to the
           // caller.
           case BusCommands.DimManual:
               Dimmer d;
               d = (Dimmer)mDimmers.get( new Byte( info ) );
               d.mInvalid=false;
               databfr = new byte [1];
               databfr[0] = (byte)(info | d.Fnc);
               break;
           // Sends the sensor's previous target, converted by getValueAsTDSByte; the object stored
           // at that index must be a TempSensor.
           case BusCommands.SensTarget:  //Current temperature
                TempSensor s;
                databfr = new byte [2];
                s = (TempSensor)mSensorzones.get(new Byte(info));
                databfr[0]=info;
                databfr[1]=s.getValueAsTDSByte(s.mPrevTarget,false);
                break;
           case BusCommands.SensSetting:
                databfr = new byte [2];
                s = (TempSensor)mSensorzones.get(new Byte(info));
                databfr[0]=info;
                databfr[1]=s.getSetting();
                break;
            case BusCommands.PageSet:
                if( this.mLcd != null )
                    databfr = mLcd.GetMsgData( command, info );
                break;
            // An unknown command is logged and gets no payload.
            default:
                TDSMain.cu.log.Log(LogNr.Warning,"Interface "+name+": Command "+command+" not found");
                databfr=null;
                break;
        }
        return databfr;
    }

    /**
     * Decodes one incoming message by command. Every exception from a branch, such as a missing
     * device or a short data array, is caught at the end and logged with its stack trace, so it
     * never reaches the caller.
     */
    public void ProcessInput(TDSInputMessage m)
    {
        Oled oled;

        try
        {
            switch (m.command)
            {
                case BusCommands.ProgrammMem:
                        oled=(Oled)this.mLcd;
                        // Each hash takes four bytes, and leftover bytes are ignored. At least 9
                        // are needed because the text hash at index 8 is always read.
                        int hashcnt=m.data.length/4;
                        if (hashcnt < 9)
                        {
                            TDSMain.cu.log.Log(LogNr.Error, "Interface ProcessInput: hash list too short from Interface " + name);
                            break;
                        }
                        int[] hashes = new int[hashcnt];
                        int i;
                        //now get all
                        for (i=0; i < hashcnt; i++)
                            hashes[i]=(int)(UByte.ByteToLong(m.data[i*4+0])*16777216+ UByte.ByteToLong(m.data[i*4+1])*65536+UByte.ByteToLong(m.data[i*4+2])*256+UByte.ByteToLong(m.data[i*4+3]));

                        //find errors in pages
                        for (i=0; i<oled.mPageCount && i<hashcnt; i++)
                            if (hashes[i] != oled.mPageSums[i]) this.SendMsg(BusCommands.ProgrammMem,(byte)(i+1));
                        // This loop always compares hash slots 4 to 6 with mPageSums[4..6],
                        // whatever mPageCount is, and requests pages 5 to 7 on a mismatch.
                        for (i=0; i<(4-1);i++)
                        {
                        	if (hashes[4+i] != oled.mPageSums[4+i])
                        		this.SendMsg(BusCommands.ProgrammMem,(byte)(4+i+1));
                        }

                        //find errors in images
                        if (hashes[8] != oled.mTextSum) this.SendMsg(BusCommands.ProgrammMem,(byte)10);
                        // Image i uses hash slot i+10 and request i+11. Example: 12 hashes and
                        // three images means image 2 has no hash slot, so request 13 is always
                        // sent.
                        for (i=0; i<oled.mImgNumbers.length; i++)
                            if ( (hashcnt < (i+11) ) || (hashes[i+10] != oled.mImgSums[i])) this.SendMsg(BusCommands.ProgrammMem,(byte)(i+11));

                        // After queuing the requests, page 0 is shown and the whole display is
                        // refreshed.
                        oled.SetPage((byte)0,false);
			    		oled.UpdateAll(false,false);
                    break;
                case BusCommands.ErrorReport:
                    // -1 in byte 0 is a report for the whole module, and every dimmer gets the
                    // pair {2, data[1]}.
                    if (m.data[0] == -1)
                    {
                        // General error
                        Iterator e = mDimmers.values().iterator();
                        while (e.hasNext())
                        {
                            Dimmer d=(Dimmer) e.next();
                            d.SetBallastErrors(new byte [] {(byte)2,m.data[1]});
                        }
                        return;
                    }

                    // Walks the data once, with dimteller counting dimmer indexes from 0. For each
                    // present dimmer, a 0 byte means no errors; otherwise the byte, read as
                    // unsigned, is the length of its error block including that byte. Example: {0,
                    // 3, a, b} with dimmers 0 and 1 clears dimmer 0 and gives dimmer 1 {3, a, b}.
                    int dimteller=0;
                    for (int teller=0; teller < m.data.length; )
                    {
                        Dimmer dim = (Dimmer) mDimmers.get(new Byte((byte) dimteller));
                        if (dim != null)
                        {
                            if (m.data[teller] == 0x00)
                            {
                                //no errors
                                dim.SetBallastErrors(null);
                                teller++;
                            }
                            else
                            {
                                //ParseErrors
                                int errlen = UByte.ByteToShort(m.data[teller]);
                                // A block that would run past the end stops the walk; dimmers
                                // handled before keep their new errors.
                                if (errlen > m.data.length - teller)
                                {
                                    TDSMain.cu.log.Log(LogNr.Error, "Interface ProcessInput: error report length out of range from Interface " + name);
                                    break;
                                }
                                byte [] errors = new byte[errlen];
                                System.arraycopy(m.data, teller, errors, 0, errlen);
                                dim.SetBallastErrors(errors);
                                teller+=errlen;
                            }
                        }
                        else
                        {
                            // An index with no dimmer uses up exactly one byte.
                            teller++;
                        }
                        dimteller++;
                    }
                    break;
                case BusCommands.GuiCommand:
                    if( mGuiDev != null)
                        mGuiDev.ProcessInput( m.data );
                    break;
                case BusCommands.Report:
                    if( mScreen != null )
                        mScreen.ReportRequest( m.data );
                    break;

                case BusCommands.SwitchPulse:
                case BusCommands.SwitchPressed:
                case BusCommands.SwitchReleased:
                case BusCommands.SwicthVeryLongPressed:
                    ProcessKeyPress(m);
                    break;

                // A Ready message means the module can be set up. The screen protocol is chosen by
                // version, programming is sent unless the system is loading, and an Oled checks
                // its total checksum.
                case BusCommands.Ready:
                    if( mScreen != null )
                    {
                        InterfInfo inf = TDSMain.cu.busses[busadr.bus].GetInterfInfo(UByte.ByteToShort(busadr.address));
                        // Version 3 or higher, read as unsigned, switches the screen to the new
                        // protocol.
                        if (UByte.ByteToShort(inf.mVersion) >= 3)
                            mScreen.mNewProtocol = true;
                    }
                    // Programming is skipped while the system is starting or reloading.
                    if (!TDSMain.cu.mReloadNBT && !TDSMain.cu.mStarting)
                        ProgramInterface(m.data);
                    if (mLcd != null && mLcd.getClass() == Oled.class && m.data.length > 6)
                    {
                        oled = (Oled)mLcd;
                        // The total checksum sits in bytes 3 to 6, high byte first, which is why
                        // the data must be longer than 6 bytes.
                        int chsum = (int)(UByte.ByteToLong(m.data[3])*16777216+ UByte.ByteToLong(m.data[4])*65536+UByte.ByteToLong(m.data[5])*256+UByte.ByteToLong(m.data[6]));
                        if (chsum != oled.mTotalSum)
                        {
                            // total checksum differs: request the hashes of all parts
                            SendMsg(BusCommands.ProgrammMem, (byte) -1);
                            break;
                        }
                        oled.SetPage((byte)0,false);
                        oled.UpdateAll(false,false);
                    }
                    break;
                
                // The reply carries the six ID bytes from GetMsgData.
                case BusCommands.TeletouchCode:
                        this.SendMsg(BusCommands.TeletouchCode,(byte)0);
                    break;

                case BusCommands.StatusKeys:
                {
                    // Status reports from ACC modules are ignored.
                    if( m.group == BusGroups.ACC ) break;
                    byte index;
                    // For ANA modules, data[0] is the sensor index and data[1] the setting;
                    // UpdateSetting gets the StatusKeys command itself.
                    if( m.group == BusGroups.ANA )
                    {
                        index = m.data[ 0 ];
                        if(  mSensorzones.containsKey( new Byte( index ) ) )
                            ( ( TempSensor ) mSensorzones.get( new Byte( index ) ) ).UpdateSetting( m.command, m.data[ 1 ] );
                        else
                            TDSMain.cu.log.Log(LogNr.Warning,"Process input no sensor defined for interface " + busadr.bus + "." + busadr.address);
                    }
                    else
                    {
                        // simulate key presses for inputs whose state changed
                        Button DummyBtn;
                        for( int keys = 0; keys < 8 ; keys++ )
                        {
                            DummyBtn = ( Button ) mButtons.get( new Byte( (byte)keys ) );
                            // Bit k of data[0] is the current state of input k, and a button is
                            // only touched when that state differs from mPressed. Example: data[0]
                            // = 0x05 with button 0 up and button 1 down gives a press for 0 and a
                            // release for 1.
                            if( ( DummyBtn != null ) && ( DummyBtn.mPressed != (( 1 == ( ( m.data[0] >> keys) & 0x1 )) )) )
                            {
                                byte [] DummyData = new byte[]{(byte)0};
                                TDSInputMessage DummyMsg = new TDSInputMessage( busadr, BusCommands.SwitchPressed,DummyData);
                                DummyMsg.group = BusGroups.TPT;
                                // One message object is reused. A release is sent as
                                // SwitchReleased; a press is sent as SwitchPressed and then again
                                // as SwicthVeryLongPressed.
                                if( DummyBtn.mPressed )
                                {
                                    DummyMsg.command = BusCommands.SwitchReleased;
                                    DummyBtn.ProcesKey( DummyMsg );
                                }
                                else
                                {
                                    DummyBtn.ProcesKey( DummyMsg );
                                    DummyMsg.command = BusCommands.SwicthVeryLongPressed;
                                    DummyBtn.ProcesKey( DummyMsg );
                                }
                            }
                        }
                    }
                }
                break;

                // Every zone whose mParam equals data[0] gets the source in data[1], so more than
                // one zone can change.
                case BusCommands.AudioFunction:
                {
                    Enumeration ee=mAudiozones.elements();
                    while (ee.hasMoreElements())
                    {
                        AudZone az=(AudZone)ee.nextElement();
                        if (az.mParam == m.data[0])
                        {
                            az.SetAudioSource(m.data[1]);
                        }
                    }
                    break;
                }

                case BusCommands.AnalogInputChange:
                case BusCommands.AnalogTotal: //Pulssensor
                {
                    // For ACC modules these commands carry a tag read instead of sensor values.
                    if( m.group == BusGroups.ACC ) // tag command
                    {
                        ProcesTag( m );
                        break;
                    }
                    // Two-byte form: sensor index, then one unsigned byte value.
                    if( m.data.length == 2 )
                    {
                        byte index = m.data[ 0 ];
                        if (  mSensorzones.containsKey( new Byte( index ) ) )
                        {
                            ( ( Sensor ) mSensorzones.get( new Byte( index ) ) ).UpdateValueTDSByte( UByte.ByteToShort( m.data[ 1 ] ) );
                        }
                        else
                        {
                            TDSMain.cu.log.Log(LogNr.Warning,"Process input no sensor defined for interface " + busadr.bus + "." + busadr.address);
                            break;
                        }
                    }
                    else
                    {
                    	// Otherwise data[0] is a mask of sensors 0 to 7, and a two-byte value
                    	// follows for each set bit in ascending order. Example: mask 0x05 takes
                    	// sensor 0 from bytes 1 and 2 and sensor 2 from bytes 3 and 4.
                    	int indexen = m.data[ 0 ];
                    	byte index;
                    	int val;
                    	int ctr=0;
                    	for( index=0; index < 8; index++ )
                        {
                            if(( indexen & (1<<index)) > 0 )
                            {
                                // Read as unsigned, high byte first, from 0 to 65535; the update
                                // casts it to short, so values above 32767 arrive negative.
                                val= UByte.ByteToShort(m.data[ctr+1])*256+UByte.ByteToShort(m.data[ctr+2]);
                                if( mSensorzones.containsKey( new Byte( index ) ) )
                                {
                                   // A NODATA value sends the programming again, and the value is
                                   // still passed on to the sensor afterwards.
                                   if (val == Sensors.ERROR_NODATA) // no data from the module
                                    {
                                        TDSMain.cu.log.Log(LogNr.Warning,"Process input sensor received 'NO DATA' from " + busadr.bus + "." + busadr.address);
                                        ProgramInterface(m.data);
                                    }

                                    // AnalogTotal updates a running total, so the sensor at that
                                    // index must be a PulseSensor.
                                    if (m.command == BusCommands.AnalogInputChange) {
                                       	( ( Sensor ) mSensorzones.get( new Byte( index ) ) ).UpdateValueShort((short)val );
                                    }
                                    else 
                                    {
                                    	((PulseSensor)(mSensorzones.get(new Byte (index)))).UpdateTotal ((short)val);
                                    }
                                }
                               else
                               {
                               		if( val != Sensors.ERROR_NODATA )
                                       	TDSMain.cu.log.Log(LogNr.Warning,"Process input sensor not in interface " + 
                                       			busadr.bus + "." + busadr.address + ", index = " + index);
                               }
                                // The offset moves for every set bit, known sensor or not, so
                                // later values stay lined up.
                                ctr+=2;
                            }
                        }	
                    }
                    break;
                }

                case BusCommands.MotorSet: //motor stop
                    // A nonzero high nibble reports overheating, and the low nibble is then a mask
                    // of motors 0 to 3.
                    if ((m.data[0] & 0xf0) != 0)
                    {
                        int errors = m.data[0] & 0x0f;
                        TDSMain.cu.log.Log(LogNr.Warning, "Motor OVERHEAT  Motor OVERHEAT  Motor OVERHEAT");
                        Motor mt;
                        for ( byte j = 0; j < 4; j++)
                        {
                            if ((errors & (1 << j)) != 0)
                            {
                                mt=(Motor)mMotors.get( new Byte(j) );
                                if (mt == null)
                                {
                                    TDSMain.cu.log.Log(LogNr.Warning, "Motor niet gevonden op interface " + this.name + ", nr = " + j);
                                    // A motor missing for a set bit ends all handling, so any
                                    // motors for higher bits are not turned off.
                                    return;
                                }
                                mt.setOff();
                                mt.SetError(Errors.ERROR_DEV_OVERHEAT);
                            }
                        }
                    }
                    else
                    {
                        // A normal stop report carries the motor index in the low nibble, and that
                        // motor is turned off.
                        byte index;
                        index = (byte)(m.data[0]&0x0f);
                        Motor mt;
                        mt=(Motor)mMotors.get( new Byte(index) );
                        if (mt == null)
                        {
                            TDSMain.cu.log.Log(LogNr.Error, "Motor niet gevonden op interface " + this.name + ", nr = " + index);
                            break;
                        }
                        mt.setOff();
                    }
                    break;

                case BusCommands.FunctionSet:
                {
                    if( mScreen != null )
                        mScreen.FunctionSet( m.data );
                    break;
                }

                // data[0] is the dimmer index and data[1] its level read as unsigned; an unknown
                // index throws and ends in the outer catch.
                case BusCommands.DimmerSet:
                    byte [] DimTgt = m.data;
                    ( (Dimmer) mDimmers.get( new Byte( DimTgt[ 0 ]) ) ).SetState( UByte.ByteToShort( DimTgt[1] ) );
                    break;

                // Both commands carry index and value, passed with the command so the TempSensor
                // can tell target from setting.
                case BusCommands.SensTarget:
                case BusCommands.SensSetting:
                {
                    byte index = m.data[ 0 ];
                    if(  mSensorzones.containsKey( new Byte( index ) ) )
                        ( ( TempSensor ) mSensorzones.get( new Byte( index ) ) ).UpdateSetting( m.command, m.data[ 1 ] );
                    else
                        TDSMain.cu.log.Log(LogNr.Warning,"Process input no sensor defined for interface " + busadr.bus + "." + busadr.address);
                    break;
                }

                case BusCommands.DispData:
                {
                    Enumeration ee;

                    // data[1] is a signed byte, so this branch covers only 100 to 127; zones get
                    // the whole message, and sources get it otherwise.
                    if( m.data[ 1 ] >= 100 )
                    {
                        ee=mAudiozones.elements();
                        while (ee.hasMoreElements())
                        {
                            AudZone az=(AudZone)ee.nextElement();
                            if (az.mParam == m.data[0])
                            {
                                az.SetZoneInfo( m.data );
                            }
                        }
                    }
                    else
                    {
                        ee=mAudiosources.elements();
                        while (ee.hasMoreElements())
                        {
                            AudSource as=(AudSource)ee.nextElement();
                            if (as.mParam == m.data[0])
                            {
                                as.SetSourceInfo( m.data );
                            }
                        }
                    }
                    break;
                }

                case BusCommands.RegisterState:
                {
                    // first byte is the register offset
                    if (m.data.length < 1 || m.data[0] < 0)
                    {
                        TDSMain.cu.log.Log(LogNr.Error, "Interface ProcessInput: invalid register offset from Interface " + name);
                        break;
                    }
                    // data[0] is an offset, and the payload is copied to that position in a new
                    // array. Example: {4, a, b} gives six bytes, zero at 0 to 3 and a, b at 4 and
                    // 5.
                    byte [] StateRegisters = new byte[m.data[0] + m.data.length - 1];
                    System.arraycopy(m.data, 1, StateRegisters, m.data[0], m.data.length - 1);
                    // The new array replaces the stored registers for this address, so registers
                    // outside the copied range read as zero.
                    TDSMain.cu.busses[busadr.bus].listener.mAdresInfo[UByte.ByteToShort(busadr.address)].mStateRegisters = StateRegisters;
                    break;
                }

                default:
                    TDSMain.cu.log.Log( LogNr.Error, "Interface ProcessInput:  buscommand not implemented " + m.command );
                    break;
            }
        }
        catch( Exception e )
        {
            TDSMain.cu.log.Log( LogNr.Error, "Interface ProcessInput:  buscommand exited " + m.command + " from/for Interface " + name + "(" +e.getMessage()+" "  + e.getLocalizedMessage() + ")" );
            e.printStackTrace();
        }
    }

    /**
     * Maps a key event to a remote-control target or to a button. Remote groups RC_S2, RC_HF,
     * RC_RGB and RC_GN with temperature keys are handled and returned at once. Other events get a
     * 0-based key, shifted by the Oled page, and reach the button in the finally block.
     */
    public void ProcessKeyPress( TDSInputMessage m )
    {
        Button btn = null;
        boolean isButton = false;
        
        // Every return inside the try still runs the finally block, which logs the event unless a
        // button was found.
        try
        {
            if ( m == null)
            {
                TDSMain.cu.log.Log(LogNr.Error, "ProcessKeyPress no message!");
                return;
            }
            if ( m.data == null )
            {
                TDSMain.cu.log.Log(LogNr.Error,"ProcessKeyPress no data in message!");
            	return;
            }
            byte ActSw = m.data[0];

            // Only three key codes work on RC_S2, each choosing one audio source; other commands,
            // such as very long presses, are ignored.
            if (m.group == BusGroups.RC_S2)
            {
                if( m.command != BusCommands.SwitchPulse && m.command != BusCommands.SwitchPressed
                                && m.command != BusCommands.SwitchReleased )
                    return;
                byte aud_fnc;
                if (ActSw == 14)
                {
                    aud_fnc = Actions.AUDIOSRC6_VID;
                }
                else if (ActSw == 16)
                {
                    aud_fnc = Actions.AUDIOSRC7_SAT;
                }
                else if (ActSw == 9)
                {
                    aud_fnc = Actions.AUDIOSRC8_AUX;
                }
                else
                    return;
                if( mAudio != null )
                    mAudio.Do( m.command, aud_fnc, (byte)-1 );
                return;
            }
            else if (m.group == BusGroups.RC_HF)
            {
                if( m.command != BusCommands.SwitchPulse && m.command != BusCommands.SwitchPressed
                    && m.command != BusCommands.SwitchReleased )
                    return;
                // remote key code -> audio function
                byte [ ]ConvRCAudio = new byte [ ]{
                    78, 79, 80, 81, 82, 83, 84, 85, 86, 87,
                    40, 41, 42, 37, 32, 38, 33, 39, 34, 77,
                    71, 72, 73, 88, 89, 0, 0, 0, 0, 0,
                    0, 120, 121, 122, 123, 124, 125, 126, 127, -128
                };
                // The key code indexes the table directly; codes outside it, or no audio zone, do
                // nothing.
                if (mAudio != null && ActSw >= 0 && ActSw < ConvRCAudio.length)
                    mAudio.Do( m.command, ConvRCAudio[ ActSw ], (byte)-1 );
                return;
            }
            else if( m.group == BusGroups.RC_RGB )
            {
                if( mRGB != null )
                {
                    if( ActSw >=0 && ActSw <= 9 )
                    {
                        // Digit keys pick a color: key 1 gives mColors[0] and key 9 gives
                        // mColors[8], while key 0 wraps to mColors[9]. An empty color slot is
                        // ignored.
                        int index = ActSw - 1;
                        if( index == -1 )
                            index = 9;
                        Color c = Globals.mColors[index];
                        if( c != null )
                        {
                            // The chosen color is passed as red, green and blue bytes.
                            mRGB.Do( m.command, (byte)2, (byte)-1, (byte)0x44,
                                            new byte [] { (byte)c.getRed(), (byte)c.getGreen(), (byte)c.getBlue() } );
                        }
                        return;
                    }
                    else if( ActSw == 0x24 )
                    {
                        mRGB.PrevColor();
                        return;
                    }
                    else if( ActSw == 0x26 )
                    {
                        mRGB.NextColor();
                        return;
                    }
                    else if( ActSw == 0x23 )
                    {
                        mRGB.DimStepUp();
                        return;
                    }
                    else if( ActSw == 0x27 )
                    {
                        mRGB.DimStepDown();
                        return;
                    }
                    else if( ActSw == 0x25 )
                    {
                        mRGB.DimToggle();
                        return;
                    }
                }
                return;
            }
            else if( m.group == BusGroups.RC_GN && ( ActSw == 0x9 || ActSw == 0xe ) )
            {
                if( m.command != BusCommands.SwitchPulse && m.command != BusCommands.SwitchPressed )
                    return;
                if( mSens != null )
                    mSens.Do( m.command, Actions.TEMPUP, (byte)-1 );
                return;
            }
            else if( m.group == BusGroups.RC_GN && ( ActSw == 0xb || ActSw == 0x10 ) )
            {
                if( m.command != BusCommands.SwitchPulse && m.command != BusCommands.SwitchPressed )
                    return;
                if( mSens != null )
                    mSens.Do( m.command, Actions.TEMPDOWN, (byte)-1 );
                return;
            }
            else if( ( busadr.bus != 0 || busadr.address != 0 ) && ( ( mOption & 1 ) == 0 ) &&
                     ( m.group == BusGroups.RC || m.group == BusGroups.RC_GN ) )
            {
                TDSMain.cu.log.Log(LogNr.Warning,"Input: geen IR toegestaan");
                return;
            }
            // Key codes start at 1 and button keys at 0.
            ActSw--;
            if( m.group == BusGroups.RC )
            {
                // RC keys outside the eight inputs go to the Oled remote handler with the original
                // code and leave night mode; other displays drop them.
                if( ActSw < 0 || ActSw >= 8 )
                {
                    if( mLcd != null && mLcd.getClass() == Oled.class )
                    {
                        mLcd.HandleRemote( ActSw+1 );
                        this.SetFBLedsNightMode(false);
                    }
                    return;
                }
                // An Oled shows pages of eight buttons: page 2 with key 3 (ActSw 2 here) reaches
                // button 18.
                if( mLcd!= null && mLcd.getClass() == Oled.class)
                    ActSw += ( mLcd.mPageNr * 8 );

            }
            else
                this.SetFBLedsNightMode(false);
            // With no button at this key the method returns, and the event is only logged.
            btn = (Button)(mButtons.get(new Byte(ActSw)));

            if ( btn==null )
            {
                return;
            }
            // Only press and pulse events may change the Oled page.
            if ( mLcd != null && mLcd.getClass() == Oled.class && ( m.command == BusCommands.SwitchPressed || m.command == BusCommands.SwitchPulse) )
            {
            	mLcd.CheckPageWithInput(ActSw);
            }
            
            // Set last, so any earlier return or exception leaves the event unhandled by a button.
            isButton = true;

        }
        finally
        {
            // ProcesKey runs here, after the try body, so an exception from the button goes to the
            // caller. Remote keys, unknown keys and refused IR all get a B; log line instead.
            if (isButton)
            {
                btn.ProcesKey(m);
            }
            else if (m != null && m.data != null)
            {
                TDSMain.cu.log.Log(LogNr.TDS,"B;" + m.busaddress.GetLogString() + ";" + m.data[0] + ";" + m.command + ";" + m.group);
            }
        }
    }
    /**
     * Checks a tag read against the card list and answers the reader with the LCDString reply 10
     * (granted) or 11 (denied).
     */
    private void ProcesTag( TDSInputMessage m )
    {
        boolean Toegang = false;
        Card c = null;
        
        // Byte 0 must be 0; byte 1 is not read.
        if( m.data[ 0 ] != 0 )
        {
            TDSMain.cu.log.Log( LogNr.Error, "Checking card/tag wrong message!" );
            return;
        }

        // Tag id from bytes 2 to 4, high byte first: 0x01 0x02 0x03 gives 66051.
        int id = UByte.ByteToShort( m.data[ 2 ] ) * 65536 + UByte.ByteToShort( m.data[ 3 ] ) * 256 + UByte.ByteToShort( m.data[ 4 ] );

        for( int i = 0; i < TDSMain.cu.cards.size(); i++ )
        {
            if( ((Card)TDSMain.cu.cards.get(i)).mID == id )
            {
                c = (Card)TDSMain.cu.cards.get( i );
                // A card grants access when mReader is -1 (any reader) or when reader, bus and
                // central all match this module. A card with the same id but for another reader
                // does not stop the search.
                if( c.mReader == -1
                    || ( c.mReader == busadr.address && c.mBus == busadr.bus && c.mCentrale == busadr.mCentrale ) )
                {
                    Toegang = true;
                    break;
                }
            }
        }
        // Stored before the decision, so both reply payloads report this id.
        mCardID = id;
        
        if( Toegang )
        {
            TDSMain.cu.log.Log( LogNr.TDS, "T;" + id + ";-1;" + busadr.GetLogString() );

            SendMsg( BusCommands.LCDString, (byte)10 );

            // The card names the input whose long-press action runs; a missing input is logged and
            // access still counts as granted.
            Button b = ( Button )mButtons.get( new Byte( c.mInput ) );
            if( b == null )
            {
                TDSMain.cu.log.Log( LogNr.Error, "Input not found for card, inpnr=" + c.mInput );
            }
            else
            {
                TDSMain.cu.log.Log( LogNr.TDS, "A;" + b.GetAddress().GetLogString() + ";" + b.mLang.mOutp.GetAddress().GetLogString() );
                b.mLang.Activate( 1 );
            }
        }
        else
        {
            TDSMain.cu.log.Log( LogNr.TDS, "T;" + id + ";0;" + busadr.GetLogString() );

            SendMsg( BusCommands.LCDString, (byte)11 );
        }
    }

    public boolean equals(Object o)
    {
        if (o== null || !(o instanceof Interface)) return false;
        Interface i=(Interface)o;
        // Two Interfaces are equal only when they hold the same BusAddress object; matching
        // numbers in different objects do not count.
        return( this.busadr == i.busadr );
    }

    /**
     * Modules on bus 0 get SetError(ERROR_NO), which SetError passes on to the devices as 0 when
     * the value is at most 100.
     */
    public void Start()
    {
        if (busadr.bus==0)
            this.SetError(Errors.ERROR_NO);
    }
    /**
     * Sends the programming sequence for this module's style. msgdata is only checked by
     * AURUS_OLED, which asks for Ready again when it is null. Styles not listed only log a
     * warning.
     */
    public void ProgramInterface( byte [ ] msgdata )
    {
    	switch ( style)
    	{
            // These styles get no programming, only the I; log line.
            case Interfaces.REMOTE:
            case Interfaces.CARDREADER:
            case Interfaces.BOSE:
            case Interfaces.BOSEEXT:
            case Interfaces.SERVUS:
            case Interfaces.ILLUS:
            case Interfaces.PROXIMITY:
            case Interfaces.LIFESTYLE:
            case Interfaces.LIFESTYLE2:
            case Interfaces.RS232:
                TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
                break;
        	// Button panels get the display texts first, the LED status if they have feedback,
        	// then the DIRECT and INVERT bytes, and for some styles the OPTION or SECINT data
        	// last.
        	case Interfaces.TP2B:
        	case Interfaces.TP4B:
            case Interfaces.TPLCD:
            case Interfaces.ITALY:
          	case Interfaces.TP8B:
          	case Interfaces.DIGINP:
            case Interfaces.DIGINP_I:
            case Interfaces.TPLI:
            case Interfaces.INPUTS1:
            case Interfaces.INPUTS2:
            case Interfaces.INPUTS3:
            case Interfaces.INPUTS4:
            case Interfaces.GALAXY:
            case Interfaces.TPITVFD:
            case Interfaces.DIGINPFB:
            case Interfaces.LATUS1:
            case Interfaces.LATUS2:
            case Interfaces.LATUSLCD1:
            case Interfaces.LATUSLCD2:
            case Interfaces.Cookie:
            case Interfaces.Cookie_FB:
                if ( this.hasLCD() )
                {
                    // New-protocol displays get DispData 0 and one DispData per line of a Message
                    // device, numbered from 1; older ones get LCDString 1 and 2.
                    if (mLcd.mNewProtocol)
                    {
                        SendMsg (BusCommands.DispData,(byte)0);
                        //Message types program their texts like displays
                        if (mLcd != null && (mLcd.mActDev instanceof Message))
                        	for ( byte i = 0; i < ((Message)mLcd.mActDev).LineCount(); i++)
                        		SendMsg (BusCommands.DispData,(byte)(i+1));
                    }
                    else
                    {
                        SendMsg (BusCommands.LCDString,(byte)1);
                        SendMsg (BusCommands.LCDString,(byte)2);
                    }
                }
                if (this.hasFeedBack) SendMsg (BusCommands.SetLedStatus,(byte)0);
                TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
          		SendMsg (BusCommands.Programm,ProgCommands.DIRECT);
          		SendMsg (BusCommands.Programm,ProgCommands.INVERT);
                switch (style)
                { case Interfaces.INPUTS1:
                  case Interfaces.INPUTS2:
                  case Interfaces.INPUTS3:
                  case Interfaces.INPUTS4:
                  case Interfaces.LATUSLCD1:
                  case Interfaces.LATUSLCD2:
                  case Interfaces.LATUS1:
                  case Interfaces.LATUS2:
                    SendMsg(BusCommands.Programm, ProgCommands.OPTION);
                  break;
                  case Interfaces.GALAXY:
                    SendMsg(BusCommands.Programm, ProgCommands.SECINT);
                  break;
                }
                break;
            // Analog input modules only need the sensor programming.
            case Interfaces.ANAINP:
            case Interfaces.ANAINP_I:
            case Interfaces.INPUTSA:
            case Interfaces.TDS12310:
            case Interfaces.TDS12309:
                TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
                SendMsg (BusCommands.Programm,ProgCommands.ANAINP);
                break;
            // TELTO only gets the LED status, with no I; log line.
            case Interfaces.TELTO:
                this.SendMsg(BusCommands.SetLedStatus,(byte)0);//leds
                break;
            // DIGINP_16A first sends the clock's FunctionSet message straight to its bus, then
            // gets the same programming as DIGINP_16B.
            case Interfaces.DIGINP_16A:
            {
                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.FunctionSet, TDSMain.cu.mClock, (byte) 0);
                TDSMain.cu.busses[busadr.bus].send(omsg);
            }
                // fall through
            case Interfaces.DIGINP_16B:
                TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
                SendMsg (BusCommands.Programm,ProgCommands.DIRECT);
                SendMsg (BusCommands.Programm,ProgCommands.INVERT);
                // Sensor programming is only sent when some sensor was set.
                if (!mSensorzones.isEmpty()) SendMsg (BusCommands.Programm,ProgCommands.ANAINP);
                break;
            case Interfaces.AIRZONE:
                TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
                // ADRESCNT goes out only for a positive option byte, SENSINP always.
                if (mOption > 0) SendMsg (BusCommands.Programm,ProgCommands.ADRESCNT);
                SendMsg (BusCommands.Programm,ProgCommands.SENSINP);
          		break;
            // These styles get nothing.
            case Interfaces.DAIKIN:
            case Interfaces.MITSUBISHI:
                break;
        	// AURUS sends buttons, LEDs and sensors, in that order.
        	case Interfaces.AURUS:
                SendMsg (BusCommands.Programm,ProgCommands.BUTTON);
                SendMsg (BusCommands.SetLedStatus,(byte)0);
                SendMsg (BusCommands.Programm,ProgCommands.ANAINP); //Sensors
            	TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
        		break;
            // After LEDs and sensors, ProgrammMem 0 asks for the Oled info block.
            case Interfaces.AURUS_OLED:
                SendMsg(BusCommands.SetLedStatus, (byte) 0);
                SendMsg(BusCommands.Programm, ProgCommands.ANAINP);
                SendMsg(BusCommands.ProgrammMem, (byte) 0);
                TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
                if(msgdata==null) SendMsg(BusCommands.Ready, (byte) 0);
                break;
        	// Relay modules get a single RelaySet with the current state of every relay.
        	case Interfaces.MICOUT1:
        	case Interfaces.MICOUT2:
        	case Interfaces.MICOUT3:
        	case Interfaces.OUT08R:
        	case Interfaces.OUT08RCO:
        	case Interfaces.OUT08SSR:
        	case Interfaces.OUT08SSRD:
        	case Interfaces.TDS13500:
            case Interfaces.TDS13502:
            case Interfaces.TDS13501:
            case Interfaces.TLREL:
                SendMsg (BusCommands.RelaySet,(byte)0);
                break;
            // TLDIM also sends ADRESCNT, then runs the dimmer sequence below.
            case Interfaces.TLDIM:
                TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
                SendMsg (BusCommands.Programm,ProgCommands.ADRESCNT);
                // fall through
        	case Interfaces.DIMMOD:
        	case Interfaces.TDS13620: //dali
        	case Interfaces.BUSDIM8:
        	case Interfaces.MICROSDIM:
        	case Interfaces.DMXDIM:
        	{
        	    Dimmer d;
        		// Marking every dimmer invalid with Fnc LEVEL makes the command 20 sent last carry
        		// every dimmer's level.
        		for (Iterator en=mDimmers.values().iterator(); en.hasNext(); )
        		{
                    d=(Dimmer)en.next();
        			d.mInvalid = true;
        			d.Fnc=d.LEVEL;
        		}
                // Ramp tables and DIMSET go out before the levels.
                TDSMain.cu.log.Log(LogNr.TDS, "I;" + busadr.GetLogString());
                SendMsg(BusCommands.Programm, ProgCommands.DIMRMP1);
                SendMsg(BusCommands.Programm, ProgCommands.DIMRMP2);
                SendMsg(BusCommands.Programm, ProgCommands.DIMSET);
                // DALI modules also get ProgrammMem 0, whose payload is the DALI file.
                if (style == Interfaces.TDS13620) SendMsg(BusCommands.ProgrammMem, (byte) 0);
                SendMsg(BusCommands.DimmerSet, (byte) 0);
        		break;
        	}
            // Only running motors are resent; if none runs, Ready is sent.
            case Interfaces.MOTORMOD: //motors
            case Interfaces.MOTORDC:
            {
                boolean send= false;
                Enumeration e = mMotors.elements();
                while (e.hasMoreElements())
                {
                    Motor m = (Motor)e.nextElement();
                    if (m.mOn)
                    {
                        SendMsg(BusCommands.MotorSet,m.mIndex);
                        send = true;
                    }
                }
                if (!send) SendMsg(BusCommands.Ready, (byte)0);
                break;
            }
        	default:
                TDSMain.cu.log.Log(LogNr.Warning,"No Programming info for interface: " + this.name);
        		break;
    	}
    }
    /**
     * Sends PROGZERO, which sets all eight program bytes to zero.
     */
    public void ClearInterfaceProgram()
    {
        SendMsg(BusCommands.Programm,ProgCommands.PROGZERO);
    }
    
    /**
     * Passes the error to every device in every map, but values of 100 or less (negatives
     * included) reach the devices as 0, so only 101 to 127 pass on. Example: SetError(50) stores
     * 50 and gives each device 0.
     */
    public void SetError( byte err )
    {
        mError = err;
        if( mError <= 100 )
        {
            err = 0;
        }

        for ( Enumeration e = mRelais.elements(); e.hasMoreElements(); ) 
        {
            TTDevice dev=(TTDevice) e.nextElement();
            dev.SetError(err);
        }
        for ( Iterator e = mDimmers.values().iterator(); e.hasNext(); ) 
        {
            TTDevice dev=(TTDevice) e.next();
            dev.SetError(err);
        }
        for ( Enumeration e = mMotors.elements(); e.hasMoreElements(); ) 
        {
            TTDevice dev=(TTDevice) e.nextElement();
            dev.SetError(err);
        }
        for ( Enumeration e = mButtons.elements(); e.hasMoreElements(); ) 
        {
            TTDevice dev=(TTDevice) e.nextElement();
            dev.SetError(err);
        }
        for ( Enumeration e = mSensorzones.elements(); e.hasMoreElements(); ) 
        {
            TTDevice dev=(TTDevice) e.nextElement();
            dev.SetError(err);
        }
        for ( Enumeration e = mAudiozones.elements(); e.hasMoreElements(); ) 
        {
            TTDevice dev=(TTDevice) e.nextElement();
            dev.SetError(err);
        }
        for ( Enumeration e = mAudiosources.elements(); e.hasMoreElements(); ) 
        {
            TTDevice dev=(TTDevice) e.nextElement();
            dev.SetError(err);
        }
    }
    /**
     * One bit per input for the LEDs: a nonzero toestand lights it, except state 3, which stays
     * dark. Night mode gives 0 without looking at any button.
     */
    public byte GetLedStatusByte()
    {
    	int startbtn;
        Button r; 
    	byte st = 0;
    	byte stbyte=0;
    	if (mFBLedsNightMode) return 0;
    	try
    	{
    		if (this.mLcd!=null && mLcd.getClass() == Oled.class)
    		{
    			// An Oled uses only the eight buttons of the page shown: page 1 covers buttons 8
    			// to 15 as bits 0 to 7.
    			startbtn = mLcd.mPageNr * 8;
    			Button btn;
    			for (int b=0;b!=8;b++)
    			{
    				btn=(Button)(mButtons.get(new Byte((byte)(b+startbtn))));
    				if (btn!=null)
    				{
    					st=btn.toestand;
    					if (st==3) st=0;// st=3=error
    					if (st!=0) st=1;
    				} else st = 0;
    				stbyte |= st<<b;
    			}	
    		} else { 
    		for (Enumeration en=mButtons.keys();en.hasMoreElements();)
    		{
    			Byte b=(Byte)en.nextElement();
    			r=(Button)mButtons.get(b);
    			try
    			{
    				st=r.toestand;
    				if (st==3) st=0;// st=3=error
    				if (st!=0) st=1;
    			}
    			catch(Exception e){
    			}
    				// Without an Oled, bits follow the keys, and keys 8 or more are lost when the
    				// byte is narrowed.
    				stbyte |= st<<b.byteValue();
    		 }
    	}
    	}
    	catch (Exception e)
    	{
            TDSMain.cu.log.Log(LogNr.Error,"Error calculating Msg Leddata ");
    	}
    	return stbyte;
    }
    /**
     * One bit per input whose button has a nonzero FeedBackError, for keys 0 to 7 or the Oled page
     * shown. It is 0 when BlinkOnError is off or night mode is on.
     */
    public byte GetLedPinkByte()
    {
        int startbtn = 0;
        Button btn;
        byte err=0;
        byte stbyte=0;


        if ( Globals.BlinkOnError == false || this.mFBLedsNightMode )
        {
            return stbyte;
        }

        try
        {
            if (this.mLcd!=null && mLcd.getClass()==Oled.class)
            {
                startbtn =mLcd.mPageNr*8;
            }
            for (int b=0;b!=8;b++)
            {
                btn=(Button)(mButtons.get(new Byte((byte)(b+startbtn))));
                if (btn!=null)
                {
                    if (btn.FeedBackError==0)
                    {
                        err=0;
                    }   else
                    {  err=1;
                    }
                }
                else
                {
                    err=0;
                }
                stbyte |= err<<b;
            }
        }
        catch (Exception e)
        {
            TDSMain.cu.log.Log(LogNr.Error,"Error calculating Msg Led Pink data ");
        }
        return stbyte;
    }

    public void Stop()
    {
    }

    /**
     * Returns the name only, as used in log lines.
     */
    public String toString()
    {
        return this.name;
    }

}
