package id.co.zenlabex.config;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;
import com.ibm.broker.plugin.MbOutputTerminal;

import groovy.lang.GroovyObjectSupport;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Helpers over broker message trees. The fields of a message live under its data element
 * (Root/&lt;body&gt;/data): key "!x" of a map is data/x, any other key is data/body/x.
 */
public class UtilMQ {

    /** The data element of a message, created when missing. */
    static MbElement data(MbMessage m) throws MbException {
        MbElement root = m.getRootElement();
        MbElement body = root.getLastChild();
        if (body == null) {
            body = root.createElementAsLastChild("XMLNSC");
        }
        MbElement d = body.getLastChild();
        return d != null && "data".equals(d.getName()) ? d : getMbFolder(body, "data", true);
    }

    public static void propagateFailure(MbNode node, String text, Throwable ex, MbMessageAssembly assembly, Map<String, Object> userProps)
            throws MbException {
        propagateFailure(node, text, ex, assembly, userProps, null);
    }

    /**
     * A copy of the message, with the error text at data/error, the stack at data/errorDetail, the
     * user properties and the request, leaves the node's failure terminal. A node without one
     * rethrows.
     */
    public static void propagateFailure(MbNode node, String text, Throwable ex, MbMessageAssembly assembly, Map<String, Object> userProps,
            List<Object> request) throws MbException {
        MbOutputTerminal failure = node.getOutputTerminal("failure");
        if (failure == null) {
            throw ex instanceof MbException ? (MbException) ex : new MbException(text, ex);
        }
        MbMessage m = new MbMessage(assembly.getMessage());
        try {
            MbElement d = data(m);
            setMbField(d, "error", text != null ? text : String.valueOf(ex));
            if (ex != null) {
                setMbField(d, "errorDetail", Util.getStackTrace(ex));
            }
            if (userProps != null) {
                convertMap2Mb(userProps, m);
            }
            if (request != null) {
                convertMb(getMbFolder(d, "request", true), request);
            }
            failure.propagate(new MbMessageAssembly(assembly, m));
        } finally {
            m.clearMessage();
        }
    }

    /** Writes the map into data: "!x" to data/x, other keys to data/body/x, replacing what is there. */
    public static void convertMap2Mb(Map<String, Object> map, MbMessage m) throws MbException {
        MbElement d = data(m);
        MbElement body = null;
        for (Map.Entry<String, Object> e : map.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            if (k == null || v == null) {
                continue;
            }
            if (k.startsWith("!")) {
                setField(d, k.substring(1), v);
            } else {
                if (body == null) {
                    body = getMbFolder(d, "body", true);
                }
                setField(body, k, v);
            }
        }
    }

    private static void setField(MbElement e, String name, Object v) throws MbException {
        if (v instanceof byte[]) {
            setMbField(e, name, (byte[]) v);
        } else {
            setMbField(e, name, v.toString());
        }
    }

    /** The inverse of convertMap2Mb, values as String. */
    public static void convertMb2Map(MbMessage m, Map<String, Object> map) throws MbException {
        MbElement d = data(m);
        for (MbElement e = d.getFirstChild(); e != null; e = e.getNextSibling()) {
            if ("body".equals(e.getName())) {
                for (MbElement b = e.getFirstChild(); b != null; b = b.getNextSibling()) {
                    map.put(b.getName(), b.getValueAsString());
                }
            } else if (e.getFirstChild() == null) {
                map.put("!" + e.getName(), e.getValueAsString());
            }
        }
    }

    /** A copy of the element's children, each as {type, name, value, children}. */
    public static void convertMb(List<Object> list, MbElement e) throws MbException {
        for (MbElement c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            List<Object> children = new ArrayList<Object>();
            convertMb(children, c);
            list.add(new Object[] { c.getType(), c.getName(), c.getValue(), children });
        }
    }

    /** Writes a list made by convertMb(List, MbElement) back under the folder. */
    public static void convertMb(MbElement folder, List<Object> list) throws MbException {
        for (Object o : list) {
            Object[] a = (Object[]) o;
            MbElement c = folder.createElementAsLastChild((Integer) a[0], (String) a[1], a[2]);
            @SuppressWarnings("unchecked")
            List<Object> children = (List<Object>) a[3];
            convertMb(c, children);
        }
    }

    public static MbElement getMbFolder(MbElement e, String path, boolean create) throws MbException {
        return getMbFolder(e, path, create, MbElement.TYPE_NAME);
    }

    public static MbElement getMbFolder(MbElement e, String path, int type) throws MbException {
        return getMbFolder(e, path, true, type);
    }

    /** The element at path ('/'-separated names) below e; missing ones are created when create is set, the last with type. */
    public static MbElement getMbFolder(MbElement e, String path, boolean create, int type) throws MbException {
        String[] steps = path.split("/");
        for (int i = 0; i < steps.length && e != null; i++) {
            if (steps[i].isEmpty()) {
                continue;
            }
            MbElement f = e.getFirstElementByPath(steps[i]);
            if (f == null && create) {
                f = e.createElementAsLastChild(i == steps.length - 1 ? type : MbElement.TYPE_NAME, steps[i], null);
            }
            e = f;
        }
        return e;
    }

    public static MbElement setMbField(MbElement e, String name, String value) throws MbException {
        return setValue(e, name, value);
    }

    public static MbElement setMbField(MbElement e, String name, byte[] value) throws MbException {
        return setValue(e, name, value);
    }

    private static MbElement setValue(MbElement e, String name, Object value) throws MbException {
        MbElement f = e.getFirstElementByPath(name);
        if (f == null) {
            return e.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, name, value);
        }
        f.setValue(value);
        return f;
    }

    /** Declares the namespace prefix on the element. */
    public static void setMbNamespace(MbElement e, String prefix, String uri) throws MbException {
        setValue(e, "xmlns:" + prefix, uri);
    }

    public static String getStringValue(MbElement e) throws MbException {
        return e != null ? e.getValueAsString() : null;
    }

    /** The tree as indented text. */
    public static void dump(PrintWriter out, Object o) throws MbException {
        dump(out, o instanceof MbMessage ? ((MbMessage) o).getRootElement() : (MbElement) o, "");
    }

    private static void dump(PrintWriter out, MbElement e, String indent) throws MbException {
        if (e == null) {
            return;
        }
        out.print("\n" + indent + e.getName());
        if (e.getValue() != null) {
            out.print(" = " + e.getValueAsString());
        }
        for (MbElement c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            dump(out, c, indent + "  ");
        }
    }

    /**
     * A message element as Groovy scripts see it: msg.body.amount reads child body, then its child
     * amount (null when absent); assigning a property sets that child's value. As text it is the
     * element's value.
     */
    public static class MbElementWrap extends GroovyObjectSupport {
        private final MbElement mb;

        public MbElementWrap(MbElement mb) {
            this.mb = mb;
        }

        public MbElement mb() {
            return mb;
        }

        @Override
        public Object getProperty(String name) {
            try {
                MbElement c = mb.getFirstElementByPath(name);
                return c != null ? new MbElementWrap(c) : null;
            } catch (MbException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }

        @Override
        public void setProperty(String name, Object value) {
            try {
                if (value == null) {
                    MbElement c = mb.getFirstElementByPath(name);
                    if (c != null) {
                        c.detach();
                    }
                } else {
                    setMbField(mb, name, value.toString());
                }
            } catch (MbException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }

        @Override
        public String toString() {
            try {
                return mb.getValueAsString();
            } catch (MbException ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        }
    }
}
