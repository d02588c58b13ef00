/*
 * Holds the unit's verified licences as TTLicentie seat pools plus two test counters.
 * ReadCounterFile must run first: it loads the counters and the reference day string that
 * AddLicentie parses before checking a signed code against this unit. CheckOutLicentie and
 * CheckInLicentie then take and return seats, and RemoveDayFromTestLic counts the test counters
 * down.
 */
package Dranelia;

import Main.TDSMain;
import Main.TTBufferedReader;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;

public class LicentieManager
{
	private RSAPublicKey mKey;
	private ArrayList mDranelia;
	private String mDateString;
	private int mDaikin;
	private int mOpenDoip;

	public LicentieManager()
	{
		mDranelia = new ArrayList();
		mDateString = "";
		try
		{
			// Base64 text of an X.509 encoded RSA public key used by AddLicentie for every
			// signature check; any decoding or key error is swallowed and mKey stays unset.
			String keystring = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDTAS5ft5GvCG8TOqZlLOh5hKvNz1YmvnRKANQETFXZJu0sSIdXVAymT/Ik2jTj7aN8TPLVW4rLBT9eJUhjWGSQjqXnFL2D83VmWf6tGbVtk7iaAg2AeGtKPu1glrOAE5H02einT0h+rVAN6PlUYEIKCmZWDsQ2P/uJcYj7SBTUOwIDAQAB";
			byte[] keybytes = Base64.decode(keystring);
			KeyFactory keyFact = KeyFactory.getInstance("RSA");
			mKey = (RSAPublicKey) keyFact.generatePublic(new X509EncodedKeySpec(keybytes));
		}
		catch (Exception e)
		{
		}
	}

	public void ReadCounterFile()
	{
		try
		{
			if (TDSMain.cu.PCDebug == false)
			{
				File f = null;
				FileInputStream fr = null;
				TTBufferedReader df = null;

				f = new File("/teletask/counter.ini");
				if (f.exists() == true)
				{
					fr = new FileInputStream("/teletask/counter.ini");
					df = new TTBufferedReader(fr, false);
					String line = "";

					// Lines are matched by their first eight characters; substring(9) drops those
					// plus one separator, so a line "TDS15200 3" sets the TDS15200 counter to 3.
					while ((line = df.readLine()) != null)
					{
						if (line.startsWith("TDS15XXX"))
						{
							// TS
							this.mDateString = line.substring(9);
						}
						else if (line.startsWith("TDS15132"))
						{
							// DOIP
							this.mOpenDoip = Integer.parseInt(line.substring(9));
						}
						else if (line.startsWith("TDS15200"))
						{
							// DAIKIN
							this.mDaikin = Integer.parseInt(line.substring(9));
						}
					}

					df.close();
					fr.close();
				}
			}
			else
			{
				this.mDateString = "01-09-2008";
				this.mDaikin = 3;
			}
		}
		catch (Exception e)
		{
			// A read or parse failure keeps any counters already set but restores the fallback
			// reference day, so AddLicentie can still parse it.
			TDSMain.cu.log.Log(3, "Failed to start up LManager");
			this.mDateString = "01-09-2008";
		}
	}

	public void AddLicentie(String liccode, String signature)
	{
		try
		{
			// Fields 0, 1, 3, 4 and 5 hold type, TDS number, serial number, version and seat
			// count, and field 6 an optional expiry day; fewer than six fields throws and the
			// outer catch logs it.
			String[] codes = liccode.split("/");
			String centrale = codes[0];
			String tdsnr = codes[1];
			String lic = codes[2];
			String serienr = codes[3];
			String version = codes[4];
			int number = Integer.parseInt(codes[5]);

			// A seat count of 365 is stored as a single seat.
			if (number == 365)
				number = 1;
			String ldate = "01-10-2008";
			if (codes.length > 6)
				ldate = codes[6];
			if (serienr.equals(TDSMain.cu.mSerieNummer) && centrale.equals(TDSMain.cu.mType))
			{

				StringTokenizer tok = new StringTokenizer(mDateString, "-");
				int dag = Integer.parseInt(tok.nextToken());
				int maand = Integer.parseInt(tok.nextToken());
				int jaar = Integer.parseInt(tok.nextToken());
				tok = new StringTokenizer(ldate, "-");
				int ldag = 1;
				int lmaand = 9;
				int ljaar = 2008;
				// Fields that fail to parse keep their defaults, while fields parsed before the
				// failure keep their parsed values.
				try
				{
					ldag = Integer.parseInt(tok.nextToken());
					lmaand = Integer.parseInt(tok.nextToken());
					ljaar = Integer.parseInt(tok.nextToken());
				}
				catch (Exception ne)
				{
				}
				GregorianCalendar cal = new GregorianCalendar();
				cal.set(jaar, maand - 1, dag);
				GregorianCalendar lcal = new GregorianCalendar();
				lcal.set(ljaar, lmaand - 1, ldag);
				// Only a reference day earlier than the licence day is accepted; the signature is
				// then checked over the ASCII bytes of the whole code string.
				if (cal.before(lcal))
				{
					Signature rsa = Signature.getInstance("SHA1withRSA");
					rsa.initVerify(mKey);
					rsa.update(liccode.getBytes("ascii"));
					if (rsa.verify(Base64.decode(signature)) == true)
					{
						TTLicentie license = new TTLicentie(tdsnr, version, number, liccode);
						// Adding the same code again leaves one entry but still logs it as added.
						if (mDranelia.contains(license) == false)
							mDranelia.add(license);
						TDSMain.cu.log.Log(4, "license added for code: " + liccode);
					}
					else
					{
						TDSMain.cu.log.Log(4, "Invalid Activation code for: " + liccode);
					}
				}
				else
					TDSMain.cu.log.Log(4, "Outdated license found, license:" + liccode);
			}
			else
			{
				TDSMain.cu.log.Log(4, "License found for other central unit (Serialnr = " + serienr + ", Central unit type = " + centrale);
			}
		}
		catch (Exception e)
		{
			TDSMain.cu.log.Log(2, "Exception adding license");
			e.printStackTrace();
		}
	}

	/**
	 * Returns 2 when a stored seat is taken, 1 when a test counter is still positive, 0 otherwise;
	 * test counters are not decremented here.
	 */
	public int CheckOutLicentie(String tds)
	{
		for (int i = 0; i < mDranelia.size(); i++)
		{
			TTLicentie lic = (TTLicentie) mDranelia.get(i);
			if (lic.mTDSnr.equals(tds))
			{
				if (lic.CheckOutLicentie() == true)
				{
					TDSMain.cu.log.Log(4, "License Used for: " + tds);
					return 2;
				}
			}
		}
		// With no free TDS15105 seat, one TDS15104 seat and one TDS15100 seat are taken together;
		// if no TDS15100 seat is free, the TDS15104 seat is handed back and the result falls
		// through to 0.
		if (tds.equals("TDS15105"))
		{
			boolean upgrade = false;
			for (int i = 0; i < mDranelia.size(); i++)
			{
				TTLicentie lic = (TTLicentie) mDranelia.get(i);
				if (lic.mTDSnr.equals("TDS15104"))
				{
					if (lic.CheckOutLicentie() == true)
					{
						upgrade = true;
						break;
					}
				}
			}
			if (upgrade == true)
			{
				for (int i = 0; i < mDranelia.size(); i++)
				{
					TTLicentie lic = (TTLicentie) mDranelia.get(i);
					if (lic.mTDSnr.equals("TDS15100"))
					{
						if (lic.CheckOutLicentie() == true)
						{
							TDSMain.cu.log.Log(4, "Upgrade License Used for: " + tds);
							return 2;
						}
					}
				}
				CheckInLicentie("TDS15104");
			}
		}
		if (tds.equals("TDS15132"))
		{
			if (mOpenDoip > 0)
			{
				TDSMain.cu.log.Log(4, "TEST License used for: " + tds);
				return 1;
			}
		}
		if (tds.equals("TDS15200"))
		{
			if (mDaikin > 0)
			{
				TDSMain.cu.log.Log(4, "TEST License used for: " + tds);
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Returns a seat to the first matching entry below its total; for TDS15105 with none to
	 * return, one TDS15104 and one TDS15100 seat are given back, mirroring the combined checkout.
	 */
	public void CheckInLicentie(String tds)
	{
		for (int i = 0; i < mDranelia.size(); i++)
		{
			TTLicentie lic = (TTLicentie) mDranelia.get(i);
			if (lic.mTDSnr.equals(tds))
			{
				if (lic.CheckInLicentie() == true)
				{
					TDSMain.cu.log.Log(4, "License freed for: " + tds);
					return;
				}
			}
		}
		if (tds.equals("TDS15105"))
		{
			for (int i = 0; i < mDranelia.size(); i++)
			{
				TTLicentie lic = (TTLicentie) mDranelia.get(i);
				if (lic.mTDSnr.equals("TDS15104"))
				{
					if (lic.CheckInLicentie() == true)
					{
						TDSMain.cu.log.Log(4, "Upgrade License freed for: " + tds);
						break;
					}
				}
			}
			for (int i = 0; i < mDranelia.size(); i++)
			{
				TTLicentie lic = (TTLicentie) mDranelia.get(i);
				if (lic.mTDSnr.equals("TDS15100"))
				{
					if (lic.CheckInLicentie() == true)
					{
						return;
					}
				}
			}
		}
	}

	public void ClearDranelia()
	{
		this.mDranelia.clear();
	}

	/**
	 * Counts a test counter down by one per call and closes the related test connections once it
	 * reaches zero, again on every later call.
	 */
	public void RemoveDayFromTestLic(String tds)
	{
		if (tds.equals("TDS15132"))
		{
			if (mOpenDoip > 0)
				mOpenDoip--;
			if (mOpenDoip == 0)
			{
				TDSMain.cu.mServerMan.CloseTestSockets();
			}
		}
		else if (tds.equals("TDS15200"))
		{
			if (mDaikin > 0)
				mDaikin--;
			if (mDaikin == 0)
			{
				TDSMain.cu.CloseTestDaikins();
			}
		}
	}
}
