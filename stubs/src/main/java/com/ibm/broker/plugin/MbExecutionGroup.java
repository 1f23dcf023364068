// Stand-in for the broker's plug-in API (the host we do not have): holds the execution group name.
package com.ibm.broker.plugin;

public class MbExecutionGroup {
    final String name;

    MbExecutionGroup(String name) {
        this.name = name;
    }

    public String getName() throws MbException {
        return name;
    }
}
