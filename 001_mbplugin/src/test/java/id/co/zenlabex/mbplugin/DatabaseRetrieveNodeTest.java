/*
 * Exercises DatabaseRetrieveNode against an in-memory H2 table of three payments. Each test first
 * deploys a node from a dbs.xml written into the temporary config folder. The stored password in
 * that file comes from the node's own "encrypt" query under the AES key set in setUp, so the same
 * key must still be set when the node connects. Messages enter on the "in" terminal, and
 * TestSupport.kept collects what the node propagates on "out" or "failure"; selected rows are read
 * from LocalEnvironment Result/row. The last test checks that the "decrypt.net" query reverses the
 * cipher text that main prints.
 */
package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.Util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DatabaseRetrieveNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * DB_CLOSE_DELAY=-1 keeps the named in-memory database alive after connections close, so the
     * node's own connections to the same URL see the table created here.
     */
    static final String URL = "jdbc:h2:mem:drn;DB_CLOSE_DELAY=-1";

    /**
     * Held open for the whole test and closed in tearDown.
     */
    Connection keep;

    @Before
    public void setUp() throws Exception {
        TestSupport.configFolder(tmp);
        // Behind the licence check: the key it would derive, which stored passwords are encrypted with.
        Util.cryptKey = new SecretKeySpec("0123456789abcdef".getBytes("US-ASCII"), "AES");
        keep = DriverManager.getConnection(URL, "sa", "pw");
        // IF NOT EXISTS and MERGE by ID make setUp repeatable while the database outlives each
        // test; a plain INSERT would fail on duplicate keys the second time, and MERGE also resets
        // the three rows to these values.
        keep.createStatement().execute("CREATE TABLE IF NOT EXISTS PAY (ID INT PRIMARY KEY, NAME VARCHAR(20), AMOUNT INT)");
        keep.createStatement().execute("MERGE INTO PAY KEY (ID) VALUES (1, 'ani', 100), (2, 'budi', 250), (3, 'citra', 40)");
    }

    @After
    public void tearDown() throws Exception {
        // cryptKey is static, so clearing it keeps this key from reaching other test classes.
        Util.cryptKey = null;
        keep.close();
    }

    DatabaseRetrieveNode node(String query) throws Exception {
        DatabaseRetrieveNode n = new DatabaseRetrieveNode();
        n.setQuery(query);
        // Parameters such as ?{min} are read below data/body, while a ?{!...} parameter reads from
        // the message root, as byName's data/sid shows.
        n.setPath("data/body");
        // Rows land in the local environment under Result/row, where rows() reads them.
        n.setDestination("Result/row");
        return n;
    }

    /** The stored password, as the node's own "encrypt" query gives it. */
    String encrypted(String user, String password) throws Exception {
        DatabaseRetrieveNode n = node("encrypt");
        n.evaluate(TestSupport.assembly("<data><body><username>" + user + "</username><password>" + password + "</password></body></data>"),
                n.getInputTerminal("in"));
        // The encrypted value replaces body/password in the propagated copy; get(0) is this fresh
        // node's only output.
        return TestSupport.field(TestSupport.kept(n, "out").get(0), "body/password");
    }

    DatabaseRetrieveNode deployed(String query) throws Exception {
        // dbs.xml holds one connection, "main", and two named queries, with ${schema} becoming
        // "public"; byName binds data/sid from the message and who from the local environment,
        // which run() fills.
        TestSupport.write(tmp.getRoot(), "dbs.xml", "<cfg><db id='main'><param id='driver'>org.h2.Driver</param>"
                + "<param id='url'>" + URL + "</param><param id='username'>sa</param><param id='schema'>public</param>"
                + "<param id='password'>" + encrypted("sa", "pw") + "</param><param id='timeout'>5000</param></db>"
                + "<dbquery id='byName'>SELECT NAME, AMOUNT FROM ${schema}.PAY WHERE NAME = ?{!data/sid} OR NAME = ?{LocalEnv:who}</dbquery>"
                + "<dbquery id='byQuoted'>SELECT AMOUNT FROM ${schema}.PAY WHERE NAME = '${msg.getFirstElementByPath(\"data/sid\").valueAsString}'</dbquery></cfg>");
        DatabaseRetrieveNode n = node(query);
        // The part after ## picks the db element by id; onInitialize must follow so the node reads
        // the file and needs Util.cryptKey for the stored password.
        n.setConfig("dbs.xml##main");
        n.onInitialize();
        return n;
    }

    static MbMessageAssembly run(DatabaseRetrieveNode n, String xml) throws Exception {
        MbMessageAssembly a = TestSupport.assembly(xml);
        // Every run supplies LocalEnv who, so byName can match two names at once.
        a.getLocalEnvironment().getRootElement().createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "who", "citra");
        n.evaluate(a, n.getInputTerminal("in"));
        return a;
    }

    @SuppressWarnings("unchecked")
    static List<MbElement> rows(MbMessageAssembly a) throws Exception {
        return (List<MbElement>) a.getLocalEnvironment().getRootElement().evaluateXPath("Result/row");
    }

    @Test
    public void literalSqlWithParametersPutsTheRowsInTheLocalEnvironment() throws Exception {
        // AMOUNT > 50 keeps ID 1 (100) and ID 2 (250) but not ID 3 (40); ORDER BY ID makes row
        // index 1 the ID 2 row.
        DatabaseRetrieveNode n = deployed("SELECT ID, NAME FROM ${schema}.${msg.data.table} WHERE AMOUNT > ?{min} ORDER BY ID");
        MbMessageAssembly a = run(n, "<data><table>PAY</table><body><min>50</min></body></data>");
        MbMessageAssembly out = TestSupport.kept(n, "out").get(0);
        assertEquals(2, rows(out).size());
        assertEquals("budi", rows(out).get(1).getFirstElementByPath("NAME").getValueAsString());
        // The input assembly's own local environment holds the same two rows.
        assertEquals(2, rows(a).size());
    }

    @Test
    public void aQueryByIdReadsMessageAndLocalEnvironmentParameters() throws Exception {
        // The query id comes from the message itself: data/q selects one of the dbquery entries.
        DatabaseRetrieveNode n = deployed("id:${msg.data.q}");
        run(n, "<data><q>byName</q><sid>ani</sid><body/></data>");
        List<MbElement> rows = rows(TestSupport.kept(n, "out").get(0));
        // The sid and the LocalEnv name match IDs 1 and 3, so two rows come back, the second
        // carrying AMOUNT 40.
        assertEquals(2, rows.size());
        assertEquals("40", rows.get(1).getFirstElementByPath("AMOUNT").getValueAsString());

        // A message value in ${...} is bound as a parameter: a name with a quote is just a name.
        run(n, "<data><q>byQuoted</q><sid>budi</sid><body/></data>");
        run(n, "<data><q>byQuoted</q><sid>d'arc</sid><body/></data>");
        // One kept message per run of this node: index 1 is the second run, matching ID 2, and
        // index 2 is the quoted name that matches nothing yet still reaches "out".
        List<MbMessageAssembly> out = TestSupport.kept(n, "out");
        assertEquals(3, out.size());
        assertEquals("250", rows(out.get(1)).get(0).getFirstElementByPath("AMOUNT").getValueAsString());
        assertTrue(rows(out.get(2)).isEmpty());
    }

    @Test
    public void noRowsPassTheMessageUnchangedAndABadColumnGoesToFailure() throws Exception {
        // No ${schema} here, so the bare table name resolves in H2's default schema.
        DatabaseRetrieveNode n = deployed("SELECT ID FROM PAY WHERE AMOUNT > ?{min}");
        // No row has AMOUNT above 1000.
        run(n, "<data><body><min>1000</min></body></data>");
        MbMessageAssembly out = TestSupport.kept(n, "out").get(0);
        assertTrue(rows(out).isEmpty());
        assertEquals("1000", TestSupport.field(out, "body/min"));

        // The error text on the failure copy must name the unknown column.
        DatabaseRetrieveNode bad = deployed("SELECT NOPE FROM PAY");
        run(bad, "<data><body/></data>");
        assertTrue(TestSupport.kept(bad, "out").isEmpty());
        assertTrue(TestSupport.field(TestSupport.kept(bad, "failure").get(0), "error").contains("NOPE"));
    }

    @Test
    public void decryptNetReadsWhatMainEncrypts() throws Exception {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // main's printout is captured, and the finally restores System.out even if main throws.
        System.setOut(new PrintStream(printed, true));
        try {
            DatabaseRetrieveNode.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // main prints ">>> [cipher]"; the regex keeps only what lies between the brackets.
        String cipher = printed.toString().trim().replaceAll("^>>> \\[(.*)\\]$", "$1");

        DatabaseRetrieveNode n = node("decrypt.net");
        // The path is overridden so decrypt.net works on data/secret.
        n.setPath("data/secret");
        MbMessageAssembly a = TestSupport.assembly("<data><secret>" + cipher + "</secret></data>");
        // decrypt.net takes its phrase, salt and vector from this decrypt folder in the local
        // environment.
        MbElement d = a.getLocalEnvironment().getRootElement().createElementAsLastChild(MbElement.TYPE_NAME, "decrypt", null);
        d.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "phrase", "PASSPHRASE_PLACEHOLDER");
        d.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "salt", "SALT_PLACEHOLDER");
        d.createElementAsLastChild(MbElement.TYPE_NAME_VALUE, "vector", "@1B2c3D4e5F6g7H8");
        n.evaluate(a, n.getInputTerminal("in"));
        assertEquals("PLAINTEXT_PLACEHOLDER", TestSupport.field(TestSupport.kept(n, "out").get(0), "secret"));
        // A successful decrypt writes no error field into the input message.
        assertNull(TestSupport.field(a, "error"));
    }
}
