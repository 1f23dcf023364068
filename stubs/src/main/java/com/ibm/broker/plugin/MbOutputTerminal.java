// Stand-in for the broker's plug-in API (the host we do not have). propagate delivers to the
// wired input terminal at once; an unwired terminal keeps a deep copy of what left it.
package com.ibm.broker.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

public class MbOutputTerminal {
    /** Told of every message that leaves an unwired terminal (the runner prints them). */
    public static volatile BiConsumer<MbOutputTerminal, MbMessageAssembly> onUnwired;

    final MbNode node;
    final String name;
    MbInputTerminal target;
    final List<MbMessageAssembly> kept = new ArrayList<MbMessageAssembly>();

    MbOutputTerminal(MbNode node, String name) {
        this.node = node;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public MbNode getNode() {
        return node;
    }

    public void wire(MbInputTerminal in) {
        target = in;
    }

    /** Copies of the messages that left this terminal while it was unwired. */
    public List<MbMessageAssembly> kept() {
        synchronized (kept) {
            return new ArrayList<MbMessageAssembly>(kept);
        }
    }

    public void propagate(MbMessageAssembly assembly) throws MbException {
        if (target != null) {
            target.deliver(assembly);
            return;
        }
        MbMessageAssembly copy = new MbMessageAssembly(new MbMessage(assembly.getLocalEnvironment()), new MbMessage(assembly.getMessage()));
        synchronized (kept) {
            kept.add(copy);
            kept.notifyAll();
        }
        BiConsumer<MbOutputTerminal, MbMessageAssembly> l = onUnwired;
        if (l != null) {
            l.accept(this, copy);
        }
    }
}
