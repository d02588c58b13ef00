/*
 * Sends MailMessage objects to an SMTP server from a background thread. send appends a message to
 * a shared queue and starts a worker when none is alive. run then pops messages oldest first and,
 * for each one, opens a new socket and goes through HELO, MAIL FROM, RCPT TO and DATA, checking
 * each reply code before the next step. A failure on one message is logged and the worker moves on
 * to the next, returning when the queue is empty. The queue has its own lock; mThread is checked
 * and replaced under the exchanger's lock.
 */
package QuaneTia;

import Constants.LogNr;

import Main.TDSMain;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Vector;

/**
 * Utility for sending MailMessage objects to an SMTP Server.
 *
 */
public class SMTPMailExchanger implements Runnable {



	/**
	 * The host name of the SMTP Server to use for sending.
	 */
	private String mHostName;
	private int mPortNr;
	/**
	 * Set to false when the constructor gets a blank host name; run then does nothing, so queued
	 * messages are not sent.
	 */
	private boolean mValid = true;

	private Vector queue = new Vector();
	Thread mThread = null;

	EmailAddress mSender;

	/**
	 * Constructor.
	 *
	 * @param hostName The hostName to use.
	 */
	public SMTPMailExchanger(String hostName, int portnr,String sendermail, String sendername) throws NullPointerException, IOException, UnknownHostException {
		// A null or whitespace-only host marks the exchanger invalid and leaves sender, host and
		// port unset.
		if (hostName == null || hostName.trim().equals("")) {
			mValid = false;
		} else {
			mSender = new EmailAddress(sendermail,sendername);
			mHostName = hostName;
			// A zero or negative port falls back to the standard SMTP port 25.
			if(portnr<=0)
			{
				mPortNr=25;
			}
			else
			{
				mPortNr=portnr;
			}
		}
	}

	public void send(MailMessage message) {
		synchronized (this) {
			push(message);
			if (mThread == null || !mThread.isAlive()) {
				mThread = new Thread(this);
				mThread.start();
			}
		}
	}

	public void run() {
		// sends queued messages one by one until the queue is empty
		if (mValid) {
			while(true)
			{
				BufferedReader in = null;
				DataOutputStream out = null;
				Socket socket = null;
				try {
					// pop returns null once the queue is empty, which ends this worker; the next
					// send starts a new one.
					MailMessage message=pop();
					if(message==null)
					{
						return;
					}
					InetAddress address = InetAddress.getByName(mHostName);
					socket = new Socket(address, mPortNr);
					// A 20000 ms read timeout makes a readLine that waits longer throw
					// SocketTimeoutException, caught below so the loop goes on with the next
					// message.
					socket.setSoTimeout(20000);
					in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					out = new DataOutputStream(socket.getOutputStream());
					EmailAddress recipients[] = message.getRecipients();
					String temp;

					temp = in.readLine();

					// GetCode gives -1 for a null or unparseable reply, so a connection closed by
					// the server also fails this check.
					if (GetCode(temp) != 220) {
						throw new QuaneTiaException(GetCode(temp), 220, "Mail error while opening connection to SMTP server, ");
					}
					out.writeBytes("HELO teletask\r\n");
					temp = in.readLine();
					if (GetCode(temp) != 250) {
						throw new QuaneTiaException(GetCode(temp), 250, "Mail error, HELO not accepted");
					}
					out.writeBytes("MAIL FROM: "+mSender.mAdres+"\r\n");
					temp = in.readLine();
					if (GetCode(temp) != 250) {
						throw new QuaneTiaException(GetCode(temp), 250, "Mail error, sender ("+mSender.mAdres+") not accepted, ");
					}
					for (int i = 0; i < (recipients.length); i++) {
						out.writeBytes("RCPT TO: "+recipients[i].mAdres+"\r\n");
						temp = in.readLine();
						if (GetCode(temp) != 250) {
							// With one recipient a rejection aborts the message. With several,
							// rejected addresses are only logged and the others are still tried,
							// e.g. three recipients with one refused still reach DATA.
							if(recipients.length<=1)
							{
								throw new QuaneTiaException(GetCode(temp), 250, "Mail error, recipient ("+recipients[i].mAdres+") not accepted, ");
							}
							else
							{
								TDSMain.cu.log.Log(LogNr.Warning,"Mail error, recipient ("+recipients[i].mAdres+") not accepted, Expected code 250, Received code "+GetCode(temp));
							}
						}
					}
					out.writeBytes("DATA\r\n");
					temp = in.readLine();
					if (GetCode(temp) != 354) {
						throw new QuaneTiaException(GetCode(temp), 354, "Mail error, server not ready to accept message, ");
					}
					// From uses mUserID as the display name; the To line below lists every
					// recipient, including any refused above.
					out.writeBytes("From: \""+mSender.mUserID+"\" <"+mSender.mAdres+">"+"\r\n");

					// Addresses are joined with ", " and no trailing separator, e.g. a and b give
					// "To: a, b".
					String tostring="To: ";
					for (int i = 0; i < (recipients.length); i++) {
						if(i==(recipients.length-1))
						{
							tostring=tostring+recipients[i].mAdres;
						}
						else
						{
							tostring=tostring+recipients[i].mAdres+", ";
						}

					}
					tostring=tostring+"\r\n";
				   	out.writeBytes(tostring);
				   	out.writeBytes("MIME-Version: 1.0\r\n");
		       		out.writeBytes("Content-Type: text/plain; charset=\"utf-8\"\r\n");
		       		out.writeBytes("Content-Transfer-Encoding: 8bit\r\n");
					out.write(message.getSubject());
					// getSubject already ends in CRLF, so this extra CRLF gives the blank line
					// that ends the headers.
					out.writeBytes("\r\n");
					out.write(message.getMessageBody());
					// CRLF, a lone dot, then CRLF tells the server the message data is complete.
					out.writeBytes("\r\n.\r\n");

					temp = in.readLine();
					if (GetCode(temp) != 250) {
						throw new QuaneTiaException(GetCode(temp), 250, "Mail error, server dit not accept message, ");
					}
					out.writeBytes("quit\r\n");
					temp = in.readLine();

				} catch (QuaneTiaException tme) {
					TDSMain.cu.log.Log(LogNr.Error,tme.getMessage());
				} catch (SocketTimeoutException ste) {
					 TDSMain.cu.log.Log(LogNr.Error,"A Timeout occured when sending mail");
				} catch (IOException ioe) {
					// cannot connect
					TDSMain.cu.log.Log(LogNr.Error,"Smtp server "+mHostName+" not found");
				}
				finally {
					try {
						if (in != null) {
							in.close();
						}
						if (out != null) {
							out.close();
						}
						if(socket!=null)
						{
							socket.close();
						}
					} catch (Exception e) {
						TDSMain.cu.log.Log(LogNr.Error,"Failed to close streams and socket in Mail service");
					}
				}
			}

		}
	}

	private void push(MailMessage message) {
		synchronized (queue) {

			queue.addElement(message);
		}
	}

	/**
	 * Removes and returns the oldest queued message under the queue lock, or null when none
	 * remain.
	 */
	private MailMessage pop() {
		MailMessage m = null;
		synchronized (queue) {
			try {
				if (queue.size() == 0) {
					return null;
				} else if (queue.size() > 0) {
					m = (MailMessage) queue.elementAt(0);
					queue.removeElementAt(0);
				}
			} catch (Exception e) {
				TDSMain.cu.log.Log(LogNr.Warning,"Mailmessage??");
			}
			return m;
		}
	}

	/**
	 * Parses the reply code in front of the first space, e.g. "250 OK" gives 250; null, or a
	 * prefix that is not an integer such as "250-OK", gives -1.
	 */
	private int GetCode(String result) {
		if (result == null) {
			return -1;
		}
		int end = result.indexOf(' ');
		String temp = (end < 0) ? result : result.substring(0, end);
		int nr = -1;
		try {
			nr = Integer.parseInt(temp);
		} catch (Exception e) {
		}
		return nr;
	}

}
