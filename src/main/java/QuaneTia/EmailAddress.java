package QuaneTia;

/**
 * class to contain Email Address information.
 *
 */
public class EmailAddress {

    /**
     * The e-mail address.
     */
    public String mAdres = "";
    public String mUserID;

    public EmailAddress(String adr, String id) {
        mAdres = adr;
        mUserID = id;
    }

    /**
     * mUserID stays null with this constructor.
     */
    public EmailAddress(String adr) {
        mAdres = adr;
    }
}
