package id.co.zenlabex.config;

import id.co.zenlabex.config.db.ConfigDb;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Reads configuration documents. A spec is a file name, relative to Util.path unless absolute;
 * "db://file" reads the same file as a ConfigDb. Documents are cached by spec and read again once
 * their file changes.
 */
public class ConfigFactory {

    private static final Map<String, Config> cache = new HashMap<String, Config>();
    private static final Map<String, Long> loaded = new HashMap<String, Long>();

    public static synchronized Config getConfig(Object owner, String spec) throws Exception {
        boolean db = spec.startsWith("db://");
        File f = new File(db ? spec.substring("db://".length()) : spec);
        if (!f.isAbsolute()) {
            f = new File(Util.path, f.getPath());
        }
        Config c = cache.get(spec);
        long ts = f.lastModified();
        if (c == null || loaded.get(spec) != ts) {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setCoalescing(true);
            Document doc = dbf.newDocumentBuilder().parse(f);
            c = db ? new ConfigDb(doc, spec, f) : new Config(doc, spec, f);
            cache.put(spec, c);
            loaded.put(spec, ts);
        }
        return c;
    }
}
