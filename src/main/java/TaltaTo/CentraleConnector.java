package TaltaTo;

import Constants.GenCons;
import Constants.LogNr;

import Main.TDSMain;

import ZendaTor.Centrale;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <p>Title: CentraleConnector</p>
 * <p>Description: Als de thread wordt aangezet wordt eerst een aantal keer 
 * geprobeerd verbinding te maken met de centrales waarmee nog geen verbinding 
 * is. Daarna wordt iedere cyclus naar de verbonden centrales een alive 
 * gestuurd en gecontroleerd of er antwoord kwam, en wordt de Updater 
 * uitgevoerd voor 1 centrale unit.</p>
 *
 */
public class CentraleConnector implements Runnable
{
	private final int InitDelay = 1000;
	private final int AliveDelay = 10000;
	private final int CloseDelay = 2000;
	/**
	 * Hash lijst met daarin de centrales welke zijn gedefinieerd.
	 */
	public	Hashtable mCentrales;
	int[] mKeys;
	int KeyIndex = 0;
	/**
	 * Referentie naar de eigenaar van deze Thread.
	 */
	CentraleManager mManager;	
	/**
	 * Als deze te true wordt gezet stopt de run.
	 */
	public boolean NeedToStop = false;
	
	/**
	 * Constructor die de thread initieert.
	 * @param centrales Alle centrales die bekend zijn en dus gestart moeten zijn
	 * @param cm Referentie naar de CentraleManager, eigenaar
	 */
	public CentraleConnector(Hashtable centrales, CentraleManager cm)
	{
		mCentrales = centrales;
		mManager = cm;
		mKeys = new int[mCentrales.size()];
		int teller = 0;
		Enumeration e = mCentrales.keys();
		while (e.hasMoreElements())
		{
			mKeys[teller] = ((Integer)e.nextElement()).intValue();
			teller++;
		}
	}
	
	/**
	 * Eerst wordt er maximaal 5 keer geprobeerd verbinding te maken met de 
	 * centrales waar geen verbinding mee is. Hierna wordt in een lus steeds 
	 * opnieuw verbonden, de alive gecontroleerd en een centrale geupdate.
	 */
	public void run()
	{
		try
		{
			int teller = 1;
			int index = 0;
			while (mManager.mConnections.size() < mCentrales.size() && teller <= 5 && !NeedToStop)
			{
				try	{ Thread.sleep(teller * InitDelay * TDSMain.cu.cpu); }catch (Exception ee){}
				Enumeration e = mCentrales.elements();
				while (e.hasMoreElements())
				{
					Centrale c = (Centrale)e.nextElement();
					if	(!mManager.mConnections.containsKey(new Integer(c.mNr)))
					{
						try	
						{ 
							Socket sock = new Socket(c.mIpAdres, GenCons.CEN_PORT);
							if	(sock.isConnected())	mManager.AddConnection(sock);
							else	TDSMain.cu.log.Log(LogNr.Info, "Could not connect to central unit " + c.mNr);
						}catch	(Exception ce){ TDSMain.cu.log.Log(LogNr.Info, "Could not connect to central unit " + c.mNr); }
					}
				}
				teller++;
			}
			teller = 1;
			while (!NeedToStop)
			{
				Enumeration e = mCentrales.elements();
				while (e.hasMoreElements())
				{
					Centrale c = (Centrale)e.nextElement();
					if	(!mManager.mConnections.containsKey(new Integer(c.mNr)))
					{
						try	
						{ 
							Socket sock = new Socket(c.mIpAdres, GenCons.CEN_PORT);
							if	(sock.isConnected())	mManager.AddConnection(sock);
							else	TDSMain.cu.log.Log(LogNr.Info, "Could not connect to central unit " + c.mNr);
						}catch	(Exception ce){ TDSMain.cu.log.Log(LogNr.Info, "Could not connect to central unit " + c.mNr); }
					}
					else
					{
						c.SendAlive(true);
						//Geef de centrale AliveDelay de tijd om te antwoorden
						try	{ Thread.sleep(AliveDelay); }catch (Exception ie){}
						if	(!c.mAlive)
						{
							TDSMain.cu.log.Log(LogNr.Warning, "No 'Alive' received from central unit " + c.mNr);
							mManager.CloseSocket(c.mNr);
						}
					}
				}
				try
				{
					Thread.sleep(CloseDelay);
				}catch (Exception ie){}

				if	(KeyIndex < mKeys.length)
				{
					Integer newInt = new Integer(mKeys[KeyIndex]);
					if (mManager.mConnections.containsKey(newInt))
					{
						CentraleUpdater cupd = new CentraleUpdater((Centrale)mCentrales.get(newInt), false);
						cupd.run();
					}
					else	try{ Thread.sleep(10000); }catch(Exception ie){}
				}
				KeyIndex++;
				if	(KeyIndex >= mKeys.length) KeyIndex = 0;
			}
		}
		catch (Exception e)
		{
			TDSMain.cu.log.Log(LogNr.Error, "An Exception occured in the run method of " + getClass().getName());
			e.printStackTrace();
		}
	}

}
