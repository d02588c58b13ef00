/*
 * One licence as a pool of seats: mAvailable starts at the seat count and moves between 0 and
 * mNumber as seats are taken and returned; two licences are equal when their codes are equal.
 */
package Dranelia;

public class TTLicentie
{
	private int mNumber;
	String mTDSnr;
	private String mVersion;
	private int mAvailable;
	private String mLicCode;

	public TTLicentie(String tds, String version, int nr, String liccode)
	{
		mTDSnr = tds;
		mVersion = version;
		mNumber = nr;
		mAvailable = nr;
		mLicCode = liccode;
	}

	public boolean CheckOutLicentie()
	{
		if (mAvailable > 0)
		{
			mAvailable--;
			return true;
		}
		return false;
	}

	public boolean CheckInLicentie()
	{
		if (mAvailable < mNumber)
		{
			mAvailable++;
			return true;
		}
		return false;
	}

	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		if (o instanceof TTLicentie)
		{
			TTLicentie d = (TTLicentie) o;
			if (d.mLicCode.equals(mLicCode))
				return true;
			return false;
		}
		else
		{
			return false;
		}
	}
}
