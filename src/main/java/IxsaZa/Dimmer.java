package IxsaZa;

import Constants.Actions;
import Constants.Errors;
import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.Globals;
import Main.TDSMain;
import Main.UByte;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.util.Enumeration;

/**
 Description: dimmer
 */

public class Dimmer extends TTDevice {
    public final byte NOTBUSY = 0x00;
    public final byte LEVEL = 0x10;
    public final byte MANUALGO = 0x20;
    public final byte MANUALUP = 0x30;
    public final byte MANUALDOWN = 0x40;
    public final byte MANUALSTOP = 0x50;
    public final byte MANUALRAMP = LEVEL;

    protected boolean mTimed = true;
    protected byte lastLvl = 100;

    private byte[] mBallastErrors = null;
    public boolean mInvalid;
    public byte LastFade = 0;       //bit 0-4 ramp speed index, bit 4 set for manual dimming
    //bit 6 ramp timer running, bit 7 ramping up

    public byte Fnc;
    public byte loops;
    public byte mIndex;
    protected long TargetTime;


    /**
     Constructor van dimmer
     **/
    public Dimmer(byte cen, String dname, short dnbr, byte index) {
        name = dname;
        adr = new TTAddress(cen, TTDevs.DIM, dnbr);
        mIndex = index;
        if (adr.centrale == TDSMain.cu.cpu) { // restore the saved level if this CPU controls the dimmer
            // Only the first byte of the backup is used, as the level.
            byte[] temp = TDSMain.cu.mBackUp.get(adr); // gets the brightness value from the backup

            if (temp != null)
                toestand = temp[0];
        } // if centrale
        Fnc = LEVEL;
        mInvalid = true;
    } // dimmer

    /**
     Executes a command on the dimmer; forwards it when the dimmer belongs to another central unit.
     **/
    public boolean Do(int cmd, byte act, byte lvl, byte option, byte[] data) {
        // Commands for another central unit are handed over whole and always report success.
        if (adr.centrale != TDSMain.cu.cpu) {
            TDSMain.cu.log.Log(LogNr.TDS, "C;" + adr.GetLogString() + ";" + adr.centrale);
            ((Centrale) TDSMain.cu.centrales.get(new Integer(adr.centrale))).Do(adr, cmd, act, lvl, option, data);
            return (true);
        }

        // This is the default bus command, while manual ramps and stops use 21; a cmd not handled
        // below leaves the target unchanged but still sends this get.
        byte buscmd = BusCommands.DimmerSet; // dimmer get

        // This starts as the old target and is replaced by the estimated level only while a ramp
        // is running.
        byte curstate = toestand;

        synchronized (this) {
            curstate = toestand;

            loops = 0x00;

            mInvalid = true;
            byte tempstate = toestand;

            // interpret the received command and convert to a TDS command
            switch (cmd) {
                case SetCommands.Off: // set dimmer off - timed OR free
                case SetCommands.TimedOff: {
                    Fnc = LEVEL;
                    tempstate = NOTBUSY;
                    break;
                } // off

                case SetCommands.Toggle: // run channel forever
                case SetCommands.Start: { // set channel to ON
                    Fnc = LEVEL;

                    // Unlisted acts, and the ramp acts under 0x01, leave the target unchanged.
                    switch (act) {
                        case Actions.TOGGLE:
                        case Actions.DIM: {
                            // toggle between off and the last level
                            if (toestand > NOTBUSY) {
                                tempstate = 0x00;
                            } else {
                                tempstate = lastLvl;

                            }

                            break;
                        }

                        case Actions.DIMUPDOWN: { // reverse the ramp direction
                            if (cmd == SetCommands.Start) {
                                loops = 0x04;
                                //check LastFade for direction before changing
                                if (((LastFade & 0x80) == 0x80 && toestand != 0x00) || toestand == 100) {
                                    Fnc = MANUALDOWN;
                                    tempstate = 0x01;
                                    buscmd = BusCommands.DimManual;
                                } else {
                                    Fnc = MANUALUP;
                                    tempstate = 0x64;
                                    buscmd = BusCommands.DimManual;
                                }
                            }
                            break;
                        }
                        case Actions.DIMUP: {  // ramp up to 100%
                            if (cmd == SetCommands.Start) {
                                // When already at full, this returns before anything is sent or
                                // stored.
                                if (toestand == 100)
                                    return (true);
                                Fnc = MANUALUP;
                                tempstate = 0x64;
                                buscmd = BusCommands.DimManual;
                            }
                            break;
                        }
                        case Actions.DIMDOWN: { // ramp down
                            if (cmd == SetCommands.Start) {
                                // When already off, this returns before anything is sent or
                                // stored.
                                if (toestand == 0)
                                    return (true);
                                Fnc = MANUALDOWN;
                                tempstate = 0x01;
                                buscmd = BusCommands.DimManual;
                            }
                            break;
                        }

                        case Actions.DIMLVLLAST:
                            //special case to go to last fade brightnessvalue
                            tempstate = lastLvl;
                            break;

                        case Actions.DIMLVL:
                            //special case to go to fade brightness value
                            tempstate = lvl;
                            break;

                        case Actions.DIMLVLOFF:
                            //toggle between off and the given brightness value
                            if (toestand > 0x00) {
                                tempstate = 0x00;
                            } else {
                                tempstate = lvl;
                            }
                            break;
                        // At or above the last level this goes to full, otherwise back to the last
                        // level.
                        case Actions.DIMLVLLAST100:
                            //special case to go to max(100) or back to last fade brightness value and vice versa
                            if (toestand >= lastLvl)
                                tempstate = 100;
                            else
                                tempstate = lastLvl;
                            break;

                    } // switch act

                    break;        // run channel, set channel = ON
                }

                case SetCommands.Stop: {
                    // A stop keeps the current target and only sends bus command 21; any other act
                    // is refused.
                    switch (act) {
                        case Actions.DIMUPDOWN: {
                            Fnc = MANUALSTOP;
                            buscmd = BusCommands.DimManual;
                            break;
                        }
                        case Actions.DIMDOWN: {
                            Fnc = MANUALSTOP;
                            buscmd = BusCommands.DimManual;
                            break;
                        }
                        case Actions.DIMUP: {
                            Fnc = MANUALSTOP;
                            buscmd = BusCommands.DimManual;
                            break;
                        }
                        default: {
                            return (false);
                        } // anything else is an error
                    } // switch
                    break;
                } // stop
                case SetCommands.TimedOn:
                case SetCommands.MotionOn:
                case SetCommands.On: { // level, out of range means full
                    Fnc = LEVEL;

                    // lvl is signed, so bus values above 127 arrive negative and also count as
                    // full.
                    if (lvl >= 0 && lvl <= 100)
                        tempstate = lvl;
                    else
                        tempstate = 100;
                    break;
                } // level

                case SetCommands.VeryLong: // not supported on dimmers
                {
                    return (false);
                }

            } // switch for the command FNC


            // While a level set by a non-timed command is on, a timed off (0x06) is refused and a
            // timed level (0x07) is ignored; both leave toestand and mTimed as they were.
            if ((toestand != NOTBUSY) && (!mTimed)) {
                if (cmd == SetCommands.TimedOff) {
                    return (false);
                }
                if (cmd == SetCommands.MotionOn) {
                    return (true);
                }
            }

            // Only 0x05 and 0x07 mark the level as timed.
            if ((cmd == SetCommands.TimedOn) || (cmd == SetCommands.MotionOn)) {
                mTimed = true;
            } else {
                mTimed = false;
            }

            // estimate the current level of a running ramp

            long TimeToGo = 0;


            if ((LastFade & 0x40) == 0x40) {
                TimeToGo = (TargetTime - System.currentTimeMillis());
            }


            if (TimeToGo > 0) {

                // RampSpeeds100steps holds milliseconds per percent step, since TargetTime is
                // built from it. For example, at 20 ms per step with 600 ms left, 30 percent is
                // still to go, so a ramp up to 50 is estimated at 20.
                int RampTime100Millisec = Globals.RampSpeeds100steps[(LastFade & 0x1F)];
                float PercMilisec = (1 / ((float) RampTime100Millisec));
                int PercChanged = (int) (PercMilisec * TimeToGo);

                int Current;
                if ((LastFade & 0x80) == 0x80) {
                    // up
                    Current = toestand - PercChanged;
                } else {
                    //down
                    Current = toestand + PercChanged;

                }
                if (Current > 100)
                    Current = 100;

                if (Current < 0)
                    Current = 0;

                curstate = (byte) Current;
            }

            // This runs when the target changes or a ramp is still in progress; bit 7 marks
            // ramping up and bit 6 the running ramp timer.
            if ((toestand != tempstate) || (toestand != curstate)) {
                if (tempstate > curstate) {
                    LastFade = (byte) 0xC0;
                } else {
                    LastFade = (byte) 0x40;
                }


                if (buscmd != BusCommands.DimmerSet) {
                    // Manual ramps always use speed index 16 and ignore option.
                    LastFade = (byte) (LastFade | 0x10);
                } else // if tempstate > 0 -> ON
                {
                    if (tempstate > 0) {
                        // The low nibble of option picks the speed for switching on, the high
                        // nibble the speed for switching off.
                        LastFade = (byte) (LastFade | (byte) (option & (byte) 0x0F));
                        // lastLvl never drops below 10, so toggling back on restores at least 10
                        // percent.
                        if (tempstate > 10)
                            lastLvl = tempstate;
                        else
                            lastLvl = 10;
                    } else {
                        LastFade = (byte) (LastFade | (byte) ((option & 0xF0) >> 4));
                    }
                }


                long div;
                if (tempstate > curstate)
                    div = tempstate - (long) curstate;
                else
                    div = curstate - (long) tempstate;

                // The remaining ramp time is the level distance times the speed entry; for
                // example, 0 to 50 at 20 ms per step ends 1000 ms from now.
                TargetTime = System.currentTimeMillis() + (div * Globals.RampSpeeds100steps[(LastFade & 0x1F)]);

            } // current state versus target state

            // toestand holds the target level, not the current one; the current level is estimated
            // from TargetTime while bit 6 of LastFade is set.
            toestand = tempstate;

        } // synchronized

        // send the result on the bus
        if (buscmd == BusCommands.DimmerSet) {
            // A get (20) carries 0, while manual commands (21) carry mIndex.
            SendMsg(buscmd, (byte) 0x00);
        } else
            SendMsg(buscmd, mIndex);


        // Nothing is stored or reported when the new target equals the level before the call;
        // manual commands (21) go only to the update queue and skip UpdateParents.
        if (toestand != curstate) {
            TDSMain.cu.mBackUp.push(this);

            if (buscmd != BusCommands.DimManual) {
                UpdateParents(GenCons.UPDATE_STATE);
            } else {
                TDSMain.cu.updateQueue.push(this);
            }

        } // backup only if something was changed


        return (true);
    } // Do


    /**
     Functions to get states of the dimmer
     **/

    // get the target level in TDS formatted value
    public byte GetTdsTargetLvl() {
        // A negative toestand reads above 100 unsigned, and -1 then goes out as 0xFF; 50 percent
        // maps to PercTo255[50] = 127.
        if (UByte.ByteToShort(toestand) > 100) {
            TDSMain.cu.log.Log(LogNr.Error, "Target Level dimmer >100, target = " + toestand);
            return (-1);
        } else
            return (byte) PercTo255[toestand];
    }

    // get the target level in %
    public byte GetPercTargetLvl() {
        if (UByte.ByteToShort(toestand) > 100) {
            TDSMain.cu.log.Log(LogNr.Error, "Target Level dimmer >100, target = " + toestand);
            return 100;
        } else
            return toestand;
    }


    /**
     Checks whether the dimmer is in the state of the given function set
     **/
    public boolean IsState(TTFncSet fs, boolean FromButton) {
        // A device of a centrale that cannot be reached (error 3) matches every function set.
        if (mError == Errors.ERROR_DEV_CENTRAL)
        {
            return (true);
        }

        synchronized (this) {
            // From a button, toggle acts match whenever the dimmer is on at any level.
            if (((fs.mAct == Actions.DIM) || (fs.mAct == Actions.DIMLVLLAST) || (fs.mAct == Actions.DIMLVLLAST100)) && FromButton)
            {
                if (toestand > 0)
                    return (true);

                return false;
            }

            if ((fs.mAct == Actions.DIMUPDOWN) || (fs.mAct == Actions.DIMDOWN) ||
                    (fs.mAct == Actions.DIMUP))
            {
                if (toestand > 0)
                    return (true);
                return false;
            }

            // All other acts need the exact level.
            if (fs.mLvl == toestand) {
                return (true);
            }

            return (false);

        }
    }  //IsState


    public boolean getCondition(TTFncSet fs, byte con) {
        synchronized (this) // prevent the value from being updated during the analysis
        {
            // Both levels are compared as unsigned 0..255, and an unknown con yields false.
            short lvl = UByte.ByteToShort(fs.mLvl);
            short niv = UByte.ByteToShort(toestand);


            switch (con) {
                case Condition.GELIJK: //equal
                {
                    if (niv == lvl) return (true);
                    break;
                }
                case Condition.GROTER: //greater
                {
                    if (niv > lvl) return (true);
                    break;
                }
                case Condition.KLEINER: //less
                {
                    if (niv < lvl) return (true);
                    break;
                }
                case Condition.GROTER_G: //greater or equal
                {
                    if (niv >= lvl) return (true);
                    break;
                }
                case Condition.KLEINER_G: //less or equal
                {
                    if (niv <= lvl) return (true);
                    break;
                }
            } // switch
            return (false);
        } // synchronized
    } // getCondition


    public void SetState(int Lvl) {

        synchronized (this) // prevent the value from being updated during the analysis
        {

            // This converts a 0..255 bus value to percent, rounding to nearest; for example, 127
            // gives 12828/255 = 50 and 255 gives 100.
            Lvl = (Lvl * 100 + 128) / 255;
            toestand = (byte) Lvl;

            if (toestand > NOTBUSY) {
                if (toestand > 10)
                    lastLvl = toestand;
                else
                    lastLvl = 10;
            }

            // Only the direction bit is kept, which clears the timer bit and speed so no ramp is
            // estimated from here.
            LastFade = (byte) (LastFade & 0x80);

        } //synchronized

// push the result to the backup map
        TDSMain.cu.mBackUp.push(this);
        UpdateParents(GenCons.UPDATE_STATE);

    } //SetState


    /**
     This function performs the real Initialization on adress space
     **/
    public void Initialize() {
        if (TDSMain.cu.cpu == adr.centrale) // if the device is on the local CPU
        {
            SendMsg(BusCommands.DimmerSet, (byte) 0x00);
            UpdateParents(GenCons.UPDATE_STATE);
        }
    } // Initialize


    public byte[] GetMsgData(byte cmd, byte info) {
        // gets the message data for the CoProcessor if it is TDS device or for
        // the central unit if it is CAN device.
        // data outline is as follows:
        // byte 0 : function
        // byte 1 : first part of addres
        // byte 2 : second part (byte) of address
        // byte 3 : status
        // byte 4 : dim level (0..100)
        byte[] mess;

        if (cmd == BusCommands.ExtReport) {

            // This clamps the stored target itself, not just the message copy.
            if (UByte.ByteToShort(toestand) > 100)
                toestand = 100;

            mess = new byte[5]; // create a five lenght array for CAN
            mess[0] = adr.fnc; // function
            // The central unit fills the upper nibble of byte 1 and the number's high byte the
            // lower one, so numbers must stay below 0x1000; for example, centrale 2 and number
            // 0x0105 give 0x21, 0x05.
            mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & (short) 0xFF00) >> 8));
            // first part of addres
            mess[2] = (byte) (adr.number & (short) 0x00FF); // second part of addres
            mess[3] = mError; // device status
            mess[4] = toestand; // device status code

        } // condition on CAN protocol

        else if (cmd == BusCommands.DispReport) {

            if (UByte.ByteToShort(toestand) > 100)
                toestand = 100;

            long TimeToGo = 0;

            if ((LastFade & 0x40) == 0x40) {
                TimeToGo = (TargetTime - System.currentTimeMillis());
            }

            // While a ramp runs, three more bytes carry the estimated level and the ramp speed
            // entry, big-endian.
            if (TimeToGo > 0) {
                int RampTime100Millisec = Globals.RampSpeeds100steps[(LastFade & 0x1F)];
                float PercMilisec = (1 / ((float) RampTime100Millisec));
                int PercChanged = (int) (PercMilisec * TimeToGo);

                int Current;

                if ((LastFade & 0x80) == 0x80) //up
                {
                    Current = toestand - PercChanged;
                } else {
                    Current = toestand + PercChanged;
                }

                if (Current > 100)
                    Current = 100;

                if (Current < 0)
                    Current = 0;

                mess = new byte[8]; // create a eight lenght array for CAN
                mess[0] = adr.fnc; // function
                mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & (short) 0xFF00) >> 8));
                // first part of addres
                mess[2] = (byte) (adr.number & (short) 0x00FF); // second part of addres
                mess[3] = mError; // device status
                mess[4] = toestand; // device status code
                mess[5] = (byte) (Current); //current percentage
                mess[6] = (byte) (RampTime100Millisec >> 8); //ramplengte msb
                mess[7] = (byte) (RampTime100Millisec & 0x00FF); //ramplengte lsb
            } else {
                mess = new byte[5]; // create a five lenght array for CAN
                mess[0] = adr.fnc; // function
                mess[1] = (byte) ((adr.centrale << 4) | ((adr.number & (short) 0xFF00) >> 8));
                // first part of addres
                mess[2] = (byte) (adr.number & (short) 0x00FF); // second part of addres
                mess[3] = mError; // device status
                mess[4] = toestand; // device status code

            }

        } // condition on CAN protocol


        else {

            mess = new byte[3]; // create a three lenght array for TDS

            mess[0] = adr.fnc; // function
            mess[1] = (byte) (adr.number - 1); // device number
            // at this point we have to transform here the given %age as it is used with the CoProcessor
            if (UByte.ByteToShort(toestand) > 100)
                toestand = 100;
            // The CoProcessor takes the level scaled to 0..255 through PercTo255.
            mess[2] = (byte) PercTo255[toestand]; // device status code
        } // condition on TDS protocol

        return mess; // return the complete message

    } //GetMsgData


    // CCT output report
    public byte[] GetCCTOutputReport(byte info) {
        byte[] mess;

        // Unlike GetMsgData, this report gives the central unit and both address bytes a byte
        // each, and its level is always at most 100.
        mess = new byte[7];
        mess[0] = GuiConnection.CCTEOR; // CCT function
        mess[1] = adr.centrale; // central unit
        mess[2] = adr.fnc; // TDS function code
        mess[3] = (byte) ((adr.number & (short) 0xFF00) >> 8); // first part of addres
        mess[4] = (byte) (adr.number & (short) 0x00FF); // second part of addres
        mess[5] = mError; // device status
        mess[6] = GetPercTargetLvl(); // device status code

        return mess;

    } // GetCCTOutputReport


    public void UpdateParents(short Set) {
        boolean updateC = false;
        int j;

        // Bit 0 logs the new state and reports to the central units, while bits 0x100 and 0x200
        // report without logging.
        if (((Set & GenCons.UPDATE_STATE) == GenCons.UPDATE_STATE)) // device was modified, log the new state
        {
            TDSMain.cu.log.Log(LogNr.TDS, "S;" + adr.GetLogString() + ";" + toestand + ";" + LastFade);
            updateC = true;
        }

        if (((Set & GenCons.UPDATE_ERROR) == GenCons.UPDATE_ERROR))
            updateC = true;

        if (((Set & GenCons.UPDATE_CHILDCHANGED) == GenCons.UPDATE_CHILDCHANGED))
            updateC = true;

        if (updateC)
            UpdateCentralUnits();

        // Server clients get every update, whatever Set holds.
        if (TDSMain.cu.mServerMan != null && TDSMain.cu.mServerMan.mConnections.size() > 0) {
            TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, (byte) 0));
        }

        for (j = 0; j < TDSMain.cu.Servussen.size(); j++) {
            BusAddress servaddr = (BusAddress) TDSMain.cu.Servussen.get(j);
            if (servaddr != null) {
                Interface serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
                if (serv != null) {
                    int busadrserv = serv.GetAddress().bus;

                    Screen scr = serv.mScreen;
                    if (scr != null) {
                        // Only screens that list this device are sent the status, in the format
                        // their protocol expects.
                        if (scr.DevicesToUpdate.contains(this)) {
                            // send device status to BUS
                            TDSOutputMessage omsg;
                            if (scr.mNewProtocol)
                                omsg = new TDSOutputMessage(BusCommands.ExtReport, this, (byte) 1);
                            else
                                omsg = new TDSOutputMessage(BusCommands.Report, this, (byte) 1);
                            TDSMain.cu.busses[busadrserv].send(omsg);
                        }
                    } else {
                        TDSMain.cu.log.Log(LogNr.Error, "Servus interface no screen found");
                    }
                } else {
                    TDSMain.cu.log.Log(LogNr.Error, "Servus interface not found");
                }
            } else {
                TDSMain.cu.log.Log(LogNr.Error, "Interface not defined as Servus");
            }
        } // for j
        // The device is pushed on the update queue on every call.
        TDSMain.cu.updateQueue.push(this);
    } // UpdateParents


    /**
     Update f on central units
     **/
    protected void UpdateCentralUnits() {
        // Only the owning CPU reports the device to all central units.
        if (adr.centrale == TDSMain.cu.cpu) // if the device is on the local CPU
        {
            Centrale c;
            Enumeration e = TDSMain.cu.centrales.elements();

            while (e.hasMoreElements()) // send down dev st
            {
                c = (Centrale) e.nextElement();
                c.Report(adr); // updates central unit
            } // while
        } // if
    } // UpdateCentralUnit


    /**
     stores the ballast errors and derives the error state from them
     **/
    public void SetBallastErrors(byte[] bytes) {
        String tmp = "Setting ballast errors: ";
        if (bytes == null)
            tmp += "to no error";
        else
            for (int i = 0; i < bytes.length; i++)
                tmp += bytes[i] + ", ";

        TDSMain.cu.log.Log(LogNr.Debug, tmp);

        mBallastErrors = bytes;
        // Null clears the error; otherwise byte 1 becomes mError, so a non-null array needs at
        // least two entries.
        if (bytes == null)
            mError = 0;
        else
            mError = bytes[1];
    } // SetBallastErrors


    public static int ConvertDimValToPerc(int valb) {
        // Only the low 8 bits count, read unsigned.
        int val = UByte.ByteToShort((byte) valb);

        // An exact table match returns its percent; for example, 127 gives 50, while 128 is not in
        // the table and rounds to 50.
        for (int i = 0; i < PercTo255.length; i++)
            if (val == PercTo255[i])
                return i;

        //if we can't find a matching value just calculate it
        return Math.round(((float) val * 100.0f) / 255.0f);
    }


    /**
     * This table is indexed by percent 0..100, so callers must clamp to 100 first.
     */
    public static int[] PercTo255 = new int[]{
            0, 2, 5, 7, 10, 12, 15, 17, 20, 22, 25, 28, 30, 33, 35, 38, 40, 43, 45, 48, 51, 53, 56, 58, 61, 63, 66, 68, 71, 73, 76, 79, 81, 84, 86, 89, 91, 94, 96, 99, 102, 104, 107, 109, 112, 114, 117, 119, 122, 124, 127, 130, 132, 135, 137, 140, 142, 145, 147, 150, 153, 155, 158, 160, 163, 165, 168, 170, 173, 175, 178, 181, 183, 186, 188, 191, 193, 196, 198, 201, 204, 206, 209, 211, 214, 216, 219, 221, 224, 226, 229, 232, 234, 237, 239, 242, 244, 247, 249, 252, 255};
}
