/*
 * A worker thread empties a FIFO of output messages, handing each to the bus whose index is the
 * bus byte of the message's interface address. After each send it sleeps for the time that
 * interface gives for the command, which spaces messages out. send adds a message and wakes the
 * blocked pop, which waits on the vector's monitor. pop returns null only when it wakes while
 * NeedToStop is set.
 */
package VelleTec;

import Constants.LogNr;

import Main.TDSException;
import Main.TDSMain;

import java.util.Vector;

public class TDSRelaisQueue implements Runnable{

	public boolean NeedToStop = false;
	
	protected Vector relQ = new Vector();
	
	public void send(TDSOutputMessage m) {
		synchronized (relQ) {
			// contains compares with equals, so a message equal to one still waiting is dropped
			// rather than queued twice.
			if (!relQ.contains(m)) {
				relQ.addElement(m);
				relQ.notify();
			}
		}
	}

	public void emptyqueue() {
		synchronized (relQ) {
			relQ.clear();
		}
	}
	
	public TDSOutputMessage pop() throws TDSException {
		synchronized ( relQ ) {
			while (true) {
				if ( relQ.size() != 0 ) {
					try {
						TDSOutputMessage omsg = (TDSOutputMessage)relQ.elementAt(0);
						relQ.removeElementAt(0);
						return omsg;
					} catch (ArrayIndexOutOfBoundsException ae) {
						TDSMain.cu.log.Log( LogNr.Error , "Relais queue item not found"); // no queue item
					} catch (Exception e) {
						TDSMain.cu.log.Log( LogNr.Error , "Relais queue item error"); // no queue item
					}			
				}
				try {
					// wait while nothing is put in the queue
					relQ.wait();
				} catch (InterruptedException ie) {
					
				} catch (Exception e) {
					TDSMain.cu.log.Log( LogNr.Error , "Relais queue item read error"); // no queue item
				}				
				// Any wake-up loops back to recheck the queue; only a wake-up with NeedToStop true
				// leaves the loop and yields null.
				if ( !NeedToStop ) continue;
				break;
			}
		}
		return null;
	}

	public void run() {
		int waitfornextmsg = 0;
		while ( !NeedToStop ){
			try {
				TDSOutputMessage m = pop();
				if (m != null) {
					byte busnbr = m.interf.GetAddress().bus;
					waitfornextmsg = m.interf.GetMsgTime(m.command, m.info); 
					if (TDSMain.cu.busses[busnbr] == null) {
			            TDSMain.cu.log.Log( LogNr.Error,"Relais Msg Send for "+m.interf.name+"on bus "+ busnbr+": bus does not exist");
					} else {
						TDSMain.cu.busses[busnbr].send( m );
					}
					// A negative message time is clamped to zero because Thread.sleep throws on
					// negative values.
					if (waitfornextmsg < 0) waitfornextmsg = 0;
					Thread.sleep( waitfornextmsg );
				}
			} catch(Exception e) {				
				TDSMain.cu.log.Log( LogNr.Critical , "Problem in TDSRelays Run Method: " + e.getLocalizedMessage() );
				e.printStackTrace();
			}
		}
	}
}
