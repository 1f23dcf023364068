/*
 * Tests a script node by setting its GScript directly from a config file of scripts, then passing
 * message assemblies to evaluate and checking what TestSupport kept for the out and failure
 * terminals. node() writes the shared CONFIG into a temporary config folder. It then joins the
 * script bodies picked by a semicolon list of ids, in that order, and puts the result on the
 * node's script field. The tests cover field changes, two overlapping evaluations, a throwing
 * script, and setConfig leaving the script unset when no licence file exists.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.GScript;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ScriptNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Each script but 'bad' ends with a newline, so joined scripts stay on separate lines. Worked
     * fee: amount 2500 gives 2500 / 100 = 25. The 'slow' script sleeps 300 ms so a second message
     * can arrive while the first is still running.
     */
    static final String CONFIG = "<cfg><script id='fee'>message.body.fee = (message.body.amount.toString() as int) / 100\n</script>"
            + "<script id='tag'>message.body.via = inputTerminal\n</script>"
            + "<script id='slow'>Thread.sleep(300)\n</script>"
            + "<script id='bad'>throw new IllegalStateException('no fee')</script></cfg>";

    /** Behind the licence check: the script the node would build from "scripts.xml##ids". */
    ScriptNode node(String ids) throws Exception {
        // The config folder is prepared before scripts.xml is written into it and ConfigFactory
        // reads it.
        File dir = TestSupport.configFolder(tmp);
        TestSupport.write(dir, "scripts.xml", CONFIG);
        Config config = ConfigFactory.getConfig(null, "scripts.xml");
        StringBuilder sb = new StringBuilder();
        // "fee;tag" splits into two XPath lookups whose texts are appended in order, so tag runs
        // after fee on the same message.
        for (String id : ids.split(";")) {
            sb.append(config.getStringValue("/*/script[@id = '" + id + "']"));
        }
        ScriptNode n = new ScriptNode();
        // Assigning the script here skips setConfig, which the last test shows refuses the config
        // without a licence file.
        n.script = new GScript(sb.toString());
        return n;
    }

    @Test
    public void runsTheScriptsOfTheConfigAndSendsTheChangedMessageOn() throws Exception {
        ScriptNode n = node("fee;tag");
        // The tag script reads inputTerminal, so passing the "in" terminal is what puts "in" into
        // body/via.
        n.evaluate(TestSupport.assembly("<data><body><amount>2500</amount></body></data>"), n.getInputTerminal("in"));
        MbMessageAssembly out = TestSupport.kept(n, "out").get(0);
        assertEquals("25", TestSupport.field(out, "body/fee"));
        assertEquals("in", TestSupport.field(out, "body/via"));
    }

    @Test
    public void twoMessagesRunAtOnceEachLeaveAsThemselves() throws Exception {
        // slow runs before tag, so each message is held for about 300 ms before being changed and
        // sent on.
        ScriptNode n = node("slow;tag");
        Thread first = new Thread(() -> {
            try {
                n.evaluate(TestSupport.assembly("<data><body><amount>1</amount></body></data>"), n.getInputTerminal("in"));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        // The first thread starts and the main thread waits 100 ms, well inside the first
        // message's 300 ms sleep, so both evaluations overlap on one node and one script.
        first.start();
        Thread.sleep(100);
        n.evaluate(TestSupport.assembly("<data><body><amount>2</amount></body></data>"), n.getInputTerminal("in"));
        first.join();
        Set<String> amounts = new HashSet<String>();
        for (MbMessageAssembly out : TestSupport.kept(n, "out")) {
            amounts.add(TestSupport.field(out, "body/amount"));
        }
        // The amounts are collected into a set, so if one message's amount were overwritten by the
        // other's there would be only one element instead of two.
        assertEquals(Set.of("1", "2"), amounts);
    }

    @Test
    public void aThrowingScriptSendsTheMessageToFailure() throws Exception {
        ScriptNode n = node("bad");
        n.evaluate(TestSupport.assembly("<data><body><amount>1</amount></body></data>"), n.getInputTerminal("in"));
        // The script's exception sends nothing to out; the failure message carries the exception
        // text in its error field.
        assertTrue(TestSupport.kept(n, "out").isEmpty());
        assertEquals("no fee", TestSupport.field(TestSupport.kept(n, "failure").get(0), "error"));
    }

    @Test
    public void withoutALicenceFileTheConfigIsRefused() throws Exception {
        TestSupport.write(TestSupport.configFolder(tmp), "scripts.xml", CONFIG);
        ScriptNode n = new ScriptNode();
        // Config takes the "file##ids" form; with no licence file the script stays null and the
        // message goes to failure once.
        n.setConfig("scripts.xml##fee");
        n.evaluate(TestSupport.assembly("<data><body><amount>1</amount></body></data>"), n.getInputTerminal("in"));
        assertNull(n.script);
        assertEquals(1, TestSupport.kept(n, "failure").size());
    }
}
