package TaltaTo;

import Constants.LogNr;

import Main.TDSMain;

/**Will close the connection<br>
 *This class waits the given number of seconds, then it closes the connection
 */
 
public class ConnectionCloser implements Runnable {
    GuiConnection mConn;
    int mTime;
    Thread mThread;

    public ConnectionCloser(GuiConnection gc, int time) {
        mConn = gc;
        mTime = time;
    }

    /**
     * mTime is in seconds. An interrupt during the sleep cancels the close.
     */
    public void run() {
        try {
            mThread = Thread.currentThread();
            mThread.sleep(mTime * 1000);
        }
        catch (Exception e) {
            return;
        }
        TDSMain.cu.log.Log(LogNr.Info, "Closing GuiConnection: Timeout");
        mConn.Close();
    }
}
