/*
 * Identifies a device by bus number and address, plus a central number used only in the log
 * string; equality and hashing compare bus and address only.
 */
package ZendaTor;

import Main.UByte;

public class BusAddress
{
    public byte bus;
    public byte address;
    public byte mCentrale;

    public BusAddress(byte busnr, byte adr, byte cen)
    {
        bus = busnr;
        address = adr;
        mCentrale = cen;
    }
    
    /**
     * Unpacks a code: the bus comes from bits 8 to 11 and the address from the low byte, e.g.
     * 0x203 gives bus 2 and address 3; mCentrale stays 0.
     */
    public BusAddress(int code)
    {
    	this.bus=(byte) ((code&0xF00)/256);
    	this.address=(byte) (code&255);
    }
    
    public int valueOf()
    {
    	return (bus<<8) | address;
    }
    public int hashCode()
    {
    	return (bus<<8) | address;
    }
    
    public int getValue()
    {
    	return (bus<<8) | address;
    }
    
    public boolean equals(BusAddress other)
    {
    	if (other==null) return false;
    	return ((bus==other.bus)&&(address==other.address));
    }
    
    public boolean equals(Object o)
    {
    	if ((o==null)||(!(o instanceof BusAddress))) return false;
    	BusAddress other = (BusAddress)o;
    	return ((bus==other.bus)&&(address==other.address));
    }
    
    public String GetLogString()
    {
    	return this.mCentrale + "," + bus + "," + UByte.ByteToShort(address);
    }
    
}
