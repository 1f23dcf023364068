/*
 * Exercises CodexFactory against a codex.xml that each test writes into a temporary folder. The
 * file defines two codexes: 'rec', which reads newline-ended records of '|'-separated fields into
 * !type, name and amount, and 'multi', which applies 'rec' over and over and files each record
 * under its !type value. The tests check three things: decoding records that arrive split across
 * reads or packed into one buffer, encoding back through a shared CodexContext, and how an unknown
 * codex id is reported.
 */
package id.co.zenlabex.mbplugin.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import id.co.zenlabex.config.ConfigFactory;
import id.co.zenlabex.config.Util;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CodexTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    CodexFactory cf;

    @Before
    public void setUp() throws Exception {
        // The config is loaded by bare file name below, so Util.path has to point at the temporary
        // folder before codex.xml is written and ConfigFactory reads it.
        Util.path = tmp.getRoot();
        Files.write(new File(tmp.getRoot(), "codex.xml").toPath(), ("<cfg>"
                + "<codex id='rec' type='delimited'><field id='!type'/><field id='name'/><field id='amount'/></codex>"
                + "<codex id='multi' type='multisubcodex' codex='rec' prefix='@!type'/>"
                + "</cfg>").getBytes("UTF-8"));
        cf = new CodexFactory(this, ConfigFactory.getConfig(null, "codex.xml"));
    }

    static ByteBuffer buf(String s) {
        return ByteBuffer.wrap(Util.getBytes(s));
    }

    @Test
    public void aRecordSplitOverTwoReadsDecodesOnceComplete() throws Exception {
        Codex c = cf.getCodex("rec");
        ByteBuffer b = ByteBuffer.allocate(64);
        b.put(Util.getBytes("A|ani|1"));
        b.flip();
        Map<String, Object> msg = new LinkedHashMap<String, Object>();
        // Without its trailing newline the record is incomplete: decode returns false and leaves
        // the position at 0. compact() then keeps "A|ani|1", and the second read appends "50\n" to
        // make "A|ani|150\n".
        assertFalse(c.decode(new CodexContext(), msg, b));
        assertEquals(0, b.position());
        b.compact();
        b.put(Util.getBytes("50\n"));
        b.flip();
        assertTrue(c.decode(new CodexContext(), msg, b));
        assertEquals(b.limit(), b.position());
        assertEquals("A", msg.get("!type"));
        assertEquals("ani", msg.get("name"));
        assertEquals("150", msg.get("amount"));
        // !raw holds the whole consumed record in base64, newline included, and !codex names the
        // codex that decoded it.
        assertEquals("A|ani|150\n", Util.getString(Util.base64Decode((String) msg.get("!raw"))));
        assertEquals("rec", msg.get("!codex"));
    }

    @Test
    public void twoRecordsInOneBufferDecodeOneAfterTheOtherAndEncodeBack() throws Exception {
        Codex c = cf.getCodex("rec");
        ByteBuffer b = buf("A|ani|1\nB|budi|2\n");
        Map<String, Object> m1 = new LinkedHashMap<String, Object>();
        Map<String, Object> m2 = new LinkedHashMap<String, Object>();
        // Each decode consumes exactly one record and moves the position past its newline. The
        // third call finds no bytes left and returns false.
        assertTrue(c.decode(new CodexContext(), m1, b));
        assertTrue(c.decode(new CodexContext(), m2, b));
        assertFalse(c.decode(new CodexContext(), new LinkedHashMap<String, Object>(), b));
        assertEquals("ani", m1.get("name"));
        assertEquals("budi", m2.get("name"));

        CodexContext ctx = new CodexContext();
        // Both encodes write into the one context, so the output is the two records back to back
        // and the buffer's position ends at the total length.
        c.encode(ctx, m1);
        c.encode(ctx, m2);
        assertEquals("A|ani|1\nB|budi|2\n", Util.getString(ctx.toByteArray()));
        assertEquals(ctx.toByteArray().length, ctx.buffer().position());
    }

    @Test
    public void multisubcodexFlattensRecordsUnderTheirPrefixAndEncodesThemBack() throws Exception {
        String raw = "A|ani|1\nB|budi|2\nA|citra|3\n";
        Map<String, Object> msg = new LinkedHashMap<String, Object>();
        // With prefix '@!type', each record's fields are keyed by its !type value, as in "A_name".
        // The second A record gets "A.1_name", the "multi" entry lists the types in order, and no
        // per-record !raw is kept.
        assertTrue(cf.getCodex("multi").decode(new CodexContext(), msg, buf(raw)));
        assertEquals("ani", msg.get("A_name"));
        assertEquals("budi", msg.get("B_name"));
        assertEquals("citra", msg.get("A.1_name"));
        assertEquals("A B A", msg.get("multi"));
        assertNull(msg.get("A_!raw"));

        CodexContext ctx = new CodexContext();
        cf.getCodex("multi").encode(ctx, msg);
        // Encoding the flattened map must give back the three records byte for byte and in their
        // original order.
        assertEquals(raw, Util.getString(ctx.toByteArray()));
    }

    @Test
    public void unknownCodexesAreNullOrAnErrorOrTheFallback() throws Exception {
        // codex gives null for an unknown id, and getCodex throws a CodexException whose message
        // contains that id. getCodex with a fallback id returns the same instance that is
        // registered under the fallback.
        assertNull(cf.codex("none"));
        try {
            cf.getCodex("none");
            fail();
        } catch (CodexException ex) {
            assertTrue(ex.getMessage().contains("none"));
        }
        assertTrue(cf.getCodex("none", "rec") == cf.getCodex("rec"));
    }
}
