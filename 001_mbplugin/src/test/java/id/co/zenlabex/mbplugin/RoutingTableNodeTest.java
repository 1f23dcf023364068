/*
 * Tests RoutingTableNode, which picks the MQ queue for a message from routes.xml rows keyed by
 * channel, code range, status and dates, and writes it into the local environment's destination
 * list. A message enters on "in", "close" or "control", and route() collects the queue of every
 * copy that call sent to "out". Tests cover range matching, channel and star defaults, extra
 * copies for additional rows, a re-route through a subcodex, reloading a changed file, and failure
 * when no route exists.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.Util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RoutingTableNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    RoutingTableNode node;

    /**
     * Every row starts in 2020 with no end date unless extra adds one; extra also carries the
     * additional and subcodex params.
     */
    static String row(String channel, String start, String end, String status, String queue, String extra) {
        return "<routing><param id='channel'>" + channel + "</param><param id='code_start'>" + start + "</param>"
                + "<param id='code_end'>" + end + "</param><param id='status'>" + status + "</param>"
                + "<param id='start_date'>2020-01-01 00:00:00.000</param><param id='queue'>" + queue + "</param>" + extra + "</routing>";
    }

    @Before
    public void setUp() throws Exception {
        // For ATM 100-199, the first row is inactive and the second ended in 2021, so only the
        // third, Q.ATM, is current. Code * rows are channel defaults, and the * channel row is the
        // last resort.
        TestSupport.write(TestSupport.configFolder(tmp), "routes.xml", "<cfg>"
                + row("ATM", "100", "199", "INACTIVE", "Q.OFF", "")
                + row("ATM", "100", "199", "ACTIVE", "Q.OLD", "<param id='end_date'>2021-01-01 00:00:00.000</param>")
                + row("ATM", "100", "199", "ACTIVE", "Q.ATM", "")
                + row("ATM", "150", "150", "ACTIVE", "Q.AUDIT", "<param id='additional'>true</param>")
                + row("ATM", "300", "300", "ACTIVE", "", "<param id='subcodex'>iso/inner</param>")
                + row("ATM", "*", "*", "ACTIVE", "Q.ATM.DEFAULT", "")
                + row("EDC", "700", "700", "ACTIVE", "Q.EDC.AUDIT", "<param id='additional'>true</param>")
                + row("*", "*", "*", "ACTIVE", "Q.DEFAULT", "")
                + "<parser id='iso'><codex id='inner' type='delimited'><field id='!code'/></codex></parser>"
                + "</cfg>");
        node = new RoutingTableNode();
        node.setConfig("routes.xml");
        node.onInitialize();
    }

    List<String> route(String terminal, String group, String code, String raw) throws Exception {
        // kept() accumulates across calls, so only copies after this count belong to this message.
        int before = TestSupport.kept(node, "out").size();
        node.evaluate(TestSupport.assembly("<data><sid>S1</sid><source>srv1</source><group>" + group + "</group><code>" + code
                + "</code><raw>" + Util.base64Encode(Util.getBytes(raw)) + "</raw></data>"), node.getInputTerminal(terminal));
        List<String> queues = new LinkedList<String>();
        List<MbMessageAssembly> out = TestSupport.kept(node, "out");
        for (MbMessageAssembly a : out.subList(before, out.size())) {
            // Each copy's queue is read from the MQ destination list in its local environment.
            queues.add(TestSupport.local(a, "Destination/MQDestinationList/DestinationData/queueName"));
        }
        return queues;
    }

    @Test
    public void theFirstActiveCurrentRowInRangeGivesTheQueue() throws Exception {
        assertEquals(Arrays.asList("Q.ATM"), route("in", "ATM", "120", ""));
    }

    @Test
    public void theChannelDefaultThenTheStarDefaultApply() throws Exception {
        // 500 lies in no ATM range, so the ATM default applies; EDC has no row covering 120 and no
        // default of its own, so the * row does.
        assertEquals(Arrays.asList("Q.ATM.DEFAULT"), route("in", "ATM", "500", ""));
        assertEquals(Arrays.asList("Q.DEFAULT"), route("in", "EDC", "120", ""));
    }

    @Test
    public void aReloadDropsADefaultRowThatIsGoneFromTheConfig() throws Exception {
        // The new file has no ATM default, and its modified time is pushed 2 s ahead so the node
        // sees it as newer than the loaded one.
        TestSupport.write(tmp.getRoot(), "routes.xml", "<cfg>" + row("ATM", "100", "199", "ACTIVE", "Q.ATM.NEW", "")
                + row("*", "*", "*", "ACTIVE", "Q.DEFAULT", "") + "</cfg>").setLastModified(System.currentTimeMillis() + 2000);
        assertEquals(Arrays.asList("Q.ATM.NEW"), route("in", "ATM", "120", ""));
        assertEquals(Arrays.asList("Q.DEFAULT"), route("in", "ATM", "500", ""));
    }

    @Test
    public void aReloadWithARowThatDoesNotParseKeepsTheLoadedRoutes() throws Exception {
        // start_date "soon" cannot be parsed, so the whole reload is dropped and the table from
        // setUp stays.
        TestSupport.write(tmp.getRoot(), "routes.xml", "<cfg>" + row("ATM", "100", "199", "ACTIVE", "Q.ATM.NEW", "").replace("2020-01-01 00:00:00.000", "soon")
                + row("*", "*", "*", "ACTIVE", "Q.DEFAULT", "") + "</cfg>").setLastModified(System.currentTimeMillis() + 2000);
        assertEquals(Arrays.asList("Q.ATM"), route("in", "ATM", "120", ""));
        assertEquals(Arrays.asList("Q.ATM.DEFAULT"), route("in", "ATM", "500", ""));
    }

    @Test
    public void additionalRoutesAddPropagations() throws Exception {
        // 150 first matches 100-199 for Q.ATM, and the additional 150 row then adds a copy to
        // Q.AUDIT.
        assertEquals(Arrays.asList("Q.ATM", "Q.AUDIT"), route("in", "ATM", "150", ""));
        // The first matching row is itself additional: it is sent to once.
        assertEquals(Arrays.asList("Q.EDC.AUDIT"), route("in", "EDC", "700", ""));
    }

    @Test
    public void aSubcodexRowRoutesAgainOnTheDecodedCode() throws Exception {
        // Row 300 has no queue but a subcodex: raw 130 is decoded with iso/inner, and code 130
        // falls in 100-199.
        assertEquals(Arrays.asList("Q.ATM"), route("in", "ATM", "300", "130\n"));
    }

    @Test
    public void closeAndControlGoToTheQueuesTheTcpNodesRegistered() throws Exception {
        // Both maps are static registries filled here by hand; srv1 matches the message's source,
        // and close sends one copy per registered queue, in either order.
        TCPIPServerInputNode.closeQueues.put("srv1", new LinkedList<String>(Arrays.asList("Q.CLOSE.1", "Q.CLOSE.2")));
        TCPIPClientInputNode.controlQueues.put("grp", new LinkedList<String>(Arrays.asList("Q.CTRL")));
        List<String> close = route("close", "ATM", "120", "");
        assertEquals(2, close.size());
        assertTrue(close.containsAll(Arrays.asList("Q.CLOSE.1", "Q.CLOSE.2")));
        assertEquals(Arrays.asList("Q.CTRL"), route("control", "ATM", "120", ""));
    }

    @Test
    public void withoutRouteOrDefaultTheMessageGoesToFailure() throws Exception {
        // With the default rows removed, EDC 120 matches nothing at all.
        node.defaultRoute.clear();
        assertTrue(route("in", "EDC", "120", "").isEmpty());
        assertTrue(TestSupport.field(TestSupport.kept(node, "failure").get(0), "error").contains("No defaultRoute"));
    }
}
