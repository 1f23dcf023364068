/*
 * Static helpers shared by the nodes and codexes, built around the configuration folder held in
 * path. Properties come from id.co.zenlabex.properties in that folder: every getProperty call goes
 * through loadProperty, which rereads the file only when its name or modification time differs
 * from the last read, so edits and a new path take effect on the next lookup. The other methods
 * are stateless conversions (bytes to text, hex, base64), diagnostic text (bean dumps, stack
 * traces, numbered listings), ids built from one shared counter, and text describing sockets and
 * network interfaces.
 */
package id.co.zenlabex.config;

import com.ibm.broker.plugin.MbElement;
import com.ibm.broker.plugin.MbMessage;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.NDC;
import org.apache.log4j.xml.DOMConfigurator;

/**
 * Shared helpers of the nodes and codexes: the configuration folder and its properties, logging
 * context, text and byte conversions, and the values the licence checks use.
 */
public class Util {

    /** The configuration folder: licence, log4j, properties and config files live here. */
    public static File path = new File(System.getProperty("id.co.zenlabex.path", "."));

    /** The XML of an empty data element, the body of every message an input node creates. */
    public static byte[] msgRoot = "<data/>".getBytes(StandardCharsets.US_ASCII);

    /** Mixed into the licence digest. */
    public static byte[] crix = "id.co.zenlabex".getBytes(StandardCharsets.US_ASCII);

    /** Set by the licence check of the nodes that store encrypted passwords; null until then. */
    public static Key cryptKey;

    /**
     * Cache of the last properties read; propsFile and propsStamp tell which file and modification
     * time it reflects, and the starting stamp of -1 forces the first load.
     */
    private static final Properties props = new Properties();
    private static File propsFile;
    private static long propsStamp = -1;
    /**
     * Shared by all threads; only its value modulo 1296 reaches the ids.
     */
    private static final AtomicLong uidCounter = new AtomicLong();

    /** Reads id.co.zenlabex.properties in path, again whenever the file or path changes. */
    public static synchronized void loadProperty() {
        File f = new File(path, "id.co.zenlabex.properties");
        // A missing file reports lastModified 0 and is compared like any stamp: the cache is
        // cleared once, and later calls return early until the file appears.
        long ts = f.lastModified();
        if (f.equals(propsFile) && ts == propsStamp) {
            return;
        }
        // Cleared first so that keys removed from the file disappear; the stamp is recorded before
        // reading, so a read that fails is not retried until the file changes again.
        props.clear();
        propsFile = f;
        propsStamp = ts;
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                props.load(in);
            } catch (IOException ex) {
                slog("unable to read " + f, ex);
            }
        }
    }

    private static synchronized String getProperty(String name) {
        // Holds the same class monitor as loadProperty, so no reload runs between the freshness
        // check and the lookup; values are trimmed, so " 8 " parses as 8.
        loadProperty();
        String v = props.getProperty(name);
        return v != null ? v.trim() : null;
    }

    public static int getPropertyInt(String name, int def) {
        String v = getProperty(name);
        try {
            return v != null ? Integer.parseInt(v) : def;
        } catch (NumberFormatException ex) {
            // A value that is not an integer, such as "8x", yields def rather than an exception.
            return def;
        }
    }

    public static boolean getPropertyBoolean(String name, boolean def) {
        String v = getProperty(name);
        // Only "true" in any case counts as true; "yes" or "1" give false, not def, unlike
        // Config.getBooleanValue.
        return v != null ? "true".equalsIgnoreCase(v) : def;
    }

    /** log4j.xml in path, or log4j's basic console setup when there is none. */
    public static void initLog4J() {
        File f = new File(path, "log4j.xml");
        if (f.isFile()) {
            DOMConfigurator.configure(f.getPath());
        } else {
            BasicConfigurator.configure();
        }
    }

    /** Logging of last resort, to stderr. */
    public static void slog(String text, Throwable ex) {
        // Uses no logger at all, so it works whether or not log4j has been configured; a null ex
        // prints the text alone.
        System.err.println(userFormat(new Date()) + " " + text);
        if (ex != null) {
            ex.printStackTrace();
        }
    }

    /** A name safe inside a logger name: anything but letters, digits, '-' and '_' becomes '_'. */
    public static String normid(String id) {
        if (id == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : id.toCharArray()) {
            // Character.isLetterOrDigit also keeps non-ASCII letters; example: "node 1/a.b"
            // becomes "node_1_a_b".
            sb.append(Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' ? ch : '_');
        }
        return sb.toString();
    }

    /** Sets the NDC to the given key and value pairs, replacing what was there; a null value is left out. */
    public static void ndcPush(String... kv) {
        StringBuilder sb = new StringBuilder();
        // Walks the arguments in pairs and ignores an unpaired trailing key; key and value are
        // joined with no separator, so keys carry their own, as ndcPush("id=", "x", "sess=", null)
        // gives "id=x".
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] != null) {
                if (sb.length() > 0) {
                    sb.append(' ');
                }
                sb.append(kv[i]).append(kv[i + 1]);
            }
        }
        // Clearing first leaves exactly one entry on this thread's NDC stack, so calls for
        // successive messages do not pile up.
        NDC.clear();
        NDC.push(sb.toString());
    }

    /** Message trees are wrapped so that scripts read their fields by name; other values pass through. */
    public static Object proxyMe(Object o) {
        try {
            if (o instanceof MbMessage) {
                // The body is the last child of the message root and the data element the last
                // child of that; when either is missing, the whole root is wrapped instead.
                MbElement body = ((MbMessage) o).getRootElement().getLastChild();
                return new UtilMQ.MbElementWrap(body != null && body.getLastChild() != null ? body.getLastChild() : ((MbMessage) o).getRootElement());
            }
            if (o instanceof MbElement) {
                return new UtilMQ.MbElementWrap((MbElement) o);
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
        return o;
    }

    public static String dumpBean(Object o) {
        return dumpBean(o, "");
    }

    /** Readable text of maps, collections, arrays, bytes, buffers, message trees and beans. */
    public static String dumpBean(Object o, String indent) {
        StringBuilder sb = new StringBuilder();
        // The identity set records containers and beans already printed, so a map or bean that
        // holds itself ends in (cycle) instead of recursing without end.
        dumpBean(sb, o, indent, Collections.newSetFromMap(new java.util.IdentityHashMap<Object, Boolean>()));
        return sb.toString();
    }

    private static void dumpBean(StringBuilder sb, Object o, String indent, java.util.Set<Object> seen) {
        // Leaf values are appended through their own toString and never enter the seen set, so the
        // same string may appear many times.
        if (o == null || o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character
                || o instanceof Date || o instanceof Enum || o instanceof Class) {
            sb.append(o);
            return;
        }
        if (o instanceof byte[]) {
            sb.append(toHex((byte[]) o));
            return;
        }
        if (o instanceof ByteBuffer) {
            // Printed from array index 0 up to the limit, whatever the position; a buffer without
            // an accessible array shows only its position and limit.
            ByteBuffer b = (ByteBuffer) o;
            sb.append("ByteBuffer[pos=").append(b.position()).append(" lim=").append(b.limit()).append("] ")
                    .append(b.hasArray() ? toHex(java.util.Arrays.copyOfRange(b.array(), 0, b.limit())) : "");
            return;
        }
        if (o instanceof MbElement || o instanceof MbMessage || o instanceof UtilMQ.MbElementWrap) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            try {
                // A failure while dumping a message tree leaves its message in the text instead of
                // propagating.
                UtilMQ.dump(pw, o instanceof UtilMQ.MbElementWrap ? ((UtilMQ.MbElementWrap) o).mb() : o);
            } catch (Exception ex) {
                pw.print(ex.getMessage());
            }
            pw.flush();
            sb.append(sw);
            return;
        }
        // Entries are never removed, so an object reached a second time anywhere in the dump, not
        // only inside itself, also prints as (cycle).
        if (!seen.add(o)) {
            sb.append("(cycle)");
            return;
        }
        String in2 = indent + "  ";
        if (o instanceof Map) {
            sb.append("{");
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                sb.append("\n").append(in2).append(e.getKey()).append(" = ");
                dumpBean(sb, e.getValue(), in2, seen);
            }
            sb.append("\n").append(indent).append("}");
        } else if (o instanceof Collection || o.getClass().isArray()) {
            Iterator<?> it;
            if (o instanceof Collection) {
                it = ((Collection<?>) o).iterator();
            } else {
                // Arrays are copied into a list through reflection, so primitive arrays such as
                // int[] take the same path as collections; byte[] was already turned into hex
                // above.
                java.util.List<Object> l = new java.util.ArrayList<Object>();
                for (int i = 0; i < Array.getLength(o); i++) {
                    l.add(Array.get(o, i));
                }
                it = l.iterator();
            }
            sb.append("[");
            while (it.hasNext()) {
                sb.append("\n").append(in2);
                dumpBean(sb, it.next(), in2, seen);
            }
            sb.append("\n").append(indent).append("]");
        } else {
            sb.append(o.getClass().getSimpleName()).append(" {");
            try {
                // Object.class as the stop class leaves out getClass; if any getter throws, the
                // object's toString is appended after whatever properties were already printed.
                BeanInfo bi = Introspector.getBeanInfo(o.getClass(), Object.class);
                for (PropertyDescriptor pd : bi.getPropertyDescriptors()) {
                    if (pd.getReadMethod() != null) {
                        sb.append("\n").append(in2).append(pd.getName()).append(" = ");
                        dumpBean(sb, pd.getReadMethod().invoke(o), in2, seen);
                    }
                }
            } catch (Exception ex) {
                sb.append(o);
            }
            sb.append("\n").append(indent).append("}");
        }
    }

    /** Hex dump, 16 bytes a line, with the printable characters beside them. */
    public static String dump(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        // Each line starts with the offset from off in four hex digits; for len 20 the second line
        // shows 4 bytes and 12 blank slots, which keeps the character column aligned.
        for (int i = 0; i < len; i += 16) {
            sb.append(String.format("%n%04x ", i));
            StringBuilder txt = new StringBuilder();
            for (int j = i; j < i + 16; j++) {
                if (j < len) {
                    int v = b[off + j] & 0xff;
                    sb.append(String.format(" %02x", v));
                    // Only bytes 32 to 126 appear as characters; every other byte becomes '.'.
                    txt.append(v >= 32 && v < 127 ? (char) v : '.');
                } else {
                    sb.append("   ");
                }
            }
            sb.append("  ").append(txt);
        }
        return sb.toString();
    }

    public static String toHex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // Masking with 0xff stops sign extension, so byte -1 prints as "ff" rather than
            // "ffffffff".
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }

    /** Bytes as characters one to one (ISO-8859-1), so that any bytes survive the round trip. */
    public static String getString(byte[] b) {
        return new String(b, StandardCharsets.ISO_8859_1);
    }

    public static String getString(byte[] b, int off, int len) {
        return new String(b, off, len, StandardCharsets.ISO_8859_1);
    }

    public static byte[] getBytes(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    public static String base64Encode(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    /** Line breaks are ignored. */
    public static byte[] base64Decode(String s) {
        return s != null ? Base64.getMimeDecoder().decode(s) : null;
    }

    public static void pump(InputStream in, ByteArrayOutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Copies until read returns -1; the stream is left open for the caller.
        for (int n; (n = in.read(buf)) >= 0;) {
            out.write(buf, 0, n);
        }
    }

    public static String getStackTrace(Throwable ex) {
        StringWriter sw = new StringWriter();
        ex.printStackTrace(new PrintWriter(sw, true));
        return sw.toString();
    }

    /** The caller's stack as text. */
    public static String getLocationTrace() {
        StringBuilder sb = new StringBuilder();
        StackTraceElement[] st = new Throwable().getStackTrace();
        // Starts at 1 to skip this method's own frame, so the first line is its caller.
        for (int i = 1; i < st.length; i++) {
            sb.append("\n\tat ").append(st[i]);
        }
        return sb.toString();
    }

    public static String addLineNumber(String text) {
        if (text == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        // The limit -1 keeps trailing empty strings, so "a\n" gives two numbered lines, "   1: a"
        // and "   2: ", each ending in a newline.
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            sb.append(String.format("%4d: ", i + 1)).append(lines[i]).append('\n');
        }
        return sb.toString();
    }

    public static String userFormat(Date d) {
        // A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
        // between threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(d);
    }

    /** Turns each \\uXXXX back into its character. */
    public static String unescape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
                sb.append((char) Integer.parseInt(s.substring(i + 2, i + 6), 16));
                i += 5;
            } else {
                sb.append(s.charAt(i));
            }
        }
        return sb.toString();
    }

    /** A unique id of 24 characters. */
    public static String getUID() {
        String u = UUID.randomUUID().toString().replace("-", "");
        // The counter modulo 1296 gives one or two base-36 characters (1295 is "zz"), followed by
        // the 32 hex digits of a random UUID, and the result is cut to 24, keeping 22 or 23 of
        // those digits.
        return (Long.toString(uidCounter.incrementAndGet() % 1296, 36) + u).substring(0, 24);
    }

    /** The session id that goes with a message id; a fresh one when there is none. */
    public static String getUID(String mid) {
        // An empty id counts as none.
        return mid != null && mid.length() > 0 ? mid : getUID();
    }

    /** A message id as the 24 bytes of a CorrelId, padded with spaces. */
    public static byte[] getMBID(String id) {
        // Appending 24 spaces and cutting to 24 both pads and truncates: "abc" becomes "abc" plus
        // 21 spaces, a longer id loses its tail, and null gives 24 spaces.
        return getBytes(((id != null ? id : "") + "                        ").substring(0, 24));
    }

    /** "remote-ip:port/local-ip:port", remote first so that allow-lists match by prefix. */
    public static String getSocketID(Socket s) {
        // A socket that is not connected has no remote address and yields the fixed text instead
        // of an exception.
        if (s == null || s.getInetAddress() == null) {
            return "INVALID SOCKET";
        }
        return s.getInetAddress().getHostAddress() + ":" + s.getPort() + "/" + s.getLocalAddress().getHostAddress() + ":" + s.getLocalPort();
    }

    public static String getSocketID(InetSocketAddress sa) {
        if (sa == null) {
            return "INVALID SOCKET";
        }
        // An unresolved address has no InetAddress, so the host name as given is used instead.
        return (sa.getAddress() != null ? sa.getAddress().getHostAddress() : sa.getHostString()) + ":" + sa.getPort();
    }

    /** One line per interface, with a [HOST-ADDR:ip] token per address and its [HW-ADDR:mac]. */
    public static String getNetworkInterface() {
        StringBuilder sb = new StringBuilder();
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                sb.append(ni.getName());
                byte[] hw = ni.getHardwareAddress();
                if (hw != null) {
                    StringBuilder mac = new StringBuilder();
                    for (byte b : hw) {
                        // Hardware bytes become uppercase hex pairs joined by '-'; an interface
                        // without a hardware address gets no HW-ADDR token.
                        mac.append(mac.length() > 0 ? "-" : "").append(String.format("%02X", b & 0xff));
                    }
                    sb.append(" [HW-ADDR:").append(mac).append("]");
                }
                for (java.net.InetAddress a : Collections.list(ni.getInetAddresses())) {
                    sb.append(" [HOST-ADDR:").append(a.getHostAddress()).append("]");
                }
                sb.append('\n');
            }
        } catch (Exception ex) {
            // On failure, the lines built so far are still returned.
            slog("unable to list network interfaces", ex);
        }
        return sb.toString();
    }
}
