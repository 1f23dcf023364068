package id.co.zenlabex.config;

import groovy.lang.GroovyClassLoader;

import java.io.File;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * One element of a configuration document, queried with XPath relative to that element. Absolute
 * paths start at the document root. Every Config of a document shares the document's Loader.
 */
public class Config {

    private static final ThreadLocal<XPath> XPATH = ThreadLocal.withInitial(() -> XPathFactory.newInstance().newXPath());

    protected final Element element;
    protected final Config root;
    protected final Loader loader;
    protected final String url;
    protected final File file;

    /** The root Config of a document read from file (null for a document with no file). */
    public Config(Document doc, String url, File file) {
        this.element = doc.getDocumentElement();
        this.root = this;
        this.loader = new Loader();
        this.url = url;
        this.file = file;
    }

    protected Config(Config root, Element element) {
        this.element = element;
        this.root = root;
        this.loader = root.loader;
        this.url = root.url;
        this.file = root.file;
    }

    private NodeList nodes(String xp) throws XPathExpressionException {
        return (NodeList) XPATH.get().evaluate(xp, element, XPathConstants.NODESET);
    }

    private Object evaluate(String xp, QName type) {
        try {
            return XPATH.get().evaluate(xp, element, type);
        } catch (XPathExpressionException ex) {
            throw new IllegalArgumentException("Invalid xpath [" + xp + "] " + ex.getMessage(), ex);
        }
    }

    /** The first element that xp selects, or null. */
    public Config getConfig(String xp) {
        List<Config> l = getList(xp);
        return l.isEmpty() ? null : l.get(0);
    }

    /** Every element that xp selects. */
    public List<Config> getList(String xp) {
        NodeList nl = (NodeList) evaluate(xp, XPathConstants.NODESET);
        List<Config> res = new ArrayList<Config>();
        for (int i = 0; i < nl.getLength(); i++) {
            Node n = nl.item(i);
            if (n instanceof Element) {
                res.add(n == root.element ? root : new Config(root, (Element) n));
            }
        }
        return res;
    }

    /** The text of the first node that xp selects, or the value of a string expression; null when nothing matches. */
    public String getStringValue(String xp) {
        NodeList nl;
        try {
            nl = nodes(xp);
        } catch (XPathExpressionException ex) {
            return (String) evaluate(xp, XPathConstants.STRING);
        }
        return nl.getLength() == 0 ? null : nl.item(0).getTextContent();
    }

    public String getStringValue(String xp, String def) {
        String v = getStringValue(xp);
        return v != null ? v : def;
    }

    public Integer getIntegerValue(String xp) {
        String v = getStringValue(xp);
        return v != null && v.trim().length() > 0 ? Integer.valueOf(v.trim()) : null;
    }

    public int getIntegerValue(String xp, int def) {
        Integer v = getIntegerValue(xp);
        return v != null ? v : def;
    }

    public long getLongValue(String xp, long def) {
        String v = getStringValue(xp);
        return v != null && v.trim().length() > 0 ? Long.parseLong(v.trim()) : def;
    }

    public boolean getBooleanValue(String xp, boolean def) {
        String v = getStringValue(xp);
        if (v == null || v.trim().length() == 0) {
            return def;
        }
        v = v.trim();
        return "true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v) || "1".equals(v);
    }

    public String toXML() {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter sw = new StringWriter();
            t.transform(new DOMSource(element), new StreamResult(sw));
            return sw.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /** The source and the element names from the document root, such as "a.xml#/config/parser". */
    public String getPath() {
        StringBuilder sb = new StringBuilder();
        for (Node n = element; n instanceof Element; n = n.getParentNode()) {
            sb.insert(0, "/" + n.getNodeName());
        }
        return url + "#" + sb;
    }

    public Config getRoot() {
        return root;
    }

    public String getUrl() {
        return url;
    }

    public Loader getLoader() {
        return loader;
    }

    /** The source's current modification time, read live; -1 (always reload) without a file. */
    public long getTimestamp() {
        return file != null ? file.lastModified() : -1;
    }

    /**
     * Shared by every Config of one document: named values that callers keep with the document,
     * and the class loader that compiles its scripts.
     */
    public static class Loader {
        private final Map<String, Object> params = new HashMap<String, Object>();
        private GroovyClassLoader gcl;

        public synchronized Object getParam(String name) {
            return params.get(name);
        }

        public synchronized void setParam(String name, Object value) {
            params.put(name, value);
        }

        public synchronized GroovyClassLoader getGCL() {
            if (gcl == null) {
                gcl = new GroovyClassLoader(Config.class.getClassLoader());
            }
            return gcl;
        }
    }
}
