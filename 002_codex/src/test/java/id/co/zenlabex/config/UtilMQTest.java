/*
 * Checks UtilMQ on XMLNSC messages parsed from XML, where the data element is the body's last
 * child. It covers map fields written to data and data/body and read back, and a failure copy
 * carrying error, stack, properties and request that leaves a node's failure terminal. It also has
 * Groovy templates and scripts reading and writing fields through a wrapped message.
 */
package id.co.zenlabex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.broker.plugin.MbException;
import com.ibm.broker.plugin.MbMessage;
import com.ibm.broker.plugin.MbMessageAssembly;
import com.ibm.broker.plugin.MbNode;

import groovy.lang.Binding;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class UtilMQTest {

    static MbMessage message(String xml) throws Exception {
        return MbMessage.parse(xml.getBytes("UTF-8"), "XMLNSC");
    }

    static String at(MbMessage m, String path) throws Exception {
        // Goes from the root to its last child (the XMLNSC body), then to that one's last child
        // (data), then along the path; the result is null when the path is absent.
        return UtilMQ.getStringValue(m.getRootElement().getLastChild().getLastChild().getFirstElementByPath(path));
    }

    @Test
    public void mapKeysGoToDataAndBodyAndBack() throws Exception {
        MbMessage m = message("<data><type>old</type></data>");
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        map.put("!type", "pay");
        map.put("amount", "100");
        // "!type" replaces the existing "old" at data/type, and "amount" goes under data/body
        // rather than data.
        UtilMQ.convertMap2Mb(map, m);
        assertEquals("pay", at(m, "type"));
        assertEquals("100", at(m, "body/amount"));
        assertNull(at(m, "amount"));

        Map<String, Object> back = new LinkedHashMap<String, Object>();
        UtilMQ.convertMb2Map(m, back);
        // Map equality ignores order; the way back gives "!type" from the data leaf and "amount"
        // from the body child.
        assertEquals(map, back);
    }

    @Test
    public void failureGoesToTheFailureTerminalWithErrorAndRequest() throws Exception {
        MbNode node = new MbNode();
        node.createOutputTerminal("failure");
        MbMessage m = message("<data><sid>S1</sid><code>7</code></data>");
        List<Object> request = new LinkedList<Object>();
        // The request is captured as {type, name, value, children} entries of data's children
        // before the failure is sent.
        UtilMQ.convertMb(request, m.getRootElement().getLastChild().getLastChild());
        Map<String, Object> props = new LinkedHashMap<String, Object>();
        props.put("!source", "srv1");

        // The failure is built on a copy of m, so the check below finds no error in m.
        UtilMQ.propagateFailure(node, "boom", new RuntimeException("boom"), new MbMessageAssembly(new MbMessage(), m), props, request);

        MbMessage out = node.getOutputTerminal("failure").kept().get(0).getMessage();
        assertEquals("boom", at(out, "error"));
        assertTrue(at(out, "errorDetail").contains("RuntimeException"));
        // The "!source" property lands at data/source.
        assertEquals("srv1", at(out, "source"));
        assertEquals("7", at(out, "request/code"));
        assertNull("the input is left as it was", at(m, "error"));

        MbNode bare = new MbNode();
        try {
            // With no failure terminal, the RuntimeException is wrapped in an MbException that
            // carries the text "boom".
            UtilMQ.propagateFailure(bare, "boom", new RuntimeException("boom"), new MbMessageAssembly(new MbMessage(), m), null);
            fail();
        } catch (MbException ex) {
            assertEquals("boom", ex.getMessage());
        }
    }

    @Test
    public void groovyReadsAndWritesMessageFieldsByName() throws Exception {
        MbMessage m = message("<data><sid>S1</sid><body><amount>100</amount></body></data>");
        Object msg = Util.proxyMe(m);
        // Each step of msg.body.amount resolves a child element by name, and the template prints
        // its value.
        assertEquals("100", GroovyValue.init(null, null, "", "${msg.body.amount}", new String[] { "msg" }).evalString(msg));
        assertEquals("id-S1/100", GroovyValue.init(null, null, "", "id-${msg.sid}/${msg.body.amount}", new String[] { "msg" }).evalString(msg));
        assertEquals("plain", GroovyValue.init(null, null, "", "plain", new String[] { "msg" }).evalString(msg));
        assertEquals("xx2", GroovyValue.init(null, null, "def twice(v) { v + v }", "${twice('x')}2", new String[0]).evalString());

        Binding b = new Binding();
        b.setVariable("message", msg);
        // The script reads amount as text, converts it to int and doubles it; the assignment
        // writes back into the message, so 100 becomes 200.
        new GShell(b).evaluate("message.body.amount = (message.body.amount.toString() as int) * 2");
        assertEquals("200", at(m, "body/amount"));

        GScript s = new GScript("message.body.note = 'seen ' + n");
        s.getBinding().setVariable("message", msg);
        s.getBinding().setVariable("n", 1);
        s.run();
        // There was no note element, so the assignment creates one under body.
        assertEquals("seen 1", at(m, "body/note"));
    }
}
