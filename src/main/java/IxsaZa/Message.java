/*
 * Models a display message, alarm or e-mail device whose state byte toestand is -1 when on and 0
 * when off. Alarms switch between the two, while messages and e-mails are always kept marked on.
 * Do forwards a command to the central unit holding the lock when that is not this one; otherwise
 * it maps the command onto MessageOn or MessageOff. Switching on either sends mail or shows the
 * alarm on local LCDs and notifies GUIs, central units and servus screens through UpdateParents.
 * Every change is pushed to the backup that the constructor restores, and peer state is exchanged
 * through GetEthernetReport and ProcesEthernetMessage.
 */
package IxsaZa;

import Constants.GenCons;
import Constants.LogNr;
import Constants.SetCommands;
import Constants.TTDevs;

import Main.TDSMain;

import TaltaTo.GuiConnection;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.Interface;

import QuaneTia.EmailAddress;
import QuaneTia.MailMessage;

import VelleTec.BusCommands;
import VelleTec.TDSOutputMessage;

import java.util.ArrayList;
import java.util.Enumeration;

public class Message extends TTDevice {

    /**
     * Values for mMessageType; only ALARM keeps a real off state, because the constructor forces
     * the other two on.
     */
    public static byte MESSAGE = 0;
    public static byte ALARM = 1;
    public static byte EMAIL = 2;

    String mText1 = "";
    String mText2 = "";
    byte mBeeps;
    public byte mMessageType;
    /**
     * LCDs that show the alarm while it is on; AddLcd only accepts LCDs of this central unit.
     */
    ArrayList mLcds = new ArrayList();
    /**
     * Address strings for the e-mail type; MessageOn makes the first one the main recipient and
     * adds the rest.
     */
    ArrayList mRecipients = new ArrayList();
    public ArrayList mGuis = new ArrayList();

    public Message(String dname, byte cen, short dnbr, byte mess) {
        super();
        name = dname;
        adr = new TTAddress((byte) 0, TTDevs.TPDISP, dnbr);
        mMessageType = mess;
        // On the local central unit the first backed-up byte restores the previous state, so an
        // alarm that was on before a restart is still on and Initialize can display it again.
        if (cen == TDSMain.cu.cpu) {
            byte temp[] = TDSMain.cu.mBackUp.get(adr);
            if (temp != null) {
                toestand = temp[0];
            }
            LockThis();
        } else {
            toestand = 0;
        }
        mError = 0;
        if (mMessageType != ALARM) {
            toestand = -1; //messages and emails are always marked on
        }
    }

    /**
     * Index 1 sets the first line, used as the e-mail subject; any other index sets the second
     * line, used as the mail body.
     */
    public void SetText(String text, int index) {
        if (index == 1) {
            mText1 = text;
        } else {
            mText2 = text;
        }
    }

    public void SetBeeps(int b) {
        mBeeps = (byte) b;
    }

    public void AddLcd(LCD lcd) {
        if (lcd.adr.centrale == TDSMain.cu.cpu) {
            mLcds.add(lcd);
        }
    }

    public void AddMailRecipient(String text) {
        mRecipients.add(text);
    }

    public void AddGui(int nr) {
        mGuis.add(new Integer(nr));
    }

    @Override
    public boolean Do(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        // When another known central unit holds the lock, the command runs there and the returned
        // value only reflects the local copy of the state, true while it reads -1; a lock naming
        // an unknown central unit is taken over here and the command then runs locally.
        if (mLock != TDSMain.cu.cpu) {
            TDSMain.cu.log.Log(LogNr.TDS, "C;" + adr.GetLogString() + ";" + mLock);
            if (TDSMain.cu.centrales.containsKey(new Integer(mLock))) {
                ((Centrale) TDSMain.cu.centrales.get(new Integer(mLock))).Do(adr, cmd, act, lvl, opt, data);
                if (toestand == -1) {
                    return true;
                } else {
                    return false;
                }
            } else {
                TDSMain.cu.log.Log(LogNr.Warning, "Message Wrong Lock " + name);
                mLock = TDSMain.cu.cpu;
            }
        }
        byte tempstate = toestand;
        boolean result = false;
        switch (cmd) {
            case SetCommands.Off:
            case SetCommands.TimedOff:
                result = Off(cmd, act, lvl, opt, data);
                break;
            case SetCommands.Toggle:
            case SetCommands.Start:
                result = Toggle(act, lvl, opt, data);
                break;
            // Stop and VeryLong leave the state untouched and report false.
            case SetCommands.Stop:
                return false;
            case SetCommands.TimedOn:
            case SetCommands.MotionOn:
            case SetCommands.On:
                // A level of 0 turns the on family into Off, so an alarm can also be cleared by On
                // with level 0.
                if (lvl != 0) {
                    result = On(cmd, act, lvl, opt, data);
                } else {
                    result = Off(0, act, lvl, opt, data);
                }
                break;
            case SetCommands.VeryLong:
                return false;
            default:
                TDSMain.cu.log.Log(LogNr.Error, "Device " + name + "Wrong command: " + cmd);
                return false;
        }
        return result;
    }

    protected boolean On(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        return MessageOn((short) 1);
    }

    protected boolean Off(int cmd, byte act, byte lvl, byte opt, byte[] data) {
        return MessageOff((short) 1);
    }

    protected boolean Toggle(byte act, byte lvl, byte opt, byte[] data) {
        synchronized (this) {
            // Only an alarm that is on is switched off; every other case, including a message or
            // e-mail that always reads on, goes through On again, so toggling a message sends it
            // again.
            if ((mMessageType == ALARM) && (toestand != 0)) {
                return Off(0, act, lvl, opt, data);
            } else {
                return On(255, act, lvl, opt, data);
            }
        }
    }

    private boolean MessageOn(short set) {
        synchronized (this) {
            toestand = -1;
            // E-mails only go out when at least one recipient is set, but the state is backed up
            // either way; the e-mail type skips UpdateParents, the LCDs and the display push.
            if (mMessageType == EMAIL) {
                if (mRecipients.size() > 0) {
                    MailMessage msg = new MailMessage(new EmailAddress(mRecipients.get(0).toString()));
                    for (int i = 1; i < mRecipients.size(); ++i) {
                        msg.addRecipient(new EmailAddress(mRecipients.get(i).toString()));
                    }
                    msg.setSubject(mText1);
                    msg.setData(mText2);
                    TDSMain.cu.mMailExchanger.send(msg);
                }
            } else {
                UpdateParents(set);
                for (int i = 0; i < mLcds.size(); ++i) {
                    ((LCD) mLcds.get(i)).addAlarm(this);
                }
                // The display data push only happens while the server manager has connections, the
                // same test UpdateParents applies to its GUI command.
                if (TDSMain.cu.mServerMan != null && TDSMain.cu.mServerMan.mConnections.size() > 0) {
                    TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.DispData, this, (byte) 0));
                }
            }
            TDSMain.cu.mBackUp.push(this);
        }
        return true;
    }

    private boolean MessageOff(short set) {
        synchronized (this) {
            // Only an alarm that is on changes; for messages and e-mails Off just pushes the
            // unchanged state to the backup again, so they stay on.
            if ((mMessageType == ALARM) && (toestand == -1)) {
                toestand = 0;
                for (int i = 0; i < mLcds.size(); ++i) {
                    ((LCD) mLcds.get(i)).removeAlarm(this);
                }
                UpdateParents(set);
            }
            TDSMain.cu.mBackUp.push(this);
        }
        return true;
    }

    @Override
    public String getLine(byte index) {
        synchronized (this) {
            if (index == 1) {
                return mText1;
            } else {
                return mText2;
            }
        }
    }

    @Override
    public byte LineCount() {
        return 2;
    }

    public void UpdateParents(short Set) {
        // A set value without the UPDATE_ETHERNET bit logs the state and reports it to every
        // central unit; a value carrying that bit, as Initialize passes, skips both steps.
        if ((Set & GenCons.UPDATE_ETHERNET) != GenCons.UPDATE_ETHERNET) {
            TDSMain.cu.log.Log(LogNr.TDS, "S;" + adr.GetLogString() + ";" + toestand);

            UpdateCentralUnits();
        }
        if (TDSMain.cu.mServerMan != null) {
            if (TDSMain.cu.mServerMan.mConnections.size() > 0) {
                TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this, (byte) 0));
            }
        }

        // Servus screens are only refreshed for messages and alarms. With the new protocol a
        // screen gets an ExtReport only when it lists this device. With the old protocol the
        // TPDISP function set by the constructor enters the branch even when unlisted, and only an
        // alarm that is off gets reported.
        if (mMessageType != EMAIL) {
            for (int i = 0; i < TDSMain.cu.Servussen.size(); i++) {
                BusAddress servaddr = (BusAddress) TDSMain.cu.Servussen.get(i);

                if (servaddr != null) {
                    Interface serv = (Interface) TDSMain.cu.interfaces.get(servaddr);
                    if (serv != null) {
                        int busadrserv = serv.GetAddress().bus;
                        Screen scr = serv.mScreen;
                        if (scr != null) {
                            if (scr.mNewProtocol) {
                                if (scr.DevicesToUpdate.contains(this)) {
                                    TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.ExtReport, this, (byte) 1);
                                    TDSMain.cu.busses[busadrserv].send(omsg);
                                }
                            } else if (scr.DevicesToUpdate.contains(this) || adr.fnc == TTDevs.TPDISP) {
                                //check the state of the alarm
                                if (adr.fnc == TTDevs.TPDISP) {
                                    Message MsgDev = this;
                                    if (MsgDev.toestand == -1) {
                                        continue; //alarm is on: this servus screen is not updated
                                    }
                                    if (MsgDev.mMessageType != ALARM) {
                                        continue; //not an alarm
                                    }
                                }
                                //add a command for refreshing the alarm display
                                TDSOutputMessage omsg = new TDSOutputMessage(BusCommands.Report, this, (byte) 1);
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
            }
        }
        // Every call ends by queuing the device on the update queue, whatever bits were passed.
        TDSMain.cu.updateQueue.push(this);
    }

    protected void UpdateCentralUnits() {
        Enumeration e = TDSMain.cu.centrales.elements();
        while (e.hasMoreElements()) {
            Centrale c = (Centrale) e.nextElement();
            c.Report(adr);
        }
    }

    @Override
    public byte[] GetEthernetReport() {
        // One byte holding the raw state, matching the single byte ProcesEthernetMessage consumes.
        byte buf[] = new byte[1];
        buf[0] = toestand;
        return buf;
    }

    @Override
    public int ProcesEthernetMessage(byte[] buff, int start, byte report) {
        // The peer byte is ignored when it equals the current state, no ethernet error (128) is
        // flagged, and the device is an alarm or the report kind is not 2. Otherwise the error is
        // cleared, and 255 (the byte form of -1) switches on while any other value switches off,
        // so kind 2 reprocesses messages and e-mails even when their state is unchanged.
        if (((mMessageType == ALARM) || (report != (byte) 2))
                && (toestand == buff[start]) // toestand of message has not changed! (so don't do anything
                && (mError != (byte) 128)) //no ethernet error!
        {
        } else {
            mError = 0;
            if (buff[start] == (byte) 255) {
                MessageOn((short) -128);
            } else {
                MessageOff((short) -128);
            }
        }
        return start + 1;
    }

    public void Initialize() {
        // Applies a backed-up on state again for a locally locked alarm so its LCDs show it after
        // start-up; the test compares with the byte form of -1.
        if ((mMessageType == ALARM) && (toestand == (byte) 255) && (mLock == TDSMain.cu.cpu)) {
            MessageOn((short) 1);
        }
        UpdateParents(GenCons.UPDATE_ETHERNET);
    }

    @Override
    public byte[] GetCCTOutputReport(byte info) {
        byte mess[] = null;
        switch (info) {
            case 1:
                try {
                    byte[] tekst1 = mText1.getBytes("UTF-8");
                    byte tekst2[] = mText2.getBytes("UTF-8");
                    mess = new byte[tekst1.length + tekst2.length + 10];
                    mess[0] = 4;
                    mess[1] = adr.centrale;
                    mess[2] = adr.fnc;
                    mess[3] = (byte) ((adr.number & 0XFF00) >> 8);
                    mess[4] = (byte) (adr.number & 0XFF);
                    mess[5] = mMessageType;
                    mess[6] = mBeeps;
                    mess[7] = LineCount();
                    mess[8] = (byte) tekst1.length;
                    System.arraycopy(tekst1, 0, mess, 9, tekst1.length);
                    int ptr = 9 + tekst1.length;
                    mess[ptr] = (byte) tekst2.length;
                    System.arraycopy(tekst2, 0, mess, ptr + 1, tekst2.length);
                } catch (Exception e) {
                }
                break;
            default:
                // Any other info value yields the short 7-byte status report, which ends with the
                // error and the state.
                mess = new byte[7];
                mess[0] = GuiConnection.CCTEOR;
                mess[1] = adr.centrale;
                mess[2] = adr.fnc;
                mess[3] = (byte) ((adr.number & 0XFF00) >> 8);
                mess[4] = (byte) (adr.number & 0XFF);
                mess[5] = mError;
                mess[6] = toestand;
                break;
        }
        return mess;
    }
}
