/*
 * Tests the TCP/IP client input and output node pair against loopback Server threads. deploy
 * writes timing properties and a client config with delimited codexes, then initializes the input
 * node, which loads no targets without a licence file. It builds ClientTarget entries itself,
 * registering them in clients and their addresses in validTargets, initializes the output node,
 * starts the input node and waits for its connection worker. Requests go in through the output
 * node's evaluate; replies and connect, close, control and failure messages are awaited on the
 * nodes' terminals. The servers' accepted and closed counters show how many connections the nodes
 * opened and closed.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TCPIPClientNodesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    TCPIPClientInputNode in;
    TCPIPClientOutputNode out;
    /**
     * Every server made through server() is recorded here so tearDown can close its listening
     * socket.
     */
    final java.util.List<Server> servers = new java.util.ArrayList<Server>();

    /**
     * A loopback server of the test. Mode "echo" answers each line "req|mid|name" with
     * "rep|mid|name-ok"; "once" answers only the first line of a connection; "close" closes each
     * connection after reading a line.
     */
    static class Server extends Thread {
        final ServerSocket ss;
        final String mode;
        /**
         * accepted counts each connection taken; closed counts only connections whose reader
         * reached end of stream, so a "close" mode return or a failed parse does not add to it.
         */
        final AtomicInteger accepted = new AtomicInteger();
        final AtomicInteger closed = new AtomicInteger();

        Server(String mode) throws Exception {
            this.mode = mode;
            ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
            // A daemon thread does not keep the JVM running if a server is never closed.
            setDaemon(true);
            start();
        }

        public void run() {
            // The loop ends when accept throws, for example after tearDown closes ss.
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    accepted.incrementAndGet();
                    // Each connection is served on its own thread, so a slow connection does not
                    // block further accepts.
                    new Thread(() -> serve(s)).start();
                } catch (Exception ex) {
                    return;
                }
            }
        }

        void serve(Socket s) {
            try (Socket c = s) {
                BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), "ISO-8859-1"));
                OutputStream o = c.getOutputStream();
                int lines = 0;
                // The -1 limit keeps trailing empty fields; f[1] is the mid and f[2] the name. A
                // line with fewer than three fields throws, which the empty catch swallows, ending
                // that connection.
                for (String line; (line = r.readLine()) != null;) {
                    String[] f = line.split("\\|", -1);
                    if ("close".equals(mode)) {
                        return;
                    }
                    // && binds tighter than ||: echo mode answers every line, while in once mode
                    // lines++ is evaluated and is 0 only for the first line. Example: "req|M1|ani"
                    // is answered with "rep|M1|ani-ok\n".
                    if ("echo".equals(mode) || "once".equals(mode) && lines++ == 0) {
                        o.write(("rep|" + f[1] + "|" + f[2] + "-ok\n").getBytes("ISO-8859-1"));
                        o.flush();
                    }
                }
                // Reached only when the client closes its side and readLine returns null.
                closed.incrementAndGet();
            } catch (Exception ex) {
            }
        }

        int port() {
            return ss.getLocalPort();
        }
    }

    Server server(String mode) throws Exception {
        Server s = new Server(mode);
        servers.add(s);
        return s;
    }

    /** Deploys the pair for client c1 with the params and targets, the targets built behind the licence check. */
    void deploy(String params, String targets) throws Exception {
        File dir = TestSupport.configFolder(tmp);
        // The properties file is written to the config folder before either node is initialized.
        TestSupport.write(dir, "id.co.zenlabex.properties", "TCP.selectorWait=50\nTCP.reconnectDelay=100\nTCPIP.reconnectDelay=200\n"
                + "TCPIP.connTaskTime=100\nsystemDelay=50\n");
        // Client c1 belongs to node grp, matched by setConfig "clients.xml##grp" and by the XPath
        // below; both codexes lay a line out as type|mid|name, so a request encodes to
        // "req|M1|ani\n".
        TestSupport.write(dir, "clients.xml", "<cfg><clients><client id='c1' node='grp' adaptorId='ad1'>" + params + targets
                + "<codex id='outgoing' type='delimited'><field id='!type'/><field id='!mid'/><field id='name'/></codex>"
                + "<codex id='incoming' type='delimited'><field id='!type'/><field id='!mid'/><field id='name'/></codex>"
                + "</client></clients></cfg>");
        in = new TCPIPClientInputNode();
        in.setConfig("clients.xml##grp");
        in.onInitialize();
        // The assertion confirms that the targets used in the test come only from the loop below.
        assertTrue("no licence file: no target is loaded", in.clients.isEmpty());
        for (Config cn : ConfigFactory.getConfig(null, "clients.xml").getList("/*/clients/client[@node = 'grp']")) {
            TCPIPClientInputNode.ClientTarget ct = in.new ClientTarget();
            ct.init(cn);
            in.clients.put(ct.id, ct);
            for (java.net.InetSocketAddress a : ct.targetAddrs) {
                in.validTargets.add(a.getAddress().getHostAddress() + ":" + a.getPort());
            }
        }
        out = new TCPIPClientOutputNode();
        out.setConfig("clients.xml##grp");
        out.onInitialize();
        in.start();
        // The broker's first run() starts the node's selector and connection workers.
        for (long end = System.currentTimeMillis() + 5000; in.connWorker == null && System.currentTimeMillis() < end;) {
            Thread.sleep(10);
        }
    }

    static String target(String id, Server s, int weight) {
        return "<target id='" + id + "' weight='" + weight + "'>127.0.0.1:" + s.port() + "</target>";
    }

    @After
    public void tearDown() throws Exception {
        // in is null if deploy never ran or a test cleared it; out is set whenever in is.
        if (in != null) {
            in.stop();
            in.onDelete();
            out.onDelete();
        }
        for (Server s : servers) {
            s.ss.close();
        }
    }

    MbMessageAssembly send(String terminal, String xml) throws Exception {
        MbMessageAssembly a = TestSupport.assembly(xml);
        out.evaluate(a, out.getInputTerminal(terminal));
        return a;
    }

    static String request(String mid, String name) {
        // destination c1 selects the client; type and mid fill the codex's !type and !mid fields,
        // and body/name fills name.
        return "<data><destination>c1</destination><type>req</type><mid>" + mid + "</mid><code>100</code><body><name>" + name + "</name></body></data>";
    }

    @Test
    public void aSyncRequestIsSentAndItsReplyComesBackWithTheRequest() throws Exception {
        Server s = server("echo");
        deploy("<param id='timeout'>3000</param>", target("t1", s, 1));
        send("in", request("M1", "ani"));
        // The output node passes the request on to its out terminal with dir "O" and raw holding
        // the Base64 of the bytes written.
        MbMessageAssembly sent = TestSupport.kept(out, "out").get(0);
        assertEquals("O", TestSupport.field(sent, "dir"));
        assertEquals("req|M1|ani\n", new String(java.util.Base64.getDecoder().decode(TestSupport.field(sent, "raw")), "ISO-8859-1"));

        // The reply message carries the original request under "request", so request/body/name
        // shows the name that was sent.
        MbMessageAssembly reply = TestSupport.await(in, "out", 1, 5000).get(0);
        assertEquals("ani-ok", TestSupport.field(reply, "body/name"));
        assertEquals("rep", TestSupport.field(reply, "type"));
        assertEquals("ani", TestSupport.field(reply, "request/body/name"));
        // A synchronous target reports one connect when the request opens its connection.
        assertEquals(1, TestSupport.await(in, "connect", 1, 5000).size());
    }

    @Test
    public void aServerThatStopsAnsweringGivesATimeoutOnTheKeptConnection() throws Exception {
        Server once = server("once");
        // The once server answers only the first line, so the second request on the same
        // connection gets no answer and must fail after the 800 ms timeout.
        deploy("<param id='timeout'>800</param>", target("t1", once, 1));
        send("in", request("M1", "ani"));
        assertEquals(1, TestSupport.await(in, "out", 1, 5000).size());
        // The same sid keeps the connection, and its answered request must not hide this one.
        send("in", request("M1", "budi"));
        List<MbMessageAssembly> f = TestSupport.await(in, "failure", 1, 5000);
        assertEquals(1, f.size());
        assertTrue(TestSupport.field(f.get(0), "error"), TestSupport.field(f.get(0), "error").toLowerCase().contains("timeout"));
        // One accepted connection shows the second request went over the kept connection rather
        // than a new one.
        assertEquals(1, once.accepted.get());
    }

    @Test
    public void aServerThatClosesGivesClose() throws Exception {
        Server closing = server("close");
        deploy("<param id='timeout'>3000</param>", target("t1", closing, 1));
        // The close server closes the connection after reading the request, which the input node
        // reports once on its close terminal.
        send("in", request("M3", "citra"));
        List<MbMessageAssembly> c = TestSupport.await(in, "close", 1, 5000);
        assertEquals(1, c.size());
    }

    @Test
    public void anAsynchronousTargetConnectsByItselfMatchesByMidAndEchoes() throws Exception {
        Server s = server("echo");
        // An asynchronous target connects before any request is sent, which the connect await
        // below checks.
        deploy("<param id='asynchronous'>true</param><param id='echo'>300</param><param id='timeout'>3000</param>", target("t1", s, 1));
        assertEquals(1, TestSupport.await(in, "connect", 1, 5000).size());
        send("in", request("A1", "ani"));
        send("in", request("A2", "budi"));
        List<MbMessageAssembly> replies = TestSupport.await(in, "out", 2, 5000);
        assertEquals(2, replies.size());
        for (MbMessageAssembly r : replies) {
            String mid = TestSupport.field(r, "mid");
            // Each reply is matched to its own request by mid: A1 to ani and A2 to budi.
            assertEquals(mid.equals("A1") ? "ani" : "budi", TestSupport.field(r, "request/body/name"));
        }
        List<MbMessageAssembly> echoes = TestSupport.await(in, "control", 2, 5000);
        assertTrue(echoes.size() >= 2);
        // At least two control messages arrive, and the second must be an echo.
        assertEquals("echo", TestSupport.field(echoes.get(1), "control"));
        // Requests, replies and echoes all share one connection.
        assertEquals(1, s.accepted.get());
    }

    @Test
    public void controlChecksAvailabilityGatesSendingBySignOnAndReportsADeadTarget() throws Exception {
        Server s = server("echo");
        deploy("<param id='asynchronous'>true</param><param id='needSignOn'>true</param>", target("t1", s, 1));
        TestSupport.await(in, "connect", 1, 5000);
        // A control message sent to the output node's control terminal with source c1; the input
        // node answers with result ok.
        send("control", "<data><control>check available</control><source>c1</source></data>");
        MbMessageAssembly check = TestSupport.await(in, "control", 1, 5000).get(0);
        assertEquals("check available", TestSupport.field(check, "control"));
        assertEquals("ok", TestSupport.field(check, "result"));

        send("in", request("S1", "ani"));
        // Before sign on, the request is refused on the output node's failure terminal.
        assertEquals("not signed on", TestSupport.field(TestSupport.await(out, "failure", 1, 5000).get(0), "error"));
        send("control", "<data><control>sign on</control><source>c1</source></data>");
        send("in", request("S2", "budi"));
        assertEquals("budi-ok", TestSupport.field(TestSupport.await(in, "out", 1, 5000).get(0), "body/name"));
        send("control", "<data><control>sign off</control><source>c1</source></data>");
        send("in", request("S3", "citra"));
        // After sign off, the second refused request makes two failures on the output node.
        assertEquals(2, TestSupport.await(out, "failure", 2, 5000).size());
        // tearDown is run by hand and servers cleared, so the second deploy starts with fresh
        // nodes and the @After run handles only the new ones.
        tearDown();
        servers.clear();

        Server dead = server("echo");
        // Closing the listening socket before deploy leaves a port with nothing accepting, so the
        // asynchronous connect fails and is reported as a control message with source c1.
        dead.ss.close();
        deploy("<param id='asynchronous'>true</param>", target("t1", dead, 1));
        List<MbMessageAssembly> control = TestSupport.await(in, "control", 1, 5000);
        assertEquals("connect failed", TestSupport.field(control.get(0), "control"));
        assertEquals("c1", TestSupport.field(control.get(0), "source"));
    }

    @Test
    public void aReusedConnectionIsHandedOutAgainAfterItsReply() throws Exception {
        Server s = server("echo");
        deploy("<param id='reuse'>true</param><param id='closeOnReply'>true</param><param id='timeout'>3000</param>", target("t1", s, 1));
        // No sweep between the requests: the pool is only looked at when one runs.
        in.connTaskTime = 60000;
        // Waits 300 ms after deploy before the first send.
        Thread.sleep(300);
        send("in", request("R1", "ani"));
        TestSupport.await(in, "out", 1, 5000);
        Thread.sleep(100);
        // The same mid R1 is sent again after its reply arrives; the single accepted connection at
        // the end shows all three requests reused it.
        send("in", request("R1", "budi"));
        assertEquals(2, TestSupport.await(in, "out", 2, 3000).size());
        Thread.sleep(100);
        send("in", request("R2", "citra"));
        assertEquals(3, TestSupport.await(in, "out", 3, 5000).size());
        assertEquals(1, s.accepted.get());
    }

    @Test
    public void aReloadKeepsTheOpenConnectionsCounted() throws Exception {
        Server s = server("echo");
        deploy("<param id='keepConnection'>1</param>", target("t1", s, 1));
        TestSupport.await(in, "connect", 1, 5000);
        // What the node's reload does with a target that stays in the config.
        in.clients.get("c1").init(ConfigFactory.getConfig(null, "clients.xml").getConfig("/*/clients/client"));
        Thread.sleep(1000);
        assertEquals(1, s.accepted.get());
    }

    @Test
    public void deletingTheNodeStopsItsWorkerAndClosesItsConnections() throws Exception {
        Server s = server("echo");
        deploy("<param id='asynchronous'>true</param>", target("t1", s, 1));
        TestSupport.await(in, "connect", 1, 5000);
        // The worker is captured before tearDown, and in is cleared after it so @After does not
        // stop and delete the node a second time.
        Thread worker = in.connWorker;
        tearDown();
        in = null;
        // A pass under way when the node is deleted ends first.
        worker.join(10000);
        assertFalse(worker.isAlive());
        // Waits up to 3 s for closed to catch up with accepted, since the server threads see end
        // of stream asynchronously.
        for (long end = System.currentTimeMillis() + 3000; s.closed.get() < s.accepted.get() && System.currentTimeMillis() < end;) {
            Thread.sleep(20);
        }
        assertEquals("every connection is closed", s.accepted.get(), s.closed.get());
    }

    @Test
    public void weightedTargetsShareTheRequests() throws Exception {
        Server heavy = server("echo");
        Server light = server("echo");
        // Weights 2 and 1 split six requests 4 to 2; the accepted counts equal these shares, so
        // each request here opened its own connection.
        deploy("<param id='timeout'>3000</param>", target("t1", heavy, 2) + target("t2", light, 1));
        for (int i = 0; i < 6; i++) {
            send("in", request("W" + i, "n" + i));
        }
        assertEquals(6, TestSupport.await(in, "out", 6, 5000).size());
        assertEquals(4, heavy.accepted.get());
        assertEquals(2, light.accepted.get());
    }
}
