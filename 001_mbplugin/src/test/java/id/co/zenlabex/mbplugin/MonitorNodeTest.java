/*
 * Builds MonitorNode's services from a monitor.xml holding one script monitor, then lets its
 * background loop run for 17 seconds. The script appends its service id and the current time to
 * runs.txt, logs, and returns ok. The file therefore records every run, and status keeps the
 * script's result.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MonitorNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void eachMonitorRunsFromRunAtMostOncePerDelay() throws Exception {
        File dir = TestSupport.configFolder(tmp);
        File runs = new File(dir, "runs.txt");
        // &lt;&lt; is the XML form of Groovy's <<, which appends the line to the file.
        TestSupport.write(dir, "monitor.xml", "<cfg><monitor id='disk' delay='1000'>"
                + "new File('" + runs + "') &lt;&lt; service.id + ' ' + System.currentTimeMillis() + '\\n'; log.info('checked'); return 'ok'"
                + "</monitor></cfg>");
        MonitorNode n = new MonitorNode();
        // Behind the licence check: the services the node builds from /*/monitor.
        for (Config c : ConfigFactory.getConfig(null, "monitor.xml").getList("/*/monitor")) {
            n.services.add(n.new Service(c));
        }
        // run(null) is expected to return 102 before the loop is started.
        assertEquals(102, n.run(null));
        n.start();
        Thread.sleep(17000);
        n.stop();

        List<String> lines = Files.readAllLines(runs.toPath());
        // Exactly two runs in the 17 s window, and the checks below need them at least 15000 ms
        // apart.
        assertEquals(lines.toString(), 2, lines.size());
        long first = Long.parseLong(lines.get(0).split(" ")[1]);
        long second = Long.parseLong(lines.get(1).split(" ")[1]);
        assertTrue(lines.get(0).startsWith("disk "));
        assertTrue("at least 15 s apart", second - first >= 15000);
        assertEquals("ok", n.services.get(0).status);
    }
}
