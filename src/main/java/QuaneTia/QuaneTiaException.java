package QuaneTia;

/**
 * Class for representing Exceptions that occurred during sending of mail.
 *
 */
public class QuaneTiaException extends Exception{

  String mMessage;

  private int mCodeReceived;
  private int mCodeExpected;



	/**
	 * super() gets no message, so getMessage builds the text from these fields.
	 */
	public QuaneTiaException(int rec, int exp, String mes) {
		super();
		mCodeExpected=exp;
		mCodeReceived=rec;
		mMessage=mes;

	}

  /**
   * Return the error message for this Exception.
   */
  public String getMessage(){
    // Example: "Mail error, sender (x) not accepted, Expected code 250, Received code -1".
    // Received code -1 means no parsable reply.
    return mMessage + "Expected code " + mCodeExpected + ", Received code " + mCodeReceived;
  }
}
