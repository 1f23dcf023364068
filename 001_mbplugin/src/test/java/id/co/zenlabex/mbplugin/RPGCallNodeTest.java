/*
 * Tests RPGCallNode against a local AS400StandIn host that accepts jt400 sign-on and command
 * connections and records each program called. node() loads an RPGCall from rpg.xml under the key
 * "#", with two string arguments read from data/body. servicePorts must run before evaluate so
 * jt400 connects to the test's ports. One test sends fields and checks they come back padded; the
 * other points both services at a closed port and expects "failure".
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import as400.AS400StandIn;

import com.ibm.as400.access.AS400;
import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.ConfigFactory;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RPGCallNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Behind the licence check: the call the node builds from its config. */
    RPGCallNode node() throws Exception {
        // ${lib} in cmd resolves to the context ZLIB, and each argument is a fixed-length string:
        // name 10, city 8.
        TestSupport.write(TestSupport.configFolder(tmp), "rpg.xml", "<cfg><param id='cmd'>/QSYS.LIB/${lib}.LIB/ECHO.PGM</param>"
                + "<param id='timeout'>20000</param><param id='host'>127.0.0.1</param><param id='username'>TESTER</param>"
                + "<param id='password'>secret1</param><param id='context'>ZLIB</param>"
                + "<arg id='name'><param id='type'>string</param><param id='length'>10</param></arg>"
                + "<arg id='city'><param id='type'>string</param><param id='length'>8</param></arg></cfg>");
        RPGCallNode n = new RPGCallNode();
        n.setPath("data/body");
        n.rpgCallMap.put("#", new RPGCallNode.RPGCall(ConfigFactory.getConfig(null, "rpg.xml")));
        return n;
    }

    /** Points jt400's service ports for host 127.0.0.1 at the given sign-on and command ports. */
    static void servicePorts(int signon, int command) {
        AS400 system = new AS400("127.0.0.1");
        system.setServicePort(AS400.SIGNON, signon);
        system.setServicePort(AS400.COMMAND, command);
    }

    @Test
    public void theFieldsGoToTheProgramAndComeBackPaddedToTheirLengths() throws Exception {
        try (AS400StandIn host = new AS400StandIn()) {
            servicePorts(host.signonPort(), host.commandPort());
            RPGCallNode n = node();
            n.evaluate(TestSupport.assembly("<data><body><name>ANI</name><city>JAKARTA</city></body></data>"), n.getInputTerminal("in"));
            // If the call fails, the failure list is printed as the assertion message.
            assertTrue(TestSupport.kept(n, "failure").toString(), TestSupport.kept(n, "failure").isEmpty());
            MbMessageAssembly out = TestSupport.kept(n, "out").get(0);
            // ANI is padded with seven spaces to length 10, and JAKARTA with one space to length
            // 8.
            assertEquals("ANI       ", TestSupport.field(out, "body/name"));
            assertEquals("JAKARTA ", TestSupport.field(out, "body/city"));
            // The host recorded one call: library ZLIB, program ECHO.
            assertEquals("[ZLIB/ECHO]", host.calls.toString());
        }
    }

    @Test
    public void aHostWhereNothingListensSendsTheMessageToFailure() throws Exception {
        int closed;
        // Binding port 0 takes a free port; closing it leaves nothing listening there, so
        // connections to it fail.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
        }
        servicePorts(closed, closed);
        RPGCallNode n = node();
        n.evaluate(TestSupport.assembly("<data><body><name>ANI</name></body></data>"), n.getInputTerminal("in"));
        assertTrue(TestSupport.kept(n, "out").isEmpty());
        assertEquals(1, TestSupport.kept(n, "failure").size());
    }
}
