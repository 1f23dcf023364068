/*
 * Compiles script text into subclasses of this abstract class and runs them against message
 * objects. The init overloads place a script inside an evalScript method after a shared base text,
 * and compile it through the loader's parseClass. They cache the compiled class in a static map
 * keyed by that source and return a Runer, which makes a fresh instance of the compiled class for
 * every evaluation. initValue does the same for templates: text without "${" becomes a fixed
 * Value, a lone "${expr}" becomes "return expr;", and mixed text becomes a triple-quoted string.
 * Callers run the result through eval or evalString, and cleanCache drops cached classes whose
 * last-use timestamp is older than a cut-off.
 */
package id.co.zenlabex.mbplugin.codex;

import id.co.zenlabex.config.Config;
import id.co.zenlabex.config.Stopwatch;
import id.co.zenlabex.config.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class MappingScript {

    /**
     * Seeded with the current time and incremented once per compiled class, so each generated
     * class gets its own name such as MappingScript1700000000000, then MappingScript1700000000001.
     */
    public static long index = System.currentTimeMillis();
    static Logger log = Logger.getLogger(MappingScript.class);
    /**
     * Keyed by the generated source without the class name, so an identical base and script reuse
     * one compiled class. Every read and write synchronizes on the map itself.
     */
    static Map<String, GCClass> gccache = new HashMap<String, GCClass>();

    /**
     * Drops entries whose last touch is strictly older than ts. With ts = 100, an entry touched at
     * 99 is removed and one touched at 100 stays. Removal goes through the iterator so the walk
     * over values stays valid.
     */
    public static void cleanCache(long ts) {
        synchronized (gccache) {
            Iterator<GCClass> itr = gccache.values().iterator();
            while (itr.hasNext()) {
                GCClass gc = itr.next();
                if (gc.ts < ts) {
                    itr.remove();
                }
            }
        }
    }

    /**
     * Fields from config through size are copied by Runer onto each fresh compiled instance, so a
     * script body can read msg, head, local, tar, idx and size as fields as well as parameters.
     */
    protected Config config;
    protected Object ctx;
    protected String script;
    /**
     * Holds the generated source only when this call compiled it; on a cache hit it stays null, so
     * logs and toString print no source.
     */
    protected String code;
    protected String initTrace;
    protected Class<MappingScript> msc;
    protected Object msg;
    protected Object head;
    protected Object local;
    protected Object tar;
    /**
     * Runer hands this same map reference to every instance it creates, so setParam on the
     * returned object is visible inside the script.
     */
    protected Map<String, Object> params = new LinkedHashMap<String, Object>();
    protected int idx;
    protected int size;

    /**
     * The base text is read once from the config attribute, defaulting to "", and stored as a
     * loader param. Because "" is non-null, later calls never read the config again.
     */
    public static MappingScript init(Config config, Object ctx, String script) throws Exception {
        String base = (String) config.getLoader().getParam("/*/attribute[@id = 'mapping-script']");
        if (base == null) {
            base = config.getStringValue("/*/attribute[@id = 'mapping-script']", "");
            config.getLoader().setParam("/*/attribute[@id = 'mapping-script']", base);
        }
        return init(config, ctx, base, script);
    }

    public static MappingScript init(Config config, Object ctx, String base, String script) throws Exception {
        Stopwatch sw = Stopwatch.start("MappingScript.init(${1})", config.getPath());
        String code = null;
        try {
            // The script becomes the body of evalScript unchanged. This class text, without the
            // name, is also the cache key.
            String xcode = new StringBuilder(" extends id.co.zenlabex.mbplugin.codex.MappingScript {\n")
                    .append(base)
                    .append("\n\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n")
                    .append(script)
                    .append("\n\t}\n}")
                    .toString();

            Class<?> msc = null;
            // Lookup and compile happen under one lock, so two threads with the same source
            // compile it only once.
            synchronized (gccache) {
                GCClass gc = gccache.get(xcode);
                if (gc != null) {
                    // A hit refreshes the timestamp, so a class still in use survives cleanCache.
                    gc.touch(config.getTimestamp());
                    msc = gc.gc;
                }
                if (msc == null) {
                    long ix = 0;
                    // The counter is taken under the class lock because initValue also advances
                    // it.
                    synchronized (MappingScript.class) {
                        ix = MappingScript.index++;
                    }

                    // With ix = 1700000000000 the source starts "public class
                    // MappingScript1700000000000 extends
                    // id.co.zenlabex.mbplugin.codex.MappingScript {".
                    code = new StringBuilder("public class MappingScript")
                            .append(ix)
                            .append(xcode)
                            .toString();
                    if (log.isTraceEnabled()) {
                        log.trace(code);
                    }

                    msc = config.getLoader().getGCL().parseClass(code);
                    // Cached with the config's timestamp, which cleanCache later compares against.
                    gccache.put(xcode, new GCClass(msc, config.getTimestamp()));
                }
            }
            String mscid = msc.getName();

            // Returns a Runer rather than an instance of the compiled class. initTrace records the
            // caller's location for later error logs.
            MappingScript ms = new Runer(config, ctx, mscid, msc);
            ms.script = script;
            ms.code = code;
            ms.ctx = ctx;
            ms.config = config;
            ms.initTrace = Util.getLocationTrace();

            return ms;
        } catch (Exception ex) {
            log.warn(new StringBuilder(String.valueOf(ex.getMessage()))
                    .append("---------------- SCRIPT -------------\n")
                    .append(code)
                    .append("\n-----------------------------------\n")
                    .toString(), ex);
            throw ex;
        } finally {
            sw.stop();
        }
    }

    public static MappingScript initValue(Config config, Object ctx, String base, String script) throws Exception {
        String code = null;
        try {
            // Trims the text first, so surrounding whitespace never reaches the output or the
            // cache key.
            script = script.trim();
            // Returns early with a bare Value, without config, ctx or initTrace.
            if (script.indexOf("${") < 0) {
                return new Value(script);
            }

            MappingScript ms = null;
            // Taken only when the text starts with "${" and its first "}" is the last character.
            // For example, "${a.b}" yields "return a.b;", while "${a} ${b}" has its first "}" at
            // index 3 of a length-9 string and falls through to the template case.
            if (script.startsWith("${") && script.indexOf("}") + 1 == script.length()) {
                String xcode = new StringBuilder(" extends id.co.zenlabex.mbplugin.codex.MappingScript {\n")
                        .append(base)
                        .append("\n\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n")
                        .append("\treturn ")
                        .append(script.substring(2, script.length() - 1))
                        .append(";")
                        .append("\n\t}\n}")
                        .toString();

                Class<?> msc = null;
                synchronized (gccache) {
                    GCClass gc = gccache.get(xcode);
                    if (gc != null) {
                        gc.touch(config.getTimestamp());
                        msc = gc.gc;
                    }
                    if (msc == null) {
                        long ix = 0;
                        synchronized (MappingScript.class) {
                            ix = MappingScript.index++;
                        }

                        code = new StringBuilder("public class MappingScript")
                                .append(ix)
                                .append(xcode)
                                .toString();
                        if (log.isTraceEnabled()) {
                            log.trace(code);
                        }

                        msc = config.getLoader().getGCL().parseClass(code);
                        gccache.put(xcode, new GCClass(msc, config.getTimestamp()));
                    }
                }
                String mscid = msc.getName();

                ms = new Runer(config, ctx, mscid, msc);
                ms.script = script;
                ms.code = code;
                ms.config = config;
                ms.initTrace = Util.getLocationTrace();
                ms.ctx = ctx;
            } else if (script.indexOf("${") == -1) {
                ms = new Value(script);
                ms.config = config;
                ms.initTrace = Util.getLocationTrace();
                ms.ctx = ctx;
            } else {
                // Mixed text such as "id-${x}" becomes def value = """id-${x}"""; return value, so
                // the expressions are filled into the surrounding text.
                String xcode = new StringBuilder(" extends id.co.zenlabex.mbplugin.codex.MappingScript {\n")
                        .append(base)
                        .append("\n\tpublic Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {\n")
                        .append("\t\td" + "ef value = \"\"\"")
                        .append(script)
                        .append("\"\"\";\n\t\treturn value")
                        .append("\n\t}\n}")
                        .toString();

                Class<?> msc = null;
                synchronized (gccache) {
                    GCClass gc = gccache.get(xcode);
                    if (gc != null) {
                        gc.touch(config.getTimestamp());
                        msc = gc.gc;
                    }

                    if (msc == null) {
                        long ix = 0;
                        synchronized (MappingScript.class) {
                            ix = MappingScript.index++;
                        }

                        code = new StringBuilder("public class MappingScript")
                                .append(ix)
                                .append(xcode)
                                .toString();
                        if (log.isTraceEnabled()) {
                            log.trace(code);
                        }

                        msc = config.getLoader().getGCL().parseClass(code);
                        gccache.put(xcode, new GCClass(msc, config.getTimestamp()));
                    }
                }
                String mscid = msc.getName();

                ms = new Runer(config, ctx, mscid, msc);
                ms.script = script;
                ms.code = code;
                ms.config = config;
                ms.initTrace = Util.getLocationTrace();
                ms.ctx = ctx;
            }

            return ms;
        } catch (Exception ex) {
            log.warn(new StringBuilder(String.valueOf(ex.getMessage()))
                    .append("---------------- SCRIPT -------------\n")
                    .append(code)
                    .append("\n-----------------------------------\n")
                    .toString(), ex);
            throw ex;
        }
    }

    /**
     * Sets only config and ctx; every other field is left as it is.
     */
    public void init(Config config, Object ctx) {
        this.config = config;
        this.ctx = ctx;
    }

    /**
     * Passes null through, returns a String as is and calls toString on anything else.
     */
    public final String evalString(Object msg, Object head, Object local, Object tar, int idx, int size) {

        Object o = this.eval(msg, head, local, tar, idx, size);
        return o instanceof String ? (String) o : o != null ? o.toString() : null;
    }

    public abstract Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size);

    /**
     * Each argument is wrapped with Util.proxyMe before the script sees it. A RuntimeException is
     * logged with initTrace and the numbered source, then rethrown as is. Any other Throwable,
     * including Errors, is wrapped in a RuntimeException, so callers only ever get unchecked
     * exceptions.
     */
    public final Object eval(Object msg, Object head, Object local, Object tar, int idx, int size) {

        try {
            Object mymsg = Util.proxyMe(msg);
            Object myhead = Util.proxyMe(head);
            Object mylocal = Util.proxyMe(local);
            Object mytar = Util.proxyMe(tar);

            return this.evalScript(mymsg, myhead, mylocal, mytar, idx, size);
        } catch (java.lang.RuntimeException ex) {
            log.warn(new StringBuilder("RuntimeException ").append(ex.getMessage()).append("\n")
                    .append("-----------------------------------------------------------\n")
                    .append("INIT-TRACE ").append(this.initTrace).append("\n")
                    .append("-----------------------------------------------------------\n")
                    .append(Util.addLineNumber(this.code)).append("\n")
                    .append("-----------------------------------------------------------").toString(), ex);
            throw ex;
        } catch (Throwable ex) {
            log.warn(new StringBuilder("THROWABLE >>> ").append(ex.getMessage()).append("\n")
                    .append("-----------------------------------------------------------\n")
                    .append("INIT-TRACE ").append(this.initTrace).append("\n")
                    .append("-----------------------------------------------------------\n")
                    .append(Util.addLineNumber(this.code)).append("\n")
                    .append("-----------------------------------------------------------").toString(), ex);
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    /**
     * Returns this so calls can be chained. The LinkedHashMap keeps insertion order, and a
     * repeated name replaces the earlier value.
     */
    public final MappingScript setParam(String name, Object value) {
        this.params.put(name, value);
        return this;
    }

    /**
     * Value overrides this to report false, which tells callers whether evaluation runs compiled
     * code or returns fixed text.
     */
    public boolean isScript() {
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder("SCRIPT-----------------------------------------------------------\n")
                .append(Util.addLineNumber(this.code)).append("\n")
                .append("-----------------------------------------------------------")
                .toString();
    }

    /**
     * ts is the last time this class was used; it is mutable and is only read or written under the
     * gccache lock.
     */
    public static class GCClass {

        long ts;
        final Class<?> gc;

        public GCClass(Class<?> gc, long ts) {
            this.gc = gc;
            this.ts = ts;
        }

        public void touch(long ts) {
            this.ts = ts;
        }
    }

    /**
     * Ignores every argument and returns the fixed text.
     */
    public static class Value extends MappingScript {

        String value;

        Value(String value) {
            this.value = value;
        }

        @Override
        public boolean isScript() {
            return false;
        }

        @Override
        public Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {
            return value;
        }

        @Override
        public String toString() {
            return new StringBuilder("SCRIPT-VALUE [")
                    .append(value)
                    .append("]")
                    .toString();
        }
    }

    /**
     * Holds the compiled class and, on every evalScript call, creates a new instance of it. No
     * field state carries from one evaluation to the next except through the shared params map.
     */
    public static class Runer extends MappingScript {
        final String id;
        final Class<?> msc;

        public Runer(Config config, Object ctx, String scriptId, Class<?> msc) {
            this.id = scriptId;
            this.config = config;
            this.ctx = ctx;

            this.msc = msc;
        }

        @Override
        public Object evalScript(Object msg, Object head, Object local, Object tar, int idx, int size) {
            MappingScript ms = null;
            try {
                // newInstance needs the generated class to have an accessible no-argument
                // constructor.
                ms = (MappingScript) this.msc.newInstance();

                ms.ctx = this.ctx;
                ms.config = this.config;
                ms.msg = msg;
                ms.head = head;
                ms.local = local;
                ms.tar = tar;
                ms.idx = idx;
                ms.size = size;
                ms.params = this.params;

            } catch (java.lang.RuntimeException ex) {
                throw ex;
            } catch (Exception ex) {
                // Checked exceptions from instantiation are wrapped so the method can stay free of
                // a throws clause.
                throw new RuntimeException(ex.getMessage(), ex);
            }

            // Calls the instance's evalScript directly rather than eval, so arguments already
            // wrapped by the outer eval are not wrapped a second time.
            return ms.evalScript(msg, head, local, tar, idx, size);
        }
    }
}
