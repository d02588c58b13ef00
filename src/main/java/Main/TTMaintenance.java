/*
 * Runs maintenance jobs on a background thread. Write captures clock lines and each Sensor's
 * setting string, then run writes clocks.ini and sensors.ini. DoMaintenance makes run decrement
 * day counters in counter.ini, delete connection files not held by a TDS15011 connection, prune
 * the oldest log month when space is low, and start a merge of yesterday's and today's logs. Both
 * entry points set a flag and start a thread on this same object, and run handles mSettings before
 * mLicenses, so one thread does both if both are set.
 */
package Main;

import Constants.LogNr;

import IxsaZa.Sensor;

import TaltaTo.GuiConnection;

import TTTimezone.Calendar;
import TTTimezone.GregorianCalendar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.StringTokenizer;

public class TTMaintenance implements Runnable
{

    GregorianCalendar mCalendar;
	/**
	 * Setting strings captured by Write and read by run when it writes sensors.ini; cleared on
	 * every Write.
	 */
	ArrayList sensors = new ArrayList();
	String[] mCLines = null;
	private boolean mSettings = false;
	private boolean mLicenses = false;
    ///////////////////////////////////////////////////////////////////////////
	public TTMaintenance()
	{
		mCalendar = new GregorianCalendar();
	}
    //////////////////////////////////////////////////////////////////////////
	/*
	 Parameter is String array of Clock Settings strings. Function will write
	 clocks.ini to disk. Will automatically create Sensor settings.
	*/
	public void Write(String[] cLines)
	{
		mSettings = true;
		mCLines = cLines;
		// Sensor strings are gathered on the caller's thread, so the file reflects the devices as
		// they were when Write was called.
		this.sensors.clear();
		Enumeration e = TDSMain.cu.devices.elements();
		while(e.hasMoreElements())
		{
			Object o = e.nextElement();
			if(o instanceof Sensor)
			{
				this.sensors.add(((Sensor)o).getSettingString());
			}
		}
		Thread trh = new Thread(this,"SettingWriter");
		trh.start();
	}

    /////////////////////////////////////////////////////////////////////////
	public void DoMaintenance()
	{
		mLicenses = true;
		Thread trh = new Thread(this,"SettingWriter");
		trh.start();
	}
	
	/////////////////////////////////////////////////////////////////////////
	public void run()
	{
		if(mSettings)
		{
			mSettings = false;
			TDSMain.cu.log.Log(LogNr.Info,"Starting settings backup");
			// With null clock lines, clocks.ini is left alone but sensors.ini is still written.
			if(mCLines != null)
			{
				try
				{
					File f = new File("clocks.ini");
					FileOutputStream fr = new FileOutputStream(f);
					BufferedWriter df = new BufferedWriter(new OutputStreamWriter(fr));
					// File layout: a "TTHIF" line, a "1" line, one record per line, then a closing
					// "TTHIF"; a clock line "x" with cpu 1 becomes "K;1;x".
					df.write("TTHIF");
					df.newLine();
					df.write("1");
					df.newLine();
					int i = 0;
					for(i=0;i<mCLines.length;i++)
					{
						df.write("K;"+TDSMain.cu.cpu+";"+mCLines[i]);
						df.newLine();
					}
					df.write("TTHIF");
					df.newLine();
					df.flush();
					df.close();
				}catch(Exception e)
				{
					// A failure is only logged and the sensors.ini pass still runs.
					TDSMain.cu.log.Log(LogNr.Error,"Problem writing clocks.ini");
				}
			}
			try
			{
				File f = new File("sensors.ini");
				FileOutputStream fr = new FileOutputStream(f);
				BufferedWriter df = new BufferedWriter(new OutputStreamWriter(fr));
				df.write("TTHIF");
				df.newLine();
				df.write("1");
				df.newLine();
				int i = 0;
				for(i=0;i<sensors.size();i++)
				{
					df.write("S;"+sensors.get(i));
					df.newLine();
				}
				df.write("TTHIF");
				df.newLine();
				df.flush();
				df.close();
			}catch(Exception e)
			{
				TDSMain.cu.log.Log(LogNr.Error,"Problem writing sensors.ini");
			}
		}
		if(mLicenses)
		{
			mLicenses = false;
			TDSMain.cu.log.Log(LogNr.Info,"Starting maintenance backup");
			ArrayList newLines = new ArrayList();
			String type = null;
			int prosoft = 0;
			String maxver = "3.2.88";
			// lastIndexOf('.') is 3, so substring(0,2) leaves "3."; a TDS15000 line replaces it.
			maxver = maxver.substring(0,maxver.lastIndexOf('.')-1);
			int doiplic = 0;
			int daikin = 0;
			BufferedReader br = null;
			FileInputStream fis = null;
			File f = new File("/teletask/counter.ini");
			try
			{
				mLicenses = false;
				fis = new FileInputStream(f);
				br = new BufferedReader(new InputStreamReader(fis));
				String line = null;
				while ((line = br.readLine()) != null)
				{
					// Each line splits on ';' and its first token selects how it is rewritten.
					StringTokenizer toktok = new StringTokenizer(line,";");
					type = toktok.nextToken();
					if(type.equals("TDS15000"))
					{
						// "TDS15000;3.2;5" becomes "TDS15000;3.2;4"; a counter at 0 stays 0 and
						// tokens after the counter are dropped.
						maxver = toktok.nextToken();
						prosoft = Integer.parseInt(toktok.nextToken());
						if(prosoft > 0)prosoft--;
						newLines.add("TDS15000;"+maxver+";"+prosoft);
					}else 
					if(type.equals("TDS15132"))
					{
						doiplic = Integer.parseInt(toktok.nextToken());
						// RemoveDayFromTestLic is called only while the counter is still above
						// zero, once per maintenance run.
						if(doiplic > 0)
						{	
							TDSMain.cu.RemoveDayFromTestLic(type);
							doiplic--;
						}
						newLines.add("TDS15132;"+doiplic);
					}else
					if(type.equals("TDS15200"))
					{
						daikin = Integer.parseInt(toktok.nextToken());
						if(daikin > 0)
						{	
							TDSMain.cu.RemoveDayFromTestLic(type);
							daikin--;
						}
						newLines.add("TDS15200;"+daikin);
					}else
					{
						// Lines of any other type are copied back unchanged.
						newLines.add(line);
					}
				}
			}catch(FileNotFoundException fnfe)
			{
			}catch(IOException ioe)
			{
			}finally
			{
				try
				{
					if(br != null) br.close();
				}catch(Exception ef){}
				try
				{
					if(fis != null) fis.close();
				}catch(Exception ef){}
			}
			BufferedWriter bw = null;
			FileOutputStream fos = null;
			try
			{
				// The counter file is deleted and recreated rather than overwritten; a missing
				// file fails the delete, so nothing is written, and if reading stopped early only
				// the lines gathered so far are written back.
				if(!f.delete())
				{
					TDSMain.cu.log.Log(2,"Maintenance: failed to delete counter file");
				}else
				{
					f.createNewFile();
					fos = new FileOutputStream(f);
					bw = new BufferedWriter(new OutputStreamWriter(fos));
					int i = 0;
					for(i = 0;i<newLines.size();i++)
					{
						bw.write((String)newLines.get(i));
						bw.newLine();
					}
				}
			}catch(SecurityException se)
			{
				TDSMain.cu.log.Log(2,"Maintenance: there was an error deleting the counter");
			}catch(IOException ioe2)
			{
			}finally
			{
				try
				{
					if(bw != null) bw.close();
				}catch(Exception ef){}
				try
				{
					if(fos != null) fos.close();
				}catch(Exception ef){}
			}
			
			//*********************************** delete unused connection files ***************************************************
			ArrayList cons = TDSMain.cu.mServerMan.mConnections;
			// Activation numbers of live TDS15011 connections; connection files for any other
			// number are removed below.
			ArrayList nrs = new ArrayList();
			for(int i=0;i<cons.size();i++)
			{
				if(((GuiConnection)cons.get(i)).mLicType.equals("TDS15011"))
				{
					nrs.add(new Integer(((GuiConnection)cons.get(i)).ActivationNr));
				}
			}
			try
			{
				File fi = new File("/temp");
				String[] files = fi.list();
				for(int i=0;i<files.length;i++)
				{
					if(files[i].startsWith("connection"))
					{
						// substring(10) drops the leading "connection", so "connection7.txt"
						// yields 7; any exception, such as an unparsable name or a missing /temp,
						// ends the whole scan quietly.
						Integer itg = new Integer(files[i].replaceAll(".txt","").substring(10));
						if(!nrs.contains(itg))
						{
							File v = new File("/temp/"+files[i]);
							v.delete();
						}
					}
				}
			}catch(Exception ee){}
			
			
			//********************************************** hoeveelheid beschikbare data op de sd-kaart ******************************************************
			File logsize = null;
			try
			{
				// Stays at 10000000 if the script or its output fails, which keeps the pruning
				// below from running.
				int available = 10000000;
				try
				{
					Runtime.getRuntime().exec("/teletask/jprosoft/checklogsize.sh");
					try
					{
						// Waits one second for the script to write /temp/sdusage.log before
						// reading it.
						Thread.currentThread().sleep(1000);
					}catch(Exception ef){}
					logsize = new File("/temp/sdusage.log");
					fis = new FileInputStream(logsize);
					br = new BufferedReader(new InputStreamReader(fis));
					String lin = br.readLine();
					StringTokenizer toktok = new StringTokenizer(lin," ");
					type = toktok.nextToken();
					type = toktok.nextToken();
					type = toktok.nextToken();
					type = toktok.nextToken();
					
					// The fourth space-separated token of the first line is parsed; a second line,
					// if present, overrides it with its own fourth token.
					available = Integer.parseInt(type);
					try
					{
						lin = br.readLine();
						if(lin != null)
						{
							toktok = new StringTokenizer(lin," ");
							type = toktok.nextToken();
							type = toktok.nextToken();
							type = toktok.nextToken();
							type = toktok.nextToken();
							available = Integer.parseInt(type);
						}
					}catch(Exception ee){}
				}catch(Exception ef){System.out.println("File read error checking SD size");}
				// Below 20000, one oldest month is deleted per maintenance run.
				if(available < 20000)
				{
					File log = new File("/data/log/");
					String[] directories = log.list();
					if((directories != null) && (directories.length >0))
					{
						// Picks the smallest numeric directory name; when none parse, such as only
						// "httpgui" being present, the httpgui subtree is pruned instead.
						String oldjaar = getEldest(directories);
						if(oldjaar != null)
						{
							DeleteFromJaar("/data/log/"+oldjaar);
						}else
						{
							//no log directories except for http
							log = new File("/data/log/httpgui/");
							directories = log.list();
							if((directories != null) && (directories.length >0))
							{
								oldjaar = getEldest(directories);
								if(oldjaar != null)
								{
									DeleteFromJaar("/data/log/httpgui/"+oldjaar);
								}
							}
						}
					}
				}
			}catch(Exception ee)
			{
				ee.printStackTrace();
				System.out.println("exception checking logsize");
			}finally
			{
				try
				{
					if(br != null)br.close();
				}catch(Exception ef){}
				try
				{
					if(fis != null)fis.close();
				}catch(Exception ef){}
				try
				{
					// logsize is still null if exec failed; the resulting exception is swallowed
					// here.
					logsize.delete();
				}catch(Exception ef){}
			}
			
			//********************************************** merge logs *************************************************
			//merge the logs of yesterday and today
			try
			{
				Calendar date = Calendar.getInstance();
				// LogDate gives "year month day", so params end up holding yesterday's three
				// fields followed by today's.
				String params = LogDate(date);
				// Steps the date back by one day, so params list the earlier date first.
				date.add(Calendar.DATE,-1);
				params = LogDate(date)+" "+params;
				Runtime.getRuntime().exec("/teletask/jprosoft/mergelogs.sh "+params);
			}catch(Exception e)
			{
				System.out.println("Failed to merge logs for: ");
			}
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	public String LogDate(Calendar date)
    {
        // Day and month are padded to two digits: day 5 gives "05", and Calendar month 0 gives
        // "01" after the +1.
        String dag = date.get(Calendar.DATE)+"";
        if(dag.length()<2){dag="0"+dag;}
        String mon = (date.get(Calendar.MONTH)+1)+"";
        if(mon.length()<2){mon="0"+mon;}
        String yr = date.get(Calendar.YEAR)+"";
        return yr+" "+mon+" "+dag;
    }
	
	/////////////////////////////////////////////////////////////////////////
	private String getEldest(String[] files)
	{
		// -1 marks that no name has parsed yet; names that are not integers are skipped, so "12",
		// "7", "httpgui" yield 7.
		int result = -1;
		try
		{
			int i = 0;
			for(;i<files.length;i++)
			{
				try
				{
					int temp = Integer.parseInt(files[i]);
					if((temp < result)||(result == -1))
					{
						result = temp;
					}
				}catch(NumberFormatException ee){}
			}
		}catch(Exception e){}
		if(result == -1)
		{
			return null;
		}else
		{
			String rstr = result+"";
			// One-digit results are zero-padded, so 7 is returned as "07".
			if(rstr.length() == 1) rstr = "0"+rstr;
			return rstr;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////
	private void DeleteFromJaar(String path)
	{
		File jaar = new File(path+"/");
		String[] maanden = jaar.list();
		if((maanden != null) && (maanden.length >0))
		{
			// Deletes every file in the oldest month directory and then that directory; a year
			// directory with no entries is itself deleted.
			String oldmaand = getEldest(maanden);
			File maand = new File(path+"/"+oldmaand+"/");
			String[] children = maand.list();
			for(int i=0; i<children.length; i++)
			{
				File logf = new File(path+"/"+oldmaand+"/"+children[i]);
				logf.delete();
			}
			maand.delete();
		}else
		{
			jaar.delete();
		}
	}
}
