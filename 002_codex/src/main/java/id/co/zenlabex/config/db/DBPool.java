/*
 * Hands out JDBC connections wrapped in a proxy and keeps returned ones in a static map of idle
 * lists, keyed by driver, url and user. getConnection reuses the first idle connection that is
 * still open, or else opens a new one. The proxy's close rolls back uncommitted work and puts the
 * real connection back on its list. clean closes and forgets every idle connection.
 */
package id.co.zenlabex.config.db;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Pooled JDBC connections, one pool per driver, url and user. close() on a handed-out connection
 * puts it back; clean() closes every idle one.
 */
public class DBPool {

    private static final Map<String, LinkedList<Connection>> idle = new HashMap<String, LinkedList<Connection>>();

    public static Connection getConnection(String driver, String url, String user, String password) throws Exception {
        // Loading the driver class lets DriverManager find the driver before a new connection is
        // opened.
        Class.forName(driver);
        // The password is not in the key, so callers with the same driver, url and user share one
        // pool whatever password they pass.
        String key = driver + "|" + url + "|" + user;
        Connection real = null;
        synchronized (idle) {
            LinkedList<Connection> l = idle.get(key);
            while (real == null && l != null && !l.isEmpty()) {
                Connection c = l.removeFirst();
                // Idle connections that closed while they waited are taken off the list and
                // skipped.
                if (!c.isClosed()) {
                    real = c;
                }
            }
        }
        if (real == null) {
            real = DriverManager.getConnection(url, user, password);
        }
        final Connection conn = real;
        InvocationHandler h = new InvocationHandler() {
            boolean closed;

            public Object invoke(Object proxy, java.lang.reflect.Method m, Object[] args) throws Throwable {
                if ("close".equals(m.getName())) {
                    if (!closed) {
                        closed = true;
                        // Rolling back keeps one borrower's uncommitted changes from reaching the
                        // next borrower of the same connection.
                        if (!conn.getAutoCommit()) {
                            conn.rollback();
                        }
                        synchronized (idle) {
                            idle.computeIfAbsent(key, k -> new LinkedList<Connection>()).add(conn);
                        }
                    }
                    return null;
                }
                if ("isClosed".equals(m.getName())) {
                    return closed || conn.isClosed();
                }
                try {
                    return m.invoke(conn, args);
                } catch (InvocationTargetException ex) {
                    // The reflective wrapper is removed so callers see the driver's own exception,
                    // such as an SQLException.
                    throw ex.getCause();
                }
            }
        };
        return (Connection) Proxy.newProxyInstance(DBPool.class.getClassLoader(), new Class<?>[] { Connection.class }, h);
    }

    public static void clean() {
        synchronized (idle) {
            for (LinkedList<Connection> l : idle.values()) {
                for (Connection c : l) {
                    try {
                        c.close();
                    } catch (Exception ex) {
                    }
                }
            }
            idle.clear();
        }
    }
}
