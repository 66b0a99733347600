package ee.meldalio.sso.client;

/**
 * Thrown when the server reports TokenExpired. A catch for SSOException also catches it, being a
 * subclass.
 */
public class SSOSessionInvalidException extends SSOException {

    /**
     * Creates new session exception.
     */
    public SSOSessionInvalidException() {
        super();
    }

    /**
     * Creates a new session exception with a custom message.
     *
     * @param msg message to send
     */
    public SSOSessionInvalidException(String msg) {
        super(msg);
    }

    /**
     * Creates a new exception with a custom message and a cause.
     * @param msg message to send
     * @param cause the cause of the exception
     */
    public SSOSessionInvalidException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
