package TaltaTo;

import Constants.LogNr;

import Main.TDSMain;

import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class creates a Serversocket on a portnumber that is specified in the ServerManager.
 *
 * the server will be able to listen to TELETASK and GUIDev devices.
 * depending on what type of device, teletask = true or false
 */

public class Server implements Runnable {
    ServerManager mParent;       //  Eigenaar van alle ServerSockets

    ServerSocket mServerSocket = null; // de serversocket op een bepaald portnummer

    public boolean mRunning = true; // booleaantje om de server laten te stoppen

    private boolean mTELETASK; //om aan te geven dat we TELETASK server zijn
    // als dit true is, zijn we teletask

    /** Constructor for this server
     * @param parent ServerManager that manages all servers.
     * @param portnr port number to listen on
     * @param teletask wat gaat er op deze server draaien
     */
    public Server(ServerManager parent, int portnr, boolean teletask) {
        mTELETASK = teletask;
        mParent = parent;
        int teller = 0;
        // The constructor makes up to three attempts, one second apart. If all fail, mServerSocket
        // stays null and run() returns at once.
        while (mServerSocket == null && teller < 3) {
            try {
                teller++;
                mServerSocket = new ServerSocket(portnr);
                // serversocket toekennen
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    Thread.currentThread().sleep(1000);
                } catch (Exception ee) {
                }
            }
        }
        if (mServerSocket == null) {
            TDSMain.cu.log.Log(LogNr.Info, "Unable to open Serversocket on specified port, portnr: " + portnr);
        }
    }

    /**
     * Accepts incoming connections until the server is stopped.
     */
    public void run() {

        if (mServerSocket == null) {
            TDSMain.cu.log.Log(LogNr.Warning, "ServerSocket = null");
            return;
        }
        // zeggen dat we aan het runnen zijn
        mRunning = true;
        try {
            while (mRunning) {
                // Connectie van vanalles accepteren
                Socket sock = null;
                try {
                    // StopServing closes the socket, which makes accept throw. The inner catch
                    // logs it, and the loop ends because mRunning is false.
                    sock = mServerSocket.accept();
                    // indien we terugkomen van accept met een correcte socket
                    if (mRunning) {
                        // Test of we moeten updaten.
                        if (TDSMain.cu.mReloadNBT || TDSMain.cu.mServusNBT || TDSMain.cu.mStarting) {
                            // While reloading or starting, new connections are closed and
                            // accepting pauses for 2 s.
                            try {
                                sock.close();
                            } catch (Exception d) {
                            }
                            Thread.sleep(2000);
                        }
                        else {
                            // Nagle zakken
                            sock.setTcpNoDelay(true);
                            // een GuiConnection met die socket maken
                            GuiConnection gc = new GuiConnection(sock, mParent, mTELETASK);

                            // Guidev connections are registered at once. Teletask ones are
                            // registered only after their sign-on frame in GuiConnection.CharRcv.
                            if (!mTELETASK) {
                                //indien het guidevices zijn, guidevice nu openlijks aanvaard
                                mParent.AddSocket(gc);
                                // indien het geen TELETASK connection is.
                            } else {
                                // SendRandomNumber runs before start() so that mExor is set before
                                // incoming bytes are decoded. The sleep holds up further accepts.
                                Thread.sleep(1000);

                                gc.SendRandomNumber();
                                gc.start();
                                // indien TELETASK connection, teletask device pakken
                            }
                        }
                    }
                }
                catch (Exception e) {
                    TDSMain.cu.log.Log(LogNr.Warning, "An Exception occured while accepting a connection in: " + getClass().getName());
                    try {
                        if (sock != null) sock.close();
                    } catch (Exception d) {
                    }
                }
            }
        } catch (Exception e) {
            TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + getClass().getName());
            e.printStackTrace();
            return;
        }
    }

    /**
     * This method stops the current Server from serving more incoming connectios (port will be closed)
     */
    public void StopServing() {
        mRunning = false;
        try {
            // When mServerSocket is null, the resulting exception is swallowed.
            mServerSocket.close();
            TDSMain.cu.log.Log(LogNr.Info, "Server socket closed");
        } catch (Exception e) {
        }
    }

}
