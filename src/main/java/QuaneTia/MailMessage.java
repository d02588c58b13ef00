package QuaneTia;

import Constants.LogNr;

import Main.TDSMain;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Class for representing an Email Message.
 *
 *
 */
public class MailMessage {

  /**
   * Holds the Subject for this MailMessage.
   */
  private String subject ="";
  /**
   * Holds the Data for this MailMessage.
   */
  private String data="";
  /**
   * Vector containing the recipients.
   */
  private Vector recipients;
  /**
   * Attachement.
   */
  private String attachement;

  /**
   * Constructor.
   * Creates an object with specified recipient.
   *
   * @param recipient A(n) (Valid) (Non Null) recipient.
   */
  public MailMessage(EmailAddress recipient) throws NullPointerException {
    // A null recipient is rejected with NullPointerException.
    recipients    = new Vector(5);
    attachement=null;
    if (recipient==null){
      throw new NullPointerException("MailMessage");
    }
    recipients.addElement(recipient);
  }

  /**
   * Adds a new recipient to this MailMessage; null or already present recipients are ignored.
   *
   * @param recipient An EMailRecipient.
   */
  public void addRecipient(EmailAddress recipient){
    // EmailAddress does not override equals, so only the same object counts as already present.
    // Two objects with the same mAdres are both added.
    if ((recipient!=null)&&(!recipients.contains(recipient))){
      recipients.addElement(recipient);
    }
  }

  /**
   * Returns the Data for this MailMessage.
   *
   */
  public String getData(){
    return data;
  }

  /**
   * Gets a copy of the recipients for this MailMessage.
   */
  public EmailAddress[] getRecipients(){
    // Returns a new array, but the EmailAddress objects in it are shared.
    EmailAddress emailAddresses[] = new EmailAddress[recipients.size()];
    int index = 0;
    Enumeration e = recipients.elements();
    while (e.hasMoreElements()){
      emailAddresses[index++] = (EmailAddress)e.nextElement();
    }
    return emailAddresses;
  }

  /**
   * Returns the UTF-8 encoded Subject header line for this MailMessage.
   *
   */
  public  byte[] getSubject(){
	  // The header ends in CRLF, and the sender writes the blank line that closes the headers.
	  String temp="Subject: " + subject + "\r\n";
	  try
	  {
		  return temp.getBytes("UTF-8");
	  }
	  catch(UnsupportedEncodingException usee)
	  {
		  TDSMain.cu.log.Log(LogNr.Error,"Error gettting UTF-8 encoded bytes for message");
		  // The fallback is "??" with no "Subject:" prefix and no CRLF.
		  return new byte[]{0x3F,0x3F};
	  }
  }

  /**
   * Sets the Data for this EMail.
   *
   * @param data Possibly non-null String representing the data.
   */
  public void setData(String data){
    // Pass non-null, because getMessageBody calls data.getBytes.
    this.data = data;
  }

  /**
   * Sets the Subject for this EMail.
   *
   * @param subject Possibly non-null String representing the subject.
   */
  public void setSubject(String subject){
    // A null subject keeps the previous one.
    if (subject!=null){
      this.subject = subject;
    }
  }


	public byte[] getMessageBody() {
		try {
			// UTF-8 matches the charset declared in the Content-Type header.
			return data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException usee) {
			TDSMain.cu.log.Log(LogNr.Error,"Error gettting UTF-8 encoded bytes for message");
			return new byte[]{0x3F,0x3F};
		}
	}
}
