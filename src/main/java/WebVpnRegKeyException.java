/**
 * Thrown by the native registry library (WebVpnRegKey) when a key or value cannot be read or
 * written.
 */
public class WebVpnRegKeyException extends RuntimeException {
    /**
     * Unchecked, so native methods need not declare it.
     */
    public WebVpnRegKeyException(String message) {
	super(message);
    }
}
