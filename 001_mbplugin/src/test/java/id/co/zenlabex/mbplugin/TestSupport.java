package id.co.zenlabex.mbplugin;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;

import id.co.zenlabex.config.Util;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Shared by the node tests: messages as the broker makes them, and reading them back. */
public class TestSupport {

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    static MbMessageAssembly assembly(String xml) throws Exception {
        return new MbMessageAssembly(new MbMessage(), MbMessage.parse(xml.getBytes("UTF-8"), "XMLNSC"));
    }

    /** The value at path below the data element. */
    static String field(MbMessageAssembly a, String path) throws Exception {
        MbElement e = a.getMessage().getRootElement().getLastChild().getLastChild().getFirstElementByPath(path);
        return e != null ? e.getValueAsString() : null;
    }

    static String local(MbMessageAssembly a, String path) throws Exception {
        MbElement e = a.getLocalEnvironment().getRootElement().getFirstElementByPath(path);
        return e != null ? e.getValueAsString() : null;
    }

    static List<MbMessageAssembly> kept(MbNode node, String terminal) throws Exception {
        return node.getOutputTerminal(terminal).kept();
    }

    /** Waits up to ms for count messages to have left the terminal. */
    static List<MbMessageAssembly> await(MbNode node, String terminal, int count, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        List<MbMessageAssembly> l = kept(node, terminal);
        while (l.size() < count && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            l = kept(node, terminal);
        }
        return l;
    }

    /** A folder that holds no licence file, as Util.path. */
    static File configFolder(org.junit.rules.TemporaryFolder tmp) {
        Util.path = tmp.getRoot();
        return tmp.getRoot();
    }
}
