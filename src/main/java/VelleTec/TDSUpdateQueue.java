/*
 * Changed devices are turned into pending updates that one worker thread carries out. The list is
 * intrusive and doubly linked through each TTObject's QPrv and QNxt fields. It is held in static
 * fields shared by all instances and guarded by the monitor of the vector. push and pushinfront
 * enqueue the parents of a changed device, and pushDirect enqueues the device itself. run pops
 * objects one at a time and calls ChildChanged on devices; an Interface with feedback is sent a
 * SetLedStatus command instead.
 */
package VelleTec;

import Constants.LogNr;

import Main.TDSMain;
import Main.TTObject;

import IxsaZa.FbButton;
import IxsaZa.Sensor;
import IxsaZa.TTDevice;

import ZendaTor.Interface;

import java.util.Vector;

public class TDSUpdateQueue implements Runnable {

    public boolean NeedToStop;
    /**
     * Head and tail of the linked list; the list is empty exactly when FirstDev is null.
     */
    private static TTObject FirstDev = null;
    private static TTObject LastDev = null;
    private static int count = 0;
    /**
     * No elements are ever added to this vector; it serves only as the lock and wait/notify
     * monitor for the list fields.
     */
    private static Vector queue = new Vector();
    
    public void run() {
        NeedToStop = false;
        while (!NeedToStop) {
			try {
				Object dev = pop();
			    if (dev != null) {
					if (dev instanceof TTDevice) {
						try {
						    ((TTDevice)(dev)).ChildChanged();						    
						} catch (Exception ee) {
							TDSMain.cu.log.Log( LogNr.Error , "UpdateQueue error in ChildChanged ("+((TTDevice)(dev)).name+") " + ee.getMessage());
							ee.printStackTrace();
						}
						Thread.sleep(0);
					} else if (dev instanceof Interface && ((Interface)dev).hasFeedBack) {
						((Interface)dev).SendMsg(BusCommands.SetLedStatus, (byte)0);
					}
			    } else if (!NeedToStop) {
			    	TDSMain.cu.log.Log( LogNr.Error , "Update: no device!");
			    }
			} catch (Exception e) {
				TDSMain.cu.log.Log( LogNr.Error , "Problem in UpdateQueue: " + e.getMessage());
			}
        }
    }

    public static void push(TTDevice dev) {
		boolean ToNotify = false;
		//the parent that is stored needs to be notified of the change
		synchronized (queue) {
		    for (int i=0; i< dev.parents.size() ; i++){
				TTObject ParentToUpdate = (TTObject)dev.parents.get(i);
				// FbButton parents go to the front. Interface parents also go to the front, but
				// are skipped when the changed device is a Sensor. All other parents are appended
				// at the back.
				if ( ParentToUpdate instanceof FbButton) {
					if (addtoqueue(ParentToUpdate, true)) ToNotify = true;
				} else if ( ParentToUpdate instanceof Interface) {
					if (!(dev instanceof Sensor)) {
						if (addtoqueue(ParentToUpdate, true)) ToNotify = true;
					}
				} else {
					if (addtoqueue(ParentToUpdate, false))  ToNotify = true;
				}
			}
			// A single notify is enough because one run thread consumes the queue.
			if (ToNotify) queue.notify();
		}
    }

    public static void pushinfront(TTDevice dev) {
		boolean ToNotify = false;
		//the parent that is stored needs to be notified of the change
		synchronized (queue) {
		    for (int i=0; i< dev.parents.size() ; i++){
				TTObject ParentToUpdate = (TTObject)dev.parents.get(i);
				if (addtoqueue(ParentToUpdate, true)) {
					ToNotify = true;
				}
			}
			if (ToNotify) queue.notify();
		}
    }
    
    private static boolean addtoqueue(TTObject dev, boolean infront) {
	    if (FirstDev == null) {
	        dev.QNxt = null;
	        dev.QPrv = null;
	        LastDev = dev;
	        FirstDev = dev;
			count += 1;
			return true;
	    } else {
	        // An object counts as already queued if it has a predecessor or is the head or tail. A
	        // second add therefore returns false and does not move it, even when infront is
	        // requested.
	        if ((dev.QPrv == null) && (LastDev != dev) && (FirstDev != dev)) {
	    		if (infront) {
	    			FirstDev.QPrv = dev;
	    			dev.QNxt = FirstDev;
	    			FirstDev = dev;
	    		} else {
	    			dev.QPrv = LastDev;
	    			LastDev.QNxt = dev;
	    			LastDev = dev;
	    		}
				count += 1;
				return true;
	        }
	    }
	    return false;
    }
    
    public static void pushDirect(TTDevice dev) {
		// The device itself is put directly in the queue to be notified
		synchronized (queue) {
			if (addtoqueue(dev, false)) queue.notify();
		}
    }
    
    private TTObject pop() {
		synchronized (queue) {
	        if (FirstDev == null) {
	            try {
					queue.wait();
	            } catch (InterruptedException ie) {}
	        }
	        // A stop request wins over pending items, so anything still queued is left
	        // unprocessed.
	        if (NeedToStop) return null;
	        if (FirstDev == null) return null;
			count -= 1;
	        TTObject dev = FirstDev;
	        FirstDev = dev.QNxt;
	        dev.QPrv = null;
	        dev.QNxt = null;
	        if (FirstDev != null) FirstDev.QPrv = null;
	        // Popping the only element also clears the tail, so the next add takes the empty-list
	        // branch.
	        if (LastDev == dev) LastDev = null;
			return dev;
		}
    }
    
    /**
     * Unlinks dev from the head, the tail or the middle. An object with no links that is neither
     * head nor tail is not queued, and nothing changes.
     */
    public static void remove(TTDevice dev) {
		synchronized (queue) {
	        if (FirstDev == dev) {
	            FirstDev = dev.QNxt;
	            dev.QNxt = null;
	            dev.QPrv = null;
	            if (FirstDev != null) FirstDev.QPrv = null;
	            if (LastDev == dev) LastDev = null;
	        } else if (LastDev == dev) {
	            LastDev = dev.QPrv; 
	            dev.QNxt = null;
	            dev.QPrv = null;
	            if (LastDev != null) LastDev.QNxt = null;
	        } else if ((dev.QPrv != null) || (dev.QNxt != null)) {
	            if (dev.QPrv != null) dev.QPrv.QNxt = dev.QNxt;
	            if (dev.QNxt != null) dev.QNxt.QPrv = dev.QPrv;
	            dev.QPrv = null;
	            dev.QNxt = null;
	        }
		}
    }

}
