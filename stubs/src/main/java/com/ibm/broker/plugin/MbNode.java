// Stand-in for the broker's plug-in API (the host we do not have): a node with its terminals,
// attributes and the names of the broker, execution group and flow it runs in.
package com.ibm.broker.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class MbNode {
    /** Names the broker gives a node before its constructor runs; the runner sets them. */
    public static volatile String brokerName = "BROKER";
    public static volatile String groupName = "default";
    public static volatile String flowName = "flow";
    public static final ThreadLocal<String> NEXT_NAME = new ThreadLocal<String>();

    final String name;
    final MbBroker broker = new MbBroker(brokerName);
    final MbExecutionGroup group = new MbExecutionGroup(groupName);
    final MbMessageFlow flow = new MbMessageFlow(flowName);
    final Map<String, MbInputTerminal> inputs = new LinkedHashMap<String, MbInputTerminal>();
    final Map<String, MbOutputTerminal> outputs = new LinkedHashMap<String, MbOutputTerminal>();
    final Map<String, String> attributes = new LinkedHashMap<String, String>();

    public MbNode() {
        String n = NEXT_NAME.get();
        name = n != null ? n : getClass().getSimpleName();
    }

    public MbInputTerminal createInputTerminal(String name) throws MbException {
        MbInputTerminal t = new MbInputTerminal(this, name);
        inputs.put(name, t);
        return t;
    }

    public MbOutputTerminal createOutputTerminal(String name) throws MbException {
        MbOutputTerminal t = new MbOutputTerminal(this, name);
        outputs.put(name, t);
        return t;
    }

    /** null when the node has no such terminal. */
    public MbOutputTerminal getOutputTerminal(String name) throws MbException {
        return outputs.get(name);
    }

    public MbInputTerminal getInputTerminal(String name) throws MbException {
        return inputs.get(name);
    }

    public void setAttribute(String name, String value) throws MbException {
        attributes.put(name, value);
    }

    public String getName() {
        return name;
    }

    public MbBroker getBroker() throws MbException {
        return broker;
    }

    public MbExecutionGroup getExecutionGroup() throws MbException {
        return group;
    }

    public MbMessageFlow getMessageFlow() throws MbException {
        return flow;
    }

    public void onInitialize() throws MbException {
    }

    public void onDelete() {
    }
}
