// Stand-in for the broker's plug-in API (the host we do not have): a message tree under Root.
package com.ibm.broker.plugin;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NamedNodeMap;

public class MbMessage {
    public static final int FINALIZE_VALIDATE = 1;

    final MbElement root = new MbElement(MbElement.TYPE_NAME, "Root", null);

    public MbMessage() {
    }

    /** A deep copy. */
    public MbMessage(MbMessage m) throws MbException {
        for (MbElement c = m.root.first; c != null; c = c.next) {
            root.add(c.copy());
        }
    }

    public MbElement getRootElement() throws MbException {
        return root;
    }

    /** "/" is the body, the last child of Root. */
    public Object evaluateXPath(String xpath) throws MbException {
        MbElement body = root.last != null ? root.last : root;
        return body.evaluateXPath(xpath);
    }

    /**
     * In this stub finalizeMessage ignores its options and does nothing, whereas the broker's
     * finalizeMessage finalizes the message tree and, with FINALIZE_VALIDATE, validates it.
     */
    public void finalizeMessage(int options) throws MbException {
    }

    public void clearMessage() throws MbException {
        root.first = root.last = null;
    }

    /** Root/Properties and Root/&lt;parser&gt;/&lt;document&gt;, as the broker's parsers build them. */
    public static MbMessage parse(byte[] xml, String parser) throws MbException {
        MbMessage m = new MbMessage();
        m.root.createElementAsLastChild(MbElement.TYPE_NAME, "Properties", null);
        MbElement body = m.root.createElementAsLastChild(parser);
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            Node doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
            add(body, doc);
        } catch (Exception ex) {
            throw new MbException("XML parse error: " + ex.getMessage(), ex);
        }
        return m;
    }

    static void add(MbElement parent, Node n) throws MbException {
        StringBuilder text = new StringBuilder();
        boolean hasElements = false;
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                hasElements = true;
            } else if (c.getNodeType() == Node.TEXT_NODE || c.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(c.getNodeValue());
            }
        }
        String value = hasElements || text.length() == 0 ? null : text.toString();
        MbElement e = parent.createElementAsLastChild(value != null ? MbElement.TYPE_NAME_VALUE : MbElement.TYPE_NAME, n.getNodeName(), value);
        NamedNodeMap attrs = n.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            e.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.getNodeType() == Node.ELEMENT_NODE) {
                add(e, c);
            }
        }
    }
}
