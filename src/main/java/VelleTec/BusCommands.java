/*
 * Defines the one-byte command codes used on the bus as constants of an interface, so implementing
 * or importing classes can use them by name. Codes 0x00 to 0x1F are bus commands, the 0x86 group
 * are extra commands and the 0xF0 group are used inside the program.
 */
package VelleTec;

public interface BusCommands
{
    final static byte Report          = 0x00;
    final static byte SwitchPulse     = 0x01;
    final static byte SwitchPressed   = 0x02;
    final static byte SwitchReleased  = 0x03;
    final static byte SetLedStatus    = 0x04;
    final static byte Ready           = 0x05;
    final static byte Acknowledge     = 0x06;
    final static byte AcknowledgeBAD  = 0x07;
    final static byte LocalMoodStored = 0x08;
    final static byte SwicthVeryLongPressed = 0x09;
    final static byte BuzzerActivate  = 0x0A;
    final static byte Programm        = 0x0B;
    final static byte StatusKeys      = 0x0C;
    final static byte TeletouchCode   = 0x0D;
    final static byte AudioFunction   = 0x0E;
    final static byte LCDString       = 0x0F;
    final static byte AnalogInputChange = (byte)0x0F;
    final static byte RelaySet        = 0x10;
    final static byte MotorSet        = 0x11;
    final static byte NotebookCom     = 0x12;
    final static byte FunctionSet     = 0x13;
    final static byte DimmerSet       = 0x14;
    final static byte DimManual       = 0x15;
    final static byte SensTarget      = 0x16;
    final static byte SensSetting     = 0x17;
    final static byte SYSTEM          = 0x18;
    final static byte DispData        = 0x19;
    final static byte PageSet         = 0x1A;
    final static byte AnalogTotal     = 0x1B;
    final static byte RegisterState   = 0x1C;
    final static byte LongMsg         = 0x1F;
    // Extra Commando's
    final static byte ProgrammMem     = (byte)0x86;
    final static byte DispReport      = (byte)0x87;
    final static byte ErrorReport     = (byte)0x88;
    // Interne Commandos
    final static byte EndOfTransmission = (byte)0xf0;
    final static byte GuiCommand = (byte)0xf1;
    // Interne repport booden
    final static byte ExtReport = (byte)0xf2;
}
