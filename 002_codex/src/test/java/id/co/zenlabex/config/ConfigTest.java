package id.co.zenlabex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import id.co.zenlabex.config.db.ConfigDb;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Each test gets a fresh folder as Util.path; write puts files there, and the bare names
        // used below are read from it.
        Util.path = tmp.getRoot();
    }

    File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), text.getBytes("UTF-8"));
        return f;
    }

    @Test
    public void xpathIsRelativeToTheElementAndAbsoluteFromTheRoot() throws Exception {
        write("a.xml", "<cfg><parser id='p1'><param id='x'>5</param><param id='on'>true</param></parser>"
                + "<script id='s'>println 1</script><line name='more'>\n<![CDATA[${idx < size ? 'yes' : 'no'}]]>\n</line></cfg>");
        Config root = ConfigFactory.getConfig(null, "a.xml");
        Config p = root.getConfig("parser[@id = 'p1']");
        assertEquals("5", p.getStringValue("param[@id = 'x']"));
        // The text "5" is read as an integer, and a missing entry yields the given default, 7 on
        // the next line.
        assertEquals(5, p.getIntegerValue("param[@id = 'x']", 0));
        assertEquals(7, p.getIntegerValue("param[@id = 'none']", 7));
        assertTrue(p.getBooleanValue("param[@id = 'on']", false));
        assertNull(p.getStringValue("param[@id = 'none']"));
        assertEquals("println 1", p.getStringValue("/*/script[@id = 's']"));
        assertEquals("cfg", p.getConfig("..").getStringValue("name()"));
        assertEquals("parser", p.getStringValue("name()"));
        assertEquals(2, p.getList("param").size());
        assertNull(root.getConfig("parser[@id = 'p2']"));
        assertTrue(p.getRoot() == root && p.getLoader() == root.getLoader());
        // The CDATA sits between line feeds in the element, hence the trim.
        assertEquals("CDATA on a line of its own", "${idx < size ? 'yes' : 'no'}", root.getStringValue("line[@name = 'more']/text()").trim());
    }

    @Test
    public void aChangedFileIsSeenByTheHolderAndReadAgain() throws Exception {
        File f = write("b.xml", "<cfg><v>1</v></cfg>");
        // Dating the file 10 s back gives the rewrite below a later modification time even where
        // file times are coarse.
        f.setLastModified(System.currentTimeMillis() - 10000);
        Config c = ConfigFactory.getConfig(this, "b.xml");
        long ts = c.getTimestamp();
        assertEquals("1", c.getStringValue("v"));
        // The same owner and name give back the same cached object.
        assertTrue(c == ConfigFactory.getConfig(this, "b.xml"));

        write("b.xml", "<cfg><v>2</v></cfg>");
        // The object already held sees the newer file through its timestamp.
        assertTrue(c.getTimestamp() > ts);
        assertEquals("2", ConfigFactory.getConfig(this, "b.xml").getStringValue("v"));
    }

    @Test
    public void dbSpecOpensTheNamedDatabase() throws Exception {
        write("db.xml", "<cfg><db><param id='driver'>org.h2.Driver</param><param id='url'>jdbc:h2:mem:cfgtest</param>"
                + "<param id='username'>sa</param><param id='password'></param></db></cfg>");
        Config c = ConfigFactory.getConfig(null, "db://db.xml");
        assertTrue(c instanceof ConfigDb);
        // try-with-resources closes the pooled proxy, which hands the connection back to DBPool.
        try (Connection conn = ((ConfigDb) c).getConnection(); ResultSet rs = conn.createStatement().executeQuery("SELECT 40 + 2")) {
            assertTrue(rs.next());
            assertEquals(42, rs.getInt(1));
        }
    }

    @Test
    public void propertiesAreReadFromThePathAndReadAgainWhenChanged() throws Exception {
        // No properties file exists yet, so the default 5 comes back.
        assertEquals(5, Util.getPropertyInt("TCPIP.selectorWait", 5));
        File f = write("id.co.zenlabex.properties", "TCPIP.selectorWait=100\nstopwatch=false\n");
        assertEquals(100, Util.getPropertyInt("TCPIP.selectorWait", 5));
        assertFalse(Util.getPropertyBoolean("stopwatch", true));
        write("id.co.zenlabex.properties", "TCPIP.selectorWait=200\n");
        // Moving the time 2 s ahead makes the rewrite visible even if it falls in the same
        // file-time tick as the first write.
        f.setLastModified(f.lastModified() + 2000);
        assertEquals(200, Util.getPropertyInt("TCPIP.selectorWait", 5));
        assertNotNull(Stopwatch.start("x.${1}", "y"));
    }
}
