/*
 * Drives MappingNode from one config that setUp loads into the node by hand. For each message the
 * mapping id is computed from ${msg.data.type}, and each group of that mapping writes its lines
 * from a source path to a target path. Tests cover plain, repeated, looped and flattened groups, a
 * group included from another mapping, escaping of wide characters, an unknown mapping id and a
 * decision-tree walk chosen with "!dtree#START". The last test runs MappingCompiler, which writes
 * compiled lines into a mapx folder in the working directory, then loads them back.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.Util;
import id.co.zenlabex.mbplugin.codex.MappingScript;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MappingNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * In pay, group 1 maps /data once: a name starting with ! writes at the message root instead
     * of the target, and LocalEnv: writes to the local environment. Group 2 makes one line element
     * per item, where ${idx}/${size} gives the 1-based position and the count. Group 3 repeats the
     * single body twice through "loop:2|".
     */
    static final String MAPPINGS = "<cfg><attribute id='mapping-script'>def up(v) { v.toString().toUpperCase() }</attribute>"
            + "<mapping id='pay'>"
            + "<group id='1'><param id='source'>/data</param><param id='target'>data/body</param>"
            + "<line name='!type'>reply</line><line name='!sid'>${msg.sid}</line><line name='name'>${up(msg.body.name)}</line>"
            + "<line name='note'>paid ${msg.body.amount}</line><line name='LocalEnv:route'>Q.${msg.type}</line></group>"
            + "<group id='2'><param id='source'>/data/items/item</param><param id='target'>data/body/lines/line</param>"
            + "<line name='code'>${msg.code}</line><line name='no'>${idx}/${size}</line><line name='f_${msg.code}'>x</line></group>"
            + "<group id='3'><param id='source'>loop:2|/data/body</param><param id='target'>data/body/pass</param>"
            + "<line name='k'>${idx}</line></group>"
            + "</mapping>"
            + "<mapping id='flat'><group id='1' include_mapping_id='pay' include_id='2'><param id='source'>/data/items/item</param>"
            + "<param id='target'>flatten:data/body</param><line name='c'>${msg.code}</line></group></mapping>"
            + "<mapping id='loop'><group id='1'><param id='source'>loop:2|/data/items/item</param><param id='target'>data/body/it</param>"
            + "<line name='c'>${msg.code}${idx}</line></group></mapping>"
            + "<dtree-map><param id='group'>g</param><param id='path'>START</param><param id='value'>${msg.amount.toInteger() > 50 ? 'BIG' : 'SMALL'}</param>"
            + "<map><param id='name'>!route</param><param id='value'>checked</param></map></dtree-map>"
            + "<dtree-map><param id='group'>g</param><param id='path'>BIG</param><param id='value'>END</param>"
            + "<map><param id='name'>channel</param><param id='value'>RTGS-${msg.amount}</param></map></dtree-map>"
            + "</cfg>";

    /**
     * Three items, A, B and C, and amount 70; map() swaps in the type that selects the mapping.
     */
    static final String INPUT = "<data><sid>S9</sid><type>pay</type><body><name>ani</name><amount>70</amount></body>"
            + "<items><item><code>A</code></item><item><code>B</code></item><item><code>C</code></item></items></data>";

    MappingNode node;

    @Before
    public void setUp() throws Exception {
        // mapping.xml goes into the folder the config is read from, so ConfigFactory finds it by
        // plain name.
        TestSupport.write(TestSupport.configFolder(tmp), "mapping.xml", MAPPINGS);
        // Behind the licence check: the mappings the node builds from "mapping.xml##${msg.data.type}".
        node = new MappingNode();
        // The config is kept on the node, and the dtree test reads its dtree-map entries from it
        // later.
        Config config = node.config = ConfigFactory.getConfig(null, "mapping.xml");
        String script = config.getStringValue("/*/attribute[@id = 'mapping-script']", "");
        for (Config mc : config.getList("/*/mapping")) {
            // One MappingDataImpl per mapping id, keyed in node.mappings, with its groups added in
            // config order.
            MappingNode.MappingDataImpl md = node.new MappingDataImpl(mc.getStringValue("@id"), mc.getTimestamp());
            node.mappings.put(md.id, md);
            for (Config c : mc.getList("group")) {
                // Every group and line receives the shared script text, so lines such as
                // ${up(...)} can call the functions it defines.
                MappingNode.MappingGroup mg = node.new MappingGroup(md.id, c.getStringValue("@id"), c.getStringValue("param[@id = 'source']"),
                        c.getStringValue("param[@id = 'target']"), c.getStringValue("@include_mapping_id"), c.getStringValue("@include_id"), script);
                md.groups.add(mg);
                for (Config l : c.getList("line")) {
                    mg.lines.add(node.new MappingLine(l, l.getStringValue("@name"), l.getStringValue("text()", ""), script));
                }
            }
        }
        // Evaluated per message to pick the mapping id, so data/type "pay" selects mapping pay.
        node.mappingIDScript = MappingScript.initValue(config, node, "", "${msg.data.type}");
    }

    MbMessageAssembly map(String type) throws Exception {
        MbMessageAssembly in = TestSupport.assembly(INPUT.replace("<type>pay</type>", "<type>" + type + "</type>"));
        node.evaluate(in, node.getInputTerminal("in"));
        return in;
    }

    @Test
    public void theGroupsBuildTheOutputMessageOneOverThreeItemsOneLoopingTwice() throws Exception {
        MbMessageAssembly in = map("pay");
        MbMessageAssembly out = TestSupport.kept(node, "out").get(0);
        // !type and !sid land at the message root, beside body rather than inside it.
        assertEquals("reply", TestSupport.field(out, "type"));
        assertEquals("S9", TestSupport.field(out, "sid"));
        // up(), defined in the mapping-script attribute, upper-cases the name.
        assertEquals("ANI", TestSupport.field(out, "body/name"));
        assertEquals("paid 70", TestSupport.field(out, "body/note"));
        // Only mapped lines make up the output, so items is absent.
        assertNull("the input's fields are not copied", TestSupport.field(out, "items"));
        // LocalEnv:route is written into the input assembly's local environment: "Q." plus the
        // type pay.
        assertEquals("Q.pay", TestSupport.local(in, "route"));

        @SuppressWarnings("unchecked")
        List<MbElement> lines = (List<MbElement>) out.getMessage().evaluateXPath("/data/body/lines/line");
        // Three items give three line elements: the second shows code B at position 2/3, and the
        // third's name f_${msg.code} becomes f_C.
        assertEquals(3, lines.size());
        assertEquals("B", lines.get(1).getFirstElementByPath("code").getValueAsString());
        assertEquals("2/3", lines.get(1).getFirstElementByPath("no").getValueAsString());
        assertEquals("x", lines.get(2).getFirstElementByPath("f_C").getValueAsString());
        @SuppressWarnings("unchecked")
        List<MbElement> passes = (List<MbElement>) out.getMessage().evaluateXPath("/data/body/pass/k");
        // loop:2 over one body gives two pass elements, with k equal to 1, then 2.
        assertEquals(2, passes.size());
        assertEquals("2", passes.get(1).getValueAsString());
    }

    @Test
    public void flattenWritesEveryItemIntoOneFolderWithTheIncludedLinesFirst() throws Exception {
        // flat takes pay's group 2 lines before its own line c. With the flatten: target, each
        // item writes straight into data/body, and every name gets the item's index as a suffix:
        // item A gives code1, and item C gives c3 and no3 = 3/3.
        map("flat");
        MbMessageAssembly out = TestSupport.kept(node, "out").get(0);
        assertEquals("A", TestSupport.field(out, "body/code1"));
        assertEquals("C", TestSupport.field(out, "body/c3"));
        assertEquals("3/3", TestSupport.field(out, "body/no3"));
    }

    @Test
    public void aLoopOverSeveralItemsGivesOneElementPerItemAndPass() throws Exception {
        // loop:2 over three items yields six it elements; c is the code plus idx, the first A1 and
        // the last C2.
        map("loop");
        MbMessageAssembly out = TestSupport.kept(node, "out").get(0);
        @SuppressWarnings("unchecked")
        List<MbElement> its = (List<MbElement>) out.getMessage().evaluateXPath("/data/body/it/c");
        assertEquals(6, its.size());
        assertEquals("A1", its.get(0).getValueAsString());
        assertEquals("C2", its.get(5).getValueAsString());
    }

    @Test
    public void aCharacterAbove255IsEscapedWhole() throws Exception {
        // The name becomes two characters above 255, which up() leaves as they are; the output
        // holds them escaped, so it equals the input only after Util.unescape.
        node.evaluate(TestSupport.assembly(INPUT.replace("ani", "\u4E2D\u6587")), node.getInputTerminal("in"));
        assertEquals("\u4E2D\u6587", Util.unescape(TestSupport.field(TestSupport.kept(node, "out").get(0), "body/name")));
    }

    @Test
    public void anUnknownMappingGoesToFailure() throws Exception {
        // No mapping has the id refund, so nothing reaches "out".
        map("refund");
        assertTrue(TestSupport.kept(node, "out").isEmpty());
        assertEquals("Mapping 'refund' not found", TestSupport.field(TestSupport.kept(node, "failure").get(0), "error"));
    }

    @Test
    public void theDtreeWalksFromTheGivenKeyAndWritesIntoTheOutput() throws Exception {
        // Behind the licence check: the dtree table the node builds from the config's dtree-map entries.
        Config config = node.config;
        // dtrees is static and shared by every MappingNode, so it is cleared before the entries
        // are rebuilt.
        MappingNode.dtrees.clear();
        for (Config cn : config.getList("/*/dtree-map")) {
            // START's value evaluates to BIG for amount 70, so the walk moves on to the BIG entry,
            // whose value is END; each entry's map lines are written when it is visited.
            MappingNode.DTreeMap dt = node.new DTreeMap(MappingScript.initValue(config, node, "", cn.getStringValue("param[@id = 'value']")));
            for (Config cm : cn.getList("map")) {
                dt.map.put(cm.getStringValue("param[@id = 'name']"), MappingScript.initValue(config, node, "", cm.getStringValue("param[@id = 'value']")));
            }
            // Entries are grouped by their group parameter, and LinkedHashMap keeps config order
            // within a group.
            MappingNode.dtrees.computeIfAbsent(cn.getStringValue("param[@id = 'group']"), g -> new LinkedHashMap<String, MappingNode.DTreeMap>())
                    .put(cn.getStringValue("param[@id = 'path']"), dt);
        }
        node.dtree = node.new DTreeMapImpl("");
        // The type "!dtree#START" sends the message to the dtree, starting at key START.
        MbMessageAssembly in = map("!dtree#START");
        MbMessageAssembly out = TestSupport.kept(node, "out").get(0);
        // START writes !route = checked at the root, and BIG writes channel = RTGS-70 into body.
        assertEquals("checked", TestSupport.field(out, "route"));
        assertEquals("RTGS-70", TestSupport.field(out, "body/channel"));
        // The values go only into the output copy.
        assertNull("the input is left as it came", TestSupport.field(in, "route"));
    }

    @Test
    public void theCompilerWritesOneClassPerLineAndStopsAtALineThatDoesNotCompile() throws Exception {
        // mapx is relative to the working directory, not the temporary folder, so the finally
        // deletes it.
        File mapx = new File("mapx");
        try {
            MappingCompiler.main(new String[] { "mapping.xml" });
            try (ZipFile zip = new ZipFile(new File(mapx, "_pay.hmx"))) {
                // pay has 5 + 3 + 1 lines, so 9 entries, one class per line. Each is named from
                // "m" plus the mapping id, "g" plus the group id and "C" plus the line name, with
                // the ! of !sid written as _21.
                assertEquals(9, zip.size());
                assertTrue(zip.getEntry("id/co/zenlabex/mapx/mpay/g2/Ccode.class") != null);
                assertTrue(zip.getEntry("id/co/zenlabex/mapx/mpay/g1/C_21sid.class") != null);
            }
            assertTrue(new File(mapx, "_flat.hmx").isFile());
            MappingCompiler loader = new MappingCompiler();
            loader.getConfig("mapping.xml");
            loader.load();
            // The 11 scripts are 9 from pay, 1 from flat and 1 from loop; dtree values are not
            // mapping lines and are not counted.
            assertEquals(11, loader.mappingScripts.size());
            // A compiled line evaluates against a plain map, so ${msg.code} gives B.
            assertEquals("B", loader.mappingScripts.get("id.co.zenlabex.mapx.mpay.g2.Ccode").evalString(java.util.Map.of("code", "B"), null, null, null, 0, 0));

            TestSupport.write(tmp.getRoot(), "plain.xml", "<cfg><mapping id='plain'><group id='1'><line name='y'>${1}</line></group></mapping></cfg>");
            MappingCompiler.main(new String[] { "plain.xml" });
            // A config without a mapping-script attribute still compiles.
            assertTrue("no mapping-script attribute", new File(mapx, "_plain.hmx").isFile());

            // ${ 1 + } cannot compile, and the check below expects neither that mapping nor the
            // one after it to get a file.
            TestSupport.write(tmp.getRoot(), "bad.xml", "<cfg><attribute id='mapping-script'></attribute><mapping id='bad'><group id='1'><line name='x'>${ 1 + }</line></group></mapping>"
                    + "<mapping id='after'><group id='1'><line name='y'>${1}</line></group></mapping></cfg>");
            MappingCompiler.main(new String[] { "bad.xml" });
            assertTrue(!new File(mapx, "_bad.hmx").exists() && !new File(mapx, "_after.hmx").exists());
        } finally {
            new MappingCompiler().deleteTree(mapx);
        }
    }
}
