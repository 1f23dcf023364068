// Stand-in for the broker's plug-in API (the host we do not have): one element of a message tree.
// evaluateXPath understands the location paths the nodes use: steps of names, *, . and ..,
// an optional [n] or [name='v'] predicate, and string(...) around a path.
package com.ibm.broker.plugin;

import java.util.ArrayList;
import java.util.List;

public class MbElement {
    public static final int TYPE_NAME = 0x01000000;
    public static final int TYPE_VALUE = 0x02000000;
    public static final int TYPE_NAME_VALUE = 0x03000000;

    int type;
    String name;
    Object value;
    MbElement parent, first, last, prev, next;

    MbElement(int type, String name, Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }

    MbElement copy() {
        MbElement e = new MbElement(type, name, value instanceof byte[] ? ((byte[]) value).clone() : value);
        for (MbElement c = first; c != null; c = c.next) {
            e.add(c.copy());
        }
        return e;
    }

    void add(MbElement c) {
        c.parent = this;
        c.prev = last;
        c.next = null;
        if (last != null) {
            last.next = c;
        } else {
            first = c;
        }
        last = c;
    }

    public MbElement getFirstChild() throws MbException {
        return first;
    }

    public MbElement getLastChild() throws MbException {
        return last;
    }

    public MbElement getNextSibling() throws MbException {
        return next;
    }

    public String getName() throws MbException {
        return name;
    }

    public int getType() throws MbException {
        return type;
    }

    public Object getValue() throws MbException {
        return value;
    }

    /** byte arrays read as hex, as the broker shows a BLOB. */
    public String getValueAsString() throws MbException {
        if (value instanceof byte[]) {
            StringBuilder sb = new StringBuilder();
            for (byte b : (byte[]) value) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        }
        return value != null ? value.toString() : null;
    }

    public void setValue(Object value) throws MbException {
        this.value = value;
    }

    public void detach() throws MbException {
        if (parent == null) {
            return;
        }
        if (prev != null) {
            prev.next = next;
        } else {
            parent.first = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            parent.last = prev;
        }
        parent = prev = next = null;
    }

    public MbElement createElementAsLastChild(int type, String name, Object value) throws MbException {
        MbElement e = new MbElement(type, name, value);
        add(e);
        return e;
    }

    /** A parser's root folder, such as XMLNSC. */
    public MbElement createElementAsLastChild(String parserName) throws MbException {
        return createElementAsLastChild(TYPE_NAME, parserName, null);
    }

    /** Child names joined by '/'; null when absent. */
    public MbElement getFirstElementByPath(String path) throws MbException {
        MbElement e = this;
        for (String step : path.split("/")) {
            if (step.isEmpty() || step.equals(".")) {
                continue;
            }
            MbElement f = null;
            if (step.equals("..")) {
                f = e.parent;
            } else {
                for (MbElement c = e.first; c != null && f == null; c = c.next) {
                    if (step.equals(c.name)) {
                        f = c;
                    }
                }
            }
            if (f == null) {
                return null;
            }
            e = f;
        }
        return e;
    }

    /** A node set gives a List of MbElement; string(...) gives a String. */
    public Object evaluateXPath(String xpath) throws MbException {
        String xp = xpath.trim();
        if (xp.startsWith("string(") && xp.endsWith(")")) {
            List<MbElement> l = select(xp.substring(7, xp.length() - 1).trim());
            String s = l.isEmpty() ? "" : l.get(0).getValueAsString();
            return s != null ? s : "";
        }
        return select(xp);
    }

    List<MbElement> select(String xp) throws MbException {
        List<MbElement> cur = new ArrayList<MbElement>();
        if (xp.startsWith("/")) {
            MbElement top = this;
            while (top.parent != null) {
                top = top.parent;
            }
            // "/" is the body of a message (the last child of Root), or the top of any other tree.
            cur.add("Root".equals(top.name) && top.last != null ? top.last : top);
            xp = xp.substring(1);
        } else {
            cur.add(this);
        }
        for (String step : xp.split("/")) {
            if (step.isEmpty() || step.equals(".")) {
                continue;
            }
            String pred = null;
            int ix = step.indexOf('[');
            if (ix > 0 && step.endsWith("]")) {
                pred = step.substring(ix + 1, step.length() - 1).trim();
                step = step.substring(0, ix);
            }
            List<MbElement> nxt = new ArrayList<MbElement>();
            for (MbElement e : cur) {
                List<MbElement> found = new ArrayList<MbElement>();
                if (step.equals("..")) {
                    if (e.parent != null) {
                        found.add(e.parent);
                    }
                } else {
                    for (MbElement c = e.first; c != null; c = c.next) {
                        if (step.equals("*") || step.equals(c.name)) {
                            found.add(c);
                        }
                    }
                }
                nxt.addAll(filter(found, pred));
            }
            cur = nxt;
        }
        return cur;
    }

    static List<MbElement> filter(List<MbElement> found, String pred) throws MbException {
        if (pred == null) {
            return found;
        }
        List<MbElement> res = new ArrayList<MbElement>();
        if (pred.matches("\\d+")) {
            int n = Integer.parseInt(pred);
            if (n >= 1 && n <= found.size()) {
                res.add(found.get(n - 1));
            }
            return res;
        }
        int eq = pred.indexOf('=');
        String field = pred.substring(0, eq).trim();
        String v = pred.substring(eq + 1).trim();
        // The first and last characters of the value are dropped as quotes without being checked,
        // so a bare number such as [x=5] is not compared the way XPath compares a number.
        v = v.substring(1, v.length() - 1);
        for (MbElement e : found) {
            // A field written as @name is looked up as a child element called name, of any type,
            // whereas XPath's @ selects only attributes.
            MbElement f = e.getFirstElementByPath(field.startsWith("@") ? field.substring(1) : field);
            if (f != null && v.equals(f.getValueAsString())) {
                res.add(e);
            }
        }
        return res;
    }
}
