/*
 * Accumulates call counts and elapsed nanoseconds per name in one static sorted map shared by all
 * threads: start gives a stopwatch tied to a name, stop adds its elapsed time, and dump logs and
 * empties the map. When the property is off, start returns a shared instance with no name whose
 * stop does nothing.
 */
package id.co.zenlabex.config;

import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Collects timings by name while property "stopwatch" is true; dump logs them.
 */
public class Stopwatch {

    private static final Logger log = Logger.getLogger(Stopwatch.class);
    private static final Map<String, long[]> timings = new TreeMap<String, long[]>();
    /**
     * Has a null name, which is what makes stop return at once.
     */
    private static final Stopwatch DISABLED = new Stopwatch(null);

    private final String name;
    private final long started = System.nanoTime();

    private Stopwatch(String name) {
        this.name = name;
    }

    public static boolean isDisabled() {
        return !Util.getPropertyBoolean("stopwatch", false);
    }

    /** A stopwatch that records nothing. */
    public static Stopwatch disabled() {
        return DISABLED;
    }

    /** ${1}, ${2}, ... in the pattern are replaced by the arguments. Never null. */
    public static Stopwatch start(String pattern, Object... args) {
        if (isDisabled()) {
            return DISABLED;
        }
        String n = pattern;
        for (int i = 0; i < args.length; i++) {
            // Example: start("parse ${1} took", "a.xml") records under "parse a.xml took";
            // placeholders with no matching argument stay as written.
            n = n.replace("${" + (i + 1) + "}", String.valueOf(args[i]));
        }
        return new Stopwatch(n);
    }

    public void stop() {
        if (name == null) {
            return;
        }
        long t = System.nanoTime() - started;
        synchronized (timings) {
            // Index 0 counts the stops and index 1 sums the nanoseconds; calling stop twice on one
            // instance counts it twice.
            long[] v = timings.computeIfAbsent(name, k -> new long[2]);
            v[0]++;
            v[1] += t;
        }
    }

    /** Logs the collected timings under the id, and starts over. */
    public static void dump(String id) {
        synchronized (timings) {
            if (timings.isEmpty()) {
                return;
            }
            StringBuilder sb = new StringBuilder("STOPWATCH [").append(id).append("]");
            for (Map.Entry<String, long[]> e : timings.entrySet()) {
                long[] v = e.getValue();
                sb.append("\n  ").append(e.getKey()).append(" count=").append(v[0]).append(" total(ms)=").append(v[1] / 1000000.0);
            }
            log.info(sb);
            timings.clear();
        }
    }
}
