package id.co.zenlabex.mbplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.broker.plugin.MbMessageAssembly;

import id.co.zenlabex.config.MaskedString;
import id.co.zenlabex.config.Util;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Signature;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignatureCreatorNodeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // cryptKey is static, so it is cleared after each test so that a key set by one test does
        // not carry into another.
        Util.cryptKey = null;
    }

    @Test
    public void signsTheComponentsWithTheStoredKeyAndTheSignatureVerifies() throws Exception {
        File dir = TestSupport.configFolder(tmp);
        File p12 = new File(dir, "sig.p12");
        // keytool is taken from the running JVM's java.home and writes a keystore with alias sig
        // and store and key password secret1; an exit code of 0 means the file was written.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "sig", "-keyalg", "RSA",
                "-keysize", "2048", "-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", "secret1", "-keypass", "secret1",
                "-dname", "CN=test", "-validity", "2").inheritIO().start();
        assertEquals(0, p.waitFor());

        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive after this connection closes, so
        // the node's own later connection still finds the stored row.
        String url = "jdbc:h2:mem:sign;DB_CLOSE_DELAY=-1";
        try (Connection c = DriverManager.getConnection(url, "sa", "")) {
            // The certificate table is created by a SQL script loaded from the test classpath.
            c.createStatement().execute("RUNSCRIPT FROM 'classpath:/sql/certificate.sql'");
            PreparedStatement ps = c.prepareStatement("INSERT INTO MWCONFIG.CERTIFICATE (ID, CERTIFICATE_FILE) VALUES (?, ?)");
            // The row id "sig" is what the config's keyIndex param names.
            ps.setString(1, "sig");
            ps.setBytes(2, Files.readAllBytes(p12.toPath()));
            ps.executeUpdate();
        }
        // Behind the licence check: the key it would derive, which the stored password is encrypted with.
        Util.cryptKey = new SecretKeySpec("fedcba9876543210".getBytes("US-ASCII"), "AES");
        // The db params point at the same H2 URL and user; the certificate's password param holds
        // "sig|secret1" in encrypted form.
        TestSupport.write(dir, "sign.xml", "<cfg><db><param id='driver'>org.h2.Driver</param><param id='url'>" + url + "</param>"
                + "<param id='username'>sa</param><param id='password'></param></db>"
                + "<certificate id='sig'><param id='keyIndex'>sig</param><param id='password'>"
                + new MaskedString("sig|secret1").encrypt() + "</param></certificate></cfg>");

        SignatureCreatorNode n = new SignatureCreatorNode();
        n.setConfig("db://sign.xml##sig");
        n.setPath("data/body");
        // Components are read relative to data/body: account gives ACC1 and card/number gives
        // 4111, joined as "ACC14111", which is exactly what the check below signs.
        n.setSignComponent("{account}{card/number}");
        n.setDestination("data/signature");
        // onInitialize loads the key before any message is evaluated.
        n.onInitialize();
        n.evaluate(TestSupport.assembly("<data><body><account>ACC1</account><card><number>4111</number></card></body></data>"),
                n.getInputTerminal("in"));

        MbMessageAssembly out = TestSupport.kept(n, "out").get(0);
        String hex = TestSupport.field(out, "signature");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(p12)) {
            ks.load(in, "secret1".toCharArray());
        }
        // The verifier must use the same algorithm the node signs with, or verify returns false
        // even for a correct signature.
        Signature v = Signature.getInstance("MD5withRSA");
        v.initVerify(ks.getCertificate("sig").getPublicKey());
        v.update("ACC14111".getBytes());
        assertTrue(v.verify(Hex.decodeHex(hex.toCharArray())));
    }

    @Test
    public void withoutAKeyTheMessageGoesToFailureNotOutUnsigned() throws Exception {
        // Neither setConfig nor onInitialize is called, so the node has no key to sign with.
        SignatureCreatorNode n = new SignatureCreatorNode();
        n.setPath("data/body");
        n.setSignComponent("{account}");
        n.setDestination("data/signature");
        n.evaluate(TestSupport.assembly("<data><body><account>ACC1</account></body></data>"), n.getInputTerminal("in"));
        assertTrue(TestSupport.kept(n, "out").isEmpty());
        assertEquals(1, TestSupport.kept(n, "failure").size());
    }
}
