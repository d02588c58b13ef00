/*
 * A first-in, first-out queue of TDSInputMessage objects that several threads can share, using the
 * Vector as its lock and wait object. push wakes one waiting reader. pop waits at most once when
 * empty, so it returns null if woken by breakit or an interrupt with nothing queued.
 */
package VelleTec;

import Constants.LogNr;

import Main.TDSMain;

import java.util.Vector;

public class TDSInputQueue
{
  private Vector queue = new Vector();

  public void push(TDSInputMessage message)
  {
    synchronized (queue)
    {
      queue.addElement(message);
      queue.notify();
    }
  }

  public void breakit()
  {
    synchronized (queue)
    {
      queue.notify();
    }
  }

  public void ClearQueue()
  {
    synchronized (queue)
    {
      queue.clear();
    }
  }

  public TDSInputMessage pop()
  {
    TDSInputMessage m = null;

    synchronized (queue)
    {
      try
      {
        // A single wait rather than a loop, so callers of pop must handle a null result.
        if (queue.size() == 0)
        {
          queue.wait();
        }
        if (queue.size() > 0)
        {
          m = (TDSInputMessage) queue.elementAt(0);
          queue.removeElementAt(0);
        }
      }
      catch (InterruptedException e)
      {
      }
      catch (Exception e)
      {
        TDSMain.cu.log.Log(LogNr.Warning, "Inputmessage??");
      }
    }
    return m;
  }
}
