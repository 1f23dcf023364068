/*
 * Deploys a one-node flow running LoggerNode through FlowRunner, with a log4j file appender set up
 * in the temporary config folder, and feeds it two messages. The file name and each line's nested
 * context show that the node fills ${broker} and ${executionGroup}, and tags each line with that
 * message's own sid plus the broker, group, flow and node names. Each message is then passed on to
 * "out" with a log/LoggerNode entry added.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import broker.FlowRunner;

import com.ibm.broker.plugin.MbMessageAssembly;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void logsEachMessageWithItsOwnIdAndPassesItOn() throws Exception {
        File dir = TestSupport.configFolder(tmp);
        // %p prints the level, %x the nested context and %m the message; the file name's
        // placeholders resolve to BROKER and default in this runner.
        TestSupport.write(dir, "log4j.xml", "<log4j:configuration xmlns:log4j='http://jakarta.apache.org/log4j/'>"
                + "<appender name='f' class='org.apache.log4j.FileAppender'>"
                + "<param name='File' value='" + dir + "/${broker}-${executionGroup}.log'/>"
                + "<layout class='org.apache.log4j.PatternLayout'><param name='ConversionPattern' value='%p [%x] %m%n'/></layout>"
                + "</appender><root><priority value='info'/><appender-ref ref='f'/></root></log4j:configuration>");
        // The flow declares node "log"; warning appears as WARN, and log.text is filled from each
        // message's body.
        File flow = TestSupport.write(dir, "pay.flow", "node log id.co.zenlabex.mbplugin.LoggerNode\n"
                + "log.level = warning\nlog.type = none\nlog.text = paid ${msg.body.amount}\n");

        FlowRunner r = FlowRunner.deploy(flow);
        r.feed("log.in", TestSupport.write(dir, "m1.xml", "<data><sid>S1</sid><body><amount>10</amount></body></data>"));
        r.feed("log.in", TestSupport.write(dir, "m2.xml", "<data><sid>S2</sid><body><amount>20</amount></body></data>"));
        // Taken before r.delete(), while the node is still in the runner's map.
        List<MbMessageAssembly> out = TestSupport.kept(r.nodes.get("log"), "out");
        r.delete();

        String log = new String(Files.readAllBytes(new File(dir, "BROKER-default.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("WARN [TX:S1 BROKER:BROKER:default:pay:log] [log] paid 10\n"));
        assertTrue(log, log.contains("WARN [TX:S2 BROKER:BROKER:default:pay:log] [log] paid 20\n"));
        assertEquals(2, out.size());
        assertEquals("20", TestSupport.field(out.get(1), "body/amount"));
        assertTrue(TestSupport.field(out.get(1), "log/LoggerNode").endsWith("BROKER.default.pay.log"));
    }
}
