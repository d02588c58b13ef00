/*
 * Accepts TCP connections from central units on one port and passes each socket to
 * CentraleManager.AddConnection, which keeps it only if its address matches a known unit. run
 * loops on accept until StopServing clears mRunning and closes the server socket, which unblocks
 * accept with an exception that ends the loop. During reload, startup or when mServusNBT is set,
 * accepted sockets are closed at once.
 */
package TaltaTo;

import Constants.LogNr;

import Main.TDSMain;

import java.net.ServerSocket;
import java.net.Socket;

public class CentraleServer implements Runnable {
    CentraleManager mParent;
    ServerSocket mServerSocket;
    boolean mRunning = false;
    
    public CentraleServer(CentraleManager parent, int portnr) {
      mParent = parent;
      // A failed bind leaves mServerSocket null; run then logs a warning and returns without
      // serving.
      try { mServerSocket = new ServerSocket(portnr); }
      catch (Exception e) { }
    }

    public void run() {
      if (mServerSocket == null) {
        TDSMain.cu.log.Log(LogNr.Warning, "CentraleServer: serversocket = null");
        return;
      }
      Socket sock;
      mRunning = true;
      
      try {
        while (mRunning) {
          sock = mServerSocket.accept();
          // Drops a socket accepted just as StopServing cleared the flag.
          if (mRunning) {
            if (TDSMain.cu.mReloadNBT || TDSMain.cu.mServusNBT || TDSMain.cu.mStarting) {
              try { sock.close(); }
              catch (Exception e) {}
            }
            else {
              mParent.AddConnection(sock);
            }
          }
        }
      } catch (Exception e) {
        TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + this.getClass().getName());
        e.printStackTrace();
      }
    }
    public void StopServing() {
      mRunning = false;
      try { 
        mServerSocket.close();
        TDSMain.cu.log.Log(LogNr.Info, "Server socket closed");
      }
      catch (Exception e) {}
    }
  }
