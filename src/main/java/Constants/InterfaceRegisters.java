/*
 * Names four status bits (1, 2, 4, 8) that combine in one byte, and two register indices, 0 and 1.
 */
package Constants;

public interface InterfaceRegisters
{
   public final static byte STATUS_TEMP_SENSOR_ERROR = 1;
   public final static byte STATUS_OVERHEAT = 2;
   public final static byte STATUS_MAN_OVERRULE = 4;
   public final static byte STATUS_VOLTAGE_DROP = 8;
   public final static byte REGISTER_STATUS0 = 0;
   public final static byte REGISTER_VOLTAGE = 1;
}
