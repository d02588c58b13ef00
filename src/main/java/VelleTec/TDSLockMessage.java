/*
 * Pairs an address with a lock target byte and has no behaviour of its own.
 */
package VelleTec;

import IxsaZa.TTAddress;

public class TDSLockMessage
{
  public TTAddress mAdres;
  public byte mLockTarget;

  public TDSLockMessage(TTAddress adr, byte locktar)
  {
    mLockTarget = locktar;
    mAdres = adr;
  }


}
