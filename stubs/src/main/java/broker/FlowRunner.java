// Stand-in for the broker (the host we do not have): deploys one flow and runs it.
//
//   java broker.FlowRunner <flow file> [<node>.<terminal> <message.xml>] [--seconds N]
//
// The flow file has one statement a line ('#' starts a comment):
//   node <name> <class>                      creates a node (constructor, then its attributes)
//   <name>.<attribute> = <value>             an attribute, set through the node's setXxx(String)
//   <name>.<terminal> -> <name>.<terminal>   wires an output terminal to an input terminal
// The broker's steps: each node is constructed, its attributes set, onInitialize() called; every
// input node's run() is called in a loop on a thread of its own; the message file, if given, is
// parsed as XMLNSC and handed to the named input terminal; every message that leaves an unwired
// terminal is printed as XML; after N seconds (default 3) onDelete() is called on every node.
package broker;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbInputNode;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbOutputTerminal;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FlowRunner {
    public final Map<String, MbNode> nodes = new LinkedHashMap<String, MbNode>();

    /** Creates, configures, wires and initializes the nodes of a flow file. */
    public static FlowRunner deploy(File flow) throws Exception {
        FlowRunner r = new FlowRunner();
        MbNode.flowName = flow.getName().replaceAll("\\.[^.]*$", "");
        Map<String, Map<String, String>> attrs = new LinkedHashMap<String, Map<String, String>>();
        Map<String, String> classes = new LinkedHashMap<String, String>();
        List<String[]> wires = new ArrayList<String[]>();
        for (String line : Files.readAllLines(flow.toPath())) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("node ")) {
                String[] p = line.split("\\s+");
                classes.put(p[1], p[2]);
                attrs.put(p[1], new LinkedHashMap<String, String>());
            } else if (line.contains("->")) {
                String[] p = line.split("->");
                wires.add(new String[] { p[0].trim(), p[1].trim() });
            } else {
                int eq = line.indexOf('=');
                String key = line.substring(0, eq).trim();
                int dot = key.indexOf('.');
                attrs.get(key.substring(0, dot)).put(key.substring(dot + 1), line.substring(eq + 1).trim());
            }
        }
        for (Map.Entry<String, String> e : classes.entrySet()) {
            MbNode.NEXT_NAME.set(e.getKey());
            MbNode n = (MbNode) Class.forName(e.getValue()).getDeclaredConstructor().newInstance();
            MbNode.NEXT_NAME.remove();
            for (Map.Entry<String, String> a : attrs.get(e.getKey()).entrySet()) {
                String setter = "set" + Character.toUpperCase(a.getKey().charAt(0)) + a.getKey().substring(1);
                Method m = n.getClass().getMethod(setter, String.class);
                m.invoke(n, a.getValue());
            }
            r.nodes.put(e.getKey(), n);
        }
        for (String[] w : wires) {
            r.output(w[0]).wire(r.nodes.get(w[1].split("\\.")[0]).getInputTerminal(w[1].split("\\.")[1]));
        }
        for (MbNode n : r.nodes.values()) {
            n.onInitialize();
        }
        return r;
    }

    public MbOutputTerminal output(String nodeTerminal) throws Exception {
        String[] p = nodeTerminal.split("\\.");
        return nodes.get(p[0]).getOutputTerminal(p[1]);
    }

    /** Hands the XML message file to node.terminal, as the broker does with a message that arrives. */
    public void feed(String nodeTerminal, File xml) throws Exception {
        String[] p = nodeTerminal.split("\\.");
        MbMessage m = MbMessage.parse(Files.readAllBytes(xml.toPath()), "XMLNSC");
        nodes.get(p[0]).getInputTerminal(p[1]).deliver(new MbMessageAssembly(new MbMessage(), m));
    }

    public void start() {
        for (MbNode n : nodes.values()) {
            if (n instanceof MbInputNode) {
                ((MbInputNode) n).start();
            }
        }
    }

    public void delete() {
        for (MbNode n : nodes.values()) {
            if (n instanceof MbInputNode) {
                ((MbInputNode) n).stop();
            }
            n.onDelete();
        }
    }

    public static String toXML(MbElement e) throws Exception {
        StringBuilder sb = new StringBuilder();
        toXML(sb, e, "");
        return sb.toString();
    }

    static void toXML(StringBuilder sb, MbElement e, String indent) throws Exception {
        String name = e.getName();
        sb.append(indent).append('<').append(name);
        MbElement c = e.getFirstChild();
        for (; c != null && c.getName().startsWith("xmlns"); c = c.getNextSibling()) {
            sb.append(' ').append(c.getName()).append("=\"").append(escape(c.getValueAsString())).append('"');
        }
        String v = e.getValueAsString();
        if (c == null && v == null) {
            sb.append("/>\n");
            return;
        }
        sb.append('>');
        if (v != null) {
            sb.append(escape(v));
        }
        if (c != null) {
            sb.append('\n');
            for (; c != null; c = c.getNextSibling()) {
                toXML(sb, c, indent + "  ");
            }
            sb.append(indent);
        }
        sb.append("</").append(name).append(">\n");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws Exception {
        int seconds = 3;
        List<String> a = new ArrayList<String>(List.of(args));
        int ix = a.indexOf("--seconds");
        if (ix >= 0) {
            seconds = Integer.parseInt(a.get(ix + 1));
            a.remove(ix + 1);
            a.remove(ix);
        }
        if (a.isEmpty()) {
            System.err.println("usage: FlowRunner <flow file> [<node>.<terminal> <message.xml>] [--seconds N]");
            System.exit(2);
        }
        MbOutputTerminal.onUnwired = (t, m) -> {
            try {
                StringBuilder sb = new StringBuilder("=== " + t.getNode().getName() + "." + t.getName() + "\n");
                MbElement body = m.getMessage().getRootElement().getLastChild();
                for (MbElement c = body != null ? body.getFirstChild() : null; c != null; c = c.getNextSibling()) {
                    sb.append(toXML(c));
                }
                if (m.getLocalEnvironment().getRootElement().getFirstChild() != null) {
                    sb.append("--- LocalEnvironment\n").append(toXML(m.getLocalEnvironment().getRootElement()));
                }
                System.out.print(sb);
                System.out.flush();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        };
        FlowRunner r = deploy(new File(a.get(0)));
        r.start();
        if (a.size() >= 3) {
            r.feed(a.get(1), new File(a.get(2)));
        }
        Thread.sleep(seconds * 1000L);
        r.delete();
        System.exit(0);
    }
}
