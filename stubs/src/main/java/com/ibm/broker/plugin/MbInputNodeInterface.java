// Stand-in for the broker's plug-in API (the host we do not have): only what the nodes use.
package com.ibm.broker.plugin;

public interface MbInputNodeInterface {
    int run(MbMessageAssembly assembly) throws MbException;
}
