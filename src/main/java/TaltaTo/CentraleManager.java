package TaltaTo;

import Constants.Errors;
import Constants.LogNr;

import Main.TDSMain;

import IxsaZa.TTDevice;

import ZendaTor.Centrale;

import VelleTec.TaltaToMessage;
import VelleTec.TDSLockMessage;

import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 *Manages the central unit connections.<br>
 * Stores a list with the connections to the central units<br>
 *Provides the functionality to add a Connection to it,<br>
 * and to push messages to the the connections
 */

public class CentraleManager implements Runnable {

	//Constants for type of ip connection
	public static final byte IPSET      = 0x01;
	public static final byte IPREP      = 0x02;
	public static final byte IPLOCK     = 0x03;
	public static final byte IPALIVE    = 0x04;
	public static final byte IPUPDATE   = 0x05;
	public static final byte IPCONTROL  = 0x06;

	//Identification constants for the q objects
	private final int mLock     = 1;
	private final int mDo       = 2;
	private final int mReport   = 3;
	private final int mAlive    = 4;
	private final int mUpdate   = 5;
	private final int mControl  = 6;


	//QUEUES
	private Vector DoQ             = new Vector();
	private Vector LockQ           = new Vector();
	private Vector ControlQ        = new Vector();
	private Vector ReportQ         = new Vector();
	private Vector AliveQ          = new Vector();
	private Vector UpdateQ        = new Vector();


	/**Indicates if the thread needs to be stopped*/
	public boolean NeedToStop = false;

	/**Stores all central units that are detected*/
	public Hashtable mCentrales = new Hashtable();

  /**Stores all central units that are have established a connection*/
	public Hashtable mConnections = new Hashtable();

	/**Creates a instance of this class*/
	public CentraleManager() {

	}

	/**Receive the push messages and execute the task that is needed*/
	public void run() {
    Qobject task;

    // Handles one task per pass until NeedToStop is set. The flag is read only between tasks, so a
    // thread waiting in pop() keeps waiting until a push notifies it.
    try {
    	while(!NeedToStop) {
    		task = pop();
        if (task != null) {
          // The unit is looked up by the absolute value of the queued number.
          Centrale c = (Centrale) mCentrales.get( new Integer( Math.abs( task.Centrale ) ));
          //buffer for the message to the central unit
          byte[] buff;
          int teller;

          //Switch to handle the different tasks
          //When the buffer is full, it is sent and a new buffer is started
          switch ( task.Q ) {

            //Send locks
            case mLock:
              // Frame layout: byte 0 is 2, byte 1 is the connection type, bytes 2-3 are the length
              // filled in by Send, byte 4 is this cpu and byte 5 is the target unit. The payload
              // starts at byte 6.
              buff = new byte[1250];
            	teller = 6;
              buff[0] = 2;
              buff[1] = IPLOCK;

              buff[4] = TDSMain.cu.cpu;
              buff[5] = (byte) c.mNr;
              // Entries are taken from the front while the list is locked, so one task drains
              // everything queued for this unit.
              synchronized (c.mLocks) {
                while (c.mLocks.size() > 0) {
                  TDSLockMessage lockmess = (TDSLockMessage) c.mLocks.get(0);
                  // Each lock entry is 4 bytes: function, number high byte, number low byte, lock
                  // target. The check leaves room for the byte Send appends: with 1250 bytes,
                  // teller stops at 1246, which Send turns into length 1247.
                  if ( (teller + 4) < buff.length-1) {
                    buff[teller]   = lockmess.mAdres.fnc;
                    buff[teller+1] = (byte) ( (lockmess.mAdres.number &0xFF00) >> 8);
                    buff[teller+2] = (byte) (lockmess.mAdres.number &0x00FF);
                    buff[teller+3] = lockmess.mLockTarget;
                    c.mLocks.remove(0);
                    teller += 4;
                  } else {
                    Send( buff, teller, new Integer(task.Centrale) );
                    buff = new byte[1250];
                    teller = 6;
                    buff[0] = 2;
                    buff[1] = IPLOCK;
                    buff[4] = TDSMain.cu.cpu;
                    buff[5] = (byte) c.mNr;
                  }
                }
                // Sent even when no entries were queued, giving a header-only frame of length 7.
                Send( buff, teller, new Integer(task.Centrale) );
              }
              break;
              
            // Same frame format as locks, filled from the control list.
            case mControl:
                buff = new byte[1250];
              	teller = 6;
                buff[0] = 2;
                buff[1] = IPCONTROL;

                buff[4] = TDSMain.cu.cpu;
                buff[5] = (byte) c.mNr;
                synchronized (c.mControls) {
                  while (c.mControls.size() > 0) {
                    TDSLockMessage lockmess = (TDSLockMessage) c.mControls.get(0);
                    if ( (teller + 4) < buff.length-1) {
                      buff[teller]   = lockmess.mAdres.fnc;
                      buff[teller+1] = (byte) ( (lockmess.mAdres.number &0xFF00) >> 8);
                      buff[teller+2] = (byte) (lockmess.mAdres.number &0x00FF);
                      buff[teller+3] = lockmess.mLockTarget;
                      c.mControls.remove(0);
                      teller += 4;
                    } else {
                      Send( buff, teller, new Integer(task.Centrale) );
                      buff = new byte[1250];
                      teller = 6;
                      buff[0] = 2;
                      buff[1] = IPCONTROL;
                      buff[4] = TDSMain.cu.cpu;
                      buff[5] = (byte) c.mNr;
                    }
                  }
                  Send( buff, teller, new Integer(task.Centrale) );
                }
                break;

            //Set data
            case mDo:
            	buff = new byte[1250];
            	teller = 6;
            	buff[0] = 2;
              buff[1] = IPSET;

              buff[4] = TDSMain.cu.cpu;
              buff[5] = (byte) c.mNr;
              synchronized (c.mDos) {
                while (c.mDos.size() > 0) {
                  byte[] mess = ( (TaltaToMessage) c.mDos.get(0)).GetMessageData();
                  // A message is copied whole or not at all, so each one must be shorter than 1243
                  // bytes to fit behind the header of an empty frame.
                  if (teller + mess.length < buff.length-1) {
                    for (int j = 0; j < mess.length; j++) {
                      buff[teller + j] = mess[j];
                    }
                    c.mDos.remove(0);
                    teller += mess.length;
                  }
                  else {
                    Send( buff, teller, new Integer(task.Centrale) );
                    buff = new byte[1250];
                    teller = 6;
                    buff[0] = 2;
                    buff[1] = IPSET;

                    buff[4] = TDSMain.cu.cpu;
                    buff[5] = (byte) c.mNr;
                  }
                }
                Send( buff, teller, new Integer(task.Centrale) );

              }
              break;

            //Report data  
            case mUpdate:
            // Report and update share one frame format. The unit fills the payload and returns the
            // used length, and rep selects report content over update content.
            case mReport:
            	buff = new byte[1250];
            	teller = 6;
            	buff[0] = 2;
            	if (task.Q == mReport) {
            		buff[1] = IPREP;
            	} else {
            		buff[1] = IPUPDATE;
            	}
            	buff[4] = TDSMain.cu.cpu;
            	buff[5] = (byte) c.mNr;
              boolean rep = true;
              if (task.Q == mUpdate) { rep = false; }
              
            	int len = c.getReportData(buff, rep);
            	Send( buff, len , new Integer(c.mNr) );
              break;
            
            //Send alive
            case mAlive :
              // The alive frame carries only the header.
              buff = new byte[10];
              buff[0] = 2;
              buff[1] = IPALIVE;

              buff[4] = TDSMain.cu.cpu;
              buff[5] = (byte) task.Centrale;
              Send( buff, 6, new Integer( Math.abs( c.mNr )));
              break;
          }
        }
      }

      //Stop receiving data, close the connections
      Enumeration e = mConnections.elements();
      // Each connection gets up to 5 seconds to finish. One that does not finish is logged and
      // still cleared from the list.
      while(e.hasMoreElements()) {
        CentraleConnection cc = (CentraleConnection) e.nextElement();
        cc.mRunning = false;
        cc.Close();
        try { cc.join(5000); } catch (Exception ee) { }
        if (cc.isAlive()) {
          TDSMain.cu.log.Log(LogNr.Warning, "Unable to finish Centrale Connection");
        }
      }
      mConnections.clear();
    } catch (Exception e) {
      TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + this.getClass().getName());
      e.printStackTrace();
    }
  }

	/**Send data to this central unit<br>
	*@param nr Number of the central unit to send data to<br>
	*@param buff The data to be send
	*@param teller the number of bytes to be send
	*/
	public void Send(byte[] buff, int teller, Integer nr) {
    // The length field holds teller + 1, and a 0 byte is written at that index, so buff needs at
    // least teller + 2 bytes. Example: the 6-byte header plus one lock entry gives teller 10,
    // length 11 and buff[11] = 0.
    teller++;
    buff[2] = (byte) ( ( teller & 0xFF00) >> 8);
    buff[3] = (byte) ( teller &0x00FF);
    buff[teller] = 0;
    // Frames for units without an open connection are dropped.
    if (mConnections.containsKey(nr)) {
      try {
        ( (CentraleConnection) mConnections.get(nr)).Send(buff, teller);
      }
      catch (NullPointerException e) {
        TDSMain.cu.log.Log(LogNr.Critical, "Exception in CentraleManager.Send");
      }
    }
  }

	/**Adds a connection to a remote central unit<br>
	* If this succeeds the connection is added to the connection list
	*If the remote device is not a known central unit the socket is closed!!!
	*@param sock The connection to add*/
	public void AddConnection(Socket sock) {
		String ip = sock.getInetAddress().getHostAddress();
		Centrale c = null;
    // A second connection from the same unit is resolved by number. If the remote number is below
    // this cpu, the new socket is closed. Otherwise the old connection is marked mActiveClosed and
    // replaced, so its later CloseSocket call leaves the new entry alone.
    synchronized (mConnections) {
  		Enumeration e = mCentrales.elements();
  		while (e.hasMoreElements()) {
  			c = (Centrale) e.nextElement();
  			if ( c.mIpAdres.equals(ip)) {
          if (mConnections.containsKey(new Integer(c.mNr))) {
            if (c.mNr < TDSMain.cu.cpu) {
              try {
                TDSMain.cu.log.Log(LogNr.Info, "Failed adding the connection to " + c.mNr + ", a connection to this central unit already exists");
                sock.close();
              } catch (Exception ee) { }
              return;
            } else {
              TDSMain.cu.log.Log(LogNr.Info, "Adding connection to " + c.mNr + ", removing existing connection");
              ( (CentraleConnection) mConnections.get(new Integer(c.mNr))).mActiveClosed = true;
              ( (CentraleConnection) mConnections.get(new Integer(c.mNr))).Close();
              mConnections.remove(new Integer(c.mNr));
              break;
            }
          } else {
            break;
          }
        }
        c = null; // not this unit
      }
    }
    CentraleUpdater cupd;
    Thread trh;
		try {
			if (c != null) {
        // The connection thread starts before it is put in the list. The updater then queues this
        // unit's device state as updates, not reports.
        sock.setTcpNoDelay(true);
        CentraleConnection cc = new CentraleConnection(sock, this, c.mNr);
				cc.start();
        synchronized (mConnections)  {
          TDSMain.cu.log.Log( LogNr.Info, "Centrale Manager: adding a connection to the list, name = " + cc.getName() + ", key = " + c.mNr);
          mConnections.put(new Integer(c.mNr), cc);
        }
        cupd = new CentraleUpdater(c, false);
				trh = new Thread(cupd, "Centrale Updater " + c.mNr);
				trh.start();
			}
			else {
				TDSMain.cu.log.Log( LogNr.Info, "A central unit connection was made from a device that is not in the central unit list");
        sock.close();
			}
		} catch (Exception e) {
			TDSMain.cu.log.Log( LogNr.Critical, "Problem adding the Central unit connection to the connection list");
		}
	}

	/**
	 * Close the socket connection to the central unit
	 * @param nr The central unit to close the connection
	 */
	public void CloseSocket(int nr) {
		// Only shuts down input. A number without a connection leaves cc null and ends in the
		// second catch.
		CentraleConnection cc = (CentraleConnection) mConnections.get(new Integer(nr));
		try {
      cc.mClient.shutdownInput();
		} catch (IOException ie) {
			TDSMain.cu.log.Log(LogNr.Warning, "Failed to close connection to central unit " + cc.mNr);
		} catch (Exception ex) {
			TDSMain.cu.log.Log(LogNr.Warning, "Failed to close connection to " + nr);
		}
  }

  /**
  * Close a central unit connection
  *@param cc The connection to close
  */
  public void CloseSocket(CentraleConnection cc) {
    Integer nr = new Integer(cc.mNr);
    synchronized (mConnections) {
      // Skipped for replaced connections, so the replacement stays listed and its devices keep
      // their state. Otherwise the connection is removed and devices addressed to this unit get
      // error 3.
      if (!mConnections.containsKey(nr) || cc.mActiveClosed) {
        TDSMain.cu.log.Log(LogNr.Info, "CentraleManager.CloseSocket(): Connection to central unit " + cc.mNr + " does not exist, remaining = " + mConnections.size() );
      } else {
        mConnections.remove(nr);
        TDSMain.cu.log.Log(LogNr.Info, "Connection to central unit " + cc.mNr + " closed, remaining = " + mConnections.size() );
        //set the connection error to devices of this central unit
        Enumeration e = TDSMain.cu.devices.elements();
        while (e.hasMoreElements()) {
          TTDevice dev = (TTDevice) e.nextElement();
          if (dev.GetAddress().centrale  == cc.mNr)
            dev.SetError(Errors.ERROR_DEV_CENTRAL);
        }
      }
    }
  }

	/**Adds a push task.<br>
	* The task will be set in the Q to be send to a central unit<br>
	* After adding the task, this thread will check the Q of tasks<br>
	* and send the tasks to the central unit
	*@param nr Number of the central unit for which the data will be send
	*@see pop()
	*/

	public void pushDo(int nr) {
		synchronized (this) {
			// Each queue holds a unit number at most once. Repeated pushes collapse into one task
			// because that task drains everything pending for the unit.
			if ( !DoQ.contains( new Integer(nr) ) ) {
				DoQ.addElement(new Integer(nr));
				notify();
			}
		}
	}

	/**push a lock in the Q
  @param nr Number of the central unit
  @see pop*/
  public void pushLock( int nr ) {
    synchronized (this) {
      if ( !LockQ.contains( new Integer(nr) ) ) {
        // Autoboxed to Integer, so contains() matches it the same way as in the other queues.
        LockQ.addElement( nr );
        notify();
      }
    }

  }
  
  /**push a control in the Q
  @param nr Number of the central unit
  @see pop*/
  public void pushControl( int nr ) {
    synchronized (this) {
      if ( !ControlQ.contains( new Integer(nr) ) ) {
        ControlQ.addElement( nr );
        notify();
      }
    }

  }


  /**Push a report in the Q.
  *@param nr Number of the central unit
  *@see pop
  */
  public void pushReport(int nr) {
  	synchronized (this) {
  	   if ( !ReportQ.contains(new Integer(nr) ) ) {
  	  	  ReportQ.addElement(new Integer(nr));
  	       notify();
  	   }
  	}
  }

  /**
   * Push an alive in the Q. The alive message is a ping with a
   * connection type IPALIVE
   *@param nr Number of the central unit that has to do the alive check
   */
  public void pushAlive(int nr) {
		synchronized (this) {
			if ( !AliveQ.contains( new Integer(nr) ) ) {
				AliveQ.addElement(new Integer(nr));
				notify();
			}
		}
	}

  /**Push an update in the Q
   *@param nr Number of the central unit that has to do the update
   */
  public void pushUpdate(int nr) {
		synchronized (this) {
			if ( !UpdateQ.contains( new Integer(nr) ) ) {
				UpdateQ.addElement(new Integer(nr));
				notify();
			}
		}
	}

 	/**pull methode.<br>
  * Take a task from the queue, waits if all queues are empty<br>
  *@return the task taken from the Q, null if none was taken
  */
	public Qobject pop() {
    Qobject task = null;
    synchronized (this) {
    	try {
        // Waits only once. If all queues are still empty after the wake-up, null is returned and
        // run() loops again.
        if (LockQ.size() == 0 && ControlQ.size() == 0 && DoQ.size() == 0 && ReportQ.size() == 0 && AliveQ.size() == 0 && UpdateQ.size() == 0) {
          wait();
        }

        // Fixed priority: lock, control, do, report, alive, update. A steady stream of higher
        // tasks delays the lower ones.
        if (LockQ.size() > 0) {
          task = new Qobject( (Integer) LockQ.elementAt(0), mLock);
          LockQ.removeElementAt(0);
        }
        else if (ControlQ.size() > 0) {
          task = new Qobject( (Integer) ControlQ.elementAt(0), mControl);
          ControlQ.removeElementAt(0);
        }
        else if (DoQ.size() > 0) {
          task = new Qobject( (Integer) DoQ.elementAt(0), mDo);
          DoQ.removeElementAt(0);
        }
      	else if (ReportQ.size() > 0) {
      		task = new Qobject( (Integer) ReportQ.elementAt(0), mReport);
      		ReportQ.removeElementAt(0);
      	}
      	else if (AliveQ.size() > 0) {
      		task = new Qobject( (Integer) AliveQ.elementAt(0), mAlive);          
      		AliveQ.removeElementAt(0);
      	}
      	else if (UpdateQ.size() > 0) {
      		task = new Qobject( (Integer) UpdateQ.elementAt(0), mUpdate);
      		UpdateQ.removeElementAt(0);
      	}
    	} catch (Exception e) {
    		TDSMain.cu.log.Log( LogNr.Warning, "Exception in CentraleManager.Pop()");
			}
		}
    return task;
  }

	// CLASS to store task and type of task in the Q
  private class Qobject {

    //Number of the central unit
    public int Centrale;

    //Type of task
    public int Q;

    public Qobject(Integer cen, int q) {
      Centrale = cen.intValue();
      Q = q;
    }
  }
}
