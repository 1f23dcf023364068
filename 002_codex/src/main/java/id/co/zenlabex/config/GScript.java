package id.co.zenlabex.config;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;

import org.codehaus.groovy.runtime.InvokerHelper;

/**
 * A Groovy script compiled once and run many times with its binding. Each thread has an instance
 * and a binding of its own, so the broker's additional instances of a node can run it at once.
 */
public class GScript {

    private final Class<? extends Script> type;

    private final ThreadLocal<Script> script;

    public GScript(String text) {
        type = new GroovyShell(GScript.class.getClassLoader()).parse(text).getClass();
        script = ThreadLocal.withInitial(() -> InvokerHelper.createScript(type, new Binding()));
    }

    public Binding getBinding() {
        return script.get().getBinding();
    }

    public Object run() {
        return script.get().run();
    }
}
