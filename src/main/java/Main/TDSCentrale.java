/*
 * Drives the centrale from start-up through reloads. StartUp creates the services that live for
 * the whole process: clock, service device, logger, hardware reader threads and the server
 * sockets. Initialize loads the configuration files into the shared tables of busses, interfaces,
 * devices, other centrales and cards, then starts the worker threads. Run hands each bus input
 * message to the local interface at its bus address until setReloadNBT or setServusNBT ends it.
 * When Initialize is called again, it first stops its threads, devices and interfaces and empties
 * the tables, so the order is StartUp, then Initialize, then Run.
 */
package Main;

import Constants.Actions;
import Constants.BusGroups;
import Constants.GenCons;
import Constants.Interfaces;
import Constants.LogNr;
import Constants.Sensors;
import Constants.TTDevs;

import Dranelia.LicentieManager;

import TelmeTia.AircoInterface;

import IxsaZa.AnalogSensor;
import IxsaZa.AudSource;
import IxsaZa.AudZone;
import IxsaZa.Button;
import IxsaZa.Card;
import IxsaZa.Clock;
import IxsaZa.ClockLine;
import IxsaZa.Condition;
import IxsaZa.Dimmer;
import IxsaZa.ExtFncSet;
import IxsaZa.FanDimmer;
import IxsaZa.FanFnc;
import IxsaZa.FbButton;
import IxsaZa.Flag;
import IxsaZa.GMD;
import IxsaZa.GlobalMood;
import IxsaZa.GuiDev;
import IxsaZa.IfElseFnc;
import IxsaZa.LCD;
import IxsaZa.LMD;
import IxsaZa.LichtSensor;
import IxsaZa.Message;
import IxsaZa.Motor;
import IxsaZa.MotorController;
import IxsaZa.MotorFnc;
import IxsaZa.Oled;
import IxsaZa.OledButton;
import IxsaZa.OptFncSet;
import IxsaZa.ProcesFnc;
import IxsaZa.PulseSensor;
import IxsaZa.RGBFnc;
import IxsaZa.Relay;
import IxsaZa.Screen;
import IxsaZa.SecurityButton;
import IxsaZa.Sensor;
import IxsaZa.SerialDevice;
import IxsaZa.ServiceDev;
import IxsaZa.StepFunctie;
import IxsaZa.TLM;
import IxsaZa.TPBuzzer;
import IxsaZa.TTAddress;
import IxsaZa.TTDevice;
import IxsaZa.TTFncSet;
import IxsaZa.TTLogger;
import IxsaZa.TempSensor;
import IxsaZa.TimedFnc;
import IxsaZa.TransFnc;
import IxsaZa.VochtSensor;

import TaltaTo.CentraleConnector;
import TaltaTo.CentraleManager;
import TaltaTo.CentraleServer;
import TaltaTo.Server;
import TaltaTo.ServerManager;

import ZendaTor.BusAddress;
import ZendaTor.Centrale;
import ZendaTor.EthernetBusAddress;
import ZendaTor.Interface;
import ZendaTor.InterfaceSearcher;

import QuaneTia.SMTPMailExchanger;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;
import VelleTec.TDSBus;
import VelleTec.TDSIOCommands;
import VelleTec.TDSIOQueue;
import VelleTec.TDSInputMessage;
import VelleTec.TDSInputQueue;
import VelleTec.TDSOutputMessage;
import VelleTec.TDSRelaisQueue;
import VelleTec.TDSUpdateQueue;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class TDSCentrale {
    /**
     * Written by writeVersion as the whole content of the run file, followed by a line break, each
     * time Initialize has finished reading the configuration.
     */
    public final static String version = "3.2.88";

    /**
     * Read only in readFile: when true, the wait for busses to finish starting is skipped even on
     * the first start.
     */
    public boolean DEBUG = false; //enkelinit & debug messages
    /**
     * When true, StartUp skips the heartbeat, iocmd reader and relay delay threads and uses a
     * fixed serial number and type. Initialize skips the bus Ready broadcast and interface
     * programming, and readFile leaves the beep flag alone. mIOCommands, mIOQueue, relaisqueue and
     * mMacAddress stay null in this mode.
     */
    public boolean PCDebug = false; // run on a PC instead of a real centrale

    /**
     * Highest usable bus number; busses is sized maxAutobus + 1, so config.ini may define busses 0
     * to 4 and any other bus number on a '+' line is ignored.
     */
    private int maxAutobus = 4; //number of the maximum autobus tha can exist

    /**
     * Number of this centrale, set from the 'C' line of config.ini. Interfaces whose centrale
     * equals it go into the interfaces table and get parent links; clock lines, LCD message
     * targets and missing-device errors are also limited to this number. Devices of other
     * centrales are still built so that local functions can refer to them.
     */
    public byte cpu; // kode van de pc

    /**
     * These header lines are stored for reference only: local.ini lines two to five, the second
     * line of clocks.ini, and for mSensFileVersion the second line of sensors.ini followed by that
     * of cards.ini, which is read later and replaces it.
     */
    private String mFilename;
    private String mProsoftVersion;
    private String mFileVersion;
    private String mTableVersion;
    private String mClockFileVersion;
    private String mSensFileVersion;

    /**
     * Bus objects indexed by bus number, filled from config.ini '+' lines; absent busses leave
     * null slots, which the loops over this array check for. A slot is only filled while it is
     * null, so busses and their threads are kept across reloads.
     */
    public TDSBus busses[] = new TDSBus[maxAutobus + 1];
    /**
     * Every device and function keyed by its TTAddress (centrale, kind, number), local and remote,
     * plus the clock and service device. The second local.ini pass, clocks.ini, sensors.ini and
     * the AURUS folders all resolve references by building a TTAddress and looking it up here, so
     * numbers must be masked the same way when storing and when looking up.
     */
    public Hashtable devices = new Hashtable();
    /**
     * Local interfaces keyed by BusAddress. Run routes incoming messages through this table, and a
     * reload stops every entry and clears it.
     */
    public Hashtable interfaces = new Hashtable();
    /**
     * Other centrales from config.ini 'M' lines, keyed by Integer number. A non-empty table makes
     * Initialize start the centrale manager and connector threads, and each global mood creates
     * one GMD for every entry.
     */
    public Hashtable centrales = new Hashtable(); // Andere centrales
    public ArrayList cards = new ArrayList(); // lijst van geregistreerde kaarten
    /**
     * BusAddresses of local interfaces that have a screen; readFile clears and rebuilds this list
     * at its end.
     */
    public ArrayList Servussen = new ArrayList(); // lijst van servus schermen op de interfaces.

    /**
     * Every AudZone created in the first local.ini pass, in file order; cleared on reload together
     * with devices.
     */
    public ArrayList AudZones = new ArrayList(); // lijst van de audzones

    /**
     * Bus input consumed by Run. It is cleared at the end of readFile and again after the busses
     * have drained in Initialize, so input that arrives while loading is dropped. setReloadNBT and
     * setServusNBT call breakit on it so that a blocked pop returns.
     */
    public TDSInputQueue inputQueue = new TDSInputQueue();
    public TDSUpdateQueue updateQueue = new TDSUpdateQueue();
    public TTMaintenance mSettingWriter;
    /**
     * Created from the SMTP fields of the local.ini 'G' line and reset to null on reload, so it
     * stays null when the new files have no 'G' line or parsing fails before those fields.
     */
    public SMTPMailExchanger mMailExchanger = null;

    public TDSBackupQueue mBackUp;
    public TDSIOQueue mIOQueue;
    public TDSIOCommands mIOCommands;

    /**
     * The server manager is shared by the TELETASK and open servers. Its own thread starts only at
     * the end of Initialize and is the first one stopped on reload.
     */
    public ServerManager mServerMan;
    public CentraleManager mCentraleMan;
    public CentraleServer mCentraleServer;
    public CentraleConnector mCentraleConnector;

    public Server mTeletaskServer;
    public Server mOpenServer;
    /**
     * Clock device. It is put into devices at its own address on each Initialize, 'K' lines of
     * clocks.ini append to its list, the 'G' line sets its workdays, and REGIME fnc sets target it
     * directly.
     */
    public Clock mClock;
    /**
     * Service device. An 's' fnc set without a current device becomes its mOutp, and the 'G' line
     * can set its delay.
     */
    public ServiceDev mService;
    public MotorController mMotorController;

    /**
     * Reload requests: either flag ends Run's loop and makes the next Initialize call
     * TransmitServus; both are cleared only at the end of Initialize. mStarting stays true until
     * the first Initialize finishes. After that, every Initialize takes the shutdown path first
     * and readFile skips the bus start wait.
     */
    public boolean mReloadNBT = false;
    public boolean mServusNBT = false;
    public boolean mStarting = true;
    /**
     * Filled from /proc/driver/iocmd in StartUp. In PC mode the serial number and type are fixed
     * values and the MAC address stays null. On a real centrale, mType stays null when the
     * reported type is not one of the mapped values.
     */
    public String mMacAddress;
    public String mSerieNummer;
    public String mType;

    /**
     * Relay delay queue with its own thread, created only outside PC mode; its queue is emptied on
     * reload.
     */
    public TDSRelaisQueue relaisqueue;

    private Thread mainThread;

    private LicentieManager mLicManager;

    private Thread updater = null;
    private Thread backup = null;
    private Thread ServerManThread = null;
    private Thread TeletaskServerThread;
    private Thread OpenServerThread;
    private Thread CentraleManThread;
    private Thread CentraleThread;
    private Thread CentraleConnectionThread;
    /**
     * One thread per bus index, created while config.ini '+' lines are parsed; the size of 5
     * matches busses.
     */
    private Thread busthreads[] = new Thread[5];
    /**
     * Gets a new Vector with the current interfaces at the end of each Initialize and runs on
     * InterfUpdateThread. Its list is set to null when it is stopped during a reload.
     */
    private InterfaceSearcher mInterfSearcher = new InterfaceSearcher();
    private Thread InterfUpdateThread;

    private int mThreadCount = 0;
    /**
     * Used in two steps: it is set to the current time once config.ini has been parsed, then
     * readFile replaces it with the milliseconds still left until 20 s after that moment.
     */
    private long mBusStartTimeOut = 0;

    public TTLogger log;

    /**
     * Creates the parts that survive reloads and must exist before Initialize: maintenance writer,
     * license manager, backup queue, clock, logger and service device. It raises the calling
     * thread to maximum priority. Outside PC mode it starts the heartbeat thread, reads MAC,
     * serial number and type from the iocmd driver file, and starts the iocmd reader and relay
     * delay threads. Finally it opens the GUI and library servers and the centrale server, each on
     * its own thread.
     */
    public void StartUp() {
        mSettingWriter = new TTMaintenance();
        mLicManager = new LicentieManager();
        mainThread = Thread.currentThread();
        // Thread priorities in this class: this thread highest, heartbeat NORM_PRIORITY + 2, iocmd
        // reader 3, updater and backup MIN_PRIORITY.
        mainThread.setPriority(Thread.MAX_PRIORITY);
        mBackUp = new TDSBackupQueue();
        mClock = new Clock();
        //creation of the logger
        log = new TTLogger();
        mService = new ServiceDev();
        if (!PCDebug) {
            TDSMain.cu.log.Log(LogNr.Info, "Teletask MICROS+ Start at:" + this.mClock.FullDateTime());
            // heartbeat thread: leds and buzzer
            mIOCommands = new TDSIOCommands();
            mIOCommands.myThread = new Thread(mIOCommands, "Hearbeat (set leds, buzzer)");
            mIOCommands.myThread.setPriority(Thread.NORM_PRIORITY + 2);
            mIOCommands.myThread.start();
            
            // Read the mac address and serial number from the iocmd kernel module
            try {
                FileInputStream rx = new FileInputStream("/proc/driver/iocmd");
                BufferedReader buff = new BufferedReader(new InputStreamReader(rx));
                String line;
                // Stays 0 when the driver file has no type line, and 0 maps to TDS10012 below.
                int type = 0;
                while ((line = buff.readLine()) != null) {
                    if (line.length() > 0) {
                        // Only key=value lines that split into exactly two tokens are used, so a
                        // line with a second '=' or no value is skipped. The mac value is
                        // lower-cased and sn is trimmed. A non-numeric type throws
                        // NumberFormatException, which this IOException catch does not handle.
                        StringTokenizer toktok = new StringTokenizer(line, "=");
                        if (toktok.countTokens() == 2) {
                            String test = toktok.nextToken();
                            if (test.compareTo("mac") == 0) {
                                mMacAddress = toktok.nextToken().toLowerCase();
                                TDSMain.cu.log.Log(LogNr.Info, " -> Mac-nummer is " + mMacAddress);
                            } else if (test.compareTo("sn") == 0) {
                                mSerieNummer = toktok.nextToken().trim();
                                TDSMain.cu.log.Log(LogNr.Info, " -> Sn-nummer is " + mSerieNummer);
                            } else if (test.compareTo("type") == 0) {
                                type = Integer.parseInt(toktok.nextToken().trim());
                            }
                        }
                    }
                }
                buff.close();
                rx.close();
                // Type 10200 gives TDS10200, and 0 or 10012 gives TDS10012; any other reported
                // value leaves mType null.
                if (type == 10200) {
                   mType = "TDS10200";
                } else if ((type == 0) || (type == 10012)) {
                    mType = "TDS10012";
                }
                  
            } catch (java.io.IOException e) {
                TDSMain.cu.log.Log(LogNr.Error, "Problem reading iocmd module");
            }

            //start the thread reading the iocmd module
            mIOQueue = new TDSIOQueue();
            Thread iothread = new Thread(mIOQueue, "iocmd reader");
            iothread.setPriority(3);
            iothread.start();
                        
            relaisqueue = new TDSRelaisQueue();
            Thread relaisthread = new Thread(relaisqueue, "relais delay");
            relaisthread.start();
        } else {
            // Fixed identity used in PC mode in place of the values from the driver file.
            mSerieNummer = "211160103";
            mType = "TDS10012";
        }
        mServerMan = new ServerManager();
        // Both client servers share mServerMan; only the port and the boolean flag differ, true
        // for the GUI port and false for the library port.
        mTeletaskServer = new Server(mServerMan, GenCons.GUI_PORT, true);
        mOpenServer = new Server(mServerMan, GenCons.LIB_PORT, false);
        TeletaskServerThread = new Thread(mTeletaskServer, "TELETASK server thread");
        TeletaskServerThread.start();
        OpenServerThread = new Thread(mOpenServer, "Open server thread");
        OpenServerThread.start();

        mCentraleMan = new CentraleManager();
        // The centrale server accepts connections from other centrales from start-up on, while the
        // manager thread that uses mCentraleMan starts only in Initialize and only when other
        // centrales are configured.
        mCentraleServer = new CentraleServer(mCentraleMan, GenCons.CEN_PORT);
        CentraleThread = new Thread(this.mCentraleServer, "CentraleThread");
        CentraleThread.start();
        //The thread don't start yet with the centralemanager

    }

    /**
     * Loads or reloads the configuration and brings the centrale into its running state. On a
     * reload it first stops the worker threads, interfaces and devices and clears the tables. It
     * then registers clock and service, reads all files, sends waiting servus files when a reload
     * flag is set, tells the busses it is ready, and starts clocks and worker threads. Next it
     * programs interfaces and initializes devices, and finally starts the interfaces, the server
     * manager and the interface searcher. The reload flags are cleared only at the very end.
     */
    public void Initialize() {
        if (!PCDebug) {
            // Sent on every call outside PC mode, before any shutdown or loading step.
            TDSMain.cu.mIOCommands.DoCmd("3T0");
        } else {
            System.out.println("OPGELET PC DEBUG, werkt niet op een echte centrale");
        }


        if (!mStarting) {
            TDSMain.cu.log.Log(LogNr.Info, "Teletask DoIP shutting down before reboot at " + mClock.FullDateTime());
            mClock.Stop();
            mService.Stop();

            // Each stop below follows one pattern: set the worker's stop flag, interrupt the
            // thread in case it is blocked, join with a time limit and only log when it is still
            // alive. A worker that does not end therefore cannot block the reload.
            if (ServerManThread != null) {
                if (ServerManThread.isAlive()) {
                    try {
                        mServerMan.NeedToStop = true;
                        ServerManThread.interrupt();
                        // The limit is 15 s per open connection, so 2 connections allow 30 s. With
                        // no connections the product is 0, and Thread.join(0) waits with no time
                        // limit.
                        ServerManThread.join(15000 * mServerMan.mConnections.size());
                        if (this.ServerManThread.isAlive()) {
                            TDSMain.cu.log.Log(LogNr.Critical, "Server isn't stopped");
                        }
                    } catch (Exception e) {
                        this.log.Log(LogNr.Critical, "Problem to stop server thread");
                    }
                }
            }
            
            // The connector is stopped before the centrale manager it was built with, and the
            // field is set to null; Initialize builds a new connector when centrales are still
            // configured.
            if (this.CentraleConnectionThread != null) {
                if (CentraleConnectionThread.isAlive()) {
                    try {
                        mCentraleConnector.NeedToStop = true;
                        CentraleConnectionThread.interrupt();
                        CentraleConnectionThread.join(3000);
                        if (CentraleConnectionThread.isAlive()) {
                            this.log.Log(LogNr.Critical, "Centrale Connection Thread isn't stopped");
                        }
                        mCentraleConnector = null;
                    } catch (Exception e) {
                        this.log.Log(LogNr.Critical, "Problem to stop Connection Thread");
                    }
                }
            }
            if (CentraleManThread != null) {
                if (CentraleManThread.isAlive()) {
                    try {
                        mCentraleMan.NeedToStop = true;
                        CentraleManThread.interrupt();
                        CentraleManThread.join(10000);
                        if (CentraleManThread.isAlive()) {
                            this.log.Log(LogNr.Critical, "Centrale Server isn't stopped");
                        }
                    } catch (Exception e) {
                        this.log.Log(LogNr.Critical, "Problem to stop centrale server thread");
                    }
                }
            }
            
            // The updater and backup threads get 2 s each and are stopped after the server and
            // centrale threads.
            if (this.updater != null) {
                if (this.updater.isAlive()) {
                    try {
                        updateQueue.NeedToStop = true;
                        updater.interrupt();
                        this.updater.join(2000);
                        if (this.updater.isAlive()) {
                            TDSMain.cu.log.Log(LogNr.Critical, "Updater isn't stopped");
                        }
                    } catch (Exception e) {
                        TDSMain.cu.log.Log(LogNr.Critical, "Problem to stop update thread");
                    }
                }
            }
            if (this.backup != null) {
                if (this.backup.isAlive()) {
                    try {
                        mBackUp.NeedToStop = true;
                        this.backup.interrupt();
                        this.backup.join(2000);
                        if (this.backup.isAlive()) {
                            TDSMain.cu.log.Log(LogNr.Critical, "Backup isn't stopped");
                        }
                    } catch (Exception e) {
                        TDSMain.cu.log.Log(LogNr.Critical, "Problem to stop backup thread");
                    }
                }
            }
            if (this.InterfUpdateThread != null) {
                if (this.InterfUpdateThread.isAlive()) {
                    try {
                        this.mInterfSearcher.mNeedToStop = true;
                        this.InterfUpdateThread.interrupt();
                        this.InterfUpdateThread.join(2000);
                        if (this.InterfUpdateThread.isAlive()) {
                            TDSMain.cu.log.Log(LogNr.Critical, "Interface updater isn't stopped");
                        }
                        // The searcher's list is dropped here and rebuilt from the new interfaces
                        // table at the end of Initialize.
                        mInterfSearcher.mInterfaces = null;
                    } catch (Exception e) {
                        TDSMain.cu.log.Log(LogNr.Critical, "Problem to stop Interface updater thread");
                    }
                }
            }
            
            Enumeration e = interfaces.elements();
            Interface tdsdev;
            while (e.hasMoreElements()) {
                tdsdev = (Interface) e.nextElement();
                tdsdev.Stop();
            }
            TTDevice dev = null;
            e = devices.elements();
            while (e.hasMoreElements()) {
                dev = (TTDevice) e.nextElement();
                // Every process function gets mHalt in one full pass before the second pass calls
                // Stop on any device, so each one is already flagged when the first device is
                // stopped.
                if (dev instanceof ProcesFnc) {
                    ((ProcesFnc) dev).mHalt = true;
                }
            }
            e = devices.elements();
            while (e.hasMoreElements()) {
                dev = (TTDevice) e.nextElement();
                dev.Stop();
            }
            // Bus objects are kept across reloads; only their pending output is cleared here.
            for (int i = 0; i < this.busses.length; i++) {
                if (busses[i] != null) {
                    busses[i].ClearQueue();
                }
            }
            // The tables are emptied before readFile fills them again. Globals.mFncSet and the
            // mail exchanger are reset so that new files without an 'a' fnc set or a 'G' line
            // leave them null instead of keeping the previous values.
            AudZones.clear();
            devices.clear();
            interfaces.clear();
            cards.clear();
            this.relaisqueue.emptyqueue();
            Globals.mFncSet = null;
            mMailExchanger = null;
            System.gc();
            TDSMain.cu.log.Log(LogNr.Info, "Teletask DoIP shut down before reboot at " + mClock.FullDateTime());

        }
        // A new MotorController is made on every call. Clock and service are put into devices
        // before readFile so they can be found by address like any other device.
        mMotorController = new MotorController(); //voor de motoren te controleren
        devices.put(mClock.GetAddress(), mClock);

        devices.put(mService.GetAddress(), mService);
        // readFile also creates the busses from config.ini and waits for them to start; it catches
        // and logs its own exceptions, so Initialize always continues with whatever was loaded.
        this.readFile(); // MET CATCH OP!!
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        log.Log(LogNr.Debug, "FILES GELEZEN!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
        this.writeVersion();
        System.gc();

        // Either reload flag triggers the servus download. On the first start both flags are
        // false, so it is skipped.
        if (mServusNBT || this.mReloadNBT) {
            this.TransmitServus();
        }

        // One Ready message is built once and sent directly on busses 1 to 4; bus 0 is not part of
        // this loop.
        if (!PCDebug) {
            TDSOutputMessage m = new TDSOutputMessage(null, BusCommands.Ready, (byte) 0);
            byte[] sendbfr = m.CreateMsg();
            for (int i = 1; i < busses.length; i++) {
                if (busses[i] != null) {
                    busses[i].DirectSend(sendbfr);
                }
            }
        }
        mClock.RecalClocks();
        mClock.Start();
        mService.Start();
        // New Thread objects are made on each call around the same updateQueue and mBackUp objects
        // that the shutdown path stopped; their priority is lowered after start.
        this.updater = new Thread(updateQueue, "updater");
        updater.start();
        updater.setPriority(Thread.MIN_PRIORITY);
        this.backup = new Thread(mBackUp, "backup");
        backup.start();
        backup.setPriority(Thread.MIN_PRIORITY);
        // als geen andere centrales dan ook geen thread
         mCentraleMan.mCentrales = this.centrales;
        // The manager always receives the current centrales table, but its thread and the
        // connector only start when at least one other centrale is configured. NeedToStop is
        // cleared first because a previous shutdown set it.
        if (centrales.size() > 0) {
            mCentraleMan.NeedToStop = false;
            CentraleManThread = new Thread(mCentraleMan, "CentraleThread");
            CentraleManThread.start();
            this.mCentraleConnector = new CentraleConnector(centrales, mCentraleMan);
            CentraleConnectionThread = new Thread(mCentraleConnector, "Centrale Connection Thread");
            CentraleConnectionThread.start();
        }

        // Waits on every existing bus with WaitUntilEmpty, then clears the input queue, so input
        // received during loading and start-up is never dispatched by Run.
        for (int i = 0; i < busses.length; i++) {
            if (busses[i] != null) {
                busses[i].WaitUntilEmpty();
            }
        }
        inputQueue.ClearQueue();

        // Interfaces are programmed with a null argument before any device is initialized and
        // before the interfaces are started.
        if (!PCDebug) {
            Enumeration e = interfaces.elements();
            Interface tdsdev;
            while (e.hasMoreElements()) {
                tdsdev = (Interface) e.nextElement();
                tdsdev.ProgramInterface(null);
            }
        }
        try {
            Thread.sleep(200);
        } catch (Exception e) {
        }
        
        // The 'a' fnc set from local.ini is logged in the TDS log format and activated once with
        // level 255 on each start.
        if (Globals.mFncSet != null) {
            TDSMain.cu.log.Log(LogNr.TDS, "A;0,0,0;" + Globals.mFncSet.mOutp.GetAddress().GetLogString());
            Globals.mFncSet.Activate(255);
        }
        Enumeration e = devices.elements();
        TTDevice dev;
        while (e.hasMoreElements()) {
            dev = (TTDevice) e.nextElement();

            // Only these device kinds are initialized here. An exception from one device is
            // printed and the loop continues with the next.
            switch (dev.GetAddress().fnc) {
                case TTDevs.REL:
                case TTDevs.DIM:
                case TTDevs.PROCES:
                case TTDevs.TLM:
                case TTDevs.FLAG:
                case TTDevs.SENSOR:
                case TTDevs.LCD:
                case TTDevs.AUDZONE:
                case TTDevs.TPBEEP:
                case TTDevs.SERVICE:
                case TTDevs.TPDISP:
                case TTDevs.BUSMOTOR:
                    try {
                        dev.Initialize();
                    } catch (Exception ie) {
                        ie.printStackTrace();
                    }
                    break;
                default:
                    break;
            }

        }
        try {
            Thread.sleep(200);
        } catch (Exception ed) {
        }
        // Interfaces are started only after device initialization and a further 200 ms pause.
        e = interfaces.elements();
        Interface tdsdev;
        while (e.hasMoreElements()) {
            tdsdev = (Interface) e.nextElement();
            tdsdev.Start();
        }

        ServerManThread = new Thread(mServerMan, "ServerManager Thread");
        ServerManThread.start();

        // The searcher gets its own Vector filled from the table, so later changes to the
        // interfaces table do not change its list.
        this.mInterfSearcher.mInterfaces = new Vector(interfaces.size());
        Enumeration i = interfaces.elements();
        while (i.hasMoreElements()) {
            this.mInterfSearcher.mInterfaces.add(i.nextElement());
        }
        this.InterfUpdateThread = new Thread(this.mInterfSearcher);
        InterfUpdateThread.start();
        if (mStarting) {
            TDSMain.cu.log.Log(LogNr.Info, "Teletask Micros+ running");
        } else {
            TDSMain.cu.log.Log(LogNr.Info, "Teletask Micros+ running again");
        }
        // Set false only here, so every later Initialize runs the shutdown path first.
        mStarting = false;
        mServusNBT = false;
        mReloadNBT = false;
    }

    /**
     * Dispatch loop for bus input. It blocks on the input queue and hands each message to the
     * local interface registered at its bus address, until setReloadNBT or setServusNBT sets a
     * flag. Those setters also break the pop, which is why a null message is skipped. Messages for
     * addresses with no interface are logged as warnings and dropped.
     */
    public void Run() {
        while (!mReloadNBT && !mServusNBT) {
            TDSInputMessage m = inputQueue.pop();
            // Check null: pop() may be broken by reload thread
            if (m != null) {
                // messages of group 24 with data up to 8 belong to the centrale itself
                if ((m.group == BusGroups.RC_GN) && (m.data[0] <= 8)) {
                    // These messages are given the address (0, 0, cpu), so an interface must be
                    // defined at that address in local.ini or they are only logged as undefined.
                    m.busaddress = new BusAddress((byte) 0, (byte) 0, this.cpu);
                }

                if (m.busaddress != null) {
                    
                    if (interfaces.containsKey(m.busaddress)) {
                        Interface intf = (Interface) interfaces.get(m.busaddress);
                        if (intf != null) {
                            intf.ProcessInput(m);
                        }
                    } else {
                        TDSMain.cu.log.Log(LogNr.Warning, "Interface not defined in nbt: " + UByte.ByteToShort(m.busaddress.address) + " (bus = " + m.busaddress.bus + ")");
                    }
                } else {
                    log.Log(LogNr.Warning, "Received Message from invalid busaddres");
                }
            }
        }
    }

    /**
     * Replaces the content of the jprosoft.run file with the version constant and a line break. A
     * failure is only logged on a real centrale.
     */
    private void writeVersion() {
        try {
            FileOutputStream fo = new FileOutputStream("/teletask/jprosoft/jprosoft.run");
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fo));
            bw.write(version);
            bw.newLine();
            bw.flush();
            bw.close();
            fo.close();
        } catch (Exception e) {
            if (!this.PCDebug) {
                TDSMain.cu.log.Log(LogNr.Error, "Unable to create version file");
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    private void readFile() {
        // Reads the configuration files in a fixed order because later files refer to objects
        // built by earlier ones: lics.ini licenses; config.ini centrale number, other centrales
        // and busses; local.ini in two passes; then clocks.ini, sensors.ini, cards.ini and the
        // AURUS folders. The first local.ini pass builds objects and the second links them. Each
        // file has its own try block, so a broken file is logged and the next is still read.
        // Inside a file, an exception outside a per-line catch stops the rest of that file.
        Oled oled;
        TTBufferedReader df;
        FileInputStream fr;
        TTDevice newdev = null;
        TTTimezone.Date datum;
        String line;
        Interface newinterf = null;
        boolean endofFile = false;
        StringTokenizer toktok1;
        
        // The logger's error count is reset so it counts only errors of this load, and outside PC
        // mode the beep flag on the IO commands is raised before parsing.
        log.mErrorCnt = 0;
        if (!PCDebug) {
            mIOCommands.mBeep = true;
        }
        
        // Licenses are cleared and the counter file is read again before lics.ini adds the
        // licenses anew.
        mLicManager.ClearDranelia();
        mLicManager.ReadCounterFile();
        
        TDSMain.cu.log.Log(LogNr.Info, "MICROS Loading nbt files ...");
        int linenr = 0;
        try {
            File f = null;

            fr = null;
            df = null;
            endofFile = false;
            TTObject firstDev = null;
            TTObject CurrentDev = null;
            // lics.ini is optional; without it no licenses are added and parsing goes on with
            // config.ini.
            f = new File("lics.ini");
            if (f.exists()) {
                try {

                    endofFile = false;
                    fr = new FileInputStream("lics.ini");
                    df = new TTBufferedReader(fr, false);
                    line = df.readLine();
                    // The first line is only checked for TTHIF; another first line is logged but
                    // the rest is still parsed, and an empty file makes line null and ends in the
                    // 'could not be read' message. Each 'L;code;signature' line adds one license,
                    // other line kinds are ignored, and a second TTHIF line ends the file.
                    if (line.equals("TTHIF")) {
                        TDSMain.cu.log.Log(4, "Parsing nbt-file: lics.ini ...");
                    } else {
                        TDSMain.cu.log.Log(2, "No nbt-file: lics.ini!");
                    }

                    while ((line = df.readLine()) != null) {
                        if (line.length() > 0) {
                            if (!line.equals("TTHIF")) {
                                switch (line.charAt(0)) {
                                    case 'L':
                                        toktok1 = new StringTokenizer(line, ";");
                                        toktok1.nextToken(); //L
                                        String liccode = toktok1.nextToken();
                                        String signature = toktok1.nextToken();
                                        mLicManager.AddLicentie(liccode, signature);
                                        break;
                                }
                            } else {
                                endofFile = true;
                                break;
                            }
                        }
                    }
                    if (!endofFile) {
                        TDSMain.cu.log.Log(2, "No lics.ini file format");
                    }

                } catch (Exception e) {
                    TDSMain.cu.log.Log(2, "lics.ini could not be read");
                }
                // df is null only when opening failed; the reader and its stream are closed
                // together, and the same close block follows each file below.
                if (df != null) {
                    df.close();
                    fr.close();
                }
            }
            try {

                // config.ini must start with TTCIF and has no end marker, so every line up to end
                // of file is read. 'C' sets the centrale number, 'M' adds another centrale and '+'
                // creates a bus; other lines are ignored.
                fr = new FileInputStream("config.ini");
                df = new TTBufferedReader(fr, false);
                line = df.readLine();
                if (line == null) {
                    TDSMain.cu.log.Log(LogNr.Error, "Empty config file: 'config.ini'");
                } else if (line.equals("TTCIF")) {
                    TDSMain.cu.log.Log(LogNr.Info, "Parsing centrale-config-file 'config.ini' ...");
                    while ((line = df.readLine()) != null) {

                        if (line.length() > 0) {
                            if (line.charAt(0) == 'C') {
                                toktok1 = new StringTokenizer(line, " ");
                                toktok1.nextToken(); //C
                                // Only the second token is used, but the third and fourth must
                                // exist, otherwise NoSuchElementException ends config.ini parsing.
                                this.cpu = (byte) Integer.parseInt(toktok1.nextToken()); // centrale nummer instellen
                                TDSMain.cu.log.Log(LogNr.Info, " -> Centrale-nummer is " + this.cpu);
                                toktok1.nextToken(); //not needed!
                                toktok1.nextToken(); //not needed!
                            } else if (line.charAt(0) == 'M') {
                                StringTokenizer toktok = new StringTokenizer(line, " ");
                                toktok.nextToken(); // M
                                int nr = Integer.parseInt(toktok.nextToken());
                                String mac = toktok.nextToken();
                                String sn = toktok.nextToken();
                                String ipa = toktok.nextToken();
                                int port = Integer.parseInt(toktok.nextToken());
                                // A repeated centrale number replaces the earlier entry, since the
                                // table is keyed by number.
                                centrales.put(new Integer(nr), new Centrale(nr, mac, sn, ipa, port));
                            } else if (line.charAt(0) == '+') {
                                StringTokenizer toktok = new StringTokenizer(line, " ");
                                // A bus line needs '+', number, type and name, plus an optional
                                // fifth token with the baud rate. On a reload the slot is already
                                // filled, so the line is skipped and the running bus and its
                                // thread are kept.
                                if (toktok.countTokens() > 3) {
                                    toktok.nextToken(); // +
                                    int busno = Integer.parseInt(toktok.nextToken());
                                    String bustype = toktok.nextToken(); // not needed
                                    String busname = toktok.nextToken();
                                    if (busno >= 0 && busno <= maxAutobus && this.busses[busno] == null) {
                                        TDSMain.cu.log.Log(LogNr.Info, " -> Adding " + bustype + " " + busno + " " + busname);
                                        // The 100 ms pause before and 200 ms pause after creating
                                        // each bus add 300 ms per bus, 1.2 s for four busses.
                                        Thread.sleep(100);
                                        TDSBus abus = new TDSBus(busname, (byte) busno);
                                        if (busno >= 0 && busno <= maxAutobus) {
                                            this.busses[busno] = abus;
                                            busthreads[busno] = new Thread(abus, "busthread" + busno);
                                            busthreads[busno].start();
                                        }
                                        Thread.sleep(200);
                                        if (toktok.hasMoreTokens()) {
                                            abus.SetBaudRate(Integer.parseInt(toktok.nextToken()));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Start moment for the 20 s bus wait at the end of readFile; it is set only
                    // when config.ini has the TTCIF header.
                    mBusStartTimeOut = System.currentTimeMillis();
                    TDSMain.cu.log.Log(LogNr.Debug, "AUTOBUSSEN gestart");
                } else {
                    TDSMain.cu.log.Log(LogNr.Error, "Parsing centrale-config-file 'config.ini' Wrong FORMAT!");

                }

            } catch (Exception e) {
                TDSMain.cu.log.Log(LogNr.Error, "config.ini kon niet gelezen worden");
            }
            if (df != null) {
                df.close();
                fr.close();
            }
            try {
                fr = new FileInputStream("local.ini");
                df = new TTBufferedReader(fr, true);

                line = df.readLine();
                linenr++;
                // Header lines: TTHIF, file name, Prosoft version, file version, table version,
                // and one more line that is read and dropped. linenr counts every line so error
                // messages point at the failing line.
                if (line.trim().equals("TTHIF")) {
                    TDSMain.cu.log.Log(LogNr.Info, "Parsing nbt-file: local.ini ...");
                } else {
                    TDSMain.cu.log.Log(LogNr.Error, "No nbt-file: local.ini!");
                }
                this.mFilename = df.readLine();
                linenr++;
                TDSMain.cu.log.Log(LogNr.Info, "Parsing nbt-file: file = " + this.mFilename);
                this.mProsoftVersion = df.readLine();
                linenr++;
                this.mFileVersion = df.readLine();
                linenr++;
                this.mTableVersion = df.readLine();
                linenr++;
                line = df.readLine();
                linenr++;

                // The first pass only builds objects. 'I' starts an interface block, '+' adds a
                // device to the current interface, and 'F' defines a function and ends the block;
                // a blank line also ends it. All other line kinds are left for the second pass,
                // and a second TTHIF line ends the file.
                while ((line = df.readLine()) != null) {
                    linenr++;
                    if (line.length() > 0) {
                        if (!line.trim().equals("TTHIF")) {
                            switch (line.charAt(0)) {
                                case 'I':
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); //I
                                    int itype = Integer.parseInt(toktok1.nextToken());
                                    String iname = toktok1.nextToken();
                                    byte cent = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte ibus = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte iaddress = (byte) Integer.parseInt(toktok1.nextToken());

                                    newdev = null;
                                    BusAddress ba = null;
                                    // Bus number 5 marks an Ethernet interface, which must have
                                    // one of the two airco styles. Other styles on bus 5 are
                                    // logged and leave newinterf null, so their '+' lines are
                                    // reported as unexpected.
                                    if (ibus == 5) {
                                        ba = new EthernetBusAddress(ibus, iaddress, cent);
                                        switch (itype) {
                                            case Interfaces.DAIKIN:
                                            case Interfaces.MITSUBISHI:
                                                newinterf = new AircoInterface(itype, iname, (EthernetBusAddress) ba);
                                                break;
                                            default:
                                                TDSMain.cu.log.Log(LogNr.Error, "Unknown interface on Ethernet");
                                                newinterf = null;
                                                break;
                                        }
                                    } else {
                                        ba = new BusAddress(ibus, iaddress, cent);
                                        newinterf = new Interface(itype, iname, ba);
                                    }
                                    // we hebben nog niet alle information.
                                    if (cent == this.cpu && newinterf != null) {
                                        // Interfaces of other centrales stay out of the table but
                                        // remain current, so their '+' lines still create devices
                                        // that local functions can refer to. A second 'I' line
                                        // with the same address replaces the earlier table entry.
                                        interfaces.put(newinterf.GetAddress(), newinterf);
                                    }

                                    break;
                                case '+':
                                    // Number and name are caught separately: if they are missing
                                    // the error is logged and the device gets number 0 and an
                                    // empty name, but any style-specific token read afterwards is
                                    // then missing and ends the first pass.
                                    if (newinterf != null) {
                                        toktok1 = new StringTokenizer(line, ";");
                                        toktok1.nextToken(); //+
                                        byte iindex = (byte) Integer.parseInt(toktok1.nextToken());
                                        byte dstyle = (byte) Integer.parseInt(toktok1.nextToken());
                                        String dname = "";
                                        short dnumber = 0;
                                        try {
                                            dnumber = (short) Integer.parseInt(toktok1.nextToken());
                                            dname = toktok1.nextToken();
                                        } catch (Exception err) {
                                            TDSMain.cu.log.Log(LogNr.Error, "Problem reading(1) local.ini (" + err.getMessage() + ") line (" + linenr + ") : " + line);
                                        }

                                        // The style token chooses the device class, and for some
                                        // styles extra tokens choose further; each device takes
                                        // the centrale number of the current interface.
                                        switch (dstyle) {
                                            case TTDevs.REL:
                                                newdev = new Relay(newinterf.GetAddress().mCentrale, dname, dnumber);
                                                break;
                                            case TTDevs.DIM:
                                                // Read fan speed option (0 = plain dimmer)
                                                byte fanDimSetting = Byte.parseByte(toktok1.nextToken());
                                                // The setting token is required here; a missing
                                                // token or a value outside byte range throws and
                                                // ends the first pass.
                                                if (fanDimSetting == 0) {
                                                    newdev = new Dimmer(newinterf.GetAddress().mCentrale, dname, dnumber, iindex);
                                                } else {
                                                    newdev = new FanDimmer(newinterf.GetAddress().mCentrale, dname, dnumber, iindex, fanDimSetting);
                                                }
                                                break;
                                            case TTDevs.SENSOR:
                                                // Sensor numbers keep only the low 12 bits, so
                                                // 0x1005 (4101) becomes sensor 5. The second pass
                                                // and sensors.ini mask the same way, so lookups find
                                                // the sensor. An unknown sensor type is logged.
                                                byte type = (byte) Integer.parseInt(toktok1.nextToken());
                                                switch (type) {
                                                    case Sensors.TEMP:
                                                    case Sensors.AIRZ:
                                                    case Sensors.IP_AIRCO:
                                                        newdev = new TempSensor(newinterf.GetAddress().mCentrale, dname, (short) (dnumber & 0xFFF), type, iindex);
                                                        break;
                                                    case Sensors.VOCHT:
                                                        newdev = new VochtSensor(newinterf.GetAddress().mCentrale, dname, (short) (dnumber & 0xFFF));
                                                        break;
                                                    case Sensors.DARK:
                                                    case Sensors.DIM:
                                                    case Sensors.SUN:
                                                        newdev = new LichtSensor(newinterf.GetAddress().mCentrale, dname, (short) (dnumber & 0xFFF), type);
                                                        break;
                                                    case Sensors.ANALOG:
                                                    case Sensors.WIND:
                                                        newdev = new AnalogSensor(newinterf.GetAddress().mCentrale, dname, (short) (dnumber & 0xFFF), type);
                                                        break;
                                                    case Sensors.PULSE:
                                                    case Sensors.POWER:
                                                        newdev = new PulseSensor(newinterf.GetAddress().mCentrale, dname, (short) (dnumber & 0xFFF), type);
                                                        break;
                                                    default:
                                                        log.Log(LogNr.Error, "Sensor " + iindex + " on interf " + newinterf.name + ": Type unknow!");
                                                        break;
                                                }
                                                break;
                                            case TTDevs.LCD:
                                                // The number must equal the hash code of the
                                                // interface address; a mismatch is only logged and
                                                // the display is still created. LCD, OLED and screen
                                                // lines share this check.
                                                if (dnumber != newinterf.GetAddress().hashCode()) {
                                                    TDSMain.cu.log.Log(LogNr.Error, "Local.ini: LCD with wrong address");
                                                }
                                                newdev = new LCD(newinterf.GetAddress().mCentrale, dname, dnumber);
                                                break;
                                            case TTDevs.OLED:
                                                if (dnumber != newinterf.GetAddress().hashCode()) {
                                                    TDSMain.cu.log.Log(LogNr.Error, "Local.ini: OLED with wrong address");
                                                }
                                                newdev = new Oled(newinterf.GetAddress().mCentrale, dname, dnumber);
                                                break;
                                            case TTDevs.AUDZONE:
                                                byte kind = (byte) Integer.parseInt(toktok1.nextToken());
                                                byte param = (byte) Integer.parseInt(toktok1.nextToken());
                                                // Audio zone numbers keep the low 8 bits, so 0x105
                                                // becomes zone 5, and each zone is also added to
                                                // AudZones.
                                                newdev = new AudZone(newinterf.GetAddress().mCentrale, dname, (short) (dnumber & 0xFF), kind, param);
                                                AudZones.add(newdev);
                                                break;
                                            case TTDevs.Screen:
                                                if (dnumber != newinterf.GetAddress().hashCode()) {
                                                    TDSMain.cu.log.Log(LogNr.Error, "Local.ini: GUI/SCREEN with wrong address");
                                                }
                                                newdev = new Screen(newinterf.GetAddress().mCentrale, dname, dnumber);
                                                break;
                                            case TTDevs.OTHERSERIALDEV:
                                                // Serial devices keep the low 8 bits of their number
                                                // and receive the channel index plus one as their
                                                // last argument.
                                                newdev = new SerialDevice(newinterf.GetAddress().mCentrale, dname, (short) (dnumber & 0xFF), (byte) (iindex + 1));
                                                break;
                                            // Key lines carry four flags, two ignored tokens and
                                            // an optional feedback flag. When that flag is
                                            // missing, the NoSuchElementException is caught and
                                            // feedback is assumed. A feedback key marks the
                                            // interface as having feedback and becomes an
                                            // OledButton if the interface's mLcd is an Oled when
                                            // this line is read, otherwise an FbButton. Without
                                            // feedback it is a plain Button.
                                            case TTDevs.TPKEY:
                                                boolean fbb;
                                                boolean key = Boolean.parseBoolean(toktok1.nextToken());
                                                boolean rem = Boolean.parseBoolean(toktok1.nextToken());
                                                boolean bis = Boolean.parseBoolean(toktok1.nextToken());
                                                boolean inv = Boolean.parseBoolean(toktok1.nextToken());
                                                toktok1.nextToken();
                                                toktok1.nextToken();
                                                try {
                                                    fbb = Boolean.parseBoolean(toktok1.nextToken());
                                                } catch (Exception fbbe) {
                                                    fbb = true;
                                                }
                                                if (fbb) {
                                                    newinterf.hasFeedBack = true;
                                                    if ((newinterf.mLcd != null) && (newinterf.mLcd instanceof Oled)) {
                                                        newdev = new OledButton(newinterf.GetAddress().mCentrale, dname, dnumber, key, rem, bis, inv);
                                                    } else {
                                                        newdev = new FbButton(newinterf.GetAddress().mCentrale, dname, dnumber, key, rem, bis, inv);
                                                    }
                                                } else {
                                                    newdev = new Button(newinterf.GetAddress().mCentrale, dname, dnumber, key, rem, bis, inv);
                                                }
                                                break;
                                            // Security inputs read the bistable and invert flags,
                                            // then the zone number and zone name, after the common
                                            // fields.
                                            case TTDevs.SECZONE1:
                                                bis = Boolean.parseBoolean(toktok1.nextToken());
                                                inv = Boolean.parseBoolean(toktok1.nextToken());
                                                short znnr = Short.parseShort(toktok1.nextToken());
                                                String znnm = toktok1.nextToken();
                                                newdev = new SecurityButton(newinterf.GetAddress().mCentrale, dname, dnumber, bis, inv, znnr, znnm);
                                                break;
                                            // Motors read a pulse time byte and a run time, and
                                            // also keep the channel index.
                                            case TTDevs.BUSMOTOR:
                                                byte pulsetime = (byte) Integer.parseInt(toktok1.nextToken());
                                                short runtime = Short.parseShort(toktok1.nextToken());
                                                newdev = new Motor(newinterf.GetAddress().mCentrale, dname, dnumber, pulsetime, runtime, iindex);
                                                break;
                                            case TTDevs.TPBEEP:
                                                newdev = new TPBuzzer(newinterf.GetAddress().mCentrale, dname, dnumber);
                                                break;
                                            // Three tokens are skipped before the controlled flag;
                                            // the source uses the low 8 bits of its number and the
                                            // channel index plus one.
                                            case TTDevs.AUDSOURCE:
                                                toktok1.nextToken();
                                                toktok1.nextToken();
                                                toktok1.nextToken();
                                                boolean controlled = Boolean.parseBoolean(toktok1.nextToken());
                                                param = (byte) (iindex + 1);
                                                newdev = new AudSource(newinterf.GetAddress().mCentrale, dname, (short) (dnumber & 0xFF), param, controlled);
                                                break;
                                        }

                                        // Parent links are made only on local interfaces. Keys
                                        // numbered above 0xFFF are attached to the interface but
                                        // kept out of devices, so the second pass finds them
                                        // through the interface's mButtons by channel index.
                                        if (newdev != null) {
                                            if (newinterf.GetAddress().mCentrale == this.cpu) {
                                                newdev.AddParent(newinterf); // device knows his buddy
                                            }

                                            if ((dstyle != TTDevs.TPKEY) || (dnumber <= 0xFFF)) {
                                                devices.put(newdev.GetAddress(), newdev);
                                            }
                                            newinterf.SetDevice(iindex, newdev); // interface knows the device as well...
                                        }
                                    } else {
                                        TDSMain.cu.log.Log(LogNr.Error, "local.ini: unexpected add line(" + linenr + ") : " + line);
                                    }
                                    break;
                                // A function line ends any interface block. Functions have no
                                // interface, so their address comes from the function object
                                // itself. GMD, RGB, motor, flag and message functions read a
                                // centrale token; the others take none.
                                case 'F':
                                    newinterf = null;
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); //F
                                    byte fstyle = (byte) Integer.parseInt(toktok1.nextToken());
                                    short fnumber = (short) (Integer.parseInt(toktok1.nextToken()));
                                    String fname = toktok1.nextToken();
                                    byte cen;
                                    boolean toggle;
                                    switch (fstyle) {
                                        case TTDevs.PROCES:
                                            newdev = new ProcesFnc(fname, fnumber);
                                            break;
                                        case TTDevs.IFELSE:
                                            newdev = new IfElseFnc(fname, fnumber);
                                            break;
                                        case TTDevs.TIMED:
                                            newdev = new TimedFnc(fname, fnumber);
                                            break;
                                        case TTDevs.MTRFNC:
                                            cen = (byte) Integer.parseInt(toktok1.nextToken());
                                            newdev = new MotorFnc(fname, fnumber, cen);
                                            break;
                                        case TTDevs.COND:
                                            newdev = new Condition(fname, fnumber);
                                            break;
                                        case TTDevs.RGB:
                                            cen = (byte) Integer.parseInt(toktok1.nextToken());
                                            newdev = new RGBFnc(fname, fnumber, cen);
                                            break;
                                        // A global mood creates a GlobalMood plus one GMD on this
                                        // centrale and one for each centrale from config.ini, all
                                        // numbered fnumber + 1000 and each added as a fnc set of
                                        // the mood. For fnumber 3 with two other centrales, three
                                        // GMDs numbered 1003 are made. This depends on config.ini
                                        // having been read first.
                                        case TTDevs.GMD:
                                            cen = (byte) Integer.parseInt(toktok1.nextToken());
                                            boolean glob = Boolean.parseBoolean(toktok1.nextToken());
                                            if (glob) {
                                                newdev = new GlobalMood(fname, fnumber, cen);
                                                GMD gm = new GMD(fname + ", GMD " + this.cpu, (short) (fnumber + 1000), this.cpu);
                                                devices.put(gm.GetAddress(), gm);
                                                gm.AddParent(newdev);
                                                newdev.AddFncSet(new TTFncSet(gm, (byte) -1, (byte) -1));
                                                Enumeration ee = centrales.elements();
                                                while (ee.hasMoreElements()) {
                                                    Centrale centr = (Centrale) ee.nextElement();
                                                    gm = new GMD(fname + ", GMD " + centr.mNr, (short) (fnumber + 1000), (byte) centr.mNr);
                                                    devices.put(gm.GetAddress(), gm);
                                                    gm.AddParent(newdev);
                                                    newdev.AddFncSet(new TTFncSet(gm, (byte) -1, (byte) -1));
                                                }

                                            } else {
                                                newdev = new GMD(fname, fnumber, cen);
                                            }
                                            break;
                                        case TTDevs.LMD:
                                            toggle = Boolean.parseBoolean(toktok1.nextToken()); //toggle/retrigger
                                            newdev = new LMD(fname, fnumber, toggle);
                                            break;
                                        case TTDevs.TLM:
                                            boolean repeat = Boolean.parseBoolean(toktok1.nextToken());
                                            newdev = new TLM(fname, fnumber, repeat);
                                            break;
                                        case TTDevs.FLAG:
                                            cen = (byte) Integer.parseInt(toktok1.nextToken());
                                            newdev = new Flag(fname, fnumber, cen);
                                            break;
                                        case TTDevs.TRANS:
                                            newdev = new TransFnc(fname, fnumber);
                                            break;
                                        case TTDevs.FAN:
                                            newdev = new FanFnc(fname, fnumber);
                                            break;
                                        case TTDevs.STEP:
                                            boolean off = Boolean.parseBoolean(toktok1.nextToken());
                                            newdev = new StepFunctie(fname, fnumber, off);
                                            break;
                                        case TTDevs.TPDISP:
                                                byte messType = Byte.parseByte(toktok1.nextToken());
                                                cen = (byte) Integer.parseInt(toktok1.nextToken());
                                                newdev = new Message(fname, cen, fnumber, messType);
                                            break;
                                        default:
                                            break;
                                    }
                                    if (newdev != null) devices.put(newdev.GetAddress(), newdev);
                                    break;
                            }
                        } else {
                            endofFile = true;
                            break;
                        }
                    } else {
                        // A blank line ends the current interface or function block, so a
                        // following '+' line is reported as unexpected.
                        newdev = null;
                        newinterf = null;
                    }
                }
                // endofFile is set only by the closing TTHIF line; reaching end of file without it
                // is logged, and the objects built so far are kept.
                if (!endofFile) {
                    TDSMain.cu.log.Log(LogNr.Error, "No 'local.ini' file format");
                }
                endofFile = false;
            } catch (Exception e) {
                
                // Any exception not caught per line ends the first pass here, and linenr tells
                // which line was being parsed.
                TDSMain.cu.log.Log(LogNr.Error, "Local.ini kon niet gelezen worden (" + linenr + "): " + e.getMessage() + " (" + e.getCause() + ")");
            }
            if (df != null) {
                df.close();
                fr.close();
            }
            // The second pass reopens local.ini and reads the same lines again, now resolving
            // references. It must follow the first pass because every lookup goes through the
            // tables that pass filled.
            System.gc();
            linenr = 0;
            try {
                fr = new FileInputStream("local.ini");
                df = new TTBufferedReader(fr, true);

                // The same six header lines are skipped. Unlike the first pass, the closing TTHIF
                // line is compared without trim.
                df.readLine(); // TTHIF
                linenr++;
                df.readLine(); // file name
                linenr++;
                TDSMain.cu.log.Log(LogNr.Info, "Parsing nbt-file(2): file = " + this.mFilename);
                df.readLine(); // Prosoft
                linenr++;
                df.readLine(); // fileversion
                linenr++;
                df.readLine(); // tableversion
                linenr++;
                df.readLine();
                linenr++;

                newdev = null;
                newinterf = null;
                while ((line = df.readLine()) != null) {
                    linenr++;
                    if (line.length() > 0) {
                        if (!line.equals("TTHIF")) {
                            byte cent;
                            byte cen;
                            switch (line.charAt(0)) {
                                case 'I':
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); // I
                                    toktok1.nextToken(); // type
                                    toktok1.nextToken(); // name
                                    byte icent = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte ibus = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte iaddress = (byte) Integer.parseInt(toktok1.nextToken());
                                    // Local interfaces come from the table built in the first
                                    // pass. For other centrales a placeholder Interface with style
                                    // 0 is made so their '+' lines can still find their devices;
                                    // style 0 also keeps interface 'o' lines from being applied to
                                    // it.
                                    if (icent == cpu) {
                                        newinterf = (Interface) interfaces.get(new BusAddress(ibus, iaddress, icent));
                                    } else {
                                        newinterf = new Interface(0, "", new BusAddress(ibus, iaddress, icent));
                                    }
                                    newdev = null;

                                    break;
                                // In this pass a '+' line only selects the current device, newdev,
                                // for the '-' and 'o' lines that follow.
                                case '+':
                                    if (newinterf != null) {
                                        toktok1 = new StringTokenizer(line, ";");
                                        toktok1.nextToken(); //+
                                        byte iindex = (byte) Integer.parseInt(toktok1.nextToken());
                                        byte ostyle = (byte) Integer.parseInt(toktok1.nextToken());
                                        String oname;
                                        short onumber = 0;
                                        oname = "";

                                        try {
                                            onumber = (short) Integer.parseInt(toktok1.nextToken());
                                            oname = toktok1.nextToken();
                                        } catch (Exception e) {
                                            TDSMain.cu.log.Log(LogNr.Error, "Problem reading local.ini (" + e.getMessage() + ") line: " + line);
                                        }
                                        // Numbers are masked exactly as in the first pass so the
                                        // TTAddress matches: sensors keep 12 bits, while serial
                                        // devices, audio zones and audio sources keep 8.
                                        switch (ostyle) {
                                            case TTDevs.SENSOR:
                                                onumber = (short) (onumber & 0xFFF);
                                                break;
                                            case TTDevs.OTHERSERIALDEV:
                                            case TTDevs.AUDZONE:
                                            case TTDevs.AUDSOURCE:
                                                onumber = (short) (onumber & 0xFF);
                                                break;
                                        }
                                        // Large key numbers were kept out of devices in the first
                                        // pass, so they are taken from the interface by channel
                                        // index.
                                        if ((ostyle == TTDevs.TPKEY) && (onumber > 0xFFF)) {
                                            newdev = (TTDevice) newinterf.mButtons.get(new Byte(iindex));
                                        } else {
                                            newdev = (TTDevice) devices.get(new TTAddress(newinterf.GetAddress().mCentrale, ostyle, onumber));
                                        }
                                        // A missing device is reported only for local interfaces.
                                        // newdev then stays null, and the following '-' lines go
                                        // to the 'a' and 's' handling.
                                        if (newdev == null) {
                                            if (newinterf.GetAddress().mCentrale == this.cpu) {
                                                TDSMain.cu.log.Log(LogNr.Error, "local.ini Device don't exist at line : " + line + "hash=" + new TTAddress(newinterf.GetAddress().mCentrale, ostyle, onumber).hashCode());
                                            }
                                        }
                                    } else {
                                        TDSMain.cu.log.Log(LogNr.Error, "local.ini: unexpected add line : " + line);
                                    }
                                    break;
                                // A '-' line adds one fnc set to the current device: type letter,
                                // target kind, centrale, number, action, level, option and one
                                // ignored token, then optional data bytes. With no current device,
                                // type 'a' sets the global fnc set that Initialize activates and
                                // 's' sets the service output; other types are dropped.
                                case '-':
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); // -
                                    char type = toktok1.nextToken().charAt(0); // type
                                    byte fnc = (byte) Integer.parseInt(toktok1.nextToken());
                                    cen = (byte) Integer.parseInt(toktok1.nextToken());
                                    short ld = (short) Integer.parseInt(toktok1.nextToken());
                                    byte act = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte lvl = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte opt = (byte) Integer.parseInt(toktok1.nextToken());
                                    toktok1.nextToken();
                                    byte[] data = null;
                                    // Every token left after the eight fixed ones becomes one data
                                    // byte; with none left, data stays null.
                                    if (toktok1.countTokens() > 0) { //Account for extFncSets with or without databytes
                                        int temp = toktok1.countTokens();
                                        data = new byte[temp];
                                        for (int i = 0; i < temp; i++) {
                                            data[i] = (byte) Integer.parseInt(toktok1.nextToken());
                                        }
                                    }
                                    TTDevice actdev = null;
                                    switch (fnc) {
                                        case TTDevs.REGIME:
                                            actdev = mClock;
                                            break;
                                        case TTDevs.SERVICE:
                                            actdev = mService;
                                            break;
                                        case TTDevs.GUI:
                                            // GUI targets are created on the spot with the number
                                            // used as name suffix, address and extra argument. The
                                            // first one per number is stored in devices; later
                                            // ones are still used as targets but not stored.
                                            actdev = new GuiDev("GUI DEV " + ld, ld, true, ld);
                                            if (!devices.containsKey(new TTAddress((byte) 0, TTDevs.GUI, ld))) {

                                                devices.put(actdev.GetAddress(), actdev);
                                            }
                                            break;
                                        
                                        default:
                                            // Other targets are looked up by centrale, kind and
                                            // number, so they must already exist from the first
                                            // pass.
                                            actdev = (TTDevice) devices.get(new TTAddress(cen, fnc, ld));
                                            // a motor may also be defined as motor function
                                            if ((actdev == null) && (fnc == TTDevs.BUSMOTOR)) {
                                                actdev = (TTDevice) devices.get(new TTAddress(cen, TTDevs.MTRFNC, ld));
                                            }
                                            break;
                                    }


                                    // A TempSensor as current device accepts a fnc set even when
                                    // the target was not found. A missing LCD target on another
                                    // centrale is not logged.
                                    if ((actdev != null) || (newdev instanceof TempSensor)) {
                                        TTFncSet fs;

                                        // The fnc set class depends on the target: dimmers and
                                        // sensor level actions also keep the option byte
                                        // (OptFncSet), RGB and GUI targets keep option and data
                                        // bytes (ExtFncSet), and all others keep only action and
                                        // level.
                                        if ((fnc == TTDevs.DIM) || ((fnc == TTDevs.SENSOR) && (act == Actions.SENSLVL))) {
                                            fs = new OptFncSet(actdev, act, lvl, opt);
                                        } else {
                                            if ((fnc == TTDevs.RGB) || (fnc == TTDevs.GUI)) {
                                                fs = new ExtFncSet(actdev, act, lvl, opt, data);
                                            } else {
                                                fs = new TTFncSet(actdev, act, lvl);
                                            }
                                        }
                                        if (newdev != null) {
                                            // The target gets the current device as parent only
                                            // when AddFncSet accepts the fnc set.
                                            if (newdev.AddFncSet(fs, type)) {
                                                if (fs.mOutp != null) {
                                                    fs.mOutp.AddParent(newdev);
                                                }
                                            }

                                            // link a window contact to the sensor
                                            try {
                                                // When the current device is not a Button or the
                                                // target not a Sensor, the cast fails, the error is
                                                // logged and parsing continues.
                                                if ((fnc == TTDevs.SENSOR) && (act == Actions.TEMPWINDOWOPEN)) {
                                                    ((Sensor) fs.mOutp).AddWindow((Button) newdev);
                                                }
                                            } catch (Exception ce) {
                                                log.Log(LogNr.Error, "Local.ini = unable to add window to sensor");
                                            }

                                        } else if (type == 'a') {
                                            Globals.mFncSet = fs;
                                        } else if (type == 's') {
                                            this.mService.mOutp = fs;
                                        }
                                    } else if ((fnc != TTDevs.LCD) || (cen == this.cpu)) {
                                        TDSMain.cu.log.Log(LogNr.Error, "local.ini unexpected Device at line : " + line);
                                    }
                                    break;
                                // 'C;index;r;g;b' stores one colour in Globals.mColors; an index
                                // outside that array throws and ends the second pass.
                                case 'C':
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); //C
                                    int index1 = Integer.parseInt(toktok1.nextToken());
                                    int r = Integer.parseInt(toktok1.nextToken());
                                    int g = Integer.parseInt(toktok1.nextToken());
                                    int b = Integer.parseInt(toktok1.nextToken());

                                    Globals.mColors[index1] = new Color(r, g, b);
                                    break;
                                // Selects a function as the current device for the 'o' and '-'
                                // lines that follow. Only GMD, RGB and motor functions are looked
                                // up with the centrale token; all others use centrale 0.
                                case 'F':
                                    newinterf = null;
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); //F
                                    cent = 0;
                                    byte fstyle = (byte) Integer.parseInt(toktok1.nextToken());
                                    short fnumber = (short) Integer.parseInt(toktok1.nextToken());
                                    
                                    toktok1.nextToken(); //fname
                                    switch (fstyle) {
                                        case TTDevs.GMD:
                                        case TTDevs.RGB:
                                        case TTDevs.MTRFNC:
                                            cent = (byte) Integer.parseInt(toktok1.nextToken());
                                            break;
                                    }
                                    newdev = (TTDevice) devices.get(new TTAddress(cent, fstyle, fnumber));

                                    break;
                                // The 'G' line holds the global settings in a fixed token order.
                                // The optional groups (ID code, service delay, PC time with blink
                                // flag) are followed by the SMTP server, port, sender address,
                                // sender name and logging flag, which are read without checks. A
                                // missing token there throws and ends the second pass.
                                case 'G':
                                    newdev = null;
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); //G
                                    Globals.Verwarming = (byte) Integer.parseInt(toktok1.nextToken());
                                    Globals.Koeling = (byte) Integer.parseInt(toktok1.nextToken());
                                    // Both delta values are stored at five times the file value,
                                    // so 4 becomes 20.
                                    Globals.AnalogDelta = (short) (Integer.parseInt(toktok1.nextToken()) * 5);
                                    Globals.DeltaHeatCool = (short) (Integer.parseInt(toktok1.nextToken()) * 5);
                                    int VriesTempOldTDS = Integer.parseInt(toktok1.nextToken());
                                    // The freeze temperature is converted as (value + 466) * 5; a
                                    // file value of 0 becomes 2330.
                                    Globals.VriesTemp = (short) ((VriesTempOldTDS + 466) * 5);
                                    Globals.HysHum = (byte) Integer.parseInt(toktok1.nextToken());
                                    Globals.HysLux = (byte) Integer.parseInt(toktok1.nextToken());
                                    Globals.OuptWait = (byte) Integer.parseInt(toktok1.nextToken());
                                    Globals.DlaLong = (byte) Integer.parseInt(toktok1.nextToken());
                                    Globals.FadeIn = (byte) Integer.parseInt(toktok1.nextToken());
                                    Globals.FadeOut = (byte) Integer.parseInt(toktok1.nextToken());
                                    // Seven day flags in file order; only the value 1 marks a
                                    // workday.
                                    boolean[] workdays = new boolean[7];
                                    for (int i = 0; i < 7; i++) {
                                        if (Integer.parseInt(toktok1.nextToken()) == 1) {
                                            workdays[i] = true;
                                        } else {
                                            workdays[i] = false;
                                        }
                                    }
                                    mClock.mWorkDays = workdays;
                                    Globals.AutoZomerTijd = Boolean.parseBoolean(toktok1.nextToken());
                                    toktok1.nextToken();
                                    toktok1.nextToken();
                                    toktok1.nextToken();
                                    toktok1.nextToken();
                                    toktok1.nextToken();
                                    toktok1.nextToken();
                                    if (toktok1.hasMoreTokens()) {
                                        // padded with zeros, each digit becomes one byte
                                        String IdCode = toktok1.nextToken() + "000000";
                                        // Subtracting 48, the character code of '0', turns each
                                        // digit into its value: token 42 becomes 4, 2, 0, 0, 0, 0.
                                        Globals.IdCode[0] = (byte) (IdCode.charAt(0) - 48);
                                        Globals.IdCode[1] = (byte) (IdCode.charAt(1) - 48);
                                        Globals.IdCode[2] = (byte) (IdCode.charAt(2) - 48);
                                        Globals.IdCode[3] = (byte) (IdCode.charAt(3) - 48);
                                        Globals.IdCode[4] = (byte) (IdCode.charAt(4) - 48);
                                        Globals.IdCode[5] = (byte) (IdCode.charAt(5) - 48);
                                    }
                                    if (toktok1.hasMoreTokens()) {
                                        mService.SetDelay(Integer.parseInt(toktok1.nextToken()));
                                    }
                                    if (toktok1.hasMoreTokens()) {
                                        Globals.PcTime = Boolean.parseBoolean(toktok1.nextToken());
                                        toktok1.nextToken();
                                        Globals.BlinkOnError = Boolean.parseBoolean(toktok1.nextToken());
                                    }
                                    String smtpstr = toktok1.nextToken();
                                    int smtpprt = Integer.parseInt(toktok1.nextToken());
                                    String sendermail = toktok1.nextToken();
                                    String sendername = toktok1.nextToken();
                                    // A new mail exchanger is built on each load, and the logging
                                    // flag is passed to the logger at once.
                                    mMailExchanger = new SMTPMailExchanger(smtpstr, smtpprt, sendermail, sendername);
                                    Globals.EnableLogging = Boolean.parseBoolean(toktok1.nextToken());
                                    log.EnableLogging = Globals.EnableLogging;
                                    break;
                                // 'o' lines set options on the current device or function, or on
                                // the current interface when there is none. Each line has its own
                                // try block, so a bad 'o' line is logged and parsing continues.
                                case 'o':
                                    try {
                                        if (newdev != null) {
                                            toktok1 = new StringTokenizer(line, ";");
                                            toktok1.nextToken(); //o
                                            int dla;
                                            switch (newdev.GetAddress().fnc) {
                                                case TTDevs.COND: {
                                                    // The tokens split into two halves. With six tokens,
                                                    // the first three are logic values and the last
                                                    // three are conditions, both indexed 0 to 2; with
                                                    // seven, the last token is not read.
                                                    int teller = toktok1.countTokens() / 2;
                                                    for (int i = 0; i < teller; i++) {
                                                        int l = Integer.parseInt(toktok1.nextToken());
                                                        ((Condition) newdev).AddLogic(l, i);
                                                    }
                                                    for (int i = 0; i < teller; i++) {
                                                        int c = Integer.parseInt(toktok1.nextToken());
                                                        ((Condition) newdev).AddCondition(c, i);
                                                    }
                                                    
                                                    break;
                                                }
                                                case TTDevs.TLM: {
                                                    // The first two tokens are skipped and every
                                                    // remaining token becomes one delay.
                                                    toktok1.nextToken();
                                                    toktok1.nextToken();
                                                    int temp = toktok1.countTokens();
                                                    for (int i = 0; i < temp; i++) {
                                                        ((TLM) newdev).AddDla(Integer.parseInt(toktok1.nextToken()));
                                                    }
                                                    break;
                                                }
                                                case TTDevs.TIMED:
                                                    dla = Integer.parseInt(toktok1.nextToken());
                                                    ((TimedFnc) newdev).SetDla(dla);
                                                    break;
                                                case TTDevs.MTRFNC:
                                                    ((MotorFnc) newdev).SetDla(Short.parseShort(toktok1.nextToken()));
                                                    break;
                                                // Process functions read mode, then off action; fan
                                                // functions below read setting, then delay.
                                                case TTDevs.PROCES:
                                                    ((ProcesFnc) newdev).SetMode(Integer.parseInt(toktok1.nextToken()));
                                                    ((ProcesFnc) newdev).SetOffAct(Integer.parseInt(toktok1.nextToken()));
                                                    break;
                                                case TTDevs.FAN:
                                                    ((FanFnc) newdev).SetSetting(Integer.parseInt(toktok1.nextToken()));
                                                    ((FanFnc) newdev).SetDla(Integer.parseInt(toktok1.nextToken()));
                                                    break;
                                                case TTDevs.SENSOR:
                                                    Sensor sens = (Sensor) newdev;
                                                    // Sensor options depend on the type. Temperature
                                                    // sensors read heating action, cooling action and
                                                    // compensation, and AIRZ sensors read system and
                                                    // zone. IP airco sensors read a zone, plus a system
                                                    // only on a DAIKIN interface. Analog and pulse
                                                    // sensors read their scaling fields, and any other
                                                    // type is logged.
                                                    if (sens.mType == Sensors.TEMP) {
                                                        sens.mHAction = (byte) Integer.parseInt(toktok1.nextToken());
                                                        sens.mCAction = (byte) Integer.parseInt(toktok1.nextToken());
                                                        sens.mCompensation = (byte) Integer.parseInt(toktok1.nextToken());
                                                    } else if (sens.mType == Sensors.AIRZ) {
                                                        sens.mSystem = (byte) Integer.parseInt(toktok1.nextToken());
                                                        sens.mZone = (byte) Integer.parseInt(toktok1.nextToken());
                                                    } else if (sens.mType == Sensors.IP_AIRCO) {
                                                        sens.mZone = (byte) Integer.parseInt(toktok1.nextToken());
                                                        if (newinterf.style == Interfaces.DAIKIN) {
                                                            sens.mSystem = (byte) Integer.parseInt(toktok1.nextToken());
                                                        }                                                        
                                                    } else if (sens.mType == Sensors.ANALOG) {
                                                        AnalogSensor asens = (AnalogSensor) sens;
                                                        asens.mSignal = (byte) Integer.parseInt(toktok1.nextToken());
                                                        asens.mDecimals = (byte) Integer.parseInt(toktok1.nextToken());
                                                        asens.mUnit = toktok1.nextToken();
                                                        asens.mMin = Float.parseFloat(toktok1.nextToken());
                                                        asens.mMax = Float.parseFloat(toktok1.nextToken());
                                                    } else if (sens.mType == Sensors.PULSE) {
                                                        PulseSensor psens = (PulseSensor) sens;
                                                        psens.mPulsePerUnit = Integer.parseInt(toktok1.nextToken());
                                                        psens.mDecimals = Byte.parseByte(toktok1.nextToken());
                                                        psens.mUnit = toktok1.nextToken();
                                                        psens.mRtUnit = toktok1.nextToken();
                                                        psens.mShowRealTime = Boolean.parseBoolean(toktok1.nextToken());
                                                        psens.mRtUnitsPerUnit = Integer.parseInt(toktok1.nextToken());
                                                        psens.mTimeBase = Byte.parseByte(toktok1.nextToken());
                                                    } else {
                                                        TDSMain.cu.log.Log(LogNr.Error, "Local.ini: Sensor type wrong for zone= " + sens.mZone);
                                                    }
                                                    break;
                                                case TTDevs.LCD: {
                                                    LCD lcd = (LCD) newdev;
                                                    // LCD option kinds: 'd' turns the clock off, 'l'
                                                    // adds a sensor, 'a' adds an audio zone, and 't'
                                                    // sets the OLED off time and whether feedback LEDs
                                                    // follow the display. A reference to a device that
                                                    // does not exist adds null to the list.
                                                    String typesens = toktok1.nextToken();
                                                    int val = Integer.parseInt(toktok1.nextToken());
                                                    if (typesens.equals("d")) {
                                                        lcd.mShowClock = false;
                                                    } else if (typesens.equals("l")) {
                                                        // Sensor references keep the centrale in the top 4
                                                        // bits and the number in the low 12, so 0x2005 is
                                                        // centrale 2, sensor 5. Audio zone references below
                                                        // use high and low byte instead, so 0x0203 is
                                                        // centrale 2, zone 3.
                                                        short index = (short) (val & 0xFFF);
                                                        cent = (byte) ((val & 0xF000) >> 12);
                                                        lcd.mSensList.add(devices.get(new TTAddress(cent, TTDevs.SENSOR, index)));
                                                    } else if (typesens.equals("a")) {
                                                        short index = (short) (val & 0xFF);
                                                        byte cent1 = (byte) ((val & 0xFF00) >> 8);
                                                        lcd.mAudList.add(devices.get(new TTAddress(cent1, TTDevs.AUDZONE, index)));
                                                    } else if (typesens.equals("t")) {
                                                        lcd.mOledOffTime = (byte) val;
                                                        lcd.mFBLedsOffWithDisplay = Boolean.parseBoolean(toktok1.nextToken());
                                                    }
                                                    break;
                                                }
                                                // Up to eight pairs of source number and add flag,
                                                // one per input slot. Slots with a false flag keep
                                                // their value, and a missing or bad pair is skipped
                                                // without a message.
                                                case TTDevs.AUDZONE:
                                                    AudZone az = (AudZone) newdev;
                                                    int nr = 0;
                                                    boolean add;
                                                    for (int i = 0; i < 8; i++) {
                                                        try {
                                                            nr = Integer.parseInt(toktok1.nextToken());
                                                            add = Boolean.parseBoolean(toktok1.nextToken());
                                                            if (add) {
                                                                // Source numbers keep the centrale in bits 8 to 11
                                                                // and the number in the low byte, so 0x203 is
                                                                // centrale 2, source 3. A source that is not found
                                                                // leaves the slot null and is logged.
                                                                AudSource tmpaudsrc = (AudSource) devices.get(new TTAddress((byte) ((nr & 0xF00) >> 8), TTDevs.AUDSOURCE, (short) (nr & 0xFF)));
                                                                az.mInputs[i] = tmpaudsrc;
                                                                if (tmpaudsrc == null) {
                                                                    log.Log(LogNr.Error, "AudSource " + nr + " not found");
                                                                }
                                                            }
                                                        } catch (Exception ae) {
                                                        } //probeer lees alle 8 zones
                                                    }
                                                    break;

                                                case TTDevs.TPDISP:
                                                    Message mesg = (Message) newdev;
                                                    // Text 1 comes first. E-mail messages then take text
                                                    // 2 with each '#' turned into CR LF, and all
                                                    // remaining tokens as recipients. Other messages
                                                    // take text 2, then every remaining token except the
                                                    // last as a display target, and the last token as
                                                    // the beep count.
                                                    mesg.SetText(toktok1.nextToken(), 1);
                                                    if (mesg.mMessageType ==Message.EMAIL){
                                                        mesg.SetText(toktok1.nextToken().replaceAll("#", "\r\n"), 2);
                                                        int temp = toktok1.countTokens();
                                                        for (int i = 0; i < temp; i++){
                                                            mesg.AddMailRecipient(toktok1.nextToken());
                                                        }
                                                    }else{
                                                        mesg.SetText(toktok1.nextToken(), 2);
                                                         int temp = toktok1.countTokens();
                                                        
                                                        for (int i = 0; i < temp - 1; i++) {
                                                            nr = Integer.parseInt(toktok1.nextToken());
                                                            if (nr != 0) {
                                                                // Targets with bits 8 to 11 below 5 are LCDs, with
                                                                // the centrale in the top 4 bits and the number in
                                                                // the low 12; 0x1203 is centrale 1, LCD 0x203 (515).
                                                                // LCDs of other centrales are skipped, a target of 0
                                                                // is ignored, and every other value goes to AddGui.
                                                                if (((nr & 0xF00) >> 8) < 5) { // LCD
                                                                    cen = (byte) ((nr & 0xF000) >> 12);
                                                                    short nmr = (short) (nr & 0xFFF);
                                                                    if (cen == this.cpu) {
                                                                        LCD lc = null;
                                                                        try {
                                                                            lc = (LCD) devices.get(new TTAddress(cen, TTDevs.LCD, nmr));
                                                                        } catch (Exception le) {
                                                                            lc = null;
                                                                        }
                                                                        if (lc != null) {
                                                                            ((Message) newdev).AddLcd(lc);
                                                                        } else {
                                                                            TDSMain.cu.log.Log(LogNr.Error, "Local.ini kan LCD niet vinden, cen = " + cen + ", fnc = " + TTDevs.LCD + ", nr = " + nmr + ", key = " + nr + ", Message = " + newdev.name);
                                                                        }
                                                                    }
                                                                } else {
                                                                    mesg.AddGui(nr);
                                                                }
                                                            }
                                                        }
                                                        ((Message) newdev).SetBeeps(Integer.parseInt(toktok1.nextToken()));
                                                    }
                                                    
                                                    break;
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // Interface options apply only to interfaces with a
                                            // non-zero style, which excludes the placeholders for
                                            // other centrales. Ethernet interfaces on bus 5 read
                                            // IP address and port. Others read either a single
                                            // option value, or audio zone, sensor and RGB numbers
                                            // (low 8 bits, on the interface's centrale), an option
                                            // value and an optional LED option.
                                            if ((newinterf != null) && (newinterf.style != 0)) {
                                                StringTokenizer toktok2 = new StringTokenizer(line, ";");
                                                toktok2.nextToken(); //o
                                                if (newinterf.GetAddress().bus == 5) {
                                                    EthernetBusAddress ba = (EthernetBusAddress) newinterf.GetAddress();
                                                    ba.mIpAdres = toktok2.nextToken(); //xxx.xxx.xxx.xxx
                                                    ba.mPortNr = Integer.parseInt(toktok2.nextToken()); // XXXXX
                                                } else {
                                                    if (toktok2.countTokens() == 1) {
                                                        int optn = Integer.parseInt(toktok2.nextToken());
                                                        newinterf.SetOptions(optn);
                                                    } else {
                                                        AudZone aud = null;
                                                        Sensor sens = null;
                                                        RGBFnc rgb = null;
                                                        aud = (AudZone) devices.get(new TTAddress(newinterf.GetAddress().mCentrale, TTDevs.AUDZONE, (short) (Integer.parseInt(toktok2.nextToken()) & 0xFF)));
                                                        sens = (Sensor) devices.get(new TTAddress(newinterf.GetAddress().mCentrale, TTDevs.SENSOR, (short) (Integer.parseInt(toktok2.nextToken()) & 0xFF)));
                                                        rgb = (RGBFnc) devices.get(new TTAddress(newinterf.GetAddress().mCentrale, TTDevs.RGB, (short) (Integer.parseInt(toktok2.nextToken()) & 0xFF)));

                                                        int option = Integer.parseInt(toktok2.nextToken());
                                                        int ledopt = 0;
                                                        if (toktok2.hasMoreTokens()) {
                                                            ledopt = Integer.parseInt(toktok2.nextToken());
                                                        }
                                                        newinterf.SetOptions(aud, sens, rgb, option, ledopt);
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        TDSMain.cu.log.Log(LogNr.Error, "Local.ini problem in 'o' line: " + line + " Error=" + e.getMessage() + " (" + e.getCause() + ")");
                                    }
                                    break;
                            }
                        } else {
                            endofFile = true;
                            break;
                        }
                    } else {
                        // As in the first pass, a blank line ends the current block.
                        newdev = null;
                        newinterf = null;
                    }
                }
                if (!endofFile) {
                    TDSMain.cu.log.Log(LogNr.Error, "No 'local.ini' file format(2)");
                }
            } catch (Exception e) {
                TDSMain.cu.log.Log(LogNr.Error, "Local.ini kon niet gelezen worden (" + linenr + ") :" + e.getMessage() + " (" + e.getCause() + ")");
            }

            if (df != null) {
                df.close();
                fr.close();
            }

            //Now the clocks
            try {
                endofFile = false;
                // clocks.ini 'K' lines carry a start date, a list number, two repeat values and a
                // fnc set; only lines for this centrale are used. A bad date is logged with the
                // date string, and a missing target device is logged as a warning and the line
                // skipped.
                fr = new FileInputStream("clocks.ini");
                df = new TTBufferedReader(fr, false);
                line = df.readLine(); //READ TTHIF
                if (line.equals("TTHIF")) {
                    TDSMain.cu.log.Log(LogNr.Info, "Parsing nbt-file: clocks.ini ...");
                } else {
                    TDSMain.cu.log.Log(LogNr.Error, "No clock-file: local.ini!");
                }
                this.mClockFileVersion = df.readLine();
                while ((line = df.readLine()) != null) {
                    if (line.length() > 0) {
                        if (!line.equals("TTHIF")) {
                            switch (line.charAt(0)) {
                                case 'K':
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); //K
                                    byte centr = (byte) Integer.parseInt(toktok1.nextToken());
                                    if (centr == this.cpu) {
                                        // The date token must match the pattern dd/MM/yyyy
                                        // HH:mm:ss, in the default time zone of the JVM.
                                        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                                        String datestring = toktok1.nextToken();

                                        try {
                                            Date datum1 = sdf.parse(datestring);
                                            datum = new TTTimezone.Date(datum1.getTime());

                                            byte lijst = (byte) Integer.parseInt(toktok1.nextToken());
                                            byte repC = (byte) Integer.parseInt(toktok1.nextToken());
                                            byte repI = (byte) Integer.parseInt(toktok1.nextToken());
                                            byte fnc = (byte) Integer.parseInt(toktok1.nextToken());
                                            byte cen = (byte) Integer.parseInt(toktok1.nextToken());
                                            short ld = (short) Integer.parseInt(toktok1.nextToken());
                                            byte act = (byte) Integer.parseInt(toktok1.nextToken());
                                            byte lvl = (byte) Integer.parseInt(toktok1.nextToken());
                                            byte opt = (byte) Integer.parseInt(toktok1.nextToken());

                                            try {
                                                TTDevice clkdev = (TTDevice) devices.get(new TTAddress(cen, fnc, ld));
                                                if (clkdev == null) {
                                                    log.Log(LogNr.Warning, "Clock: device is not available => fnc=" + fnc + " ld=" + ld + " act=" + act + " lvl=" + lvl + " opt=" + opt);
                                                } else {
                                                    TTFncSet fs;
                                                    // The fnc set is chosen as in the second pass,
                                                    // except that clock lines carry no data bytes, so no
                                                    // ExtFncSet is made.
                                                    if ((fnc == TTDevs.DIM) || ((fnc == TTDevs.SENSOR) && (act == Actions.SENSLVL))) {
                                                        fs = new OptFncSet(clkdev, act, lvl, opt);
                                                    } else {
                                                        fs = new TTFncSet(clkdev, act, lvl);
                                                    }
                                                    
                                                    ClockLine lijn = new ClockLine(datum, lijst, repC, repI, fs);
                                                    mClock.mList.add(lijn);
                                                }
                                            } catch (Exception e) {
                                                TDSMain.cu.log.Log(LogNr.Error, "Unexpected device in Clockline device: " + fnc + " " + ld);
                                            }
                                        } catch (Exception e) {
                                            TDSMain.cu.log.Log(LogNr.Error, "Can not parse: " + datestring + " error=" + e.getMessage());
                                        }
                                    }
                                    break;
                            }
                        } else {
                            endofFile = true;
                            break;
                        }
                    }
                }
                if (!endofFile) {
                    TDSMain.cu.log.Log(LogNr.Error, "No clock.ini file format");
                }

            } catch (Exception e) {
                TDSMain.cu.log.Log(LogNr.Error, "clocks.ini could not be read");
            }

            if (df != null) {
                df.close();
                fr.close();
            }
            // sensors

            try {
                // sensors.ini 'S' lines set the setpoints of sensors built from local.ini.
                endofFile = false;
                fr = new FileInputStream("sensors.ini");
                df = new TTBufferedReader(fr, false);
                line = df.readLine(); //READ TTHIF
                if (line.equals("TTHIF")) {
                    TDSMain.cu.log.Log(LogNr.Info, "Parsing nbt-file: sensors.ini ...");
                } else {
                    TDSMain.cu.log.Log(LogNr.Error, "No nbt-file: sensors.ini!");
                }
                this.mSensFileVersion = df.readLine();
                while ((line = df.readLine()) != null) {
                    if (line.length() > 0) {
                        if (!line.equals("TTHIF")) {
                            switch (line.charAt(0)) {
                                case 'S':
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); //S
                                    // The first value keeps the centrale in the top 4 bits and the
                                    // sensor number in the low 12, so 0x1005 is centrale 1, sensor
                                    // 5.
                                    int val = Integer.parseInt(toktok1.nextToken());
                                    short dnumber = (short) (val & 0xFFF);
                                    byte cen = (byte) ((val & 0xF000) >> 12);
                                    try {
                                        // A missing sensor gives null, so the field access throws;
                                        // this is logged as an unexpected sensor and the next line
                                        // is still read.
                                        Sensor sens = (Sensor) devices.get(new TTAddress(cen, TTDevs.SENSOR, dnumber));
                                        // Temperature, AIRZ and IP airco sensors read day,
                                        // standby, night and night-cool values; all other sensors
                                        // read only day and night.
                                        if ((sens.mType == Sensors.TEMP) || (sens.mType == Sensors.AIRZ) || (sens.mType == Sensors.IP_AIRCO)) {
                                            sens.mDay = Short.parseShort(toktok1.nextToken());
                                            sens.mStandby = (byte) Integer.parseInt(toktok1.nextToken());
                                            sens.mNight = Short.parseShort(toktok1.nextToken());
                                            sens.mNightCool = Short.parseShort(toktok1.nextToken());
                                        } else {
                                            sens.mDay = Short.parseShort(toktok1.nextToken());
                                            sens.mNight = Short.parseShort(toktok1.nextToken());
                                        }

                                    } catch (Exception e) {
                                        TDSMain.cu.log.Log(LogNr.Error, "Unexpected Sensor: cen = " + cen + ", nr = " + dnumber);
                                    }

                                    break;
                            }
                        } else {
                            endofFile = true;
                            break;
                        }
                    }
                }
                if (!endofFile) {
                    TDSMain.cu.log.Log(LogNr.Error, "No sensor.ini file format");
                }

            } catch (Exception e) {
                TDSMain.cu.log.Log(LogNr.Error, "sensors.ini could not be read");
            }

            if (df != null) {
                df.close();
                fr.close();
            }

            try {
                endofFile = false;
                // cards.ini 'C' lines each add one Card with number, reader, centrale, bus, input
                // and name, in file order.
                fr = new FileInputStream("cards.ini");
                df = new TTBufferedReader(fr, true);
                line = df.readLine(); //READ TTHIF
                if (line.equals("TTHIF")) {
                    TDSMain.cu.log.Log(LogNr.Info, "Parsing nbt-file: cards.ini ...");
                } else {
                    TDSMain.cu.log.Log(LogNr.Error, "No nbt-file: cards.ini!");
                }
                this.mSensFileVersion = df.readLine();
                while ((line = df.readLine()) != null) {
                    if (line.length() > 0) {
                        if (!line.equals("TTHIF")) {
                            switch (line.charAt(0)) {
                                case 'C':
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken(); //C
                                    int dnumber = Integer.parseInt(toktok1.nextToken());
                                    byte reader = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte cen = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte bus = (byte) Integer.parseInt(toktok1.nextToken());
                                    byte input = (byte) Integer.parseInt(toktok1.nextToken());
                                    String name = toktok1.nextToken();
                                    Card c = new Card(dnumber, reader, cen, bus, input, name);
                                    cards.add(c);
                                    break;

                            }
                        } else {
                            endofFile = true;
                            break;
                        }
                    }
                }
                if (!endofFile) {
                    TDSMain.cu.log.Log(LogNr.Error, "No card.ini file format");
                }
            } catch (Exception e) {
                TDSMain.cu.log.Log(LogNr.Error, "cards.ini could not be found");
            }

            if (df != null) {
                df.close();
                fr.close();
            }

            // AURUS configuration
            File dirs = new File("aurus");
            // The optional aurus folder holds one bitmap folder, whose bmp.cfg 's' line lists
            // image checksums, and one folder per OLED with an aurus.cfg. The bitmap folder is
            // read in a separate first loop so the sums exist before any OLED configuration refers
            // to them.
            if (dirs.exists()) {

                String[] aurusDirs = dirs.list();
                int[] sums = null;
                for (int i = 0; i < aurusDirs.length; i++) {
                    try {
                        if (aurusDirs[i].equals("aurus_bmp")) {
                            fr = new FileInputStream("aurus/aurus_bmp/bmp.cfg");
                            df = new TTBufferedReader(fr, false);
                            line = null;
                            while ((line = df.readLine()) != null) {
                                if (line.length() > 0) {
                                    toktok1 = new StringTokenizer(line, ";");
                                    toktok1.nextToken();
                                    switch (line.charAt(0)) {
                                        case 's':
                                            sums = new int[toktok1.countTokens()];
                                            for (int j = 0; j < sums.length; j++) {
                                                sums[j] = Integer.parseInt(toktok1.nextToken());
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            df.close();
                            fr.close();
                        }
                    } catch (Exception e) {
                        TDSMain.cu.log.Log(LogNr.Error, "Failed to read aurus_bmp/bmp.cfg");
                    }
                }
                for (int i = 0; i < aurusDirs.length; i++) {
                    if (!aurusDirs[i].equals("aurus_bmp")) {
                        try {
                            // Characters 5 to 8 of the folder name are parsed as a decimal number
                            // whose bits pack centrale and number: 4660 is 0x1234, giving centrale
                            // 1, display 0x234. A name that is too short or not numeric throws and
                            // is logged.
                            int nr = Integer.parseInt(aurusDirs[i].substring(5, 9));
                            // The display is looked up under the LCD kind and cast to Oled; a
                            // plain LCD at that address throws ClassCastException, which is
                            // logged.
                            oled = (Oled) devices.get(new TTAddress((byte) ((nr & 0xF000) >> 12), TTDevs.LCD, (short) (nr & 0xFFF)));
                            if (oled != null) {
                                fr = new FileInputStream("aurus/" + aurusDirs[i] + "/aurus.cfg");
                                df = new TTBufferedReader(fr, false);
                                String line1 = null;
                                while ((line1 = df.readLine()) != null) {
                                    if (line1.length() > 0) {
                                        StringTokenizer toktok2 = new StringTokenizer(line1, ";");
                                        toktok2.nextToken();
                                        switch (line1.charAt(0)) {
                                            case 'i':
                                                // 'i' lists image numbers, each counted from 1 into
                                                // the bmp.cfg sums, so image 1 takes sums[0].
                                                // Without bmp.cfg, sums stays null and the folder is
                                                // logged as failed.
                                                oled.mImgNumbers = new short[toktok2.countTokens()];
                                                oled.mImgSums = new int[toktok2.countTokens()];
                                                for (int j = 0; j < oled.mImgNumbers.length; j++) {
                                                    oled.mImgNumbers[j] = Short.parseShort(toktok2.nextToken());
                                                    oled.mImgSums[j] = sums[oled.mImgNumbers[j] - 1];
                                                }
                                                break;
                                            // 'p' gives the page count and up to eight page sums;
                                            // 's' below gives the total sum and an optional text
                                            // sum.
                                            case 'p':
                                                oled.mPageCount = (byte) Integer.parseInt(toktok2.nextToken());
                                                for (int j = 0; j < 8; j++) {
                                                    if (toktok2.hasMoreTokens()) {
                                                        oled.mPageSums[j] = Integer.parseInt(toktok2.nextToken());
                                                    }
                                                }
                                                break;
                                            case 's':
                                                oled.mTotalSum = Integer.parseInt(toktok2.nextToken());
                                                if (toktok2.hasMoreTokens()) {
                                                    oled.mTextSum = Integer.parseInt(toktok2.nextToken());
                                                }
                                                break;
                                            default:
                                        }
                                    }
                                }
                                df.close();
                                fr.close();
                            } else {
                                log.Log(LogNr.Error, "AURUS OLED configuration found for non existent AURUS OLED, bus = " + ((nr & 0xF00) >> 8) + ", address = " + (nr & 0xFF));
                            }
                        } catch (Exception ae) {
                            log.Log(LogNr.Error, "Failed to read configuration for AURUS: " + aurusDirs[i]);
                        }
                    }
                }
            }

            // And once we have the fnc_set, build up the servus
            this.Servussen.clear();
            // Servussen lists each local interface with a screen; afterwards each existing bus
            // clears its interface information.
            Enumeration num = interfaces.elements();
            Interface intf;
            while (num.hasMoreElements()) {
                intf = (Interface) num.nextElement();
                if (intf.mScreen != null) {
                    Servussen.add(intf.GetAddress());
                }
            }
            for (int i = 0; i < 5; i++) {
                if (busses[i] != null) {
                    busses[i].ClearInterfaceInfo();
                }
            }

            //wait until at least 20 s have passed since the busses were started
            if (mStarting) {
                // Remaining wait time: with busses started 5000 ms ago it is 20000 - 5000 = 15000
                // ms. If more than 20 s have passed the value is not positive and there is no
                // wait. If config.ini never set a start time, the value is far negative and the
                // wait is skipped as well.
                mBusStartTimeOut = 20000 - (System.currentTimeMillis() - mBusStartTimeOut);
                if ((mBusStartTimeOut > 0) && (mBusStartTimeOut < 20000) && (!DEBUG)) {
                    TDSMain.cu.log.Log(LogNr.Warning, "BUS: Waiting " + mBusStartTimeOut + " milliseconds for busses to start");
                    Thread.sleep(mBusStartTimeOut);
                } else {
                    TDSMain.cu.log.Log(LogNr.Debug, "BUS: System can start now");
                }
            }
            // Output queued on busses 1 to 4 and input received while loading are discarded before
            // Initialize continues.
            for (int i = 1; i < busses.length; i++) {
                if (busses[i] != null) {
                    busses[i].ClearQueue();
                }
            }
            inputQueue.ClearQueue();
        } catch (Exception e) {
            TDSMain.cu.log.Log(LogNr.Error, "Problem reading file: " + e.getMessage());
        }
    }

    /**
     * Downloads servus screen files found in /temp to their screens over the bus, one file at a
     * time, and deletes the file afterwards. Progress and errors go to a per-file log in
     * /temp/servussen that is rewritten with the latest state each time. The numeric codes below
     * are the error values written into that log.
     */
    private void TransmitServus() {
        // kijk in de temp voor alle servus.ini bestanden. 
        final int SCREEN_NOT_DEFINED = 1;
        final int COULD_NOT_READ_FILE = 2;
        final int NO_SCREEN_CONNECTED = 3;
        final int COULD_NOT_TRANSMIT = 4;

        File f = new File("/temp");
        String filenames[] = f.list();
        FileInputStream servusfile;
        // Without a readable /temp directory nothing is sent and no end log is written.
        if (filenames == null) {
            return;
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
        }
        servusfile = null;
        int error = 0;
        Interface servus = null;
        FileWriter servuslog;
        int nr = 0;


        for (int i = 0; i < filenames.length; i++) {
            boolean packetSend = false;
            error = 0;
            // Only names containing both 'servus' and '.ini' are used. The address is the number
            // after the first six characters of the part before the first dot, so servus1234.ini
            // gives 1234. A part with no number there gives 0, which skips the download but still
            // deletes the file.
            if (filenames[i].contains(".ini") && filenames[i].contains("servus")) {
                if (error == 0) {
                    String name = "";
                    nr = 0;
                    try {
                        StringTokenizer tok = new StringTokenizer(filenames[i], ".");
                        name = tok.nextToken();
                        nr = Integer.parseInt(name.substring(6));
                    } catch (NumberFormatException e) {
                        TDSMain.cu.log.Log(LogNr.Warning, "Could not get address from servus file name: " + filenames[i]);
                    }
                    if (nr != 0) {
                        File directory = new File("/temp/servussen");
                        if (!directory.exists()) {

                            directory.mkdir();
                        }

                        // The screen must be a local interface at BusAddress(nr); otherwise error
                        // 1 is written to its log.
                        servus = (Interface) interfaces.get(new BusAddress(nr));
                        if (servus == null) {
                            log.Log(LogNr.Warning, " Servus not defined on adres " + nr);
                            error = SCREEN_NOT_DEFINED;
                        } else {
                            // Sequence before the data: this SYSTEM message goes twice on the
                            // screen's bus, then a 1 s pause, then a NotebookCom message addressed
                            // to the screen, then a pause of 800 ms (1600 ms for style 33).
                            TDSOutputMessage m = new TDSOutputMessage(null, BusCommands.SYSTEM, (byte) 0);
                            byte[] sendbfr = m.CreateMsg();
                            // Every packet for this screen is sent with DirectSend on the bus of
                            // its interface; the code treats a result of 0 as success.
                            TDSBus servAB = busses[servus.GetAddress().bus];
                            servAB.DirectSend(sendbfr);
                            servAB.DirectSend(sendbfr);
                            try {
                                Thread.sleep(1000);
                            } catch (Exception ie) {
                            }

                            m = new TDSOutputMessage(servus, BusCommands.NotebookCom, (byte) 0);
                            sendbfr = m.CreateMsg();
                            // If this send fails, no data is sent and the value returned by
                            // DirectSend is kept as the error for the log.
                            error = servAB.DirectSend(sendbfr);
                            try {

                                // The log starts at 1 percent once the handshake has been sent;
                                // each later write replaces the whole file.
                                servuslog = new FileWriter("/temp/servussen/" + name + ".log", false);
                                servuslog.write("log;" + servus.GetAddress().bus + ";" + servus.GetAddress().address + ";" + 1 + ";");
                                servuslog.flush();
                                servuslog.close();
                            } catch (IOException e) {
                            }
                            try {
                                Thread.sleep(800);
                            } catch (Exception ie) {
                            }


                            if (servus.style == Interfaces.TVINT) {
                                try {
                                    Thread.sleep(800);
                                } catch (Exception ie) {
                                }

                            }
                            int downloadlength = 0;

                            int bytesSend = 0;
                            int percentage = 0;
                            if (error == 0) {
                                servusfile = null;
                                try {
                                    servusfile = new FileInputStream("/temp/" + filenames[i]);
                                    // available() is read once before sending and is used as the
                                    // file size for the progress percentage.
                                    downloadlength = servusfile.available();
                                } catch (Exception e) {
                                    log.Log(LogNr.Error, " SERVUS Download file " + filenames[i] + " error " + e.getMessage() + " on " + servus.name);
                                    error = COULD_NOT_READ_FILE;
                                    break;
                                }
                                // Data goes out in chunks of up to 255 bytes, with a sequence
                                // number that starts at 1.
                                byte bfr[] = new byte[255];
                                int seq = 1;
                                int chsum;
                                int len = 0;
                                int c;
                                while (true) {
                                    try {
                                        len = servusfile.read(bfr);
                                    } catch (Exception e) {
                                        len = 0;
                                        error = COULD_NOT_READ_FILE;
                                        log.Log(LogNr.Error, " SERVUS Download read error " + e.getMessage() + " on " + servus.name);
                                        break;
                                    }
                                    // packet: 0xFE, sequence, length, data, 0, checksum
                                    sendbfr = new byte[len + 5];
                                    sendbfr[0] = (byte) 0xFE;
                                    // The checksum adds sequence, length and each data byte as
                                    // signed Java bytes and keeps the low 8 bits, which equals the
                                    // unsigned sum modulo 256. For sequence 1, length 3 and data
                                    // 1, 2, 3 it is 1 + 3 + 6 = 10.
                                    chsum = seq;
                                    sendbfr[1] = (byte) seq;
                                    chsum += len;
                                    sendbfr[2] = (byte) len;
                                    for (c = 0; c < len; c++) {
                                        chsum += bfr[c];
                                        sendbfr[3 + c] = bfr[c];
                                    }
                                    sendbfr[len + 3] = 0;
                                    sendbfr[len + 4] = (byte) chsum;
                                    // Each packet is tried up to 10 times with 200 ms between
                                    // tries. If every try fails, the error is 3 when nothing had
                                    // been sent yet and 4 when earlier chunks got through.
                                    for (int tr = 0; tr < 10; tr++) {
                                        error = servAB.DirectSend(sendbfr);
                                        if (error == 0) {
                                            break;
                                        }
                                        try {
                                            Thread.sleep(200);
                                        } catch (Exception ie) {
                                        }
                                    }
                                    if (error != 0) {
                                        if (bytesSend != 0) {
                                            error = COULD_NOT_TRANSMIT;
                                        } else {
                                            error = NO_SCREEN_CONNECTED;
                                        }
                                        break;
                                    }
                                    // A chunk shorter than 255 bytes is treated as the last one,
                                    // and the log is set to 100.
                                    if (len < 255) {
                                        try {
                                            servuslog = new FileWriter("/temp/servussen/" + name + ".log", false);
                                            servuslog.write("log;" + servus.GetAddress().bus + ";" + servus.GetAddress().address + ";" + 100 + ";");
                                            servuslog.flush();
                                            servuslog.close();
                                        } catch (IOException e) {
                                        }
                                        break;
                                    } else {
                                        bytesSend += len;

                                        // Progress is rewritten only when the whole percentage
                                        // grows. For a 1020-byte file the first full chunk gives
                                        // 255 * 100 / 1020 = 25.
                                        if (((bytesSend * 100) / downloadlength) > percentage) {
                                            try {
                                                servuslog = new FileWriter("/temp/servussen/" + name + ".log", false);
                                                percentage = (bytesSend * 100) / downloadlength;
                                                servuslog.write("log;" + servus.GetAddress().bus + ";" + servus.GetAddress().address + ";" + percentage + ";");
                                                servuslog.flush();
                                                servuslog.close();
                                            } catch (IOException e) {
                                            }


                                        }
                                    }
                                    // The sequence is kept in byte range: after 127 it becomes
                                    // -128 and is still sent as byte 0x80, and the checksum uses
                                    // the same low byte.
                                    seq = (byte) (seq + 1);
                                }
                            }
                        }
                        if (servusfile != null) {
                            try {
                                servusfile.close();
                            } catch (IOException ioexc) {
                            }
                        }

                    }
                    // The source file is deleted whether or not the download succeeded, then a 1.5
                    // s pause comes before the next file.
                    File serfile = new File("/temp/" + filenames[i]);
                    serfile.delete();

                    try {
                        Thread.sleep(1500);
                    } catch (Exception ie) {
                    }
                    // On error the log holds 'error;bus;address;code;'. When the screen was not
                    // defined, bus and address come from BusAddress(nr).
                    if (error != 0) {
                        try {
                            servuslog = new FileWriter("/temp/servussen/" + name + ".log", false);
                            if (servus != null) {
                                servuslog.write("error;" + servus.GetAddress().bus + ";" + servus.GetAddress().address + ";" + error + ";");
                            } else {
                                BusAddress ba = new BusAddress(nr);
                                servuslog.write("error;" + ba.bus + ";" + ba.address + ";" + error + ";");
                            }
                            servuslog.flush();
                            servuslog.close();
                        } catch (IOException ioe) {
                            TDSMain.cu.log.Log(LogNr.Warning, "Problem writing end to servus.log");
                        }
                    }
                }
            }

        }
        // After the loop over all files, this fixed log file receives 'end'.
        try {
            int adr = 1280;

            servuslog = new FileWriter("/temp/servussen/servus" + adr + ".log", false);
            servuslog.write("end");
            servuslog.flush();
            servuslog.close();
        } catch (IOException ioee) {
        }
    }

    /**
     * Requests a full reload: the flag is set under this object's lock and the input queue is
     * broken, so Run's blocked pop returns and its loop ends.
     */
    public void setReloadNBT() {
        synchronized (this) {
            mReloadNBT = true;
            inputQueue.breakit();
        }
    }

    /**
     * Same as setReloadNBT but with the servus flag; Initialize treats both flags alike and calls
     * TransmitServus for either.
     */
    public void setServusNBT() {
        synchronized (this) {
            mServusNBT = true;
            inputQueue.breakit();
        }
    }

    /**
     * License requests from different threads are serialised on the license manager object.
     */
    public int CheckOutLicentie(String tds) {
        synchronized (mLicManager) {
            return (mLicManager.CheckOutLicentie(tds));
        }
    }

    /**
     * An empty string is not passed on for check-in.
     */
    public void CheckInLicentie(String tds) {
        if (!tds.equals("")) {
            synchronized (mLicManager) {
                mLicManager.CheckInLicentie(tds);
            }
        }
    }

    /**
     * Also serialised on the license manager, like the check-out and check-in calls.
     */
    public void RemoveDayFromTestLic(String tds) {
        synchronized (mLicManager) {
            mLicManager.RemoveDayFromTestLic(tds);
        }
    }

    /**
     * Stops the interfaces of styles 45 and 49 that have their test mode flag set; they are cast
     * to AircoInterface to read it, and all other interfaces keep running.
     */
    public void CloseTestDaikins() {
        Enumeration e = interfaces.elements();
        Interface i;
        while (e.hasMoreElements()) {
            i = (Interface) e.nextElement();
            if ((i.style == 45) || (i.style == 49)) {
                if (((AircoInterface) i).mTestMode) {
                    i.Stop();
                }
            }
        }
    }
}
