package Main;

/**
 * Checked exception of the centrale's own classes.
 */
public class TDSException extends Exception {

    public TDSException() {
        super();
    }

    public TDSException(String message) {
        super(message);
    }
}
