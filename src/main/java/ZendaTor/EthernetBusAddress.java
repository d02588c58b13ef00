/*
 * Bus address that also carries an IP address and port, defaulting to empty and 0.
 */
package ZendaTor;

public class EthernetBusAddress extends BusAddress
{
	public String mIpAdres="";
	public int mPortNr=0;
	public EthernetBusAddress(byte ibus, byte iadr, byte icen)
	{
		super(ibus,iadr,icen);
	}

}
