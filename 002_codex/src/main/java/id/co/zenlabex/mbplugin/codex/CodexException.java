package id.co.zenlabex.mbplugin.codex;

/**
 * A codex that is not defined, or cannot be made.
 */
public class CodexException extends Exception {

    public CodexException(String message) {
        super(message);
    }

    public CodexException(String message, Throwable cause) {
        super(message, cause);
    }
}
