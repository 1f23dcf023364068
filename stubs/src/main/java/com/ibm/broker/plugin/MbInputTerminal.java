// Stand-in for the broker's plug-in API (the host we do not have): an input terminal hands a
// message to its node's evaluate.
package com.ibm.broker.plugin;

public class MbInputTerminal {
    final MbNode node;
    final String name;

    MbInputTerminal(MbNode node, String name) {
        this.node = node;
        this.name = name;
    }

    public String getName() throws MbException {
        return name;
    }

    /** What the broker does when a message arrives here. */
    public void deliver(MbMessageAssembly assembly) throws MbException {
        ((MbNodeInterface) node).evaluate(assembly, this);
    }
}
