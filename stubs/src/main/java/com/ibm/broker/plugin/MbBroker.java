// Stand-in for the broker's plug-in API (the host we do not have): holds the broker's name.
package com.ibm.broker.plugin;

public class MbBroker {
    final String name;

    MbBroker(String name) {
        this.name = name;
    }

    public String getName() throws MbException {
        return name;
    }
}
