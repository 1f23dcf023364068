package id.co.zenlabex.config;

/**
 * Thrown by the nodes' licence checks.
 */
public class LicenseException extends Exception {

    public LicenseException() {
        super("Invalid license");
    }

    public LicenseException(String message) {
        super(message);
    }
}
