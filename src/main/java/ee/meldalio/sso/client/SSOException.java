package ee.meldalio.sso.client;

/**
 * Failure of an SSO service call. Unchecked, so SSOService methods throw it without declaring it.
 */
public class SSOException extends RuntimeException {

    public SSOException() {
        super();
    }

    public SSOException(String msg) {
        super(msg);
    }

    public SSOException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
