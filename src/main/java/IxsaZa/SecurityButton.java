/*
 * A Button that also keeps a zone number and a zone name.
 */
package IxsaZa;

public class SecurityButton 
		extends Button 
{
	public short mZoneNr;
	String mZoneName;
	public SecurityButton(byte cen, String dname, short dnbr, boolean bis, boolean inv,
			short zonenr, String zonenaam)
	{
		super(cen, dname,dnbr,true,false, bis, inv);
		mZoneNr = zonenr;
		mZoneName = zonenaam;
	}
};
