/*
 * Read-only view of one indoor unit's last reported state, which `AircoInterface.UpdateSensor`
 * copies into a `TempSensor`.
 */
package TelmeTia;

public abstract class AircoDriverSensor
{
  public AircoDriverSensor()
  {}

  public abstract short getValue();
  public abstract short getTarget();
  public abstract byte getMode();
  public abstract boolean getCooling();
  public abstract boolean getPower();
  public abstract byte getSpeed();
  public abstract byte getDirection();
  public abstract byte getError();
}
