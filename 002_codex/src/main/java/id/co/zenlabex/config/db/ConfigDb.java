package id.co.zenlabex.config.db;

import id.co.zenlabex.config.Config;

import java.io.File;
import java.sql.Connection;

import org.w3c.dom.Document;

/**
 * A configuration document that also names a database, in its db/param entries driver, url,
 * username and password.
 */
public class ConfigDb extends Config {

    public ConfigDb(Document doc, String url, File file) {
        super(doc, url, file);
    }

    /** A pooled connection; closing it hands it back to the pool. */
    public Connection getConnection() throws Exception {
        return DBPool.getConnection(getStringValue("/*/db/param[@id = 'driver']"), getStringValue("/*/db/param[@id = 'url']"),
                getStringValue("/*/db/param[@id = 'username']"), getStringValue("/*/db/param[@id = 'password']"));
    }
}
