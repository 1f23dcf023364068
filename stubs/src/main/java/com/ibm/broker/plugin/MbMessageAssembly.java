// Stand-in for the broker's plug-in API (the host we do not have): a message with its
// LocalEnvironment.
package com.ibm.broker.plugin;

public class MbMessageAssembly {
    final MbMessage local;
    final MbMessage message;

    /** Shares the LocalEnvironment of the given assembly. */
    public MbMessageAssembly(MbMessageAssembly assembly, MbMessage message) throws MbException {
        this(assembly.local, message);
    }

    public MbMessageAssembly(MbMessage local, MbMessage message) {
        this.local = local;
        this.message = message;
    }

    public MbMessage getMessage() throws MbException {
        return message;
    }

    public MbMessage getLocalEnvironment() throws MbException {
        return local;
    }
}
