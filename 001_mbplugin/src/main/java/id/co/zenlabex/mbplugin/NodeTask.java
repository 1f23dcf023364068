/*
 * A base for per-message work: exec() records the start time, builds xid from thread, broker,
 * execution group, node, class and UID, calls the subclass's run(), and afterwards resets xid
 * without the thread and node parts. toString returns xid, so logs show the current context.
 */
package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;

import org.apache.log4j.Logger;

public abstract class NodeTask {
    protected long ctime = System.currentTimeMillis();
    Logger log = Logger.getLogger(getClass());
    String xid = getClass().getName();
    long started = 0;
    long created = System.currentTimeMillis();

    /**
     * The default null shows up as "null" in xid.
     */
    public String getUID() {
        return null;
    }

    public abstract void destroy();

    public final int exec(MbNode node, MbMessageAssembly msgAssembly) throws MbException {

        try {
            started = System.currentTimeMillis();
            try {
                xid = Thread.currentThread().getName() + " " + node.getBroker().getName() + "." + node.getExecutionGroup().getName() + "." + node.getName() + " " + getClass().getName() + " " + getUID();
            } catch (Exception ex) {
                xid = Thread.currentThread().getName() + " " + getClass().getName() + " " + getUID();
                log.warn(ex.getMessage(),ex);
            }

            // Logs a notice when more than 3 s have passed since this task was created.
            if (created + 3000 < System.currentTimeMillis()) {
                log.info("~~~~~~~~~~~~~~~ OLD AGE ["+(System.currentTimeMillis() - created)+"]");
            }


            return run(msgAssembly);

        } finally {
            xid = getClass().getName() + " " + getUID();
        }

    }

    public abstract int run(MbMessageAssembly msgAssembly) throws MbException;

    public String toString() {
        return xid;
    }
}
