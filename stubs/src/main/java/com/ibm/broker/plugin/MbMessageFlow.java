// Stand-in for the broker's plug-in API (the host we do not have): holds the message flow name.
package com.ibm.broker.plugin;

public class MbMessageFlow {
    final String name;

    MbMessageFlow(String name) {
        this.name = name;
    }

    public String getName() throws MbException {
        return name;
    }
}
