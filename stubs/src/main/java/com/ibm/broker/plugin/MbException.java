// Stand-in for the broker's plug-in API (the host we do not have): only what the nodes use.
package com.ibm.broker.plugin;

public class MbException extends Exception {
    public MbException(String message) {
        super(message);
    }

    public MbException(String message, Throwable cause) {
        super(message, cause);
    }
}
