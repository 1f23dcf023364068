/*
 * Tests ParserNode, which decodes a message's base64 data/raw with the codex named by data/type,
 * taken from parser "iso" in parsers.xml. Fields marked with ! land at the message root and the
 * rest under body. A type with no codex of its own falls back to a wildcard id, an unknown type
 * passes unchanged, and undecodable raw goes to "failure". The last test also encodes the decoded
 * output back with the same codex.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.config.UtilMQ;
import id.co.zenlabex.mbplugin.codex.CodexContext;
import id.co.zenlabex.mbplugin.codex.CodexFactory;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ParserNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    ParserNode node;

    @Before
    public void setUp() throws Exception {
        // pay and rec split on | and pay.* on ;, while batch decodes each record with rec and
        // prefixes its fields with that record's own type.
        TestSupport.write(TestSupport.configFolder(tmp), "parsers.xml", "<cfg><parser id='iso'>"
                + "<codex id='pay' type='delimited'><field id='!code'/><field id='name'/><field id='amount'/></codex>"
                + "<codex id='pay.*' type='delimited' separator=';'><field id='!code'/><field id='card'/></codex>"
                + "<codex id='rec' type='delimited'><field id='!type'/><field id='name'/><field id='amount'/></codex>"
                + "<codex id='batch' type='multisubcodex' codex='rec' prefix='@!type'/>"
                + "</parser></cfg>");
        // Behind the licence check: what the node builds from "parsers.xml##iso".
        node = new ParserNode();
        node.config = ConfigFactory.getConfig(null, "parsers.xml").getConfig("parser[@id = 'iso']");
        // The factory builds codecs from the same parser config, and the last test reuses it to
        // encode.
        node.codexFactory = new CodexFactory(node, node.config);
    }

    MbMessageAssembly parse(String type, String raw) throws Exception {
        // Raw is carried as base64, so parse() encodes the text first.
        MbMessageAssembly a = TestSupport.assembly("<data><sid>S1</sid><type>" + type + "</type><raw>"
                + Util.base64Encode(Util.getBytes(raw)) + "</raw></data>");
        node.evaluate(a, node.getInputTerminal("in"));
        return a;
    }

    @Test
    public void theCodexOfTheTypeDecodesRawIntoTheMessage() throws Exception {
        parse("pay", "100|ani|2500\n");
        MbMessageAssembly out = TestSupport.kept(node, "out").get(0);
        // !code puts code at the message root, while name and amount go under body.
        assertEquals("100", TestSupport.field(out, "code"));
        assertEquals("ani", TestSupport.field(out, "body/name"));
        assertEquals("2500", TestSupport.field(out, "body/amount"));
        // Fields outside the codex, such as sid, stay as they were.
        assertEquals("S1", TestSupport.field(out, "sid"));
    }

    @Test
    public void aTypeWithoutItsOwnCodexFallsBackToTheWildcards() throws Exception {
        // No codex has the id pay.card.visa, so pay.* matches it and splits 200;4111 on ;.
        parse("pay.card.visa", "200;4111\n");
        assertEquals("4111", TestSupport.field(TestSupport.kept(node, "out").get(0), "body/card"));
    }

    @Test
    public void unknownTypesPassUnchangedAndBadRawGoesToFailure() throws Exception {
        parse("other", "x|y\n");
        MbMessageAssembly out = TestSupport.kept(node, "out").get(0);
        // No codex matches "other", so no body is written and type stays.
        assertNull(TestSupport.field(out, "body"));
        assertEquals("other", TestSupport.field(out, "type"));

        // The raw is not valid base64, so this message goes to "failure".
        node.evaluate(TestSupport.assembly("<data><type>pay</type><raw>**not base64**</raw></data>"), node.getInputTerminal("in"));
        assertEquals(1, TestSupport.kept(node, "failure").size());
    }

    @Test
    public void multisubcodexDecodesThreeRecordsAndEncodesThemBack() throws Exception {
        String raw = "A|ani|1\nB|budi|2\nA|citra|3\n";
        parse("batch", raw);
        MbMessageAssembly out = TestSupport.kept(node, "out").get(0);
        // Each record's fields carry its type as a prefix: the second A record becomes A.1, and
        // batch lists the types in order.
        assertEquals("ani", TestSupport.field(out, "body/A_name"));
        assertEquals("budi", TestSupport.field(out, "body/B_name"));
        assertEquals("citra", TestSupport.field(out, "body/A.1_name"));
        assertEquals("A B A", TestSupport.field(out, "body/batch"));

        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // The decoded message is turned back into a map and encoded with batch, which must
        // reproduce the original three lines exactly.
        UtilMQ.convertMb2Map(out.getMessage(), map);
        CodexContext ctx = new CodexContext();
        node.codexFactory.getCodex("batch").encode(ctx, map);
        assertEquals(raw, Util.getString(ctx.toByteArray()));
        assertTrue(TestSupport.kept(node, "failure").isEmpty());
    }
}
