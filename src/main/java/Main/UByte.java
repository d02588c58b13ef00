package Main;

public abstract class UByte
{
    /**
     * Returnes the Unsigned Byte as a Short
     * @param b The Byte to be converted
     * @return The short representing the unsigned byte.
     */
    public static short ByteToShort(byte b)
    {
        // Bytes 0x80 to 0xFF arrive negative; adding 256 maps them to 128..255, so -1 gives 255.
        short s=b;
        if(s<0)
        {
            s+=256;
        }
        return s;
    }
    /**
     * Returnes the Unsigned Byte as a Long
     * @param b The Byte to be converted
     * @return The long representing the unsigned byte.
     */
    public static long ByteToLong(byte b)
    {
        return ByteToShort(b);
    }
}
