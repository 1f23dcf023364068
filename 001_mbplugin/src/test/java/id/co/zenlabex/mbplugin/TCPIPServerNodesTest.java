/*
 * Tests the TCP/IP server input and output node pair over real loopback sockets. deploy picks a
 * free port and writes properties and a port config "bds-x1" for server srv in group ATM, with
 * delimited incoming and outgoing codexes. It initializes the input node, which loads no ports
 * without a licence file, then builds and registers ServerPort entries itself, initializes the
 * output node and starts the input node. Plain sockets act as clients; the input node reports
 * accept, out, close and failure messages. The output node's in, control and close terminals send
 * replies, control listeners and close sessions.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TCPIPServerNodesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    TCPIPServerInputNode in;
    TCPIPServerOutputNode out;
    int port;

    static int freePort() throws Exception {
        // Binding port 0 and closing at once yields a port number for the config; the port is not
        // held afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    /** Deploys the pair on one port of the given params, the ports built behind the licence check. */
    void deploy(String params) throws Exception {
        File dir = TestSupport.configFolder(tmp);
        TestSupport.write(dir, "id.co.zenlabex.properties", "TCPIP.selectorWait=50\nTCPIP.reconnectDelay=100\nTCPIP.offtimer=1500\nsystemDelay=50\n");
        port = freePort();
        // Incoming lines are type|code|name|mid and outgoing lines type|code|reply; for example
        // "pay|100|ani" decodes to type pay, code 100 and name ani.
        TestSupport.write(dir, "tcp.xml", "<cfg><ports><port id='bds-x1' server='srv' group='ATM'><param id='port'>" + port + "</param>" + params
                + "<codex id='incoming' type='delimited'><field id='!type'/><field id='!code'/><field id='name'/><field id='!mid'/></codex>"
                + "<codex id='outgoing' type='delimited'><field id='!type'/><field id='!code'/><field id='reply'/></codex>"
                + "</port></ports></cfg>");
        in = new TCPIPServerInputNode();
        in.setConfig("tcp.xml##srv");
        in.onInitialize();
        assertTrue("no licence file: no port is loaded", in.servers.isEmpty());
        for (Config cn : ConfigFactory.getConfig(null, "tcp.xml").getList("/*/ports/port[@server = 'srv']")) {
            // Each ServerPort is built from its config node and its @id, here "bds-x1", then
            // initialized and registered.
            TCPIPServerInputNode.ServerPort sp = in.new ServerPort(cn, cn.getStringValue("@id"));
            sp.init(cn);
            in.servers.put(sp.id, sp);
        }
        out = new TCPIPServerOutputNode();
        out.setConfig("tcp.xml##srv");
        out.onInitialize();
        in.start();
    }

    @After
    public void tearDown() {
        if (in != null) {
            in.stop();
            in.onDelete();
            out.onDelete();
        }
    }

    Socket connect() throws Exception {
        // Retries every 50 ms on ConnectException for up to 5 s while the listener opens; other
        // exceptions end the loop. The 5 s read timeout makes a missing answer fail the test
        // instead of hanging.
        for (long end = System.currentTimeMillis() + 5000;; Thread.sleep(50)) {
            try {
                Socket s = new Socket("127.0.0.1", port);
                s.setSoTimeout(5000);
                return s;
            } catch (ConnectException ex) {
                if (System.currentTimeMillis() > end) {
                    throw ex;
                }
            }
        }
    }

    boolean listening() {
        // Each probe is a real connection, which the node may accept and report.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    boolean waitListening(boolean state, long ms) throws Exception {
        // Polls every 20 ms until listening() matches state or ms elapse, returning false on
        // timeout.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) {
            if (listening() == state) {
                return true;
            }
        }
        return false;
    }

    MbMessageAssembly control(String terminal, String xml) throws Exception {
        MbMessageAssembly a = TestSupport.assembly(xml);
        out.evaluate(a, out.getInputTerminal(terminal));
        return a;
    }

    static void write(Socket s, String text) throws Exception {
        s.getOutputStream().write(Util.getBytes(text));
        s.getOutputStream().flush();
    }

    @Test
    public void acceptReceiveReplyAndClose() throws Exception {
        deploy("");
        Socket client = connect();
        MbMessageAssembly accept = TestSupport.await(in, "accept", 1, 5000).get(0);
        assertEquals("accept", TestSupport.field(accept, "control"));
        assertEquals("bds-x1", TestSupport.field(accept, "source"));
        String sid = TestSupport.field(accept, "sid");

        // Two whole lines arrive in one write, then "pay|102|ci" without a newline and, 200 ms
        // later, "tra\n", which completes the third message as name citra.
        write(client, "pay|100|ani\npay|101|budi\n");
        write(client, "pay|102|ci");
        Thread.sleep(200);
        write(client, "tra\n");
        List<MbMessageAssembly> msgs = TestSupport.await(in, "out", 3, 5000);
        assertEquals(3, msgs.size());
        Set<String> names = new HashSet<String>();
        for (MbMessageAssembly m : msgs) {
            names.add(TestSupport.field(m, "body/name"));
            // All three messages carry the sid reported by the accept.
            assertEquals(sid, TestSupport.field(m, "sid"));
            assertEquals("bds-x1", TestSupport.field(m, "source"));
            assertEquals("ATM", TestSupport.field(m, "group"));
            assertEquals("I", TestSupport.field(m, "dir"));
        }
        assertEquals(Set.of("ani", "budi", "citra"), names);

        MbMessageAssembly reply = msgs.get(0);
        // The flow's change: the reply drops the decoded codex and raw, and adds its text.
        MbElement data = reply.getMessage().getRootElement().getLastChild().getLastChild();
        data.getFirstElementByPath("codex").detach();
        data.getFirstElementByPath("raw").detach();
        MbElement body = data.getFirstElementByPath("body");
        // The reply text is "OK-" plus the name, which the outgoing codex encodes as
        // "pay|<code>|OK-<name>".
        body.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "reply", "OK-" + TestSupport.field(reply, "body/name"));
        out.evaluate(reply, out.getInputTerminal("in"));
        BufferedReader r = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        String line = r.readLine();
        // The received messages can come in any order, so the pattern accepts any of the three
        // codes and names.
        assertTrue(line, line.matches("pay\\|10[012]\\|OK-(ani|budi|citra)"));
        MbMessageAssembly sent = TestSupport.kept(out, "out").get(0);
        assertEquals("O", TestSupport.field(sent, "dir"));
        // raw holds the Base64 of the exact bytes written, the line plus its newline.
        assertEquals(line + "\n", Util.getString(Util.base64Decode(TestSupport.field(sent, "raw"))));

        control("close", "<data><sid>" + sid + "</sid></data>");
        // Closing the sid through the close terminal ends the stream, so readLine returns null.
        assertEquals("closed from the server side", null, r.readLine());

        Socket second = connect();
        TestSupport.await(in, "accept", 2, 5000);
        second.close();
        MbMessageAssembly closed = TestSupport.await(in, "close", 1, 5000).get(0);
        // A client-side close is reported with a message starting "EOF (".
        assertTrue(TestSupport.field(closed, "message").startsWith("EOF ("));
        client.close();
    }

    @Test
    public void portCloseListenAndConnectFailedControlTheListener() throws Exception {
        deploy("");
        connect().close();
        control("control", "<data><control>port.close</control><port>" + port + "</port></data>");
        // port.close stops the listener; after TCPIP.offtimer of 1500 ms it listens again, hence
        // the 3 s and 5 s waits.
        assertTrue("stops listening", waitListening(false, 3000));
        assertTrue("listens again after TCPIP.offtimer", waitListening(true, 5000));

        control("control", "<data><control>port.close</control><port>" + port + "</port></data>");
        assertTrue(waitListening(false, 3000));
        control("control", "<data><control>port.listen</control><port>" + port + "</port></data>");
        // port.listen reopens without waiting for the timer, so 1 s is allowed.
        assertTrue("port.listen reopens at once", waitListening(true, 1000));

        // A connect failed control with source "core-bds-x1" closes the port with id bds-x1.
        control("control", "<data><control>connect failed</control><source>core-bds-x1</source></data>");
        assertFalse("the paired port is closed", in.servers.get("bds-x1").isActive());
    }

    @Test
    public void withNeedSignOnMessagesFailUntilSignedOn() throws Exception {
        deploy("<param id='needSignOn'>true</param>");
        Socket unsigned = connect();
        TestSupport.await(in, "accept", 1, 5000);
        write(unsigned, "pay|1|x\n");
        // The unsigned session's message goes to failure with error "not signon".
        assertEquals("not signon", TestSupport.field(TestSupport.await(in, "failure", 1, 5000).get(0), "error"));

        Socket signed = connect();
        String sid = TestSupport.field(TestSupport.await(in, "accept", 2, 5000).get(1), "sid");
        // Sign on is sent for the second session's sid only, and its messages then carry signon
        // true.
        control("control", "<data><control>sign on</control><sid>" + sid + "</sid><source>bds-x1</source></data>");
        write(signed, "pay|2|y\n");
        MbMessageAssembly m = TestSupport.await(in, "out", 1, 5000).get(0);
        assertEquals("y", TestSupport.field(m, "body/name"));
        assertEquals("true", TestSupport.field(m, "signon"));
        unsigned.close();
        signed.close();
    }

    @Test
    public void aMonitorPortAnswersDumpWithTheSerializedMap() throws Exception {
        deploy("<param id='monitorPort'>true</param>");
        long start = System.currentTimeMillis();
        try (Socket s = connect()) {
            // With monitorPort set, DUMP is answered with a serialized map naming the server and
            // the command.
            write(s, "DUMP");
            @SuppressWarnings("unchecked")
            Map<String, Object> map = (Map<String, Object>) new ObjectInputStream(s.getInputStream()).readObject();
            assertEquals("bds-x1", map.get("server"));
            assertEquals("dump", map.get("command"));
            // The answered command is not run again for the next bytes.
            write(s, "x");
            s.setSoTimeout(1500);
            try {
                // The read must time out within 1.5 s; any byte returned fails the test.
                fail("answered again: " + s.getInputStream().read());
            } catch (SocketTimeoutException expected) {
            }
        } finally {
            // Finds heapdump.*.hprof files in the temp folder changed since a second before the
            // test began, deletes them, and requires at least one.
            File[] dumps = new File(System.getProperty("java.io.tmpdir")).listFiles((d, n) -> n.startsWith("heapdump.") && n.endsWith(".hprof"));
            boolean made = false;
            for (File f : dumps) {
                if (f.lastModified() >= start - 1000) {
                    made = true;
                    f.delete();
                }
            }
            assertTrue("a heap dump was written", made);
        }
    }

    @Test
    public void anIdleRestartPortKeepsItsNewListenerUntilItIdles() throws Exception {
        deploy("<param id='idleRestart'>1500</param>");
        TCPIPServerInputNode.ServerPort sp = in.servers.get("bds-x1");
        // Waits up to 3 s for the listener channel to be set.
        for (long end = System.currentTimeMillis() + 3000; sp.serverChannel == null && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        Object listener = sp.serverChannel;
        Thread.sleep(600);
        // After 600 ms, within the 1500 ms idleRestart, the same listener object must still be in
        // place.
        assertTrue(listener != null && listener == sp.serverChannel);
    }

    @Test
    public void anAsynchronousPortRoutesRepliesByMid() throws Exception {
        deploy("<param id='asynchronous'>true</param>");
        TCPIPServerInputNode.ServerPort sp = in.servers.get("bds-x1");
        Socket client = connect();
        TestSupport.await(in, "accept", 1, 5000);
        write(client, "pay|77|ani|m-77\n");
        MbMessageAssembly m = TestSupport.await(in, "out", 1, 5000).get(0);
        // On an asynchronous port the message names the incoming codex and takes its mid from the
        // fourth field, copied into CorrelId.
        assertEquals("incoming", TestSupport.field(m, "codex"));
        assertEquals("m-77", TestSupport.field(m, "mid"));
        assertEquals("m-77", TestSupport.field(m, "CorrelId"));
        assertTrue(sp.async);
        // The reply has no sid; the output node routes it to the right connection by source bds-x1
        // and mid m-77.
        control("in", "<data><source>bds-x1</source><codex>outgoing</codex><type>pay</type><code>77</code><mid>m-77</mid><body><reply>done</reply></body></data>");
        BufferedReader r = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
        assertEquals("pay|77|done", r.readLine());

        // A later connection stays registered when the older one closes.
        Socket later = connect();
        TestSupport.await(in, "accept", 2, 5000);
        client.close();
        TestSupport.await(in, "close", 1, 5000);
        write(later, "pay|78|budi|m-78\n");
        TestSupport.await(in, "out", 2, 5000);
        // Mid m-78 must reach the later connection after the older one has closed.
        control("in", "<data><source>bds-x1</source><codex>outgoing</codex><type>pay</type><code>78</code><mid>m-78</mid><body><reply>done</reply></body></data>");
        assertEquals("pay|78|done", new BufferedReader(new InputStreamReader(later.getInputStream(), "ISO-8859-1")).readLine());
        later.close();
    }
}
