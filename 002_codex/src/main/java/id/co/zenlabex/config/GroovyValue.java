package id.co.zenlabex.config;

import groovy.lang.Binding;
import groovy.lang.GroovyClassLoader;
import groovy.lang.Script;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A value given as text: without "${" the text itself, exactly "${e}" the value of e, otherwise a
 * GString template. base is Groovy code placed before it (methods the text may call); the
 * arguments of evalString are bound to names, in order.
 */
public class GroovyValue {

    private final Object ctx;
    private final String text;
    private final String[] names;
    private final Class<? extends Script> scriptClass;

    private GroovyValue(Object ctx, String text, String[] names, Class<? extends Script> scriptClass) {
        this.ctx = ctx;
        this.text = text;
        this.names = names;
        this.scriptClass = scriptClass;
    }

    @SuppressWarnings("unchecked")
    public static GroovyValue init(GroovyClassLoader gcl, Object ctx, String base, String text, String[] names) throws Exception {
        if (text == null || text.indexOf("${") < 0) {
            return new GroovyValue(ctx, text, names, null);
        }
        String t = text.trim();
        String expr;
        if (t.startsWith("${") && t.indexOf("}") + 1 == t.length()) {
            expr = "return " + t.substring(2, t.length() - 1);
        } else {
            expr = "return \"\"\"" + text + "\"\"\"";
        }
        if (gcl == null) {
            gcl = new GroovyClassLoader(GroovyValue.class.getClassLoader());
        }
        String code = (base != null ? base : "") + "\n" + expr + "\n";
        return new GroovyValue(ctx, text, names, gcl.parseClass(code));
    }

    public Object eval(Object... args) {
        if (scriptClass == null) {
            return text;
        }
        Binding b = new Binding();
        for (int i = 0; i < names.length && i < args.length; i++) {
            b.setVariable(names[i], args[i]);
        }
        return InvokerHelper.createScript(scriptClass, b).run();
    }

    public String evalString(Object... args) {
        Object o = eval(args);
        return o != null ? o.toString() : null;
    }
}
