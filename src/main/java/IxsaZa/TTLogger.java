/*
 * Log turns each entry into a 12-digit millisecond timestamp, a level tag and the message, queues
 * it in queuestrings and pushes the logger onto the backup queue (mBackUp). The backup side then
 * calls getBackUpAdr and getBackUpBytes, which hand out a running slot number and a 256-character
 * record, and push the logger again while entries remain. StartSave and SaveLogNow start a thread
 * whose run calls LogNewFile. LogNewFile reads the stored records back by address, writes them to
 * day-named files and resets the counters. The queue and counters are shared between callers and
 * that thread under synchronized(this).
 */
package IxsaZa;

import Constants.LogNr;
import Constants.TTDevs;

import Main.TDSMain;

import VelleTec.BusCommands;
import VelleTec.TDSBackupQueue;
import VelleTec.TDSOutputMessage;

import TTTimezone.Calendar;
import TTTimezone.GregorianCalendar;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;

/**
 * Logger that queues log entries for the backup queue and writes them to log files
 */
public class TTLogger extends TTDevice implements Runnable {
    /**
     * Once logwrcount reaches this, StartSave saves, and getBackUpBytes stops pushing the logger
     * again, so further entries wait in the queue until the next save.
     */
    private final int max_logcnt = 200; // max number of entries in the file
    /**
     * 3600000 ms is one hour; StartSave compares the time since logtime against it.
     */
    private final long max_logtime = 3600000; // max time of a file. In ms.
    public int mErrorCnt = 0;
    /**
     * Formatted entries waiting for getBackUpBytes, which takes them oldest first; Log caps the
     * size at about 2000.
     */
    private Vector queuestrings = new Vector(); // strings to be saved and to be accessed
    /**
     * Slots handed out by getBackUpAdr since the last save; LogNewFile sets it back to 0.
     */
    private int logwrcount = 0;
    private int logcount = 0;
    /**
     * Start of the current log period; set in the constructor and again after each LogNewFile run.
     */
    private long logtime = 0;
    /**
     * newlog is written by GetCurrentTime; lastlog holds the previous debug-printed time, used to
     * print the gap between entries.
     */
    private long newlog, lastlog = 0;
    public Thread mythread;
    /**
     * Set by StartSave(true); from then on Log drops every entry except in PCDebug mode.
     */
    public boolean endlog = false;
    /**
     * Keeps the first LogNewFile run, the one started by the constructor, from logging a restart
     * entry.
     */
    private boolean startup = true;

    /**
     * Shared by every LogDate call, which sets its time before reading any fields.
     */
    GregorianCalendar date = new GregorianCalendar();

    public boolean write = true;
    public boolean EnableLogging = true;

    /**
    * Constructor for the logger
    */
    public TTLogger() {
        name = "Log system";
        adr = new TTAddress(TDSMain.cu.cpu, TTDevs.LOGS, (short) 0);
        logtime = System.currentTimeMillis();
        logcount = 0;
        logwrcount = 0;

        // Started at once so that records already counted in the backup store are written to file
        // first. While this thread is alive, Log only queues entries and does not push to mBackUp.
        mythread = new Thread(this, "LogRestore");
        mythread.start();
    }

    /**
     * Besides returning the text, stores the time in newlog for Log's debug print. Pads with
     * leading zeros to at least 12 digits, e.g. 987654321 becomes "000987654321".
     */
    public String GetCurrentTime() throws InterruptedException {
        String timestr = "";
        try {
            newlog = System.currentTimeMillis();
            timestr = "" + newlog;
            while (timestr.length() < 12) {
                timestr = "0" + timestr;
            }
        } catch (Exception e) {
            // Twelve dashes keep the same width as a real timestamp.
            timestr = "------------";
        }
        return timestr;
    }

    /**
    * Save a new log entry
    * @param Niveau The niveau of the log (0=debug 1=warning 2=error 3=critical 4=info 5=L)
    * @param msg The string to log
    */
    public void Log(int Niveau, String msg) {
        // In PCDebug mode entries only go to the console; nothing is queued or sent.
        if (TDSMain.cu.PCDebug) {
            System.out.println(Niveau + ": " + msg);
            return;
        }
        if (endlog) {
            return;
        }

        String timestr = "";
        try {
            timestr = GetCurrentTime();
        } catch (Exception e) {
            timestr = "------------";
        }
        String nivstr;
        switch (Niveau) {
        // Debug entries are dropped entirely unless DEBUG is set.
        case LogNr.Debug:
            if (!TDSMain.cu.DEBUG) {
                return;
            }
            nivstr = "DEBUG:  ";
            break;
        case LogNr.Warning:
            nivstr = "WARNING:";
            break;
        // Each error beeps and is counted. The tenth one also sends command "3T1", and from the
        // eleventh on mBeep is cleared.
        case LogNr.Error:
            nivstr = "*ERROR: ";
            TDSMain.cu.mIOCommands.Beep(100);
            mErrorCnt++;
            if (mErrorCnt == 10) {
                TDSMain.cu.mIOCommands.DoCmd("3T1");
            }
            if (mErrorCnt > 10) {
                TDSMain.cu.mIOCommands.mBeep = false;
            }
            break;
        case LogNr.Critical:
            nivstr = "*CRITIC:";
            TDSMain.cu.mIOCommands.Beep(100);
            break;
        case LogNr.Info:
            nivstr = "Info:   ";
            break;
        // TDS entries carry just the one-letter tag "L" instead of a padded 8-character tag.
        case LogNr.TDS:
            nivstr = "L";
            break;
        default:
            nivstr = "-------:";
        }
        // Held together with getBackUpBytes, so the size check and the add cannot interleave with
        // a removal.
        synchronized (this) {
            String logmsg = timestr + ";" + nivstr + ";" + msg;
            int s = queuestrings.size();
            boolean add = true;
            // Cap on the queue. At exactly 2000 pending, the entry is replaced by an overflow
            // marker, giving 2001. Once the size is above 2000, entries are not queued, though
            // they are still sent to mServerMan below.
            if (s > 2000) {
                add = false;
            } else if (s == 2000) {
                logmsg = timestr + " *CRITIC: LOG QUE OVERFLOW";
            }
            if (add) {
                // Prints the gap since the previous debug print, right-aligned to 8 characters,
                // e.g. 125 ms gives "   125ms".
                if (TDSMain.cu.DEBUG) { // let op, timestr kan nu in sync zijn met die van log
                    String logdif = (newlog - lastlog) + "ms";
                    while (logdif.length() < 8) {
                        logdif = " " + logdif;
                    }
                    System.out.println("(" + logdif + ") " + logmsg);
                    lastlog = newlog;
                }
            }
            if (write) {
                if (EnableLogging) {
                    if (add) {
                        queuestrings.add(logmsg);
                    }
                    // The push happens only when no save thread is running. Entries logged during
                    // a save stay queued until a later Log call or getBackUpBytes pushes again.
                    if (mythread == null || !mythread.isAlive()) {
                        TDSMain.cu.mBackUp.push(this);
                    }
                }
                // Sent even when the entry was dropped by the cap or EnableLogging is off; only
                // write gates it.
                if (TDSMain.cu.mServerMan != null) {
                    TDSMain.cu.mServerMan.push(new TDSOutputMessage(logmsg));
                }
            }
        }
    }

    /**
     * Returns the current count and then increments it, so successive calls after a reset give 0,
     * 1, 2 and so on.
     */
    public int getBackUpAdr() {
        int res;
        synchronized (this) {
            res = logwrcount;
            logwrcount++;
        }
        return res;
    }

    /**
     * Takes the oldest entry and pads it in blocks of ten spaces, then cuts it to 256 characters.
     * For example, a 37-character entry grows to 257 after 22 blocks and is then cut to 256.
     */
    public byte[] getBackUpBytes() {
        byte[] result;
        synchronized (this) {
            String cstr;
            if (queuestrings.size() > 0) {
                cstr = (String) queuestrings.remove(0);
            } else {
                // Placeholder used when the backup side asks for more records than are queued.
                cstr = "????" + logwrcount;
            } // iets gaat mis
            while (cstr.length() < 256) {
                cstr = cstr.concat("          ");
            }
            if (cstr.length() > 256) {
                cstr = cstr.substring(0, 256);
            }
            result = cstr.getBytes();
            // Keeps the backup side pulling only while entries remain, no save thread is alive and
            // fewer than max_logcnt slots are used.
            if (queuestrings.size() > 0 && (mythread == null || !mythread.isAlive()) &&
                logwrcount < max_logcnt) {
                TDSMain.cu.mBackUp.push(this);
            }
        }
        return result;

    }

    /**
    * Start the saving of a logfile when 200 entries exist or more than 1 hour has pasted
    * @param Exit It yes this is the last log, it is final.
    */
    public void StartSave(boolean Exit) {
        if (!EnableLogging) {
            return;
        }
        long runtime = System.currentTimeMillis();
        runtime -= logtime;
        if (Exit) {
            endlog = true;
        }
        // Saves after 200 writes, after more than an hour with at least two writes, or on exit.
        // For example, 3700000 ms with one write does not save.
        if (logwrcount >= max_logcnt || (runtime > max_logtime && logwrcount > 1) || Exit) {
            SaveLogNow();
        }
    }

    public void SaveLogNow() {
        if (!EnableLogging) {
            return;
        }
        // Only one save thread at a time; a call while a save is running does nothing.
        if (mythread == null || !mythread.isAlive()) {
            mythread = new Thread(this, "LogSaving");
            mythread.start();
        }
    }

    /**
     * Body of both the startup thread and the saving thread.
     */
    public void run() {
        if (TDSMain.cu.PCDebug) {
            return;
        }
        LogNewFile();
    }

    /**
    * Save an entire logfile. It takes the records from the log que
    */
    private void LogNewFile() {
        String logstr = "";
        // Number of records in the backup store. When it is zero, no file is written, but the
        // counters are still reset below.
        int cnt = TDSMain.cu.mBackUp.getLogCnt();
        if (cnt > 0) {
            FileOutputStream fr = null;
            BufferedWriter logwriter = null;
            try {
                String prevDate = "";
                String curDate = "";
                File f = null;

                long time = 0;
                TTAddress adr = new TTAddress(TDSMain.cu.cpu, TTDevs.LOGS, (short) 1);
                // The first record's timestamp, the text before the first ';', names the initial
                // file; if it does not parse, the date part stays empty.
                byte[] bb = TDSMain.cu.mBackUp.get(adr);
                try {
                    logstr = new String(bb);
                    logstr = logstr.trim();
                    time = Long.parseLong(logstr.substring(0, logstr.indexOf(';')));
                    curDate = LogDate(time);
                } catch (Exception e) {
                    time = 0;
                    curDate = "";
                }
                // The record at address cnt is read and parsed too; if it does not parse, the
                // outer catch ends the save before any file is opened.
                TTAddress lastAdr = new TTAddress(TDSMain.cu.cpu, TTDevs.LOGS, (short) cnt);
                byte[] lastbb = TDSMain.cu.mBackUp.get(lastAdr);
                String lastlogst = new String(lastbb);
                lastlogst = lastlogst.trim();
                long lasttime = Long.parseLong(lastlogst.substring(0, lastlogst.indexOf(';')));
                String lastDate = LogDate(lasttime);

                boolean checkDate = true; // the date of every entry is checked
                String timestamp = "-" + System.currentTimeMillis();
                String targetfilename = "/data/log/httpgui/templog/" + curDate + timestamp + ".log";
                String tempfilename = "/temp/log" + curDate + timestamp + ".log";

                // Records are read by address 1 through cnt. When a record's day differs from the
                // previous one, the open file is closed, passed to cplog.sh and replaced by a new
                // temp file with a fresh millisecond suffix.
                for (int c = 1; c <= cnt; c++) {
                    adr = new TTAddress(TDSMain.cu.cpu, TTDevs.LOGS, (short) c);
                    bb = TDSMain.cu.mBackUp.get(adr);
                    logstr = new String(bb);
                    logstr = logstr.trim();

                    if (checkDate) {
                        time = Long.parseLong(logstr.substring(0, logstr.indexOf(';')));
                        curDate = LogDate(time);
                    }
                    // prevDate starts empty, so a file is always opened before the first write.
                    if (!curDate.equals(prevDate)) {
                        if (logwriter != null) {
                            logwriter.flush();
                            logwriter.close();
                            fr.close();
                            // begin copy logfile
                            Runtime.getRuntime().exec("/teletask/jprosoft/cplog.sh " + tempfilename + " " + targetfilename);
                            // end copy logfile
                        }
                        timestamp = "-" + System.currentTimeMillis();
                        targetfilename = "/data/log/httpgui/templog/" + curDate + timestamp + ".log";
                        tempfilename = "/temp/log" + curDate + timestamp + ".log";
                        fr = new FileOutputStream(tempfilename, false);
                        logwriter = new BufferedWriter(new OutputStreamWriter(fr));
                        prevDate = curDate;
                    }

                    logwriter.write(logstr);
                    logwriter.newLine();
                    // A 25 ms pause after every tenth record adds about half a second per 200
                    // records.
                    if (c % 10 == 0) {
                        Thread.sleep(25);
                    }
                    // Writing stops after record 1001; any later records are not written, and the
                    // count is still cleared below.
                    if (c > 1000) {
                        break;
                    }
                }
                logwriter.flush();
                logwriter.close();
                fr.close();
                // GUI clients are notified only when at least one connection exists.
                if (TDSMain.cu.mServerMan != null) {
                    if (TDSMain.cu.mServerMan.mConnections.size() > 0) {
                        TDSMain.cu.mServerMan.push(new TDSOutputMessage(BusCommands.GuiCommand, this,
                                (byte) 0));
                    }
                }
                try {
                    Thread.sleep(1000);
                }catch (InterruptedException e){}
                // begin copy logfile
                Runtime.getRuntime().exec("/teletask/jprosoft/cplog.sh " + tempfilename + " " + targetfilename);
                // end copy logfile
            } catch (Exception e) {
                // Any failure skips the remaining records and closes the writer if one was opened;
                // the counter reset below still runs.
                System.out.println("Error writing LogNewFile: " + e.getMessage());
                System.out.println("Logstr = " + logstr);
                e.printStackTrace();
                try {
                    if (logwriter != null) logwriter.close();
                } catch (Exception e2) {}
            }
        }
        // Under the lock, so getBackUpAdr numbering restarts at 0 for the new period without
        // racing a backup request.
        synchronized (this) {
            logtime = System.currentTimeMillis();
            logwrcount = 0;
            TDSMain.cu.mBackUp.clearLogCnt();
        }
        // Later runs log a restart entry, which becomes the first entry of the new period.
        if (!startup) {
            Log(LogNr.Info, "Logging restarted at:" + TDSMain.cu.mClock.FullDateTime());
        } else {
            startup = false;
        }
    }

    /**
     * Builds "doip-" plus year-month-day with a two-digit month and day. MONTH is treated as
     * zero-based, so day 5 with MONTH 2 gives "-03-05".
     */
    public String LogDate(long ms) {
        date.setTimeInMillis(ms);

        String dag = date.get(Calendar.DAY_OF_MONTH) + "";
        if (dag.length() < 2) {
            dag = "0" + dag;
        }
        String mon = (date.get(Calendar.MONTH) + 1) + "";
        if (mon.length() < 2) {
            mon = "0" + mon;
        }
        String yr = date.get(Calendar.YEAR) + "";

        String time = "doip-" + yr + "-" + mon + "-" + dag;
        return time;
    }


}
