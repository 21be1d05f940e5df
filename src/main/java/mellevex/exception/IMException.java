package mellevex.exception;

/** Checked exception of the program; the message is shown to the user or logged. */
public class IMException extends Exception {
    /**
     * The exception carries only a message and no cause.
     */
    public IMException(String msg) {
        super(msg);
    }
}
