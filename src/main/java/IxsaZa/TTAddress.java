/*
 * Identifies a device by central unit, function code and number, folding some function codes onto
 * others at construction and packing the three fields into one int used for hashing and values.
 */
package IxsaZa;

import Constants.TTDevs;

public class TTAddress
	{
	public byte centrale;
	public byte fnc;
	public short number;
	//=========================================================================
	public TTAddress(byte c,byte f, short nbr)
		{
		// Aliases are mapped before storing so that equal devices compare and hash alike.
		if (f==TTDevs.SECZONE1) f=TTDevs.TPKEY;
		if (f==TTDevs.Screen || f==TTDevs.OLED ) f=TTDevs.LCD;
		centrale=c;
		fnc=f;
		number=nbr;
		}
	//=========================================================================
	public int valueOf()
		{
		// Packs centrale into bits 24-31, fnc into bits 16-23 and number below them: centrale 1,
		// fnc 2, number 3 gives 16908291.
		return  (centrale << 24) | (fnc << 16) | (number);
		}
	//=========================================================================
	public int hashCode() 
		{
		return (centrale << 24) | fnc << 16 | (number);
		}
	//=========================================================================
	public int getValue()
		{
		return (centrale << 24) | fnc << 16 | (number);
		}
	//=========================================================================
	public boolean equals(TTAddress a)
		{
		if (a == null) return false;
		return (centrale==a.centrale && fnc==a.fnc && number==a.number);
		}
	//=========================================================================
	public boolean equals(Object o)
		{
		if (o==null || !(o instanceof TTAddress)) return false;
		
		TTAddress a = (TTAddress)o;
		return (centrale==a.centrale && fnc==a.fnc && number==a.number);
		}
	//=========================================================================
	public String GetLogString()
		{
		return centrale + "," + fnc + "," + number;
		}
	}
