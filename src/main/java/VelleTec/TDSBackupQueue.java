/*
 * Keeps the last known state of local devices in a backup memory file so it can be read back with
 * get. Callers hand devices to the static push, which queues each device once, and only when it
 * belongs to this cpu or to centrale 0. run, on its own thread, takes them in order through pop,
 * encodes the device's current state into a fixed-size record and writes it at a section offset
 * plus number times record size. The section offsets live in a header at the start of the file,
 * which the constructor validates through CheckFile and rebuilds with CreateFile when needed.
 * Reads and writes after construction lock on mFile.
 */
package VelleTec;

import Constants.TTDevs;

import Main.TDSMain;

import IxsaZa.Clock;
import IxsaZa.Dimmer;
import IxsaZa.Motor;
import IxsaZa.Sensor;
import IxsaZa.ServiceDev;
import IxsaZa.TTAddress;
import IxsaZa.TTDevice;
import IxsaZa.TTLogger;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This queue is reponsible for storing the actual status of devices that also must be
 * checked for module failures. Each device has its own byte array in the backup ram
 */
public class TDSBackupQueue implements Runnable
{
    /**
     * Upper bound of the memory, 512 × 1024 = 524288 bytes; run drops any record whose start
     * position reaches it.
     */
    private int Size = 512 * 1024;

    /**
     * Start positions of each device section in the file; they stay 0 until CheckFile reads them
     * from the header or CreateFile writes fresh ones.
     */
    private int OffRelais   = 0;
    private int OffDimmers  = 0;
    private int OffMotors   = 0;
    private int OffFlags    = 0;
    private int OffSensors  = 0;
    private int OffAudio    = 0;
    private int OffAlarms   = 0;
    private int OffLogs     = 0;
    private int OffRegime   = 0;
    private int OffProces   = 0;
    private int OffService  = 0;

    private byte mVersion = 0;

    /**
     * Checked by run and by pop, which returns null once it is set and its wait loop wakes.
     */
    public boolean NeedToStop = false;

    /**
     * Static, so every instance shares one queue and push needs no instance; guarded by its own
     * monitor and signalled with notify.
     */
    private static Vector queue = new Vector();

    /**
     * Null when the device could not be opened; after construction it also serves as the lock for
     * all reads and writes.
     */
    RandomAccessFile mFile;

    public TDSBackupQueue()
    {
        try
        {
           // Opened read-write so CheckFile can rewrite the header in place; an exception
           // CheckFile does not catch itself also lands in the catch below and leaves mFile null.
           mFile = new RandomAccessFile("/dev/backupram", "rw");

           CheckFile();
        }
        catch(Exception e)
        {
            System.out.println("Unable to acces back-up RAM");
            mFile = null;
        }
    }

    public void run()
    {
        // On a PC debug run the thread ends at once, so nothing is written to backup memory.
        if(TDSMain.cu.PCDebug)
            return;
        TTDevice dev;
        int fnc;
        int adr;
        byte[] bytes;
        int offset = 0;
        int pos;
        NeedToStop = false;

        while(!NeedToStop)
        {
            // Reset per item so a device with no matching case, or a logger whose save thread is
            // running, leaves bytes null and is not written.
            offset=0;
            bytes=null;
            dev = pop();

            // pop returns null only when stopping, so the loop then rechecks NeedToStop and exits.
            if(dev != null)
            {
                fnc = dev.GetAddress().fnc;
                adr = dev.GetAddress().number;
                switch(fnc)
                {
                    case TTDevs.LOGS:
                      // Logger records are written only while the log's save thread is absent or
                      // finished; otherwise this pushed item is dropped.
                      if(TDSMain.cu.log.mythread == null || !TDSMain.cu.log.mythread.isAlive())
                      {
                        offset = OffLogs;
                        // The slot is one past the logger's backup address because slot 0 of the
                        // section starts with the line count written below; with 256-byte records,
                        // as get reads, backup address 0 lands at 100000 + 256 = 100256 in a fresh
                        // layout.
                        adr = ((TTLogger)dev).getBackUpAdr() + 1;
                        bytes = ((TTLogger)dev).getBackUpBytes();
                      }
                        break;
                    case TTDevs.REL:
                        offset    = OffRelais;
                        // Relays, dimmers, flags and TPDISP devices each store a single state
                        // byte, so the position is the section offset plus the device number.
                        bytes       = new byte[1];
                        bytes[0]    = dev.toestand;
                        break;
                    case TTDevs.DIM:
                        offset    = OffDimmers;
                        bytes       = new byte[1];
                        bytes[0]    = ((Dimmer)dev).toestand;
                        break;
                    case TTDevs.PROCES:
                        offset    = OffProces;
                        // Process records pair the state with the lock byte, 2 bytes per device.
                        bytes       = new byte[2];
                        bytes[0]    = dev.toestand;
                        bytes[1]    = dev.mLock;
                        break;
                    case TTDevs.REGIME:
                        offset          = OffRegime;
                        bytes           = new byte[2];
                        // Regime records hold mActReg and mSpecial as 0 or 1.
                        bytes[0]        = ((Clock)dev).mActReg;
                        if(((Clock)dev).mSpecial)
                            bytes[1]    = 0x01;
                        else
                            bytes[1]    = 0x00;
                        break;
                    case TTDevs.FLAG:
                        offset    = OffFlags;
                        bytes       = new byte[1];
                        bytes[0]    = dev.toestand;
                        break;
                    case TTDevs.SENSOR:
                        offset        = OffSensors;
                        // Sensor records take whatever length the sensor returns; get reads 10
                        // bytes back, so the position formulas of both sides only match when that
                        // length is 10.
                        bytes         = ((Sensor)dev).getBackUpBytes();
                        break;
                   case TTDevs.AUDZONE:
                        offset        = OffAudio;
                        // Audio zones reserve 10 bytes but only byte 0 carries the state; the
                        // other nine are written as zero each time.
                        bytes         = new byte[10];
                        bytes[0]      = dev.toestand;
                        break;
                    case TTDevs.BUSMOTOR:
                        offset        = OffMotors;
                        bytes         = new byte[2];
                        // Motor records are two 0/1 bytes: mOn in byte 0 and mUp in byte 1.
                        if(((Motor)dev).mOn)
                            bytes[0]  = 0x01;
                        else
                            bytes[0]  = 0x00;
                        if(((Motor)dev).mUp)
                            bytes[1]  = 0x01;
                        else
                            bytes[1]  = 0x00;
                        break;
                   case TTDevs.TPDISP:
                        offset        = OffAlarms;
                        bytes         = new byte[1];
                        bytes[0]      = dev.toestand;
                        break;
                   case TTDevs.SERVICE:
                        offset        = OffService;
                        // Service records are 9 bytes: the state, then mLastReset as a big-endian
                        // long, so 0x0102030405060708 is stored as 01 to 08 in bytes 1 to 8.
                        bytes         = new byte[9];
                        bytes[0]      = dev.toestand;
                        long l        = ((ServiceDev)dev).mLastReset;
                        bytes[1] = (byte) ((l & 0xFF00000000000000L) >> 56);
                        bytes[2] = (byte) ((l & 0x00FF000000000000L) >> 48);
                        bytes[3] = (byte) ((l & 0x0000FF0000000000L) >> 40);
                        bytes[4] = (byte) ((l & 0x000000FF00000000L) >> 32);
                        bytes[5] = (byte) ((l & 0x00000000FF000000L) >> 24);
                        bytes[6] = (byte) ((l & 0x0000000000FF0000L) >> 16);
                        bytes[7] = (byte) ((l & 0x000000000000FF00L) >> 8);
                        bytes[8] = (byte) (l & 0x00000000000000FFL);
                        break;
                }

                if(bytes != null)
                {
                    try
                    {
                        // Each section is an array of fixed-size records indexed by device number;
                        // a relay with number 5 in a fresh layout goes to 1000 + 5 × 1 = 1005.
                        pos = offset + adr * bytes.length;

                        // Only the start is checked against Size; continue skips this device and
                        // goes back to pop.
                        if(pos >= Size)
                        {
                            System.out.println("Backup RAM to small: "+pos+" os="+offset+"  adr="+adr);
                            continue;
                        }
                        // The seek and write must stay under one lock so get, getLogCnt and
                        // clearLogCnt cannot move the file pointer in between.
                        synchronized(mFile)
                        {
                            mFile.seek(pos);
                            mFile.write(bytes);

                            if(fnc == TTDevs.LOGS)
                            {
                                // The first int of the log section stores the slot just written as
                                // the line count read by getLogCnt, then the log is told to start
                                // saving.
                                mFile.seek(OffLogs);
                                mFile.writeInt(adr);
                                TDSMain.cu.log.StartSave(false);
                            }
                        }
                    }
                    catch(java.io.IOException e)
                    {
                        System.out.println("Unable to acces IO back-up RAM");
                    }
                }
            }
        }
    }


    /**
     * Devices are read only when run takes them, so one already waiting (by equals) is not added
     * again and its newest state is written once. Devices of another centrale are ignored;
     * centrale 0 counts as local.
     */
    public static void push(TTDevice dev)
    {
        synchronized(queue)
        {
            if(!queue.contains(dev) && ((dev.GetAddress().centrale == TDSMain.cu.cpu) || (dev.GetAddress().centrale == 0)))
            {
                queue.addElement(dev);
                queue.notify();
            }
        }
    }

    /**
     * Reads the log line count kept at the start of the log section; a failed read is printed and
     * yields 0.
     */
    public int getLogCnt()
    {
        synchronized(mFile)
        {
            try
            {
                mFile.seek(OffLogs);
                return mFile.readInt();
            }
            catch (Exception e)
            {
                System.out.println("Can't read log linecount");
                return 0;
            }
        }
    }

    /**
     * Resets that count to 0; a failed write is only printed.
     */
    public void clearLogCnt()
    {
        synchronized(mFile)
        {
            try
            {
                mFile.seek(OffLogs);
                mFile.writeInt(0);
            }
            catch (Exception e)
            {
                System.out.println("Can't reset log lines");
            }
        }
    }

    /**
     * Returns the stored record of a local device, sized per function like the records run writes,
     * or null on a PC debug run, for another centrale, for an unknown function or when the read
     * fails or comes up short.
     */
    public byte[] get(TTAddress adr)
    {
        if(TDSMain.cu.PCDebug)
            return null;

        if (adr.centrale == TDSMain.cu.cpu || (adr.centrale == 0))
        {

            int offset = 0;
            int count = 1;

            switch (adr.fnc)
            {
                case TTDevs.LOGS:
                    offset = OffLogs;
                    // Log records are read in 256-byte slots; slot 0 begins with the line count
                    // int.
                    count = 256;
                    break;
                case TTDevs.REL:
                    offset = OffRelais;
                    break;
                case TTDevs.DIM:
                    offset = OffDimmers;
                    break;
                case TTDevs.PROCES:
                    offset = OffProces;
                    count = 2;
                    break;
                case TTDevs.REGIME:
                    offset = OffRegime;
                    count = 2;
                    break;
                case TTDevs.FLAG:
                    offset = OffFlags;
                    break;
                case TTDevs.SENSOR:
                    offset = OffSensors;
                    count = 10;
                    break;
               case TTDevs.AUDZONE:
                    offset = OffAudio;
                    count = 10;
                    break;
                case TTDevs.TPDISP:
                    offset = OffAlarms;
                    break;
                case TTDevs.BUSMOTOR:
                    offset = OffMotors;
                    count = 2;
                    break;
                case TTDevs.SERVICE:
                    offset = OffService;
                    count = 9;
                    break;
              default:
                    return null;
            }
            byte[] result = new byte[count];
            synchronized (mFile)
            {
                try
                {
                    // Same position formula as run: a dimmer with number 3 in a fresh layout is
                    // read at 3000 + 1 × 3 = 3003.
                    mFile.seek(offset + count * adr.number);
                    // A read shorter than the record counts as failure: it is printed and null is
                    // returned.
                    if (mFile.read(result) == result.length)
                        return result;
                    else
                        System.out.println("Problem reading Backup RAM at adr " + (offset + count * adr.number) + " error = " + result.length);
                }
                catch (Exception e)
                {
                    System.out.println("Problem reading Backup RAM " + e.getMessage() + " offset = " + offset + "adr =" + adr.number);
                }
                return null;
           }
        }
        return null;
    }


    /**
     * Blocks until a device is queued or NeedToStop is set and returns the oldest device first; an
     * interrupt is ignored and the wait resumes.
     */
    private TTDevice pop()
    {
        synchronized(queue)
        {
            while(queue.size() == 0 && !NeedToStop)
            {
                try
                {
                    queue.wait();
                }
                catch(InterruptedException e)
                {
                }
            }
            if(NeedToStop)
                return null;

            TTDevice dev = (TTDevice) queue.elementAt(0);
            queue.removeElementAt(0);
            return dev;
        }
    }

    /**
     * Writes a fresh header and layout: signature and version at byte 1, each section offset as an
     * int in its own header slot and a checksum at 90 that CheckFile compares. Fresh offsets:
     * relays 1000, dimmers 3000, motors 5000, flags 7000, sensors 9000, audio 11000, alarms 13000,
     * process 14000, regime 15000, logs 100000.
     */
    private void CreateFile()
    {
        if(mFile != null)
        {
            try
            {
                int i;
                // Reset
                mFile.seek(1);
                // writeBytes keeps the low byte of each char, so the signature fills bytes 1 to 11
                // and CheckFile reads it back byte by byte.
                String s = "TELETASK;1;";
                mFile.writeBytes(s);
                mFile.seek(20);
                OffRelais = 1000;
                mFile.writeInt(OffRelais);
                mFile.seek(30);
                OffDimmers = 3000;
                mFile.writeInt(OffDimmers);
                mFile.seek(40);
                OffMotors = 5000;
                mFile.writeInt(OffMotors);
                mFile.seek(50);
                OffFlags = 7000;
                mFile.writeInt(OffFlags);
                mFile.seek(60);
                OffSensors = 9000;
                mFile.writeInt(OffSensors);
                mFile.seek(70);
                OffAudio = 11000;
                mFile.writeInt(OffAudio);
                mFile.seek(75);
                OffAlarms = 13000;
                mFile.writeInt(OffAlarms);
                // The process offset sits at header slot 65, between the sensor and audio slots;
                // each int takes 4 bytes, so slots 60, 65, 70 and 75 do not overlap.
                mFile.seek(65);
                OffProces = 14000;
                mFile.writeInt(OffProces);
                mFile.seek(85);
                OffRegime = 15000;
                mFile.writeInt(OffRegime);
                // Zeroes 16000 bytes from 1000 up to 17000, clearing every section from relays
                // through regime.
                mFile.seek(1000);
                for(i = 0 ; i < 16000; i++)
                    mFile.write(0);

                mFile.seek(80);
                OffLogs = 100000;
                mFile.writeInt(OffLogs);
                mFile.seek(OffLogs);
                mFile.write(0);
                mFile.seek(100);
                // The service offset is a single byte at 100 and service records begin right after
                // it, 9 bytes each, at 101 + 9 × number.
                OffService = 101;
                mFile.writeByte(OffService);

                mFile.seek(90);
                // Checksum over the ten section offsets, service excluded; for the fresh layout it
                // is 178000.
                mFile.writeInt(OffRelais + OffDimmers + OffMotors + OffFlags + OffSensors + OffAudio + OffLogs + OffAlarms + OffProces + OffRegime);
             }
             catch(IOException e)
             {
                  System.out.println("Unable to acces back-up RAM!");
             }
         }
   }

    /**
     * Accepts the stored layout only when the signature reads TELETASK, the version is 1, no
     * section offset is 0 and the checksum matches; a wrong signature, a zero offset or a checksum
     * mismatch rebuilds the file with CreateFile. A version other than 1 leaves every offset at 0
     * without a rebuild.
     */
    private void CheckFile()
    {
        if(mFile != null)
        {
            try
            {
                int i;
                String check = "";
                // check file
                mFile.seek(1);
                for(i = 0 ; i < 19; i++)
                {
                     check = check + (char)(mFile.readByte());
                }

                String tok;
                mFile.seek(1);
                check = "";
                for(i = 0 ; i < 19; i++)
                     check = check + (char)(mFile.readByte());
                // The 19 bytes are split on ';' and only the first two tokens are used; a
                // non-numeric version throws NumberFormatException, which is not an IOException
                // and reaches the constructor's catch.
                StringTokenizer toktok = new StringTokenizer(check, ";");
                if(toktok.nextToken().equals("TELETASK"))
                {
                    tok = toktok.nextToken();
                    if(Integer.parseInt(tok) == 1)
                    {
                        // check file
                        mFile.seek(20);
                        OffRelais = mFile.readInt();
                        mFile.seek(30);
                        OffDimmers = mFile.readInt();

                        mFile.seek(40);
                        OffMotors = mFile.readInt();

                        mFile.seek(50);
                        OffFlags = mFile.readInt();
                        mFile.seek(60);
                        OffSensors = mFile.readInt();

                        mFile.seek(65);
                        OffProces = mFile.readInt();

                        mFile.seek(70);
                        OffAudio = mFile.readInt();

                        mFile.seek(75);
                        OffAlarms = mFile.readInt();

                        mFile.seek(80);
                        OffLogs = mFile.readInt();

                        mFile.seek(85);
                        OffRegime = mFile.readInt();

                        mFile.seek(90);
                        int Chsum = mFile.readInt();

                        mFile.seek(100);

                        // readByte is signed, so only a stored 101 is accepted; anything else is
                        // replaced by 101 and the next 9 bytes, the record of service number 0,
                        // are cleared.
                        OffService = mFile.readByte();
                        if(OffService != 101)
                        {
                            OffService = 101;
                            mFile.seek(100);
                            mFile.writeByte(OffService);
                            mFile.writeByte(0);
                            mFile.writeLong(0);
                        }

                        if((OffRelais  == 0) || (OffDimmers == 0) || (OffMotors  == 0) || (OffFlags   == 0) ||
                           (OffSensors == 0) || (OffAudio   == 0) || (OffLogs    == 0) || (OffAlarms  == 0) ||
                           (OffProces  == 0)|| (OffRegime   == 0) || (Chsum != OffRelais + OffDimmers + OffMotors + OffFlags + OffSensors + OffAudio + OffLogs + OffAlarms + OffProces + OffRegime))
                           // Create New File
                            CreateFile();

                    }
                }
                else // Create New File
                    CreateFile();
            }
            catch(IOException e)
            {
                 System.out.println("Unable to read back-up RAM");
            }
        }
    }

}
