// Stand-in for the broker's plug-in API (the host we do not have). The broker calls run() of an
// input node on its own threads; dispatchThread asks it for one more such call.
package com.ibm.broker.plugin;

import java.util.concurrent.atomic.AtomicInteger;

public class MbInputNode extends MbNode {
    static final int MAX_EXTRA_THREADS = 8;
    final AtomicInteger extraThreads = new AtomicInteger();
    volatile boolean stopped;

    /** Parses the bytes with the parser named by attribute firstParserClassName. */
    public MbMessage createMessage(byte[] data) throws MbException {
        String parser = attributes.get("firstParserClassName");
        return MbMessage.parse(data, parser != null ? parser : "XMLNSC");
    }

    /** Starts one more thread that calls run() once, as the broker's thread pool would. */
    public void dispatchThread() throws MbException {
        if (stopped || extraThreads.incrementAndGet() > MAX_EXTRA_THREADS) {
            extraThreads.decrementAndGet();
            return;
        }
        Thread t = new Thread(() -> {
            try {
                runOnce();
            } finally {
                extraThreads.decrementAndGet();
            }
        }, getName() + "-dispatch");
        t.setDaemon(true);
        t.start();
    }

    /** One call of run() with a fresh assembly; what the broker's threads do. */
    public int runOnce() {
        try {
            return ((MbInputNodeInterface) this).run(new MbMessageAssembly(new MbMessage(), new MbMessage()));
        } catch (Throwable ex) {
            ex.printStackTrace();
            return 104;
        }
    }

    /** Calls run() in a loop on a thread of its own until stop(). */
    public Thread start() {
        stopped = false;
        Thread t = new Thread(() -> {
            while (!stopped) {
                if (runOnce() == 104 && !stopped) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException ex) {
                        return;
                    }
                }
            }
        }, getName() + "-run");
        t.setDaemon(true);
        t.start();
        return t;
    }

    public void stop() {
        stopped = true;
    }
}
